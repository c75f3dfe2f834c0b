package com.elridor.core.model.base.api;

import java.util.List;

/**
 * Value that supports text search
 *
 */
public interface ISearchableTextValue {

	/**
	 * Search the value using the supplied text search
	 * 
	 * @param textSearch the search
	 * @return a list of regions where the search matches
	 */
	List<ITextRegion> findMatches(ITextSearch textSearch);

}
