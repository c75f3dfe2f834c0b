/*
 * Owns a list of IArgument entries. They can be looked up by name or by IParameter, replaced as a
 * whole, added, removed or moved.
 */
package com.elridor.core.model.base.api;

import java.util.List;

public interface IHasArguments {

    public List<IArgument>  getArguments();    
    public IArgument        getArgument(String name);
    public IArgument        getArgument(IParameter parameter);

    public void             setArguments(List<IArgument> arguments);
    /**
     * Takes a bare IValue under a name, rather than an IArgument.
     */
    public void             setArgument(String name, IValue argumentValue);
    public void             addArgument(IArgument argument);
    /**
     * A flag lets the caller suppress property change events for this addition.
     */
    public void             addArgument(IArgument argument, boolean suppressPropertyChangeEvents);
    public void             removeArgument(IArgument argument);
    /**
     * Takes an index i together with the argument to move.
     */
    public void             moveArgument(int i, IArgument argument);

}
