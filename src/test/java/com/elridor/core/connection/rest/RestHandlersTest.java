/*
 * Runs each REST authentication handler against a JDK HttpServer bound to a loopback port chosen
 * at start, with a new server for every test. The /api/ context echoes the method and body as
 * JSON, and /token grants a token only for two exact OAuth forms. Every request passes through
 * record, which lowercases header names and appends a map to requests, so tests assert on what
 * actually arrived. call performs Connect ("webservice") and then "restRequest" and returns the
 * last recorded request; other tests call "restRequest" directly with a null connection. Further
 * tests cover keeping proxy credentials away from a direct web server, multipart writing, and
 * HTTPS trusted through a CER file.
 */
package com.elridor.core.connection.rest;

import static com.elridor.core.connection.FakeExecutionContext.args;
import static com.elridor.core.connection.FakeExecutionContext.details;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elridor.core.connection.FakeExecutionContext;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.java.RestTargetValueImpl;
import com.elridor.core.support.java.HttpSupport;
import com.elridor.core.support.proxy.ProxySupport;
import com.elridor.core.testapi.IConnectionHandler;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each REST authentication type through its handler as the container calls it: "webservice"
 * (Connect) then "restRequest" against an HTTP server on loopback, which also plays the OAuth
 * token endpoint.
 */
public class RestHandlersTest {

	/**
	 * A new server for each test; tests may add contexts to it before calling.
	 */
	private HttpServer server;
	private String baseUrl;
	/**
	 * Synchronized because server threads add entries while the test thread reads them; each entry
	 * is one request's lowercase-keyed map.
	 */
	private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	@Before
	public void startServer() throws IOException {
		// Port 0 picks a free port, and backlog 0 leaves the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api/", exchange -> {
			Map<String, String> request = record(exchange);
			// The body is spliced in unquoted, so it has to be JSON itself; call sends {"qty":2}.
			respond(exchange, 200, "{\"method\":\"" + request.get("method") + "\",\"echo\":" + request.get("body") + "}");
		});
		server.createContext("/token", exchange -> {
			String form = record(exchange).get("body");
			// The password grant is matched with contains and client credentials with equals, so
			// extra fields are tolerated only for the password grant.
			boolean ok = form.contains("grant_type=password&client_id=cid&client_secret=csecret&username=ann&password=pw")
					|| form.equals("grant_type=client_credentials&client_id=cid&client_secret=csecret");
			// The token is the 8 characters after grant_type=, at offsets 11 to 19:
			// grant_type=password gives tok-password, and grant_type=client_credentials gives
			// tok-client_c, as the OAuth tests expect.
			respond(exchange, ok ? 200 : 401, ok ? "{\"access_token\":\"tok-" + form.substring(11, 19) + "\"}" : "{}");
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void noAuthenticationAlsoWhenNoTypeIsWritten() throws Exception {
		// RestServiceUrl writes no authenticationType key when none was chosen.
		Map<String, String> request = call(new NoAuthenticationHandler(), "user=ann", null);
		// call is given no authenticationType here, so NO_AUTHENTICATION must also cover a missing
		// key and send no Authorization header.
		assertEquals(null, request.get("authorization"));
		assertTrue(new NoAuthenticationHandler().accept("restRequest",
				details("r", "restservice:url=" + baseUrl + ";authenticationType=NO_AUTHENTICATION", null)));
		// A URL without authenticationType must not be claimed by the Basic handler.
		assertFalse(new BasicAuthenticationHandler().accept("restRequest", details("r", "restservice:url=" + baseUrl, null)));
	}

	@Test
	public void basicAuthentication() throws Exception {
		Map<String, String> request = call(new BasicAuthenticationHandler(),
				"authenticationType=BASIC_AUTHENTICATION;user=ann", secure("password", "pw"));
		// The Basic value is base64 of user:password, with user from the URL properties and
		// password from the secure map.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("ann:pw".getBytes(StandardCharsets.UTF_8)),
				request.get("authorization"));
	}

	@Test
	public void apiKey() throws Exception {
		Map<String, String> request = call(new ApiKeyAuthenticationHandler(), "authenticationType=API_KEY",
				secure("apiKey", "k-123"));
		// The key arrives wrapped in double quotes in the apikey header.
		assertEquals("\"k-123\"", request.get("apikey"));
	}

	@Test
	public void oauthPasswordLogsInAtConnect() throws Exception {
		Map<String, String> request = call(new OAuthPasswordConnectionHandler(),
				"authenticationType=OAUTH_PASSWORD;user=ann;clientId=cid;authorizeUrl=" + baseUrl + "/token",
				secure("password", "pw", "clientSecret", "csecret"));
		// The token is fetched from authorizeUrl at Connect time and is sent with the OAuth
		// scheme.
		assertEquals("OAuth tok-password", request.get("authorization"));
	}

	@Test
	public void oauthClientCredentials() throws Exception {
		Map<String, String> request = call(new OAuthClientCredentialsAuthenticationHandler(),
				"authenticationType=OAUTH_CLIENT_CREDENTIALS;clientId=cid;authorizeUrl=" + baseUrl + "/token",
				secure("clientSecret", "csecret"));
		assertEquals("OAuth tok-client_c", request.get("authorization"));
	}

	@Test
	public void oauthClientSecretIsFormEncoded() throws Exception {
		// A separate endpoint that URL-decodes each field before comparing, so the secret has to
		// survive form encoding and decoding unchanged.
		server.createContext("/token-form", exchange -> {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : record(exchange).get("body").split("&")) {
				String[] nameValue = pair.split("=", 2);
				// A limit of 2 keeps any later '=' in the value part; each pair is assumed to
				// contain '='.
				form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
			}
			// The secret contains '+', '/' and '=', which form encoding escapes; a raw '+' would
			// decode to a space and the comparison would fail.
			boolean ok = "q+Zt/8w==".equals(form.get("client_secret"));
			respond(exchange, ok ? 200 : 401, ok ? "{\"access_token\":\"tok-form\"}" : "{}");
		});
		Map<String, String> request = call(new OAuthClientCredentialsAuthenticationHandler(),
				"authenticationType=OAUTH_CLIENT_CREDENTIALS;clientId=cid;authorizeUrl=" + baseUrl + "/token-form",
				secure("clientSecret", "q+Zt/8w=="));
		assertEquals("OAuth tok-form", request.get("authorization"));
	}

	@Test
	public void awsSignatureMatchesTheRequestSent() throws Exception {
		Map<String, String> request = call(new AWSAuthenticationHandler(),
				"authenticationType=AWSAUTHENTICATION;awsRegion=us-east-1;serviceName=execute-api",
				secure("accessKey", "AKID", "secretKey", "s3cr3t"));
		// Group 1 is the 8-digit date, group 2 the signed header names and group 3 the
		// 64-hex-digit signature.
		Matcher auth = Pattern.compile("AWS4-HMAC-SHA256 Credential=AKID/(\\d{8})/us-east-1/execute-api/aws4_request, "
				+ "SignedHeaders=([a-z0-9;-]+), Signature=([0-9a-f]{64})").matcher(request.get("authorization"));
		assertTrue(request.get("authorization"), auth.matches());
		// The payload hash header must be the SHA-256 hex of exactly the body the server received.
		assertEquals(hex(sha256(request.get("body").getBytes(StandardCharsets.UTF_8))), request.get("x-amz-content-sha256"));

		// Recompute the signature from what the server received.
		StringBuilder canonical = new StringBuilder("POST\n/api/items\n\n");
		// Signature Version 4 canonical request: method, path and an empty query line, then each
		// signed header as name:value in the listed order, with values as the server saw them.
		for (String name : auth.group(2).split(";")) {
			canonical.append(name).append(':').append(request.get(name)).append('\n');
		}
		// A blank line ends the header block, followed by the signed header list and the payload
		// hash.
		canonical.append('\n').append(auth.group(2)).append('\n').append(request.get("x-amz-content-sha256"));
		String scope = auth.group(1) + "/us-east-1/execute-api/aws4_request";
		// The string to sign is the algorithm, the x-amz-date timestamp, the credential scope and
		// the hex hash of the canonical request.
		String toSign = "AWS4-HMAC-SHA256\n" + request.get("x-amz-date") + "\n" + scope + "\n"
				+ hex(sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
		// The signing key starts as AWS4 plus the secret key and is then HMACed in turn with the
		// date, the region, the service and aws4_request.
		byte[] key = ("AWS4s3cr3t").getBytes(StandardCharsets.UTF_8);
		for (String part : new String[] { auth.group(1), "us-east-1", "execute-api", "aws4_request" }) {
			key = hmac(key, part);
		}
		// A match shows the handler signed exactly the method, path, headers and body that
		// arrived.
		assertEquals(hex(hmac(key, toSign)), auth.group(3));
	}

	@Test
	public void awsDeleteWithoutBodySignsTheEmptyBody() throws Exception {
		FakeExecutionContext tec = new FakeExecutionContext();
		IConnectionDetails details = details("rest", "restservice:url=" + baseUrl
				+ ";authenticationType=AWSAUTHENTICATION;awsRegion=us-east-1;serviceName=execute-api", null);
		details.setSecureProperties(secure("accessKey", "AKID", "secretKey", "s3cr3t"));
		// A DELETE with no restBody and a null connection, so the handler has to connect and sign
		// on its own.
		new AWSAuthenticationHandler().perform(tec.context, "restRequest", null, details,
				args("targetValue", new RestTargetValueImpl("rest:untyped?resourceUrl=/items/1&method=DELETE"),
						"restResourceUrl", "/api/items/1", "statusResultName", "status"), null);
		tec.assertNoSevere();
		Map<String, String> request = requests.get(requests.size() - 1);
		assertEquals("DELETE", request.get("method"));
		// With no body, the payload hash must equal the handler's constant for the empty body.
		assertEquals(AWSAuthenticationHandler.EMPTY_BODY_SHA256, request.get("x-amz-content-sha256"));
	}

	/** Connect through the handler, then POST a body to /api/items; returns what the server got. */
	@SuppressWarnings("unchecked")
	private Map<String, String> call(IConnectionHandler handler, String urlProperties, Map<String, String> secure)
			throws Exception {
		// A fresh context per call keeps values stored by earlier calls out of the assertions.
		FakeExecutionContext tec = new FakeExecutionContext();
		IConnectionDetails details = details("rest", "restservice:url=" + baseUrl + ";" + urlProperties, null);
		// Null becomes an empty map, so the details always carry a secure-properties map.
		details.setSecureProperties(secure == null ? new HashMap<String, String>() : secure);
		assertTrue(handler.accept("restRequest", details));

		// Connect returns the connection and stores it as conn; the request below reuses it rather
		// than connecting again.
		Object connection = handler.perform(tec.context, "webservice", null, details, args("resultName", "conn"), null);
		assertTrue(connection instanceof RestServiceConnection);
		Map<String, IValue> requestArgs = args("targetValue",
				new RestTargetValueImpl("rest:untyped?resourceUrl=/items&method=POST&bodyStyle=JSON"),
				"restResourceUrl", "/api/items", "restBody", "{\"qty\":2}", "resultName", "resp",
				"statusResultName", "status");
		// /api/items goes to the echo context; the JSON body style accounts for the content type
		// checked below.
		handler.perform(tec.context, "restRequest", (RestServiceConnection) connection, details, requestArgs, null);
		tec.assertNoSevere();

		// The status result is a map whose StatusCode holds the HTTP code.
		assertEquals(200, ((Map<String, Object>) tec.values.get("status")).get("StatusCode"));
		Map<String, Object> response = (Map<String, Object>) tec.values.get("resp");
		assertEquals("POST", response.get("method"));
		// Exactly one hit on /api/items: Connect must not call the API itself, and the request
		// must go out once.
		assertEquals(1, requests.stream().filter(r -> r.get("path").equals("/api/items")).count());
		// The last recorded request is the API call; any token request was recorded before it.
		Map<String, String> request = requests.get(requests.size() - 1);
		assertEquals("{\"qty\":2}", request.get("body"));
		assertEquals("application/json", request.get("content-type"));
		return request;
	}

	private Map<String, String> record(HttpExchange exchange) throws IOException {
		// Header names are lowercased so lookups such as authorization work whatever case the
		// client used; only the first value of each header is kept.
		Map<String, String> request = new TreeMap<String, String>();
		Headers headers = exchange.getRequestHeaders();
		for (String name : headers.keySet()) {
			request.put(name.toLowerCase(), headers.getFirst(name));
		}
		request.put("method", exchange.getRequestMethod());
		request.put("path", exchange.getRequestURI().getPath());
		// The body is read fully and decoded as UTF-8 before any response is sent.
		request.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		requests.add(request);
		return request;
	}

	private static void respond(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		// The fixed length is the byte count rather than the char count, so non-ASCII JSON is
		// framed correctly.
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> secure(String... pairs) {
		Map<String, String> result = new HashMap<String, String>();
		// Arguments come as key, value, key, value; an odd count throws on the last key.
		for (int i = 0; i < pairs.length; i += 2) {
			result.put(pairs[i], pairs[i + 1]);
		}
		return result;
	}

	private static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	private static byte[] hmac(byte[] key, String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
	}

	private static String hex(byte[] data) {
		StringBuilder builder = new StringBuilder();
		for (byte b : data) {
			// Two lowercase hex digits per byte; Formatter treats a negative byte as unsigned, so
			// -1 prints as ff.
			builder.append(String.format("%02x", b));
		}
		return builder.toString();
	}

	/** "/site" answers 401 with a Basic challenge until a request carries credentials. */
	private void serveASiteThatAsksForBasicAuthentication() {
		// The challenge header is set on every response, so any registered default Authenticator
		// is given the chance to answer it.
		server.createContext("/site", exchange -> {
			boolean answered = record(exchange).containsKey("authorization");
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"site\"");
			respond(exchange, answered ? 200 : 401, "{}");
		});
	}

	@Test
	public void proxyCredentialsAreNotGivenToAWebServer() throws Exception {
		serveASiteThatAsksForBasicAuthentication();
		// Saved because the calls below can replace the JVM-wide default Authenticator; it is
		// restored in finally.
		Authenticator previous = Authenticator.getDefault();
		try {
			HttpSupport.getProxyInfo(Proxy.Type.HTTP, "127.0.0.1", 3128, "proxyuser", "proxypw");
			HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/site").openConnection(Proxy.NO_PROXY);
			// A 401 means HttpURLConnection found no credentials to answer the server's Basic
			// challenge.
			assertEquals(401, connection.getResponseCode());
		} finally {
			Authenticator.setDefault(previous);
		}
		// The last recorded request must carry no authorization header.
		assertEquals(null, requests.get(requests.size() - 1).get("authorization"));
	}

	@Test
	public void activeProxyCredentialsAreNotGivenToAWebServer() throws Exception {
		serveASiteThatAsksForBasicAuthentication();
		Authenticator previous = Authenticator.getDefault();
		String userHome = System.getProperty("user.home");
		// These six properties describe an active HTTP proxy with a user and password.
		String[] settings = { "com.elridor.proxy.active", "true", "com.elridor.proxy.type", "HTTP", "com.elridor.proxy.host", "127.0.0.1",
				"com.elridor.proxy.port", "3128", "com.elridor.proxy.user", "proxyuser", "com.elridor.proxy.password", "proxypw" };
		try {
			// No saved proxy, so the active proxy comes from these settings.
			System.setProperty("user.home", Files.createTempDirectory("proxy-home").toString());
			for (int i = 0; i < settings.length; i += 2) {
				System.setProperty(settings[i], settings[i + 1]);
			}
			ProxySupport.setAuthentication(null, Proxy.Type.HTTP);
			// Goes direct with NO_PROXY; the server's challenge must still end in 401 rather than
			// being answered with proxyuser.
			HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/site").openConnection(Proxy.NO_PROXY);
			assertEquals(401, connection.getResponseCode());
		} finally {
			Authenticator.setDefault(previous);
			System.setProperty("user.home", userHome);
			for (int i = 0; i < settings.length; i += 2) {
				System.clearProperty(settings[i]);
			}
			// Cleared along with the settings so that any standard proxy credentials set during
			// the test do not reach later tests.
			System.clearProperty("http.proxyUser");
			System.clearProperty("http.proxyPassword");
		}
	}

	@Test
	public void textMultipartPartKeepsItsBody() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);
		// Writes one part named note with type text/plain; the test itself adds the closing
		// boundary.
		HttpSupport.writeMultipartPart(writer, "b0undary", "note", "text/plain", "field value");
		writer.write("--b0undary--\r\n");
		writer.flush();
		// JavaMail parses the bytes, so the part framing must follow multipart rules and the body
		// must read back as field value with nothing added.
		MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(bytes.toByteArray(), "multipart/form-data; boundary=b0undary"));
		assertEquals("field value", new String(multipart.getBodyPart(0).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void restRequestsOverHttpsUseTheConnectionCertificate() throws Exception {
		// A self-signed server certificate, trusted only through the connection's CER setting.
		File dir = Files.createTempDirectory("apikey-https").toFile();
		File keyStoreFile = new File(dir, "server.p12");
		File cerFile = new File(dir, "server.cer");
		// Uses the keytool of the running JDK, so nothing depends on PATH.
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getAbsolutePath();
		assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keyStoreFile.getPath(), "-storepass", "changeit", "-keypass", "changeit")
				.inheritIO().start().waitFor());
		// -rfc exports the certificate as PEM text, and this file is the only trust the handlers
		// are given.
		assertEquals(0, new ProcessBuilder(keytool, "-exportcert", "-alias", "server", "-rfc", "-file", cerFile.getPath(),
				"-keystore", keyStoreFile.getPath(), "-storepass", "changeit").inheritIO().start().waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);
		HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		httpsServer.createContext("/api/", exchange -> {
			Map<String, String> request = record(exchange);
			respond(exchange, 200, "{\"method\":\"" + request.get("method") + "\"}");
		});
		httpsServer.start();
		try {
			FakeExecutionContext tec = new FakeExecutionContext();
			// certificateType=CER with certLocation names the exported certificate, which the JVM
			// default trust store does not contain.
			IConnectionDetails details = details("rest", "restservice:url=https://127.0.0.1:" + httpsServer.getAddress().getPort()
					+ ";authenticationType=API_KEY;certificateType=CER;certLocation=" + cerFile.getAbsolutePath(), null);
			details.setSecureProperties(secure("apiKey", "k-123"));
			new ApiKeyAuthenticationHandler().perform(tec.context, "restRequest", null, details,
					args("targetValue", new RestTargetValueImpl("rest:untyped?resourceUrl=/items&method=GET"),
							"restResourceUrl", "/api/items", "statusResultName", "status"), null);
			tec.assertNoSevere();
			assertEquals("\"k-123\"", requests.get(requests.size() - 1).get("apikey"));

			// The AWS and client-credential handlers take the same certificate settings.
			String certificate = ";certificateType=CER;certLocation=" + cerFile.getAbsolutePath();
			// Each handler gets only the URL properties its type needs, plus the same certificate
			// settings.
			IConnectionHandler[] handlers = { new AWSAuthenticationHandler(), new OAuthClientCredentialsAuthenticationHandler() };
			String[] urlProperties = { "authenticationType=AWSAUTHENTICATION;awsRegion=us-east-1;serviceName=execute-api",
					"authenticationType=OAUTH_CLIENT_CREDENTIALS;clientId=cid" };
			for (int i = 0; i < handlers.length; i++) {
				tec = new FakeExecutionContext();
				details = details("rest", "restservice:url=https://127.0.0.1:" + httpsServer.getAddress().getPort() + ";"
						+ urlProperties[i] + certificate, null);
				details.setSecureProperties(secure("accessKey", "AKID", "secretKey", "s3cr3t", "clientSecret", "cs"));
				handlers[i].perform(tec.context, "restRequest", null, details,
						args("targetValue", new RestTargetValueImpl("rest:untyped?resourceUrl=/items&method=GET"),
								"restResourceUrl", "/api/items", "statusResultName", "status"), null);
				tec.assertNoSevere();
			}
			// One API-key request plus one request for each handler in the loop.
			assertEquals(3, requests.size());
		} finally {
			httpsServer.stop(0);
			// Removes the keystore and certificate first so the directory can be deleted.
			for (File file : dir.listFiles()) {
				file.delete();
			}
			dir.delete();
		}
	}
}
