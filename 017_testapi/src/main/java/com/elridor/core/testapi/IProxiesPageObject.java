package com.elridor.core.testapi;

/**
 * Interface supporting the ability to obtain the object being proxied, find its page object class, and refresh the proxy.
 */
public interface IProxiesPageObject {
	
	/**
	 * Returns the object behind this proxy.
	 */
	Object getProxiedPageObject();
	
	Class<?> getProxiedPageObjectClass();
	
	/**
	 * Rebuilds the proxy from the given class and returns the new proxy.
	 */
	Object refreshPageObjectProxy(Class<?> fromClass);
}
