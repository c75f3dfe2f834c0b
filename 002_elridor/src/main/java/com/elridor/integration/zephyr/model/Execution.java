/*
 * Carries the fields of one execution with plain accessors and no logic. The cycle and issue are
 * referenced by their string ids.
 */
package com.elridor.integration.zephyr.model;

/**
 * The execution of one test issue in a cycle.
 */
public class Execution {

    private String id;
    private String issueId;
    /**
     * projectId is an int, so it reads 0 when never set.
     */
    private int projectId;
    private String cycleId;
    /**
     * status is an object, so it stays null until set.
     */
    private ExecutionStatus status;
    private String comment;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(final String issueId) {
        this.issueId = issueId;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(final int projectId) {
        this.projectId = projectId;
    }

    public String getCycleId() {
        return cycleId;
    }

    public void setCycleId(final String cycleId) {
        this.cycleId = cycleId;
    }

    public ExecutionStatus getStatus() {
        return status;
    }

    public void setStatus(final ExecutionStatus status) {
        this.status = status;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }
}
