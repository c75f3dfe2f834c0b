package com.elridor.core.model.base.api;

/**
 * Holder of a comparable IVersion, also mixed into versioned features.
 */
public interface IVersioned {
	
	/**
	 * Gets the version.
	 *
	 * @return the version
	 */
	IVersion getVersion();
	
	/**
	 * Sets the version.
	 *
	 * @param version the new version
	 */
	void setVersion(IVersion version);

}
