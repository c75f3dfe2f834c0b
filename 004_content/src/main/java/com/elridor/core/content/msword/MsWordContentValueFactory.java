/*
 * Value factory handed out by MsWordContentType: whatever the bytes or content type code, accept
 * returns false and toValue and toData both return null.
 */
package com.elridor.core.content.msword;

import com.elridor.core.content.api.IContentValueFactory;
import com.elridor.core.model.base.api.IValue;

public class MsWordContentValueFactory implements IContentValueFactory {

	public static final MsWordContentValueFactory INSTANCE = new MsWordContentValueFactory();

	//TODO: use file signature to validate?
	public boolean accept(byte[] data, String contentTypeCode) {
		return false;
	}

	public IValue toValue(byte[] data, String contentTypeCode) {
		return null;
	}

	public byte[] toData(IValue value, String contentTypeCode) {
		return null;
	}
}
