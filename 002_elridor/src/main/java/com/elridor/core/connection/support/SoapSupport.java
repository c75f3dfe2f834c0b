/*
 * Connects to SOAP services and sends requests to them during test execution.
 * performSoapServiceConnect creates a connection state, wraps it in a SoapServiceConnection,
 * registers that with the test context and stores the state under the requested result name.
 * performSoapRequest then runs one call in order: parseWsdlDoc fetches and parses the WSDL,
 * buildSoapRequest builds the request text, buildSoapUrlString finds the endpoint address in the
 * WSDL, performHttpConnect posts the text, and readHttpConnectResponse turns the response Body
 * into a value and stores it, with an HTTP status map, in the context. A WSDL that cannot be
 * loaded surfaces as null and is turned into a TestFailure by performSoapRequest, while send and
 * read failures throw TestFailure directly.
 */
package com.elridor.core.connection.support;

import com.elridor.core.connection.soap.SoapServiceConnection;
import com.elridor.core.connection.soap.SoapServiceUrl;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.LoggingSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.XmlSupport;
import com.elridor.core.support.proxy.ProxyFactory;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.exceptions.TestFailure;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The only fields are constants, so instances hold no state between requests.
 */
public class SoapSupport {

    public static final String NAME = "soapservice";

    /**
     * WSDL 1.1 namespace, used to find service and port elements by namespace rather than by
     * prefix.
     */
    public final static String XMLNS_WSDL = "http://schemas.xmlsoap.org/wsdl/";
    /**
     * WSDL SOAP binding namespace, used to find the soap:address element that carries the endpoint
     * location.
     */
    public final static String XMLNS_SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";
    /**
     * SOAP 1.1 envelope namespace, used to find the Body element in the response.
     */
    public final static String XMLNS_SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * The state starts as Opening and is set to Open once the SoapServiceConnection constructor
     * returns. The info record is opened as a parent record and closed just before the return, so
     * it brackets the steps in between.
     */
    public static SoapServiceConnection performSoapServiceConnect(ITestExecutionContext testExecutionContext,
            IConnectionDetails connectionDetails, Map<String, IValue> apiArguments) {
        IConnectionState connectionState = testExecutionContext.createConnectionState(
                connectionDetails, "SoapConnection", IConnectionState.ConnectionStatus.Opening, "Opening connection", null, null);
        long connectLogSeq = LoggingSupport.info(testExecutionContext, "Opening Soap connection  Connection name: " +
                connectionState.getConnectionDetails().getName());
        testExecutionContext.openParentLogRecord(connectLogSeq);
        String resultName = ConnectionSupport.getStringValue(apiArguments, "resultName");
        // An empty "resultScope" argument selects ValueScope.Test.
        com.elridor.core.model.base.api.ValueScope resultScope = getValueScopeValue(apiArguments, "resultScope", com.elridor.core.model.base.api.ValueScope.Test);
        connectionState.setVariableName(resultName);
        connectionState.setValueScope(resultScope);
        SoapServiceConnection soapServiceConnection =  new SoapServiceConnection(testExecutionContext, resultName, connectionDetails, connectionState);
        connectionState.setStatus(IConnectionState.ConnectionStatus.Open, "Open");
        // The connection object is registered and then referenced with the context, while the
        // value stored under resultName is the connection state, not the connection.
        testExecutionContext.registerManagedResource(soapServiceConnection);
        testExecutionContext.setValue(resultName, connectionState, resultScope);
        testExecutionContext.referenceManagedResource(soapServiceConnection);
        connectionState.setVariableName(resultName);
        connectionState.setValueScope(resultScope);
        // The state is stored even when resultName is empty; only this log update depends on a
        // name being given.
        if (!StringUtils.isEmpty(resultName)) {
            LoggingSupport.update(testExecutionContext, connectLogSeq, "  Connection name: " +
                    connectionState.getConnectionDetails().getName() + ", ResultName: " + resultName + ", resultScope: " + resultScope);
        }
        testExecutionContext.closeParentLogRecord(connectLogSeq);
        return soapServiceConnection;
    }

    /**
     * Reads the "resultScope" argument; when its string is null or empty defaultValue is returned,
     * otherwise the text goes through Enum.valueOf, so it must equal a constant name exactly, case
     * included, or IllegalArgumentException is thrown.
     */
    private static com.elridor.core.model.base.api.ValueScope getValueScopeValue(Map<String, IValue> apiArguments, String key,
            com.elridor.core.model.base.api.ValueScope defaultValue) {
        String resultScopeString = ConnectionSupport.getStringValue(apiArguments, "resultScope");
        if(StringUtils.isEmpty(resultScopeString)) return defaultValue;
        else return com.elridor.core.model.base.api.ValueScope.valueOf(resultScopeString);
    }

    /**
     * The response is not returned: readHttpConnectResponse stores it in the test context, and
     * this method always returns null.
     */
    public Object performSoapRequest(ITestExecutionContext testExecutionContext, String operation,
            IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails,
            Map<String, IValue> apiArguments, Map<String, Object> additionalParameters) {
        // The "operation" argument becomes the SOAPAction header value in performHttpConnect.
        String operationName = ConnectionSupport.getStringValue(apiArguments, "operation");
        java.util.logging.Logger testLogger = testExecutionContext.getTestLogger();
        org.w3c.dom.Document wsdlDoc = parseWsdlDoc(testExecutionContext, connectionDetails, apiArguments, runtimeConnection);
        // Null covers a missing runtime connection, a WSDL that could not be fetched and one that
        // could not be parsed; the last two have already been logged as severe.
        if (wsdlDoc == null) {
            throw new TestFailure("The WSDL could not be loaded.");
        }
        StringBuilder requestBuilder = buildSoapRequest(apiArguments, wsdlDoc, testExecutionContext);
        // The logged copy has < and > replaced by &lt; and &gt;. The payload that is sent is not
        // changed.
        testLogger.info("SOAP payload: " + requestBuilder.toString().replace("<", "&lt;").replace(">", "&gt;"));
        // Null when no service, port or soap:address in the WSDL matches the arguments.
        String soapUrlString = buildSoapUrlString(testLogger, wsdlDoc, apiArguments);
        HttpURLConnection connection = performHttpConnect(soapUrlString, operationName, testExecutionContext, requestBuilder, connectionDetails);
        readHttpConnectResponse(connection, testExecutionContext, apiArguments, soapUrlString);
        return null;

    }

    /**
     * Fetches and parses the WSDL, either from the connection's URL or from the "wsdlLocation" argument.
     * Returns null when there is no connection, the WSDL cannot be fetched or it cannot be parsed.
     */
    public static Document parseWsdlDoc(ITestExecutionContext testExecutionContext, IConnectionDetails connectionDetails,
            Map<String, IValue> apiArguments, IRuntimeConnection runtimeConnection) {
        java.util.logging.Logger testLogger = testExecutionContext.getTestLogger();
        // The runtime connection must be a SoapServiceConnection or null; any other type throws
        // ClassCastException. Only its presence is checked, and the URL comes from
        // connectionDetails.
        SoapServiceConnection soapServiceConnection = (SoapServiceConnection) runtimeConnection;
        if (soapServiceConnection == null) {
            return null;
        }

        // The default WSDL location is derived from the connection's URL string and secure
        // properties.
        SoapServiceUrl soapServiceUrl = new SoapServiceUrl(connectionDetails.getUrlString(),
                connectionDetails.getSecureProperties());
        String overrideWsdlLocation = ConnectionSupport.getStringValue(apiArguments, "wsdlLocation");
        String wsdlLocation = soapServiceUrl.getWsdlLocation();

        byte[] wsdlBytes;
        // A non-empty "wsdlLocation" argument takes precedence over the connection's location. The
        // log messages below name the connection's location in both cases.
        if (StringUtils.isEmpty(overrideWsdlLocation)) {
            wsdlBytes = testExecutionContext.fetchUrlContents(wsdlLocation);
        } else {
            wsdlBytes = testExecutionContext.fetchUrlContents(overrideWsdlLocation);
        }

        // Null contents are treated as a WSDL that was not found.
        if (wsdlBytes == null) {
            testLogger.severe("The WSDL was not found.  Location: " + wsdlLocation);
            return null;
        }

        String serviceName = ConnectionSupport.getStringValue(apiArguments, "service");
        String portName = ConnectionSupport.getStringValue(apiArguments, "port");
        String operationName = ConnectionSupport.getStringValue(apiArguments, "operation");

        String tnsPrefix = ConnectionSupport.getStringValue(apiArguments, "tnsPrefix");
        if (StringUtils.isEmpty(tnsPrefix)) {
            tnsPrefix = "tns";
        }

        // Service, port and operation are read here only for this log line; buildSoapUrlString and
        // performSoapRequest read the same arguments again.
        testLogger.info("Submitting Web Service request.  WSDL: " + wsdlLocation + ", Service: " + serviceName + ", Port: " + portName+
                ", Operation: " + operationName);

        org.w3c.dom.Document wsdlDoc;
        // Any Throwable from parsing, Errors included, is logged and turned into null, so callers
        // see the same result as for a missing WSDL.
        try {
            wsdlDoc = XmlSupport.parse(wsdlBytes, true);
        } catch (Throwable t) {
            testLogger.severe("Error parsing WSDL.  Path: " + wsdlLocation + ", cause: " + MessageSupport.getExceptionClassesAndMessages(t));
            return null;
        }

        return wsdlDoc;
    }

    /**
     * Builds the SOAP request text around the "requestBody" argument, optionally wrapped in an envelope
     * declaring the WSDL's target namespace.
     */
    public static StringBuilder buildSoapRequest(Map<String, IValue> apiArguments, Document wsdlDoc,
            ITestExecutionContext testExecutionContext) {
        org.w3c.dom.Element definitionsElem = wsdlDoc.getDocumentElement();
        // getAttribute returns an empty string when the root element has no targetNamespace, and
        // that empty value is written into the namespace declaration below.
        String tns = definitionsElem.getAttribute("targetNamespace");

        // The envelope is added unless "appendEnvelope" is explicitly false.
        boolean appendEnvelope = ConnectionSupport.getBooleanValue(apiArguments, "appendEnvelope", true);
        String tnsPrefix = ConnectionSupport.getStringValue(apiArguments, "tnsPrefix");
        if (StringUtils.isEmpty(tnsPrefix)) {
            tnsPrefix = "tns";
        }


        StringBuilder requestBuilder = new StringBuilder();
        java.util.logging.Logger testLogger = testExecutionContext.getTestLogger();

        // With tnsPrefix "tns" and targetNamespace "urn:x", the envelope declares
        // xmlns:tns="urn:x" and a Header holding empty tns:CallOptions and tns:SessionHeader
        // elements.
        if (appendEnvelope) {
            requestBuilder.append("<?xml version=\"1.0\"?>\n");
            requestBuilder.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\n");
            requestBuilder.append("  soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\"\n");
            requestBuilder.append("  xmlns:").append(tnsPrefix).append("=\"").append(tns).append("\">\n");
            requestBuilder.append("<soap:Header>\n");
            requestBuilder.append("<").append(tnsPrefix).append(":CallOptions>\n");
            requestBuilder.append("</").append(tnsPrefix).append(":CallOptions>\n");
            requestBuilder.append("<").append(tnsPrefix).append(":SessionHeader>\n");
            requestBuilder.append("</").append(tnsPrefix).append(":SessionHeader>\n");
            requestBuilder.append("</soap:Header>\n");
        }
        // The Body is written in both modes; with appendEnvelope false the text starts at
        // <soap:Body>, with no XML declaration or envelope around it.
        requestBuilder.append("<soap:Body>\n");
        // The request body is inserted verbatim, without escaping, so the argument must already be
        // an XML fragment.
        requestBuilder.append(ConnectionSupport.getStringValue(apiArguments, "requestBody"));
        requestBuilder.append("\n</soap:Body>\n");
        if (appendEnvelope) {
            requestBuilder.append("</soap:Envelope>");
        }
        testLogger.info("SOAP payload: " + requestBuilder.toString().replace("<", "&lt;").replace(">", "&gt;"));
        return requestBuilder;
    }

    /**
     * Returns the location of the first SOAP address of the first matching service and port in the WSDL,
     * or null if there is none.
     */
    public static String buildSoapUrlString(java.util.logging.Logger testLogger, Document wsdlDoc,
            Map<String, IValue> apiArguments) {
        org.w3c.dom.Element definitionsElem = wsdlDoc.getDocumentElement();
        String soapUrlString = null;
        org.w3c.dom.NodeList serviceNl = definitionsElem.getElementsByTagNameNS(XMLNS_WSDL, "service");
        String serviceName = ConnectionSupport.getStringValue(apiArguments, "service");
        String portName = ConnectionSupport.getStringValue(apiArguments, "port");
        // A null service or port argument matches any name. Searches use getElementsByTagNameNS,
        // so they match descendants at any depth. The loop conditions stop at the first matching
        // port that has an address; a matching port without a soap:address lets the search go on.
        // For example, with no service given and port "A" present only in the second service, the
        // second service's address is returned.
        for (int s = 0; s < serviceNl.getLength()  && soapUrlString == null; s++) {
            org.w3c.dom.Element serviceElem = (org.w3c.dom.Element)serviceNl.item(s);
            if (serviceName == null || serviceName.equals(serviceElem.getAttribute("name"))) {
                org.w3c.dom.NodeList portNl = serviceElem.getElementsByTagNameNS(XMLNS_WSDL, "port");
                for (int p = 0; p < portNl.getLength() && soapUrlString == null; p++) {
                    org.w3c.dom.Element portElem = (org.w3c.dom.Element)portNl.item(p);
                    if (portName == null || portName.equals(portElem.getAttribute("name"))) {
                        org.w3c.dom.NodeList addressNl = portElem.getElementsByTagNameNS(XMLNS_SOAP, "address");
                        // Only the first address of a port is read. A location attribute that is
                        // absent yields an empty string, which is non-null and still ends the
                        // search.
                        for (int a = 0; a < addressNl.getLength(); a++) {
                            org.w3c.dom.Element addressElem = (org.w3c.dom.Element)addressNl.item(a);
                            soapUrlString = addressElem.getAttribute("location");
                            break;
                        }
                    }
                }
            }
        }
        return soapUrlString;
    }

    /**
     * Opens the connection and writes the whole request, but does not read the response;
     * readHttpConnectResponse does that with the returned connection. Every checked failure in
     * either phase becomes a TestFailure that names the address.
     */
    private HttpURLConnection performHttpConnect(String soapUrlString,
            String operationName, ITestExecutionContext testExecutionContext, StringBuilder requestBuilder,
            IConnectionDetails connectionDetails) {
        HttpURLConnection connection = null;
        java.util.logging.Logger testLogger = testExecutionContext.getTestLogger();
        OutputStreamWriter requestWriter;
        try {
            URL url = new URL(soapUrlString);
            // A proxy is used only when the factory returns one with an address; a DIRECT proxy
            // has a null address, so that case falls back to the plain openConnection call.
            Proxy proxy = ProxyFactory.getInstance().getProxy(testExecutionContext, soapUrlString);
            // The cast requires an http or https URL; any other scheme throws ClassCastException,
            // which none of the catch clauses below handles.
            connection = ((proxy != null && proxy.address() != null) ? (HttpURLConnection) url.openConnection(proxy) : (HttpURLConnection) url.openConnection());
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            MessageFactory messageFactory = MessageFactory.newInstance();
            SOAPMessage soapMessage = messageFactory.createMessage();
            MimeHeaders headers = soapMessage.getMimeHeaders();
            headers.addHeader("SOAPAction", operationName);
            // The SOAPAction HTTP header is set from the operation argument as given.
            connection.setRequestProperty("SOAPAction", operationName);
            // Custom headers from the connection details are applied after the fixed Content-Type
            // and SOAPAction headers.
            WebServiceSupport.setConnectionCustomHeaders(connection, connectionDetails);
            requestWriter = null;
        } catch (MalformedURLException ex) {
            throw new TestFailure("The address is invalid.  Address: " + soapUrlString + ", Reason: "
                    + ex.getLocalizedMessage());
        } catch (IOException ex) {
            throw new TestFailure("The address could not be opened.  Address: " + soapUrlString + ", Reason: "
                    + ex.getLocalizedMessage());
        } catch (SOAPException ex) {
            throw new TestFailure("Unable to get message factory  Address: " + soapUrlString + ", Reason: "
                    + ex.getLocalizedMessage());
        }

        try {
            testLogger.info("Sending payload.  Length: " + requestBuilder.length());
            // setDoOutput must be true before getOutputStream is called, otherwise
            // HttpURLConnection rejects the write. The payload is encoded as UTF-8 to match the
            // declared charset.
            connection.setDoOutput(true);
            requestWriter = new OutputStreamWriter(connection.getOutputStream(), FileSupport.UTF8);
            requestWriter.write(requestBuilder.toString());
            requestWriter.flush();
        } catch (Exception ex) {
            throw new TestFailure("The data could not be sent.  Address: " + soapUrlString + ", Cause: "
                    + MessageSupport.getExceptionClassesAndMessages(ex));
        }
        return connection;
    }

    /**
     * Turns each element child of the first SOAP Body into a value: none gives null, one gives
     * that value, and several give a list. For example, a Body holding <a/> and <b/> yields a list
     * of two values. The result and a status map are then stored under their names in the same
     * scope.
     */
    public static void readHttpConnectResponse(HttpURLConnection connection, ITestExecutionContext testExecutionContext,
            Map<String, IValue> apiArguments, String soapUrlString) {
        IValue result = null;
        InputStream responseStream = null;

        // Read the response.
        java.util.logging.Logger testLogger = testExecutionContext.getTestLogger();
        String resultName = ConnectionSupport.getStringValue(apiArguments, "resultName");
        String statusResultName = ConnectionSupport.getStringValue(apiArguments, "statusResultName");
        com.elridor.core.model.base.api.ValueScope resultScope = ConnectionSupport.getResultScopeValue(apiArguments);

        try {
            String contentType = connection.getContentType();
            String encoding = connection.getContentEncoding();
            testLogger.info("Reading response.  Content Type: " + contentType + ", Encoding: " + encoding);
            responseStream = ConnectionSupport.getDecodedInputStream(testLogger, connection);
            org.w3c.dom.Document responseDoc = XmlSupport.parse(responseStream, true);
            org.w3c.dom.NodeList bodyNl = responseDoc.getElementsByTagNameNS(XMLNS_SOAP_ENV, "Body");
            // A response without a Body is logged and ends the method early: neither the result
            // nor the status is stored, though the finally block still closes the stream.
            if (bodyNl.getLength() == 0) {
                testLogger.severe("The response did not contain the expected Body element.");
                return;
            } else {
                org.w3c.dom.Element bodyElem = (org.w3c.dom.Element)bodyNl.item(0);
                List<IValue> values = new ArrayList<IValue>();
                org.w3c.dom.NodeList childNl = bodyElem.getChildNodes();
                for (int c = 0; c < childNl.getLength(); c++) {
                    org.w3c.dom.Node childNode = childNl.item(c);
                    // Text and whitespace nodes between elements are skipped, and elements that
                    // toProvarValue converts to null are dropped.
                    if (childNode instanceof org.w3c.dom.Element) {
                        org.w3c.dom.Element childElem = (org.w3c.dom.Element)childNode;
                        IValue childValue = XmlSupport.toProvarValue(childElem);
                        if (childValue != null) {
                            values.add(childValue);
                        }
                    }

                }
                if (values.isEmpty()) {
                    result = null;
                } else if (values.size() == 1) {
                    result = values.get(0);
                } else {
                    result = ValueFactory.makeValueListValue(values);
                }
            }
        } catch (Exception ex) {
            String responseMessage = null;
            try {
                responseMessage = FileSupport.readStreamAsString(connection.getErrorStream(), null);
            } catch (Exception ex2) {
                // Ignore, throw standard error
            }
            throw new TestFailure("The response could not be read.  Address: " + soapUrlString + ", Reason: "
                    + ex.getLocalizedMessage() + ", Error: " + responseMessage);
        } finally {
            // Close errors are ignored so they cannot replace the result or the TestFailure
            // already being thrown.
            try {
                if (responseStream != null) {
                    responseStream.close();
                }
            } catch (Exception ex) {
                // Ignore
            }
        }

        Map<String, Object> responseValues = null;
        if (connection != null) {
            // The status map is collected after the body has been handled; getResponseValues never
            // throws.
            responseValues = getResponseValues(connection, testLogger);
        }

        // A null result, from a Body with no element children, is still stored when a name is
        // given.
        if (!StringUtils.isEmpty(resultName)) {
            testExecutionContext.setValue(resultName, result, resultScope);
            testLogger.info("Web Response stored successfully.  Name: " + resultName);
        } else {
            testLogger.info("Result not stored because no responseName was given.");
        }

        // The status map is stored in the same scope as the result.
        if (!StringUtils.isEmpty(statusResultName)) {
            testExecutionContext.setValue(statusResultName, responseValues, resultScope);
            testLogger.info("Web Response Status stored successfully.  Name: " + statusResultName);
        } else {
            testLogger.info("Result not stored because no responseStatus Name  was given.");
        }
    }

    /**
     * Builds a map with "StatusCode" (the boxed response code) and "ResponseMessage". If
     * getResponseCode throws, the map is empty; if only getResponseMessage throws, it holds just
     * "StatusCode".
     */
    private static Map<String, Object> getResponseValues(HttpURLConnection connection,
            java.util.logging.Logger testlogger) {
        Map<String, Object> map = new HashMap<>();
        try {
            map.put("StatusCode", connection.getResponseCode());
            map.put("ResponseMessage", connection.getResponseMessage());
        } catch (Exception ex) {
            testlogger.warning("Unable to get the StatusCode and ResponseMessage");
        }
        return map;
    }
}
