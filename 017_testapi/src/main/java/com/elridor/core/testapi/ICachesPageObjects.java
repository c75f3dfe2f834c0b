package com.elridor.core.testapi;

/**
 * Interface supporting the caching of page objects, and their subsequent cleanup after a test is run.
 */
public interface ICachesPageObjects {

	/**
	 * Clear out any cached page objects.
	 */
    void clearPageObjectCache();
}
