/*
 * Node of a parameterization tree, linked to its parent and children, with type, title and value
 * strings plus an integer offset and length.
 */
package com.elridor.core.content.api;

import java.util.List;

public interface IParameterizationTreeItem {

	public IParameterizationTreeItem getParameterizationParent();
	public List<IParameterizationTreeItem> getParameterizationChidren();
	public String getItemType();
	public String getItemTitle();
	public String getItemValue();
	public int getOffset();
	public int getLength();
}
