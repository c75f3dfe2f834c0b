/*
 * A lifecycle step with four flags, one per outcome: successful, failed, skipped, partially
 * skipped.
 */
package com.elridor.core.model.test.api;

public interface ILifeCycleTearDownStep extends ILifeCycleStep {

	boolean getExecuteIfSuccessful();
	
	boolean getExecuteIfFailed();
	
	boolean getExecuteIfSkipped();
	
	boolean getExecuteIfPartiallySkipped();
	
}
