/*
 * Reads the contents of a file or URL into a test variable. The execution context fetches the raw
 * bytes. The bytes are then stored as they are, or as a Base64 string, decoded text, or parsed
 * content, depending on storeAs. The logged summary shows the length and, for string-like results,
 * a value preview cut at 100 characters. If the fetch returns nothing, or parsing fails, the
 * method only logs a severe message and stores no variable.
 */
package com.elridor.plugins.bundled.apis.io;

import com.elridor.core.content.ContentSupport;
import com.elridor.core.model.base.api.IMimeContent;
import com.elridor.core.model.base.api.ValueFormat;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;
import com.elridor.core.testapi.annotations.TestApiParameterGroups;
import com.elridor.core.testapi.annotations.TestApiResultName;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;
import com.elridor.core.testapi.annotations.UrlType;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

@TestApi(
		title = "Read",
		summary = "Reads the contents of a file or URL and stores it in a variable.",
		remarks = "",
		defaultApiGroups = {
			"Utility"
		},
		apiCallTitleExpression = "Read: {urlString}=>{resultName}"
)
@TestApiParameterGroups (
	parameterGroups = {
		@TestApiParameterGroup(groupName="source", title="Source"),
		@TestApiParameterGroup(groupName = "format", title="Format"),
		@TestApiParameterGroup(groupName="result", title="Result")
	}
)
public class Read {
	public static enum ContentFormat {
		Text,
		Binary
	}
	// Each constant carries the Charset it maps to. Default carries null, and execute replaces
	// that null, or a null field, with the JVM default charset instead of passing it on.
	public static enum ContentEncoding {
		Default(null),
		ASCII(FileSupport.ASCII),
		ISO_8859_1(FileSupport.ISO_8859_1),
		UTF8(FileSupport.UTF8),
		UTF16(FileSupport.UTF16),
		UTF16LE(FileSupport.UTF16LE),
		UTF16BE(FileSupport.UTF16BE);
		
		Charset charSet;
		ContentEncoding(Charset charSet) {
			this.charSet = charSet;
		}
		public Charset getCharSet() {
			return charSet;
		}
	}
	// Chooses how execute converts the fetched bytes. Binary matches none of the branches in
	// execute, so the raw byte array is stored as it is.
	public static enum StoreAs {
		Text,
		Base64,
		Binary,
		Parsed
	}
	
	@TestApiParameter(
			seq = 1,
			parameterGroup = "source",
			title = "File or URL",
			summary = "The file or URL to be read from.",
			remarks = "",
			mandatory = true
	)
	@UrlType(permittedSchemes={"file", "http", "https", "ftp"})
	public String urlString;

	@TestApiParameter(
			seq = 2,
			parameterGroup = "source",
			title = "Format",
			summary = "The format of the source's contents.",
			remarks = "",
			mandatory = true,
			defaultValue="Text"
	)
	public ContentFormat contentFormat;

	@TestApiParameter(
			seq = 3,
			parameterGroup = "source",
			title = "Encoding",
			summary = "The character encoding of the source's contents.",
			remarks = "Only applicable for Text files.",
			mandatory = true,
			defaultValue="Default"
	)
	public ContentEncoding contentEncoding;

	@TestApiParameter(
			seq = 10,
			parameterGroup = "result",
			title = "Result Name",
			summary = "The name that the resulting matches will be stored under.",
			defaultValue = "Contents"
	)
	@TestApiResultName
	public String resultName;

	@TestApiParameter(
			seq = 11,
			parameterGroup = "result",
			title = "Result Scope",
			summary = "The life-time of the stored matches.",
			defaultValue = "Test"
	)
	public ValueScope resultScope = ValueScope.Test;

	@TestApiParameter(
			seq = 12,
			parameterGroup = "result",
			title = "Result Format",
			summary = "The format in which the contents should be stored.",
			remarks = "",
			mandatory = true,
			defaultValue = "Text"
	)
	public StoreAs storeAs;

	@TestLogger
	public Logger testLogger;
	
	@TestExecutionContext
	public ITestExecutionContext testExecutionContext;
	
	@TestApiExecutor
	public void execute() {
		testLogger.info("Reading from URL " + urlString);
		
		// A null buffer means nothing could be read. The method returns before setValue, so no
		// variable is created or overwritten.
		byte[] buffer = testExecutionContext.fetchUrlContents(urlString);
		if (buffer == null) {
			testLogger.severe("The file wasn't found.  URL: " + urlString);
			return;
		}
		
		// These starting values cover the Binary case: the stored value is the byte array, the
		// logged length is its byte count, and no display value is shown.
		int resultLength;
		String displayValue = null;
		Object result = buffer;
		resultLength = buffer.length;
		if (storeAs == StoreAs.Base64) {
			String resultString = DatatypeConverter.printBase64Binary(buffer);
			result = displayValue = resultString;
			// Length is counted in Base64 characters, so 3 input bytes give a length of 4.
			resultLength = resultString.length();
		} else if (storeAs == StoreAs.Text) {
			Charset charSet;
			// A null encoding is treated the same as Default, so a caller that never sets the
			// field still gets the platform charset.
			if ((contentEncoding == null) || (contentEncoding == ContentEncoding.Default)) {
				charSet = Charset.defaultCharset();
			} else {
				charSet = contentEncoding.getCharSet();
			}
			String resultString = new String(buffer, charSet);
			result = displayValue = resultString;
			// Length is in chars, not bytes, so 4 bytes read as UTF16LE give a length of 2.
			resultLength = resultString.length();
		} else if (storeAs == StoreAs.Parsed) {
			try {
				// The parsed object replaces the byte array. Only an IMimeContent result updates
				// the length and display value; any other result keeps the byte count and shows no
				// value.
				result = ContentSupport.parseContent(testExecutionContext, ValueFormat.Parsed, null, new ByteArrayInputStream(buffer));
			} catch (Exception e) {
				testLogger.severe("Failed to parse contents.  Cause: " + MessageSupport.getExceptionClassesAndMessages(e));
				return;
			}
			if (result instanceof IMimeContent) {
				IMimeContent mimeContent = (IMimeContent) result;
				resultLength = (mimeContent.getData() == null) ? 0 : mimeContent.getData().length;
				displayValue = mimeContent.getContentText();
			}
		}
		// Only the log line is shortened. A 250-character string logs its first 100 characters
		// plus the marker, while the full value is still stored.
		if ((displayValue != null) && (displayValue.length() > 100)) {
			displayValue = displayValue.substring(0, 100) + " ... [truncated to 100 characters]"; 
		}
		testLogger.info("Storing contents.  Result Name: "+resultName+", length: "+resultLength + ((displayValue==null)?"":", value: "+displayValue));
		// resultScope defaults to Test, which sets how long the stored value lives.
		testExecutionContext.setValue(resultName, result, resultScope);
	}

}
