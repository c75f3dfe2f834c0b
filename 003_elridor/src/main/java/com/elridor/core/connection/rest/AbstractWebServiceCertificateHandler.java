/*
 * Attaches a client-certificate SSL socket factory to an outgoing HTTPS connection, based on the
 * certificate settings held by an AbstractWebServiceUrl. Plain HTTP connections, null arguments
 * and the NONE certificate type leave the connection unchanged. Any key or certificate loading
 * error becomes a TestFailure.
 */
package com.elridor.core.connection.rest;

import com.elridor.core.connection.WebServiceCertificateType;
import com.elridor.core.connection.ssl.SSLUtilities;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.testapi.exceptions.TestFailure;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractWebServiceCertificateHandler {

	public void handleSSLCertificateForHttpConnection(AbstractWebServiceUrl webServiceUrl, HttpURLConnection httpConnection, String projectPath) {
		// A plain HttpURLConnection cannot take a socket factory, so only HTTPS connections go
		// further.
		if (webServiceUrl == null || httpConnection == null || !(httpConnection instanceof HttpsURLConnection)) {
			return;
		}
		SSLSocketFactory sslSocketFactory = null;
		// getCertificateType() returns NONE for an unset type, so a URL without a certificate
		// setting stops here.
		if (webServiceUrl.getCertificateType() == WebServiceCertificateType.NONE) {
			return;
		}
		try {
			// The stored certificate location and projectPath both go to
			// FileSupport.getAbsolutePath, and the result is the file handed to SSLUtilities.
			String certLocation = FileSupport.getAbsolutePath(projectPath, webServiceUrl.getCertLocation());
			sslSocketFactory = SSLUtilities.createSSLFactoryForProvidedCertificate(certLocation,
					webServiceUrl.getPassphrase(), webServiceUrl.getCertificateType());
		} catch (UnrecoverableKeyException | KeyManagementException | KeyStoreException | NoSuchAlgorithmException
				| CertificateException | IOException exception) {
			// A message containing "password was incorrect" is reported as a bad passphrase. Every
			// other failure, including any exception with no message, is reported as a bad
			// certificate file. The method declares no throws clause, so TestFailure must be
			// unchecked.
			if (!StringUtils.isEmpty(exception.getMessage()) && exception.getMessage().contains("password was incorrect")) {
				throw new TestFailure("Please provide a valid passphrase.");
			}
			throw new TestFailure("Please provide a valid certificate file.");
		}
		// The factory is only set when creation returned a non-null value; otherwise the
		// connection keeps its default socket factory.
		if (sslSocketFactory != null) {
			((HttpsURLConnection) httpConnection).setSSLSocketFactory(sslSocketFactory);
		}
	}
}
