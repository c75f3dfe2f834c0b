/*
 * A named, documented and portable tag that belongs to a tag type and is also a node in the tag
 * tree.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

public interface ITag extends IHasName, IHasTitle, IHasDocumentation, IPortable, IWithPropertyChangeSupport, 
		ITagTreeItem {
	
	String PORTABLE_TAG="tag";

	ITagType getTagType();

	void setTagType(ITagType tagType);
}
