/*
 * Supplies IImage objects, either from a base URL and file name or from an input stream.
 */
package com.elridor.core.model.base.api;

import java.io.InputStream;

public interface IImageProvider {
	IImage getImage(String baseUrl,String filename);
	IImage getImage(InputStream inputStream);
}
