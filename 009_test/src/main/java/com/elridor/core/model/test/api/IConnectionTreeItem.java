package com.elridor.core.model.test.api;

import java.util.List;

/**
 * Tree view over connections. A null parent marks a root, and hasConnectionChildren is true only
 * when the children list is non-empty.
 */
public interface IConnectionTreeItem {
	
	/**
	 * Return the name for the object.
	 *
	 */
	String getName();
	
	/**
	 * Return the parent for the object if there is one, otherwise return null.
	 */
	IConnectionTreeItem getConnectionParent();
	
	/**
	 * Return the list of children for the object.
	 */
	List<? extends IConnectionTreeItem> getConnectionChildren();
	
	/**
	 * @return true if a non-empty list of children is returned.
	 */
	boolean hasConnectionChildren();
	
	/**
	 * Return a description for the object.
	 */
	String getConnectionDescription();
	
}
