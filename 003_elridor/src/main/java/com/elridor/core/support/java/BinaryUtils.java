package com.elridor.core.support.java;

public class BinaryUtils
{
	/**
	 * Lower-case hex, two digits a byte.
	 */
	public static String toHex(byte[] data) {
		return StringSupport.asHexString(data);
	}
}
