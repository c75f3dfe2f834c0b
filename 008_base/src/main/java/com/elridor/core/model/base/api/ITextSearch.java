package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

/**
 * Opaque text matching criteria. These are passed as a single entity to searching operations.
 * 
 *
 */
public interface ITextSearch extends IPortable {
	
	String PORTABLE_TAG="textSearch";

	String getSearchString();

	void setSearchString(String searchString);

	boolean isCaseInsensitive();

	void setCaseInsensitive(boolean caseInsensitive);

	/**
	 * When set, the search string is a regular expression; otherwise it is literal text.
	 */
	boolean isRegularExpression();

	void setRegularExpression(boolean regularExpression);

	boolean isMultiline();

	void setMultiline(boolean isMultiline);
}
