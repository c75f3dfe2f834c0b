package com.elridor.core.model.test.api;

import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.base.api.IParameter;

import java.util.List;

/**
 * This interface provides details of the child fields for an API call parameter.
 */
public interface ITestApiResultFieldAnalyser {

	/**
	 * Return a non-null list of {@link IParameter}s representing valid sub fields for an API call parameter.
	 * 
	 * @param xsdClassLoader Class loader used to load the classpath resources if needed.
	 * @param testApi The test API.
	 * @param apiCall The api call details
	 * @param parentFieldType The type of the parent field for which a list of child {@link IParameter}s is required.
	 */
	List<IParameter> getResultFields(ClassLoader xsdClassLoader, ITestApi testApi, IApiCall apiCall, String parentFieldType);
	
}
