package com.elridor.core.support.java;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.support.proxy.ProxyFactory;
import com.elridor.core.support.proxy.ProxySupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Every member is static; the property-name constants are the keys that the proxy settings are
 * read under.
 */
@SuppressWarnings("nls")
public class HttpSupport
{
	public static final Charset UTF8 = Charset.forName("UTF-8");

	public static final String HTTP_PROXY_HOST = "http.proxyHost";
	public static final String PROVAR_HTTP_PROXY_HOST = "com.elridor.proxy.host";

	public static final String HTTP_PROXY_PORT = "http.proxyPort";
	public static final String PROVAR_HTTP_PROXY_PORT = "com.elridor.proxy.port";

	public static final String PROXY_USER = "com.elridor.proxy.user";
	public static final String PROXY_PASSWORD = "com.elridor.proxy.password";
	public static final String PROXY_USER_WITH_US = "com_elridor_proxy_user";
	public static final String PROXY_PASSWORD_WITH_US = "com_elridor_proxy_password";


	public static final String SOCKS_PROXY_HOST = "socksProxyHost";
	public static final String PROVAR_SOCKS_PROXY_HOST = "com.elridor.socks.proxy.host";

	public static final String SOCKS_PROXY_PORT = "socksProxyPort";
	public static final String PROVAR_SOCKS_PROXY_PORT = "com.elridor.socks.proxy.port";

	/**
	 * Lines are joined without their line terminators, so "a\nb" comes back as "ab". Closing the
	 * reader also closes the given stream.
	 */
	public static String readAsText(InputStream inputStream) throws Exception {
		BufferedReader responseReader = null;
		StringBuilder responseBuilder = new StringBuilder();
		try {
			responseReader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line = responseReader.readLine()) != null) {
				responseBuilder.append(line);
			}
			return responseBuilder.toString();
		}
		finally {
			if (responseReader != null) {
				responseReader.close();
			}
		}
	}

	/**
	 * Null or empty input gives "" rather than an exception. Form encoding turns a space into "+".
	 */
	public static String urlEncode(String text) {
		if (StringUtils.isEmpty(text)) { return ""; }
		try {
			return URLEncoder.encode(text, UTF8.name());
		}
		catch (UnsupportedEncodingException ex) {
			throw new TestError(HttpSupport.class, "urlEncode", "UnsupportedEncodingException", "Error encoding URL component.  Message: {1}.", MessageSupport.getExceptionClassesAndMessages(ex));
		}
	}

	/**
	 * The header lines are followed by a blank line and then the contents. The caller writes the
	 * closing "--boundary--" line and flushes the writer.
	 */
	public static void writeMultipartPart(OutputStreamWriter requestWriter, String boundaryString, String partName, String contentType, String contents) throws IOException {
		requestWriter.write(new StringBuilder().append("--").append(boundaryString).append("\r\n").toString());
		requestWriter.write(new StringBuilder().append("Content-Disposition: form-data; name=\"").append(partName).append("\";").append("\r\n").toString());
		requestWriter.write(new StringBuilder().append("Content-Type: ").append(contentType).append("\r\n").toString());
		requestWriter.write("\r\n");
		requestWriter.write(contents);
		requestWriter.write("\r\n");
	}

	/**
	 * Writes one part whose body is raw bytes. The name and filename attributes are each left out
	 * when null.
	 */
	public static void writeMultipartPart(OutputStream outputStream, OutputStreamWriter requestWriter, String boundaryString, String partName, String contentTypeCode, String fileName, byte[] data) throws IOException {
		requestWriter.write(new StringBuilder().append("--").append(boundaryString).append("\r\n").toString());
		requestWriter.write(new StringBuilder().append("Content-Disposition: form-data")
											   .append(partName == null ? "" : new StringBuilder().append("; name=\"").append(partName).append("\"").toString())
											   .append(fileName == null ? "" : new StringBuilder().append("; filename=\"").append(fileName).append("\"").toString())
											   .append("\r\n").toString());
		requestWriter.write(new StringBuilder().append("Content-Type: ").append(contentTypeCode).append("\r\n").toString());
		requestWriter.write("\r\n");
		// The headers sit buffered in the writer. Flushing here puts them on the stream ahead of
		// the bytes written straight to outputStream below.
		requestWriter.flush();
		outputStream.write(data);
		// This trailing CRLF stays buffered in the writer until the caller flushes it.
		requestWriter.write("\r\n");
	}

	/**
	 * Given a URL and a list of HttpCookies, return a Map object of valid cookies for the URL.
	 */
	public static Map<String, String> extractCookieMapForRequestUrl(String urlString, Set<HttpCookie> seleniumCookie) {
		return appendCookieMapForRequestUrl(new HashMap<String, String>(), urlString, seleniumCookie);
	}
	/**
	 * Adds the matching cookies to toMap and returns that same map. Cookies with no domain are
	 * skipped.
	 */
	public static Map<String, String> appendCookieMapForRequestUrl(Map<String, String> toMap, String urlString, Set<HttpCookie> seleniumCookie) {
		for (HttpCookie cookie : seleniumCookie) {
			if (cookie.getDomain() != null && urlMatchesDomain(urlString, cookie.getDomain(), true, false)) {
				// Note, if two cookies have the same name, then the last to be processed will win
				toMap.put(cookie.getName(), cookie.getValue());
			}
		}
		return toMap;
	}

	public static boolean urlMatchesDomain(String urlString, String domain, boolean hasScheme, boolean doesntNeedToEndWithDomain) {
		if (urlString == null || domain == null) { return false; }
		urlString = urlString.toLowerCase();
		domain = domain.toLowerCase();

		// Cut the URL at the first separator after the scheme to get its host portion:
		String urlHost = urlString;
		int sepPos = urlString.indexOf(':', hasScheme ? 9 : 0);
		if (sepPos < 0) { sepPos = urlString.indexOf('/', hasScheme ? 9 : 0); }
		if (sepPos < 0) { sepPos = urlString.indexOf('?');	}
		if (sepPos < 0) { sepPos = urlString.indexOf('#');	}
		if (sepPos >= 0) {
			urlHost = urlString.substring(0, sepPos);
		}

		String domainAlias = domain;
		if (domain.startsWith(".")) {
			domainAlias = domain.substring(1, domain.length());
		}

		if(!doesntNeedToEndWithDomain){
			if (!urlHost.endsWith(domain) && !urlHost.endsWith(domainAlias)){ return false; }
		}

		// In this mode only the domain as given is searched for, without its leading-dot alias.
		if(doesntNeedToEndWithDomain && !urlHost.contains(domain)){
			return false; 
		}
		// Check if domain occurs immediately after a '.' or a '/' :
		int domainPos = urlHost.indexOf(domain);
		if (domainPos < 0 && !StringSupport.equals(domain, domainAlias)) {
			domainPos = urlHost.indexOf(domainAlias);
		}
		if (domainPos > 0) {
			char precedingChar = urlHost.charAt(domainPos - 1);
			if (precedingChar != '.' && precedingChar != '/') {
				return false;
			}
		}
		// If good at this point then good enough to return true:
		return true;
	}

	/**
	 * Entries are joined in map iteration order. For example {a=1, b=null} gives "a=1; b". A null
	 * map gives "".
	 */
	public static String makeCookie(Map<String, String> cookieMap) {
		if (cookieMap == null) { return ""; }
		StringBuilder resultBuilder = new StringBuilder();
		for (Map.Entry<String, String> cookieEntry : cookieMap.entrySet()) {
			if (resultBuilder.length() > 0) {
				// after the first one, add the semicolon separator:
				resultBuilder.append("; ");
			}
			resultBuilder.append(cookieEntry.getKey());
			if (cookieEntry.getValue() != null) {
				// Skip the '=' and value if the value has been set to null:
				resultBuilder.append('=').append(cookieEntry.getValue());
			}
		}
		return resultBuilder.toString();
	}

	private static SSLContext getSslContextForTrustAllCertsTrustManager() {
		// Use the platform's default trust managers to validate certificates
		SSLContext sc;
		try {
			sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
		} catch (Exception e) {
			return null;
		}
		return sc;
	}

	/**
	 * This replaces the default factory for every later HttpsURLConnection in the JVM. If the
	 * context can't be built, the current default is kept.
	 */
	public static void installTrustAllCertsTrustManagerForHttpsURLConnection() {
		SSLContext sc = getSslContextForTrustAllCertsTrustManager();
		if (sc == null) { return; }

		// Create an ssl socket factory from the context
        SSLSocketFactory sslsocketfactory = sc.getSocketFactory();
		// Install the socket factory
        HttpsURLConnection.setDefaultSSLSocketFactory(sslsocketfactory);
	}

	public static void installTrustAllCertsTrustManagerForHttpClientBuilder(HttpClientBuilder clientbuilder) {
		SSLContext sc = getSslContextForTrustAllCertsTrustManager();
		if (sc == null) { return; }

		clientbuilder.setSslcontext(getSslContextForTrustAllCertsTrustManager());
	}

	/**
	 * proxyHost is not resolved here beyond what InetSocketAddress does.
	 */
	public static Proxy getProxyInfo(Proxy.Type type, String proxyHost, int proxyPort, final String proxyUser, final String proxyPassword) {
		Proxy proxy = new Proxy(type, new InetSocketAddress(proxyHost, proxyPort));
		// Register a default authenticator supplying the proxy credentials:
		if (!StringUtils.isEmpty(proxyUser)) {
			Authenticator authenticator = new Authenticator() {
				@Override
				public PasswordAuthentication getPasswordAuthentication() {
					// Only the proxy is answered. A SOCKS proxy asks as a server, so it is known by its protocol.
					if (getRequestorType() != RequestorType.PROXY && !(type == Proxy.Type.SOCKS && "SOCKS5".equals(getRequestingProtocol()))) {
						return null;
					}
					return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
				}
			};
			Authenticator.setDefault(authenticator);
		}
		return proxy;
	}

	/**
	 * URL-encodes the given text, optionally leaving the '/' character unencoded.
	 */
	public static String urlEncode(String url, boolean keepPathSlash) {
		String encoded;
		try {
			encoded = URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 encoding is not supported.", e);
		}
		if (keepPathSlash) {
			encoded = encoded.replace("%2F", "/");
		}
		return encoded;
	}
	/**
	 * Opens a connection to the given URL, through the configured proxy if there is one.
	 * @param runtimeConfiguration Current Runtime Configuration instance.
	 * @param webUrl Target Web URL.
	 * @return the opened connection
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static HttpURLConnection getHttpURLConnectionWithProxy(IRuntimeConfiguration runtimeConfiguration, String webUrl) throws MalformedURLException, IOException {
		URL url = new URL(webUrl);

		Proxy proxy = ProxyFactory.getInstance().getProxy(runtimeConfiguration, webUrl);
		// A DIRECT proxy has a null address, so it takes the plain openConnection path. No network
		// traffic happens until the connection is used.
		return (HttpURLConnection)(proxy != null && proxy.address() != null ? url.openConnection(proxy) : url.openConnection());
	}

	public static HttpURLConnection getHttpURLConnectionWithProxyAndAuthorization(IRuntimeConfiguration runtimeConfiguration
			, String webUrl, String userName, String password)
	throws MalformedURLException, IOException {

		HttpURLConnection connection = getHttpURLConnectionWithProxy(runtimeConfiguration, webUrl);

		// A null userName or password is concatenated as the text "null". getBytes uses the
		// platform default charset. For example "user:pass" becomes "Basic dXNlcjpwYXNz".
		String authString = userName + ":" + password;

		connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encodeBase64((authString.getBytes()))));

		return connection;
	}


	public static HttpClientBuilder createHttpClientBuilder(String targetUrl)
	{
		return HttpSupport.createHttpClientBuilder(null, targetUrl);
	}
	/**
	 * Creates an HttpClientBuilder, configured with the given proxy or, if none is given, the configured one.
	 * @param proxyUrl Proxy HTTP/S URL.
	 * @param targetUrl Target Web URL.
	 * @return the configured builder
	 */
	public static HttpClientBuilder createHttpClientBuilder(String proxyUrl, String targetUrl)
	{


		HttpClientBuilder builder = HttpClientBuilder.create().setDefaultRequestConfig(RequestConfig.custom().setCookieSpec("standard").build());
		
		// A null proxyUrl means the system proxy is used. An empty proxyUrl means no proxy at all.
		if(proxyUrl == null){
			//If no proxy provide, we get the proxy from the system configuration
			Proxy proxy = ProxyFactory.getInstance().getProxy(null, targetUrl);

			if(proxy != null && proxy.address() != null)
			{
				try
				{
					InetSocketAddress inetSocketAddress = (InetSocketAddress) proxy.address();
					InetAddress address = inetSocketAddress.getAddress();

					HttpHost proxyHost = null;
					// An unresolved address has no InetAddress, so the host name string is used
					// instead.
					if (address != null) {
						proxyHost = new HttpHost(address, inetSocketAddress.getPort());
					}else{
						proxyHost = new HttpHost(inetSocketAddress.getHostString(), inetSocketAddress.getPort());
					}
					builder.setProxy(proxyHost);


					// Nulls become "" so that the credentials can always be built.
					String userName = ProxySupport.getProxyUseName();
					String pwd = ProxySupport.getProxyPassword();

					CredentialsProvider provider = new BasicCredentialsProvider();
					UsernamePasswordCredentials credentials
					= new UsernamePasswordCredentials((userName != null ? userName : ""),
							(pwd != null ? pwd : ""));
					provider.setCredentials(new AuthScope(proxyHost), credentials);

					builder.setDefaultCredentialsProvider(provider);

				} catch(Exception e){
					// Ignore failures and build without proxy credentials
				}
			}
		}
		else {
			//User provide a proxy that has to be set to the Client
			if(!StringUtils.isEmpty(proxyUrl)){
				HttpHost proxyHost = createHttpHostFromGivenUrl(proxyUrl);
				builder.setProxy(proxyHost);
			}
		}

		HttpSupport.installTrustAllCertsTrustManagerForHttpClientBuilder(builder);
		return builder;
	}

	public static HttpHost createHttpHostFromGivenUrl(String proxyUrl) {
		if(StringUtils.isEmpty(proxyUrl)){
			return null;
		}

		return HttpHost.create(proxyUrl);
	}

	/**
	 * Opens an HTTPS connection to the given URL, through the configured proxy if there is one.
	 * @param runtimeConfiguration
	 * @param webUrl
	 * @return the opened connection
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static HttpsURLConnection getHttpsURLConnectionWithProxy(IRuntimeConfiguration runtimeConfiguration, String webUrl) throws MalformedURLException, IOException {
		URL url = new URL(webUrl);

		Proxy proxy = ProxyFactory.getInstance().getProxy(runtimeConfiguration, webUrl);

		// The cast fails with ClassCastException when webUrl is not an https URL.
		return (HttpsURLConnection)(proxy != null && proxy.address() != null ? url.openConnection(proxy) : url.openConnection());
	}

	/**
	 * This method creates a basic authentication header value.
	 * @param credential Credential to encode into the header.
	 * @return a basic authentication header value.
	 */
	public static String getBasicAuthenticationHeader(String credential) {
		// The bytes use the platform default charset. A null credential throws
		// NullPointerException.
		return "Basic " + Base64.encodeBase64String(credential.getBytes());
	}
}
