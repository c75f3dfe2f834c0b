package com.elridor.core.model.test.java;

public class TestItemTags {
    /** Common tag for disabled test items.  */
    public static final String DISABLED = "disabled";
}
