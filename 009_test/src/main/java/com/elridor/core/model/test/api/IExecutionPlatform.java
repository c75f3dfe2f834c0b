package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.INameAndValue;

import java.util.List;

/**
 * Plain and secure properties are returned in separate lists. Both lists are non-null, and names
 * must be unique within each list.
 */
public interface IExecutionPlatform extends IHasName, IHasTitle {

	/**
	 * @return the type of this execution platform
	 */
	String getExecutionPlatformTypeName();
	
	/**
	 * Return a non-null list of {@link INameAndValue}s.
	 * Note that the names of the properties returned must be unique.
	 * 
	 */
	List<INameAndValue> getProperties();
	
	/**
	 * Return a non-null list of {@link INameAndValue}s.
	 * Note that the names of the properties returned must be unique.
	 * 
	 */
	List<INameAndValue> getSecureProperties();
	
}
