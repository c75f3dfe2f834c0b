/*
 * Marks a component mapping that reports whether it can be interacted with.
 */
package com.elridor.core.model.ui.api;

public interface IUiInteractableComponent extends IUiComponentMapping {
	boolean canInteract();
}
