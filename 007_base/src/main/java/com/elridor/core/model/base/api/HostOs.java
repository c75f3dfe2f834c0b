/*
 * Enumerates the two host operating systems. The trailing comma after the last constant is legal
 * Java.
 */
package com.elridor.core.model.base.api;

public enum HostOs {
    WINDOWS,
    LINUX,
}
