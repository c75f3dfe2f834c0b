/*
 * JUnit 4 tests for TestExecutionContainerDescriptorImpl. The test that builds a descriptor does
 * so in steps: the constructor sets the name and factory class name, then one factory parameter
 * and one container parameter are added, and an XML serializer is requested from
 * PortableSerializerFactory using the test execution class registry. The fromPortable test holds
 * the matching XML text, and stringToJDom turns such text into a JDOM Document. The class-level
 * and per-test hooks are declared so JUnit runs them around every test, but they share no state.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.serialization.api.PortableSerializerFactory;

import java.io.IOException;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestExecutionContainerDescriptorImplTest {

    public TestExecutionContainerDescriptorImplTest() {
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
    }

    /**
     * JUnit runs this once, after every test in the class has finished; like setUpClass it must be
     * static.
     */
    @AfterClass
    public static void tearDownClass() throws Exception {
    }

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
    }

    /**
     * Test of getTestExecutionContainerFactoryClassName method, of class TestExecutionContainerDescriptorImpl.
     */
    @Test
    public void testGetTestExecutionContainerFactoryClassName() {
    }

    /**
     * Test of getTestExecutionContainerFactoryParameters method, of class TestExecutionContainerDescriptorImpl.
     */
    @Test
    public void testGetTestExecutionContainerFactoryParameters() {
    }

    /**
     * Test of getTestExecutionContainerParameters method, of class TestExecutionContainerDescriptorImpl.
     */
    @Test
    public void testGetTestExecutionContainerParameters() {
    }

    /**
     * Test of getTitle method, of class TestExecutionContainerDescriptorImpl.
     */
    @Test
    public void testGetTitle() {
    }

    /**
     * Test of setTitle method, of class TestExecutionContainerDescriptorImpl.
     */
    @Test
    public void testSetTitle() {
    }

    /**
     * Test of getName method, of class TestExecutionContainerDescriptorImpl.
     */
    @Test
    public void testGetName() {
    }

    /**
     * Test of setName method, of class TestExecutionContainerDescriptorImpl.
     */
    @Test
    public void testSetName() {
    }

    /**
     * Test of setTestExecutionContainerFactoryClassName method, of class TestExecutionContainerDescriptorImpl.
     */
    @Test
    public void testSetTestExecutionContainerFactoryClassName() {
    }

    /**
     * Test of setTestExecutionContainerFactoryParameters method, of class TestExecutionContainerDescriptorImpl.
     */
    @Test
    public void testSetTestExecutionContainerFactoryParameters() {
    }

    /**
     * Test of setTestExecutionContainerParameters method, of class TestExecutionContainerDescriptorImpl.
     */
    @Test
    public void testSetTestExecutionContainerParameters() {
    }

    /**
     * Test of addTestExecutionContainerFactoryParameter method, of class TestExecutionContainerDescriptorImpl.
     */
    @Test
    public void testAddTestExecutionContainerFactoryParameter() {
    }

    /**
     * Test of addTestExecutionContainerParameter method, of class TestExecutionContainerDescriptorImpl.
     */
    @Test
    public void testAddTestExecutionContainerParameter() {
    }

    @Test
    public void testFromPortableJDom() throws Exception {
        // The descriptor element carries the name and factory class as attributes; factory and
        // container parameters sit in separate child lists, each entry a namedValue keyed by its
        // name attribute.
        String xml =
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                        "<testExecutionContainerDescriptor  factoryClass=\"com.elridor.core.testexecution.controller.java.InMemoryTestExecutionContainerFactory\" name=\"tec1\">" +
                        "  <factoryParams>" +
                        "    <namedValue name=\"className\">com.elridor.core.testexecution.container.java.TestExecutionContainerImpl</namedValue>" +
                        "  </factoryParams>" +
                        "  <containerParams>" +
                        "    <namedValue name=\"testApiPackages\">com.elridor.core.bundled.apis</namedValue>" +
                        "  </containerParams>" +
                        "</testExecutionContainerDescriptor>";
    }

    @Test
    public void testToPortable() {
        // The serializer factory is obtained as a shared instance rather than constructed.
        PortableSerializerFactory portableSerializerFactory = PortableSerializerFactory.getInstance();

        // The first constructor argument becomes the descriptor name, and the second becomes the
        // factory class name.
        TestExecutionContainerDescriptorImpl desc = new TestExecutionContainerDescriptorImpl("tec1", "com.elridor.core.testexecution.controller.java.InMemoryTestExecutionContainerFactory");
        // Factory parameters and container parameters are kept apart; this entry goes to the
        // factory list, matching the factoryParams block in the XML form.
        desc.addTestExecutionContainerFactoryParameter("className", "com.elridor.core.testexecution.container.java.TestExecutionContainerImpl");
        desc.addTestExecutionContainerParameter("testApiPackages", "com.elridor.core.plugins.bundled.apis");

        // The registry passed here decides which tag and class ID the serializer uses for each
        // portable type, including the descriptor.
        portableSerializerFactory.getXmlSerializer(desc, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
    }

    /**
     * Parses an in-memory XML string into a JDOM Document; malformed XML surfaces as JDOMException
     * and read failures as IOException.
     */
    public static Document stringToJDom(String xmlString) throws JDOMException, IOException {
        // A new SAXBuilder is made on each call, so calls share no parser state.
        SAXBuilder saxBuilder = new SAXBuilder();
        return saxBuilder.build(new StringReader(xmlString));
    }
}
