package com.elridor.core.model.base.api;

/**
 * Consumes text search and replace operations. For most values where this is supported this is just
 * a string replace however in some cases such as the ability to change a table column name or data type
 * additional work must be done to reconcile the table to have the same column name if the criteria was
 * found.
 * 
 *
 */
public interface ITextHandler {

	/**
	 * Process the search and replace that relates to this object. For some values this will simply be a string replace
	 * in a property value such as for a string. For a table column name this may also incur additional changes such as
	 * changing the data types of records if the data type is changed along with the column name.
	 * 
	 * @param runTimeConfiguration the current run time configuration
	 * @param textEffect the current text effect if any
	 * @param textSearch the text search criteria
	 * @param textReplacement the text replacement to apply to this property if matches are found
	 * @return the new value of the property once the replacement has taken place. Null if no change (if
	 * there are no changes as this may have resulted in no changes to sibling property values such as table records
	 * once replacement has taken place.
	 */
	IValue doTextReplace(IRuntimeConfiguration runTimeConfiguration, IValue textEffect, ITextSearch textSearch,
			ITextReplacement textReplacement);

}
