/*
 * Describes one validation problem by its severity, an identifier, a default message and the
 * message parameters.
 */
package com.elridor.core.model.base.api;

public interface IValidationMarker {
    
    public static enum Severity {
        Error,
        Warning,
        Suggestion
    }
    
    public Severity getSeverity();
    public String getValidationMarkerId();
    public String getDefaultMessage();
    public String[] getMessageParameters();

}
