package com.elridor.core.model.base.api;

/**
 * Property names of the base model, fired in property change events and used as portable field
 * names.
 */
public enum BaseModelProperties
{
	CHILDREN("children"),
	CHILD_TREE_ITEMS("childTreeItems");

	public final String propName;

	private BaseModelProperties(String propName)
	{
		this.propName = propName;
	}
}
