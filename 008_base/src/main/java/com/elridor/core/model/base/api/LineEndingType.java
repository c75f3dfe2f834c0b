/*
 * Gives two line ending choices, Default and Windows, with no data attached to either.
 */
package com.elridor.core.model.base.api;

public enum LineEndingType {
    Default,
    Windows
}
