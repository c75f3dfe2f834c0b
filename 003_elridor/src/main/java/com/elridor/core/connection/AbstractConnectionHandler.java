package com.elridor.core.connection;

import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.testapi.IConnectionHandler;

/**
 * Helper methods for connection handling
 */
public abstract class AbstractConnectionHandler implements IConnectionHandler {
    /**
     * Get a value from a NamedValueList
     * 
     * @param fromNamedValueList
     * @param argumentName
     * @return the value, or <code>null</code> if there is no such named value
     */
    public static IValue getValue(INamedValueListValue fromNamedValueList, String argumentName) {
        // fromNamedValueList must be non-null. A missing name returns null rather than throwing,
        // so callers must check the result before using it.
        INamedValue nv = fromNamedValueList.getNamedValue(argumentName);
        if (nv == null) {
            return null;
        }
        return nv.getValue();
    }

}
