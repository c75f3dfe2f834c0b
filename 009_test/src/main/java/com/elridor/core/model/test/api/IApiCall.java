package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasGeneratedParameters;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IPropertyValue;
import com.elridor.core.model.base.api.IReference;
import com.elridor.core.serialization.api.IPortable;

import java.util.List;

/**
 * A test step that calls an API identified by its registry id. It holds test clauses as nested
 * items and can carry generated parameters, which ParameterGroupFieldAnalyser filters by group.
 */
public interface IApiCall extends ITestStep, ITestItemContainer, IPortable, IHasParameterValueSources, IHasGeneratedParameters {
	/**
	 * SqlQueryFieldAnalyser compares the string form of this id with a fixed SetValues id.
	 */
	IIdentifier getApiRegistryId();
	IReference getApiReference();
	void setApiRegistryId(IIdentifier apiId);

	List<ITestClause> getTestClauses();
	void addTestClause(ITestClause clause);
	void addTestClause(ITestClause clause, int index);

	/**
	 * If this API is resolved using user-created APIs, this returns the URI of the generator used to create it.
	 */
	String getParameterGeneratorUri();
	
	/**
	 * If this API is resolved using user-created APIs, this sets the URI of the generator used to create it.
	 * 
	 * @param generatorUri
	 */
	void setParameterGeneratorUri(String generatorUri);

	/**
	 * If this API is resolved using user-created APIs, this returns the properties passed to the generator.
	 */
	List<IPropertyValue<String>> getParameterGeneratorProperties();
	/**
	 * If this API is resolved using user-created APIs, this sets the properties passed to the generator.
	 * 
	 * @param generatorProperties
	 */
	void setParameterGeneratorProperties(List<IPropertyValue<String>> generatorProperties);

	/**
	 * If this API is resolved using user-created APIs, this adds a single property to the list of generator properties.
	 * @param generatorProperties
	 */
	void addParameterGeneratorProperty(IPropertyValue<String> generatorProperties);
	
	/**
	 * If this API is resolved using user-created APIs, this removes a single property from the list of generator properties.
	 * @param generatorProperties
	 */
	void removeParameterGeneratorProperty(IPropertyValue<String> generatorProperties);

	boolean isInvokeSetup();
	void setInvokeSetup(boolean invoke);

	boolean isInvokeTeardown();
	void setInvokeTeardown(boolean invoke);
	
	boolean isTitleUpdated();
	/**
	 * Marks whether the title of this API call has been updated.
	 * @param isTitleUpdated
	 */
	void setTitleUpdated(boolean isTitleUpdated);
}
