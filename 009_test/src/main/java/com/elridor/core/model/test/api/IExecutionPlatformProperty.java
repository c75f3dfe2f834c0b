package com.elridor.core.model.test.api;

/**
 * Points to one property of one platform, by platform type, platform name and property name. All
 * four values are never null or blank.
 */
public interface IExecutionPlatformProperty {

	/**
	 * @return the type of the execution platform referenced by this object. Cannot be null or blank.
	 */
	String getExecutionPlatformTypeName();

	/**
	 * @return the name of the execution platform referenced by this object. Cannot be null or blank.
	 */
	String getExecutionPlatformName();

	/**
	 * @return the property name. Cannot be null or blank.
	 */
	String getPropertyName();

	/**
	 * @return the property value. Cannot be null or blank.
	 */
	String getPropertyValue();
	
}
