/*
 * Converts an ADF JSON tree to an HTML string by recursive descent into one shared StringBuilder.
 * adfToHtml starts process on the root node. process switches on the node's "type", writes an
 * opening tag, renders the node's children through processContent, and then writes the closing
 * tag. Text nodes are escaped and wrapped in mark tags by applyMarks, and inline extensions go to
 * the first supplied converter that returns HTML. The skipParas flag is passed down unchanged
 * except at list items, which set it to true for their whole subtree.
 */
package com.elridor.core.support.adf;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.support.java.CollectionSupport;

import java.util.List;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class that converts ADF to HTML.  Only supports a subset of standard ADF.  This
 *   subset consists largely of the components supported by the Atlassian Rich Text Editor, except for tables.
 */

public class AdfToHtmlConverter {
	private AdfToHtmlConverter() {
		throw new IllegalStateException("This is a utility class and cannot be instantiated");
	}

	/**
	 * Builds the full HTML first, then unwraps it when the entire output is one paragraph, so
	 * short content comes back as bare inline text.
	 */
	public static String adfToHtml(IRuntimeConfiguration runtimeConfiguration, JsonElement adf, List<IAdfNodeConverter> nodeConverters) {
		StringBuilder htmlBuilder = new StringBuilder();

		process(runtimeConfiguration, htmlBuilder, adf, nodeConverters, false);

		String htmlString = htmlBuilder.toString();

		int firstParaPos = htmlString.indexOf("<p>");
		int htmlLength = htmlString.length();

		// For "<p>Hi</p>" the first and last "<p>" are both at 0 and it ends in "</p>", so the
		// result is substring(3, 5), which is "Hi". For "<p>a</p><p>b</p>" the last "<p>" is at 8,
		// so the tags are kept.
		if(htmlLength > 4 && firstParaPos == 0 && firstParaPos == htmlString.lastIndexOf("<p>") && 
				"</p>".equals(htmlString.substring(htmlLength - 4))) {
			// The whole HTML consists of a single paragraph.  Remove the <p> tags so we're left with just the text.
			htmlString = htmlString.substring(3, htmlLength - 4);
		}

		return htmlString;
	}

	/**
	 * 
	 * processes the adfElem and generates HTML content within the StringBuilder
	 * 
	 * @param htmlBuilder StringBuilder with the generated HTML
	 * @param adfElem the ADF node to convert; ignored unless it is a JSON object
	 * @param nodeConverters converters used to render inline extensions
	 * @param skipParas avoids putting <p>..</p>.  Used for rendering list items: <li>item</li>
	 */
	public static void process(IRuntimeConfiguration runtimeConfiguration, StringBuilder htmlBuilder, JsonElement adfElem, 
			List<IAdfNodeConverter> nodeConverters, boolean skipParas) {
		// Arrays, primitives, JSON null and a null element all fall out here and produce no
		// output.
		if(!(adfElem instanceof JsonObject)) {
			return;
		}

		JsonObject adfObject = (JsonObject)adfElem;

		// Gson's getAsString throws for a JSON object value, so a malformed type field stops the
		// whole conversion.
		String type = getStringProperty(adfObject, AdfConstants.ADF_PROPERTY_TYPE);

		// A node with no type renders nothing, and its children are not visited either.
		if(StringUtils.isEmpty(type)) {
			return;
		}

		switch(type) {
		case AdfConstants.ADF_TYPE_DOC:
			processContent(runtimeConfiguration, htmlBuilder, adfObject, nodeConverters, skipParas);
			break;

		case AdfConstants.ADF_TYPE_TEXT:
			String text = getStringProperty(adfObject, AdfConstants.ADF_PROPERTY_TEXT);
			// "&" is replaced first so the entities added for "<" and ">" are not escaped again.
			// For example, "a<b&c" becomes "a&lt;b&amp;c".
			text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			if(!StringUtils.isEmpty(text)) {
				// Escaping runs before marks are applied, so the mark tags themselves stay
				// unescaped.
				String markedUpText = applyMarks(runtimeConfiguration, adfObject, text);

				htmlBuilder.append(markedUpText);
			}
			break;

		case AdfConstants.ADF_TYPE_INLINE_EXTENSION:
			processInlineExtension(htmlBuilder, adfObject, nodeConverters);
			break;

		case AdfConstants.ADF_TYPE_PARAGRAPH:
			if(!skipParas) {
				htmlBuilder.append("<p>");
			}

			processContent(runtimeConfiguration, htmlBuilder, adfObject, nodeConverters, skipParas);

			if(!skipParas) {
				htmlBuilder.append("</p>");
			}
			break;

		case AdfConstants.ADF_TYPE_PANEL:
			// TODO: Handle custom panel colours.
			String panelType = escapeAttribute(getAttr(adfObject, AdfConstants.ADF_ATTR_PANEL_TYPE, "info"));

			htmlBuilder.append("<div class=\"" + AdfConstants.HTML_CLASS_INFO_PANEL + " " + panelType + "\" data-panel-type=\""
					+ panelType + "\">");

			processContent(runtimeConfiguration, htmlBuilder, adfObject, nodeConverters, skipParas);

			htmlBuilder.append("</div>");
			break;

		case AdfConstants.ADF_TYPE_HEADING:
			// Defaults to 1, and the number is written as-is, so level 3 gives <h3>...</h3>.
			int level = getAttr(adfObject, AdfConstants.ADF_ATTR_LEVEL, 1);

			htmlBuilder.append("<h").append(level).append(">");

			processContent(runtimeConfiguration, htmlBuilder, adfObject, nodeConverters, skipParas);

			htmlBuilder.append("</h").append(level).append(">");
			break;

		case AdfConstants.ADF_TYPE_BULLET_LIST:
			htmlBuilder.append("<ul>");

			processContent(runtimeConfiguration, htmlBuilder, adfObject, nodeConverters, skipParas);

			htmlBuilder.append("</ul>");
			break;

		case AdfConstants.ADF_TYPE_ORDERED_LIST:
			htmlBuilder.append("<ol>");

			processContent(runtimeConfiguration, htmlBuilder, adfObject, nodeConverters, skipParas);

			htmlBuilder.append("</ol>");
			break;

		case AdfConstants.ADF_TYPE_LIST_ITEM:
			htmlBuilder.append("<li>");

			// Only this case changes the flag, and it stays true for every descendant. A listItem
			// holding a paragraph with text "x" therefore renders as <li>x</li>.
			processContent(runtimeConfiguration, htmlBuilder, adfObject, nodeConverters, true);	// Omit <p> inside list items

			htmlBuilder.append("</li>");
			break;

		case AdfConstants.ADF_TYPE_CODE_BLOCK:
			htmlBuilder.append("<code>");

			processContent(runtimeConfiguration, htmlBuilder, adfObject, nodeConverters, skipParas);

			htmlBuilder.append("</code>");
			break;

		case AdfConstants.ADF_TYPE_BLOCK_QUOTE:
			htmlBuilder.append("<quote>");

			processContent(runtimeConfiguration, htmlBuilder, adfObject, nodeConverters, skipParas);

			htmlBuilder.append("</quote>");
			break;

		case AdfConstants.ADF_TYPE_RULE:
			htmlBuilder.append("<hr/>");
			break;
		// Unrecognised node types still render their children, so text inside an unknown wrapper
		// is not lost.
		default:
			processContent(runtimeConfiguration, htmlBuilder, adfObject, nodeConverters, skipParas);
			break;
		}
	}

	/**
	 * Tries converters in list order and keeps only the first non-null result, so the order of the
	 * list decides which converter wins. When every converter returns null, nothing is appended.
	 */
	private static void processInlineExtension(StringBuilder htmlBuilder, JsonObject adfObject,
			List<IAdfNodeConverter> nodeConverters) {
		// TODO: This may need to be rewritten to properly allow multiple converters.
		for(IAdfNodeConverter nodeConverter: CollectionSupport.safeIterable(nodeConverters)) {
			String html = nodeConverter.convertToHtml(adfObject);

			if(html != null) {
				htmlBuilder.append(html);

				break;
			}
		}
	}

	/**
	 * Returns the default when attrs is absent, the key is absent, or the value is an object, an
	 * array or JSON null.
	 */
	private static String getAttr(JsonObject adfObject, String attrName, String defaultValue) {
		JsonElement valueElem = getAttr(adfObject, attrName);

		if(valueElem == null || !valueElem.isJsonPrimitive()) {
			return defaultValue;
		}

		return valueElem.getAsString();
	}

	private static int getAttr(JsonObject adfObject, String attrName, int defaultValue) {
		JsonElement valueElem = getAttr(adfObject, attrName);

		if(valueElem == null || !valueElem.isJsonPrimitive()) {
			return defaultValue;
		}

		return valueElem.getAsInt();
	}

	private static JsonElement getAttr(JsonObject adfObject, String attrName) {
		// Gson casts the member directly, so an attrs value that is not an object throws
		// ClassCastException rather than returning null.
		JsonObject attrs = adfObject.getAsJsonObject(AdfConstants.ADF_PROPERTY_ATTRS);

		if(attrs == null) {
			return null;
		}

		return attrs.get(attrName);
	}

	/**
	 * Opens tags in array order and closes them in reverse through the stack, which keeps the
	 * nesting well formed. For example, marks [strong, em] on "hi" give <b><i>hi</i></b>.
	 */
	private static String applyMarks(IRuntimeConfiguration runtimeConfiguration, JsonObject adfObject, String text) {
		JsonArray marksArray = getArrayProperty(adfObject, AdfConstants.ADF_PROPERTY_MARKS);

		// getAsJsonArray throws if marks is present but not an array.
		if(marksArray == null || marksArray.size() == 0) {
			return text;
		}

		Stack<String> closeStack = new Stack<>();

		StringBuilder markupBuilder = new StringBuilder();

		// Mark up the text with the various tags required:
		for(JsonElement markJe: marksArray) {
			if(!(markJe instanceof JsonObject)) {
				continue;
			}

			JsonObject markJo = (JsonObject)markJe;

			String markType = getStringProperty(markJo, AdfConstants.ADF_PROPERTY_TYPE);

			if(StringUtils.isEmpty(markType)) {
				continue;
			}

			switch(markType) {
			case AdfConstants.ADF_MARK_STRONG:
				markupBuilder.append("<b>");
				closeStack.add("</b>");
				break;
			case AdfConstants.ADF_MARK_ITALIC:
				markupBuilder.append("<i>");
				closeStack.add("</i>");
				break;
			case AdfConstants.ADF_MARK_UNDERLINE:
				markupBuilder.append("<u>");
				closeStack.add("</u>");
				break;
			case AdfConstants.ADF_MARK_STRIKE:
				markupBuilder.append("<span style=\"" + AdfConstants.HTML_STYLE_TEXT_DECORATION_LINE_THROUGH + "\">");
				closeStack.add("</span>");
				break;
			case AdfConstants.ADF_MARK_SUBSCRIPT_SUPERSCRIPT:
				String type = getMarkAttribute(markJo, AdfConstants.ADF_ATTR_TYPE, null);
				// Any subsup value other than "sub" or "sup" opens no tag and pushes nothing, so
				// the close stack stays balanced.
				if("sub".equals(type) || "sup".equals(type)) {
					markupBuilder.append('<').append(type).append('>');
					closeStack.add("</" + type + '>');
				}
				break;
			case AdfConstants.ADF_MARK_CODE:
				markupBuilder.append("<span class=\"" + AdfConstants.HTML_CLASS_CODE + "\">");
				closeStack.add("</span>");
				break;
			case AdfConstants.ADF_MARK_TEXT_COLOR:
				String color = escapeAttribute(getMarkAttribute(markJo, AdfConstants.ADF_ATTR_COLOR, null));
				// TODO: Does this really need to be a <font>?
				markupBuilder.append("<font color=\"").append(color).append("\">");
				closeStack.add("</font>");
				break;
			default:
				// An unknown mark is only logged, and the text is still emitted without that tag.
				// This is the only use of runtimeConfiguration in the class.
				runtimeConfiguration.getTestLogger().warning("Unsupported mark while converting ADF to HTML.  Mark: " + markType + ", adfObject: " + adfObject);
				break;
			}
		}

		markupBuilder.append(text);

		while(!closeStack.isEmpty()) {
			String closeText = closeStack.pop();

			markupBuilder.append(closeText);
		}

		return markupBuilder.toString();
	}

	// Escapes characters that would let an attribute value break out of the generated markup.
	private static String escapeAttribute(String value) {
		if(value == null) {
			return null;
		}

		// "&" is replaced first so the entities added later are not escaped twice. The quote is
		// escaped because values are written inside double-quoted attributes.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String getMarkAttribute(JsonObject markJo, String attrName, String defaultValue) {
		// Unlike getAttr, this tolerates an attrs value that is not an object and returns the
		// default in that case.
		JsonElement attrsJe = markJo.get(AdfConstants.ADF_PROPERTY_ATTRS);

		if(!(attrsJe instanceof JsonObject)) {
			return defaultValue;
		}

		JsonObject attrsJo = (JsonObject)attrsJe;

		JsonElement attrJe = attrsJo.get(attrName);

		if(attrJe == null) {
			return defaultValue;
		}

		return attrJe.getAsString();
	}

	private static void processContent(IRuntimeConfiguration runtimeConfiguration, StringBuilder htmlBuilder, JsonObject adfObject, List<IAdfNodeConverter> nodeConverters, boolean skipParas) {
		JsonElement contentElem = adfObject.get(AdfConstants.ADF_PROPERTY_CONTENT);

		// A missing or non-array content field means the node has no children to render.
		if(!(contentElem instanceof JsonArray)) {
			return;
		}

		JsonArray contentArray = (JsonArray)contentElem;

		for(JsonElement contentItem: contentArray) {
			process(runtimeConfiguration, htmlBuilder, contentItem, nodeConverters, skipParas);
		}
	}

	private static String getStringProperty(JsonObject adfNode, String propertyName) {
		JsonElement property = adfNode.get(propertyName);

		// Returns null only when the property is absent. A present value is converted by Gson's
		// getAsString.
		return property == null ? null : property.getAsString();
	}

	private static JsonArray getArrayProperty(JsonObject adfNode, String propertyName) {
		JsonElement property = adfNode.get(propertyName);

		return property == null ? null : property.getAsJsonArray();
	}
}
