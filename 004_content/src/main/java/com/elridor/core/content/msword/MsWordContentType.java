/*
 * Handles Word documents: it claims the .doc and .docx MIME types, parses content as XML into a
 * tree of named value lists, and rewrites text inside documents. Parsing turns each element into a
 * named value whose list holds '@'-prefixed attributes, "text" entries and child elements.
 * postProcessParsedContent then narrows such a tree to its "body" child. Text replacement picks
 * the Apache POI binary (HWPF) or OOXML (XWPF) model by content type code, edits run text, and
 * re-parses the written bytes through ContentSupport.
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

/**
 * MsWord Content Type
 */
public class MsWordContentType implements IContentType {

	/**
	 * Shared instance used wherever this content type is needed; the class keeps no per-instance
	 * state, so one object serves all callers.
	 */
	public static final MsWordContentType INSTANCE = new MsWordContentType();

	/**
	 * MIME type for the binary .doc format; supportsMimeContentType accepts it and doTextReplace
	 * routes it to the HWPF model.
	 */
	public static final String MIME_DOC = "application/msword";
	/**
	 * MIME type for the .docx format, accepted the same way and routed to the XWPF model.
	 */
	public static final String MIME_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

	@Override
	public String getName() {
		return "MsWord";
	}

	/**
	 * The name is fixed as "MsWord", so setting it has no effect; setTitle likewise leaves the
	 * title as "Microsoft Word".
	 */
	@Override
	public void setName(String name) {
	}

	@Override
	public String getTitle() {
		return "Microsoft Word";
	}

	@Override
	public boolean supportsMimeContentType(String mimeContentType) {
		// Exact, case-sensitive match against the two constants; a null argument yields false
		// because equals is called on the constants.
		if (MIME_DOC.equals(mimeContentType) || MIME_DOCX.equals(mimeContentType)) {
			return true;
		}
		return false;
	}


	@Override
	public void setTitle(String title) {
	}

	@Override
	public IContentValueFactory getValueFactory() {
		return MsWordContentValueFactory.INSTANCE;
	}

	@Override
	public IContentAssistant getContentAssistant() {
		return MsWordContentAssistant.INSTANCE;
	}

	/**
	 * Builds a tree in which each element is a named value holding a list of its attributes, text
	 * chunks and child elements. On any failure it logs, then returns the stream's whole
	 * content as a plain string value instead of throwing.
	 */
	@Override
	public IValue parseContent(ITestExecutionContext testExecutionContext, InputStream contentStream) {
		// Declared outside the try so the catch block can fall back to these bytes once
		// readAllBytes has consumed the stream; it stays null only if reading itself failed.
		byte[] contentBytes = null;
		try {
			contentBytes = contentStream.readAllBytes();
			// Holds the path from the root to the element being parsed; the top is where
			// attributes, text and new children are attached.
			final Stack<IValue> stack = new Stack<IValue>();
			final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// Do not resolve external entities or DTDs
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			final SAXParser parser = parserFactory.newSAXParser();
			// Parses from a copy over the buffered bytes, leaving contentBytes intact for the
			// fallback path.
			parser.parse(new ByteArrayInputStream(contentBytes), new DefaultHandler() {

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

					INamedValue parentValue = null;
					INamedValueListValue parentNamedValueList = null;

					// The first start tag finds an empty stack and becomes the root; each later
					// one is added to the list of the element on top.
					if (!stack.isEmpty()) {
						parentValue = (INamedValue) stack.peek();
						parentNamedValueList = (INamedValueListValue) parentValue.getValue();
					}

					INamedValueListValue elemNamedValueValue = ValueFactory.makeNamedValueListValue(false, true);
					INamedValue elemNamedValue = ValueFactory.makeNamedValue(qName, elemNamedValueValue, testExecutionContext.getCurrentUpdateSeq(), testExecutionContext.getCurrentUpdateSeq(), ValueMutability.Immutable);

					if (parentNamedValueList != null) {
						parentNamedValueList.addNamedValue(elemNamedValue);
					}

					if (attributes != null && attributes.getLength() > 0) {
						for (int i = 0; i < attributes.getLength(); i++) {
							// Attribute names get an '@' prefix so they sit apart from child
							// elements in the same list; for example id="7" becomes the named
							// value "@id" holding "7".
							INamedValue attNv = ValueFactory.makeNamedValue(new StringBuilder().append('@').append(attributes.getQName(i)).toString(), ValueFactory.makeValue(attributes.getValue(i)), testExecutionContext.getCurrentUpdateSeq(), testExecutionContext.getCurrentUpdateSeq(), ValueMutability.Immutable);
							elemNamedValueValue.addNamedValue(attNv);
						}
					}

					// Pushed only after its attributes are added, so text and children that follow
					// attach to this element.
					stack.push(elemNamedValue);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					// The root is never popped here, so it remains for the return below. For
					// <a><b/></a>: start a gives [a], start b adds b to a's list and gives [a, b],
					// end b pops back to [a], and end a sees size 1 and keeps it.
					if (stack.size() > 1) {
						stack.pop();
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {

					// Newlines are stripped and whitespace-only chunks skipped, so indentation
					// between tags adds no entries. SAX may deliver one text node in several
					// calls, and each call becomes its own "text" entry.
					String text = new String(ch, start, length).replace("\n", "");

					if (text.trim().length() == 0) {
						return;
					}

					INamedValue namedValue = (INamedValue) stack.peek();
					INamedValueListValue namedValueValue = (INamedValueListValue) namedValue.getValue();

					namedValueValue.addNamedValue(ValueFactory.makeNamedValue("text", ValueFactory.makeValue(text)));
				}

			});

			// Returns the root element, the only value left on the stack after a complete parse.
			return stack.pop();
		} catch (Exception ex) {
			testExecutionContext.getTestLogger().severe(new StringBuilder().append("Error parsing content as XML.  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex)).toString());
			ex.printStackTrace();

			// Re-reads the buffered bytes when they exist, since the original stream is already
			// exhausted; only if readAllBytes itself failed does it read what remains of the
			// stream.
			String text = ContentSupport.readIntoString(contentBytes != null ? new ByteArrayInputStream(contentBytes) : contentStream);
			return ValueFactory.makeValue(text, testExecutionContext.getCurrentUpdateSeq(), testExecutionContext.getCurrentUpdateSeq(), ValueMutability.Immutable);
		}
	}


	//TODO: optimise, MsWord format specific...
	@Override
	public IValue doTextReplace(ITestExecutionContext testExecutionContext, IValue input, String contentTypeCode, ITextSearch textSearch, ITextReplacement textReplacement) {
		// Both branches need IMimeContent to reach the raw bytes; any other value, another content
		// type code or a null code falls through, and the input comes back unchanged.
		if (MsWordContentType.MIME_DOC.equals(contentTypeCode) && input instanceof IMimeContent) {
			return doTextReplaceDoc(testExecutionContext, (IMimeContent) input, contentTypeCode, textSearch, textReplacement);
		} else if (MsWordContentType.MIME_DOCX.equals(contentTypeCode) && input instanceof IMimeContent) {
			return doTextReplaceDocx(testExecutionContext, (IMimeContent) input, contentTypeCode, textSearch, textReplacement);
		} else {
			testExecutionContext.getTestLogger().severe(new StringBuilder().append("Text replacement not supported for Content Type - returning input unchanged.  Content Type: ").append(contentTypeCode).toString());
			return input;
		}
	}

	//TODO: optimise, MsWord format specific...
	private IValue doTextReplaceDoc(ITestExecutionContext testExecutionContext, IMimeContent input, String contentTypeCode, ITextSearch textSearch, ITextReplacement textReplacement) {
		try {
			boolean updated = false;
			// Loads the binary document from the input's bytes; the edits below apply to this
			// in-memory document.
			HWPFDocument doc = new HWPFDocument(new ByteArrayInputStream(input.getData()));
			Range docRange = doc.getRange();

			//TODO: this is not able to replace some text due to it being split across runs within a paragraph  - need to sort this out
			for (int p = 0; p < docRange.numParagraphs(); p++) {

				Paragraph paragraph = docRange.getParagraph(p);
				for (int r = 0; r < paragraph.numCharacterRuns(); r++) {
					CharacterRun run = paragraph.getCharacterRun(r);
					String text = run.text();
					// Every occurrence inside one run is replaced; for example, run "Dear NAME,"
					// with search "NAME" and replacement "X" becomes "Dear X,". A null search
					// string throws inside contains and lands in the generic catch, which returns
					// the input.
					if (text != null && text.contains(textSearch.getSearchString())) {
						text = text.replace(textSearch.getSearchString(), textReplacement.getReplacementString());
						run.replaceText(text, false);
						updated = true;
					}
				}
			}

			// Defaults to the original value, so when nothing matched the same object is returned
			// without re-serialising.
			IValue output = input;

			if (updated) {
				// The initial capacity is the source size, used only as an estimate for the
				// rewritten document.
				ByteArrayOutputStream os = new ByteArrayOutputStream(input.getData().length);
				doc.write(os);

				// The rewritten bytes are parsed again through ContentSupport, so the caller gets
				// a parsed value for the same content type code rather than raw bytes.
				output = ContentSupport.parseContent(testExecutionContext, ValueFormat.Parsed, contentTypeCode, new ByteArrayInputStream(os.toByteArray()));
			}

			return output;
		} catch (IOException ex) {
			testExecutionContext.getTestLogger().severe(new StringBuilder().append("Failed to open Word document.  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex)).toString());
			return input;
		} catch (Exception ex) {
			testExecutionContext.getTestLogger().severe(new StringBuilder().append("Failed to open Word document.  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex)).toString());
			return input;
		}
	}

	//TODO: optimise, MsWord format specific...
	private IValue doTextReplaceDocx(ITestExecutionContext testExecutionContext, IMimeContent input, String contentTypeCode, ITextSearch textSearch, ITextReplacement textReplacement) {
		try {
			boolean updated = false;
			XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(input.getData()));

			//TODO: this is not able to replace some text due to it being split across runs within a paragraph  - need to sort this out
			for (IBodyElement bodyElement : doc.getBodyElements()) {
				// Only top-level paragraphs are visited; other body elements, such as tables, are
				// passed over.
				if (bodyElement instanceof XWPFParagraph) {
					XWPFParagraph paragraph = (XWPFParagraph) bodyElement;
					for (XWPFRun run : paragraph.getRuns()) {
						// Reads the run's text at position 0 and writes the replaced text back to
						// that same position.
						String text = run.getText(0);
						if (text != null && text.contains(textSearch.getSearchString())) {
							text = text.replace(textSearch.getSearchString(), textReplacement.getReplacementString());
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
		} catch (IOException ex) {
			testExecutionContext.getTestLogger().severe(new StringBuilder().append("Failed to open Word document.  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex)).toString());
			return input;
		} catch (Exception ex) {
			testExecutionContext.getTestLogger().severe(new StringBuilder().append("Failed to open Word document.  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex)).toString());
			return input;
		}
	}


	@Override
	public IValue postProcessParsedContent(ITestExecutionContext testExecutionContext, String metadataContentType, INamedValue parsedContent) {

		// Expects the root value to be a named value list containing a child named "body"; the
		// result is that body's list, so the root and its other children are dropped.
		INamedValueListValue parsedContentNvlv = (INamedValueListValue)parsedContent.getValue();
		INamedValue parsedContentBodyNv = parsedContentNvlv.getNamedValue("body");
		INamedValueListValue parsedContentValue = (INamedValueListValue) parsedContentBodyNv.getValue();

		// The body list goes through XmlSupport.removeAttributeSubvalues and is then returned in
		// place of the whole tree.
		XmlSupport.removeAttributeSubvalues(parsedContentValue);
		return parsedContentValue;
	}
}
