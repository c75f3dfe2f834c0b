/*
 * Describes an expected exception by its title and type, with an optional assertion on either the
 * exception class or its message. The assertion is set by a comparison type and value, plus flags
 * for negation, case insensitivity, null ordering, regex, dot-all and multiline matching, and
 * changes are observable through property-change support.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.model.base.java.ComparisonType;
import com.elridor.core.serialization.api.IPortable;

public interface IExpectedException extends IPortable, IWithPropertyChangeSupport {

	/**
	 * Selects what the assertion examines: nothing, the exception class, or the message.
	 */
	enum AssertionTarget {
		None, ExceptionClass, Message
	}

	String getTitle();

	void setTitle(String title);

	String getExceptionType();

	void setExceptionType(String exceptionType);

	AssertionTarget getAssertionTarget();

	void setAssertionTarget(AssertionTarget assertionTarget);

	ComparisonType getAssertionType();

	void setAssertionType(ComparisonType assertionType);

	IValue getAssertionValue();

	void setAssertionValue(IValue assertionValue);

	boolean getFailIfNotThrown();

	void setFailIfNotThrown(boolean failIfNotThrown);

	boolean getNegative();

	void setNegative(boolean negative);

	boolean getCaseInsensitive();

	void setCaseInsensitive(boolean caseInsensitive);

	boolean getNullGreater();

	void setNullGreater(boolean nullGreater);
	
	boolean getRegex();

	void setRegex(boolean regex);

	boolean getDotAll();

	void setDotAll(boolean dotAll);

	boolean getMultiline();

	void setMultiline(boolean multiline);
	
}
