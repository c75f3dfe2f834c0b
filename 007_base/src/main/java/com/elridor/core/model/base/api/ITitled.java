/*
 * Gives read and write access to an object's display title.
 */
package com.elridor.core.model.base.api;

public interface ITitled {
	
    public String getTitle();
    public void setTitle(String Title);

}
