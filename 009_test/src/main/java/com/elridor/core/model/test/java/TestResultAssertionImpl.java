/*
 * Holds one result assertion: the result to check, given by name and by expression, the expected
 * value, the comparison type, and boolean flags that change how the comparison is made. Each
 * setter stores the new value and fires a property change with the old and new value. fromPortable
 * assigns the fields directly, so loading fires no events. Serialization uses fields 1 to 6 for
 * the id, title, result name, expression, comparison type and expected value, and fields 10 to 17
 * for the flags. Reading and writing use the same number, name, placement and default for each
 * field.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.java.ComparisonType;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.ITestResultAssertion;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class TestResultAssertionImpl extends PropertyChangeBase implements ITestResultAssertion {

	public static final String PORTABLE_TAG = "resultAssertion";
	
	private IIdentifier id;
	private String title;
	private IValue expectedValue;
	private String resultName;
	private IValue resultExpression;
	/**
	 * Can be set to null through the setter. toPortable writes EqualTo in that case, and
	 * fromPortable falls back to EqualTo when no value is stored.
	 */
	private ComparisonType comparisonType;
	private boolean negative;
	private boolean caseInsensitive;
	private boolean nullGreater;
	private boolean dotAll;
	private boolean multiline;
	private boolean regex;
	private boolean ignoreSeconds;
	private boolean ignoreMilliseconds;

	/**
	 * The constructor is protected, so only subclasses and classes in this package can create
	 * instances.
	 */
	protected TestResultAssertionImpl() {
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public void setTitle(String value) {
		String oldValue = this.title;
		this.title = value;
		this.firePropertyChange("title", oldValue, value);
	}

	/* (non-Javadoc)
	 * @see com.elridor.core.model.test.api.ITestResultAssertion#getExpectedValue() */
	@Override
	public IValue getExpectedValue() {
		return this.expectedValue;
	}

	/* (non-Javadoc)
	 * @see com.elridor.core.model.test.api.ITestResultAssertion#setExpectedValue(com.elridor.core.model.base.api.IValue) */
	@Override
	public void setExpectedValue(IValue value) {
		IValue oldValue = this.expectedValue;
		this.expectedValue = value;
		this.firePropertyChange("expectedValue", oldValue, value);
	}

	@Override
	public String getResultName() {
		return this.resultName;
	}

	@Override
	public void setResultName(String value) {
		String oldValue = this.resultName;
		this.resultName = value;
		this.firePropertyChange("resultName", oldValue, value);
	}

	/* (non-Javadoc)
	 * @see com.elridor.core.model.test.api.ITestResultAssertion#getResultExpression() */
	@Override
	public IValue getResultExpression() {
		return this.resultExpression;
	}

	/* (non-Javadoc)
	 * @see com.elridor.core.model.test.api.ITestResultAssertion#setResultExpression(com.elridor.core.model.base.api.IValue) */
	@Override
	public void setResultExpression(IValue value) {
		IValue oldValue = this.resultExpression;
		this.resultExpression = value;
		this.firePropertyChange("resultExpression", oldValue, value);
	}

	@Override
	public ComparisonType getComparisonType() {
		return this.comparisonType;
	}

	@Override
	public void setComparisonType(ComparisonType comparisonType) {
		ComparisonType oldValue = this.comparisonType;
		this.comparisonType = comparisonType;
		this.firePropertyChange("comparisonType", oldValue, comparisonType);
	}

	/* (non-Javadoc)
	 * @see com.elridor.core.model.test.api.ITestResultAssertion#getValue() */
	@Override
	public IValue getValue() {
		// getValue and setValue are aliases for the expected value. setValue goes through
		// setExpectedValue, so listeners see an "expectedValue" event.
		return this.getExpectedValue();
	}

	public void setValue(IValue value) {
		this.setExpectedValue(value);
	}

	@Override
	public boolean getNegative() {
		return this.negative;
	}

	@Override
	public void setNegative(boolean value) {
		// The old primitive value is autoboxed to Boolean, and the new one is boxed explicitly, so
		// the event carries Boolean objects. The other flag setters follow the same pattern.
		Boolean oldValue = this.negative;
		this.negative = value;
		this.firePropertyChange("negative", oldValue, Boolean.valueOf(value));
	}

	@Override
	public boolean getCaseInsensitive() {
		return this.caseInsensitive;
	}

	@Override
	public void setCaseInsensitive(boolean value) {
		Boolean oldValue = this.caseInsensitive;
		this.caseInsensitive = value;
		this.firePropertyChange("caseInsensitive", oldValue, Boolean.valueOf(value));
	}

	@Override
	public boolean getNullGreater() {
		return this.nullGreater;
	}

	@Override
	public void setNullGreater(boolean value) {
		Boolean oldValue = this.nullGreater;
		this.nullGreater = value;
		// The event name is "nullsGreater", not "nullGreater", and matches the serialized
		// attribute name. Listeners must watch that name.
		this.firePropertyChange("nullsGreater", oldValue, Boolean.valueOf(value));
	}

	@Override
	public boolean getDotAll() {
		return dotAll;
	}

	@Override
	public void setDotAll(boolean value) {
		Boolean oldValue = this.dotAll;
		this.dotAll = value;
		this.firePropertyChange("dotAll", oldValue, Boolean.valueOf(value));
	}

	@Override
	public boolean getMultiline() {
		return multiline;
	}

	@Override
	public void setMultiline(boolean value) {
		Boolean oldValue = this.multiline;
		this.multiline = value;
		this.firePropertyChange("multiline", oldValue, Boolean.valueOf(value));
	}

	
	@Override
	public boolean getRegex() {
		return regex;
	}

	
	@Override
	public void setRegex(boolean value) {
		Boolean oldValue = this.regex;
		this.regex = value;
		this.firePropertyChange("regex", oldValue, Boolean.valueOf(value));
	}

	@Override
	public boolean getIgnoreSeconds() {
		return this.ignoreSeconds;
	}

	@Override
	public void setIgnoreSeconds(boolean value) {
		Boolean oldValue = this.ignoreSeconds;
		this.ignoreSeconds = value;
		this.firePropertyChange("ignoreSeconds", oldValue, Boolean.valueOf(value));		
	}

	@Override
	public boolean getIgnoreMilliseconds() {
		return this.ignoreMilliseconds;
	}

	@Override
	public void setIgnoreMilliseconds(boolean value) {
		Boolean oldValue = this.ignoreMilliseconds;
		this.ignoreMilliseconds = value;
		this.firePropertyChange("ignoreMilliseconds", oldValue, Boolean.valueOf(value));		
	}

	public Object fromPortable(IPortableSerializer serializer) {
		
		// Every field is assigned directly instead of through its setter, so loading an assertion
		// fires no property changes.
		this.id = (IIdentifier) serializer.getPortable(1, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
		this.title = serializer.getString(2, "title", IPortable.FieldPlacement.AsAttribute, null);
		this.resultName = serializer.getString(3, "resultName", IPortable.FieldPlacement.AsAttribute, null);
		// The expression and the expected value are read with get and the extra "class" argument,
		// and are written with the same argument. The two sides must change together.
		this.resultExpression = (IValue) serializer.get(4, "resultExpression", IPortable.FieldPlacement.AsElement, null, "class");
		// The stored name is turned back into a constant with valueOf, and EqualTo's name is the
		// default. A stored name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		this.comparisonType = ComparisonType.valueOf(serializer.getString(5, "comparisonType", IPortable.FieldPlacement.AsAttribute, ComparisonType.EqualTo.name()));
		
		this.expectedValue = (IValue) serializer.get(6, "expected", IPortable.FieldPlacement.AsElement, null, "class");
		// All eight flags default to FALSE when absent. Their numbers start at 10, leaving 7 to 9
		// unused.
		this.negative = serializer.getBoolean(10, "negative", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		this.caseInsensitive = serializer.getBoolean(11, "caseInsensitive", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		this.nullGreater = serializer.getBoolean(12, "nullsGreater", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		this.dotAll = serializer.getBoolean(13, "dotAll", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		this.multiline = serializer.getBoolean(14, "multiline", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		this.regex = serializer.getBoolean(15, "regex", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		this.ignoreSeconds = serializer.getBoolean(16, "ignoreSeconds", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		this.ignoreMilliseconds = serializer.getBoolean(17, "ignoreMilliseconds", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		return this;
	}

	public void toPortable(IPortableSerializer serializer) {
		
		serializer.put(this.id, 1, "id", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.title, 2, "title", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.resultName, 3, "resultName", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.resultExpression, 4, "resultExpression", IPortable.FieldPlacement.AsElement, null, "class");

		// A null comparison type is written as EqualTo, so a loaded copy always holds a non-null
		// type.
		String value = this.comparisonType == null ? ComparisonType.EqualTo.name() : this.comparisonType.name();
		serializer.put(value, 5, "comparisonType", IPortable.FieldPlacement.AsAttribute, ComparisonType.EqualTo.name());
		
		serializer.put(this.expectedValue, 6, "expected", IPortable.FieldPlacement.AsElement, null, "class");
		// The primitive flags are boxed because put takes objects, and FALSE is given as their
		// default.
		serializer.put(Boolean.valueOf(this.negative), 10, "negative", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(Boolean.valueOf(this.caseInsensitive), 11, "caseInsensitive", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(Boolean.valueOf(this.nullGreater), 12, "nullsGreater", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(Boolean.valueOf(this.dotAll), 13, "dotAll", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(Boolean.valueOf(this.multiline), 14, "multiline", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(Boolean.valueOf(this.regex), 15, "regex", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(Boolean.valueOf(this.ignoreSeconds), 16, "ignoreSeconds", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(Boolean.valueOf(this.ignoreMilliseconds), 17, "ignoreMilliseconds", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
	}

	@Override
	public IIdentifier getId() {
		return id;
	}

	@Override
	public void setId(IIdentifier id) {
		// Unlike fromPortable, this setter fires an "id" property change.
		IIdentifier oldValue = this.id;
		this.id = id;
		this.firePropertyChange("id", oldValue, id);
	}

}
