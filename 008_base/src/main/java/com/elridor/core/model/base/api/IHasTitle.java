package com.elridor.core.model.base.api;

/**All interfaces that have titles implement this
 */
public interface IHasTitle {
	/**
	 * IConnectionState implements this and keeps its message title in a separate field.
	 */
	String getTitle();
	void setTitle(String title); 
}
