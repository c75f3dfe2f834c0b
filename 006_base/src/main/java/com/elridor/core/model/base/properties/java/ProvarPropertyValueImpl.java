/*
 * Holds a property's name, variable name, provider title and value as a mutable bean, and reads
 * and writes those four strings through an IPortableSerializer. Identity rests on the property
 * name alone. The serializer calls use field numbers 1 to 4 with matching names, placed as
 * attributes, in the same order for reading and writing.
 */
package com.elridor.core.model.base.properties.java;

import com.elridor.core.model.base.properties.api.IProvarPropertyValue;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class ProvarPropertyValueImpl implements IProvarPropertyValue {

    private String propName;
    private String propVariableName;
    private String propProviderTitle;
    private String value;

    public ProvarPropertyValueImpl(){
    }

    public ProvarPropertyValueImpl(String propName, String propVariableName, String propProviderTitle, String propOverridenValue){
        this.propName = propName;
        this.propVariableName = propVariableName;
        this.propProviderTitle = propProviderTitle;
        this.value = propOverridenValue;
    }

    public String getPropName() {
        return propName;
    }
    public void setPropName(String propName) {
        this.propName = propName;
    }
    public String getPropVariableName() {
        return propVariableName;
    }
    public void setPropVariableName(String propVariableName) {
        this.propVariableName = propVariableName;
    }
    public String getPropProviderTitle() {
        return propProviderTitle;
    }
    public void setPropProviderTitle(String propProviderTitle) {
        this.propProviderTitle = propProviderTitle;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }

    
    /**
     * IPortable interface implementation 
     */
	public Object fromPortable(IPortableSerializer serializer) {
		// Reads each field by the same number and name that toPortable writes, and returns this
		// instance, not a new one.
		this.propName = serializer.getString(1, "propName", FieldPlacement.AsAttribute, null);
		this.propVariableName = serializer.getString(2, "propVariableName", FieldPlacement.AsAttribute, null);
		this.propProviderTitle = serializer.getString(3, "propProviderTitle", FieldPlacement.AsAttribute, null);
		this.value = serializer.getString(4, "value", FieldPlacement.AsAttribute, null);
		return this;
	}


	public void toPortable(IPortableSerializer serializer) {
		// Numbers and names must stay in step with fromPortable, or saved values come back in the
		// wrong fields.
		serializer.put(this.propName, 1, "propName", FieldPlacement.AsAttribute, null);
		serializer.put(this.propVariableName, 2, "propVariableName", FieldPlacement.AsAttribute, null);
		serializer.put(this.propProviderTitle, 3, "propProviderTitle", FieldPlacement.AsAttribute, null);
		serializer.put(this.value, 4, "value", FieldPlacement.AsAttribute, null);
	}

	@Override
	public int hashCode() {
		// Hashes only propName, to match equals, so other fields can change freely; a null name
		// hashes to 31.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.propName == null) ? 0 : this.propName.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Accepts any IProvarPropertyValue and compares names only, e.g. two "url" values with
		// different values are equal. When this object's name is null or empty, the result is
		// false.
		return Optional.ofNullable(obj)
			    .filter(IProvarPropertyValue.class::isInstance)
			    .map(IProvarPropertyValue.class::cast)
			    .filter(that -> !StringUtils.isEmpty(getPropName()) && getPropName().equals(that.getPropName()))
			    .isPresent();
	}
}
