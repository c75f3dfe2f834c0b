/*
 * An image with its pixel width and height, a file path, the underlying image object and a dispose
 * call.
 */
package com.elridor.core.model.base.api;

public interface IImage {

    public int getWidthPx();

    public int getHeightPx();
    
    public String getAbsolutePath();

    public Object getImage();

    public void dispose();
}
