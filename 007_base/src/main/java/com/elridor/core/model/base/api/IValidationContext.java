package com.elridor.core.model.base.api;

import java.util.List;

/**
 *
 *         Interface to be used by model elements which wish to marked
 *         as having validation problems. It represents an entry point into the
 *         chain of contributing model elements which provides access to a 'current'
 *         marker point to which any validation markers will be addressed - setting
 *         the marker to 'sub' model elements may be achieved by using the openPath..()
 *         and closePath() methods.
 */
public interface IValidationContext {
    
    /**
     * Each openPath call returns the path to hand back to closePath, so calls nest in pairs.
     */
    IValuePath openPath(String elementName);
    IValuePath openPathElement(String elementName, int elementIndex);
    void closePath(IValuePath markerPath);
    
    /**
     * Variants target a named element with index, an explicit path, or the current marker point.
     */
    void addValidationMarker(String closePath, int closePathIndex, IValidationMarker validationMarker);
    void addValidationMarker(IValuePath closedPathExpected, IValidationMarker validationMarker);
    void addValidationMarker(IValidationMarker validationMarker);
    
    IValuePath getCurrentTestItemPath();
    List<ValuePathAndValidationMarker> getTestItemPathAndValidationMarkers();

}
