package com.elridor.core.support.java;

import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.java.ValueFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * Static helpers for reading, writing and walking DOM trees. Every parse entry point turns off
 * external entities, external DTD loading and XInclude before building.
 */
public class XmlSupport {
    /**
     * Matches the attribute name ignoring case, with null as the fallback.
     */
    public static String getAttribute(Element fromNode, String attrName){
        return getAttribute(fromNode, attrName, true, null);
    }

    /**
     * Returns the value of the first attribute whose name matches. A null element, or one without
     * attributes, yields defaultValue.
     */
    public static String getAttribute(Element fromNode, String attrName, boolean caseInsensitive, String defaultValue) {

        if (null != fromNode && fromNode.hasAttributes()) {
            NamedNodeMap attrMap = fromNode.getAttributes();
            for (int i = 0; i < attrMap.getLength(); i++) {
                Attr attr = (Attr) attrMap.item(i);
                if ((caseInsensitive && attr.getName().equalsIgnoreCase(attrName))
                        || (!caseInsensitive && attr.getName().equals(attrName))) {
                    // The value goes through firstNotNullOrEmpty with defaultValue as the
                    // fallback.
                    return StringSupport.firstNotNullOrEmpty(attr.getValue(), defaultValue);
                }
            }
            return defaultValue;
        }
        return defaultValue;
    }

    /**
     * A missing or empty attribute gives defaultValue. Any other text must parse as an int, so
     * "12" gives 12 while "12px" throws NumberFormatException.
     */
    public static int getAttribute(Element fromNode, String attrName, boolean caseInsensitive, int defaultValue){
        String valueString = getAttribute(fromNode, attrName, caseInsensitive, null);
        if (valueString != null && !valueString.isEmpty()) {
            return Integer.parseInt(valueString);
        }
        return defaultValue;
    }

    /**
     *
     * @param xml node to be written to string
     * @return a formatted string representation of the xml node
     */
    public static String asString(Element xml) {
        // Never throws, since even an Error is caught. A failure comes back as the exception
        // classes and messages in place of XML, so a caller cannot tell output from failure by
        // type.
        try {
            Source xmlInput = new DOMSource(xml);
            StreamResult xmlOutput = new StreamResult(new StringWriter());
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Sets two spaces per nesting level. This key belongs to Apache-derived transformers
            // such as the JDK's; others may ignore it.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(xmlInput, xmlOutput);

            return xmlOutput.getWriter().toString();
        }catch (Throwable t){
            return MessageSupport.getExceptionClassesAndMessages(t);
        }
    }

    /**
     * write an XML document to a file
     * @param xml the XML document
     * @param file the file to write it to
     * @throws Exception if a problem was encountered
     */
    public static void write(Element xml, File file) throws Exception {
        Writer fileWriter = null;
        try {
            Source xmlInput = new DOMSource(xml);
            fileWriter = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            StreamResult xmlOutput = new StreamResult(fileWriter);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(xmlInput, xmlOutput);
        }finally {
            // The writer is closed even when the transform throws, and the exception still
            // propagates.
            if(fileWriter != null){
                fileWriter.close();
            }
        }
    }

        /**
         *
         * @param xml String containing the XML to be converted to a Document
         * @return a Document instance which represents the source string
         * @throws Exception if an exception is thrown during the conversion
         */
    public static Document fromString(String xml) throws Exception {
        // Namespace awareness stays at the factory default, which is off, so prefixed names are
        // read as plain tag names.
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        // Must run before newDocumentBuilder, because the builder takes the factory's features
        // when it is created.
        disableExternalEntities(dbfactory);
        DocumentBuilder builder = dbfactory.newDocumentBuilder();
        return builder.parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Create a new document
     * @return  new unattached document
     * @throws Exception if a problem is encountered
     */
    public static Document newDocument() throws Exception {
        // Nothing is parsed here, so no entity settings are applied; the document starts empty.
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = dbfactory.newDocumentBuilder();
        return builder.newDocument();
    }

    /**
     *
     * @param xmlFile file containing the Document to be parsed
     * @return a parsed instance of the file named by the input argument
     * @throws Exception if an exception is thrown during the attempt to parse
     */
    public static Document parse(File xmlFile) throws Exception {
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        disableExternalEntities(dbfactory);
        DocumentBuilder builder = dbfactory.newDocumentBuilder();
        return builder.parse(xmlFile);
    }

    /**
     *
     * @param xmlBytes a byte[] containing the Document to be parsed
     * @param namespaceAware whether the document builder should be namespace aware
     * @return a parsed instance of the contents of the byte[] named by the input argument
     * @throws Exception if an exception is thrown during the attempt to parse
     */
    public static Document parse(byte[] xmlBytes, boolean namespaceAware) throws Exception {
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        dbfactory.setNamespaceAware(namespaceAware);
        disableExternalEntities(dbfactory);
        DocumentBuilder builder = dbfactory.newDocumentBuilder();
        return builder.parse(new ByteArrayInputStream(xmlBytes));
    }

    /**
     *
     * @param xmlInputStream an InputStream containing the Document to be parsed
     * @param namespaceAware whether the document builder should be namespace aware
     * @return a parsed instance of the contents of the InputStream named by the input argument
     * @throws Exception if an exception is thrown during the attempt to parse
     */
    public static Document parse(InputStream xmlInputStream, boolean namespaceAware) throws Exception {
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        dbfactory.setNamespaceAware(namespaceAware);
        disableExternalEntities(dbfactory);
        DocumentBuilder builder = dbfactory.newDocumentBuilder();
        return builder.parse(xmlInputStream);
    }

    /**
     * Stop the parser from resolving external entities and DTDs.
     * @param dbfactory factory to configure
     * @throws ParserConfigurationException if a feature is not supported
     */
    private static void disableExternalEntities(DocumentBuilderFactory dbfactory) throws ParserConfigurationException {
        // Each setFeature throws when the parser lacks the feature, so parsing fails rather than
        // running with entity resolution left on.
        dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Without this, a DOCTYPE naming an external DTD would be fetched even though validation
        // is off.
        dbfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbfactory.setXIncludeAware(false);
    }

    /**
     * Converts an element to a value tree. Attributes and child elements become named values, and
     * text is kept under "text" or returned alone. For example, <p id="7">hi<q>a</q><q>b</q></p>
     * gives {id:"7", q:["a","b"], text:"hi"}.
     */
    public static IValue toProvarValue(Element xmlElem){
        INamedValueListValue nvlv = ValueFactory.makeNamedValueListValue();

        // Children is a bag of attribute Nodes
        NamedNodeMap attrs = xmlElem.getAttributes();
        for (int a = 0 ; a < attrs.getLength() ; a++)
        {
            Attr att = (Attr)attrs.item(a);

            // Attribute names are stored as they appear, with no prefix. A child element of the
            // same name therefore lands in the same entry, so <p q="1"><q>2</q></p> gives
            // q:["1","2"].
            nvlv.addNamedValue(ValueFactory.makeNamedValue(att.getName(), ValueFactory.makeValue(att.getValue())));
        }

        // Children is a bag of child Element Nodes
        StringBuilder textBuilder = new StringBuilder();
        NodeList childNl = xmlElem.getChildNodes();
        for (int c = 0 ; c < childNl.getLength() ; c++)
        {
            Node childNode = childNl.item(c);
            if(childNode instanceof Element) {
                Element childElem = (Element)childNode;
                // A repeated tag turns its entry into a list on the second occurrence, while a tag
                // seen once stays a single value. Callers must handle both shapes.
                INamedValue existingNv = nvlv.getNamedValue(childElem.getTagName());
                if (existingNv == null) {
                    nvlv.addNamedValue(
                            ValueFactory.makeNamedValue(
                                    childElem.getTagName(),
                                    toProvarValue(childElem)));
                } else {
                    // A sibling with the same tag name already existed - convert the
                    // existing value into a ValueListValue if necessary, then append
                    // this to it or just append this to the existing list if applicable.
                    if (existingNv.getValue() instanceof IValueListValue) {
                        IValueListValue existingVlv = (IValueListValue) existingNv.getValue();
                        // Already a ValueListValue so append the current value.
                        existingVlv.addValue(toProvarValue(childElem));
                    } else {
                        // Not a ValueListValue yet, so convert to one and add the original and current values.
                        IValueListValue newVlv = ValueFactory.makeValueListValue();
                        newVlv.addValue(existingNv.getValue());
                        // A child element with no attributes and no text converts to null, and
                        // that null is stored as a list item.
                        newVlv.addValue(toProvarValue(childElem));
                        existingNv.setValue(newVlv);
                    }
                }
            }
            // CDATA sections are Text nodes too, so their content is appended. Whitespace between
            // child elements is kept as well, so indented XML yields a non-empty "text".
            if(childNode instanceof Text)
            {
                Text childText = (Text)childNode;
                textBuilder.append(childText.getNodeValue());
            }
        }

        // Element with attributes or child elements keeps its text under "text";
        // otherwise the text alone (or null) is returned
        if(!nvlv.isEmpty()){
            if(textBuilder.length() > 0) {
                nvlv.addNamedValue(ValueFactory.makeNamedValue("text", ValueFactory.makeValue(textBuilder.toString())));
            }
            return nvlv;
        } else if(textBuilder.length() > 0){
            return ValueFactory.makeValue(textBuilder.toString());
        } else {
            // An element with no attributes, child elements or text gives null, not an empty
            // value.
            return null;
        }
    }

    /**
     * Returns text from the first element nested that has the supplied tagname.
     *
     * @param element
     * @param tagname
     * @return textContent of the first result of getElementsByTagName
     */
    public static String getFirstElementTextWithTagName(Element element, String tagname) {
        if (element == null || tagname == null) { return null; }
        // Searches all descendants in document order, not only direct children.
        NodeList nodeList = element.getElementsByTagName(tagname);
        if (nodeList == null || nodeList.getLength() == 0) { return null; }
        return nodeList.item(0).getTextContent();
    }

    /**
     * Get the first child Element of the specified Element (or null)
     *
     * @param element Element whose first child should be returned
     * @return The first child Element of element, or null
     */
    public static Element getFirstChildElement(Element element) {
        if (element == null) {
            return null;
        }
        Node child = element.getFirstChild();
        while (child != null) {
            if (child instanceof Element) {
                return (Element) child;
            }
            child = child.getNextSibling();
        }
        return null;
    }

    /**
     * Get the first Element child of the specified Element with the specified tag name
     *
     * @param element - Element whose child should be returned
     * @param tagname - tagname of the child to return
     * @return The required child, or null
     */
    public static Element getFirstChildElementWithTagName(Element element, String tagname) {
        if (element == null || tagname == null) { return null; }
        Node child = element.getFirstChild();
        while (child != null) {
            // Only direct children are checked, and the node name is compared exactly, including
            // any prefix.
            if (child instanceof Element && child.getNodeName().equals(tagname)) {
                return (Element) child;
            }
            child = child.getNextSibling();
        }
        return null;
    }

	/**
	 * Get the following sibling which has the specified tag name
	 *
	 * @param element(Can be null) - Element whose next sibling should be returned
	 * @param tagname(Can be null)  - tagname of the child to return
	 * @return - The sibling element with the matching tagname or null if no sibling matches
	 */
	public static Element getNextSiblingElementWithTagName(Element element, String tagname) {
		if (element == null || tagname == null) {
			return null;
		}

		// The search starts after element itself, so element never matches even when its own tag
		// is tagname.
		Node child = element.getNextSibling();
		while (child != null) {
			if (child instanceof Element && child.getNodeName().equals(tagname)) {
				return (Element) child;
			}
			child = child.getNextSibling();
		}

		return null;
	}

	/**
	 * Get the preceding sibling
	 *
	 * @param element (Can be null) - Element whose previous sibling should be returned
	 * @return - The previous sibling element or null if no sibling matches
	 */
	public static Element getPreviousSiblingElement(Element element) {
		if (element == null) {
			return null;
		}

		// Skips text, comment and other non-Element siblings.
		Node sibling = element.getPreviousSibling();
		while (sibling != null) {
			if (sibling instanceof Element) {
				return (Element) sibling;
			}
			sibling = sibling.getPreviousSibling();
		}

		return null;
	}

    /**
     * Get an Element's first child node text whose name is the supplied tag.
     *
     * @param element - Element whose child nodes should be searched
     * @param tagname - The tag name of the child/text to return
     * @return textContent of the child of supplied element, with the supplied tagName.
     */
    public static String getFirstChildElementTextWithTagName(Element element, String tagname) {
        if (element == null || tagname == null) { return null; }
        Node child = element.getFirstChild();
        while (child != null) {
            // Any node type can match here, not just Elements, because only the node name is
            // compared.
            if (child.getNodeName().equals(tagname)) {
                return child.getTextContent();
            }
            child = child.getNextSibling();
        }
        return null;
    }

    /**
     * Return the first descendant of a supplied element which has a specified tagname.
     * @param element(Can be null) - The Element whose descendant should be returned
     * @param tagName(Can be null) - The tagName to match
     * @return element of type Element, or null
     */
    public static Element getFirstElementWithTagName(Element element, String tagName){
        if (element == null || tagName == null) { return null; }
        // getElementsByTagName returns only Elements, so the cast below holds.
        NodeList nodeList = element.getElementsByTagName(tagName);
        if (nodeList == null || nodeList.getLength() == 0) { return null; }
       return (Element)nodeList.item(0);
    }

    /**
     * Convert a NodeList into a list of Elements, ignoring any non-Element children
     *
     * @param nodelist NodeList to process
     * @return List of Elements
     */
    public static List<Element> toElementList(NodeList nodelist) {
        List<Element> result = new ArrayList<Element>();
        for (int i = 0; i < nodelist.getLength(); i++) {
            Node n = nodelist.item(i);
            if (n instanceof Element) {
                result.add((Element)n);
            }
        }
        return result;
    }

    /**
     * Remove all direct sub-values whose name begins with @ i.e. an attribute.
     * @param fromValue Value containing possible attribute keys
     */
    public static void removeAttributeSubvalues(INamedValueListValue fromValue){
        List<INamedValue> subValues = fromValue.getNamedValues();
        // Walks backwards so that removing index i leaves the indices still to visit unchanged.
        for (int i = subValues.size()-1 ; i >= 0 ; i--) {{
            INamedValue subValue = subValues.get(i);
            // Entries with a null name are kept.
            if(subValue.getValueName() != null && subValue.getValueName().startsWith("@")){
                subValues.remove(i);
            }
        }}
    }

    /**
     * Builds name[position] steps from forElement upward, stopping before relativeToElement or the
     * document element. For the second <b> under <a> under root <r>, the result is "/a[1]/b[2]".
     * If forElement is the root or relativeToElement, the result is "".
     */
    public static String getXpathForElement(Element forElement, Element relativeToElement) {
        StringBuilder xpathBuilder = new StringBuilder();
        Node forNode = forElement;
        while(forNode != null
                && forNode != forNode.getOwnerDocument().getDocumentElement()
                && relativeToElement != forNode) {
            // The walk goes from the leaf upward, so each step is prepended and its characters are
            // inserted in reverse order.
            xpathBuilder.insert(0, ']')
                    .insert(0, getElementPositionalQualifier(forNode))
                    .insert(0, '[')
                    .insert(0, forNode.getNodeName())
                    .insert(0, '/');
            forNode = forNode.getParentNode();
        }
        return xpathBuilder.toString();
    }

    /**
     * Gives the 1-based position of forNode among its parent's children with the same node name,
     * counting up to and including forNode. For example, <a><b/><c/><b/></a> gives 2 for the
     * second b.
     */
    private static int getElementPositionalQualifier(Node forNode) {
        int position = 0;
        Node parentNode = forNode.getParentNode();
        Node childNode = parentNode.getFirstChild();
        while(childNode != null) {
            if(forNode.getNodeName().equals(childNode.getNodeName())) {
                position++;
            }
            if(forNode == childNode) {
                break;
            }
            childNode = childNode.getNextSibling();
        }
        return position;
    }

    /**
     * Simple Method to Get Text from a String XML for a given keyfield
     *
     * @param xmlString  the XML Contents
     * @param keyField   the XML Tag name to fetch
     */
    public static String getValueFromXMLString(String xmlString, String keyField) {
        // Null or empty input gives null, while an absent tag gives "". Callers therefore see two
        // different not-found results.
        if (StringUtils.isEmpty(xmlString)) {
            return null;
        }
        String xmlKeyValue = "";
        // Only a bare "<key>" opening tag matches; one with attributes or whitespace is not found.
        // The first opening and first closing tag are used. For example, "<r><id>42</id></r>" with
        // key "id" gives "42", where the start is the index of "<id>" plus the key length plus 2.
        if (xmlString.contains("<"+keyField+">")) {
            xmlKeyValue = xmlString.substring(xmlString.indexOf("<" + keyField + ">") + keyField.length() + 2,
                    xmlString.indexOf("</" + keyField + ">"));
        }
        return xmlKeyValue;
    }
}
