/*
 * How a resource compares with its counterpart, each value carrying the short text shown in a
 * status column.
 */
package com.elridor.integration.core.api;

public enum ResourceChangeStatus {
    UNKNOWN("?"), UNMATCHED("missing"), UNCHANGED("-"), CHANGED("changed"), CONFLICT("conflict");

    private String statusColumnText;

    ResourceChangeStatus(String statusColumnText) {
        this.statusColumnText = statusColumnText;
    }

    public String getStatusColumnText() {
        return statusColumnText;
    }
}
