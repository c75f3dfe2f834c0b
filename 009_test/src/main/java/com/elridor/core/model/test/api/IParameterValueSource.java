package com.elridor.core.model.test.api;

import com.elridor.core.model.api.api.ITestApiParameter;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.serialization.api.IPortable;

import java.util.List;

/**
 * Where parameter values come from, plus a cached copy of those values. The source is held both as
 * a URL string and as an IValue that is never null. The cached parameters go with a cache currency
 * token, which identifies the version of the data they were taken from.
 */
public interface IParameterValueSource extends IHasName, IWithPropertyChangeSupport, IPortable {

	/**
	 * @return the URL string
	 */
	String getSourceUrlString();
	
	/**
	 * Set the URL string
	 * @param sourceUrlString the URL string
	 */
	void setSourceUrlString(String sourceUrlString);
	
	/**
	 * @return the URL of the source data. Never null.
	 */
	IValue getSourceValue();
	
	/**
	 * @param sourceValue the URL of the source data. Must not be null.
	 */
	void setSourceValue(IValue sourceValue);
	
	/**
	 * @return the name of the variable that will store parameter values from this source
	 */
	String getVariableName();
	
	/**
	 * @param variableName the name of the variable that will store parameter values from this source
	 */
	void setVariableName(String variableName);
	
	/**
	 * @return the scope of this parameter value source
	 */
	ValueScope getValueScope();
	
	/**
	 * @param valueScope the scope of this parameter value source
	 */
	void setValueScope(ValueScope valueScope);
	
	/**
	 * @return the iteration title
	 */
	IValue getIterationTitle();
	
	/**
	 * @param iterationTitle the iteration title
	 */
	void setIterationTitle(IValue iterationTitle);
	
	/**
	 * @return a field that uniquely identifies the version of the data in this source
	 * Its content will depend on the type of the source
	 */
	String getCacheCurrencyToken();
	
	/**
	 * @param cacheCurrencyToken a field that uniquely identifies the version of the data in the source
	 */
	void setCacheCurrencyToken(String cacheCurrencyToken);
	
	/**
	 * @return the cached parameters in this source
	 */
	List<ITestApiParameter> getCachedParameters();
	
	/**
	 * @param cachedParameters the cached parameters in this source
	 */
	void setCachedParameters(List<ITestApiParameter> cachedParameters);

	/**
	 * Editing state is separate from the portable fields declared above.
	 */
	boolean isEditing();

	void setEditing(boolean editing);
	
}
