package com.elridor.core.model.base.api;

/**
 * A parameter grouping that may be attached to an IParameter of an IHasParameters object.
 * 
 *
 */
public interface IParameterGroup extends IHasName, IHasTitle {
	
	/**
	 * Get the parent object that owns this parameter group 
	 * 
	 * @return The parameter-holding parent object.
	 */
	IHasParameters getParent();
	
	boolean isResultNameSource();
	
	boolean isHidden();
	
	/**
	 * Get the specific title to be use for the containing items in the parameter group
	 * 
	 * @return The specific title to be use for the containing items in the parameter group. Null if none specified, which
	 * in turn will defer to any superclass value.
	 */
	String 	getItemTitle();

	String 	getImagePath();

	/**
	 * Kept separate from getImagePath, so an added item can show a different image from the group
	 * itself.
	 */
	String  getNewItemImagePath();

	
}
