/*
 * Points to a tag by the name of its tag type and the name of the tag, not by holding the objects
 * themselves.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

public interface ITagReference extends IPortable, IWithPropertyChangeSupport {

	String PORTABLE_TAG="tagRef";

	String getTagTypeName();

	void setTagTypeName(String tagTypeName);

	String getTagName();

	void setTagName(String tagName);
	
}
