/*
 * Holds ten shared gesture interactions as interface constants, each built from
 * UiInteractionClass.GESTURE, a short id, a display name and a description. LOOKUP, CHANGE,
 * COMBO_LOOKUP and NEW_IN_LOOKUP pass a trailing true and INSERT_IMAGE passes false, while the
 * other five use the four-argument constructor.
 */
package com.elridor.core.model.ui.java;

/**
 * Declares no methods, so implementing or referencing it only gives access to these constants,
 * which are implicitly public, static and final.
 */
public abstract interface SfUiInteraction {
	public static final UiInteraction LOOKUP = new UiInteraction(UiInteractionClass.GESTURE, "sfLookup", "Lookup",
		"Open the Salesforce lookup window.", true);
	public static final UiInteraction TODAY = new UiInteraction(UiInteractionClass.GESTURE, "sfToday", "Today link",
		"Set a date or date/time value to the current date/time.");

	public static final UiInteraction SET_REFERENCE_TYPE = new UiInteraction(UiInteractionClass.GESTURE, "sfReftype",
		"Set Reference Type", "Sets the Reference Type for a Salesforce Lookup.");

	public static final UiInteraction MULTI_SELECT = new UiInteraction(UiInteractionClass.GESTURE, "sfSelect",
		"Multi-Select", "Selects an item from a Salesforce multiiple selection picklist.");

	public static final UiInteraction MULTI_DESELECT = new UiInteraction(UiInteractionClass.GESTURE, "sfDeselect",
		"Multi-Deselect", "Deselects an item from a Salesforce multiiple selection picklist.");

	public static final UiInteraction ILE_ACTIVATE = new UiInteraction(UiInteractionClass.GESTURE, "sfIleActivate",
		"Activate inline edit", "Activate the inline editing for a field on the details screen.");

	public static final UiInteraction CHANGE = new UiInteraction(UiInteractionClass.GESTURE, "sfChange", "Change",
		"Open the Salesforce change Record Type or Owner dialogs.", true);

	public static final UiInteraction COMBO_LOOKUP = new UiInteraction(UiInteractionClass.GESTURE, "sfCombo",
		"Combo Lookup", "Open the Salesforce combo box window.", true);

	public static final UiInteraction INSERT_IMAGE = new UiInteraction(UiInteractionClass.GESTURE, "sfInsertImage",
		"Insert Image", "Add an image to a Rich Text Editor.", false);

	public static final UiInteraction NEW_IN_LOOKUP = new UiInteraction(UiInteractionClass.GESTURE, "newInSfLookup",
		"New In SF Lookup", "Clicks on the new lookup button.", true);
}
