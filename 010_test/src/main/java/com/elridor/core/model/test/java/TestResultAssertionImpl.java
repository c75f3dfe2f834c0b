/*
 * Holds the settings of one result assertion: an id, title, result name, result expression,
 * expected value, comparison type, line-ending type and eight boolean matching flags. Every setter
 * keeps the old value, stores the new one and passes both to firePropertyChange from
 * PropertyChangeBase, so listeners hear of each change. fromPortable and toPortable read and write
 * the same fields under matching numeric keys and names, filling gaps with EqualTo, false or
 * Default. getValue and setValue are a second way to reach the expected value.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.LineEndingType;
import com.elridor.core.model.base.java.ComparisonType;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.ITestResultAssertion;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class TestResultAssertionImpl extends PropertyChangeBase implements ITestResultAssertion {
    /**
     * Equals the "resultAssertion" tag under which TestModelPortableClasses registers this class.
     */
    public static final String PORTABLE_TAG = "resultAssertion";

    /**
     * Set in this class only by setId and fromPortable; written as attribute key 1.
     */
    private IIdentifier id;

    private String title;
    /**
     * Serialized as element "expected" under key 6, while its change event is named
     * "expectedValue".
     */
    private IValue expectedValue;
    private String resultName;
    private IValue resultExpression;
    /**
     * Null until set or loaded; toPortable writes null as EqualTo, and fromPortable either yields
     * a constant or throws, so a saved and reloaded assertion never has a null comparison type.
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
     * Starts at Default; the setter accepts null, which toPortable writes as a null string, and if
     * the serializer hands back null, fromPortable maps it to Default.
     */
    private LineEndingType lineEndingType = LineEndingType.Default;

    /**
     * Protected, so only code in this package or a subclass can call it;
     * TestModelFactory.makeTestResultAssertion is the public route shown for getting an instance.
     */
    protected TestResultAssertionImpl() {
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        // The old title is read before it is overwritten, since the event needs both values;
        // swapping these lines would send the new title as the old one too.
        String oldTitle = this.title;
        this.title = title;
        firePropertyChange("title", oldTitle, title);
    }

    /**
     * @return the expectedValue
     */
    @Override
    public IValue getExpectedValue() {
        return expectedValue;
    }

    /**
     * @param expectedValue the expectedValue to set
     */
    @Override
    public void setExpectedValue(IValue expectedValue) {
        IValue oldExpectedValue = this.expectedValue;
        this.expectedValue = expectedValue;
        firePropertyChange("expectedValue", oldExpectedValue, expectedValue);
    }

    /**
     * @return the resultName
     */
    @Override
    public String getResultName() {
        return resultName;
    }

    /**
     * @param name the resultName to set
     */
    @Override
    public void setResultName(String name) {
        String oldResultName = this.resultName;
        this.resultName = name;
        firePropertyChange("resultName", oldResultName, name);
    }

    /**
     * @return the resultExpression
     */
    @Override
    public IValue getResultExpression() {
        return resultExpression;
    }

    /**
     * @param resultExpression the resultExpression to set
     */
    @Override
    public void setResultExpression(IValue resultExpression) {
        IValue oldResultExpression = this.resultExpression;
        this.resultExpression = resultExpression;
        firePropertyChange("resultExpression", oldResultExpression, resultExpression);
    }

    /**
     * @return the comparisonType
     */
    @Override
    public ComparisonType getComparisonType() {
        return comparisonType;
    }

    /**
     * @param comparisonType the comparisonType to set
     */
    @Override
    public void setComparisonType(ComparisonType comparisonType) {
        ComparisonType oldComparisonType = this.comparisonType;
        this.comparisonType = comparisonType;
        firePropertyChange("comparisonType", oldComparisonType, comparisonType);
    }

    /**
     * @return the value
     */
    @Override
    public IValue getValue() {
        // Has no field of its own; it reads the expected value.
        return getExpectedValue();
    }

    /**
     * @param value the value to set
     */
    public void setValue(IValue value) {
        // Goes through setExpectedValue, so listeners receive an "expectedValue" event, never one
        // named "value".
        setExpectedValue(value);
    }

    /**
     * @return the negative
     */
    @Override
    public boolean getNegative() {
        return negative;
    }

    /**
     * @param negative the negative to set
     */
    @Override
    public void setNegative(boolean negative) {
        // The primitive is boxed to a Boolean to travel with the event; each boolean setter below
        // does the same.
        Boolean oldValue = this.negative;
        this.negative = negative;
        firePropertyChange("negative", oldValue, negative);
    }

    /**
     * @return the caseInsensitive
     */
    @Override
    public boolean getCaseInsensitive() {
        return caseInsensitive;
    }

    /**
     * @param caseInsensitive the caseInsensitive to set
     */
    @Override
    public void setCaseInsensitive(boolean caseInsensitive) {
        Boolean oldValue = this.caseInsensitive;
        this.caseInsensitive = caseInsensitive;
        firePropertyChange("caseInsensitive", oldValue, caseInsensitive);
    }

    /**
     * @return whether a null value should be considered greater than any non-null value
     */
    @Override
    public boolean getNullGreater() {
        return nullGreater;
    }

    /**
     * @param nullsGreater whether a null value should be considered greater than any non-null value
     */
    @Override
    public void setNullGreater(boolean nullsGreater) {
        // The event name is "nullsGreater", not the field name; it matches the name used for
        // serialization key 12, so listeners must watch for that name.
        Boolean oldValue = nullGreater;
        this.nullGreater = nullsGreater;
        firePropertyChange("nullsGreater", oldValue, nullsGreater);
    }

    /**
     * @return the dotAll
     */
    @Override
    public boolean getDotAll() {
        return dotAll;
    }

    /**
     * @param dotAll the dotAll to set
     */
    @Override
    public void setDotAll(boolean dotAll) {
        Boolean oldValue = this.dotAll;
        this.dotAll = dotAll;
        firePropertyChange("dotAll", oldValue, dotAll);
    }

    /**
     * @return the multiline
     */
    @Override
    public boolean getMultiline() {
        return multiline;
    }

    /**
     * @param multiline the multiline to set
     */
    @Override
    public void setMultiline(boolean multiline) {
        Boolean oldValue = this.multiline;
        this.multiline = multiline;
        firePropertyChange("multiline", oldValue, multiline);
    }

    /**
     * @return the regex
     */
    @Override
    public boolean getRegex() {
        return regex;
    }

    /**
     * @param regex the regex to set
     */
    @Override
    public void setRegex(boolean regex) {
        Boolean oldValue = this.regex;
        this.regex = regex;
        firePropertyChange("regex", oldValue, regex);
    }

    /**
     * @return the ignoreSeconds
     */
    @Override
    public boolean getIgnoreSeconds() {
        return ignoreSeconds;
    }

    /**
     * @param ignoreSeconds the ignoreSeconds to set
     */
    @Override
    public void setIgnoreSeconds(boolean ignoreSeconds) {
        Boolean oldValue = this.ignoreSeconds;
        this.ignoreSeconds = ignoreSeconds;
        firePropertyChange("ignoreSeconds", oldValue, ignoreSeconds);
    }

    /**
     * @return the ignoreMilliseconds
     */
    @Override
    public boolean getIgnoreMilliseconds() {
        return ignoreMilliseconds;
    }

    /**
     * @param ignoreMilliseconds the ignoreMilliseconds to set
     */
    @Override
    public void setIgnoreMilliseconds(boolean ignoreMilliseconds) {
        Boolean oldValue = this.ignoreMilliseconds;
        this.ignoreMilliseconds = ignoreMilliseconds;
        firePropertyChange("ignoreMilliseconds", oldValue, ignoreMilliseconds);
    }

    /**
     * @return the line ending type
     */
    public LineEndingType getLineEndingType() {
        return lineEndingType;
    }

    /**
     * @param lineEndingType the line ending type
     */
    public void setLineEndingType(LineEndingType lineEndingType) {
        LineEndingType oldLineEndingType = this.lineEndingType;
        this.lineEndingType = lineEndingType;
        firePropertyChange("lineEndingType", oldLineEndingType, lineEndingType);
    }

    // Portable serialization implementation
    public Object fromPortable(IPortableSerializer serializer) {
        // Assigns fields directly instead of calling the setters, so loading fires no property
        // change events. Keys 1 to 6 and 10 to 18 match those in toPortable; keys 7 to 9 are not
        // used here.
        this.id = (IIdentifier) serializer.getPortable(1, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
        this.title = serializer.getString(2, "title", IPortable.FieldPlacement.AsAttribute, null);
        this.resultName = serializer.getString(3, "resultName", IPortable.FieldPlacement.AsAttribute, null);
        this.resultExpression = (IValue) serializer.get(4, "resultExpression", IPortable.FieldPlacement.AsElement, null, "class");
        // A missing value falls back to the name EqualTo; a name that is not a ComparisonType
        // constant makes valueOf throw IllegalArgumentException.
        this.comparisonType = ComparisonType.valueOf(serializer.getString(5, "comparisonType", IPortable.FieldPlacement.AsAttribute, ComparisonType.EqualTo.name()));
        this.expectedValue = (IValue) serializer.get(6, "expected", IPortable.FieldPlacement.AsElement, null, "class");
        // Each boolean flag from here on defaults to false when absent.
        this.negative = serializer.getBoolean(10, "negative", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        this.caseInsensitive = serializer.getBoolean(11, "caseInsensitive", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        this.nullGreater = serializer.getBoolean(12, "nullsGreater", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        this.dotAll = serializer.getBoolean(13, "dotAll", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        this.multiline = serializer.getBoolean(14, "multiline", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        this.regex = serializer.getBoolean(15, "regex", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        this.ignoreSeconds = serializer.getBoolean(16, "ignoreSeconds", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        this.ignoreMilliseconds = serializer.getBoolean(17, "ignoreMilliseconds", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        String lineEndingString = serializer.getString(18, "lineEndingType", IPortable.FieldPlacement.AsAttribute, LineEndingType.Default.name());
        // Null maps to Default; any other string must be an exact LineEndingType constant name, or
        // valueOf throws.
        this.lineEndingType = lineEndingString == null ? LineEndingType.Default : LineEndingType.valueOf(lineEndingString);
        // Returns this same instance, now filled in.
        return this;
    }

    public void toPortable(IPortableSerializer serializer) {
        // Writes raw field values, nulls included, with the same keys, names, placements and
        // defaults that fromPortable reads.
        serializer.put(this.id, 1, "id", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.title, 2, "title", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.resultName, 3, "resultName", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.resultExpression, 4, "resultExpression", IPortable.FieldPlacement.AsElement, null, "class");
        // A null comparison type is written as EqualTo, so a round trip turns null into EqualTo.
        serializer.put(this.comparisonType == null ? ComparisonType.EqualTo.name() : this.comparisonType.name(), 5, "comparisonType", IPortable.FieldPlacement.AsAttribute, ComparisonType.EqualTo.name());
        serializer.put(this.expectedValue, 6, "expected", IPortable.FieldPlacement.AsElement, null, "class");
        serializer.put(this.negative, 10, "negative", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(this.caseInsensitive, 11, "caseInsensitive", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(this.nullGreater, 12, "nullsGreater", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(this.dotAll, 13, "dotAll", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(this.multiline, 14, "multiline", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(this.regex, 15, "regex", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(this.ignoreSeconds, 16, "ignoreSeconds", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(this.ignoreMilliseconds, 17, "ignoreMilliseconds", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        // Writes null when no line-ending type is set, with Default given as this field's default
        // value.
        serializer.put(this.lineEndingType == null ? null : this.lineEndingType.name(), 18, "lineEndingType", IPortable.FieldPlacement.AsAttribute, LineEndingType.Default.name());
    }

    @Override
    public IIdentifier getId() {
        return id;
    }

    @Override
    public void setId(IIdentifier id) {
        // Uses the same old-then-new order as the other setters.
        IIdentifier oldId = this.id;
        this.id = id;
        firePropertyChange("id", oldId, id);
    }


}
