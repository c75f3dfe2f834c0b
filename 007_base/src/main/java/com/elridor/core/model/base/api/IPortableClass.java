/*
 * Maps a numeric portable class id and a tag to the IPortable class that implements them.
 */
package com.elridor.core.model.base.api;

public interface IPortableClass {
	int getPortableClassId();

	Class<? extends IPortable> getImplementingClass();

	String getPortableClassTag();
}
