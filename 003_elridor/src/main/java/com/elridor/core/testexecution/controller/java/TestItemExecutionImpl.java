/*
 * Holds one execution of a test item: the item reference, its own and its parent's execution ids,
 * its index within the parent and its iteration index. It also carries a title and a flag
 * recording whether its starting event has fired. Only the title and the flag can change after
 * construction.
 */
package com.elridor.core.testexecution.controller.java;

import com.elridor.core.model.base.api.IReference;
import com.elridor.core.testexecution.common.api.ITestItemExecution;

public class TestItemExecutionImpl implements ITestItemExecution {
	private IReference testItemReference;
	private String executionId;
	private String parentExecutionId;
	private int indexWithinParent;
	private int iterationIndex;
	private String title;
	/**
	 * False until setStartingEventFired is called.
	 */
	private boolean startingEventFired;

	public TestItemExecutionImpl(IReference testItemReference,
			String executionId, String parentExecutionId, int indexWithinParent,
			int iterationIndex) {
		// Delegates with a null title, which setTitle can fill in later.
		this(testItemReference,executionId, parentExecutionId, indexWithinParent,iterationIndex, null);
	}	

	public TestItemExecutionImpl(IReference testItemReference,
			String executionId, String parentExecutionId, int indexWithinParent,
			int iterationIndex, String title) {
		super();
		this.testItemReference = testItemReference;
		this.executionId = executionId;
		this.parentExecutionId = parentExecutionId;
		this.indexWithinParent = indexWithinParent;
		this.iterationIndex = iterationIndex;
		this.title = title;
	}

	public IReference getTestItemReference() {
		return testItemReference;
	}

	public String getExecutionId() {
		return executionId;
	}

	public String getParentExecutionId() {
		return parentExecutionId;
	}

	public int getIndexWithinParent() {
		return indexWithinParent;
	}

	public int getIterationIndex() {
		return iterationIndex;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isStartingEventFired() {
		return startingEventFired;
	}

	public void setStartingEventFired(boolean startingEventFired) {
		this.startingEventFired = startingEventFired;
	}

}
