package com.elridor.integration.zephyr.model;

/**
 * The result of one test step in an execution, in the Cloud form.
 */
public class StepResult {

    private String id;
    private String stepId;
    private ExecutionStatus status;
    private String comment;

    public StepResult() {
    }

    /**
     * Reads a Server step result, whose status is the id as text.
     */
    public StepResult(final StepResultServer stepResultServer) {
        this.id = stepResultServer.getId();
        this.stepId = stepResultServer.getStepId();
        this.comment = stepResultServer.getComment();
        this.status = new ExecutionStatus();
        if (stepResultServer.getStatus() != null) {
            this.status.setId(Integer.parseInt(stepResultServer.getStatus().trim()));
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
