/*
 * Collects string constants that label user-interface steps and artifact capture for reporting.
 * Because it is an interface, each field is implicitly public, static and final, and any
 * implementing class inherits the names. Every UI step label is its constant name with a "ui"
 * prefix, for example Set is "uiSet". The last two constants do not follow that pattern.
 */
package com.elridor.core.testapi;

/**
 * Class describing operations used when reporting UX Interactions.
 */
public interface UiOperations {
    /** Test authoring and run-time constants used to label UI test steps. **/
    public static final String Connect              = "uiConnect";
    public static final String  ScreenOpen  = "uiScreenOpen";
    public static final String  ScreenClose = "uiScreenClose";
    public static final String  RowOpen     = "uiRowOpen";
    public static final String  RowClose    = "uiRowClose";
    public static final String  TabOpen     = "uiTabOpen";
    public static final String  Set         = "uiSet";
    public static final String  Interact    = "uiInteract";
    public static final String  HandleAlert = "uiHandleAlert";
    public static final String  Navigate    = "uiNavigate";
    public static final String  Keyboard    = "uiKeyboard";
    public static final String  Mouse       = "uiMouse";
    public static final String  Gesture     = "uiGesture";
    public static final String  Read        = "uiRead";
    public static final String Assert       = "uiAssert";
    public static final String Fill         = "uiFill";

    /** Operation name used for artifact collection. **/
    public static final String CaptureFailureArtifacts = "captureFailureArtifacts";
    
    public static final String SmaxMobileTools = "smaxMobileTools";
}
