/*
 * Reads and writes object graphs as XML DOM trees, with a stack of DOM nodes as the cursor that
 * every get and put works from. Writing constructors build an empty output document, push a
 * starting node, and may serialise a root object at once; the typed put overloads then add
 * elements, attributes or text under the node on top of the stack. A portable, list or map pushes
 * its own node, hands the serialiser to the object (toPortable, fromPortable) or loops over its
 * items, and pops the node when done. Reading starts from an input document's root element, and
 * the typed getters return defaults when a value is absent. The finished output document is turned
 * into indented UTF-8 text by a JAXP Transformer for a string, file or writer.
 */
package com.elridor.core.serialization.java;

import com.elridor.core.serialization.api.IHasEndLineAndColumn;
import com.elridor.core.serialization.api.IHasStartLineAndColumn;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortable.FieldPlacement;
import com.elridor.core.serialization.api.IPortableClassDetails;
import com.elridor.core.serialization.api.IPortableClassRegistry;
import com.elridor.core.serialization.api.IXmlSerializer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XmlSerializerImpl  extends AbstractSerializer implements IXmlSerializer
{
    /**
     * Document being read; set only by the reading constructor, and left null by every writing
     * constructor.
     */
    public Document inputDom;
    /**
     * Document being built by the put overloads; null in a reader, so calling put on a reader
     * fails when it tries to create nodes.
     */
    public Document outputDom;
    /**
     * Cursor for both reading and writing: each get and put works relative to peek(), and any
     * method that pushes a frame pops it before returning, so the caller finds the same top entry
     * afterwards.
     */
    public Stack<StackEntry> elementStack;

    /**
     * One frame of the cursor: the node whose children or attributes are being read or written,
     * plus the list item currently being read when the frame is a list or map.
     */
    public static class StackEntry
    {
        /**
         * Usually an Element, but it can be the Document (bottom frame while writing) or an Attr
         * (a portable placed as an attribute), so code that casts it to Element depends on which
         * frame is on top.
         */
        public Node node;
        /**
         * Set by getList for each child element before the item getter runs; the AsListItem
         * branches of the getters read this node instead of searching by name.
         */
        public Node listChildNode;
        /**
         * Set to true on frames pushed for list and map elements.
         */
        public boolean isList;

        public StackEntry(Node element)
        {
            this.node = element;
        }

        public StackEntry(Element element, boolean isList)
        {
            this.node = element;
            this.isList = isList;
        }
    }

    /**
     * Uses the object's runtime class to find its registered tag, so the root element is named
     * after that class's tag.
     */
    public XmlSerializerImpl(IPortable forPortable, IPortableClassRegistry portableClassRegistry)
    {
        this(forPortable, forPortable.getClass(), portableClassRegistry);
    }

    /**
     * Writes any supported value as the root, named topLevelElement; a portable root also gets a
     * "class" attribute holding its tag, which the getters later use to pick the class.
     */
    public XmlSerializerImpl(Object forPortable, String topLevelElement, IPortableClassRegistry portableClassRegistry)
    {
        super(portableClassRegistry);

        try
        {
            // Use the default (non-validating) parser
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            // Create a new outputDom
            outputDom = documentBuilder.newDocument();

            elementStack = new Stack<>();
            // The Document node itself is the first parent, so the single element appended by the
            // put below becomes the document element.
            elementStack.push(new StackEntry(outputDom));

            // Routes through put(Object), so the value's type decides how it is written; a null
            // value or an unsupported type leaves the document empty.
            this.put(forPortable, 0, topLevelElement, FieldPlacement.AsElement, null, "class");
        }
        catch (ParserConfigurationException ex)
        {
            throw new TestError(ex, this, "ctor", "Error creating DOM.  Messages: {1}", SerializationSupport.getExceptionMessages(ex));
        }
    }

	/**
	 * Serialises a portable under the tag registered for portableClass, which can differ from the
	 * object's own runtime class.
	 */
	public XmlSerializerImpl(IPortable forPortable, Class<? extends IPortable> portableClass, IPortableClassRegistry portableClassRegistry)
    {
        super(portableClassRegistry);

        try
        {
            // Use the default (non-validating) parser
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();   

            // Create a new outputDom
            outputDom = documentBuilder.newDocument();

            elementStack = new Stack<>();
            elementStack.push(new StackEntry(outputDom));

            IPortableClassDetails pc = portableClassRegistry.getPortableClassWithClass(portableClass);
            assert pc != null;
            // The tag serves both as the root element name and as the default class name, and no
            // class attribute is written because the element name already carries the tag.
            this.put(forPortable, 0, pc.getPortableClassTag(), pc.getPortableClassTag(), FieldPlacement.AsElement, null);
        }
        catch (ParserConfigurationException ex)
        {
            throw new TestError(ex, this, "ctor", "Error creating DOM.  Messages: {1}", SerializationSupport.getExceptionMessages(ex));
        }
    }

    /**
     * Starts an envelope document with just a root element; nothing is serialised here, and later
     * put calls add children under the root.
     */
    public XmlSerializerImpl(String topLevelElementName, int requestId, IPortableClassRegistry portableClassRegistry)
    {
        super(portableClassRegistry);

        try
        {
            // Use the default (non-validating) parser
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            // outputDom content
            outputDom = documentBuilder.newDocument();
            Element topLevelElem = outputDom.createElement(topLevelElementName);
            outputDom.appendChild(topLevelElem);
            // A requestId of 0 or less writes no attribute, so for example 0 produces a bare root
            // element.
            if(requestId > 0)
                topLevelElem.setAttribute("requestId", Integer.toString(requestId));

            elementStack = new Stack<>();
            // The root element, not the Document, is the first parent, so puts nest inside it.
            elementStack.push(new StackEntry(topLevelElem));
        }
        catch (ParserConfigurationException ex)
        {
            throw new TestError(ex, this, "ctor", "Error creating DOM.  Messages: {1}", SerializationSupport.getExceptionMessages(ex));
        }
    }

    /**
     * Sets up a reader whose cursor starts on the input document's root element; outputDom stays
     * null.
     */
    public XmlSerializerImpl(Document inputDocument, IPortableClassRegistry portableClassRegistry)
    {
        super(portableClassRegistry);

        inputDom = inputDocument;

        elementStack = new Stack<>();
        // getPortable(String) can read the root object straight away because this entry is on top.
        elementStack.push(new StackEntry(inputDocument.getDocumentElement()));
    }

    @Override
    public int getRequestId()
    {
        // Returns -1 regardless of any requestId attribute written by the envelope constructor.
        return -1;
    }

    @Override
    public int getAlreadySerialisedId(Object object)
    {
        // Returns -1 for every object.
        return -1;
    }

    @Override
    public Object get(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        // Passing null makes the type come from a "class" attribute, or "string" when that is
        // absent.
        return get(fieldId, fieldName, fieldPlacement, defaultValue, null);
    }

    @Override
    public Object get(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue, String valueClassAttributeName)
    {
        // AsContent reads the value held in the current node itself, so the type comes from that
        // node's attributes.
        if(fieldPlacement == FieldPlacement.AsContent)
        {
            StackEntry parentStackEntry = elementStack.peek();
            Node parentNode = parentStackEntry.node;
            String className = "string";
            // With an explicit attribute name, a node that lacks it yields null rather than
            // defaultValue; getMap relies on this for key and value elements that carry no
            // valueClass.
            if(valueClassAttributeName != null)
            {
                if(!((Element)parentNode).hasAttribute(valueClassAttributeName))
                    return null;
                className = ((Element)parentNode).getAttribute(valueClassAttributeName);
            }
            else if(((Element)parentNode).hasAttribute("class"))
                className = ((Element)parentNode).getAttribute("class");

            return getAsClass(className, fieldId, fieldName, fieldPlacement, defaultValue);
        }
        else if(fieldPlacement == FieldPlacement.AsElement)
        {
            StackEntry parentStackEntry = elementStack.peek();
            Node parentNode = parentStackEntry.node;
            // AsElement looks for the first child element named fieldName; if there is none,
            // defaultValue is returned without any type lookup.
            Element valueElem = this.getElement(parentNode, fieldName);
            if(valueElem == null)
                return defaultValue;
            String className = "string";
            // The explicit attribute wins, then "class", then "string"; for example <n
            // valueClass="int">5</n> read with "valueClass" gives the Integer 5.
            if(valueClassAttributeName != null && valueElem.hasAttribute(valueClassAttributeName))
                className = valueElem.getAttribute(valueClassAttributeName);
            else if(valueElem.hasAttribute("class"))
                className = valueElem.getAttribute("class");

            // The typed getter is called with the same placement and name, so it finds the same
            // child element again and reads its text.
            return getAsClass(className, fieldId, fieldName, fieldPlacement, defaultValue);
        }
        else
            throw new UnsupportedOperationException("Not supported yet.");
    }

    // Hands the read to the typed getter for the type name; names that are not built-in types are
    // portable class tags.
    private Object getAsClass(String className, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        // Names are matched exactly and case-sensitively, so "String" or "Int" falls through to
        // getPortable, which throws TestError unless the registry holds that tag.
        if("string".equals(className))
            return getString(fieldId, fieldName, fieldPlacement, defaultValue);
        else if("int".equals(className))
            return getInt(fieldId, fieldName, fieldPlacement, defaultValue);
        else if("decimal".equals(className))
            return getDecimal(fieldId, fieldName, fieldPlacement, defaultValue);
        else if("date".equals(className))
            return getDate(fieldId, fieldName, fieldPlacement, defaultValue);
        else if("dateTime".equals(className))
            return getDateTime(fieldId, fieldName, fieldPlacement, defaultValue);
        else if("long".equals(className))
            return getLong(fieldId, fieldName, fieldPlacement, defaultValue);
        else if("boolean".equals(className))
            return getBoolean(fieldId, fieldName, fieldPlacement, defaultValue);
        else if("list".equals(className))
            return getList(fieldId, fieldName, fieldPlacement, defaultValue);
        else
            return getPortable(fieldId, fieldName, className, fieldPlacement, defaultValue);
    }

    /**
     * Only the exact text "true" gives true; "TRUE", "1" or "yes" all give false, while absent
     * values give defaultValue.
     */
    @Override
    public Boolean getBoolean(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        StackEntry parentStackEntry = elementStack.peek();
        Node parentNode = parentStackEntry.node;
        // List items are read from the child getList selected, not found by name.
        if(fieldPlacement == FieldPlacement.AsListItem)
            return "true".equals(this.getText(parentStackEntry.listChildNode));

        if(fieldPlacement == FieldPlacement.AsAttribute)
            {
            	if(!(parentNode instanceof Element))
            		throw new TestError(this, "getString", "notElement", "Attempt to extract an attribute to a non-element.  ValueName: {1}, Parent Type: {2}.", fieldName, parentStackEntry.node.getClass().getSimpleName());
            	Element parentElem = (Element)parentNode;
                if(parentElem.hasAttribute(fieldName))
                    return "true".equals(parentElem.getAttribute(fieldName));

                // A missing attribute returns defaultValue cast to Boolean, so a default of
                // another type throws ClassCastException here.
                if(defaultValue != null)
                    return (Boolean)defaultValue;
                return null;
            }

        // With no Text children the default is returned; text such as "false" gives false.
        if(fieldPlacement == FieldPlacement.AsContent)
            {
                String text = this.getText(parentNode);
                if(text == null)
                    return defaultValue == null ? null : (Boolean)defaultValue;
                return "true".equals(text);
            }

        // The remaining case is AsElement: the value is the text of the first child element named
        // fieldName.
        Element valueElem = this.getElement(parentNode, fieldName);
        if(valueElem == null)
        {
            if(defaultValue != null)
                return (Boolean)defaultValue;
            return null;
        }
        String valueText = this.getText(valueElem);
        // An element with no text content, such as <flag/>, falls back to defaultValue.
        if(valueText == null)
            return (Boolean)defaultValue;
        return "true".equals(valueText);
    }

    /**
     * Gathers the text for the chosen placement, then parses it; this text-then-parse pattern is
     * shared by getLong, getDecimal, getDate and getDateTime.
     */
    @Override
    public Integer getInt(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        StackEntry parentStackEntry = elementStack.peek();
        Node parentNode = parentStackEntry.node;
        String intString = null;

        // In list mode, the current item's text is parsed; for example <int>42</int> gives 42.
        if(fieldPlacement == FieldPlacement.AsListItem)
            intString = this.getText(parentStackEntry.listChildNode);
        else if(fieldPlacement == FieldPlacement.AsAttribute)
            {
            	if(!(parentNode instanceof Element))
            		throw new TestError(this, "getString", "notElement", "Attempt to extract an attribute to a non-element.  ValueName: {1}, Parent Type: {2}.", fieldName, parentStackEntry.node.getClass().getSimpleName());
            	Element parentElem = (Element)parentNode;
                if(parentElem.hasAttribute(fieldName))
                    intString = parentElem.getAttribute(fieldName);
   			}
        else if(fieldPlacement == FieldPlacement.AsContent)
            intString = this.getText(parentNode);
        else
        {
            Element valueElem = this.getElement(parentNode, fieldName);
            if(valueElem != null)
                intString = this.getText(valueElem);
        }

        // Missing and empty text both return defaultValue, so <count/> and an absent count read
        // the same.
        if(intString == null || intString.length() == 0)
            return (Integer)defaultValue;

        // Surrounding whitespace or a non-numeric text such as "4.0" makes parseInt throw
        // NumberFormatException, which is not caught here.
        return Integer.parseInt(intString);
    }

    /**
     * Same lookup as getInt, but parses into a long and accepts an Integer default as well as a
     * Long.
     */
    @Override
    public Long getLong(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        StackEntry parentStackEntry = elementStack.peek();
        Node parentNode = parentStackEntry.node;
        String longString = null;

        if(fieldPlacement == FieldPlacement.AsListItem)
            longString = this.getText(parentStackEntry.listChildNode);
        else if(fieldPlacement == FieldPlacement.AsAttribute)
            {
            	if(!(parentNode instanceof Element))
            		throw new TestError(this, "getString", "notElement", "Attempt to extract an attribute to a non-element.  ValueName: {1}, Parent Type: {2}.", fieldName, parentStackEntry.node.getClass().getSimpleName());
            	Element parentElem = (Element)parentNode;
                if(parentElem.hasAttribute(fieldName))
                    longString = parentElem.getAttribute(fieldName);
            }
        else if(fieldPlacement == FieldPlacement.AsContent)
            longString = this.getText(parentNode);
        else
        {
            Element valueElem = this.getElement(parentNode, fieldName);
            if(valueElem != null)
                longString = this.getText(valueElem);
        }

        if(longString == null || longString.length() == 0)
        {
            // An Integer default is widened, so a default of 0 yields 0L instead of a
            // ClassCastException from the Long cast below.
            if(defaultValue instanceof Integer)
            {
                int integer = (Integer)defaultValue;
                return (long)integer;
            }
            return (Long)defaultValue;
        }
        
        return Long.parseLong(longString);
    }

    /**
     * Reads text written by toPlainString in put(BigDecimal) and parses it with BigDecimal's
     * string constructor.
     */
    @Override
    public BigDecimal getDecimal(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        StackEntry parentStackEntry = elementStack.peek();
        Node parentNode = parentStackEntry.node;
        String decimalString = null;

        if(fieldPlacement == FieldPlacement.AsListItem)
            decimalString = this.getText(parentStackEntry.listChildNode);
        else if(fieldPlacement == FieldPlacement.AsAttribute)
        {
        	if(!(parentNode instanceof Element))
            	throw new TestError(this, "getString", "notElement", "Attempt to extract an attribute to a non-element.  ValueName: {1}, Parent Type: {2}.", fieldName, parentStackEntry.node.getClass().getSimpleName());
            Element parentElem = (Element)parentNode;
            if(parentElem.hasAttribute(fieldName))
            	decimalString = parentElem.getAttribute(fieldName);   			
        }
        else if(fieldPlacement == FieldPlacement.AsContent)
            decimalString = this.getText(parentNode);
        else
        {
            Element valueElem = this.getElement(parentNode, fieldName);
            if(valueElem != null)
                decimalString = this.getText(valueElem);
        }

        if(decimalString == null || decimalString.length() == 0)
            return (BigDecimal)defaultValue;
        
        // Text with an exponent such as "1E+3" is also accepted by the BigDecimal constructor.
        return new BigDecimal(decimalString);
    }

    /**
     * The text holds milliseconds since the epoch, as written by put(java.util.Date), and is
     * turned into a java.sql.Date.
     */
    @Override
    public Date getDate(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        StackEntry parentStackEntry = elementStack.peek();
        Node parentNode = parentStackEntry.node;
        String dateString = null;

        if(fieldPlacement == FieldPlacement.AsListItem)
            dateString = this.getText(parentStackEntry.listChildNode);
        else if(fieldPlacement == FieldPlacement.AsAttribute)
        {
            if(!(parentNode instanceof Element))
                throw new TestError(this, "getString", "notElement", "Attempt to extract an attribute to a non-element.  ValueName: {1}, Parent Type: {2}.", fieldName, parentStackEntry.node.getClass().getSimpleName());
            Element parentElem = (Element)parentNode;
            if(parentElem.hasAttribute(fieldName))
            	dateString = parentElem.getAttribute(fieldName);   			
        }
        else if(fieldPlacement == FieldPlacement.AsContent)
            dateString = this.getText(parentNode);
        else
        {
            Element valueElem = this.getElement(parentNode, fieldName);
            if(valueElem != null)
                dateString = this.getText(valueElem);
        }

        if(dateString == null || dateString.length() == 0)
            return (Date)defaultValue;
        
        // For example "1500" gives a Date whose getTime() is 1500; text that is not a whole number
        // throws NumberFormatException.
        long utc = Long.parseLong(dateString);
        return new Date(utc);
    }

    /**
     * Mirrors getDate, but builds a Timestamp from the millisecond count, matching what
     * put(Timestamp) writes.
     */
    public Timestamp getDateTime(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        StackEntry parentStackEntry = elementStack.peek();
        Node parentNode = parentStackEntry.node;
        String dateString = null;

        if(fieldPlacement == FieldPlacement.AsListItem)
            dateString = this.getText(parentStackEntry.listChildNode);
        else  if(fieldPlacement == FieldPlacement.AsAttribute)
        {
        	if(!(parentNode instanceof Element))
            	throw new TestError(this, "getString", "notElement", "Attempt to extract an attribute to a non-element.  ValueName: {1}, Parent Type: {2}.", fieldName, parentStackEntry.node.getClass().getSimpleName());
            Element parentElem = (Element)parentNode;
            if(parentElem.hasAttribute(fieldName))
            	dateString = parentElem.getAttribute(fieldName);   			
        }
        else if(fieldPlacement == FieldPlacement.AsContent)
            dateString = this.getText(parentNode);
        else
        {
            Element valueElem = this.getElement(parentNode, fieldName);
            if(valueElem != null)
                dateString = this.getText(valueElem);
        }

        if(dateString == null || dateString.length() == 0)
            return (Timestamp)defaultValue;

        // Only whole milliseconds come back, since put(Timestamp) writes getTime(), which carries
        // no finer fraction.
        long utc = Long.parseLong(dateString);
        return new Timestamp(utc);
    }

    /**
     * Rebuilds a list from the child elements of a list element, choosing each item's reader by
     * the child's element name.
     */
    @Override
    public List getList(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        StackEntry parentStackEntry = elementStack.peek();
        Node parentNode = parentStackEntry.node;

        Element listElem;
        // AsContent means the current node is itself the list element, as when a list was written
        // with AsContent.
        if(fieldPlacement == FieldPlacement.AsContent)
        {
            listElem = (Element)parentStackEntry.node;
        }
        else
        {
            listElem = this.getElement(parentNode, fieldName);
        }

        // A missing list yields null, not defaultValue.
        if(listElem == null)
            return null;

        // The list frame makes the AsListItem getters read from listChildNode; it is popped after
        // the loop.
        StackEntry listEntry = new StackEntry(listElem);
        listEntry.isList = true;
        elementStack.push(listEntry);

        List result = new ArrayList();

        NodeList childNodes = listElem.getChildNodes();
        for(int i = 0; i < childNodes.getLength(); ++i)
        {
            Node childNode = childNodes.item(i);

            // Whitespace and other non-element children between items are skipped, so indentation
            // added by asString does not create items.
            if(!(childNode instanceof Element))
                continue;

            Element childElem = (Element)childNode;
            // Set before each getter call so the AsListItem branch reads this child.
            listEntry.listChildNode = childElem;
            String childName = childElem.getNodeName();
            Object listObj;
            // Only "string" items and registered portable tags are read; children of any other
            // name, such as <int> or <decimal>, are added as null, so the list length still
            // matches the child element count.
            if("string".equals(childName))
                listObj = this.getString(-1, "string", FieldPlacement.AsListItem, null);
            else if(portableClassRegistry.containsTag(childName))
                listObj = this.getPortable(-1, childName, childName, FieldPlacement.AsListItem, null);
            else
                listObj = null;

            result.add(listObj);
        }

        // Restores the caller's frame, so the next field is looked up under the same parent as
        // before the call.
        elementStack.pop();
        return result;
    }

    /**
     * Rebuilds a map from <entry> children, each holding <key> and <value> elements written by
     * put(Map).
     */
    @Override
    public Map getMap(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        StackEntry parentStackEntry = elementStack.peek();
        Node parentNode = parentStackEntry.node;

        Element listElem;
        if(fieldPlacement == FieldPlacement.AsContent)
        {
            listElem = (Element)parentStackEntry.node;
        }
        else
        {
            listElem = this.getElement(parentNode, fieldName);
        }

        if(listElem == null)
            return null;

        StackEntry mapEntry = new StackEntry(listElem);
        mapEntry.isList = true;
        elementStack.push(mapEntry);

        Map result = new HashMap();

        NodeList childNodes = listElem.getChildNodes();
        for(int i = 0; i < childNodes.getLength(); ++i)
        {
            Node childNode = childNodes.item(i);

            if(!(childNode instanceof Element))
                continue;

            Element childElem = (Element)childNode;
            Object key = null;
            Object value = null;
            NodeList subNodes = childElem.getChildNodes();
            // Within one entry, the last key and value elements seen win; an entry that has
            // neither puts null mapped to null.
            for(int j = 0; j < subNodes.getLength(); ++j)
            {
                Node subNode = subNodes.item(j);

                if(!(subNode instanceof Element))
                    continue;

                Element subElem = (Element)subNode;

                if("key".equals(subElem.getNodeName()))
                {
                    StackEntry keyEntry = new StackEntry(subElem);
                    elementStack.push(keyEntry);
                    // The key element is pushed and read AsContent, so its valueClass attribute
                    // picks the type; for example <key valueClass="int">7</key> gives the Integer
                    // 7.
                    key = this.get(1, "key", FieldPlacement.AsContent, null, "valueClass");
                    elementStack.pop();
                }

                if("value".equals(subElem.getNodeName()))
                {
                    StackEntry valueEntry = new StackEntry(subElem);
                    elementStack.push(valueEntry);
                    // A value element lacking valueClass yields null, because get returns null
                    // when the named attribute is missing.
                    value = this.get(2, "value", FieldPlacement.AsContent, null, "valueClass"); 
                    elementStack.pop();
                }
            }

            // HashMap accepts null keys, and entries with equal keys keep only the last value.
            result.put(key, value);
        }

        elementStack.pop();
        return result;
    }

    /**
     * Creates an instance of a registered portable class and lets it read its own fields from the
     * node chosen by the placement.
     */
    @Override
    public <T extends IPortable> T getPortable(int fieldId, String fieldName, String className, FieldPlacement fieldPlacement, Object defaultValue)
    {
        StackEntry parentStackEntry = elementStack.peek();
        Node parentNode = parentStackEntry.node;
        String portableClassName = className;
        Node portableClassNode;
        // In list mode the element name is the class tag, for example <person> is looked up as tag
        // "person".
        if(fieldPlacement == FieldPlacement.AsListItem)
        {
            portableClassNode = parentStackEntry.listChildNode;
            portableClassName = portableClassNode.getNodeName();
        }
        else if(fieldPlacement == FieldPlacement.AsAttribute)
        {
            // For an attribute the Attr node becomes the current node, so the object's fields are
            // read from the attribute's children.
            portableClassNode = ((Element)parentNode).getAttributeNode(fieldName);
        }
        else if(fieldPlacement == FieldPlacement.AsContent)
        {
            // AsContent reads the object from the current node itself, with className as the tag.
            portableClassNode = parentNode;
        }
        else
        {
            // For AsElement, a "class" attribute overrides className, and with neither the element
            // name is used as the tag.
            portableClassNode = this.getElement(parentNode, fieldName);
            if(portableClassNode == null)
                return (T)defaultValue;
            if(((Element)portableClassNode).hasAttribute("class"))
                portableClassName = ((Element)portableClassNode).getAttribute("class");
            if(portableClassName == null || portableClassName.isEmpty())
                portableClassName = ((Element)portableClassNode).getNodeName();
        }

        // A missing attribute leaves the node null, so defaultValue is returned.
        if(portableClassNode == null)
            return (T)defaultValue;

        // The portable's fields are read relative to this node while fromPortable runs.
        elementStack.push( new StackEntry(portableClassNode));
        IPortableClassDetails pc = this.portableClassRegistry.getPortableClassWithTag(portableClassName);
        if(pc == null)
            throw new TestError(this, "getPortable", "classNotRegistered", "Portable class name not registered.  ValueName: {1}, Class Name: {2}.", fieldName, portableClassName);

        T result;
        try
        {
            // A no-arg constructor is required, and setAccessible lets it be private; any failure
            // is wrapped in TestError with the implementing class name.
            Constructor<?> noargCtor = pc.getImplementingClass().getDeclaredConstructor();
            noargCtor.setAccessible(true);
            result = (T)noargCtor.newInstance();
        }
        catch (Exception ex)
        {
            throw new TestError(ex, this, "getPortable", "Error creating portable instance.  Field Name: {1}, Class Name: {2}, ImplClass: {3}, Messages: {4}.", fieldName, portableClassName, pc.getImplementingClass().getCanonicalName(), SerializationSupport.getExceptionMessages(ex));
        }
        // fromPortable calls back into this serialiser's getters, which may push and pop further
        // frames for nested objects.
        result.fromPortable(this);
        this.elementStack.pop();

        // Line and column data come from the node the object was read from.
        setStartAndEnd(result, portableClassNode);

        return result;
    }

    /**
     * Copies source positions stored as DOM user data on the node into objects that accept them;
     * each of the four keys is applied only when its value is an Integer, and a node with none
     * leaves the object unchanged.
     */
    private static void setStartAndEnd(Object result, Node node)
    {
        if(result instanceof IHasStartLineAndColumn)
        {
            IHasStartLineAndColumn hasStartLineAndColumn = (IHasStartLineAndColumn)result;
            if(node.getUserData("startLine") instanceof Integer)
            {
                Integer startLineNumber = (Integer)node.getUserData("startLine");
                hasStartLineAndColumn.setStartLine(startLineNumber);
            }
            if(node.getUserData("startColumn") instanceof Integer)
            {
                Integer startLineColumn = (Integer)node.getUserData("startColumn");
                hasStartLineAndColumn.setStartColumn(startLineColumn);
            }
        }
        if(result instanceof IHasEndLineAndColumn)
        {
            IHasEndLineAndColumn hasEndLineAndColumn = (IHasEndLineAndColumn)result;
            if(node.getUserData("endLine") instanceof Integer)
            {
                Integer endLineNumber = (Integer)node.getUserData("endLine");
                hasEndLineAndColumn.setEndLine(endLineNumber);
            }
            if(node.getUserData("endColumn") instanceof Integer)
            {
                Integer endLineColumn = (Integer)node.getUserData("endColumn");
                hasEndLineAndColumn.setEndColumn(endLineColumn);
            }
        }
    }

    /**
     * Reads the object held by the current top node itself, without pushing a frame, which suits
     * the document element at the start of reading.
     */
    @Override
    public <T extends IPortable> T getPortable(String className)
    {
        StackEntry parentStackEntry = elementStack.peek();
        String portableClassName = className;
        Node portableClassNode = parentStackEntry.node;
        // The tag comes from the "class" attribute if present, else className, else the element
        // name; an unregistered tag throws TestError.
        if(((Element)portableClassNode).hasAttribute("class"))
            portableClassName = ((Element)portableClassNode).getAttribute("class");
        if(portableClassName == null || portableClassName.isEmpty())
            portableClassName = ((Element)portableClassNode).getNodeName();

        IPortableClassDetails pc = this.portableClassRegistry.getPortableClassWithTag(portableClassName);
        if(pc == null)
            throw new TestError(this, "getPortable", "classNotRegistered", "Portable class name not registered., Class Name: {1}.", portableClassName);

        T result;
        try
        {
            Constructor<?> noargCtor = pc.getImplementingClass().getDeclaredConstructor();
            noargCtor.setAccessible(true);

            result = (T)noargCtor.newInstance();
        }
        catch (Exception ex)
        {
            throw new TestError(ex, this, "getPortable", "Error creating portable instance., Class Name: {1}, ImplClass: {2}, Messages: {3}.", portableClassName, pc.getImplementingClass().getCanonicalName(), SerializationSupport.getExceptionMessages(ex));
        }
        result.fromPortable(this);
        return result;
    }

    /**
     * Returns the text for the placement with backslash escapes undone, so line breaks written by
     * put(String) come back as real characters.
     */
    @Override
    public String getString(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        StackEntry parentStackEntry = elementStack.peek();
        Node parentNode = parentStackEntry.node;
        if(fieldPlacement == FieldPlacement.AsListItem)
            return this.unescapeString(this.getText(parentStackEntry.listChildNode));

        if(fieldPlacement == FieldPlacement.AsAttribute)
            {
            	if(!(parentNode instanceof Element))
            		throw new TestError(this, "getString", "notElement", "Attempt to extract an attribute to a non-element.  ValueName: {1}, Parent Type: {2}.", fieldName, parentStackEntry.node.getClass().getSimpleName());
            	Element parentElem = (Element)parentNode;
                if(parentElem.hasAttribute(fieldName))
                    return this.unescapeString(parentElem.getAttribute(fieldName));

                if(defaultValue != null)
                    return defaultValue.toString();
                return null;
       		}

        if(fieldPlacement == FieldPlacement.AsContent)
        {
            String text = this.getText(parentNode);
            text = this.unescapeString(text);
            // AsContent with no text gives defaultValue as a string, or null when there is no
            // default.
            return text == null ? (defaultValue == null ? null : defaultValue.toString()) : text;
        }

        Element valueElem = this.getElement(parentNode, fieldName);
        if(valueElem == null)
        {
            if(defaultValue != null)
                return defaultValue.toString();
            return null;
        }
        String valueText = this.getText(valueElem);
        // An element present but empty, such as <name/>, reads as the empty string when no default
        // is given, not as null.
        if(valueText == null)
        {
            if(defaultValue != null)
                return defaultValue.toString();
            return "";
        }
        return this.unescapeString(valueText);
    }

	/**
	 * Reverses the escaping done by put(String): a backslash followed by n, r, t, b or f becomes
	 * that control character, and a backslash before any other character keeps just that
	 * character, so a doubled backslash gives one backslash.
	 */
	private String unescapeString(String valueText)
	{
		if(valueText == null || valueText.length() == 0)
			return valueText;

		// Tracks whether the previous character was an unescaped backslash; for example the text
		// a\nb (backslash, n) becomes a, newline, b.
		boolean inEscape = false;
		StringBuilder resultBuilder = new StringBuilder(valueText.length());
		for(int i = 0; i < valueText.length(); i++)
		{
			char c = valueText.charAt(i);

			if(inEscape)
			{
				// Only these five letters map to control characters; a backslash before any other
				// letter keeps just that letter.
				if(c == 'n')
					resultBuilder.append('\n');
				else if(c == 'r')
					resultBuilder.append('\r');
				else if(c == 't')
					resultBuilder.append('\t');
				else if(c == 'b')
					resultBuilder.append((char)0x08);
				else if(c == 'f')
					resultBuilder.append((char)0x0C);
				else 
					resultBuilder.append(c);
					
				// A backslash at the very end of the text leaves inEscape set and is dropped from
				// the result.
				inEscape = false;
			}
			else if(c == '\\')
				inEscape = true;
			else
				resultBuilder.append(c);
		}

		// Results are interned, so equal strings read from a document share one instance.
		return resultBuilder.toString().intern();
	}

    @Override
    public void put(BigDecimal bdValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        this.put(bdValue, fieldId, fieldName, fieldPlacement, defaultValue, null);
    }

    /**
     * Writes a decimal in plain notation for the placement; the classNameAttribute, when given,
     * records "decimal" so the untyped get can read it back.
     */
    public void put(BigDecimal bdValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue, String classNameAttribute)
    {
        // Null writes nothing, and a value equal to the default also writes nothing, since reading
        // the absent field returns that default.
        if(bdValue == null)
            return;
        // BigDecimal.equals also compares scale, so a value of 0.00 against a default of 0 is not
        // equal and is written.
        if(bdValue.equals(defaultValue))
            return;

        StackEntry parentStackEntry = elementStack.peek();

        // List items are elements named after their type rather than a field name, here <decimal>.
        if(fieldPlacement == FieldPlacement.AsListItem)
        {
            Element stringElement = outputDom.createElement("decimal");
            stringElement.appendChild(outputDom.createTextNode(bdValue.toPlainString()));
            parentStackEntry.node.appendChild(stringElement);
        }
        else if(fieldPlacement == FieldPlacement.AsContent)
        {
            // Text is added to the current element; the class attribute lands on that same
            // element.
            parentStackEntry.node.appendChild(outputDom.createTextNode(bdValue.toPlainString()));
            if(classNameAttribute != null)
                ((Element)parentStackEntry.node).setAttribute(classNameAttribute, "decimal");
       }
        else if(fieldPlacement == FieldPlacement.AsAttribute)
        {
        	// Attributes can only be set on an Element, so a Document or Attr on top is rejected
        	// with TestError.
        	if(!(parentStackEntry.node instanceof Element))
        		throw new TestError(this, "put", "notElement", "Attempt to add an attribute to a non-element.  ValueName: {1}, Parent Type: {2}.", fieldName, parentStackEntry.node.getClass().getSimpleName());
            ((Element)parentStackEntry.node).setAttribute(fieldName, bdValue.toPlainString());
            if(classNameAttribute != null)
                ((Element)parentStackEntry.node).setAttribute(classNameAttribute, "decimal");
         }
        else
        {
            // toPlainString avoids exponent notation, so for example 1E+3 is written as 1000.
            Element nameElement = outputDom.createElement(fieldName);
            nameElement.appendChild(outputDom.createTextNode(bdValue.toPlainString()));
            parentStackEntry.node.appendChild(nameElement);
            if(classNameAttribute != null)
                nameElement.setAttribute(classNameAttribute, "decimal");
        }
    }

    @Override
    public void put(BigInteger biValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
    }

    public void put(BigInteger biValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue, String classNameAttribute)
    {
    }

    @Override
    public void put(Boolean boolValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        this.put(boolValue, fieldId, fieldName, fieldPlacement, defaultValue, null);
    }

    /**
     * Same pattern as the decimal writer, with the text "true" or "false" and the type name
     * "boolean".
     */
    public void put(Boolean boolValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue, String classNameAttribute)
    {
        if(boolValue == null)
            return;
        if(boolValue.equals(defaultValue))
            return;

        StackEntry parentStackEntry = elementStack.peek();

        if(fieldPlacement == FieldPlacement.AsListItem)
        {
            Element stringElement = outputDom.createElement("boolean");
            stringElement.appendChild(outputDom.createTextNode(boolValue.toString()));
            parentStackEntry.node.appendChild(stringElement);
        }
        else if(fieldPlacement == FieldPlacement.AsContent)
        {
            parentStackEntry.node.appendChild(outputDom.createTextNode(boolValue.toString()));
            if(classNameAttribute != null)
                ((Element)parentStackEntry.node).setAttribute(classNameAttribute, "boolean");
            
        }
        else if(fieldPlacement == FieldPlacement.AsAttribute)
        {
        	if(!(parentStackEntry.node instanceof Element))
        		throw new TestError(this, "put", "notElement", "Attempt to add an attribute to a non-element.  ValueName: {1}, Parent Type: {2}.", fieldName, parentStackEntry.node.getClass().getSimpleName());
            ((Element)parentStackEntry.node).setAttribute(fieldName, boolValue.toString());
            if(classNameAttribute != null)
                ((Element)parentStackEntry.node).setAttribute(classNameAttribute, "boolean");
         }
        else
        {
            Element nameElement = outputDom.createElement(fieldName);
            nameElement.appendChild(outputDom.createTextNode(boolValue.toString()));
            parentStackEntry.node.appendChild(nameElement);
            if(classNameAttribute != null)
                nameElement.setAttribute(classNameAttribute, "boolean");
        }
    }

    public void put(byte[] bytes, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        this.put(bytes, fieldId, fieldName, fieldPlacement, defaultValue, null);
    }

    /**
     * Same pattern with the bytes as Base64 text and the type name "base64".
     */
    public void put(byte[] bytes, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue, String classNameAttribute)
    {
        if(bytes == null)
            return;
        if(bytes.equals(defaultValue))
            return;

        // Encoded once up front, so every placement writes the same Base64 string.
        String base64 = Base64.encodeBase64String(bytes);

        StackEntry parentStackEntry = elementStack.peek();

        if(fieldPlacement == FieldPlacement.AsListItem)
        {
            Element stringElement = outputDom.createElement("base64");
            stringElement.appendChild(outputDom.createTextNode(base64));
            parentStackEntry.node.appendChild(stringElement);
        }
        else if(fieldPlacement == FieldPlacement.AsContent)
        {
            parentStackEntry.node.appendChild(outputDom.createTextNode(base64));
            if(classNameAttribute != null)
                ((Element)parentStackEntry.node).setAttribute(classNameAttribute, "base64");
        }
        else if(fieldPlacement == FieldPlacement.AsAttribute)
        {
        	if(!(parentStackEntry.node instanceof Element))
        		throw new TestError(this, "put", "notElement", "Attempt to add an attribute to a non-element.  ValueName: {1}, Parent Type: {2}.", fieldName, parentStackEntry.node.getClass().getSimpleName());
        	((Element)parentStackEntry.node).setAttribute(fieldName, base64);
            if(classNameAttribute != null)
                ((Element)parentStackEntry.node).setAttribute(classNameAttribute, "base64");
         }
        else
        {
            Element nameElement = outputDom.createElement(fieldName);
            nameElement.appendChild(outputDom.createTextNode(base64));
            parentStackEntry.node.appendChild(nameElement);
            if(classNameAttribute != null)
                nameElement.setAttribute(classNameAttribute, "base64");
        }
    }

    @Override
    public void put(Byte byteValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
    }

    public void put(Byte byteValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue, String classNameAttribute)
    {
    }

    @Override
    public void put(Character charValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
    }

    public void put(Character charValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue, String classNameAttribute)
    {
    }

    @Override
    public void put(Collection value, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        this.put(value, fieldId, fieldName, fieldPlacement, defaultValue, null);
    }

    /**
     * Writes each item as a list item under a new element named fieldName, or under the current
     * element for AsContent.
     */
    public void put(Collection value, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue, String classNameAttribute)
    {
        if(value == null)
            return;

        StackEntry parentStackEntry = elementStack.peek();

        Element listElement;
        // AsContent reuses the current element, so items are appended alongside anything already
        // there.
        if(fieldPlacement == FieldPlacement.AsContent)
            listElement = (Element)parentStackEntry.node;
        else
        {
            listElement = outputDom.createElement(fieldName);
            parentStackEntry.node.appendChild(listElement);
        }
            
        // The list frame is pushed before the items are written, so they land inside the list
        // element and the class attribute names it "list".
        StackEntry listEntry = new StackEntry(listElement);
        listEntry.isList = true;
        elementStack.push(listEntry);
        if(classNameAttribute != null)
            listElement.setAttribute(classNameAttribute, "list");

        // Each item goes through put(Object) with a null default, so no item is skipped for
        // equalling a default, but null items write nothing and so are absent on reading.
        for(Object listItem : value)
            this.put(listItem, -1, null, FieldPlacement.AsListItem, null);

        elementStack.pop();
    }

    /**
     * Writes each entry as <entry><key valueClass=…>…</key><value valueClass=…>…</value></entry>
     * under the map element, matching what getMap reads.
     */
    @Override
    public void put(Map<?, ?> value, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        if(value == null)
            return;

        StackEntry parentStackEntry = elementStack.peek();

        Element mapElement;
        if(fieldPlacement == FieldPlacement.AsContent)
            mapElement = (Element)parentStackEntry.node;
        else
        {
            mapElement = outputDom.createElement(fieldName);
            parentStackEntry.node.appendChild(mapElement);
        }
        
        StackEntry listEntry = new StackEntry(mapElement);
        listEntry.isList = true;
        elementStack.push(listEntry);

        // The entry frame is pushed so the key and value elements are created inside the new
        // <entry> element.
        for(Object mapObject : value.entrySet())
        {
            @SuppressWarnings("unchecked")
            Map.Entry<?, ?> mapEntry = (Map.Entry<?, ?>)mapObject;
            Element entryElement = outputDom.createElement("entry");
            mapElement.appendChild(entryElement);
            StackEntry entryEntry = new StackEntry (entryElement);
            elementStack.push(entryEntry);
            // Keys and values go through put(Object), so a null key or value writes no element,
            // and each element records its type in valueClass.
            this.put(mapEntry.getKey(), -1, "key", FieldPlacement.AsElement, null, "valueClass");
            this.put(mapEntry.getValue(), -1, "value", FieldPlacement.AsElement, null, "valueClass");
            elementStack.pop();
        }

        elementStack.pop();
    }

    @Override
    public void put(java.util.Date dateValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        this.put(dateValue, fieldId, fieldName, fieldPlacement, defaultValue, null);
    }

    /**
     * Writes the date as its millisecond count since the epoch; for example a Date with getTime()
     * 1500 becomes the text 1500 with type name "date".
     */
    public void put(java.util.Date dateValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue, String classNameAttribute)
    {
        if(dateValue == null)
            return;
        if(dateValue.equals(defaultValue))
            return;

        StackEntry parentStackEntry = elementStack.peek();

        if(fieldPlacement == FieldPlacement.AsListItem)
        {
            Element stringElement = outputDom.createElement("date");
            stringElement.appendChild(outputDom.createTextNode(Long.toString(dateValue.getTime())));
            parentStackEntry.node.appendChild(stringElement);
        }
        else if(fieldPlacement == FieldPlacement.AsContent)
        {
            parentStackEntry.node.appendChild(outputDom.createTextNode(Long.toString(dateValue.getTime())));
            if(classNameAttribute != null)
                ((Element)parentStackEntry.node).setAttribute(classNameAttribute, "date");
        }
        else if(fieldPlacement == FieldPlacement.AsAttribute)
        {
        	if(!(parentStackEntry.node instanceof Element))
        		throw new TestError(this, "put", "notElement", "Attempt to add an attribute to a non-element.  ValueName: {1}, Parent Type: {2}.", fieldName, parentStackEntry.node.getClass().getSimpleName());
        	((Element)parentStackEntry.node).setAttribute(fieldName, Long.toString(dateValue.getTime()));
            if(classNameAttribute != null)
                ((Element)parentStackEntry.node).setAttribute(classNameAttribute, "date");
         }
        else
        {
            Element nameElement = outputDom.createElement(fieldName);
            nameElement.appendChild(outputDom.createTextNode(Long.toString(dateValue.getTime())));
            parentStackEntry.node.appendChild(nameElement);
            if(classNameAttribute != null)
                nameElement.setAttribute(classNameAttribute, "date");
        }
    }

    @Override
    public void put(Timestamp dateValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        this.put(dateValue, fieldId, fieldName, fieldPlacement, defaultValue, null);
    }

    /**
     * Same as the date writer but with the type name "dateTime", so getDateTime rebuilds a
     * Timestamp instead of a Date.
     */
    public void put(Timestamp dateValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue, String classNameAttribute)
    {
        if(dateValue == null)
            return;
        if(dateValue.equals(defaultValue))
            return;

        StackEntry parentStackEntry = elementStack.peek();

        if(fieldPlacement == FieldPlacement.AsListItem)
        {
            Element stringElement = outputDom.createElement("dateTime");
            stringElement.appendChild(outputDom.createTextNode(Long.toString(dateValue.getTime())));
            parentStackEntry.node.appendChild(stringElement);
        }
        else if(fieldPlacement == FieldPlacement.AsContent)
        {
            parentStackEntry.node.appendChild(outputDom.createTextNode(Long.toString(dateValue.getTime())));
            if(classNameAttribute != null)
                ((Element)parentStackEntry.node).setAttribute(classNameAttribute, "dateTime");
        }
        else if(fieldPlacement == FieldPlacement.AsAttribute)
        {
        	if(!(parentStackEntry.node instanceof Element))
        		throw new TestError(this, "put", "notElement", "Attempt to add an attribute to a non-element.  ValueName: {1}, Parent Type: {2}.", fieldName, parentStackEntry.node.getClass().getSimpleName());
        	((Element)parentStackEntry.node).setAttribute(fieldName, Long.toString(dateValue.getTime()));
            if(classNameAttribute != null)
                ((Element)parentStackEntry.node).setAttribute(classNameAttribute, "dateTime");
         }
        else
        {
            Element nameElement = outputDom.createElement(fieldName);
            nameElement.appendChild(outputDom.createTextNode(Long.toString(dateValue.getTime())));
            parentStackEntry.node.appendChild(nameElement);
            if(classNameAttribute != null)
                nameElement.setAttribute(classNameAttribute, "dateTime");
        }
    }

    @Override
    public void put(Double doubleValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
    }

    public void put(Double doubleValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue, String classNameAttribute)
    {
    }

    @Override
    public void put(Float floatValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
    }

    public void put(Float floatValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue, String classNameAttribute)
    {
    }

    @Override
    public void put(IPortable portableValue, int fieldId, String fieldName, String defaultClassName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        this.put(portableValue, fieldId, fieldName, defaultClassName, fieldPlacement, defaultValue, null);
    }

    /**
     * Creates the node for the placement, pushes it, lets the object write its own fields into it
     * through toPortable, then pops it.
     */
    @Override
    public void put(IPortable portableValue, int fieldId, String fieldName, String defaultClassName, FieldPlacement fieldPlacement, Object defaultValue, String classAttributeName)
    {
        if(portableValue == null)
            return;
        if(portableValue.equals(defaultValue))
            return;

        StackEntry parentStackEntry = elementStack.peek();

        // Found by walking up the class hierarchy, so an object of an unregistered subclass is
        // written under its nearest registered ancestor's tag and reads back as that ancestor's
        // class.
        IPortableClassDetails portableClass = getPortableClass(portableValue.getClass());
        if(portableClass == null)
            throw new TestError(this, "put", "unregisteredClass", "Unregistered portable class.  Class: {1}.", portableValue.getClass().getCanonicalName());

        // In a list the element is named by the class tag, which getList uses to pick the reader.
        if(fieldPlacement == FieldPlacement.AsListItem)
        {
            Element portableElement = outputDom.createElement(portableClass.getPortableClassTag());
            parentStackEntry.node.appendChild(portableElement);
            elementStack.push(new StackEntry(portableElement));
        }
        else if(fieldPlacement == FieldPlacement.AsContent)
        {
            // The current frame is pushed a second time so the pop at the end leaves the caller's
            // frame on top.
            elementStack.push(parentStackEntry);
            if(classAttributeName != null)
                ((Element)parentStackEntry.node).setAttribute(classAttributeName, portableClass.getPortableClassTag());
        }
        else if(fieldPlacement == FieldPlacement.AsAttribute)
        {
            ((Element)parentStackEntry.node).setAttribute(fieldName, "");
            // An empty attribute is created first so its Attr node can serve as the parent for the
            // object's output.
            Attr portableAttr = ((Element)parentStackEntry.node).getAttributeNode(fieldName);
            elementStack.push(new StackEntry(portableAttr));
            if(classAttributeName != null)
                ((Element)parentStackEntry.node).setAttribute(classAttributeName, portableClass.getPortableClassTag());
         }
        else
        {
            // Named after the field; the tag goes in classAttributeName only when one is given.
            Element portableElement = outputDom.createElement(fieldName);
            parentStackEntry.node.appendChild(portableElement);
            elementStack.push(new StackEntry(portableElement));
            if(classAttributeName != null)
                portableElement.setAttribute(classAttributeName, portableClass.getPortableClassTag());
        }

        // toPortable calls back into these put overloads, which write under the frame pushed
        // above.
        portableValue.toPortable(this);
        elementStack.pop();
    }

    /**
     * Checks the given class and then each superclass against the registry, returning the first
     * match, or null after Object has been checked.
     */
    private IPortableClassDetails getPortableClass(Class<? extends IPortable> forClass)
    {
      @SuppressWarnings({ "unchecked", "rawtypes" })
      Class<? extends IPortable> testClass = (Class)forClass;
        while(testClass != null || testClass != null && IPortable.class.isAssignableFrom(testClass))
        {
            IPortableClassDetails portableClass = this.portableClassRegistry.getPortableClassWithClass(testClass);
            if(portableClass != null)
                return portableClass;
            
            testClass = (Class)testClass.getSuperclass();
        }

        return null;
    }

    @Override
    public void put(Integer intValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        this.put(intValue, fieldId, fieldName, fieldPlacement, defaultValue, null);
    }

    /**
     * Same pattern as the other writers, with the decimal text and the type name "int".
     */
    public void put(Integer intValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue, String classNameAttribute)
    {
        if(intValue == null)
            return;
        if(intValue.equals(defaultValue))
            return;

        StackEntry parentStackEntry = elementStack.peek();

        if(fieldPlacement == FieldPlacement.AsListItem)
        {
            Element stringElement = outputDom.createElement("int");
            stringElement.appendChild(outputDom.createTextNode(intValue.toString()));
            parentStackEntry.node.appendChild(stringElement);
        }
        else if(fieldPlacement == FieldPlacement.AsContent)
        {
            parentStackEntry.node.appendChild(outputDom.createTextNode(intValue.toString()));
            if(classNameAttribute != null)
                ((Element)parentStackEntry.node).setAttribute(classNameAttribute, "int");
        }
        else if(fieldPlacement == FieldPlacement.AsAttribute)
        {
        	if(!(parentStackEntry.node instanceof Element))
        		throw new TestError(this, "put", "notElement", "Attempt to add an attribute to a non-element.  ValueName: {1}, Parent Type: {2}.", fieldName, parentStackEntry.node.getClass().getSimpleName());
        	((Element)parentStackEntry.node).setAttribute(fieldName, intValue.toString());
            if(classNameAttribute != null)
                ((Element)parentStackEntry.node).setAttribute(classNameAttribute, "int");
         }
        else
        {
            Element nameElement = outputDom.createElement(fieldName);
            nameElement.appendChild(outputDom.createTextNode(intValue.toString()));
            parentStackEntry.node.appendChild(nameElement);
            if(classNameAttribute != null)
                nameElement.setAttribute(classNameAttribute, "int");
        }
    }

    @Override
    public void put(Long longValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        this.put(longValue, fieldId, fieldName, fieldPlacement, defaultValue, null);
    }

    /**
     * Same pattern as the int writer, with the type name "long".
     */
    public void put(Long longValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue, String classNameAttribute)
    {
        if(longValue == null)
            return;
        if(longValue.equals(defaultValue))
            return;

        StackEntry parentStackEntry = elementStack.peek();

        if(fieldPlacement == FieldPlacement.AsListItem)
        {
            Element stringElement = outputDom.createElement("long");
            stringElement.appendChild(outputDom.createTextNode(longValue.toString()));
            parentStackEntry.node.appendChild(stringElement);
        }
        else if(fieldPlacement == FieldPlacement.AsContent)
        {
            parentStackEntry.node.appendChild(outputDom.createTextNode(longValue.toString()));
            if(classNameAttribute != null)
                ((Element)parentStackEntry.node).setAttribute(classNameAttribute, "long");
        }
        else if(fieldPlacement == FieldPlacement.AsAttribute)
        {
        	if(!(parentStackEntry.node instanceof Element))
        		throw new TestError(this, "put", "notElement", "Attempt to add an attribute to a non-element.  ValueName: {1}, Parent Type: {2}.", fieldName, parentStackEntry.node.getClass().getSimpleName());
        	((Element)parentStackEntry.node).setAttribute(fieldName, longValue.toString());
            if(classNameAttribute != null)
                ((Element)parentStackEntry.node).setAttribute(classNameAttribute, "long");
		 }
        else
        {
            Element nameElement = outputDom.createElement(fieldName);
            nameElement.appendChild(outputDom.createTextNode(longValue.toString()));
            parentStackEntry.node.appendChild(nameElement);
            if(classNameAttribute != null)
                nameElement.setAttribute(classNameAttribute, "long");
        }
    }

    @Override
    public void put(Object value, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        this.put(value, fieldId, fieldName, fieldPlacement, defaultValue, null);
    }

    /**
     * Picks the typed writer by the value's runtime type; values of a type not matched below write
     * nothing.
     */
    @Override
    public void put(Object value, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue, String valueClassAttributeName)
    {
        if(value == null)
            return;

        // Portables are matched first, so an object that is both a portable and, say, a Collection
        // is written as a portable.
        if(value instanceof IPortable)
        {
            this.put((IPortable)value, fieldId, fieldName, null, fieldPlacement, defaultValue, valueClassAttributeName);
            return;
        }
        if(value instanceof Boolean)
        {
            this.put((Boolean)value, fieldId, fieldName, fieldPlacement, defaultValue, valueClassAttributeName);
            return;
        }
        if(value instanceof Character)
        {
            this.put((Character)value, fieldId, fieldName, fieldPlacement, defaultValue, valueClassAttributeName);
            return;
        }
        if(value instanceof String)
        {
            this.put((String)value, fieldId, fieldName, fieldPlacement, defaultValue, valueClassAttributeName);
            return;
        }
        if(value instanceof byte[])
        {
            this.put((byte[])value, fieldId, fieldName, fieldPlacement, defaultValue);
            return;
        }
        if(value instanceof Number)
        {
            if(value instanceof Byte)
            {
                this.put((Byte)value, fieldId, fieldName, fieldPlacement, defaultValue, valueClassAttributeName);
                return;
            }
            if(value instanceof Short)
            {
                this.put((Short)value, fieldId, fieldName, fieldPlacement, defaultValue, valueClassAttributeName);
                return;
            }
            if(value instanceof Integer)
            {
                this.put((Integer)value, fieldId, fieldName, fieldPlacement, defaultValue, valueClassAttributeName);
                return;
            }
            if(value instanceof Long)
            {
                this.put((Long)value, fieldId, fieldName, fieldPlacement, defaultValue, valueClassAttributeName);
                return;
            }
            if(value instanceof Float)
            {
                this.put((Float)value, fieldId, fieldName, fieldPlacement, defaultValue, valueClassAttributeName);
                return;
            }
            if(value instanceof Double)
            {
                this.put((Double)value, fieldId, fieldName, fieldPlacement, defaultValue, valueClassAttributeName);
                return;
            }
            if(value instanceof BigDecimal)
            {
                this.put((BigDecimal)value, fieldId, fieldName, fieldPlacement, defaultValue, valueClassAttributeName);
                return;
            }
            if(value instanceof BigInteger)
            {
                this.put((BigInteger)value, fieldId, fieldName, fieldPlacement, defaultValue, valueClassAttributeName);
                return;
            }
        }
        // Timestamp is checked before java.util.Date because it is a subclass; the other order
        // would tag timestamps "date" and read them back as java.sql.Date.
        if(value instanceof java.sql.Timestamp)
        {
            this.put((java.sql.Timestamp)value, fieldId, fieldName, fieldPlacement, defaultValue, valueClassAttributeName);
            return;
        }
        if(value instanceof java.util.Date)
        {
            this.put((java.util.Date)value, fieldId, fieldName, fieldPlacement, defaultValue, valueClassAttributeName);
            return;
        }
        if(value instanceof Collection)
        {
            this.put((Collection)value, fieldId, fieldName, fieldPlacement, defaultValue, valueClassAttributeName);
            return;
        }
    }

    @Override
    public void put(Short shortValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
   }

    public void put(Short shortValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue, String classNameAttribute)
    {
   }

    @Override
    public void put(String stringValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        this.put(stringValue, fieldId, fieldName, fieldPlacement, defaultValue, null);
    }

    /**
     * Escapes control characters into backslash pairs before writing, so line breaks and tabs
     * survive the DOM and re-indentation, then writes the text for the placement.
     */
    public void put(String stringValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue, String classAttributeName)
    {
        if(stringValue == null)
            return;
        if(stringValue.equals(defaultValue))
            return;

        // Backslashes are doubled first; doing it later would also double the backslashes added
        // for the control characters, so a newline would come back as a backslash and an n.
        stringValue = stringValue.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t").replace("\f", "\\f").replace("\b", "\\b");

        StackEntry parentStackEntry = elementStack.peek();

        if(fieldPlacement == FieldPlacement.AsListItem)
        {
            Element stringElement = outputDom.createElement("string");
            stringElement.appendChild(outputDom.createTextNode(stringValue));
            parentStackEntry.node.appendChild(stringElement);
        }
        else if(fieldPlacement == FieldPlacement.AsContent)
        {
            parentStackEntry.node.appendChild(outputDom.createTextNode(stringValue));
            if(classAttributeName != null)
                ((Element)parentStackEntry.node).setAttribute(classAttributeName, "string");
        }
        else if(fieldPlacement == FieldPlacement.AsAttribute)
        {
        	if(!(parentStackEntry.node instanceof Element))
        		throw new TestError(this, "put", "notElement", "Attempt to add an attribute to a non-element.  ValueName: {1}, Parent Type: {2}.", fieldName, parentStackEntry.node.getClass().getSimpleName());
        	((Element)parentStackEntry.node).setAttribute(fieldName, stringValue);
            if(classAttributeName != null)
                ((Element)parentStackEntry.node).setAttribute(classAttributeName, "string");
		 }
        else
        {
            Element nameElement = outputDom.createElement(fieldName);
            nameElement.appendChild(outputDom.createTextNode(stringValue));
            parentStackEntry.node.appendChild(nameElement);
            if(classAttributeName != null)
                nameElement.setAttribute(classAttributeName, "string");
        }
    }

    @Override
    public void send(OutputStream outputStream)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Joins the text of all direct Text children, so <a>x<b/>y</a> gives "xy", and returns null
     * when there is no Text child; text inside child elements is not included.
     */
    private String getText(Node parentNode)
    {
        NodeList childNodes = parentNode.getChildNodes();
        if(childNodes == null)
            return null;

        StringBuilder result = null;
        for(int i = 0; i < childNodes.getLength(); ++i)
        {
            Node childNode = childNodes.item(i);

            if(!(childNode instanceof Text))
                continue;

            Text textNode = (Text)childNode;
            if(result == null)
                result = new StringBuilder(textNode.getNodeValue());
            else
                result.append(textNode.getNodeValue());
        }

        // Interned like the values from unescapeString, so repeated texts share one instance.
        return result == null ? null : result.toString().intern();
    }

    /**
     * Returns the first direct child element whose node name equals elemName exactly; deeper
     * descendants and later siblings with the same name are ignored.
     */
    private Element getElement(Node parentNode, String elemName)
    {
        NodeList childNodes = parentNode.getChildNodes();
        if(childNodes == null)
            return null;
        
        for(int i = 0; i < childNodes.getLength(); ++i)
        {
            Node childNode = childNodes.item(i);

            if(!(childNode instanceof Element))
                continue;
            
            if(!childNode.getNodeName().equals(elemName))
                continue;
            
            return (Element)childNode;
        }

        return null;
    }

    @Override
    public String asString()
    {
    	return this.asString(false);
    }
    
    /**
     * Renders outputDom as indented UTF-8 text; any failure is logged at SEVERE and null is
     * returned instead of an exception.
     */
    @Override
    public String asString(boolean omitXmlDeclaration)
    {
    	Source xmlInput = null;
		StreamResult xmlOutput = null;
		Transformer transformer = null;
		StringWriter stringWriter = null;

        try
        {
        	stringWriter = new StringWriter();
        	xmlInput = new DOMSource(outputDom);
        	xmlOutput = new StreamResult(stringWriter);
            transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");
    		// This Xalan-style property sets the indent to two spaces on transformers that support
    		// it.
    		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    		transformer.transform(xmlInput, xmlOutput);

    		return xmlOutput.getWriter().toString();
        }
        catch(Exception ex)
        {
            Logger.getLogger(XmlSerializerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        finally
        {
            if (stringWriter != null)
            {
                try
                {
                    stringWriter.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * Writes the document as UTF-8 text, including the XML declaration, replacing the file's
     * contents; the writer is closed even when writing fails.
     */
    @Override
    public void toFile(File file) throws IOException
    {
        Writer fileWriter = null;
        try 
        {
            fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), SerializationSupport.UTF8));
            this.toWriter(fileWriter, false);
        }
        finally
        {
            if(fileWriter != null)
                fileWriter.close();
        }
    }

	/**
	 * Writes the same text as asString() from the start of the file.
	 */
	@Override
	public void toFile(RandomAccessFile file) throws IOException
	{
		String xmlString = this.asString();
		byte[] xmlBytes = xmlString.getBytes(SerializationSupport.UTF8);
		// Setting the length first removes old bytes past the new end; for example a 500-byte file
		// rewritten with 300 bytes ends up 300 bytes long.
		file.setLength(xmlBytes.length);
		file.seek(0);
		file.write(xmlBytes);
	}

    
    /**
     * Serialises outputDom to the caller's writer without closing it, so the caller owns and must
     * close it.
     */
    public void toWriter(Writer toWriter, boolean omitXmlDeclaration)
    {
    	Source xmlInput = null;
		StreamResult xmlOutput = null;
		Transformer transformer = null;
        
    	try
        {
        	xmlInput = new DOMSource(outputDom);
        	xmlOutput = new StreamResult(toWriter);
    		// This sets a JVM-wide system property, so it also selects this factory for any later
    		// TransformerFactory.newInstance() call in the process that has no other
    		// configuration.
    		System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
            transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    		transformer.transform(xmlInput, xmlOutput);
        }
        catch(Exception ex)
        {
            // Errors are logged and swallowed, so the caller gets no exception and may be left
            // with partial output.
            Logger.getLogger(XmlSerializerImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads Base64 text for the placement and decodes it; absent text gives defaultValue, and an
     * empty element decodes to an empty array.
     */
    @Override
    public byte[] getBytes(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
    {
        byte[] bytes;
        StackEntry parentStackEntry = elementStack.peek();
        Node parentNode = parentStackEntry.node;
        if(fieldPlacement == FieldPlacement.AsListItem)
        {
            bytes = Base64.decodeBase64(this.getText(parentStackEntry.listChildNode));
            return bytes;
        }

        if(fieldPlacement == FieldPlacement.AsAttribute)
            {
            	if(!(parentNode instanceof Element))
            		throw new TestError(this, "getString", "notElement", "Attempt to extract an attribute to a non-element.  ValueName: {1}, Parent Type: {2}.", fieldName, parentStackEntry.node.getClass().getSimpleName());
            	Element parentElem = (Element)parentNode;
                if(parentElem.hasAttribute(fieldName))
                {
                    bytes = Base64.decodeBase64(parentElem.getAttribute(fieldName));
                    return bytes;
                }
                if(defaultValue != null)
                    return (byte[])defaultValue;
                return null;
            }

        if(fieldPlacement == FieldPlacement.AsContent)
        {
            String text = this.getText(parentNode);
            bytes = Base64.decodeBase64(text);
            // The default is used when decoding yields null.
            return bytes == null ? (defaultValue == null ? null : (byte[])defaultValue) : bytes;
        }

        Element valueElem = this.getElement(parentNode, fieldName);
        if(valueElem == null)
        {
            if(defaultValue != null)
                return (byte[])defaultValue;
            return null;
        }
        String valueText = this.getText(valueElem);
        if(valueText == null)
            return (byte[])defaultValue;
        bytes = Base64.decodeBase64(valueText);
        return bytes;
    }

    /**
     * Drops every reference so the DOMs can be collected; any later get or put fails with
     * NullPointerException because the stack is gone.
     */
    @Override
    public void dispose()
    {
        inputDom = null;
        outputDom = null;
        if(this.elementStack != null)
        {
            elementStack.clear();
            elementStack = null;
        }
    }

	/**
	 * Returns the document this serialiser writes into, so changes made by later put calls show up
	 * in the returned object.
	 */
	@Override
	public Document getOutputDom()
	{
		return outputDom;
	}
}
