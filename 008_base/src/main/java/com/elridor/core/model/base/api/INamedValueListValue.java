package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.resolvable.IResolvableValue;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A list of named values that is also exposed as a raw Map. isOrdered and isAllowDuplicates
 * describe how far it behaves like a list.
 */
public interface INamedValueListValue extends IValue, IResolvableValue, Map, IDisposableValue {

    String PORTABLE_TAG = "namedValues";

    /**
     * If set to true, the hash map will use case insensitive strings for name.
     */
    boolean isCaseInsensitive();

    void setCaseInsensitive(boolean caseInsensitive);

    List<INamedValue> getNamedValues();

    void setNamedValues(List<INamedValue> namedValues);

    void addNamedValue(INamedValue namedValue);

    void addNamedValue(int index, INamedValue namedValue);

    void removeNamedValue(INamedValue namedValue);

    INamedValue getNamedValue(String name);
	
	/**
     * @implNote This method may do a possibly expensive conversion of all named values to string form if 
     * the named values are not natively strings.
     */
    @SuppressWarnings("unchecked")
    <T extends Serializable> Map<String, T> toMap();

    Object getProxiedObject();

    boolean isOrdered();

    void setOrdered(boolean ordered);

    /**
     * When duplicates are allowed, getNamedValue(String) returns only one entry; getNamedValues
     * keeps them all.
     */
    boolean isAllowDuplicates();

    void setAllowDuplicates(boolean allowDuplicates);
}
