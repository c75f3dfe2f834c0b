/*
 * Maps a set of MIME content types, multipart kinds included, to their strings and finds an entry
 * by exact string equality.
 */
package com.elridor.core.model.base.api;

public enum MimeType {
	Html("text/html"),
	Jpeg("image/jpeg"),
	Text("text/plain"),
	XHtml("application/xhtml+xml"),
	Xml("text/xml"),
	
	MultipartAlternative("multipart/alternative"),
	MultipartMixed("multipart/mixed"),
	MultipartRelated("multipart/related"),
	;

	private String contentType;

	MimeType(String contentType) {
		// The assert runs only with assertions enabled; it keeps codes non-null, which
		// forContentType relies on when it calls getContentType().equals.
		assert contentType != null && contentType.length() > 0;
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public static MimeType forContentType(String contentType) {
		for (MimeType mimeType : values()) {
			if (mimeType.getContentType().equals(contentType)) {
				return mimeType;
			}
		}
		return null;
	}
}
