/*
 * Models one check on a UI element's attribute: the attribute name, an expected value, a list
 * operator, a comparison type, a set of matching flags and a line-ending mode. Every setter
 * records the old value, stores the new one and fires a property change named after the field. The
 * object also listens to its current value and re-announces any change inside it as a "value"
 * change. fromPortable and toPortable read and write every field under the same fixed index and
 * name pairs.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.LineEndingType;
import com.elridor.core.model.base.java.ComparisonType;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.ui.api.IUiAttributeAssertion;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class UiAttributeAssertionImpl extends PropertyChangeBase implements IUiAttributeAssertion, PropertyChangeListener {

    public String attributeName;
    /**
     * Expected value. While it is installed through setValue, this object is registered as its
     * listener, so edits inside the value reach this assertion's listeners through propertyChange.
     */
    public IValue value;
    public ListOperator listOperator;
    public ComparisonType comparisonType;
    /**
     * The flags start false, and false is also the default passed to the serializer for each of
     * them.
     */
    public boolean negative, caseInsensitive, nullGreater, dotAll, multiline, regex, ignoreSeconds, ignoreMilliseconds, normalize, isHtmlAttribute;
    /**
     * Starts at Default; fromPortable falls back to Default when no stored name is found.
     */
    private LineEndingType lineEndingType = LineEndingType.Default;

    /**
     * Leaves attributeName, value, listOperator and comparisonType null and every flag false, with
     * lineEndingType at Default.
     */
    private UiAttributeAssertionImpl() {
    }

    protected UiAttributeAssertionImpl(String attributeName) {
        this.attributeName = attributeName;
    }

    /**
     * Copies the name, operator, comparison type, every flag and the line-ending mode from another
     * assertion, but takes the value from the caller. UiColumnAssertionImpl.resolve uses it to
     * build a copy that holds a resolved value. The value is only assigned here, not passed
     * through setValue.
     */
    protected UiAttributeAssertionImpl(IUiAttributeAssertion copyAssertion, IValue value){
        this.attributeName = copyAssertion.getAttributeName();
        this.listOperator = copyAssertion.getListOperator();
        this.comparisonType = copyAssertion.getComparisonType();
        this.negative = copyAssertion.isNegative();
        this.caseInsensitive = copyAssertion.isCaseInsensitive();
        this.nullGreater = copyAssertion.isNullGreater();
        this.dotAll = copyAssertion.isDotAll();
        this.multiline = copyAssertion.isMultiline();
        this.regex = copyAssertion.isRegex();
        this.ignoreSeconds = copyAssertion.isIgnoreSeconds();
        this.ignoreMilliseconds = copyAssertion.isIgnoreMilliseconds();
        this.normalize = copyAssertion.isNormalize();
        this.isHtmlAttribute = copyAssertion.isHtmlAttribute();
        this.lineEndingType = copyAssertion.getLineEndingType();
        this.value = value;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        // The previous value is captured before the overwrite so the event can carry both the old
        // and new values; the setters below follow the same pattern.
        String oldValue = this.attributeName;
        this.attributeName = attributeName;
        firePropertyChange("attributeName", oldValue, attributeName);
    }

    public IValue getValue() {
        return value;
    }

    public void setValue(IValue expectedValue) {
        // Detach from the outgoing value first, so later edits to it are no longer relayed as
        // changes of this assertion.
        if (value != null)
            value.removePropertyChangeListener(this);
        IValue oldValue = value;
        this.value = expectedValue;
        firePropertyChange("value", oldValue, expectedValue);
        // Attach to the incoming value only after the event has fired; a null value gets no
        // listener.
        if (value != null)
            value.addPropertyChangeListener(this);
    }

    public ListOperator getListOperator() {
        return listOperator;
    }

    public void setListOperator(ListOperator listOperator) {
        ListOperator oldValue = this.listOperator;
        this.listOperator = listOperator;
        firePropertyChange("listOperator", oldValue, listOperator);
    }

    public ComparisonType getComparisonType() {
        return comparisonType;
    }

    public void setComparisonType(ComparisonType comparisonType) {
        ComparisonType oldValue = this.comparisonType;
        this.comparisonType = comparisonType;
        firePropertyChange("comparisonType", oldValue, comparisonType);
    }

    @Override
    public boolean isNegative() {
        return negative;
    }

    @Override
    public void setNegative(boolean negative) {
        Boolean oldValue = this.negative;
        this.negative = negative;
        firePropertyChange("negative", oldValue, negative);
    }

    @Override
    public boolean isCaseInsensitive() {
        return caseInsensitive;
    }

    @Override
    public void setCaseInsensitive(boolean caseInsensitive) {
        Boolean oldValue = this.caseInsensitive;
        this.caseInsensitive = caseInsensitive;
        firePropertyChange("caseInsensitive", oldValue, caseInsensitive);
    }

    @Override
    public boolean isNullGreater() {
        return nullGreater;
    }

    @Override
    public void setNullGreater(boolean nullGreater) {
        Boolean oldValue = this.nullGreater;
        this.nullGreater = nullGreater;
        firePropertyChange("nullGreater", oldValue, nullGreater);
    }

    @Override
    public boolean isDotAll() {
        return dotAll;
    }

    @Override
    public void setDotAll(boolean dotAll) {
        Boolean oldValue = this.dotAll;
        this.dotAll = dotAll;
        firePropertyChange("dotAll", oldValue, dotAll);
    }

    @Override
    public boolean isMultiline() {
        return multiline;
    }

    @Override
    public void setMultiline(boolean multiline) {
        Boolean oldValue = this.multiline;
        this.multiline = multiline;
        firePropertyChange("multiline", oldValue, multiline);
    }

    @Override
    public boolean isRegex() {
        return regex;
    }

    @Override
    public void setRegex(boolean regex) {
        Boolean oldValue = this.regex;
        this.regex = regex;
        firePropertyChange("regex", oldValue, regex);
    }

    @Override
    public boolean isIgnoreSeconds() {
        return ignoreSeconds;
    }

    @Override
    public void setIgnoreSeconds(boolean ignoreSeconds) {
        Boolean oldValue = this.ignoreSeconds;
        this.ignoreSeconds = ignoreSeconds;
        firePropertyChange("ignoreSeconds", oldValue, ignoreSeconds);
    }

    @Override
    public boolean isIgnoreMilliseconds() {
        return ignoreMilliseconds;
    }

    @Override
    public void setIgnoreMilliseconds(boolean ignoreMilliseconds) {
        Boolean oldValue = this.ignoreMilliseconds;
        this.ignoreMilliseconds = ignoreMilliseconds;
        firePropertyChange("ignoreMilliseconds", oldValue, ignoreMilliseconds);
    }

    @Override
    public boolean isNormalize() {
        return normalize;
    }

    @Override
    public void setNormalize(boolean normalise) {
        Boolean oldValue = this.normalize;
        this.normalize = normalise;
        firePropertyChange("normalize", oldValue, normalise);
    }

    public boolean isHtmlAttribute() {
        return isHtmlAttribute;
    }

    public void setHtmlAttribute(boolean isHtmlAttr) {
        Boolean oldValue = this.isHtmlAttribute;
        this.isHtmlAttribute = isHtmlAttr;
        // Listeners see this change under the name "isHtmlAttr", which differs from the field name
        // and the serialized key "isHtmlAttribute".
        firePropertyChange("isHtmlAttr", oldValue, isHtmlAttr);
    }

    @Override
    public IIdentifier getId() {
        return null;
    }

    @Override
    public void setId(IIdentifier id) {

    }

    @Override
    public LineEndingType getLineEndingType() {
        return lineEndingType;
    }

    @Override
    public void setLineEndingType(LineEndingType lineEndingType) {
        LineEndingType oldValue = this.lineEndingType;
        this.lineEndingType = lineEndingType;
        firePropertyChange("lineEndingType", oldValue, lineEndingType);
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Each field is read by numeric index and name. Most fields are assigned directly, so
        // reading fires no events, except the value, which goes through setValue.
        this.attributeName = serializer.getString(1, "attributeName", IPortable.FieldPlacement.AsAttribute, null);
        String listOperator = serializer.getString(5, "listOperator", IPortable.FieldPlacement.AsAttribute, null);
        // An absent name yields null; otherwise Enum.valueOf is used, which throws
        // IllegalArgumentException for a name the enum does not declare. The same applies to the
        // comparison type below.
        this.listOperator = listOperator == null ? null : ListOperator.valueOf(listOperator);
        String comparisonType = serializer.getString(6, "comparisonType", IPortable.FieldPlacement.AsAttribute, null);
        this.comparisonType = comparisonType == null ? null : ComparisonType.valueOf(comparisonType);
        // setValue is used so that this object subscribes to the loaded value, just as it does
        // after an edit.
        this.setValue((IValue)serializer.get(7, "value", IPortable.FieldPlacement.AsElement, null, "class"));
        this.negative = serializer.getBoolean(10, "negative", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        this.caseInsensitive = serializer.getBoolean(11, "caseInsensitive", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        // The stored key is "nullsGreater", with an s, and toPortable writes the same key.
        this.nullGreater = serializer.getBoolean(12, "nullsGreater", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        this.dotAll = serializer.getBoolean(13, "dotAll", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        this.multiline = serializer.getBoolean(14, "multiline", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        this.regex = serializer.getBoolean(15, "regex", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        this.ignoreSeconds = serializer.getBoolean(16, "ignoreSeconds", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        this.ignoreMilliseconds = serializer.getBoolean(17, "ignoreMilliseconds", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        this.normalize = serializer.getBoolean(18, "normalize", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        this.isHtmlAttribute = serializer.getBoolean(19, "isHtmlAttribute", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        // A missing attribute reads as Default's name; the null check below covers a serializer
        // that still returns null.
        String lineEndingType = serializer.getString(20, "lineEndingType", IPortable.FieldPlacement.AsAttribute, LineEndingType.Default.name());
        this.lineEndingType = lineEndingType == null ? LineEndingType.Default : LineEndingType.valueOf(lineEndingType);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        // Indexes and names must stay identical to those in fromPortable, or saved data will no
        // longer load back into the same fields.
        serializer.put(attributeName, 1, "attributeName", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(listOperator == null ? null : listOperator.name(), 5, "listOperator", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(comparisonType == null ? null : comparisonType.name(), 6, "comparisonType", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(value, 7, "value", IPortable.FieldPlacement.AsElement, null, "class");
        serializer.put(negative, 10, "negative", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(caseInsensitive, 11, "caseInsensitive", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(nullGreater, 12, "nullsGreater", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(dotAll, 13, "dotAll", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(multiline, 14, "multiline", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(regex, 15, "regex", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(ignoreSeconds, 16, "ignoreSeconds", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(ignoreMilliseconds, 17, "ignoreMilliseconds", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(normalize, 18, "normalize", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(isHtmlAttribute, 19, "isHtmlAttribute", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        // A null mode is written as null, and on reading that becomes Default again.
        serializer.put(lineEndingType == null ? null : lineEndingType.name(), 20, "lineEndingType", IPortable.FieldPlacement.AsAttribute, LineEndingType.Default.name());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any change inside the value is re-fired as a "value" change with a null old value, so
        // listeners of this assertion learn of nested edits without subscribing to the value
        // themselves.
        firePropertyChange("value", null, value);
    }
}
