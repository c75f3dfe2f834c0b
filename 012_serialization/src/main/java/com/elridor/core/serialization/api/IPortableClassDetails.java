package com.elridor.core.serialization.api;

/**
 * Defines an interface to describe portable classes.
 */
public interface IPortableClassDetails {

	/**
	 * Get the portable class id.
	 * 
	 * @return id.
	 */
	public int getPortableClassId();

	/**
	 * Get the implementing class reference.
	 * 
	 * @return implementation class reference.
	 */
	public Class<? extends IPortable> getImplementingClass();

	/**
	 * Get the portable class tag.
	 * 
	 * @return tag.
	 */
	public String getPortableClassTag();
}
