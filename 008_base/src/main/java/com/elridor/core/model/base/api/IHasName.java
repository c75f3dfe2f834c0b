package com.elridor.core.model.base.api;

/**All entities that have names implement this
 */
public interface IHasName {
	/**
	 * Also a supertype of IFeature, IFeatureType and IConnectionDetails.
	 */
	String getName();
	void setName(String name); 
}
