/*
 * Unchecked error carrying either no detail or a plain message; callers need not declare it.
 */
package com.elridor.core.model.base.api.exceptions;

public class UnresolvedValueError extends RuntimeException {

    public UnresolvedValueError() {
        super();
    }

    public UnresolvedValueError(String msg) {
        super(msg);
    }
}
