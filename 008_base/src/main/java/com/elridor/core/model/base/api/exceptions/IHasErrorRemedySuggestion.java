/*
 * A single-method interface that returns a remedy-suggestion string for an error.
 */
package com.elridor.core.model.base.api.exceptions;

public interface IHasErrorRemedySuggestion {

    String getErrorRemedySuggestion();
}
