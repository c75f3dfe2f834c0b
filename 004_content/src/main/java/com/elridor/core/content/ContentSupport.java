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
     * Passed to BodyContentHandler. If the extracted text goes past this many characters, Tika
     * aborts the parse with an exception, which propagates out of parseContent.
     */
    private static final int TIKA_WRITE_LIMIT = 2465792; // Maximum number of characters extracted as text

    /**
     * Order matters. Lookups by mime type return the first type that supports it, and possible
     * types are listed in this order.
     */
    private static final IContentType[] ALL_TYPES = {
            XmlContentType.INSTANCE
            , TextContentType.INSTANCE
            , MsWordContentType.INSTANCE
            , PdfContentType.INSTANCE
    };

    /**
     * Get all defined content types
     *
     * @return the list of all content types supported by this function
     */
    public static IContentType[] getAllContentTypes() {
        return ALL_TYPES;
    }

    /**
     * Get all possible content types for the given raw data.  There could be multiple types here, e.g. an XML file and a word document
     *
     * @param forData  A byte[] of data
     * @param encoding The encoding of the data (can be null if not known)
     * @return the list of possible content types
     */
    public static List<IContentType> getPossibleContentTypes(byte[] forData, String encoding) {
        List<IContentType> results = new ArrayList<>();
        for (IContentType contentType : ALL_TYPES) {
            // Every type that accepts the data is returned, in ALL_TYPES order. The list is empty
            // when none accepts it.
            if(contentType.getValueFactory().accept(forData, encoding)) {
                results.add(contentType);
            }
        }
        return results;
    }

    /**
     * Get the factory for performing operations on the given   type
     *
     * @param mimeContentType A mime-type string identifying the content type
     * @return the factory for operations on the given mime-type or null if it is not supported.
     */
    public static IContentType getContentTypeForMimeContentType(String mimeContentType) {
        for(IContentType contentType : ALL_TYPES) {
            if(contentType.supportsMimeContentType(mimeContentType)) {
                return contentType;
            }
        }
        // Callers must handle null for an unsupported mime type.
        return null;
    }

    /**
     * Parse Content into an data value
     *  @param testExecutionContext The context in which to parse the content
     * @param contentFormat  Specify the format to treat the input as (ignore the mime content type)
     * @param mimeContentType A mime-type string identifying the content type
     * @param contentStream The source of the data to parse
     * @return the parsed value
     */
    public static IValue parseContent(ITestExecutionContext testExecutionContext, ContentFormat contentFormat, String mimeContentType, InputStream contentStream) {
        // A mime type only decides the format when the caller asked for Auto; an explicit format
        // always wins. JSON is recognised here but has no branch below, so it ends up with the
        // text parser.
        if (contentFormat == ContentFormat.Auto && mimeContentType != null) {
            if (MimeContentType.Text.matches(mimeContentType)) {
                contentFormat = ContentFormat.Text;
            } else if (MimeContentType.JSON.matches(mimeContentType)) {
                contentFormat = ContentFormat.JSON;
            } else if (MimeContentType.XML.matches(mimeContentType)) {
                contentFormat = ContentFormat.XML;
            }
        }
        // Second chance to auto-detect the format by looking at the data...
        if (contentFormat == ContentFormat.Auto) {
            // Reading the stream to sniff its start consumes it, so it is replaced with one over
            // the buffered bytes. Only bytes up to position() are data, because array() can be
            // larger after auto-expansion.
            IoBuffer streamBuffer = readIntoIoBuffer(contentStream);
            contentStream = new ByteArrayInputStream(streamBuffer.array(), 0, streamBuffer.position()); // Swap the stream
            if (streamBuffer.position() > 0) {
                // The match needs the exact prefix with a trailing space. A leading byte-order
                // mark or whitespace therefore keeps the format at Auto, and the text parser is
                // used.
                String prefix = new String(streamBuffer.array(), 0, streamBuffer.position());
                if (prefix.startsWith("<?xml ")) {
                    contentFormat = ContentFormat.XML;
                }
            }
        }
        if (ContentFormat.XML == contentFormat) {
            return XmlContentType.INSTANCE.parseContent(testExecutionContext, contentStream);
        }
        // fallthru to what is NOT matched, is just text
        return TextContentType.INSTANCE.parseContent(testExecutionContext, contentStream);
    }

    public static IoBuffer readIntoIoBuffer(InputStream contentStream) {
        try {
            // available() is only an estimate. The buffer starts at no less than 1024 bytes and
            // grows as needed; for example, available() of 0 gives a 1024-byte start.
            IoBuffer streamBuffer = IoBuffer.allocate(Math.max(contentStream.available(), 1024)); // Suggested size of the buffer, OK to grow...
            streamBuffer.setAutoExpand(true);
            byte[] bytes = new byte[1024];
            // Reads until read() returns -1 at end of stream. The stream is not closed here.
            for (int read = contentStream.read(bytes); read > 0; read = contentStream.read(bytes)) {
                streamBuffer.put(bytes, 0, read);
            }
            return streamBuffer;
        } catch (Exception ex) {
            // Any failure, including IOException, becomes a TestError that carries only the
            // cause's message.
            throw new TestError(ContentSupport.class, "readIntoIoBuffer", "exception", "Exception reading content stream.  Cause: {1}", new Object[]{ex.getMessage()});
        }
    }

    public static String readIntoString(InputStream contentStream) {
        IoBuffer buffer = readIntoIoBuffer(contentStream);
        // position() is the count of bytes written. The bytes are decoded with the platform
        // default charset.
        return new String(buffer.array(), 0, buffer.position());
    }

    /**
     * Parse a mime-type content into a data value
     *
     * @param testExecutionContext  The context in which to get the values
     * @param resultFormat  The format in which to return the results
     * @param mimeContentType The content type of the stream data (e,g, text/plain), passed to the parser as a hint; may be null
     * @param contentStream The stream from which to get the content, parsed according to the result format (raw, text or xml).
     * @return an IValue
     * @throws Exception If there is some problem getting the value
     */
    public static IValue parseContent(ITestExecutionContext testExecutionContext, ValueFormat resultFormat, Object mimeContentType, InputStream contentStream) throws Exception {
        // A null stream yields null rather than an error.
        if (contentStream == null) {
            return null;
        }
        if (resultFormat == ValueFormat.Raw) {
            byte[] bytes = FileSupport.readFileAsBytes(contentStream);
            return ValueFactory.makeValue(bytes);
        }
        // The whole stream is held in memory so the same bytes can be parsed twice and also stored
        // on the result.
        byte[] bytes = FileSupport.readFileAsBytes(contentStream);

        BodyContentHandler textContentHandler = new BodyContentHandler(TIKA_WRITE_LIMIT);
        Metadata metadata = makeTikaMetadata(mimeContentType);
        Parser parser = new AutoDetectParser();
        ParseContext parseContext = new ParseContext();
        parser.parse(new ByteArrayInputStream(bytes), textContentHandler, metadata, parseContext);
        // Text results skip the second, XML pass entirely.
        if (resultFormat == ValueFormat.Text) {
            return ValueFactory.makeValue(textContentHandler.toString());
        }

        // This is a second parse with fresh metadata, parser and context. The detected content
        // type and document properties read below come from this pass, not the first.
        ToXMLContentHandler xmlContentHandler = new ToXMLContentHandler();
        metadata = makeTikaMetadata(mimeContentType);
        parser = new AutoDetectParser();
        parseContext = new ParseContext();
        parser.parse(new ByteArrayInputStream(bytes), xmlContentHandler, metadata, parseContext);

        // This is the type Tika reports after detection, and it may differ from the hint passed
        // in.
        String metadataContentType = metadata.get(Metadata.CONTENT_TYPE);
        IMimeContent result = BaseModelFactory.makeMimeContent(metadataContentType);
        result.setData(bytes);
        result.setContentText(textContentHandler.toString());
        // Parse the XML as XmlContentType, as it should be in a compatible format.
        INamedValue parsedContent = (INamedValue) XmlContentType.INSTANCE.parseContent(testExecutionContext, new ByteArrayInputStream(xmlContentHandler.toString().getBytes(FileSupport.UTF8)));
        IValue parsedContentValue = null;
        IContentType contentType = ContentSupport.getContentTypeForMimeContentType(metadataContentType);
        if (contentType != null) {
            parsedContentValue = contentType.postProcessParsedContent(testExecutionContext, metadataContentType, parsedContent);
        } else {
            // With no registered content type, the root value is taken to be a named-value list,
            // and attribute subvalues are stripped from it.
            INamedValueListValue parsedContentNvlv = (INamedValueListValue) parsedContent.getValue();
            XmlSupport.removeAttributeSubvalues(parsedContentNvlv);
            parsedContentValue = parsedContentNvlv;
        }
        result.setContentParsed(parsedContentValue);
        // A property Tika did not report adds no entry, so each metadata name may be absent.
        addAttributeIfPresent(result, "noOfPages", metadata, PagedText.N_PAGES);
        addAttributeIfPresent(result, "docTitle", metadata, TikaCoreProperties.TITLE);
        addAttributeIfPresent(result, "createdBy", metadata, TikaCoreProperties.CREATOR);
        addAttributeIfPresent(result, "createdDateTime", metadata, TikaCoreProperties.CREATED);
        addAttributeIfPresent(result, "modifiedBy", metadata, TikaCoreProperties.MODIFIER);
        addAttributeIfPresent(result, "modifiedDateTime", metadata, TikaCoreProperties.MODIFIED);
        return result;
    }

    /**
     * The hint is the object's toString(). With null, no content type is set and Tika detects the
     * type from the bytes alone.
     */
    private static Metadata makeTikaMetadata(Object mimeContentType) {
        Metadata metadata = new Metadata();
        if(mimeContentType != null) {
            metadata.set(Metadata.CONTENT_TYPE, mimeContentType.toString());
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

    /**
     * Do find and replace on the input using the given search and replacement instructions
     *  @param testExecutionContext The context in which to do the replacement
     * @param input  The input to search through
     * @param textSearch  Specify what to search for
     * @param textReplacement Specify the replacement content and the rules of how replacement occurs
     * @return the IValue result of find and replace
     */
    public static IValue doFindAndReplace(ITestExecutionContext testExecutionContext, IValue input, ITextSearch textSearch, ITextReplacement textReplacement) {
        // The default is the text code. An IMimeContent's own type replaces it, and String
        // primitives map to text/plain; other values keep the default.
        String contentTypeCode = MimeContentType.Text.getContentTypeCode();
        if (input instanceof IMimeContent) {
            IMimeContent inputMimeContent = (IMimeContent) input;
            contentTypeCode = inputMimeContent.getMimeContentType();
        } else if (input instanceof IPrimitiveValue) {
            if (((IPrimitiveValue) input).getValue() instanceof String) {
                contentTypeCode = "text/plain";
            }
        }
        IContentType contentType = getContentTypeForMimeContentType(contentTypeCode);
        if (contentType == null) {
            // Unsupported content type: log and leave the input unchanged
            testExecutionContext.getTestLogger().severe(new StringBuilder("Unsupported content type - returning input value unchanged.  Content Type Code: ").append(contentTypeCode).toString());
            return input;
        }
        return contentType.doTextReplace(testExecutionContext, input, contentTypeCode, textSearch, textReplacement);
    }
}
