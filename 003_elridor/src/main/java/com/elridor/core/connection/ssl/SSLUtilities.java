package com.elridor.core.connection.ssl;

import com.elridor.core.connection.WebServiceCertificateType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL settings for HTTPS connections: trust-all switches (-Dcom.elridor.ssl.trustall=true),
 * re-enabling older TLS versions, and socket factories for a client certificate.
 */
public class SSLUtilities {

	private static final String TLS_DISABLED_ALGORITHMS = "jdk.tls.disabledAlgorithms";

	/**
	 * Every host name is accepted for HTTPS connections opened from now on.
	 */
	public static void trustAllHostnames() {
		HttpsURLConnection.setDefaultHostnameVerifier((hostName, session) -> true);
	}

	/**
	 * Every server certificate is accepted for HTTPS connections opened from now on.
	 */
	public static void trustAllHttpsCertificates() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new TrustAllManager() }, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			throw new IllegalStateException("Unable to install the trust-all SSL context", e);
		}
	}

	/**
	 * Takes TLSv1, TLSv1.1 and the anonymous cipher suites out of the JVM's disabled TLS algorithms,
	 * so servers that offer only those versions can still be reached, and the local test execution
	 * container link, which has no certificate, can use the anonymous suites. Must run before the
	 * first TLS connection.
	 */
	public static void setTlsDisabledAlgosManuallyInJavaSecurity() {
		String disabled = Security.getProperty(TLS_DISABLED_ALGORITHMS);
		if (disabled == null) {
			return;
		}
		List<String> kept = new ArrayList<String>();
		for (String algorithm : disabled.split(",")) {
			String trimmed = algorithm.trim();
			if (!trimmed.equals("TLSv1") && !trimmed.equals("TLSv1.1") && !trimmed.equals("anon")) {
				kept.add(trimmed);
			}
		}
		Security.setProperty(TLS_DISABLED_ALGORITHMS, String.join(", ", kept));
	}

	/**
	 * The given suites less those with no or weak encryption (NULL, export, RC4, DES). Both ends of
	 * the local test execution container link enable these, so they still agree on a suite.
	 */
	public static String[] getEncryptingCipherSuites(String[] cipherSuites) {
		List<String> kept = new ArrayList<String>();
		for (String cipherSuite : cipherSuites) {
			if (!cipherSuite.contains("_NULL_") && !cipherSuite.contains("EXPORT") && !cipherSuite.contains("RC4") && !cipherSuite.contains("DES")) {
				kept.add(cipherSuite);
			}
		}
		return kept.toArray(new String[kept.size()]);
	}

	/**
	 * PFX: the PKCS12 file's key and certificate are presented as the client identity. CER: the
	 * certificate is trusted as the server's certificate. The passphrase opens the PFX file.
	 */
	public static SSLSocketFactory createSSLFactoryForProvidedCertificate(String certificatePath, String passphrase,
			WebServiceCertificateType certificateType) throws UnrecoverableKeyException, KeyManagementException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		char[] password = passphrase == null ? new char[0] : passphrase.toCharArray();
		KeyStore keyStore = KeyStore.getInstance(certificateType.getKeyStoreType());
		KeyManager[] keyManagers = null;
		TrustManager[] trustManagers = null;
		try (InputStream in = new FileInputStream(certificatePath)) {
			if (certificateType == WebServiceCertificateType.CER) {
				keyStore.load(null, null);
				X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
				keyStore.setCertificateEntry("server", certificate);
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(keyStore);
				trustManagers = tmf.getTrustManagers();
			} else {
				keyStore.load(in, password);
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, password);
				keyManagers = kmf.getKeyManagers();
			}
		}
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers, trustManagers, null);
		return context.getSocketFactory();
	}

	private static class TrustAllManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
