/*
 * Signs one request for the Authorization header. computeSignature stamps the request time and
 * host into the given headers and builds the canonical request and string to sign through the base
 * class. It then derives the signing key and returns the header value. The caller supplies the
 * body hash and must send the same headers map, since it is changed here.
 */
package com.elridor.core.connection.rest;

import com.elridor.core.support.java.BinaryUtils;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

/**
 * AWS Signature Version 4 carried in the Authorization header.
 */
public class AWS4SignerForAuthorizationHeader extends AWS4SignerBase {

	public AWS4SignerForAuthorizationHeader(URL endpointUrl, String httpMethod, String serviceName, String regionName) {
		super(endpointUrl, httpMethod, serviceName, regionName);
	}

	/**
	 * Adds the x-amz-date and Host headers to the given map, signs every header in it and returns
	 * the Authorization header value.
	 */
	public String computeSignature(Map<String, String> headers, String bodyHash, String awsAccessKey,
			String awsSecretKey) {
		// One Date feeds both stamps, so the date in the scope always matches the date in
		// x-amz-date.
		Date now = new Date();
		String dateTimeStamp = dateTimeFormat.format(now);
		String dateStamp = dateStampFormat.format(now);

		headers.put("x-amz-date", dateTimeStamp);
		String hostHeader = endpointUrl.getHost();
		// getPort is -1 when the URL names no port, so the Host header carries a port only when
		// one was written explicitly.
		if (endpointUrl.getPort() > -1) {
			hostHeader += ":" + endpointUrl.getPort();
		}
		headers.put("Host", hostHeader);

		// Names are computed after x-amz-date and Host are added, so both are among the signed
		// headers.
		String canonicalizedHeaderNames = getCanonicalizeHeaderNames(headers);
		String canonicalRequest = getCanonicalRequest(endpointUrl, httpMethod, getCanonicalizedQueryString(endpointUrl),
				canonicalizedHeaderNames, getCanonicalizedHeaderString(headers), bodyHash);

		String scope = dateStamp + "/" + regionName + "/" + serviceName + "/" + AWSAuthenticationHandler.TERMINATOR;
		String stringToSign = getStringToSign(AWSAuthenticationHandler.SCHEME, AWSAuthenticationHandler.ALGORITHM,
				dateTimeStamp, scope, canonicalRequest);

		byte[] kSecret = (AWSAuthenticationHandler.SCHEME + awsSecretKey).getBytes(StandardCharsets.UTF_8);
		// The scheme-prefixed secret signs the date; each result then keys the next step for
		// region, service and terminator, and the final key signs the string to sign.
		byte[] kDate = sign(dateStamp, kSecret);
		byte[] kRegion = sign(regionName, kDate);
		byte[] kService = sign(serviceName, kRegion);
		byte[] kSigning = sign(AWSAuthenticationHandler.TERMINATOR, kService);
		String signature = BinaryUtils.toHex(sign(stringToSign, kSigning));

		return AWSAuthenticationHandler.SCHEME + "-" + AWSAuthenticationHandler.ALGORITHM + " "
				+ "Credential=" + awsAccessKey + "/" + scope + ", "
				+ "SignedHeaders=" + canonicalizedHeaderNames + ", "
				+ "Signature=" + signature;
	}
}
