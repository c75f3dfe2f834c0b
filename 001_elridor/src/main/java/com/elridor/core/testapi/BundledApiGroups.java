/*
 * Display labels used to group APIs. Each constant holds a readable group name, and IO's label is
 * "Read / Write" rather than a form of its own name.
 */
package com.elridor.core.testapi;

/**
 * APIGroup strings for grouping the APIs
 */
public class BundledApiGroups {
    public static final String GENERAL = "General";
    public static final String ASSERTIONS = "Assertions";
    public static final String CONTROL = "Control";
    public static final String DATABASE = "Database";
    public static final String IO = "Read / Write";
    public static final String MESSAGING = "Messaging";
    public static final String STRING_APIS = "String APIs";
    public static final String UI = "UI Testing";
    public static final String WEB = "Web";
}
