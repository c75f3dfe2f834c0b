package com.elridor.core.model.base.api;

/**
 * The scope of a variable.
 */
public enum VariableScope {
    /**
     * Declaration order fixes ordinal() and compareTo(), so reordering changes both.
     */
    Global,
    Folder,
    Test,
    Local;
}
