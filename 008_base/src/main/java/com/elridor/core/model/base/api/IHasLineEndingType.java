package com.elridor.core.model.base.api;

/** Flags something that uses lines of text, to indicate the type of line-ending 
 * for that text.
 */
public interface IHasLineEndingType {

	/**
	 * IArgument extends this, so argument text carries its own line-ending setting.
	 */
	LineEndingType getLineEndingType();
	void setLineEndingType(LineEndingType lineEndingType);	
}
