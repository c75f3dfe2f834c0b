package com.elridor.core.model.test.api;

import java.util.List;

/**
 * Pairs one life cycle event type with the list of steps for that event.
 */
public interface ILifeCycleSteps {
	
	/**
	 * @return the life cycle event type
	 */
	LifeCycleEventType getLifeCycleEventType();
	
	/**
	 * @return the life cycle steps
	 */
	List<ILifeCycleStep> getLifeCycleSteps();

}
