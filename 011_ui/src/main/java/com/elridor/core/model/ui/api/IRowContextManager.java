package com.elridor.core.model.ui.api;

/**
 * Maintains a context of rows through push and pop calls, and each call names the row involved.
 */
public interface IRowContextManager {
    public void pushContextRow(Object row);

    public void popContextRow(Object row);
}
