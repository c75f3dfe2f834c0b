/*
 * Sets where a tag type may be applied: a target type and a target name, with minimum, maximum and
 * default occurrence counts.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

public interface ITagTypeTarget extends IPortable, IWithPropertyChangeSupport {
	
	String PORTABLE_TAG = "tagTypeTarget";

	TargetType getTargetType();

	void setTargetType(TargetType targetType);

	String getTargetName();

	void setTargetName(String targetName);

	int getMinOccurs();

	void setMinOccurs(int minOccurs);

	int getMaxOccurs();

	void setMaxOccurs(int maxOccurs);

	int getDefaultOccurs();

	void setDefaultOccurs(int defaultOccurs);

	/**
	 * ClassName is the only target type defined here.
	 */
	public enum TargetType {
		ClassName
	}

}
