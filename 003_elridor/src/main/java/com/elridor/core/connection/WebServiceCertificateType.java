/*
 * Enumerates certificate kinds for web service connections, each paired with the KeyStore type
 * string that getKeyStoreType returns, while getSupportedExtensions maps a kind to the lowercase
 * file extensions it accepts.
 */
package com.elridor.core.connection;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum WebServiceCertificateType
{
	NONE("NONE"),
	PFX("PKCS12"),
	CER("PKCS12");
	
	private String keyStoreType;

	private WebServiceCertificateType(String keyStoreType)
	{
		this.keyStoreType = keyStoreType;
	}
	
	public String getKeyStoreType()
	{
		return this.keyStoreType;
	}
	
	/**
	 * NONE and a null argument both fall through to the empty list.
	 */
	public static List<String> getSupportedExtensions(WebServiceCertificateType webServiceCertificateType)
	{
		if (PFX == webServiceCertificateType)
		{
			return Arrays.asList("pfx", "p12");
		}
		else if (CER == webServiceCertificateType)
		{
			return Arrays.asList("cer", "crt");
		}
		else
		{
			return Collections.emptyList();
		}
	}
	
}
