/*
 * Declares an assertion on a test result, in which a named result or a result expression is
 * compared with an expected value using a ComparisonType. Boolean flags adjust the comparison:
 * negation, case insensitivity, regex matching with dot-all and multiline modes, null ordering,
 * and ignoring seconds or milliseconds.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IHasValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.model.base.java.ComparisonType;
import com.elridor.core.serialization.api.IPortable;

public interface ITestResultAssertion
	extends
		IHasTitle,
		IWithPropertyChangeSupport,
		IPortable,
		IHasValue {

	IValue getExpectedValue();

	void setExpectedValue(IValue expectedValue);

	String getResultName();

	void setResultName(String resultName);

	IValue getResultExpression();

	void setResultExpression(IValue resultExpression);

	ComparisonType getComparisonType();

	void setComparisonType(ComparisonType comparisonMethod);

	boolean getNegative();

	void setNegative(boolean value);

	boolean getCaseInsensitive();

	void setCaseInsensitive(boolean value);

	/**
	 * Sets how a null value ranks against non-null values when comparing.
	 */
	boolean getNullGreater();

	void setNullGreater(boolean value);

	boolean getRegex();

	void setRegex(boolean value);

	boolean getDotAll();

	void setDotAll(boolean value);

	boolean getMultiline();

	void setMultiline(boolean value);

	boolean getIgnoreSeconds();

	void setIgnoreMilliseconds(boolean value);
	
	boolean getIgnoreMilliseconds();

	void setIgnoreSeconds(boolean value);
}
