package com.elridor.core.model.test.api;

import java.util.List;

/**
 * hasSetUpSteps is asked per life cycle phase class, but getSetUpSteps takes no phase.
 */
public interface IHasLifeCycleSteps {
	
	/**
	 * @param lifeCycleStepsClass the class to identify at which life cycle phase to run
	 * @return true if the test case has setup steps to perform, false otherwise
	 */
	boolean hasSetUpSteps(Class<?> lifeCycleStepsClass);
	
	/**
	 * @return the set-up steps
	 */
	List<IApiCall> getSetUpSteps();

}
