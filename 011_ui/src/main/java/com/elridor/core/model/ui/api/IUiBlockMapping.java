/*
 * A component mapping for a block that adds three layout flags: visual grouping, visible heading
 * and empty space in the section.
 */
package com.elridor.core.model.ui.api;

public interface IUiBlockMapping extends IUiComponentMapping {
    public boolean isVisualGrouping();

    public void setVisualGrouping(boolean isVisualGrouping);

    /**
     * The flag getters here use a has prefix rather than is, each paired with a set method.
     */
    public boolean hasVisibleHeading();

    public void setVisibleHeading(boolean hasVisibleHeading);
    
    public boolean hasEmptySpaceInSection();
    
    public void setEmptySpaceInSection(boolean hasEmptySpaceInSection);
}
