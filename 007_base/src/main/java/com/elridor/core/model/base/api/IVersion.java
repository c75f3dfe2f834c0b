package com.elridor.core.model.base.api;

/**
 * 
 * An interface that marks an object as being a version identifier.
 * 
 *
 */
public interface IVersion extends Comparable<IVersion> {
	
	/**
	 * @return the non-null version component of the version with each level
	 * represented by a separate String element
	 */
	String[] getComparableLevels();

}
