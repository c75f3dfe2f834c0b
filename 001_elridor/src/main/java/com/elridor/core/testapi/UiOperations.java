/*
 * String names of UI operations, each value starting with "ui". Connect has the same value as
 * ConnectionOperations.UiConnect.
 */
package com.elridor.core.testapi;

public interface UiOperations
{
	String Connect = "uiConnect";
	String ScreenOpen = "uiScreenOpen";
	String ScreenClose = "uiScreenClose";
	String RowOpen = "uiRowOpen";
	String RowClose = "uiRowClose";
	String TabOpen = "uiTabOpen";
	String Set = "uiSet";
	String Interact = "uiInteract";
	String HandleAlert = "uiHandleAlert";
	String Keyboard = "uiKeyboard";
	String Mouse = "uiMouse";
	String Gesture = "uiGesture";
	String Read = "uiRead";
}
