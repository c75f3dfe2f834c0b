package com.elridor.core.content.pdf;

import com.elridor.core.content.api.IContentValueFactory;
import com.elridor.core.model.base.api.IValue;

import java.nio.charset.StandardCharsets;

/**
 * Accepts data that starts with the PDF file signature. Like the other factories, it converts
 * nothing: PDF values come from Tika through ContentSupport.
 */
public class PdfContentValueFactory implements IContentValueFactory {

	public static final PdfContentValueFactory INSTANCE = new PdfContentValueFactory();

	private static final byte[] PDF_SIGNATURE = "%PDF-".getBytes(StandardCharsets.US_ASCII);

	@Override
	public boolean accept(byte[] data, String contentTypeCode) {
		if (data == null || data.length < PDF_SIGNATURE.length) {
			return false;
		}
		for (int i = 0; i < PDF_SIGNATURE.length; i++) {
			if (data[i] != PDF_SIGNATURE[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public IValue toValue(byte[] data, String contentTypeCode) {
		return null;
	}

	@Override
	public byte[] toData(IValue value, String contentTypeCode) {
		return null;
	}
}
