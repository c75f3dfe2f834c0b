package com.elridor.core.content.text;

import com.elridor.core.content.api.IContentValueFactory;
import com.elridor.core.model.base.api.IValue;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Accepts data that decodes cleanly as text in the given encoding (UTF-8 when none or an unknown
 * one is given) and holds no NUL characters. Like the other factories, it converts nothing: text
 * values come from TextContentType.parseContent.
 */
public class TextContentValueFactory implements IContentValueFactory {

	public static final TextContentValueFactory INSTANCE = new TextContentValueFactory();

	@Override
	public boolean accept(byte[] data, String encoding) {
		if (data == null) {
			return false;
		}
		try {
			CharsetDecoder decoder = charset(encoding).newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT);
			return decoder.decode(ByteBuffer.wrap(data)).toString().indexOf('\0') < 0;
		} catch (CharacterCodingException e) {
			return false;
		}
	}

	@Override
	public IValue toValue(byte[] data, String encoding) {
		return null;
	}

	@Override
	public byte[] toData(IValue value, String encoding) {
		return null;
	}

	private static Charset charset(String encoding) {
		try {
			return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
		} catch (IllegalArgumentException e) {
			return StandardCharsets.UTF_8;
		}
	}
}
