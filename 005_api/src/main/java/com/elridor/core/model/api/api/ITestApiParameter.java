/*
 * Portable test API parameter that is also a test tree item. It adds value classes, a value
 * editor, a disabled-if expression, result name and result scope flags, result analyser settings,
 * generated parameter settings, a context parameter, disabled interactions and helper names.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.ITestTreeItem;
import com.elridor.core.serialization.api.IPortable;

import java.util.List;

public interface ITestApiParameter extends IParameter, IPortable, ITestTreeItem
{
	String getDisabledIfExpression();

	List<String> getValueClasses();

	boolean isResultNameParameter();

	void setResultNameParameter(boolean resultNameParameter);

	boolean isResultScopeParameter();

	void setResultScopeParameter(boolean resultScopeParameter);

	String getResultScopeResultName();

	List<String> getResultValueClasses();

	String getResultFieldAnalyserClass();

	String getResultFieldAnalyserParams();

	String getGeneratedParameterPrefix();

	String getValueEditor();

	boolean isStoresGeneratedParameters();

	boolean isList();

	boolean isMessageSubscription();

	String getContextParameter();

	void setContextParameter(String contextParameter);

	List<String> getDisabledInteractions();

	/**
	 * Checks a single interaction name, alongside the full list returned by
	 * getDisabledInteractions.
	 */
	boolean isInteractionDisabled(String interaction);

	List<String> getParameterHelpers();
}
