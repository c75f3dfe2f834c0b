/*
 * Error-severity validation marker reporting that a test API, given by its registry identifier, is
 * not available; the identifier's string form is the message argument for the {1} placeholder, and
 * a null identifier throws before the marker is built.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IValidationMarker;

public class TestApiNotAvailableError extends AbstractValidationMarker {
    
    public static final IValidationMarker.Severity SEVERITY = IValidationMarker.Severity.Error;
    public static final String ID = "com.elridor.validation.TestApiNotAvailableError";
    public static final String MESSAGE = "The Test API is not available ({1}).";
    
    public TestApiNotAvailableError(IIdentifier testApiRegistryId) {
        super(SEVERITY, ID, MESSAGE, testApiRegistryId.asString());
    }
}
