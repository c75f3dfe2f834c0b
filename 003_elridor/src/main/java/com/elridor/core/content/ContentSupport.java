/*
 * Static helpers that read content streams into byte buffers or strings and turn them into values.
 * The ContentFormat overload of parseContent picks XML or text parsing from the mime type, or from
 * an "<?xml " prefix when the format is Auto, and hands the stream to XmlContentType or
 * TextContentType. The ValueFormat overload returns raw bytes or Tika-extracted text, or builds a
 * mime content value. For that value it parses twice with Tika and passes the XHTML to
 * XmlContentType. It then hands the tree to the post-processing of the content type found by
 * getContentTypeForMimeContentType. doFindAndReplace resolves a content type in the same way and
 * delegates the replacement to it.
 */
package com.elridor.core.content;

import com.elridor.core.content.api.ContentFormat;
import com.elridor.core.content.api.IContentType;
import com.elridor.core.content.msword.MsWordContentType;
import com.elridor.core.content.pdf.PdfContentType;
import com.elridor.core.content.text.TextContentType;
import com.elridor.core.content.xml.XmlContentType;
import com.elridor.core.model.base.api.IMimeContent;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.ITextReplacement;
import com.elridor.core.model.base.api.ITextSearch;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.MimeContentType;
import com.elridor.core.model.base.api.ValueFormat;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.XmlSupport;
import com.elridor.core.testapi.ITestExecutionContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.PagedText;
import org.apache.tika.metadata.Property;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.ToXMLContentHandler;

public class ContentSupport {

	/**
	 * Caps the characters that the text handler will collect; Tika's handler raises an exception
	 * once more are written, and that exception leaves parseContent.
	 */
	private static final int TIKA_WRITE_LIMIT = 2465792;

	/**
	 * Order matters: getContentTypeForMimeContentType returns the first type that claims a mime
	 * string, and getPossibleContentTypes keeps this order.
	 */
	private static final IContentType[] ALL_TYPES = new IContentType[] {
			XmlContentType.INSTANCE,
			TextContentType.INSTANCE,
			MsWordContentType.INSTANCE,
			PdfContentType.INSTANCE
	};
	
	/**
	 * Returns the shared array itself, so a caller that writes into it changes every later lookup.
	 */
	public static IContentType[] getAllContentTypes() {
		return ALL_TYPES;
	}
	
	/**
	 * Collects each type whose value factory accepts the bytes, in ALL_TYPES order; the list is
	 * empty when none accept them.
	 */
	public static List<IContentType> getPossibleContentTypes(byte[] forData, String encoding) {
		List<IContentType> results = new ArrayList<IContentType>();
		for (IContentType contentType: ALL_TYPES) {
			if (contentType.getValueFactory().accept(forData, encoding)) {
				results.add(contentType);
			}
		}
		return results;
	}
	
	/**
	 * Returns null when no type claims the string; doFindAndReplace and parseContent treat that as
	 * an unsupported type.
	 */
	public static IContentType getContentTypeForMimeContentType(String mimeContentType) {
		for (IContentType contentType: ALL_TYPES) {
			if (contentType.supportsMimeContentType(mimeContentType)) {
				return contentType;
			}
		}
		return null;
	}
	
    public static IValue parseContent(
    		final ITestExecutionContext testExecutionContext,
    		final ContentFormat contentFormat, 
    		final String mimeContentType,
    		final InputStream contentStream) {
    	
    	ContentFormat effectiveContentFormat = contentFormat;
    	InputStream effectiveContentStream = contentStream;
    	// Only Auto is refined by the mime type. JSON and Text both end in the text parser below,
    	// because only XML has its own branch.
    	if (contentFormat == ContentFormat.Auto && mimeContentType != null) {
    		if (MimeContentType.Text.matches(mimeContentType)) {
    			effectiveContentFormat = ContentFormat.Text;
    		} else if (MimeContentType.JSON.matches(mimeContentType)) {
    			effectiveContentFormat = ContentFormat.JSON;
    		} else if (MimeContentType.XML.matches(mimeContentType)) {
    			effectiveContentFormat = ContentFormat.XML;
    		}
    	}

    	byte[] alreadyRead = null;
    	int alreadyReadLength = -1;
    	// The format is still Auto when no mime type was given or none matched. The whole stream
    	// is buffered so its start can be inspected, and a new stream over the same bytes is
    	// passed on because the original has already been consumed.
    	if (effectiveContentFormat == ContentFormat.Auto) {
    		IoBuffer streamBuffer = readIntoIoBuffer(contentStream);
    		effectiveContentStream = new ByteArrayInputStream(streamBuffer.array(), 0, streamBuffer.position());
    		// Auto-detect xml
			if (streamBuffer.position() > 0) {
				// Decodes the entire buffer with the platform charset just to test the prefix. For
				// example, "<?xml version=..." becomes XML, while "<root/>" without a declaration
				// stays Auto and is parsed as text.
				String prefix = new String(streamBuffer.array(), 0, streamBuffer.position());
				if (prefix.startsWith("<?xml ")) {
					effectiveContentFormat = ContentFormat.XML;
				}
			}
    	}
		if (ContentFormat.XML == effectiveContentFormat) {
			return XmlContentType.INSTANCE.parseContent(testExecutionContext, effectiveContentStream);
		}
		// Assigned but not read; everything other than XML reaches the text parser on the next
		// line.
		ContentFormat format = ContentFormat.JSON;

		return TextContentType.INSTANCE.parseContent(testExecutionContext, effectiveContentStream);
	}

	/**
	 * Starts with a capacity of available() or 1024, whichever is larger, and grows automatically.
	 * It reads 1024-byte chunks until read returns 0 or -1. The position equals the number of
	 * bytes read, while the backing array may be longer, so callers must slice by position. Any
	 * failure is rethrown as a TestError, and the stream is not closed.
	 */
	public static IoBuffer readIntoIoBuffer(final InputStream contentStream) {
		try {
			IoBuffer streamBuffer = IoBuffer.allocate(Math.max(contentStream.available(), 1024));
			streamBuffer.setAutoExpand(true);
			byte[] bytes = new byte[1024];
			int read = contentStream.read(bytes);
			while (read > 0) {
				streamBuffer.put(bytes, 0, read);
				read = contentStream.read(bytes);
			}
			return streamBuffer;
		} catch(Exception ex) {
			throw new TestError(ContentSupport.class, "readIntoIoBuffer", "exception", "Exception reading content stream.  Cause: {1}", ex.getMessage());
		}
	}
	
	public static String readIntoString(final InputStream contentStream) {
		IoBuffer buffer = readIntoIoBuffer(contentStream);
		// Decodes only up to the position, so unused capacity in the array never appears in the
		// string.
		return new String(buffer.array(), 0, buffer.position());
	}
	
	/**
	 * Returns null for a null stream. Raw returns the bytes as a value and Text returns the Tika
	 * body text. Any other format builds an IMimeContent holding the bytes, the text, a parsed
	 * tree and document metadata.
	 */
	public static IValue parseContent(
			final ITestExecutionContext testExecutionContext, 
			final ValueFormat resultFormat, 
			final Object mimeContentType, 
			final InputStream contentStream) throws Exception {
		if (contentStream == null) {
			return null;
		}
		if (resultFormat == ValueFormat.Raw) {
			byte[] bytes = FileSupport.readFileAsBytes(contentStream);
			return ValueFactory.makeValue(bytes);
		} else {
			// The bytes are read once so that they can feed both Tika passes and also be stored as
			// the result's data.
			byte[] bytes = FileSupport.readFileAsBytes(contentStream);
			BodyContentHandler textContentHandler = new BodyContentHandler(TIKA_WRITE_LIMIT);
			Metadata metadata = makeTikaMetadata(mimeContentType);
			Parser parser = new AutoDetectParser();
			ParseContext parseContext = new ParseContext();
			// The first pass gathers only body text; it also serves the Text result and the
			// content text of the mime result.
			parser.parse(new ByteArrayInputStream(bytes), textContentHandler, metadata, parseContext);

			if (resultFormat == ValueFormat.Text) {
				return ValueFactory.makeValue(textContentHandler.toString());
			} else {
				ToXMLContentHandler xmlContentHandler = new ToXMLContentHandler();
				// The second pass uses fresh metadata, a fresh parser and a fresh context to
				// produce XHTML. The Content-Type read afterwards is the value Tika leaves after
				// this pass, not only the hint that was passed in.
				metadata = makeTikaMetadata(mimeContentType);
				parser = new AutoDetectParser();
				parseContext = new ParseContext();
				parser.parse(new ByteArrayInputStream(bytes), xmlContentHandler, metadata, parseContext);

				// The detected type drives both the mime content and the choice of post-processor.
				// For example, a Word document reported as the docx mime string is claimed by
				// MsWordContentType, which keeps only the body.
				String metadataContentType = metadata.get("Content-Type");
				IMimeContent result = BaseModelFactory.makeMimeContent(metadataContentType);
				result.setData(bytes);
				result.setContentText(textContentHandler.toString());
				// The XHTML is re-encoded as UTF-8 and parsed into a named-value tree, and the
				// result is cast on the assumption that its root is a named value.
				INamedValue parsedContent = (INamedValue)XmlContentType.INSTANCE.parseContent(testExecutionContext, new ByteArrayInputStream(xmlContentHandler.toString().getBytes(FileSupport.UTF8)));
				IContentType contentType = getContentTypeForMimeContentType(metadataContentType);
				IValue parsedContentValue;
				if (contentType != null) {
					parsedContentValue = contentType.postProcessParsedContent(testExecutionContext, metadataContentType, parsedContent);
				} else {
					INamedValueListValue parsedContentNvlv = (INamedValueListValue)parsedContent.getValue();
					XmlSupport.removeAttributeSubvalues(parsedContentNvlv);
					parsedContentValue = parsedContentNvlv;
				}
				result.setContentParsed(parsedContentValue);

				// The metadata comes from the second parse; each property Tika did not report is
				// skipped.
				addAttributeIfPresent(result, "noOfPages", metadata, PagedText.N_PAGES);
				addAttributeIfPresent(result, "docTitle", metadata, TikaCoreProperties.TITLE);
				addAttributeIfPresent(result, "createdBy", metadata, TikaCoreProperties.CREATOR);
				addAttributeIfPresent(result, "createdDateTime", metadata, TikaCoreProperties.CREATED);
				addAttributeIfPresent(result, "modifiedBy", metadata, TikaCoreProperties.MODIFIER);
				addAttributeIfPresent(result, "modifiedDateTime", metadata, TikaCoreProperties.MODIFIED);

				return result;
			}
		}
	}

	/**
	 * Sets a Content-Type hint only when one is given; toString lets any object, such as a mime
	 * enum, be passed.
	 */
	private static Metadata makeTikaMetadata(Object mimeContentType)
	{
		Metadata metadata = new Metadata();
		if (mimeContentType != null) {
			metadata.set("Content-Type", mimeContentType.toString());
		}
		return metadata;
	}
	
	private static void addAttributeIfPresent(IMimeContent result, String attributeName, Metadata metadata, Property property) {
		String value = metadata.get(property);
		if (value == null) {
			return;
		}
		result.addMetadataValue(attributeName, ValueFactory.makeValue(value));
	}

	public static IValue doFindAndReplace(
			final ITestExecutionContext testExecutionContext,
			final IValue input,
			final ITextSearch textSearch,
			final ITextReplacement textReplacement) {
		// Text's code is the default. An IMimeContent supplies its own mime type, and a primitive
		// String value uses "text/plain". Any other value keeps the default.
		String contentTypeCode = MimeContentType.Text.getContentTypeCode();
		if (input instanceof IMimeContent) {
			IMimeContent inputMimeContent = (IMimeContent)input;
			contentTypeCode = inputMimeContent.getMimeContentType();
		} else if (input instanceof IPrimitiveValue) {
			if (((IPrimitiveValue)input).getValue() instanceof String) {
				contentTypeCode = "text/plain";
			}
		}
		IContentType contentType = getContentTypeForMimeContentType(contentTypeCode);
		// An unsupported type is logged as severe, and the same input object is returned rather
		// than an error being raised.
		if (contentType == null) {
			testExecutionContext.getTestLogger().severe(new StringBuilder("Unsupported content type - returning input value unchanged.  Content Type Code: ").append(contentTypeCode).toString());
			return input;
		}
		
		return contentType.doTextReplace(testExecutionContext, input, contentTypeCode, textSearch, textReplacement);
	}

}
