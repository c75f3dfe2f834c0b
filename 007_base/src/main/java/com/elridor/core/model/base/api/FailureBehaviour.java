/*
 * Enumerates the failure-handling options. Declaration order fixes each constant's ordinal.
 */
package com.elridor.core.model.base.api;

public enum FailureBehaviour {
    Skip,
    Continue,
    Inherit
}
