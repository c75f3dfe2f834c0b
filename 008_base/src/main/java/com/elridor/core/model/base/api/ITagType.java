/*
 * A tag type holds tags and target rules, belongs to an IHasTagTypes parent, and names its tag
 * class as a string.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

public interface ITagType extends IHasName, IHasTitle, IHasDocumentation, IHasTags, IHasTagTypeTargets, IPortable, 
		IWithPropertyChangeSupport, ITagTreeItem {

	String PORTABLE_TAG="tagType";

	IHasTagTypes getParent();

	void setParent(IHasTagTypes parent);

	String getTagClass();

	void setTagClass(String tagClass);

}
