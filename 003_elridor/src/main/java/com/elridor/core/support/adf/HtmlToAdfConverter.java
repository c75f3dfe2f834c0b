package com.elridor.core.support.adf;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.MessageSupport;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Converts a limited subset of HTML into an ADF JSON document by building the tree from SAX
 * events; the nested handler keeps one stack entry per open element.
 */
public class HtmlToAdfConverter {

	
	/**
	 * XML predefines neither of these entities, so the parser would reject them; they are replaced
	 * with plain characters before parsing.
	 */
	private static String HTML_SPACE_ENTITY = "&nbsp;";
	private static String HTML_APOSTROPHE_ENTITY = "&rsquo;";
	

	private HtmlToAdfConverter() {
		// Prevent default constructor.
		throw new IllegalStateException("This is a utility class and cannot be instantiated");
	}


	
	/*
	 * 
	 * This is not a fully-blown Html to Adf converter.  It only handles a limited set of HTML tags:
	 *  
	 *   <p> <b> <i> <u> <h1>...<h6> <hr> <ol> <ul> <li>
	 *   <div class="ak-editor-panel-..."> <sub> <sup> <code> <font color=".."> <span> <quote>
	 *   
	 */
	
	public static JsonObject htmlToAdf(IRuntimeConfiguration runtimeConfiguration, String htmlString) {
		// Null or empty input gives null, the same result as a parse failure.
		if (StringUtils.isEmpty(htmlString)) {
			return null;
		}
		// A single root element is needed for XML parsing. Input that already starts with "<html"
		// is passed on unwrapped.
		if (!htmlString.startsWith("<html")) {
			htmlString = new StringBuilder("<html>").append(htmlString).append("</html>").toString();
		}

		htmlString = preProcessHtmlStringToHandleEmptyTags(htmlString);
		
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		try {
			// no DOCTYPE can occur in the wrapped HTML; rejecting it blocks external entities
			saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			ByteArrayInputStream bis = new ByteArrayInputStream(htmlString.getBytes(FileSupport.UTF8));
			HtmlToAdfHandler handler = new HtmlToAdfHandler();
			saxParser.parse(bis, handler);
			return handler.docNode;
		}
		catch (Exception e) {
			// Any failure, including malformed markup or a div class of exactly "ak-editor-panel",
			// is logged here and turns into a null result.
			runtimeConfiguration.getTestLogger().log(Level.SEVERE, new StringBuilder("Exception which converting from HTML to ADF.  HTML: ")
					.append(htmlString).append(", cause: ").
					append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
			return null;
		}
	}

	
	/**
	 * HTML allows void tags without a closing tag, but XML does not, so "<br>" and "<hr>" become
	 * self-closing. Only these exact spellings are rewritten.
	 */
	private static String preProcessHtmlStringToHandleEmptyTags(String htmlString) {
		// handle empty tags and specific HTML entity characters that we must translate before SAX parsing.
		if (htmlString.contains("<br>")) {
			htmlString = htmlString.replaceAll("<br>", "<br/>");
		}
		if (htmlString.contains(HTML_SPACE_ENTITY)) {
			htmlString = htmlString.replaceAll(HTML_SPACE_ENTITY, " ");
		}
		if(htmlString.contains("<hr>")){
			htmlString = htmlString.replaceAll("<hr>", "<hr/>");
		}
		if (htmlString.contains(HTML_APOSTROPHE_ENTITY)) {
			htmlString = htmlString.replaceAll(HTML_APOSTROPHE_ENTITY, "'");
		}
		return htmlString;
	}

	
	public static class HtmlToAdfHandler extends DefaultHandler {
		private JsonObject docNode = null;
		private Stack<StackEntry> stack = new Stack<>();

		///////////////////////////////////////////////////////////////////////////////
		// SAX Parser Overrides
		///////////////////////////////////////////////////////////////////////////////

		@Override
		public void startDocument() throws SAXException {
			// The doc entry stays at the bottom of the stack. Block lookups start above it and
			// fall back to docNode.
			this.docNode = makeAdfNode(null, "doc");
			this.docNode.addProperty("version", 1);

			StackEntry stackEntry = new StackEntry(docNode);
			this.stack.push(stackEntry);
		}

		@Override
		public void endDocument() throws SAXException {
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Every start tag pushes exactly one entry, and "li" pushes two, even for unknown
			// tags. This keeps the pops in endElement balanced.
			StackEntry parentStackEntry = this.stack.peek();
			StackEntry currentStackEntry = new StackEntry();
			this.stack.push(currentStackEntry);

			JsonObject currentAdfTopLevelBlockNode = getCurrentAdfTopLevelBlockNodeOrDocNode();

			switch (qName) {
			case "h1":
			case "h2":
			case "h3":
			case "h4":
			case "h5":
			case "h6":
				// "h3" gives heading level 3.
				int level = Integer.parseInt(qName.substring(1));
				currentStackEntry.adfTopLevelBlockNode = addAdfContent(currentAdfTopLevelBlockNode, "heading", "level", level);
				break;
			case "p":
				currentStackEntry.adfTopLevelBlockNode = addAdfContent(currentAdfTopLevelBlockNode, "paragraph");
				break;
			case "hr":
				currentStackEntry.adfTopLevelBlockNode = addAdfContent(currentAdfTopLevelBlockNode, "rule");
				break;
			case "b":
				// if we have already started an ADF inline block, need to close it.  Take <br> as an example.
				closeCurrentInlineBlockIfNecessary();
				currentStackEntry.addMark("strong", null);
				break;
			case "u":
				// if we have already started an ADF inline block, need to close it.  Take <br> as an example.
				closeCurrentInlineBlockIfNecessary();
				currentStackEntry.addMark("underline", null);
				break;
			case "i":
				// if we have already started an ADF inline block, need to close it.  Take <br> as an example.
				closeCurrentInlineBlockIfNecessary();
				currentStackEntry.addMark("em", null);
				break;
			case "ul":
				// A nested list belongs to the listItem, not to its wrapper paragraph. Dropping
				// that entry leaves only the listItem entry, which the closing "li" then pops
				// alone.
				if (parentStackEntry.isListItemWrapperPara) {
					this.stack.remove(parentStackEntry);
					currentAdfTopLevelBlockNode = getCurrentAdfTopLevelBlockNodeOrDocNode();
				}
				currentStackEntry.adfTopLevelBlockNode = addAdfContent(currentAdfTopLevelBlockNode, "bulletList");
				break;
			case "ol":
				if (parentStackEntry.isListItemWrapperPara) {
					this.stack.remove(parentStackEntry);
					currentAdfTopLevelBlockNode = getCurrentAdfTopLevelBlockNodeOrDocNode();
				}
				currentStackEntry.adfTopLevelBlockNode = addAdfContent(currentAdfTopLevelBlockNode,	"orderedList");
				break;
			case "li":
				currentStackEntry.adfTopLevelBlockNode = addAdfContent(currentAdfTopLevelBlockNode,	"listItem");
				currentAdfTopLevelBlockNode = currentStackEntry.adfTopLevelBlockNode; // we need to reset this
				// The wrapper paragraph gets its own entry above the listItem, flagged so that
				// "</li>" pops both entries.
				currentStackEntry = new StackEntry();
				this.stack.push(currentStackEntry);
				currentStackEntry.adfTopLevelBlockNode = addAdfContent(currentAdfTopLevelBlockNode, "paragraph");
				currentStackEntry.isListItemWrapperPara = true;
				break;
			case "code":
				currentStackEntry.adfTopLevelBlockNode = addAdfContent(currentAdfTopLevelBlockNode, "codeBlock");
				break;
			case "quote":
				currentStackEntry.adfTopLevelBlockNode = addAdfContent(currentAdfTopLevelBlockNode, "blockquote");
				break;
			case "div":
				String classNames = attributes.getValue("class");
				if (classNames != null && classNames.startsWith("ak-editor-panel")) {
					// The class "ak-editor-panel-info" gives panelType "info". The +1 skips the
					// hyphen.
					String panelType = classNames.substring("ak-editor-panel".length() + 1);
					currentStackEntry.adfTopLevelBlockNode = addAdfContent(currentAdfTopLevelBlockNode, "panel", "panelType", panelType);
				}
				break;
			case "sub":
					closeCurrentInlineBlockIfNecessary();
					Map<String, String> attrMap = new HashMap<>();
					attrMap.put("type", "sub");
					currentStackEntry.addMark("subsup", attrMap);
					break;
			case "sup":
					closeCurrentInlineBlockIfNecessary();
					attrMap = new HashMap<>();
					attrMap.put("type", "sup");
					currentStackEntry.addMark("subsup", attrMap);
					break;
			case "font":
				String htmlColorAttr = attributes.getValue("color");
				if (!StringUtils.isEmpty(htmlColorAttr)) {
					closeCurrentInlineBlockIfNecessary();
					attrMap = new HashMap<>();
					attrMap.put("color", toAdfColor(htmlColorAttr));
					currentStackEntry.addMark("textColor", attrMap);
				}
				break;
			case "span":
				String styleAttr = attributes.getValue("style");
				if ("text-decoration: line-through;".equals(styleAttr)) {
					closeCurrentInlineBlockIfNecessary();
					currentStackEntry.addMark("strike", null);
				}
				String classAttr = attributes.getValue("class");
				if ("code".equals(classAttr)) {
					closeCurrentInlineBlockIfNecessary();
					currentStackEntry.addMark("code", null);
				}
				break;
			}
			if (currentStackEntry.adfTopLevelBlockNode != null) {
				this.stack.get(0).adfTopLevelBlockNode = docNode;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Pops the extra entry pushed for "li", unless a nested list already removed it.
			StackEntry stackEntry = this.stack.pop();
			if (stackEntry.isListItemWrapperPara) {
				stack.pop();
			}
		}

		@Override
		public void characters(char[] chars, int offset, int length) throws SAXException {

			JsonObject tlbObject = getCurrentAdfTopLevelBlockNode();
			
			// Text outside any block gets a new paragraph under the doc. It is recorded on the doc
			// entry, which block lookups skip, so following inline text shares it and no later
			// block element is placed inside it; the next block element ends it.
			if (tlbObject == null) {
				StackEntry stackEntry = this.stack.get(0);
				if (stackEntry.adfTopLevelBlockNode == docNode) {
					closeCurrentInlineBlockIfNecessary();
					stackEntry.adfTopLevelBlockNode = addAdfContent(docNode, "paragraph");
				}
				tlbObject = stackEntry.adfTopLevelBlockNode;
			}

			JsonObject inlineObject = getCurrentAdfInlineBlockNode();
			// The text node is owned by the innermost entry and is dropped when that element
			// closes.
			if (inlineObject == null) {
				StackEntry stackEntry = this.stack.peek();
				stackEntry.adfInlineNode = addAdfContent(tlbObject, "text");
				inlineObject = stackEntry.adfInlineNode;
			}
			
			String charactersString = new String(chars, offset, length);
			JsonElement textProperty = inlineObject.get("text");
			// SAX may split one text run across several calls. Later chunks are appended, and
			// marks are attached only with the first chunk.
			if (textProperty == null) {
				inlineObject.addProperty("text", charactersString);
				appendMarks(inlineObject);
			}
			else {
				inlineObject.addProperty("text", textProperty.getAsString() + charactersString);
			}
		}

		
		/**
		 * Includes the doc entry. HashMap iteration means the order of the marks is not fixed.
		 */
		private void appendMarks(JsonObject inlineObject) {
			Map<String, Map<String, String>> marks = new HashMap<String, Map<String, String>>();
			// collect the marks ::= { <markName>: attrs, ... } of all open tags,
			// walking from the innermost to the outermost stack entry; the innermost
			// definition of a mark wins.
			for (int i = this.stack.size()-1; i >= 0; i--) {
				StackEntry entry = this.stack.get(i);
				for (Map.Entry<String, Map<String, String>> markEntry : entry.markMap.entrySet()) {
					if (!marks.containsKey(markEntry.getKey())) {
						marks.put(markEntry.getKey(), markEntry.getValue());
					}
				}
			}
			
			if (marks.isEmpty()) {
				return;
			}

			for (Map.Entry<String, Map<String, String>> markEntry : marks.entrySet()) {
				JsonObject markNode = addAdfMark(inlineObject, markEntry.getKey());
				Map<String, String> attrMap = markEntry.getValue();
				if (attrMap != null) {
					for (Map.Entry<String, String> attrEntry : attrMap.entrySet()) {
						addAdfAttr(markNode, attrEntry.getKey(), attrEntry.getValue());
					}
				}
			}
		}

		///////////////////////////////////////////////////////////////////////////////
		// Helper functions
		///////////////////////////////////////////////////////////////////////////////

		/**
		 * Add a child node to parentNode with type
		 * 
		 * @param parentNode
		 * @param type
		 * @return the newly-added child node
		 */
		private JsonObject addAdfContent(JsonObject parentNode, String type, Object... attrNameAndValues) {
			JsonArray contentsNode = parentNode.getAsJsonArray("content");
			if (contentsNode == null) {
				contentsNode = new JsonArray();
				parentNode.add("content", contentsNode);
			}
			JsonObject contentNode = new JsonObject();
			contentNode.addProperty("type", type);
			contentsNode.add(contentNode);
			if (attrNameAndValues != null && attrNameAndValues.length > 0) {
				JsonObject attrsNode = new JsonObject();
				contentNode.add("attrs", attrsNode);
				for (int i = 0; i < attrNameAndValues.length; i+=2) {
					String attrName = attrNameAndValues[i].toString();
					Object attrValue = attrNameAndValues[i+1];
					if (attrValue instanceof Number) {
						attrsNode.addProperty(attrName, (Number)attrValue);
					}
					else if (attrValue instanceof Boolean) {
						attrsNode.addProperty(attrName, (Boolean)attrValue);
					}
					else {
						attrsNode.addProperty(attrName, attrValue == null ? null : attrValue.toString());
					}
				}
			}
			return contentNode;
		}

		
		/**
		 * Add an adf mark node of the given type to parentNode
		 * 
		 * @param parentNode
		 * @param type
		 * @return the newly-added adf mark node
		 */
		private JsonObject addAdfMark(JsonObject parentNode, String type) {
			JsonArray marksNode = parentNode.getAsJsonArray("marks");
			if (marksNode == null) {
				marksNode = new JsonArray();
				parentNode.add("marks", marksNode);
			}
			JsonObject markNode = new JsonObject();
			markNode.addProperty("type", type);
			marksNode.add(markNode);
			return markNode;
		}
		
		
		/**
		 * Add an adf attr, which is a child node of adf node parentNode, with attr name/value. 
		 * 
		 * @param parentNode
		 * @param name
		 * @param value
		 */
		private void addAdfAttr(JsonObject parentNode, String name, String value) {
			JsonObject attrsNode = parentNode.getAsJsonObject("attrs");
			if (attrsNode == null) {
				attrsNode = new JsonObject();
				parentNode.add("attrs", attrsNode);
			}
			attrsNode.addProperty(name, value);
		}

		/**
		 * Make an ADF Node (document or blocknode)
		 * 
		 * @param parentArray
		 * @param type
		 * @return the newly-created Adf Node
		 */
		private JsonObject makeAdfNode(JsonArray parentArray, String type) {
			JsonObject adfObject = new JsonObject();
			adfObject.addProperty("type", type);
			if (parentArray != null) {
				parentArray.add(adfObject);
			}
			return adfObject;
		}

		/**
		 * Stops at index 1, so the doc entry is never returned and null means no block is open.
		 */
		private JsonObject getCurrentAdfTopLevelBlockNode() {
			for (int i = this.stack.size()-1; i >= 1; i--) {
				StackEntry entry = this.stack.get(i);
				if (entry.adfTopLevelBlockNode != null) {
					return entry.adfTopLevelBlockNode;
				}
			}
			return null;
		}

		
		private JsonObject getCurrentAdfTopLevelBlockNodeOrDocNode() {
			JsonObject tbl = getCurrentAdfTopLevelBlockNode(); 
			return tbl == null ? docNode : tbl;
		}

		
		private JsonObject getCurrentAdfInlineBlockNode() {
			for (int i = this.stack.size()-1; i >= 0; i--) {
				StackEntry entry = this.stack.get(i);
				if (entry.adfInlineNode != null) {
					return entry.adfInlineNode;
				}
				if (entry.adfTopLevelBlockNode != null) {
					return null;
				}
			}
			return null;
		}

		
		private class StackEntry {
			private Map<String, Map<String, String>> markMap = new HashMap<>();
			private JsonObject adfTopLevelBlockNode;
			private JsonObject adfInlineNode;
			private boolean isListItemWrapperPara = false;

			public StackEntry() {
			}

			public StackEntry(JsonObject adfNode) {
				this.adfTopLevelBlockNode = adfNode;
			}

			public void addMark(String markName, Map<String, String> attrs) {
				markMap.put(markName, attrs);
			}
		}
		
		
		/**
		 * Closes the current inline block if it already holds text,
		 * so that following characters start a new inline block.
		 */
		public void closeCurrentInlineBlockIfNecessary() {
			StackEntry iblStackEntry = null;
			for (int i = this.stack.size()-1; i >= 0; i--) {
				StackEntry entry = this.stack.get(i);
				if (entry.adfInlineNode != null) {
					iblStackEntry = entry;
					break;
				}
			}
			if (iblStackEntry == null) {
				return;
			}
			JsonElement textProperty = iblStackEntry.adfInlineNode.get("text");
			if (textProperty != null) {
				iblStackEntry.adfInlineNode = null;
			}
		}
		
	}

	/**
     * This method is used to format to ADF color format. Text color can be set by using #{Hexa decimal value} -
     * #000000 or by rgb code eg "rgb(0, 0, 255)" or by name of the color eg. "red"..
     * @param htmlColor
     * @return adfColor based on Html color
     */
    public static String toAdfColor(String htmlColor) {
        // Null or empty gives an empty string. Any other value is returned as given.
        if (htmlColor == null || htmlColor.isEmpty()) {
            return "";
        }
        String color="";
        if (htmlColor.startsWith("#")) {
            color = htmlColor;
        }
        else {
        	color = htmlColor;
        }
        return color;
    }
}
