package com.elridor.integration.zephyr.model;

/**
 * The id and key that JIRA returns for a new issue.
 */
public class CreatedIssue {

    private String id;
    private String key;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }
}
