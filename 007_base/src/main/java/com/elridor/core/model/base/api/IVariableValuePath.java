package com.elridor.core.model.base.api;

/**
 *
 *         Component element of IVariableValue that represents an extracted model
 *         or string value as either a element of a struct or instance of an
 *         entity. The elementName must match an attribute of the element or
 *         element structure that provides the parent string or object model. The
 *         filter parameter is the means of specifying a string or value literal.
 */
public interface IVariableValuePath extends IPortable {

	// Basic functionality
	String getElementName();
	/**
	 * The filter is itself a value, e.g. an index, property or condition path filter.
	 */
	IVariableValuePathFilter getFilter();
	
}
