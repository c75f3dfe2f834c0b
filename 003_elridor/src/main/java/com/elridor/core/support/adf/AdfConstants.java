/*
 * Holds the string keys the ADF-to-HTML converter matches against ADF JSON: node types, mark
 * types, attribute names and property names. It also holds the HTML class and style strings the
 * converter writes out in their place.
 */
package com.elridor.core.support.adf;

public class AdfConstants {
	public static final String ADF_MARK_TEXT_COLOR = "textColor";

	public static final String ADF_MARK_SUBSCRIPT_SUPERSCRIPT = "subsup";

	public static final String ADF_MARK_STRIKE = "strike";

	public static final String ADF_MARK_UNDERLINE = "underline";
	
	/**
	 * The converter renders this mark as a <b> element.
	 */
	public static final String ADF_MARK_STRONG = "strong";	// Bold
	
	/**
	 * The converter renders this mark as an <i> element.
	 */
	public static final String ADF_MARK_ITALIC = "em";

	public static final String ADF_TYPE_INLINE_EXTENSION = "inlineExtension";

	public static final String ADF_TYPE_PARAGRAPH = "paragraph";

	public static final String ADF_TYPE_HEADING = "heading";

	public static final String ADF_TYPE_BULLET_LIST = "bulletList";

	public static final String ADF_TYPE_ORDERED_LIST = "orderedList";

	public static final String ADF_TYPE_LIST_ITEM = "listItem";

	public static final String ADF_TYPE_CODE_BLOCK = "codeBlock";

	public static final String ADF_TYPE_BLOCK_QUOTE = "blockquote";

	public static final String ADF_TYPE_RULE = "rule";

	public static final String ADF_MARK_CODE = "code";

	/**
	 * Throwing here means even a reflective call to the constructor fails, so the class only
	 * serves its static fields.
	 */
	private AdfConstants() {
		throw new IllegalStateException("Utility class, cannot be instantiated");
	}

	public static final String ADF_ATTR_EXTENSION_TYPE = "extensionType";

	public static final String ADF_ATTR_EXTENSION_KEY = "extensionKey";

	/**
	 * ADF_TYPE_TEXT, ADF_ATTR_TEXT and ADF_PROPERTY_TEXT share the value "text". One is matched as
	 * a node's type value, the others are used as key names, so they can't be merged without
	 * checking each use.
	 */
	public static final String ADF_TYPE_TEXT = "text";

	public static final String ADF_TYPE_DOC = "doc";

	public static final String ADF_ATTR_PANEL_TYPE = "panelType";

	public static final String ADF_TYPE_PANEL = "panel";

	public static final String ADF_ATTR_LEVEL = "level";

	public static final String ADF_ATTR_COLOR = "color";

	public static final String ADF_PROPERTY_CONTENT = "content";

	public static final String ADF_PROPERTY_ATTRS = "attrs";

	public static final String ADF_PROPERTY_TYPE = "type";

	public static final String ADF_ATTR_PARAMETERS = "parameters";

	public static final String ADF_ATTR_TEXT = "text";

	/**
	 * This key is read inside a mark's attrs, for example the subsup mark's "sub" or "sup", while
	 * ADF_PROPERTY_TYPE is read on the node or mark itself.
	 */
	public static final String ADF_ATTR_TYPE = "type";

	public static final String ADF_PROPERTY_TEXT = "text";
	
	public static final String ADF_PROPERTY_MARKS = "marks";

	/**
	 * The converter writes this as the panel div's first class, followed by the panel type.
	 */
	public static final String HTML_CLASS_INFO_PANEL = "ak-editor-panel";

	public static final String HTML_CLASS_CODE = "code";

	public static final String HTML_STYLE_TEXT_DECORATION_LINE_THROUGH = "text-decoration: line-through;";

}
