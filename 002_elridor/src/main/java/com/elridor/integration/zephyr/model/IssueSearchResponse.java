/*
 * Holds the fields of one search page with plain accessors and no logic.
 */
package com.elridor.integration.zephyr.model;

/**
 * One page of a JIRA issue search.
 */
public class IssueSearchResponse {

    /**
     * Null until set.
     */
    private Issue[] issues;
    /**
     * Like maxResults, this int reads 0 when unset.
     */
    private int total;
    private int maxResults;

    public Issue[] getIssues() {
        return issues;
    }

    public void setIssues(final Issue[] issues) {
        this.issues = issues;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(final int total) {
        this.total = total;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(final int maxResults) {
        this.maxResults = maxResults;
    }
}
