/*
 * One step of a variable path: the element name looked up at that step and an optional filter
 * applied to its result. VariableValueImpl reads these steps in order during resolve. The name is
 * serialized as an attribute under id 20. The filter is an element under id 21, with a "class"
 * attribute so its concrete type can be rebuilt.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.model.base.api.IVariableValuePath;
import com.elridor.core.model.base.api.IVariableValuePathFilter;

/**
 * An implementation of the VariableValuePath
 *
 */
public class VariableValuePathImpl implements IVariableValuePath {
    public static final String PORTABLE_TAG = "path";

    private String elementName;
    /**
     * Null means resolve uses this step's result without filtering.
     */
    private IVariableValuePathFilter filter;

    public VariableValuePathImpl() {
        super();
    }

    /**
     * The parameter is stored as the element name. For the first step of a top-level reference it
     * names a variable; for later steps it names a field of the previous result.
     */
    public VariableValuePathImpl(String variableName, IVariableValuePathFilter filter) {
        this.elementName = variableName;
        this.filter = filter;
    }

    @Override
    public String getElementName() {
        return this.elementName;
    }

    @Override
    public IVariableValuePathFilter getFilter() {
        return filter;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        this.elementName = serializer.getString(20, "element", IPortable.FieldPlacement.AsAttribute, null);
        this.filter = (IVariableValuePathFilter) serializer.get(21, "filter", IPortable.FieldPlacement.AsElement, null,
                "class");
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.elementName, 20, "element", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.filter, 21, "filter", IPortable.FieldPlacement.AsElement, null, "class");
    }

}
