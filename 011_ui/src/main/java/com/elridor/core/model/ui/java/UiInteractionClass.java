package com.elridor.core.model.ui.java;

/**
 * The kind of a UiInteraction.
 */
public enum UiInteractionClass {
	GESTURE
}
