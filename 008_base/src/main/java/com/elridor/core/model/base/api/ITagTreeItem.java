/*
 * A view of a node in the tag tree, with a name, a parent, children and a description.
 */
package com.elridor.core.model.base.api;

import java.util.List;

public interface ITagTreeItem {

	String getTagTreeName();
	
	ITagTreeItem getTagTreeParent();

	List<? extends ITagTreeItem> getTagTreeChildren();

	boolean hasTagTreeChildren();

	String getTagTreeDescription();
	
}
