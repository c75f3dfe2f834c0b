package com.elridor.integration.zephyr.model;

import java.util.List;

/**
 * One response page of step results. The totalCount is carried as received and is never checked
 * against the list.
 */
public class StepResultResponse {

    /**
     * Defaults to 0 when never set and may differ from stepResults.size(), for example a total of
     * 40 with 10 results in the list.
     */
    private int totalCount;
    private List<StepResult> stepResults;
    
    /**
     * @return the totalCount
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * @param totalCount the totalCount to set
     */
    public void setTotalCount(final int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * @return the stepResults
     */
    public List<StepResult> getStepResults() {
        return stepResults;
    }

    /**
     * @param stepResults the stepResults to set
     */
    public void setStepResults(final List<StepResult> stepResults) {
        this.stepResults = stepResults;
    }

    /* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return new StringBuilder("StepResultResponse [totalCount=").append(totalCount).append(", stepResults=")
				.append(stepResults).append("]").toString();
	}
}
