/*
 * Recognises XML byte content by its declaration prefix, through one shared INSTANCE.
 */
package com.elridor.core.content.xml;

import com.elridor.core.content.api.IContentValueFactory;
import com.elridor.core.model.base.api.IValue;

public class XmlContentValueFactory implements IContentValueFactory {
	
	public static final XmlContentValueFactory INSTANCE = new XmlContentValueFactory();

	@Override
	public boolean accept(byte[] data, String encoding) {
		String dataString;
		try {
			// Decodes with the platform default charset, not the encoding argument; null data
			// throws inside the try and yields false.
			dataString = new String(data);
		} catch (Exception e) {
			return false;
		}
		// The trailing space is required, so a byte-order mark or leading whitespace causes
		// rejection.
		return dataString.startsWith("<?xml ");
	}

	@Override
	public IValue toValue(byte[] data, String encoding) {
		return null;
	}

	@Override
	public byte[] toData(IValue value, String encoding) {
		return null;
	}

}
