package com.elridor.core.model.base.api;

import java.net.URL;

/**
 * Indicates an object that has a location in a secure store.
 */
public interface IHasSecureStoreLocation {
	/**
	 * java.net.URL equals and hashCode may resolve host names, so avoid using these URLs as map
	 * keys.
	 */
	URL getSecureStoreUrl();
}
