package com.elridor.core.model.test.api;

/**
 * A life cycle step is an {@link IApiCall}.
 */
public interface ILifeCycleStep extends IApiCall {

}
