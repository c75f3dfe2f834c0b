/*
 * Declares a single boolean check taking a warning tag and warning text.
 */
package com.elridor.core.connection;

public interface IHasRequired {
    boolean isRequired(String warningTag, String warning);
}
