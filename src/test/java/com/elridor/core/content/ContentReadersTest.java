/*
 * Each test builds its input in memory (inline XML or text, a Word document written with POI, a
 * one-page PDF drawn with PDFBox), hands it to ContentSupport or to a content type directly, and
 * checks the value tree or MIME content that comes back. One FakeExecutionContext per test
 * supplies the context passed to the parse and replace calls, and the Word replace test also asks
 * it to assert that nothing severe was logged. The search and replacement helpers wrap plain
 * strings in the model's search and replacement objects, and containsText walks a parsed value
 * tree looking for a substring.
 */
package com.elridor.core.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elridor.core.connection.FakeExecutionContext;
import com.elridor.core.content.api.ContentFormat;
import com.elridor.core.content.api.IContentType;
import com.elridor.core.content.msword.MsWordContentType;
import com.elridor.core.content.pdf.PdfContentType;
import com.elridor.core.content.text.TextContentType;
import com.elridor.core.model.base.api.IMimeContent;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.ValueFormat;
import com.elridor.core.model.base.java.BaseModel;
import com.elridor.core.model.base.java.MimeContentImpl;
import com.elridor.core.model.base.java.TextReplacementImpl;
import com.elridor.core.model.base.java.TextSearchImpl;
import com.elridor.core.testapi.ITestExecutionContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;

/**
 * The content readers through ContentSupport, as the Read and Replace steps call it: XML and text
 * parsed into values, Word and PDF documents parsed by Tika and post-processed by their types, and
 * find-and-replace on text and Word content.
 */
public class ContentReadersTest {

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own fake and never
	 * sees messages logged by another.
	 */
	private final FakeExecutionContext fake = new FakeExecutionContext();
	/**
	 * The context the content code receives; checks on logged output go through fake, not through
	 * this field.
	 */
	private final ITestExecutionContext tec = fake.context;

	@Test
	public void xmlIsParsedIntoNamedValues() {
		// With ContentFormat.Auto and a null MIME type, nothing tells ContentSupport the input is
		// XML except the bytes themselves.
		InputStream sample = new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<order id=\"1001\"><customer>Ann</customer><item sku=\"A-1\">Apple</item></order>").getBytes(StandardCharsets.UTF_8));
		// The root element comes back as a named value whose value is the list of its children.
		INamedValue order = (INamedValue) ContentSupport.parseContent(tec, ContentFormat.Auto, null, sample);
		assertEquals("order", order.getValueName());
		INamedValueListValue orderValues = (INamedValueListValue) order.getValue();
		// A child element's value is itself a named-value list, and the element's text sits in it
		// under the name text, read here with a null default.
		INamedValueListValue customer = (INamedValueListValue) orderValues.getNamedValue("customer").getValue();
		assertEquals("Ann", BaseModel.getNamedValueAsString(customer, "text", null));
	}

	@Test
	public void textIsReadAndReplaced() {
		// The text/plain MIME type is given here, so the result is a single primitive string
		// rather than a tree.
		IValue text = ContentSupport.parseContent(tec, ContentFormat.Auto, "text/plain",
				new ByteArrayInputStream("hello world, world".getBytes(StandardCharsets.UTF_8)));
		// Both occurrences are replaced, not just the first: the input has world twice and the
		// expected output has there twice.
		IValue replaced = ContentSupport.doFindAndReplace(tec, text, search("world"), replacement("there"));
		assertEquals("hello there, there", ((IPrimitiveValue) replaced).getValue());
		// Detection from the bytes alone, with a null second argument, still offers the plain text
		// type for ordinary ASCII input.
		assertTrue(ContentSupport.getPossibleContentTypes("plain text".getBytes(StandardCharsets.UTF_8), null)
				.contains(TextContentType.INSTANCE));
	}

	@Test
	public void wordDocumentIsReadAndReplaced() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		doc.createParagraph().createRun().setText("Hello Word");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writing the POI document out yields real .docx bytes, so the reader runs on a genuine
		// Word package rather than on a hand-made stub.
		doc.write(out);

		// No MIME type is given, so the type must be detected from the bytes; ValueFormat.Parsed
		// makes the result MIME content that carries the extracted text.
		IMimeContent content = (IMimeContent) ContentSupport.parseContent(tec, ValueFormat.Parsed, null,
				new ByteArrayInputStream(out.toByteArray()));
		assertTrue(MsWordContentType.INSTANCE.supportsMimeContentType(content.getMimeContentType()));
		assertTrue(content.getContentText(), content.getContentText().contains("Hello Word"));

		IMimeContent replaced = (IMimeContent) ContentSupport.doFindAndReplace(tec, content, search("Word"), replacement("Docs"));
		// Checked before the text, so a replace that logged a severe message fails here even when
		// the output text happens to match.
		fake.assertNoSevere();
		assertTrue(replaced.getContentText(), replaced.getContentText().contains("Hello Docs"));
	}

	@Test
	public void unreadableWordDocumentIsReturnedUnchangedByReplace() {
		MimeContentImpl content = new MimeContentImpl();
		content.setMimeContentType(MsWordContentType.MIME_DOCX);
		content.setData("not a Word document".getBytes(StandardCharsets.UTF_8));
		// assertSame, not assertEquals: bytes that cannot be opened as a .docx make replace hand
		// back the very same object it was given.
		assertSame(content, ContentSupport.doFindAndReplace(tec, content, search("Word"), replacement("Docs")));
	}

	@Test
	public void pdfIsReadWithItsMetadata() throws Exception {
		byte[] pdf = pdf("Invoice 42");
		// PDF bytes begin with readable ASCII, yet detection must offer the PDF type and not plain
		// text.
		List<IContentType> types = ContentSupport.getPossibleContentTypes(pdf, null);
		assertTrue(types.contains(PdfContentType.INSTANCE));
		assertFalse(types.contains(TextContentType.INSTANCE));

		IMimeContent content = (IMimeContent) ContentSupport.parseContent(tec, ValueFormat.Parsed, null, new ByteArrayInputStream(pdf));
		assertEquals("application/pdf", content.getMimeContentType());
		assertTrue(content.getContentText(), content.getContentText().contains("Invoice 42"));
		// Compared as the string form with a null default, so the check holds whether the metadata
		// stores the page count as a number or as text.
		assertEquals("1", BaseModel.getValueAsString(content.getMetadataValue("noOfPages"), null));
		// The body of the parsed document holds one div per page.
		IValue page = ((INamedValueListValue) content.getContentParsed()).getNamedValue("div").getValue();
		// The page value may be nested lists of named values, so containsText searches the whole
		// tree instead of assuming a single primitive.
		assertTrue(String.valueOf(page), containsText(page, "Invoice 42"));
	}

	@Test
	public void malformedXmlFallsBackToTheWholeTextInWordParse() {
		// The body element is never closed, so this markup is not well-formed XML.
		String xml = "<w:document><w:body>Hello</w:document>";
		IValue value = MsWordContentType.INSTANCE.parseContent(tec, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// On markup it cannot parse, the Word type returns the whole input unchanged as one
		// primitive string.
		assertEquals(xml, ((IPrimitiveValue) value).getValue());
	}

	/**
	 * Depth-first search: a primitive matches by its string form, named-value and value lists
	 * recurse into each entry, and a null list or any other value type counts as no match.
	 */
	private static boolean containsText(IValue value, String text) {
		if (value instanceof IPrimitiveValue) {
			return String.valueOf(((IPrimitiveValue) value).getValue()).contains(text);
		}
		if (value instanceof INamedValueListValue && ((INamedValueListValue) value).getNamedValues() != null) {
			return ((INamedValueListValue) value).getNamedValues().stream().anyMatch(nv -> containsText(nv.getValue(), text));
		}
		if (value instanceof IValueListValue && ((IValueListValue) value).getValues() != null) {
			return ((IValueListValue) value).getValues().stream().anyMatch(v -> containsText(v, text));
		}
		return false;
	}

	/**
	 * Places the text 72 points, one inch, in from the left edge of a single page in a standard
	 * font, and returns the saved bytes without touching disk.
	 */
	private static byte[] pdf(String text) throws Exception {
		try (PDDocument document = new PDDocument()) {
			PDPage page = new PDPage();
			document.addPage(page);
			// The inner try closes the content stream before document.save runs.
			try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
				stream.beginText();
				stream.setFont(PDType1Font.HELVETICA, 12);
				stream.newLineAtOffset(72, 700);
				stream.showText(text);
				stream.endText();
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	/**
	 * Only the search string is set; every other option keeps the default TextSearchImpl gives it.
	 */
	private static TextSearchImpl search(String text) {
		TextSearchImpl search = new TextSearchImpl();
		search.setSearchString(text);
		return search;
	}

	private static TextReplacementImpl replacement(String text) {
		TextReplacementImpl replacement = new TextReplacementImpl();
		replacement.setReplacementString(text);
		return replacement;
	}
}
