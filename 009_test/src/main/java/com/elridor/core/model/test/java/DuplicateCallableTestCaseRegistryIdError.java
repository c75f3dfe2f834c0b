/*
 * A validation marker of error severity for a callable test case registry identifier that is
 * registered more than once, passing the identifier's string form as the message argument.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IValidationMarker;

public class DuplicateCallableTestCaseRegistryIdError extends AbstractValidationMarker {
    
    public static final IValidationMarker.Severity SEVERITY = IValidationMarker.Severity.Error;
    
    public static final String ID = "com.elridor.validation.DuplicateCallableTestCaseRegistryIdError";

    public static final String MESSAGE = "Duplicate callable test case registered with Id ({1}).";

    public DuplicateCallableTestCaseRegistryIdError(IIdentifier testApiRegistryId) {
        // testApiRegistryId must be non-null because asString is called on it while the marker is
        // built.
        super(SEVERITY, ID, MESSAGE, testApiRegistryId.asString());
    }

}
