/*
 * Turns a file path into a URL, and an image stream into an IImage.
 */
package com.elridor.core.model.base.api;

import java.io.InputStream;
import java.net.URL;

public interface IResourceUrlProvider {

	URL getResourceUrl(String imageFilePath);

	IImage getImage(InputStream imageFileStream);

}
