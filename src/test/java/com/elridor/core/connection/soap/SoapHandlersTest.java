/*
 * Serves on loopback a minimal WSDL whose soap:address points back to /soap on the same server.
 * The /soap handler records the SOAPAction, Authorization and X-Tenant headers and the body into
 * received, and answers with a GetPriceResponse that echoes the requested symbol with a fixed
 * price. call runs a handler through Connect and soapRequest, then checks the action, the status
 * and the symbol and price fields of the Body. The custom-header test calls SoapSupport directly.
 * The server is recreated for each test.
 */
package com.elridor.core.connection.soap;

import static com.elridor.core.connection.FakeExecutionContext.args;
import static com.elridor.core.connection.FakeExecutionContext.details;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elridor.core.connection.FakeExecutionContext;
import com.elridor.core.connection.support.SoapSupport;
import com.elridor.core.connection.support.WebServiceSupport;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.java.BaseModel;
import com.elridor.core.model.test.java.CustomHeaderImpl;
import com.elridor.core.testapi.IConnectionHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SOAP through its handlers as the container calls them: "webservice" (Connect), then
 * "soapRequest", which reads the WSDL, posts the envelope to its soap:address and stores the Body
 * and the status. The WSDL and the endpoint are served on loopback.
 */
public class SoapHandlersTest {

	/**
	 * The namespace of both the WSDL and the response element; the expected SOAPAction is this
	 * value followed directly by the operation name.
	 */
	private static final String TNS = "http://example.org/stock";

	private HttpServer server;
	private String baseUrl;
	/**
	 * One entry per key, so only the latest request's values remain.
	 */
	private final Map<String, String> received = new HashMap<String, String>();

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The WSDL is built on each request, so it always holds the current port from baseUrl.
		server.createContext("/stock.wsdl", exchange -> respond(exchange, "text/xml", wsdl()));
		server.createContext("/soap", exchange -> {
			// getFirst gives null for a missing header, which the no-authentication test asserts.
			received.put("SOAPAction", exchange.getRequestHeaders().getFirst("SOAPAction"));
			received.put("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
			received.put("X-Tenant", exchange.getRequestHeaders().getFirst("X-Tenant"));
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			received.put("body", request);
			// (?s) lets .* cross newlines; the greedy leading .* means the content of the last
			// tns:symbol is taken, which is ACME for the body sent here.
			String symbol = request.replaceAll("(?s).*<tns:symbol>(.*?)</tns:symbol>.*", "$1");
			// GetPriceResponse declares TNS as the default namespace, so its children symbol and
			// price are unprefixed.
			respond(exchange, "text/xml; charset=utf-8",
					"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
							+ "<GetPriceResponse xmlns=\"" + TNS + "\"><symbol>" + symbol + "</symbol><price>34.5</price></GetPriceResponse>"
							+ "</soap:Body></soap:Envelope>");
		});
		server.start();
		// Set after start because the port is only known then; wsdl() reads it at request time.
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void noAuthenticationRequestAndResponse() throws Exception {
		// No authenticationType and no password, so no Authorization header may arrive.
		call(new SoapNoAuthenticationHandler(), "soapservice:wsdlLocation=" + baseUrl + "/stock.wsdl", null);
		assertEquals(null, received.get("Authorization"));
	}

	@Test
	public void basicAuthenticationSendsCredentials() throws Exception {
		// user comes from the URL properties and the password from the details argument.
		call(new SoapBasicAuthenticationHandler(),
				"soapservice:wsdlLocation=" + baseUrl + "/stock.wsdl;authenticationType=BASIC_AUTHENTICATION;user=ann", "pw");
		assertEquals("Basic " + Base64.getEncoder().encodeToString("ann:pw".getBytes(StandardCharsets.UTF_8)),
				received.get("Authorization"));
	}

	@Test
	public void soapSupportRequestSendsTheConnectionCustomHeaders() throws Exception {
		FakeExecutionContext tec = new FakeExecutionContext();
		IConnectionDetails details = details("soap", "soapservice:wsdlLocation=" + baseUrl + "/stock.wsdl", null);
		CustomHeaderImpl header = new CustomHeaderImpl();
		header.setKey("X-Tenant");
		header.setValue("acme");
		// Custom headers travel as an additional parameter on the details, not in the URL string.
		details.addAdditionalParam(WebServiceSupport.CUSTOM_HEADERS_PARAM, Arrays.asList(header));
		// Connects through SoapSupport directly; no statusResultName is passed, so only the header
		// is checked.
		SoapServiceConnection connection = SoapSupport.performSoapServiceConnect(tec.context, details, args("resultName", "conn"));
		new SoapSupport().performSoapRequest(tec.context, "soapRequest", connection, details,
				args("operation", "GetPrice", "service", "StockService", "port", "StockPort",
						"requestBody", "<tns:GetPrice><tns:symbol>ACME</tns:symbol></tns:GetPrice>", "resultName", "price"), null);
		tec.assertNoSevere();
		assertEquals("acme", received.get("X-Tenant"));
	}

	@SuppressWarnings("unchecked")
	private void call(IConnectionHandler handler, String url, String password) {
		FakeExecutionContext tec = new FakeExecutionContext();
		IConnectionDetails details = details("soap", url, password);
		assertTrue(handler.accept("soapRequest", details));

		handler.perform(tec.context, "webservice", null, details, args("resultName", "conn"), null);
		// The Connect result is read back as the resource registered with the context, not from
		// perform's return value.
		SoapServiceConnection connection = tec.resource(SoapServiceConnection.class);
		handler.perform(tec.context, "soapRequest", connection, details,
				args("operation", "GetPrice", "service", "StockService", "port", "StockPort",
						"requestBody", "<tns:GetPrice><tns:symbol>ACME</tns:symbol></tns:GetPrice>",
						"resultName", "price", "statusResultName", "status"), null);
		tec.assertNoSevere();

		assertEquals(TNS + "GetPrice", received.get("SOAPAction"));
		assertTrue(received.get("body"), received.get("body").contains("<soap:Body>"));
		assertEquals(200, ((Map<String, Object>) tec.values.get("status")).get("StatusCode"));
		INamedValueListValue response = (INamedValueListValue) tec.values.get("price");
		// Children of the response element become named values of the stored result, and price
		// comes back as the string 34.5.
		assertEquals("ACME", BaseModel.getNamedValueAsString(response, "symbol", null));
		assertEquals("34.5", BaseModel.getNamedValueAsString(response, "price", null));
	}

	private String wsdl() {
		// Only service, port and soap:address are given; the port names tns:StockBinding, but no
		// binding element is defined.
		return "<?xml version=\"1.0\"?>\n"
				+ "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
				+ " xmlns:tns=\"" + TNS + "\" targetNamespace=\"" + TNS + "\" name=\"Stock\">"
				+ "<service name=\"StockService\"><port name=\"StockPort\" binding=\"tns:StockBinding\">"
				+ "<soap:address location=\"" + baseUrl + "/soap\"/></port></service></definitions>";
	}

	private static void respond(HttpExchange exchange, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// The status is always 200, and the length is taken from the encoded bytes.
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
