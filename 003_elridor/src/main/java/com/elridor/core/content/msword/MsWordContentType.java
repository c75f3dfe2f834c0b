/*
 * Word content type covering the .doc and .docx mime strings. parseContent turns an XML stream
 * into a named-value tree, or into a plain string when parsing fails. doTextReplace edits run text
 * with HWPF for .doc and XWPF for .docx. After an edit it writes the document and reparses it
 * through ContentSupport.parseContent with the Parsed format. When Tika reports a Word mime type,
 * that call comes back to postProcessParsedContent, which keeps only the body of the tree. The
 * name and title are fixed; their setters ignore what they are given.
 */
package com.elridor.core.content.msword;

import com.elridor.core.content.ContentSupport;
import com.elridor.core.content.api.IContentAssistant;
import com.elridor.core.content.api.IContentType;
import com.elridor.core.content.api.IContentValueFactory;
import com.elridor.core.model.base.api.IMimeContent;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.ITextReplacement;
import com.elridor.core.model.base.api.ITextSearch;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueFormat;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.XmlSupport;
import com.elridor.core.testapi.ITestExecutionContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MsWordContentType implements IContentType {

	/**
	 * Shared instance that ContentSupport lists in ALL_TYPES.
	 */
	public static final MsWordContentType INSTANCE = new MsWordContentType();
	public static final String MIME_DOC = "application/msword";
	public static final String MIME_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	
	@Override public String getName() {
		return "MsWord";
	}

	@Override public void setName(String name) {
	}
	
	@Override public String getTitle() {
		return "Microsoft Word";
	}
	
	/**
	 * Uses exact string equality, so a value with parameters such as "; charset=..." or with
	 * different case is rejected, as is null.
	 */
	@Override public boolean supportsMimeContentType(String mimeContentType) {
		if (!MIME_DOC.equals(mimeContentType) && !MIME_DOCX.equals(mimeContentType)) {
			return false;
		}
		return true;
	}

	@Override public void setTitle(String title) {
	}
	
	@Override public IContentValueFactory getValueFactory() {
		return MsWordContentValueFactory.INSTANCE;
	}

	@Override public IContentAssistant getContentAssistant() {
		return MsWordContentAssistant.INSTANCE;
	}
	
	/**
	 * All bytes are read first so that the failure path can reread them as text. SAX events build
	 * the tree through a stack of open elements.
	 */
	@Override public IValue parseContent(final ITestExecutionContext testExecutionContext, final InputStream contentStream) {
		byte[] contentBytes = null;
		try {
			contentBytes = contentStream.readAllBytes();
			final Stack<IValue> stack = new Stack<>();			
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// Do not resolve external entities or DTDs
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = parserFactory.newSAXParser();
			parser.parse(new ByteArrayInputStream(contentBytes), new DefaultHandler() {
		        @Override public void startElement(String uri, String localName, String qName, Attributes attributes)
		            throws SAXException {
			        // For the root element the stack is empty, so it has no parent and becomes the
			        // value that is finally returned.
			        INamedValue parentValue = null;
			        INamedValueListValue parentNamedValueList = null;
		        	if (!stack.isEmpty()) {
		        		parentValue = (INamedValue)stack.peek();
		        		parentNamedValueList = (INamedValueListValue)parentValue.getValue();
		        	}
		        	// Each element becomes a named value holding a list. For example, <w:p
		        	// w:id="3"> becomes "w:p" containing "@w:id" = "3", and the attributes come
		        	// before any child elements or text.
		        	final INamedValueListValue elemNamedValueValue = ValueFactory.makeNamedValueListValue(false, true);
		        	final INamedValue elemNamedValue = ValueFactory.makeNamedValue(qName, elemNamedValueValue, testExecutionContext.getCurrentUpdateSeq(), testExecutionContext.getCurrentUpdateSeq(), ValueMutability.Immutable);
		        	if (parentNamedValueList != null) {
		        		parentNamedValueList.addNamedValue(elemNamedValue);
		        	}
			        if (attributes != null && attributes.getLength() > 0) {
			        	for (int i = 0; i < attributes.getLength(); i++) {
			        		INamedValue attNv = ValueFactory.makeNamedValue(new StringBuilder().append('@').append(attributes.getQName(i)).toString(), ValueFactory.makeValue(attributes.getValue(i)),  testExecutionContext.getCurrentUpdateSeq(), testExecutionContext.getCurrentUpdateSeq(), ValueMutability.Immutable);
			        		elemNamedValueValue.addNamedValue(attNv);
			        	}
			        }
			        // Pushed so that child elements and text are attached to this element until it
			        // closes.
			        stack.push(elemNamedValue);
		        } @Override public void endElement(String uri, String localName, String qName) throws SAXException {
		        	// The last element is never popped, so the root is still there for the pop
		        	// after parsing. For <a><b/></a> the stack goes [a], then [a,b], then [a], and
		        	// stays [a] when a closes.
		        	if (stack.size() > 1) {
		        		stack.pop();
		        	}
		        } @Override public void characters(char ch[], int start, int length) throws SAXException {
		            // Newlines are stripped and whitespace-only chunks are dropped. SAX may split
		            // one text node across calls, so a single node can produce several "text"
		            // entries.
		            String text = new String(ch, start, length).replace("\n", "");
		            if (text.trim().length() == 0) {
		            	return;
		            }
		            // Text is attached to the innermost open element on the stack.
		            INamedValue namedValue = (INamedValue)stack.peek();
		            INamedValueListValue namedValueValue = (INamedValueListValue)namedValue.getValue();
		            namedValueValue.addNamedValue(ValueFactory.makeNamedValue("text", ValueFactory.makeValue(text)));
		        }
		    });
			return stack.pop();
		} catch (Exception ex) {
			// On any failure the error is logged and printed, and the whole content is returned as
			// a single string value. If readAllBytes itself failed, whatever remains of the
			// original stream is read instead.
			testExecutionContext.getTestLogger().severe(new StringBuilder().append("Error parsing content as XML.  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex)).toString());
			ex.printStackTrace();
			String text = ContentSupport.readIntoString(contentBytes != null ? new ByteArrayInputStream(contentBytes) : contentStream);
			return ValueFactory.makeValue(text, testExecutionContext.getCurrentUpdateSeq(), testExecutionContext.getCurrentUpdateSeq(), ValueMutability.Immutable);
		}
	}	
	
	/**
	 * Both the mime code and an IMimeContent input are required; a primitive string value falls
	 * through to the log and is returned unchanged.
	 */
	@Override public IValue doTextReplace(
			final ITestExecutionContext testExecutionContext,
			final IValue input,
			final String contentTypeCode,
			final ITextSearch textSearch,
			final ITextReplacement textReplacement) {
		if (MIME_DOC.equals(contentTypeCode) && input instanceof IMimeContent) {
			return doTextReplaceDoc(testExecutionContext, (IMimeContent)input, contentTypeCode, textSearch, textReplacement);
		} else if (MIME_DOCX.equals(contentTypeCode) && input instanceof IMimeContent) {
			return doTextReplaceDocx(testExecutionContext, (IMimeContent)input, contentTypeCode, textSearch, textReplacement);
		}
		testExecutionContext.getTestLogger().severe(new StringBuilder("Text replacement not supported for Content Type - returning input unchanged.  Content Type: ").append(contentTypeCode).toString());
		return input;
	}
	
	/**
	 * Replaces every occurrence within each character run of the document range, so a match split
	 * across runs is not found. Returns the same input when nothing matched and the reparsed
	 * document when something did. Returns the input unchanged after logging if the document cannot
	 * be read or written.
	 */
	private IValue doTextReplaceDoc(
			final ITestExecutionContext testExecutionContext,
			final IMimeContent input,
			final String contentTypeCode,
			final ITextSearch textSearch,
			final ITextReplacement textReplacement) {
		try {
			boolean updated = false;
			HWPFDocument doc = new HWPFDocument(new ByteArrayInputStream(input.getData()));
		    Range docRange = doc.getRange();
		    for (int p = 0; p < docRange.numParagraphs(); p++) {
		        Paragraph paragraph = docRange.getParagraph(p);
		        for (int r = 0; r < paragraph.numCharacterRuns(); r++) {
		            CharacterRun run = paragraph.getCharacterRun(r);
		            String text = run.text();
		            if (text != null && text.contains(textSearch.getSearchString())) {
		            	text = text.replace(textSearch.getSearchString(), textReplacement.getReplacementString());
		            	run.replaceText(text, false);
		            	updated = true;
		            }
		        }
		    }
		    // When nothing matched, the original object is returned and nothing is written.
		    IValue output = input;
		    if (updated) {
		    	// The original length is only the starting capacity of the output buffer.
		    	ByteArrayOutputStream os = new ByteArrayOutputStream(input.getData().length);
		    	doc.write(os);
		    	// Reparses the written bytes with the same code as a hint, so the caller gets a
		    	// fresh IMimeContent with new text, metadata and parsed body.
		    	output = ContentSupport.parseContent(testExecutionContext, ValueFormat.Parsed, contentTypeCode, new ByteArrayInputStream(os.toByteArray()));
		    }
		    return output;
		}  catch (IOException e) {
			testExecutionContext.getTestLogger().severe(new StringBuilder().append("Failed to open Word document.  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
			return input;
		} catch (Exception e) {
			testExecutionContext.getTestLogger().severe(new StringBuilder().append("Failed to open Word document.  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
			return input;
		} 
	}

	/**
	 * Checks only top-level paragraphs, so text inside tables and other body elements is not
	 * searched. Within each run only the first text segment is examined, and a match split across
	 * runs is not found. Returns the same input when nothing matched, the reparsed document when
	 * something did, and the input after logging when reading or writing fails.
	 */
	private IValue doTextReplaceDocx(
			final ITestExecutionContext testExecutionContext,
			final IMimeContent input,
			final String contentTypeCode,
			final ITextSearch textSearch,
			final ITextReplacement textReplacement) {
		try {
			boolean updated = false;
			XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(input.getData()));
			for (IBodyElement bodyElement: doc.getBodyElements()) {
				if (bodyElement instanceof XWPFParagraph) {
					XWPFParagraph paragraph = (XWPFParagraph)bodyElement;
					for (XWPFRun run: paragraph.getRuns()) {
						String text = run.getText(0);
						if (text != null && text.contains(textSearch.getSearchString())) {
							text = text.replace(textSearch.getSearchString(), textReplacement.getReplacementString());
							// Overwrites the first text segment of the run with the replaced
							// string.
							run.setText(text, 0);
							updated = true;
						}
					}
				}
			}
		    IValue output = input;
		    if (updated) {
		    	ByteArrayOutputStream os = new ByteArrayOutputStream(input.getData().length);
		    	doc.write(os);
		    	output = ContentSupport.parseContent(testExecutionContext, ValueFormat.Parsed, contentTypeCode, new ByteArrayInputStream(os.toByteArray()));
		    }
		    return output;
		}  catch (IOException e) {
			testExecutionContext.getTestLogger().severe(new StringBuilder().append("Failed to open Word document.  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
			return input;
		} catch (Exception e) {
			testExecutionContext.getTestLogger().severe(new StringBuilder().append("Failed to open Word document.  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
			return input;
		} 
	}

	/**
	 * Expects the tree's root list to hold a "body" entry whose value is itself a list. Head
	 * content is dropped, and only the body with its attribute entries removed is returned.
	 */
	@Override public IValue postProcessParsedContent(final ITestExecutionContext testExecutionContext, final String metadataContentType, final INamedValue parsedContent) {
		INamedValueListValue parsedContentNvlv = (INamedValueListValue)parsedContent.getValue();
		INamedValue parsedContentBodyNv = parsedContentNvlv.getNamedValue("body");
		INamedValueListValue parsedContentValue = (INamedValueListValue)parsedContentBodyNv.getValue();
		XmlSupport.removeAttributeSubvalues(parsedContentValue);	
		return parsedContentValue;
	}

}
