package com.elridor.core.model.base.api;

/**
 * Combines value, change notification, tree, validation and line-ending contracts. getValue() from
 * IHasValue gives the value as held. findValue(IValuePath) is the call that follows a variable
 * reference to the referenced value.
 */
public interface IArgument extends IHasValue, IWithPropertyChangeSupport, ITestTreeItem, IHasValidationMarkers, IHasLineEndingType {

   
    /**
     * An argument may refer to a parameter defined on the parent API or Test Step.
     * 
     * If this is the case then the name used in the persisted format will typically look like ${name}. 
     *  
     * @return ParameterId
     */
    IIdentifier getParameterId();
    
    /**
     * Parent for the argument. This may be set to null when 
     * the argument is inlined.
     * 
     * @return Parent ApiCall, JavaCall or TestCase that this argument is parameter to.
     */
    IHasArguments getParent();  

    /**
     * Return the associated value.
     * 
     * If the value is a variable-reference (and assuming the model is valid) then the 
     * variable is looked up and referenced value returned.
     * 
     * Otherwise, the value returned is the embedded value.
     * 
     * @param valuePath Path of values for guidance in constructing context.
     * @return Embedded or referenced value.
     */
    Object               findValue(IValuePath valuePath);
    
    /**
     * Accept the value visitor for this argument.
     * 
     * @param valueVisitor Visitor
     * @param path Path from the container.
     */
    void                 accept(IValueVisitor valueVisitor, IValuePath path);
    
    

    /**
     * Set the parent. This may be set to null when the argument is inlined.
     * 
     * @param parent Parent ApiCall or JavaCall
     */
    void                 setParent(IHasArguments parent);

}
