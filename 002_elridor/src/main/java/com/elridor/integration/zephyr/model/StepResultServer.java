/*
 * Holds one step result of a test execution with its status as text. The copying constructor takes
 * the id, step id and comment from a StepResult and writes the status object's numeric id as a
 * string. The no-argument constructor and the setters let the fields be filled one by one.
 */
package com.elridor.integration.zephyr.model;

/**
 * The result of one test step in an execution, in the Server form: the status is the id as text.
 */
public class StepResultServer {

    private String id;
    private String stepId;
    private String status;
    private String comment;

    public StepResultServer() {
    }

    public StepResultServer(final StepResult stepResult) {
        this.id = stepResult.getId();
        this.stepId = stepResult.getStepId();
        this.comment = stepResult.getComment();
        // A null status leaves the status field null rather than the text "null".
        if (stepResult.getStatus() != null) {
            this.status = String.valueOf(stepResult.getStatus().getId());
        }
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getStepId() {
        return stepId;
    }

    public void setStepId(final String stepId) {
        this.stepId = stepId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }
}
