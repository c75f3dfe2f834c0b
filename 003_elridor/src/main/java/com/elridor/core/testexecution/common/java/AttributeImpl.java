/*
 * Models one attribute of a web page component. It is either built by reflection from a field with
 * a PageAttribute annotation or restored through the portable serializer. The reflective path
 * takes the field name as the attribute name, then derives the script file, the display title and
 * the value types from the annotations, and falls back to a default value type for the field's
 * Java type. Changes to the name, the remarks and the value types fire property-change events,
 * with indexed events for single adds and removes; the title, summary and script file change
 * silently.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.IWebComponent;
import com.elridor.core.model.base.api.IAttribute;
import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.java.BaseModelSupport;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.annotations.PageAttribute;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents an Attribute on a web page.
 *
 */
public class AttributeImpl extends PropertyChangeBase implements IAttribute {

    /**
     * Ids 1 to 6 pair with the FN_ names of the same number in fromPortable and toPortable;
     * FN_valueType is also the property name used in every value-type change event.
     */
    private final static int F1_name = 1;
    private final static int F2_title = 2;
    private final static int F3_scriptFile = 3;
    private final static int F4_summary = 4;
    private final static int F5_remarks = 5;
    private final static int F6_valueTypes = 6;

    private final static String FN_name = "name";
    private final static String FN_title = "title";
    private final static String FN_scriptFile = "scriptFile";
    private final static String FN_summary = "summary";
    private final static String FN_remarks = "remarks";
    private final static String FN_valueType = "valueTypes";

    private String name;
    private String title;
    private String scriptFile;
    private List<IValueType> valueTypes;
    private IFormattedContent summary;
    private IFormattedContent remarks;

    public AttributeImpl() {
    }

    /**
     * The name must be assigned before populateFromAnnotation, because the fallback title is
     * derived from it.
     */
    public AttributeImpl(IWebComponent parent, Field field, PageAttribute pageAttribute, Annotation[] annotations) {
        this.name = field.getName();
        populateFromAnnotation(field, pageAttribute, annotations);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        String previousName = this.name;
        this.name = name;
        // Fires with the old and new name; setTitle and setSummary fire nothing.
        this.firePropertyChange(FN_name, previousName, this.name);
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public IFormattedContent getSummary() {
        return this.summary;
    }

    @Override
    public void setSummary(IFormattedContent summary) {
        this.summary = summary;
    }

    @Override
    public IFormattedContent getRemarks() {
        return this.remarks;
    }

    @Override
    public void setRemarks(IFormattedContent remarks) {
        IFormattedContent previousRemarks = this.remarks;
        this.remarks = remarks;
        // Listeners receive the previous and new remarks objects.
        this.firePropertyChange(FN_remarks, previousRemarks, this.remarks);
    }

    @Override
    public String getDocumentationUrlString() {
        // The documentation URL is not stored: the getter always returns null and the setter
        // discards its argument.
        return null;
    }

    @Override
    public void setDocumentationUrlString(String urlString) {
    }

    private void populateFromAnnotation(Field field, PageAttribute pageAttribute, Annotation[] annotations) {
        this.scriptFile = pageAttribute.scriptFile();
        // The annotation's title is used unless it is empty; otherwise the display form of the
        // field name is used.
        this.title = StringSupport.firstNotNullOrEmpty(pageAttribute.title(), StringSupport.toDisplayName(this.name));

        Class<?> fieldType = field.getType();
        // Replaces any existing list directly, with no change event, since this runs during
        // construction.
        this.valueTypes = new ArrayList<>();
        if (annotations != null) {
            for (Annotation annotation : annotations) {
                // Every annotation on the field is offered, including PageAttribute itself; those
                // that valueTypeFromAnno does not map return null and are skipped.
                IValueType valueType = TestExecutionSupport.valueTypeFromAnno(annotation, field);
                if (valueType != null)
                    this.valueTypes.add(valueType);
            }
        }

        // A default from the field's Java type is used only when no annotation produced a value
        // type, so the list ends with at least one entry.
        if (valueTypes.isEmpty()) {
            if (fieldType == null)
                throw new TestError(this, "populateFromAnnotation", "valueTypeRequired",
                        "A ValueType attribute is required.");
            this.valueTypes.add(BaseModelSupport.getDefaultValueType(fieldType, false));
        }
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        this.name = serializer.getString(F1_name, FN_name, IPortable.FieldPlacement.AsAttribute, null);
        this.title = serializer.getString(F2_title, FN_title, IPortable.FieldPlacement.AsAttribute, null);
        this.scriptFile = serializer.getString(F3_scriptFile, FN_scriptFile, IPortable.FieldPlacement.AsAttribute, null);
        // Summary and remarks are portable objects read under the element name "content".
        this.summary = (IFormattedContent) serializer.getPortable(F4_summary, FN_summary, "content",
                IPortable.FieldPlacement.AsElement, null);
        this.remarks = (IFormattedContent) serializer.getPortable(F5_remarks, FN_remarks, "content",
                IPortable.FieldPlacement.AsElement, null);
        // Uses the setter, so restoring the list fires a change event, unlike the other fields,
        // which are assigned directly.
        this.setValueTypes(serializer.getList(F6_valueTypes, FN_valueType, IPortable.FieldPlacement.AsElement, null));
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.name, F1_name, FN_name, IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.title, F2_title, FN_title, IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.scriptFile, F3_scriptFile, FN_scriptFile, IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.summary, F4_summary, FN_summary, IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.remarks, F5_remarks, FN_remarks, IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.valueTypes, F6_valueTypes, FN_valueType, IPortable.FieldPlacement.AsElement, null);
    }

    @Override
    public List<IValueType> getValueTypes() {
        return this.valueTypes;
    }

    @Override
    public void setValueTypes(List<IValueType> valueTypes) {
        List previousValueTypes = this.valueTypes;
        this.valueTypes = valueTypes;
        // One event carries the whole old and new list, not per-element changes.
        this.firePropertyChange(FN_valueType, previousValueTypes, valueTypes);
    }

    @Override
    public void setValueType(IValueType valueType) {
        // Removes from the end backwards, each removal firing its own indexed event, so the
        // indexes of the remaining entries do not shift. For [A, B] and new value C: B is removed
        // at 1, A at 0, then C is added at 0.
        if (this.valueTypes != null) {
            for (int i = valueTypes.size() - 1; i >= 0; i--) {
                this.removeValueType(valueTypes.get(i));
            }
        }

        // A null argument just leaves the list empty.
        if (valueType != null) {
            this.addValueType(valueType);
        }
    }

    @Override
    public boolean hasValueType(Class<? extends IValueType> valueType) {
        // True when any element is an instance of the given class or one of its subclasses.
        if (this.getValueType(valueType) != null)
            return true;
        return false;
    }

    @Override
    public <T extends IValueType> T getValueType(Class<T> valueType) {
        if (this.valueTypes == null)
            return null;

        for (IValueType vt : this.valueTypes) {
            // The first assignable entry in list order wins; asking for IValueType itself returns
            // the first element, and the cast is backed by this check.
            if (valueType.isAssignableFrom(vt.getClass()))
                return (T) vt;
        }
        return null;
    }

    @Override
    public void addValueType(IValueType valueType) {
        if (valueType == null)
            return;

        if (this.valueTypes == null)
            this.valueTypes = new ArrayList<>();

        // Captured before the add, so it is the new element's position.
        int atIndex = this.valueTypes.size();
        this.valueTypes.add(valueType);

        this.firePropertyChange(FN_valueType, atIndex, null, valueType);
    }

    @Override
    public void removeValueType(IValueType valueType) {
        if (this.valueTypes == null)
            return;

        // indexOf matches by equals and finds the first equal entry; a value not in the list
        // returns silently with no event.
        int atIndex = this.valueTypes.indexOf(valueType);
        if (atIndex < 0)
            return;

        this.valueTypes.remove(atIndex);
        // The event carries the removed element's former index, with the element as old value and
        // null as new.
        this.firePropertyChange(FN_valueType, atIndex, valueType, null);
    }

    @Override
    public String getScriptFile() {
        return this.scriptFile;
    }

    @Override
    public void setScriptFile(String scriptFile) {
        this.scriptFile = scriptFile;
    }

}
