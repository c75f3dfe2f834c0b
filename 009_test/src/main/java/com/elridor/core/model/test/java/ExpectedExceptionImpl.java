/*
 * Holds the settings of an expected exception: the exception type, which part of it to check
 * (assertionTarget), how to compare it (assertionType) against assertionValue, and a set of
 * comparison flags. Each setter stores the new value and then passes the old and new values to
 * firePropertyChange from PropertyChangeBase, so listeners see every edit. fromPortable and
 * toPortable use the same numeric id, name, placement and default for each field, and must be
 * changed together when a field is added or renamed. Reading assigns fields directly and fires no
 * change events.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.java.ComparisonType;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.IExpectedException;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class ExpectedExceptionImpl extends PropertyChangeBase implements IExpectedException
{
	private String title;
	private String exceptionType;
	private AssertionTarget assertionTarget;
	private ComparisonType assertionType;
	private IValue assertionValue;
	private boolean failIfNotThrown;
	private boolean negative;
	private boolean caseInsensitive;
	private boolean nullGreater;
	private boolean multiline;
	private boolean dotAll;
	private boolean regex;

	/**
	 * Leaves every reference null and every flag false until the setters or fromPortable fill
	 * them.
	 */
	public ExpectedExceptionImpl()
	{
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public void setTitle(String title)
	{
		String oldTitle = this.title;
		this.title = title;
		firePropertyChange("title", oldTitle, title);
	}
	
	@Override
	public String getExceptionType()
	{
		return exceptionType;
	}

	@Override
	public void setExceptionType(String name)
	{
		String oldExceptionType = this.exceptionType;
		this.exceptionType = name;
		// The event is named exceptionName, while the field, getter and serialized attribute use
		// exceptionType, so listeners must subscribe to exceptionName.
		firePropertyChange("exceptionName", oldExceptionType, name);
	}
	
	@Override
	public AssertionTarget getAssertionTarget()
	{
		return assertionTarget;
	}
	
	@Override
	public void setAssertionTarget(AssertionTarget assertionTarget)
	{
		AssertionTarget oldAssertionTarget = this.assertionTarget;
		this.assertionTarget = assertionTarget;
		firePropertyChange("assertionTarget", oldAssertionTarget, assertionTarget);
	}
	
	@Override
	public ComparisonType getAssertionType()
	{
		return assertionType;
	}

	@Override
	public void setAssertionType(ComparisonType assertionType)
	{
		ComparisonType oldAssertionType = this.assertionType;
		this.assertionType = assertionType;
		firePropertyChange("assertionType", oldAssertionType, assertionType);
	}

	@Override
	public IValue getAssertionValue()
	{
		return assertionValue;
	}
	
	@Override
	public void setAssertionValue(IValue expectedText)
	{
		IValue oldAssertionValue = this.assertionValue;
		this.assertionValue = expectedText;
		firePropertyChange("assertionValue", oldAssertionValue, expectedText);
	}

	@Override
	public boolean getFailIfNotThrown()
	{
		return failIfNotThrown;
	}
	
	@Override
	public void setFailIfNotThrown(boolean fail)
	{
		// The old primitive is boxed to Boolean, like the new value, so both are passed as
		// objects.
		Boolean oldValue = this.failIfNotThrown;
		this.failIfNotThrown = fail;
		firePropertyChange("failIfNotThrown", oldValue, Boolean.valueOf(fail));
	}

	@Override
	public boolean getNegative()
	{
		return negative;
	}
	
	@Override
	public void setNegative(boolean negative)
	{
		Boolean oldValue = this.negative;
		this.negative = negative;
		firePropertyChange("negative", oldValue, Boolean.valueOf(negative));
	}

	@Override
	public boolean getCaseInsensitive()
	{
		return caseInsensitive;
	}
	
	@Override
	public void setCaseInsensitive(boolean caseInsensitive)
	{
		Boolean oldValue = this.caseInsensitive;
		this.caseInsensitive = caseInsensitive;
		firePropertyChange("caseInsensitive", oldValue, Boolean.valueOf(caseInsensitive));
	}

	@Override
	public boolean getNullGreater()
	{
		return nullGreater;
	}
	
	@Override
	public void setNullGreater(boolean nullsGreater)
	{
		Boolean oldValue = this.nullGreater;
		this.nullGreater = nullsGreater;
		// The event and the serialized attribute are named nullsGreater, while the field and
		// getter use nullGreater.
		firePropertyChange("nullsGreater", oldValue, Boolean.valueOf(nullsGreater));
	}

	@Override
	public boolean getDotAll() {
		return dotAll;
	}

	@Override
	public void setDotAll(boolean dotAll) {
		Boolean oldValue = this.dotAll;
		this.dotAll = dotAll;
		firePropertyChange("dotAll", oldValue, Boolean.valueOf(dotAll));
	}

	@Override
	public boolean getMultiline() {
		return multiline;
	}

	@Override
	public void setMultiline(boolean multiline) {
		Boolean oldValue = this.multiline;
		this.multiline = multiline;
		firePropertyChange("multiline", oldValue, Boolean.valueOf(multiline));
	}

	@Override
	public boolean getRegex() {
		return regex;
	}

	@Override
	public void setRegex(boolean regex) {
		Boolean oldValue = this.regex;
		this.regex = regex;
		firePropertyChange("regex", oldValue, Boolean.valueOf(regex));
	}

	// IPortable
	
	public static final String PORTABLE_TAG = "expectedException";
	
	/**
	 * Fills this instance in place and returns it. Absent attributes fall back to the given
	 * defaults: null for title and exceptionType, Message for the target, Matches for the
	 * comparison, and false for each flag.
	 */
	public Object fromPortable(IPortableSerializer serializer)
	{
		title = serializer.getString(1, "title", IPortable.FieldPlacement.AsAttribute, null);
		exceptionType = serializer.getString(2, "exceptionType", IPortable.FieldPlacement.AsAttribute, null);
		// valueOf maps the stored enum name back to a constant; a stored name that matches no
		// constant throws IllegalArgumentException, so renaming a constant breaks reading data
		// written before the rename.
		assertionTarget = AssertionTarget.valueOf(serializer.getString(3, "assertionTarget", IPortable.FieldPlacement.AsAttribute, AssertionTarget.Message.name()));
		assertionType = ComparisonType.valueOf(serializer.getString(4, "comparisonType", IPortable.FieldPlacement.AsAttribute, ComparisonType.Matches.name()));
		// Unlike the other fields, the value is nested as an element and cast to IValue; the same
		// "class" argument is passed when writing in toPortable.
		assertionValue = (IValue)serializer.get(5, "assertionValue", IPortable.FieldPlacement.AsElement, null, "class");
		failIfNotThrown = serializer.getBoolean(6, "failIfNotThrown", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);

		// The flags use ids 10 to 15; each id must stay unique and equal to the one used in
		// toPortable.
		negative = serializer.getBoolean(10, "negative", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		caseInsensitive = serializer.getBoolean(11, "caseInsensitive", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		nullGreater = serializer.getBoolean(12, "nullsGreater", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		dotAll = serializer.getBoolean(13, "dotAll", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		multiline = serializer.getBoolean(14, "multiline", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		regex = serializer.getBoolean(15, "regex", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);

		return this;
	}

	/**
	 * Writes each field under the same id, name, placement and default that fromPortable reads.
	 * The enums are stored by name(), so a round trip through fromPortable restores the same
	 * constants.
	 */
	public void toPortable(IPortableSerializer serializer)
	{
		serializer.put(title, 1, "title", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(exceptionType, 2, "exceptionType", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(assertionTarget.name(), 3, "assertionTarget", IPortable.FieldPlacement.AsAttribute, AssertionTarget.Message.name());
		serializer.put(assertionType.name(), 4, "comparisonType", IPortable.FieldPlacement.AsAttribute, ComparisonType.Matches.name());
		serializer.put(assertionValue, 5, "assertionValue", IPortable.FieldPlacement.AsElement, null, "class");
		serializer.put(failIfNotThrown, 6, "failIfNotThrown", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);

		serializer.put(negative, 10, "negative", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(caseInsensitive, 11, "caseInsensitive", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(nullGreater, 12, "nullsGreater", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(dotAll, 13, "dotAll", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(multiline, 14, "multiline", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(regex, 15, "regex", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
	}
}
