/*
 * Holds a list of ITagReference entries. The list can be replaced whole, appended to, inserted
 * into at an index, or have entries removed.
 */
package com.elridor.core.model.base.api;

import java.util.List;

public interface IHasTagReferences {

	public List<ITagReference> getTagReferences();
	public void setTagReferences(List<ITagReference> tagReferences);
	public void addTagReference(ITagReference tagReference);
	public void addTagReference(int i, ITagReference tagReference);
	public void removeTagReference(ITagReference tagReference);
}
