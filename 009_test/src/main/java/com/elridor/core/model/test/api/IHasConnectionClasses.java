/*
 * Gives an object a non-null list of connection classes that can be replaced whole or changed one
 * entry at a time.
 */
package com.elridor.core.model.test.api;

import java.util.List;

public interface IHasConnectionClasses {

	/**
	 * Return the non-null list of {@link IConnectionClass}s.
	 * 
	 */
	List<IConnectionClass> getConnectionClasses();
	
	void setConnectionClasses(List<IConnectionClass> connectionClasses);
	
	void addConnectionClass(IConnectionClass connectionClass);

	void removeConnectionClass(IConnectionClass connectionClass);
	
}
