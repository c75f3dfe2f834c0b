/*
 * Represents a call to a named test function with a list of arguments, as a value that resolves by
 * asking the resolution context to invoke the call. Arguments are looked up by parameter name,
 * added to a lazily created list and removed by equality. The identifier and argument list are
 * written after the base class's portable fields, under numbers 20 and 21. A resolution failure is
 * tagged with this call when no other resolvable value has been recorded on it.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IFunctionCall;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

import java.util.ArrayList;
import java.util.List;

public class FunctionCallImpl extends AbstractValue implements IFunctionCall  {

    public static final String PORTABLE_TAG = "funcCall";

    private IIdentifier id;
    private List<IArgument> arguments;

    public FunctionCallImpl() {
        // Both shorter constructors use -1 for the created and updated sequence numbers and mark
        // the call immutable. Here the name is null, and it is still wrapped in an IdentifierImpl.
        this(null, null, -1, -1, ValueMutability.Immutable);
    }

    public FunctionCallImpl(String name,
            List<IArgument> args) {
        this(name, args, -1, -1, ValueMutability.Immutable);
    }

    public FunctionCallImpl(String name,
            List<IArgument> args,
            int createdUpdateSeq,
            int updatedUpdateSeq,
            ValueMutability valueMutability) {
        id = new IdentifierImpl(name);
        // The list is kept as given, not copied, so later changes the caller makes to it are seen
        // here.
        arguments = args;
        setCreatedUpdateSeq(createdUpdateSeq);
        setUpdatedUpdateSeq(updatedUpdateSeq);
        setValueMutability(valueMutability);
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
    public List<IArgument> getArguments() {
        return arguments;
    }

    @Override
    public void setArguments(List<IArgument> arguments) {
        this.arguments = arguments;
    }

    @Override
    public IArgument getArgument(String forName) {
        if (arguments == null) {
            return null;
        }
        for (IArgument arg : arguments) {
            // Only arguments whose parameter id is an IdentifierImpl can match, and the first
            // whose id equals forName is returned. A null forName throws NullPointerException when
            // any such argument exists.
            if (arg.getParameterId() instanceof IdentifierImpl) {
                IdentifierImpl argId = (IdentifierImpl) arg.getParameterId();
                if (forName.equals(argId.getId())) {
                    return arg;
                }
            }
        }
        return null;
    }

    @Override
    public IArgument getArgument(IParameter forParameter) {
        // Matching is by the parameter's name only.
        return getArgument(forParameter.getName());
    }


    @Override
    public void addArgument(IArgument argument) {
        if (arguments == null) {
            arguments = new ArrayList<IArgument>();
        }
        arguments.add(argument);
    }

    @Override
    public void removeArgument(IArgument argument) {
        if (arguments == null) {
            return;
        }
        // List.remove drops only the first argument equal to the given one.
        arguments.remove(argument);
    }

    // SERIALIZATION

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        super.fromPortable(serializer);
        this.id = (IIdentifier) serializer.getPortable(20, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
        // Arguments are read as element content and cast from a raw list.
        this.arguments = (List) serializer.getList(21, "arguments", IPortable.FieldPlacement.AsContent, null);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);
        serializer.put(id, 20, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(arguments, 21, "arguments", IPortable.FieldPlacement.AsContent, null);
    }

    // RESOLUTION
    @Override
    public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure, InterruptedException {
        try {
            return context.invokeFunctionCall(id, arguments);
        }
        catch (ValueResolutionFailure vrf) {
            // Only an unset resolvable value is filled in. When a nested call has already recorded
            // itself, the innermost failing call stays attached as the exception propagates.
            if (vrf.getResolvableValue() == null) {
                vrf.setResolvableValue(this);
            }
            throw vrf;
        }
    }

    @Override
    public IIdentifier getTestFunctionId() {
        return id;
    }

    @Override
    public void setTestFunctionId(IIdentifier id) {
        this.id = id;
    }

}
