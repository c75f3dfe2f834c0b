package com.elridor.core.model.base.api;

/**
 * This interface marks business objects that can supply a remedial action to resolve a validation warning
 */
public interface IHasRemedialAction {
    
    /**
     * Text of the action offered to resolve the validation warning.
     */
    public String getRemedialAction();

}
