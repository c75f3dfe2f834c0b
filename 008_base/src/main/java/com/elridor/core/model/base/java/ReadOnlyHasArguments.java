/*
 * Gives a read-only view over a list of arguments. Lookups work, but every mutating method throws
 * UnsupportedOperationException, and so does addArgument(arg), which delegates.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IHasArguments;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IValue;

import java.util.List;

public class ReadOnlyHasArguments implements IHasArguments {
    
    protected List<IArgument> arguments;

    /**
     * Stores the list as given, without copying it; it may be null.
     */
    public ReadOnlyHasArguments(List<IArgument> args){
        arguments = args;
    }

    @Override
    public List<IArgument> getArguments() {
        return arguments;
    }

    @Override
    public IArgument getArgument(IParameter forParameter) {
        // Looks the argument up by the parameter's name.
        return getArgument(forParameter.getName());
    }

    @Override
    public IArgument getArgument(String forName) {
        if (arguments == null) {
            return null;
        }
        for (IArgument arg : arguments) {
            // Each argument's parameter id must be an IdentifierImpl, or the cast throws
            // ClassCastException. A null id or null id string throws NullPointerException.
            IdentifierImpl idImpl = (IdentifierImpl)arg.getParameterId();
            if (idImpl.getId().equals(forName)) {
                return arg;
            }
        }
        return null;
    }

    @Override
    public void setArguments(List<IArgument> arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addArgument(IArgument arg) {
        addArgument(arg, false);
    }

    @Override
    public void addArgument(IArgument arg, boolean suppressPropertyChangeEvents) {
        throw new UnsupportedOperationException();
    }


    @Override
    public void setArgument(String name, IValue value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeArgument(IArgument arg) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void moveArgument(int toIndex, IArgument arg) {
        throw new UnsupportedOperationException();
   }
}
