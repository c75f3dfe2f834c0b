package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

/**
 * Opaque text replacement to be applied if a match is found in a text search
 * 
 *
 */
public interface ITextReplacement extends IPortable {
	
	/**
	 * Portable form tag; stored text replacements depend on it staying unchanged.
	 */
	String PORTABLE_TAG="textReplacement";

	String getReplacementString();

	void setReplacementString(String replacementString);

}
