package com.elridor.core.connection.support;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.java.BaseModelSupport;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.proxy.ProxyFactory;
import com.elridor.core.testapi.exceptions.TestFailure;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

public class ConnectionSupport {
	
	public static final String XMLNS_SOAP_ENV = "http://www.w3.org/2001/12/soap-envelope";

	/**
	 * Gets the input stream for the given connection, and if necessary, wraps the input stream with a decoder based 
	 * on the content encoding returned by the connection.
	 * @param testLogger The logger for the current test run.  (For writing warnings about unsuported content encodings.)
	 * @param connection The connection to a URL.
	 * @return An input stream for the result returned by the connection.
	 * @throws IOException
	 */
	public static InputStream getDecodedInputStream(final Logger testLogger,
			                                        final HttpURLConnection connection) throws IOException {
	
		final InputStream inputStream;
		final String encoding = connection.getContentEncoding();
		if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
			inputStream = new GZIPInputStream(connection.getInputStream());
		} else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
			inputStream = new InflaterInputStream(connection.getInputStream(), new Inflater(true));
		} else {
			if (!StringUtils.isEmpty(encoding)) {
				testLogger.warning(new StringBuilder()
						.append("Unsupported content encoding returned - the result will contain the raw data as text., Encoding: ")
						.append(encoding)
						.toString());
			}
			inputStream = connection.getInputStream();
		}
		return inputStream;
	}
	
	/**
	 * Parses the given input stream as JSON and converts it into an object that can be used in tests.
	 * @param inputStream The input stream that contains JSON text.
	 * @param charset The character set to use when reading the stream.
	 * @return The converted object (or null if the stream could not be parsed).
	 */
	public static Object parseJson(final InputStream inputStream,
			                       final String charset) {	
		
		JsonElement jsElem = null;
		try {
			jsElem = new JsonParser().parse(new InputStreamReader(inputStream, charset == null ? "UTF-8" : charset));
		} catch (final JsonIOException | JsonSyntaxException | UnsupportedEncodingException exception) {
			return null;
		}
		
		return toTestObject(jsElem);
	}
	
	/**
	 * Creates an object that can be used in test assertions for the given JSON element.
	 * @param jsElem The JSON element that should be used to create a test result.
	 * @return Object that can be used in test assertions.
	 */
	public static Object toTestObject(final JsonElement jsElem) {
		
		if (jsElem.isJsonNull()) {
			return null;
		}
		
		if (jsElem.isJsonPrimitive()) {
			final JsonPrimitive jsPrim = (JsonPrimitive)jsElem;
			if (jsPrim.isNumber()) {
				return jsPrim.getAsBigDecimal();
			} else if (jsPrim.isBoolean()) {
				return jsPrim.getAsBoolean();
			} else {
				return jsPrim.getAsString();
			}
		}
		
		if (jsElem.isJsonArray()) {
			final JsonArray jsArray = (JsonArray)jsElem;
			final List<Object> list = new ArrayList<>();
			for (int i = 0; i < jsArray.size(); i++) {
				final JsonElement item = jsArray.get(i);
				list.add(toTestObject(item));
			}
			return list;
		}
		
		if (jsElem.isJsonObject()) {
			final JsonObject jsObject = (JsonObject)jsElem;
			final Map<String, Object> map = new HashMap<>();
			for (final Map.Entry<String, JsonElement> entry : jsObject.entrySet()) {
				map.put(entry.getKey(), toTestObject(entry.getValue()));
			}
			return map;
		}
		
		throw new TestError(FileSupport.class, "toTestObject", "invalidtype", "Unsupported JsonElement sub-type.  Class: {1}", 
				jsElem == null ? null : jsElem.getClass().getCanonicalName());
	}
	/**
	 * Gets the WSDL for the given URL.
	 * @param runtimeConfiguration The runtimeConfiguration for the current session.
	 * @param wsdlLocation The location of the WSDL.
	 * @param sessionId The session ID of the session to use (can be null).
	 * @param requestProperties Properties to set on the request (can be null or empty).
	 * @return The WSDL document (or null if the request could not be set up).
	 * @throws TestFailure If the WSDL response could not be read.
	 */
	public static Document getWsdl(final IRuntimeConfiguration runtimeConfiguration, final String wsdlLocation, final String sessionId, final Map<String, String> requestProperties) {
		
		final Logger testLogger = runtimeConfiguration.getTestLogger();
		final HttpURLConnection wsdlConnection;
		try {		
			final URL url = new URL(wsdlLocation);
			
			final Proxy proxy = ProxyFactory.getInstance().getProxy(runtimeConfiguration, wsdlLocation);
			if (proxy == null || proxy.address() == null) {
				wsdlConnection = (HttpURLConnection)url.openConnection();
			} else {
				wsdlConnection = (HttpURLConnection)url.openConnection(proxy);
			}
			wsdlConnection.setRequestMethod("GET");
			wsdlConnection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			if (sessionId != null) {
				wsdlConnection.setRequestProperty("Cookie", new StringBuilder().append("JSESSIONID=").append(sessionId).toString());
			}
			if (requestProperties != null) {
				for (final Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
					wsdlConnection.addRequestProperty(requestProperty.getKey(), requestProperty.getValue());
				}
			}
		} catch (final Exception ex) {
			testLogger.warning(new StringBuilder().append("Error reading WSDL.  Location: ").append(wsdlLocation).append(", Cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex)).toString());		
			return null;
		}
		
		InputStream responseStream = null;
		try {
			
			responseStream = getDecodedInputStream(testLogger, wsdlConnection);
			
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// The WSDL comes from a remote source, so external entities are not resolved.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			return dbf.newDocumentBuilder().parse(responseStream);                                  
					
		} catch (final Exception ex) {
			throw new TestFailure(new StringBuilder().append("The WSDL response could not be read.  Location: ").append(wsdlLocation).append(", Cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex)).toString());			
		} finally {
			if (responseStream != null) {
				try {
					responseStream.close();
				} catch (final IOException e) {
					testLogger.warning(new StringBuilder().append("Error closing WSDL response stream.  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
				}
			}
		}
	}

	
	/**
	 * Gets the string value of the argument with the given name.
	 * @param apiArguments Map of argument names to argument values.
	 * @param argumentName The name of the argument for which to get the value.
	 * @return The value (or null if the value is null).
	 */
	public static String getStringValue(final Map<String, IValue> apiArguments, final String argumentName) {
		final Object valueObj = apiArguments.get(argumentName);
		if (valueObj == null) {
			return null;
		} 
		if (valueObj instanceof String) {
			return (String)valueObj;
		}
		final IValue value = apiArguments.get(argumentName);
		return BaseModelSupport.getStringValue(value);
	}
	
	/**
	 * Gets the enum value of the argument with the given name.
	 * @param apiArguments Map of argument names to argument values.
	 * @param argumentName The name of the argument for which to get the value.
	 * 
	 * @return The value (or null if the value is null).
	 */
	public static <T extends Enum<T>> T getEnumValue(final Map<String, IValue> apiArguments, final String argumentName, final Class<T> enumClass) {
		final String valueString = ConnectionSupport.getStringValue(apiArguments, argumentName);
		if (valueString == null) {
			return null;
		}
		return Enum.valueOf(enumClass, valueString);
	}
	
	/**
	 * Get an integer value from the map with the given name.
	 * @param apiArguments Map of argument names to argument values.
	 * @param argumentName The name of the argument for which to get the value.
	 * @param defaultValue The default value in case the value is not specified.
	 * @return The value (or the default value if the specified value is null).
	 */
	public static int getIntValue(final Map<String, IValue> apiArguments, final String argumentName, final int defaultValue) {
		final IValue value = apiArguments.get(argumentName);
		return BaseModelSupport.getIntValue(value, defaultValue);
	}
	
	/**
	 * Utility method to read the result scope parameter from the argument map.
	 * @param apiArguments Map of argument names to argument values.
	 * @param paramName The name of the result scope parameter
	 * @param defaultValue The default value for the parameter if it was left blank.
	 * @return The value of the corresponding parameter.
	 */
	public static ValueScope getResultScopeValue(final Map<String, IValue> apiArguments, final String paramName, final ValueScope defaultValue) {
		final String resultScopeString = getStringValue(apiArguments, paramName);
		if (StringUtils.isEmpty(resultScopeString)) {
			return defaultValue;
		}
		return ValueScope.valueOf(resultScopeString);	
	}
	
	/**
	 * Get a boolean value from the map with the given name.
	 * @param apiArguments Map of argument names to argument values.
	 * @param argumentName The name of the argument for which to get the value.
	 * @param defaultValue The default value in case the value is not specified.
	 * @return The value (or the default value if the specified value is null).
	 */
	public static boolean getBooleanValue(final Map<String, IValue>  apiArguments, final String argumentName, final boolean defaultValue) {
		final Object value = apiArguments.get(argumentName);
		if (value instanceof Boolean) {
			return (Boolean)value;
		}
		if(!(value instanceof IPrimitiveValue)) {
			return defaultValue;
		}
		final IPrimitiveValue portableValue = (IPrimitiveValue)value;
		if(portableValue.getValue() == null) {
			return defaultValue;
		}
		if(portableValue.getValue() instanceof Boolean) {
			return (Boolean)portableValue.getValue();
		}
		return Boolean.parseBoolean(portableValue.getValue().toString());
	}
	
	/**
	 * Utility method to read the result scope parameter from the argument map.
	 * @param apiArguments Map of argument names to argument values.
	 * @return The value of the corresponding parameter.
	 */
	public static ValueScope getResultScopeValue(final Map<String, IValue> apiArguments) {
		return getResultScopeValue(apiArguments, "resultScope", ValueScope.Test);
	}
	
	/**
	 * Extract the character set from the given string value
	 * @param contentType The case sensitive string value which contains the character set definition
	 * @return The value of the corresponding character set.
	 */
	public static String getCharSet(final String contentType){
		String charset = null;
		if (!StringUtils.isEmpty(contentType)) {
			final String[] splitContentType = contentType.split(";");
			for (final String content : splitContentType) {
				if(content.contains("charset")) {
					charset =  content.substring(content.indexOf("=") + 1);
					break;
				}
			}
		}
		return charset;
	}
	
	
}
