/*
 * Holds the definition of one parameter that belongs to a parent with parameters: its name and
 * documentation, its group, its value types, default and source values, direction and bindings.
 * Most setters broadcast the change through the inherited property change support. A few write
 * without an event: the documentation URL, mandatory, internal, manually resolved, the bindings
 * and the parent. The parameter also listens to every value type it holds and re-fires their
 * changes as a "valueTypes" event. fromPortable and toPortable read and write the same twenty
 * fields, indexed 0 through 19.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IHasParameterGroups;
import com.elridor.core.model.base.api.IHasParameters;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IParameterGroup;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements PropertyChangeListener so that it can register itself on its own value types and
 * relay their changes to its observers.
 */
public class ParameterImpl extends PropertyChangeBase implements IParameter, PropertyChangeListener {
    
    public static final String PORTABLE_TAG = "param";

    /**
     * Leaves every field at its Java default; fromPortable can fill the instance afterwards.
     */
    protected ParameterImpl() {}
    
    protected ParameterImpl(String name) {
        this.name = name;
    }
 
    /**
     * Changed by setParent without an event; getParameterGroup resolves the group through it only
     * when it implements IHasParameterGroups.
     */
    protected IHasParameters parent;
    
    private int sequenceNumber;
    
    protected String name;
    
    /**
     * While null, getTitle derives a title from the name and caches it here.
     */
    protected String title;
    
    protected IFormattedContent summary;
    
    protected IFormattedContent remarks;
    
    protected String documentationUrlString; 
    
    /** The name of the parameter group, which is the name 
     * of a group defined in the parent. 
     */
    private String parameterGroupName;
    
    /** This is the resolved reference to the group given by the group name */
    private IParameterGroup parameterGroup;
    
    /** The Java class of the parameter */
    protected Class<?> parameterType;
       
    protected boolean mandatory;
    
    protected boolean password;
    
    protected String defaultValue;
    
    protected boolean internal;
    
    /**
     * Serialized as the enum constant's name and parsed back with ValueScope.valueOf.
     */
    protected ValueScope defaultValueScope;
    
    protected boolean linked;
    
    protected String linkedToUrl;
    
    /**
     * Stays null until a list is set or the first value type is added; this parameter is
     * registered as a listener on each element.
     */
    protected List<IValueType> valueTypes;
    
    protected IValue sourceValue;
    
    /**
     * May be null in memory; toPortable writes null as In, so it reads back as In.
     */
    protected ParameterDirection parameterDirection;

    protected boolean manuallyResolved;
    
    private String modelBinding;
    
    private String screenBinding;

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        String oldName = this.name;
        this.name = name;
        // PropertyChangeSupport sends no event when the old and new values are equal and non-null,
        // so setting the same name again is silent.
        firePropertyChange("name", oldName, name);
    }

    @Override
    public String getTitle() {
        // Capitalizes only the first letter of the name, so "userName" becomes "UserName". The
        // result is cached, so renaming later leaves the derived title unchanged. A null or empty
        // name returns null and caches nothing.
        if (title == null) {
            StringBuilder sb = null;
            if (name != null && !name.isEmpty()) {
                sb = new StringBuilder();
                sb.append(Character.toUpperCase(name.charAt(0)));
                sb.append(name.length() == 1 ? "" : name.substring(1));
                // The derived title is stored without firing a "title" event.
                title = sb.toString();
            }
        }
        return title;
    }

    @Override
    public void setTitle(String title) {
        String oldTitle = this.title;
        this.title = title;
        firePropertyChange("title", oldTitle, title);
    }

    @Override
    public IFormattedContent getSummary() {
        return summary;
    }

    @Override
    public void setSummary(IFormattedContent summary) {
        IFormattedContent oldSummary = this.summary;
        this.summary = summary;
        firePropertyChange("summary", oldSummary, summary);
    }

    @Override
    public IFormattedContent getRemarks() {
        return remarks;
    }

    @Override
    public void setRemarks(IFormattedContent remarks) {
        IFormattedContent oldRemarks = this.remarks;
        this.remarks = remarks;
        firePropertyChange("remarks", oldRemarks, remarks);
    }

    @Override
    public String getDocumentationUrlString() {
        return documentationUrlString;
    }

    @Override
    public void setDocumentationUrlString(String urlString) {
        documentationUrlString = urlString;
    }

    @Override
    public boolean isInternal() {
        return internal;
    }
    
    @Override
    public void setInternal(boolean internal) {
        this.internal = internal;
    }
    
    @Override
    public boolean isMandatory() {
        return mandatory;
    }
    
    @Override
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }
    
    @Override
    public String getDefaultValue() {
    	return defaultValue;
    }
    
    @Override
    public void setDefaultValue(String initialValue) {
    	String oldValue = defaultValue;
    	this.defaultValue = initialValue;
    	
    	firePropertyChange("defaultValue", oldValue, initialValue);
    }
       
    @Override
    public List<IValueType> getValueTypes() {
        return valueTypes;
    }
    
    @Override
    public void setValueTypes(List<IValueType> valueTypes) {
        // Detaches from the old elements before the swap, so that value types no longer held stop
        // triggering events here.
        List<IValueType> oldValue = this.valueTypes;
        if (oldValue != null) {
            for (IValueType vt : oldValue) {
                vt.removePropertyChangeListener(this);
            }
        }
        // The caller's list is kept as given, so later edits made directly to it bypass listener
        // registration and events.
        this.valueTypes = valueTypes;
        if (this.valueTypes != null) {
            for (IValueType vt : this.valueTypes) {
                vt.addPropertyChangeListener(this);
            }
        }
        this.valueTypes = valueTypes;
        // If the same list instance is passed again, old and new are equal and no event is sent.
        firePropertyChange("valueTypes", oldValue, valueTypes);
    }
    
    /**
     * Replaces all value types with one. Each removal and the addition fire their own indexed
     * event.
     */
    @Override
    public void setValueType(IValueType valueType) {
        if (valueTypes != null) {
            // Removes from the end so that the remaining indexes stay valid. For [A, B], B goes at
            // index 1, then A at index 0, then the new type is added at index 0.
            for (int i = valueTypes.size() - 1; i >= 0; i--) {
                removeValueType(valueTypes.get(i));
            }
        }
        if (valueType != null) {
            addValueType(valueType);
        }
    }
    
    @Override
    public void addValueType(IValueType valueType) {
        if (valueType == null) {
            return;
        }
        // Created lazily here, so the list is never null after the first add.
        if (valueTypes == null) {
            valueTypes = new ArrayList<>();
        }
        // The size before the add is the new element's index, so the indexed event reports an
        // insertion at that position with a null old value.
        int atIndex = valueTypes.size();
        valueTypes.add(valueType);
        valueType.addPropertyChangeListener(this);
        firePropertyChange("valueTypes", atIndex, null, valueType);
    }
    
    @Override
    public void removeValueType(IValueType valueType) {
        if (valueTypes == null) {
            return;
        }
        // indexOf matches by equals. When the value type is absent this is a no-op, and with
        // duplicates only the first match is removed.
        int atIndex = valueTypes.indexOf(valueType);
        if (atIndex < 0) {
            return;
        }
        valueTypes.remove(atIndex);
        valueType.removePropertyChangeListener(this);
        // Reports the removed element at its former index, with null as the new value.
        firePropertyChange("valueTypes", atIndex, valueType, null);
    }

    /**
     * No setter sets this; it changes only through fromPortable.
     */
    @Override
    public boolean isPassword() {
        return password;
    }
        
    @Override
    public ParameterDirection getParameterDirection() {
        return parameterDirection;
    }
    
    @Override
    public void setParameterDirection(ParameterDirection parameterDirection) {
        ParameterDirection oldParameterDirection = this.parameterDirection;
        this.parameterDirection = parameterDirection;
        
        firePropertyChange("parameterDirection", oldParameterDirection, parameterDirection);
}

    @Override
    public String getParameterGroupName() {
        return parameterGroupName;
    }

    @Override
    public void setParameterGroupName(String groupName) {
        String oldName = parameterGroupName;
        parameterGroupName = groupName;
        firePropertyChange("parameterGroupName", oldName, groupName);
        // The cache is cleared after the event fires, so a listener that asks for the group while
        // handling it still gets the previously resolved group.
        parameterGroup = null;
    }

    @Override
    public IParameterGroup getParameterGroup() {
        if (parameterGroup != null) {
            return parameterGroup;
        }
        // A missing or empty group name means the parameter is ungrouped.
        if (parameterGroupName == null || parameterGroupName.isEmpty()) {
            return null;
        }
        // Also fails for a null parent, so the lookup needs setParent to have been called first.
        if (!(parent instanceof IHasParameterGroups)) {
            return null;
        }
        
        // Note that we are lazily resolving the group reference.
        IHasParameterGroups hasParameterGroups = (IHasParameterGroups)parent;
        // A null result is not cached, so the next call tries the lookup again.
        parameterGroup = hasParameterGroups.getParameterGroup(parameterGroupName);

        return parameterGroup;
    }

    @Override
    public IHasParameters getParent() {
        return parent;
    }
    
    @Override
    public void setParent(IHasParameters parent) {
        this.parent = parent;
    }
    
    @Override
    public String getLinkedToUrl() {
        return linkedToUrl;
    }
    
    @Override
    public void setLinkedToUrl(String url) {
        String oldUrl = linkedToUrl;
        linkedToUrl = url;
        firePropertyChange("linkedToUrl", oldUrl, url);
    }
    
    @Override
    public boolean isLinked() {
        return linked;
    }
    
    @Override
    public void setLinked(boolean linked) {
        // Boxed so the two-object firePropertyChange overload gets the old value.
        Boolean oldLinked = this.linked;
        this.linked = linked;
        firePropertyChange("linked", oldLinked, linked);

    }

    @Override
    public boolean isManuallyResolved() {
        return manuallyResolved;
    }

    @Override
    public void setManuallyResolved(boolean manuallyResolved) {
        this.manuallyResolved = manuallyResolved;
    }

    @Override
    public String getModelBinding() {
        return modelBinding;
    }

    @Override
    public void setModelBinding(String modelBinding) {
        this.modelBinding = modelBinding;
    }

    @Override
    public String getScreenBinding() {
        return screenBinding;
    }

    @Override
    public void setScreenBinding(String screenBinding) {
        this.screenBinding = screenBinding;
    }

    @SuppressWarnings("unchecked")
	public Object fromPortable(IPortableSerializer serializer) {
    	sequenceNumber = serializer.getInt(0, "seq", IPortable.FieldPlacement.AsAttribute, 0);
    	name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
    	title = serializer.getString(2, "title", IPortable.FieldPlacement.AsAttribute, null);
    	summary = (IFormattedContent)serializer.getPortable(3, "summary", "content", IPortable.FieldPlacement.AsElement, null);
    	remarks = (IFormattedContent)serializer.getPortable(4, "remarks", "content", IPortable.FieldPlacement.AsElement, null);
    	documentationUrlString = serializer.getString(5, "docUrl", IPortable.FieldPlacement.AsElement, null);
    	setParameterGroupName(serializer.getString(6, "group", IPortable.FieldPlacement.AsAttribute, null));
    	mandatory = serializer.getBoolean(7, "mandatory", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    	defaultValue = serializer.getString(8, "defaultValue", IPortable.FieldPlacement.AsElement, null);
    	setValueTypes((List<IValueType>)serializer.getList(9, "type", IPortable.FieldPlacement.AsListItem, null));
    	internal = serializer.getBoolean(10, "internal", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    	password = serializer.getBoolean(11, "password", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    	linked = serializer.getBoolean(12, "linked", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    	linkedToUrl = serializer.getString(13, "linkedToUrl", IPortable.FieldPlacement.AsAttribute, null);
    	String scopeString = serializer.getString(14, "defaultScope", IPortable.FieldPlacement.AsAttribute, null);
    	// valueOf throws IllegalArgumentException for a name that is not a ValueScope constant.
    	defaultValueScope = scopeString == null ? null : ValueScope.valueOf(scopeString);
    	setSourceValue((IValue)serializer.get(15, "sourceValue", IPortable.FieldPlacement.AsElement, null, "class"));
    	// An absent entry yields "In", and the null check below also maps a null string to In.
    	String paramDirectionString = serializer.getString(16, "parameterDirection", IPortable.FieldPlacement.AsElement, ParameterDirection.In.name());
    	this.parameterDirection = paramDirectionString == null ? ParameterDirection.In : ParameterDirection.valueOf(paramDirectionString);
    	manuallyResolved = serializer.getBoolean(17, "manuallyResolved", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    	modelBinding = serializer.getString(18, "modelBinding", IPortable.FieldPlacement.AsAttribute, null);
    	screenBinding = serializer.getString(19, "screenBinding", IPortable.FieldPlacement.AsAttribute, null);
    	return this;
    }
    
	/**
	 * Indexes, names and placements must match fromPortable entry for entry, or reading back
	 * assigns values to the wrong fields.
	 */
	public void toPortable(IPortableSerializer serializer) {
        serializer.put(sequenceNumber, 0, "seq", IPortable.FieldPlacement.AsAttribute, 0);
    	serializer.put(name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
    	serializer.put(title, 2, "title", IPortable.FieldPlacement.AsAttribute, null);
    	serializer.put(summary, 3, "summary", IPortable.FieldPlacement.AsElement, null);
    	serializer.put(remarks, 4, "remarks", IPortable.FieldPlacement.AsElement, null);
    	serializer.put(documentationUrlString, 5, "docUrl", IPortable.FieldPlacement.AsElement, null);
    	serializer.put(getParameterGroupName(), 6, "group", IPortable.FieldPlacement.AsAttribute, null);
    	serializer.put(mandatory, 7, "mandatory", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    	serializer.put(defaultValue, 8, "defaultValue", IPortable.FieldPlacement.AsElement, null);
    	serializer.put(valueTypes, 9, "type", IPortable.FieldPlacement.AsListItem, null);
    	serializer.put(internal, 10, "internal", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    	serializer.put(password, 11, "password", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    	serializer.put(linked, 12, "linked", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    	serializer.put(linkedToUrl, 13, "linkedToUrl", IPortable.FieldPlacement.AsAttribute, null);
    	serializer.put(defaultValueScope == null ? null : defaultValueScope.name(), 14, "defaultScope", IPortable.FieldPlacement.AsAttribute, null);
    	serializer.put(sourceValue, 15, "sourceValue", IPortable.FieldPlacement.AsElement, null, "class");
    	// Null is written as In, the same value as the default passed alongside it.
    	serializer.put(parameterDirection == null ? ParameterDirection.In.name() :parameterDirection.name(), 16, "parameterDirection", IPortable.FieldPlacement.AsElement, ParameterDirection.In.name());
    	serializer.put(manuallyResolved, 17, "manuallyResolved", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    	serializer.put(modelBinding, 18, "modelBinding", IPortable.FieldPlacement.AsAttribute, null);
    	serializer.put(screenBinding, 19, "screenBinding", IPortable.FieldPlacement.AsAttribute, null);
    }

    @Override
	public ValueScope getDefaultValueScope() {
		return defaultValueScope;
	}
	
    @Override
	public void setDefaultValueScope(ValueScope defaultValueScope) {
		ValueScope oldScope = this.defaultValueScope;
		this.defaultValueScope = defaultValueScope;
		firePropertyChange("defaultValueScope", oldScope, defaultValueScope);
	}
	
    @Override
	public IValue getSourceValue() {
		return sourceValue;
	}
	
    @Override
	public void setSourceValue(IValue argumentValue) {
		IValue oldValue = this.sourceValue;
		this.sourceValue = argumentValue;
		firePropertyChange("sourceValue", oldValue, argumentValue);
	}
    
    @Override
    public boolean hasValueType(Class<? extends IValueType> valueType) {
        // True when any held value type is an instance of the requested class or a subclass of it.
        if (getValueType(valueType) != null) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends IValueType> T getValueType(Class<T> valueType) {
        if (valueTypes == null) {
            return null;
        }
        for (IValueType vt : valueTypes) {
            // Returns the first assignable element, so asking for IValueType itself returns
            // whichever type comes first in the list.
            if (valueType.isAssignableFrom(vt.getClass())) {
                return (T) vt;
            }
        }
        return null;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (event.getSource() instanceof IValueType) {
            // Passes null as the old value, so the event always fires, even though the list
            // instance is unchanged.
            firePropertyChange("valueTypes", null, valueTypes);
        }
    }
}
