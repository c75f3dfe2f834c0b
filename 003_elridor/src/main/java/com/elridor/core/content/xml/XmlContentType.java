/*
 * Parses XML content into a tree of named values and describes the XML content type for the
 * framework. parseContent first buffers the stream into a byte array. A SAX handler then builds
 * the tree with a stack: each element becomes a named value holding a list, attributes become
 * "@"-prefixed entries, and non-blank text becomes "text" entries, each added to the innermost
 * open element. The root stays on the stack and is returned. If parsing fails for any reason, the
 * content is read back as one plain string value instead. Text replacement is refused with a
 * severe log entry, post-processing returns its input, and the setters ignore their arguments.
 */
package com.elridor.core.content.xml;

import com.elridor.core.content.ContentSupport;
import com.elridor.core.content.api.IContentAssistant;
import com.elridor.core.content.api.IContentType;
import com.elridor.core.content.api.IContentValueFactory;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.ITextReplacement;
import com.elridor.core.model.base.api.ITextSearch;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.testapi.ITestExecutionContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlContentType implements IContentType {

    /**
     * Shared instance handed out in place of new objects.
     */
    public static final XmlContentType INSTANCE = new XmlContentType();

    /**
     * Only this exact string is claimed; other XML MIME types such as "application/xml" are not
     * matched here.
     */
    public static final String         MIME_XML = "text/xml";


    /**
     * @see com.elridor.core.content.api.IContentType#getName()
     */
    @Override
    public String getName() {
        return "Xml";
    }


    /**
     * @see com.elridor.core.content.api.IContentType#setName(java.lang.String)
     */
    @Override
    public void setName(final String name) {
        // Fixed name, cannot be changed
    }


    /**
     * @see com.elridor.core.content.api.IContentType#getTitle()
     */
    @Override
    public String getTitle() {
        return "XML";
    }


    /**
     * @see com.elridor.core.content.api.IContentType#setTitle(java.lang.String)
     */
    @Override
    public void setTitle(final String title) {
        // Fixed title, cannot be changed
    }


    /**
     * @see com.elridor.core.content.api.IContentType#supportsMimeContentType(java.lang.String)
     */
    @Override
    public boolean supportsMimeContentType(final String mimeContentType) {
        return MIME_XML.equals(mimeContentType);
    }


    /**
     * @see com.elridor.core.content.api.IContentType#getValueFactory()
     */
    @Override
    public IContentValueFactory getValueFactory() {
        return XmlContentValueFactory.INSTANCE;
    }


    /**
     * @see com.elridor.core.content.api.IContentType#getContentAssistant()
     */
    @Override
    public IContentAssistant getContentAssistant() {
        return XmlContentAssistant.INSTANCE;
    }


    /**
     * @see com.elridor.core.content.api.IContentType#parseContent(com.elridor.core.testapi.ITestExecutionContext,
     *      java.io.InputStream)
     */
    @Override
    public IValue parseContent(final ITestExecutionContext testExecutionContext, final InputStream contentStream) {
        // Declared outside the try so the error path can read the same content as text after the
        // stream has been consumed.
        byte[] contentBytes = null;
        try {
            // Buffered fully first because the stream can be read only once, and the fallback in
            // the catch block needs the content again.
            contentBytes = readAllBytes(contentStream);
            final Stack<IValue> stack = new Stack<IValue>();
            final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Both features switch off external entity loading, so entity references to outside
            // files or URLs are not fetched while parsing.
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            final SAXParser parser = parserFactory.newSAXParser();
            parser.parse(new ByteArrayInputStream(contentBytes), new DefaultHandler() {
                @Override
                public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
                        throws SAXException {

                    // The stack holds only element named values; its top is the innermost open
                    // element, whose list receives new children.
                    INamedValue parentValue = null;
                    INamedValueListValue parentNamedValueList = null;
                    if (!stack.isEmpty()) {
                        parentValue = (INamedValue) stack.peek();
                        parentNamedValueList = (INamedValueListValue) parentValue.getValue();
                    }

                    final INamedValueListValue elemNamedValueValue = ValueFactory.makeNamedValueListValue(false, true);
                    final INamedValue elemNamedValue = ValueFactory.makeNamedValue(qName, elemNamedValueValue,
                                                                                   testExecutionContext.getCurrentUpdateSeq(), testExecutionContext.getCurrentUpdateSeq(),
                                                                                   ValueMutability.Immutable);

                    // A root element has no parent list; it is reachable only through the stack.
                    if (parentNamedValueList != null) {
                        parentNamedValueList.addNamedValue(elemNamedValue);
                    }

                    if (attributes != null && attributes.getLength() > 0) {
                        for (int i = 0; i < attributes.getLength(); i++) {
                            // Attribute entries go in before any child or text entries: <item
                            // id="7">x</item> yields "item" holding "@id" = "7" and then "text" =
                            // "x".
                            final INamedValue attNv = ValueFactory.makeNamedValue("@" + attributes.getQName(i),
                                                                                  ValueFactory.makeValue(attributes.getValue(i)),
                                                                                  testExecutionContext.getCurrentUpdateSeq(), testExecutionContext.getCurrentUpdateSeq(),
                                                                                  ValueMutability.Immutable);
                            elemNamedValueValue.addNamedValue(attNv);
                        }
                    }

                    // Pushed after its attributes, so the characters and nested elements that
                    // follow land in this element's list.
                    stack.push(elemNamedValue);
                }


                @Override
                public void endElement(final String uri, final String localName, final String qName) throws SAXException {
                    // The root is never popped, so after parsing it is the only entry left for the
                    // return statement. For "<a><b/></a>", a and b are pushed, b is popped, and a
                    // remains.
                    if (stack.size() > 1) {
                        stack.pop();
                    }
                }


                @Override
                public void characters(final char[] ch, final int start, final int length) throws SAXException {
                    // Only line feeds are stripped; carriage returns, tabs and the spaces around
                    // non-blank text are kept.
                    final String text = (new String(ch, start, length)).replace("\n", "");
                    // Whitespace-only chunks, such as indentation between tags, add nothing.
                    if (text.trim().length() == 0) {
                        return;
                    }
                    final INamedValue namedValue = (INamedValue) stack.peek();
                    final INamedValueListValue namedValueValue = (INamedValueListValue) namedValue.getValue();
                    // Each call adds its own "text" entry. Text the parser delivers in several
                    // chunks, or text on both sides of a child element, gives several "text"
                    // entries in the same list, built without the sequence and mutability
                    // arguments used for elements.
                    namedValueValue.addNamedValue(ValueFactory.makeNamedValue("text", ValueFactory.makeValue(text)));
                }

            });

            // Returns the root named value. Content with no element at all makes the parser throw
            // first, so the catch below handles it.
            return stack.pop();
        } catch (final Exception ex) {
            // Any failure is logged and turned into a plain string value rather than thrown:
            // malformed XML, a parser setup error or a read error.
            testExecutionContext.getTestLogger().severe(
                                                        "Error parsing content as XML."
                                                                + "  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
            ex.printStackTrace();

            // Uses the buffered bytes when reading succeeded; if the read itself failed, it goes
            // back to the original stream.
            final String text = ContentSupport.readIntoString(contentBytes != null ? new ByteArrayInputStream(contentBytes) : contentStream);
            return ValueFactory.makeValue(text, testExecutionContext.getCurrentUpdateSeq(),
                                          testExecutionContext.getCurrentUpdateSeq(), ValueMutability.Immutable);
        }
    }


    /**
     * @see com.elridor.core.content.api.IContentType#doTextReplace(com.elridor.core.testapi.ITestExecutionContext,
     *      com.elridor.core.model.base.api.IValue, java.lang.String,
     *      com.elridor.core.model.base.api.ITextSearch, com.elridor.core.model.base.api.ITextReplacement)
     */
    @Override
    public IValue doTextReplace(final ITestExecutionContext testExecutionContext, final IValue input,
            final String contentTypeCode, final ITextSearch textSearch, final ITextReplacement textReplacement) {
        // Logs the caller-supplied content type code, not this type's name, then returns the input
        // as is.
        testExecutionContext.getTestLogger().severe(
                                                    "Text replacement not supported for Content Type - returning input unchanged."
                                                            + "  Content Type: " + contentTypeCode);
        return input;
    }


    /**
     * @see com.elridor.core.content.api.IContentType#postProcessParsedContent(com.elridor.core.testapi.ITestExecutionContext,
     *      java.lang.String, com.elridor.core.model.base.api.INamedValue)
     */
    @Override
    public IValue postProcessParsedContent(final ITestExecutionContext testExecutionContext,
            final String metadataContentType, final INamedValue parsedContent) {
        // Returns the named value itself, unwrapped, in contrast to the PDF type's body
        // extraction.
        return parsedContent;
    }


    /**
     * Copies the stream in 8 KB chunks until read returns -1, so an empty stream gives an empty
     * array. The stream is not closed here, so closing it stays with the caller.
     */
    private static byte[] readAllBytes(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

}
