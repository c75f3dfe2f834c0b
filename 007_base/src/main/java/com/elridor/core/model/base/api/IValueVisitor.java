package com.elridor.core.model.base.api;

public interface IValueVisitor {
	
	/**
	 * Visit the given argument component
	 * 
	 * @param argument The Argument component of the current search target path
	 *        element.
	 * @param searchPath Reference to the full path to the argument's parent - 
	 *        a copy of this path can be made and extended with the name and
	 *        index of the argument to provide a value search path.
	 * @return Whether to continue the visit to other model elements or cancel.
	 */
	boolean visit(IArgument argument, IValuePath searchPath);
	
	/**
	 * Visit the given resolvable value. If the absolute path to this method exactly
	 * matches the search path provided in the constructor then any search information
	 * should be updated to reflect that the exact location is found.
	 * 
	 * @param value The IResolvableValue component of the current search target path
	 *        element.
	 * @param searchPath Reference to the full path to the value's parent - a copy of
	 *        this path can be made and extended with the name and index of the value
	 *        to provide a value search path.
	 * @return Whether to continue the visit to other model elements or cancel.
	 */
	boolean visit(IValue value, IValuePath searchPath);
	
	/**
	 * These flags let a visitor opt out of argument or value callbacks, or of path building.
	 */
	boolean visitArguments();
	
	boolean visitValues();
	
	/**
	 * When false, callers need not extend the search path for this visitor.
	 */
	boolean buildValuePath();

}
