/*
 * A component mapping for a button that is also interactable. It adds a value, a target and a
 * default interaction, all held as strings.
 */
package com.elridor.core.model.ui.api;

public interface IUiButtonMapping extends IUiComponentMapping, IUiInteractableComponent {
    public String getValue();
    
    public void setValue(String value);
    
    public String getTarget();
    
    public void setTarget(String target);

    public String getDefaultInteraction();
    
    public void setDefaultInteraction(final String defaultInteraction);
}
