/*
 * How a local and a remote resource were paired in a mapping.
 */
package com.elridor.integration.core.api;

public enum ResourceMatchType {
    STRUCTURAL, INFERRED, LINKED
}
