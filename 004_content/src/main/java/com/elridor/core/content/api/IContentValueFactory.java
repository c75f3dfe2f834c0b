/*
 * Converts between raw bytes and values for a content type code, with accept giving a yes/no
 * answer for given bytes.
 */
package com.elridor.core.content.api;

import com.elridor.core.model.base.api.IValue;

public interface IContentValueFactory {

	public boolean accept(byte[] data, String contentTypeCode);
	public IValue toValue(byte[] data, String contentTypeCode);
	public byte[] toData(IValue value, String contentTypeCode);
}
