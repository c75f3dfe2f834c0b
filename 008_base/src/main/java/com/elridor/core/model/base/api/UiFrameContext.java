/*
 * A screen sub-context that records a frame selector, and in toString prefers its description over
 * the selector.
 */
package com.elridor.core.model.base.api;

public class UiFrameContext extends UiScreenSubContext {

    public Object frameSelector;
    public String frameSelectorDescription;

    public UiFrameContext(Object frameSelector, String frameSelectorDescription) {
        // Passes a null type and name up, so every capability query on a frame answers null.
        super(null, null);
        this.frameSelector = frameSelector;
        this.frameSelectorDescription = frameSelectorDescription;
    }

    @Override
    public String toString() {
        if (frameSelectorDescription != null) {
            return frameSelectorDescription;
        }
        return frameSelector == null ? null : frameSelector.toString();
    }

}
