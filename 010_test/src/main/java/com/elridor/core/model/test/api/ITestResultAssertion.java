/*
 * Declares an assertion on a test result: it names the result, holds an expected value and a
 * result expression, and picks a comparison type refined by boolean flags for negation, case, null
 * ordering, regular expressions with dot-all and multiline modes, and ignoring seconds or
 * milliseconds.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasLineEndingType;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IHasValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.model.base.java.ComparisonType;
import com.elridor.core.serialization.api.IPortable;

public interface ITestResultAssertion extends IHasTitle, IWithPropertyChangeSupport, IPortable, IHasValue, IHasLineEndingType {

	public IValue getExpectedValue();

	public void setExpectedValue(IValue value);

	public String getResultName();

	public void setResultName(String resultName);

	public IValue getResultExpression();

	public void setResultExpression(IValue value);

	public ComparisonType getComparisonType();

	public void setComparisonType(ComparisonType comparisonType);

	/**
	 * Flags are read through get-prefixed methods rather than is-prefixed ones, so callers must
	 * use these exact names.
	 */
	public boolean getNegative();

	public void setNegative(boolean value);

	public boolean getCaseInsensitive();

	public void setCaseInsensitive(boolean value);

	public boolean getNullGreater();

	public void setNullGreater(boolean value);

	public boolean getRegex();

	public void setRegex(boolean value);

	public boolean getDotAll();

	public void setDotAll(boolean value);

	public boolean getMultiline();

	public void setMultiline(boolean value);

	/**
	 * Accessors here are declared out of pair order: getIgnoreSeconds pairs with setIgnoreSeconds
	 * below, not with setIgnoreMilliseconds that follows it.
	 */
	public boolean getIgnoreSeconds();

	public void setIgnoreMilliseconds(boolean ignoreMilliseconds);

	public boolean getIgnoreMilliseconds();

	public void setIgnoreSeconds(boolean ignoreSeconds);

}
