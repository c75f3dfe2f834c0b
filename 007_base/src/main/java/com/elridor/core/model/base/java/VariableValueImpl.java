/*
 * A variable reference built from an ordered chain of path steps, each an element name with an
 * optional filter. resolve walks the chain through an IValueResolutionContext. The first step
 * reads a named variable, or a field of the context's current object when the reference isn't
 * top-level; each later step reads a field of the previous result. Filters narrow a step's result.
 * Any step that yields nothing makes the whole reference resolve to null, and the final object is
 * wrapped by makePortableValue. The topLevel flag and the paths are serialized under ids 20 and 21
 * after AbstractValue's fields.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IVariableValue;
import com.elridor.core.model.base.api.IVariableValuePath;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.model.base.java.resolvable.AnyValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic implementation of the IVariableValue interface
 *
 */
public class VariableValueImpl extends AbstractValue implements IVariableValue {

    public static final String PORTABLE_TAG = "variable";

    private boolean topLevel;
    /**
     * Null until set by a constructor, addPath or fromPortable; resolve iterates it directly, so
     * it must be non-null before resolve is called.
     */
    private List<IVariableValuePath> paths;

    /**
     * Constructor for VariableValueImpl
     */
    public VariableValueImpl() {
        this(null, false, -1, -1, ValueMutability.Immutable);
    }

    public VariableValueImpl(List<IVariableValuePath> paths, boolean topLevel) {
        this(paths, topLevel, -1, -1, ValueMutability.Immutable);
    }

    public VariableValueImpl(List<IVariableValuePath> paths, boolean topLevel, int createdUpdateSeq,
            int updatedUpdateSeq, ValueMutability valueMutability) {
        super();
        this.paths = paths;
        this.topLevel = topLevel;
        this.setCreatedUpdateSeq(createdUpdateSeq);
        this.setUpdatedUpdateSeq(updatedUpdateSeq);
        this.setValueMutability(valueMutability);
    }

    @Override
    public boolean isAnchored() {
        return false;
    }

    @Override
    public boolean isReference() {
        return false;
    }

    @Override
    public List<IVariableValuePath> getPaths() {
        return this.paths;
    }

    /**
     * Steps are appended, and the list order is the order resolve walks them.
     */
    public void addPath(IVariableValuePath path) {
        if (this.paths == null) {
            this.paths = new ArrayList<>();
        }
        this.paths.add(path);
    }

    @Override
    public boolean isTopLevel() {
        return this.topLevel;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        super.fromPortable(serializer);
        this.topLevel = serializer.getBoolean(20, "topLevel", IPortable.FieldPlacement.AsAttribute, false);
        this.paths = (List) serializer.getList(21, "paths", IPortable.FieldPlacement.AsContent, null);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);
        serializer.put(this.topLevel, 20, "topLevel", IPortable.FieldPlacement.AsAttribute, false);
        serializer.put(this.paths, 21, "paths", IPortable.FieldPlacement.AsContent, null);
    }

    @Override
    public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure, InterruptedException {
        Object value = null;
        // When the reference isn't top-level, the walk starts from the current context object, so
        // even the first step reads a field of it; if that object is null, the first step falls
        // back to a variable lookup.
        if (!this.topLevel) {
            value = context.getCurrentContextObject();
        }
        for (IVariableValuePath path : this.paths) {
            try {
                // Trace for paths "a", "b" with topLevel true: value starts null, so "a" is read
                // via getVariable, then "b" via getField on that result.
                if (value == null) {
                    // Top Level variable.
                    value = context.getVariable(path.getElementName());
                } else {
                    // Field on the result object of the previous path
                    value = context.getField(this, value, path.getElementName());
                }
            } catch (IllegalArgumentException argEx) {
                // A name the context rejects with IllegalArgumentException is treated as missing
                // and ends resolution with null.
                value = null;
            }
            if (value == null) {
                return null;
            }
            // An AnyValue found at any step short-circuits: that step's filter and all remaining
            // steps are skipped, and the shared AnyValue.INSTANCE is wrapped and returned.
            if (value instanceof AnyValue) {
                return context.makePortableValue(AnyValue.INSTANCE);
            }

            if (path.getFilter() != null) {
                // A filter that yields null ends resolution with null, just like a missing step.
                value = context.applyFilter(this, value, path.getFilter(), false);
                if (value == null) {
                    return null;
                }
            }

        }
        // With an empty path list the loop is skipped: a non-top-level reference resolves to the
        // current context object itself, and a top-level one passes null here.
        return context.makePortableValue(value);
    }

}
