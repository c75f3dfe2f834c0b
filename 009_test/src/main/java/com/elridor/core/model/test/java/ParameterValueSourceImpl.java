/*
 * Holds the settings of a parameter value source: a name, a source URL string or source value, a
 * target variable name and scope, an iteration title, and a cache token with a cached list of API
 * parameters. Each setter fires a property change named after its property, except for the cached
 * parameters and the editing flag, which change without events. fromPortable and toPortable map
 * the fields to serializer ids 1 to 4 and 10 to 13 with matching defaults, and fromPortable
 * assigns fields directly, so loading fires no events. propertyChange ignores every event it
 * receives.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.api.api.ITestApiParameter;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.IParameterValueSource;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class ParameterValueSourceImpl extends PropertyChangeBase implements IParameterValueSource, PropertyChangeListener {

	public static final String PORTABLE_TAG = "parameterValueSource";
	
	private String name;
	private String urlString;
	private IValue sourceValue;
	private String variableName;
	private ValueScope variableScope;
	
	private IValue iterationTitle;
	
	/**
	 * Stored and saved alongside cachedParameters under ids 11 and 12; nothing in this class
	 * checks the token against the list.
	 */
	private String cacheCurrencyToken;
	private List<ITestApiParameter> cachedParameters;

	/**
	 * Exists only in memory: it is not serialized and its setter fires no event.
	 */
	private boolean editing;
	
	@Override
	public String getSourceUrlString() {
		return urlString;
	}

	@Override
	public void setSourceUrlString(String urlString) {
		String other = this.urlString;
		this.urlString = urlString;
		firePropertyChange("sourceUrlString", other, urlString);
	}
	
	@Override
    public IValue getSourceValue() {
        return sourceValue;
    }
    
    @Override
    public void setSourceValue(IValue sourceValue) {
        IValue other = this.sourceValue;
        this.sourceValue = sourceValue;
        firePropertyChange("sourceValue", other, sourceValue);
    }

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		String other = this.name;
		this.name = name;
		firePropertyChange("name", other, name);
	}
	
	@Override
	public String getVariableName() {
		return variableName;
	}

	@Override
	public void setVariableName(String variableName) {
		String other = this.variableName;
		this.variableName = variableName;
		firePropertyChange("variableName", other, variableName);
	}
	
	@Override
	public ValueScope getValueScope() {
		return variableScope;
	}

	@Override
	public void setValueScope(ValueScope variableScope) {
		ValueScope other = this.variableScope;
		this.variableScope = variableScope;
		// The event is named "valueScope", not after the field or the "variableScope" attribute,
		// so listeners must use this name.
		firePropertyChange("valueScope", other, variableScope);
	}
	
	@Override
    public IValue getIterationTitle() {
        return iterationTitle;
    }

    @Override
    public void setIterationTitle(IValue iterationTitle) {
        IValue other = this.iterationTitle;
        this.iterationTitle = iterationTitle;
        firePropertyChange("iterationTitle", other, iterationTitle);
    }
    
    @Override
    public String getCacheCurrencyToken() {
        return cacheCurrencyToken;
    }
    
    @Override
    public void setCacheCurrencyToken(String cacheCurrencyToken) {
        String other = this.cacheCurrencyToken;
        this.cacheCurrencyToken = cacheCurrencyToken;
        firePropertyChange("cacheCurrencyToken", other, cacheCurrencyToken);
    }
    
    @Override
    public List<ITestApiParameter> getCachedParameters() {
        return cachedParameters;
    }
    
    @Override
    public void setCachedParameters(List<ITestApiParameter> cachedParameters) {
        // The list reference is stored as given, and no event fires, unlike the other setters.
        this.cachedParameters = cachedParameters;
    }
	
	public Object fromPortable(IPortableSerializer serializer) {
		this.name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
		this.urlString = serializer.getString(2, "url", IPortable.FieldPlacement.AsAttribute, null);
		this.variableName = serializer.getString(3, "variableName", IPortable.FieldPlacement.AsAttribute, null);
		// A missing scope reads as Local, the default also given when writing; an unknown name
		// makes valueOf throw IllegalArgumentException.
		this.variableScope = ValueScope.valueOf(serializer.getString(4, "variableScope", IPortable.FieldPlacement.AsAttribute, ValueScope.Local.name()));
		
		// Ids 5 to 9 are unused; the element fields start at 10.
		this.iterationTitle = (IValue)serializer.get(10, "iterationTitle", IPortable.FieldPlacement.AsElement, null, "class");
		
		this.cacheCurrencyToken = serializer.getString(11, "cacheToken", IPortable.FieldPlacement.AsElement, null);
        // The list's element types are whatever the serializer produces; no type check is made
        // here.
        this.cachedParameters = serializer.getList(12, "cachedParameters", IPortable.FieldPlacement.AsElement, null);
        
        // The source value is read last, at id 13, after the cache fields.
        this.sourceValue = (IValue)serializer.get(13, "sourceValue", IPortable.FieldPlacement.AsElement, null, "class");
        
		return this;
	}

	public void toPortable(IPortableSerializer serializer) {
		serializer.put(name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(urlString, 2, "url", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(variableName, 3, "variableName", IPortable.FieldPlacement.AsAttribute, null);
		// A null scope is written as null, so reading it back gives the Local default.
		serializer.put(variableScope == null ? null : variableScope.name(), 4, "variableScope", IPortable.FieldPlacement.AsAttribute, ValueScope.Local.name());
		
		serializer.put(iterationTitle, 10, "iterationTitle", IPortable.FieldPlacement.AsElement, null, "class");
		
		serializer.put(cacheCurrencyToken, 11, "cacheToken", IPortable.FieldPlacement.AsElement, null);
        serializer.put(cachedParameters, 12, "cachedParameters", IPortable.FieldPlacement.AsElement, null);
        
        serializer.put(sourceValue, 13, "sourceValue", IPortable.FieldPlacement.AsElement, null, "class");
	}

	@Override
    public void propertyChange(PropertyChangeEvent evt) {
    }

    @Override
    public boolean isEditing() {
        return editing;
    }

    @Override
    public void setEditing(boolean editing) {
        this.editing = editing;
    }	
}
