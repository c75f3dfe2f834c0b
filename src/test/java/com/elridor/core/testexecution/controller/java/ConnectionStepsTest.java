/*
 * Runs steps that reach services on this machine through the controller and the container JVM.
 * These are a database on the local default port, HttpServer instances bound to the loopback
 * address, and the shared GreenMail server set up by ControllerRun. Tests that need a connection
 * pass a name-to-details map through ControllerRun.connections, so the container can resolve the
 * connection name a step gives. Each HTTP test starts its server before the run and stops it in
 * finally, so a failing assertion still frees the port.
 */
package com.elridor.core.testexecution.controller.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.java.RestTargetValueImpl;
import com.elridor.core.model.base.java.ValueFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Steps that work through a connection, run through the controller and the container JVM against
 * services on this machine.
 */
public class ConnectionStepsTest {

	/**
	 * The query returns 42 and a decimal with two places. Expecting "0.80" rather than "0.8"
	 * checks that the stored value keeps the column's scale. Rows are indexed from 1 and read by
	 * column name.
	 */
	@Test
	public void dbStepsQueryMariaDb() throws Exception {
		Map<String, IConnectionDetails> connections = new HashMap<String, IConnectionDetails>();
		// The map key must equal the connectionName the DbConnect step gives. DbConnect then
		// stores its open connection as "db", which is what SqlQuery names in dbConnectionName.
		connections.put("MariaDB", ControllerRun.connection("MariaDB", "jdbc:mysql://127.0.0.1:3306/test?user=root"));
		ControllerRun run = new ControllerRun(ControllerRun.connections(connections));
		run.assertPasses(ControllerRun.testCase("Db.testcase",
				run.step("db.DbConnect", "connectionName", "MariaDB", "resultName", "db", "ifAlreadyOpen", "Reuse",
						"autoCommit", "true"),
				run.step("db.SqlQuery", "dbConnectionName", "db", "query", "select 6 * 7 as answer, cast(0.80 as decimal(8,2)) as price",
						"resultName", "rows"),
				run.assertEq("42", "{rows[1].answer}"),
				run.assertEq("0.80", "{rows[1].price}")));
	}

	@Test
	public void httpRequestStoresTheResponseOfALoopbackServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back later through
		// getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/greeting", exchange -> {
			// The body echoes the request method, so "Hello GET" shows which method the step sent.
			byte[] body = ("Hello " + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			// A fixed length is sent with the headers before any body is written, and it must
			// equal the number of bytes written.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			ControllerRun run = new ControllerRun(null);
			String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/greeting";
			run.assertPasses(ControllerRun.testCase("Http.testcase",
					run.step("web.HttpRequest", "address", address, "requestType", "Get", "resultName", "response"),
					run.assertEq("Hello GET", "{response}")));
		} finally {
			// A delay of 0 stops the server at once without waiting for open exchanges.
			server.stop(0);
		}
	}

	/**
	 * With resultFormat Text, the step stores the response body as plain text.
	 */
	@Test
	public void httpRequestStoresATextResponseWhenTextIsAsked() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/greeting", exchange -> respond(exchange, "text/plain", "Hello text"));
		server.start();
		try {
			ControllerRun run = new ControllerRun(null);
			String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/greeting";
			run.assertPasses(ControllerRun.testCase("HttpText.testcase",
					run.step("web.HttpRequest", "address", address, "requestType", "Get", "resultFormat", "Text",
							"resultName", "response"),
					run.assertEq("Hello text", "{response}")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void webConnectAndRestRequestCallALoopbackService() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The "/api/" context takes every path under it. It echoes the method and path as JSON, so
		// the step can read them back as the fields response.method and response.path.
		server.createContext("/api/", exchange -> {
			byte[] body = ("{\"method\":\"" + exchange.getRequestMethod() + "\",\"path\":\""
					+ exchange.getRequestURI().getPath() + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Map<String, IConnectionDetails> connections = new HashMap<String, IConnectionDetails>();
			// The connection URL carries the server's chosen port and asks for no authentication.
			connections.put("Service", ControllerRun.connection("Service", "restservice:url=http://127.0.0.1:"
					+ server.getAddress().getPort() + ";authenticationType=NO_AUTHENTICATION"));
			ControllerRun run = new ControllerRun(ControllerRun.connections(connections));
			// The expected path /api/items shows that the request went to the restResourceUrl
			// argument, not to the resourceUrl inside the target value. The status step result
			// exposes the HTTP code as StatusCode.
			run.assertPasses(ControllerRun.testCase("Rest.testcase",
					run.step("restservice.WebConnect", "connectionName", "Service", "resultName", "service"),
					run.step("restservice.RestRequest", "connectionName", "service", "targetValue",
							new RestTargetValueImpl("rest:untyped?resourceUrl=/items&method=POST&bodyStyle=JSON"),
							"restResourceUrl", "/api/items", "resultName", "response",
							"statusResultName", "status"),
					run.assertEq("POST", "{response.method}"),
					run.assertEq("/api/items", "{response.path}"),
					run.assertEq("200", "{status.StatusCode}")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void soapRequestCallsALoopbackService() throws Exception {
		String tns = "http://example.com/stock/";
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// getAddress() already holds the bound port before start(), so the SOAP address inside the
		// WSDL can point back at this server.
		String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		// The WSDL names the StockService service with a StockPort port whose address is /soap on
		// this server. The step's service and port arguments select that endpoint.
		String wsdl = "<?xml version=\"1.0\"?>\n<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\""
				+ " xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:tns=\"" + tns + "\" targetNamespace=\""
				+ tns + "\" name=\"Stock\"><service name=\"StockService\"><port name=\"StockPort\" binding=\"tns:StockBinding\">"
				+ "<soap:address location=\"" + baseUrl + "/soap\"/></port></service></definitions>";
		server.createContext("/stock.wsdl", exchange -> respond(exchange, "text/xml", wsdl));
		server.createContext("/soap", exchange -> {
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// (?s) lets "." span line breaks, so the symbol is found anywhere in the envelope. If
			// the tag is missing, replaceAll leaves the whole request text in place.
			String symbol = request.replaceAll("(?s).*<tns:symbol>(.*?)</tns:symbol>.*", "$1");
			// The response echoes the symbol, so the ACME check shows that the request body
			// reached the service.
			respond(exchange, "text/xml; charset=utf-8",
					"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GetPriceResponse xmlns=\""
							+ tns + "\"><symbol>" + symbol + "</symbol><price>34.5</price></GetPriceResponse></soap:Body></soap:Envelope>");
		});
		server.start();
		try {
			Map<String, IConnectionDetails> connections = new HashMap<String, IConnectionDetails>();
			// The connection reads its WSDL from this loopback server.
			connections.put("Stock", ControllerRun.connection("Stock", "soapservice:wsdlLocation=" + baseUrl + "/stock.wsdl"));
			ControllerRun run = new ControllerRun(ControllerRun.connections(connections));
			run.assertPasses(ControllerRun.testCase("Soap.testcase",
					run.step("restservice.WebConnect", "connectionName", "Stock", "resultName", "stock"),
					run.step("restservice.SoapRequest", "connectionName", "stock", "service", "StockService", "port",
							"StockPort", "operation", "GetPrice", "tnsPrefix", "tns", "requestBody",
							"<tns:GetPrice><tns:symbol>ACME</tns:symbol></tns:GetPrice>", "resultName", "price",
							"statusResultName", "status"),
					run.assertEq("ACME", "{price.symbol}"),
					run.assertEq("34.5", "{price.price}")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void subscribeAndSendMessageUseAMailServer() throws Exception {
		// Creates a mailbox account on the shared GreenMail server with the same login and
		// password the connection uses.
		ControllerRun.greenMail().setUser("ann@example.org", "ann@example.org", "pw");
		Map<String, IConnectionDetails> connections = new HashMap<String, IConnectionDetails>();
		IConnectionDetails mail = ControllerRun.connection("Mail", "google:user=ann@example.org;authenticationType=PASSWORD");
		// The password goes into the connection's secure properties, not into its URL.
		mail.getSecureProperties().put("password", "pw");
		connections.put("Mail", mail);
		ControllerRun run = new ControllerRun(ControllerRun.connections(connections));
		// The subscription to INBOX is opened before the message is sent through the same
		// connection.
		run.assertPasses(ControllerRun.testCase("Mail.testcase",
				run.step("messaging.Subscribe", "sourceConnectionName", "Mail", "folder", "INBOX", "resultName", "inbox"),
				run.step("messaging.SendMessage", "destinationConnectionName", "Mail", "to", "ann@example.org",
						"subject", "Build 7", "body", "All green", "payloadFormat", "Text")));
		// Waits up to 5000 ms for one message. Index 0 is this test's message only if nothing else
		// in this JVM has sent mail to the shared server.
		assertTrue(ControllerRun.greenMail().waitForIncomingEmail(5000, 1));
		assertEquals("Build 7", ControllerRun.greenMail().getReceivedMessages()[0].getSubject());
	}

	@Test
	public void httpRequestSendsAPatchRequest() throws Exception {
		// The handler reports an X-HTTP-Method-Override header when one is present and the real
		// method otherwise. So "Hello PATCH" passes whether the step sends PATCH directly or
		// through that header.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/greeting", exchange -> {
			String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			respond(exchange, "text/plain", "Hello " + (override != null ? override : exchange.getRequestMethod()));
		});
		server.start();
		try {
			ControllerRun run = new ControllerRun(null);
			String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/greeting";
			run.assertPasses(ControllerRun.testCase("HttpPatch.testcase",
					run.step("web.HttpRequest", "address", address, "requestType", "Patch", "data", "name=ann",
							"resultName", "response"),
					run.assertEq("Hello PATCH", "{response}")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void httpRequestSendsTheAdditionalCookies() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/greeting", exchange -> respond(exchange, "text/plain",
				"Cookies " + exchange.getRequestHeaders().getFirst("Cookie")));
		server.start();
		try {
			// Each cookie is a named list with "cookieName" and "value" fields, here a=a1 and
			// b=b1.
			List<IValue> cookies = new ArrayList<IValue>();
			for (String name : new String[] { "a", "b" }) {
				cookies.add(ValueFactory.makeNamedValueListValue(Arrays.asList(
						ValueFactory.makeNamedValue("cookieName", ValueFactory.makeValue(name)),
						ValueFactory.makeNamedValue("value", ValueFactory.makeValue(name + "1"))), -1, -1));
			}
			ControllerRun run = new ControllerRun(null);
			String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/greeting";
			// The server echoes the Cookie header, so the expected text fixes both the order of
			// the cookies and the "; " separator. Without that header, getFirst returns null and
			// the body reads "Cookies null".
			run.assertPasses(ControllerRun.testCase("HttpCookies.testcase",
					run.step("web.HttpRequest", "address", address, "requestType", "Get", "requestCookies",
							ValueFactory.makeValueListValue(cookies), "resultName", "response"),
					run.assertEq("Cookies a=a1; b=b1", "{response}")));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Sends a complete 200 response with the given type and UTF-8 body. set() replaces any
	 * Content-Type already on the exchange.
	 */
	private static void respond(HttpExchange exchange, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
