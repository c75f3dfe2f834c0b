/*
 * Converts portable model objects to and from XML through files, streams and strings, using one
 * shared class registry. Before serializing, each method makes sure the requested tag is
 * registered for a class. The two loadPortable overloads do this on every call; the others do it
 * only when containsTag is false. Loading parses a DOM with a factory that has external general
 * and parameter entities turned off, then asks a PortableSerializerFactory serializer for the
 * object under the tag. Load failures are printed and give null, while savePortable rethrows I/O
 * errors unchecked.
 */
package com.elridor.testrunner.support;

import com.elridor.core.connection.ConnectionPortableClasses;
import com.elridor.core.model.base.java.BaseModelPortableClasses;
import com.elridor.core.model.test.java.TestModelPortableClasses;
import com.elridor.core.model.ui.java.UiModelPortableClasses;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableClassDetails;
import com.elridor.core.serialization.api.IPortableClassRegistry;
import com.elridor.core.serialization.api.IXmlSerializer;
import com.elridor.core.serialization.api.PortableSerializerFactory;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.testapi.java.TestApiPortableClasses;
import com.elridor.core.testexecution.common.java.TestExecutionPortableClasses;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PortableSupport
{
    public static Charset UTF8 = Charset.forName( "UTF-8" );

    /**
     * Built once at class initialization from six module class lists and shared by every method
     * here, which register further tags on it.
     */
    public static final IPortableClassRegistry PORTABLE_CLASS_REGISTRY =
            PortableSerializerFactory.getInstance().makePortableClassRegistry(
                    BaseModelPortableClasses.getPortableClasses(),
                    TestModelPortableClasses.getPortableClasses(),
                    UiModelPortableClasses.getPortableClasses(),
                    TestExecutionPortableClasses.getPortableClasses(),
                    TestApiPortableClasses.getPortableClasses(),
                    ConnectionPortableClasses.getPortableClasses());

    // Parser factory that does not resolve external entities
    private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException
    {
        // Each call builds a new factory, so the two features set here apply only to the parsers
        // made from it.
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return dbfactory;
    }

    /**
     * The tag is registered on every call, even if it is already known, before the file is read.
     * An unreadable file, a parse error or an I/O error all yield null; the errors are printed
     * first. result stays null unless getPortable returns a value.
     */
    public static <T extends IPortable> T loadPortable(File fromFile, Class<T> portableClass, String portableTag)
    {
        T result = null;
        try
        {
            PORTABLE_CLASS_REGISTRY.registerPortableClasses(true,
                    new IPortableClassDetails[]{PortableSerializerFactory.getInstance().makePortableClassDetails(-1, portableTag, portableClass)});
            DocumentBuilderFactory dbfactory = newDocumentBuilderFactory();
            DocumentBuilder builder = dbfactory.newDocumentBuilder();
            byte[] bytes = FileSupport.readFileBytes(fromFile);
            // Null bytes from FileSupport end the load early, before any parsing.
            if (bytes == null) return null;
            // Parsing raw bytes lets the XML parser take the encoding from the document's
            // declaration.
            Document doc = builder.parse(new ByteArrayInputStream(bytes));
            IXmlSerializer serializer = PortableSerializerFactory.getInstance().getXmlSerializer(doc, PORTABLE_CLASS_REGISTRY);
            result = serializer.getPortable(portableTag);
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same steps as the File overload, but the caller's stream is parsed directly, so there is no
     * separate check for unreadable input.
     */
    public static <T extends IPortable> T loadPortable(InputStream fromStream, Class<T> portableClass, String portableTag)
    {
        T result = null;
        try
        {
            PORTABLE_CLASS_REGISTRY.registerPortableClasses(true,
                    new IPortableClassDetails[]{PortableSerializerFactory.getInstance().makePortableClassDetails(-1, portableTag, portableClass)});
            DocumentBuilderFactory dbfactory = newDocumentBuilderFactory();
            DocumentBuilder builder = dbfactory.newDocumentBuilder();
            Document doc = builder.parse(fromStream);
            IXmlSerializer serializer = PortableSerializerFactory.getInstance().getXmlSerializer(doc, PORTABLE_CLASS_REGISTRY);
            result = serializer.getPortable(portableTag);
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A failure to write the file reaches the caller as an UncheckedIOException.
     */
    public static void savePortable(File toFile, IPortable portable, String portableTag)
    {
        // The tag is registered against the object's runtime class only when it is unknown, so a
        // tag that is already registered keeps its existing entry.
        try {
            if (!PORTABLE_CLASS_REGISTRY.containsTag(portableTag)) {
                PORTABLE_CLASS_REGISTRY.registerPortableClasses(true, new IPortableClassDetails[]{PortableSerializerFactory.getInstance().makePortableClassDetails(-1, portableTag, portable.getClass())});
            }
            IXmlSerializer serializer = PortableSerializerFactory.getInstance().getXmlSerializer(portable, PORTABLE_CLASS_REGISTRY);
            serializer.toFile(toFile);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Registers the tag from the object's runtime class if needed and returns the serializer's XML
     * text. Unlike the other methods, it catches nothing, so serializer errors reach the caller.
     */
    public static String toString(IPortable portable, String portableTag)
    {
        if (!PORTABLE_CLASS_REGISTRY.containsTag(portableTag)) {
            PORTABLE_CLASS_REGISTRY.registerPortableClasses(true, new IPortableClassDetails[]{PortableSerializerFactory.getInstance().makePortableClassDetails(-1, portableTag, portable.getClass())});
        }
        IXmlSerializer serializer = PortableSerializerFactory.getInstance().getXmlSerializer(portable, PORTABLE_CLASS_REGISTRY);
        return serializer.asString();
    }

    /**
     * Any exception, from registration, parser setup or parsing alike, is printed and turned into
     * a null result.
     */
    public static <T extends IPortable> T fromString(String xml, Class<T> portableClass, String portableTag)
    {
        try
        {
            // A tag that is already registered is not re-registered with portableClass, so the
            // class mapped to it earlier decides what getPortable builds.
            if (!PORTABLE_CLASS_REGISTRY.containsTag(portableTag)) {
                PORTABLE_CLASS_REGISTRY.registerPortableClasses(true, new IPortableClassDetails[]{PortableSerializerFactory.getInstance().makePortableClassDetails(-1, portableTag, portableClass)});
            }

            DocumentBuilderFactory dbfactory = newDocumentBuilderFactory();
            DocumentBuilder builder = dbfactory.newDocumentBuilder();
            // The string is parsed as characters, so no charset conversion takes place and the
            // result does not depend on the platform default charset.
            Document doc = builder.parse(new InputSource(new StringReader(xml)));
            IXmlSerializer serializer = PortableSerializerFactory.getInstance().getXmlSerializer(doc, PORTABLE_CLASS_REGISTRY);

            return serializer.getPortable(portableTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
