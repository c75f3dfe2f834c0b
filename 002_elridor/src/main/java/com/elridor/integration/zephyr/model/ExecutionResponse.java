package com.elridor.integration.zephyr.model;

/**
 * Holds one execution together with the issue key it belongs to. Both fields stay null until their
 * setters run, and nothing here checks that they agree.
 */
public class ExecutionResponse {

    private Execution execution;
    private String issueKey;

    /**
     * @return the execution
     */
    public Execution getExecution() {
        return execution;
    }

    /**
     * @param execution the execution to set
     */
    public void setExecution(final Execution execution) {
        this.execution = execution;
    }

    /**
     * @return the issueKey
     */
    public String getIssueKey() {
        return issueKey;
    }

    /**
     * @param issueKey the issueKey to set
     */
    public void setIssueKey(final String issueKey) {
        this.issueKey = issueKey;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
	public String toString() {
		// Null fields are appended as the text null, so a partly filled response still prints
		// without throwing.
		return new StringBuilder("ExecutionResponse [execution=").append(execution).append(", issueKey=")
				.append(issueKey).append("]").toString();
	}
}
