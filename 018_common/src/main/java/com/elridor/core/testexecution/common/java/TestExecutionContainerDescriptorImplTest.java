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

/**
 * Only testToPortable has a body; the other tests contain no assertions.
 */
public class TestExecutionContainerDescriptorImplTest {
	
	public TestExecutionContainerDescriptorImplTest() {
	}

	@BeforeClass
	public static void setUpClass() throws Exception {
	}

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
		// TODO add test method here
	}

	/**
	 * Test of getTestExecutionContainerFactoryParameters method, of class TestExecutionContainerDescriptorImpl.
	 */
	@Test
	public void testGetTestExecutionContainerFactoryParameters() {
		// TODO add test method here
	}

	/**
	 * Test of getTestExecutionContainerParameters method, of class TestExecutionContainerDescriptorImpl.
	 */
	@Test
	public void testGetTestExecutionContainerParameters() {
		// TODO add test method here
	}

	/**
	 * Test of getTitle method, of class TestExecutionContainerDescriptorImpl.
	 */
	@Test
	public void testGetTitle() {
		// TODO add test method here
	}

	/**
	 * Test of setTitle method, of class TestExecutionContainerDescriptorImpl.
	 */
	@Test
	public void testSetTitle() {
		// TODO add test method here
	}

	/**
	 * Test of getName method, of class TestExecutionContainerDescriptorImpl.
	 */
	@Test
	public void testGetName() {
		// TODO add test method here
	}

	/**
	 * Test of setName method, of class TestExecutionContainerDescriptorImpl.
	 */
	@Test
	public void testSetName() {
		// TODO add test method here
	}

	/**
	 * Test of setTestExecutionContainerFactoryClassName method, of class TestExecutionContainerDescriptorImpl.
	 */
	@Test
	public void testSetTestExecutionContainerFactoryClassName() {
		// TODO add test method here
	}

	/**
	 * Test of setTestExecutionContainerFactoryParameters method, of class TestExecutionContainerDescriptorImpl.
	 */
	@Test
	public void testSetTestExecutionContainerFactoryParameters() {
		// TODO add test method here
	}

	/**
	 * Test of setTestExecutionContainerParameters method, of class TestExecutionContainerDescriptorImpl.
	 */
	@Test
	public void testSetTestExecutionContainerParameters() {
		// TODO add test method here
	}

	/**
	 * Test of addTestExecutionContainerFactoryParameter method, of class TestExecutionContainerDescriptorImpl.
	 */
	@Test
	public void testAddTestExecutionContainerFactoryParameter() {
		// TODO add test method here
	}

	/**
	 * Test of addTestExecutionContainerParameter method, of class TestExecutionContainerDescriptorImpl.
	 */
	@Test
	public void testAddTestExecutionContainerParameter() {
		// TODO add test method here
	}

	/**
	 * Test of fromPortable method, using JDOM Xml, of class TestExecutionContainerDescriptorImpl.
	 */
	@Test
	public void testFromPortableJDom() throws Exception {
		// TODO add test method here
	}

	/**
	 * Test of toPortable method, of class TestExecutionContainerDescriptorImpl.
	 */
	@Test
	public void testToPortable() {
		// The factory class is passed by name as a string and is not loaded here.
		TestExecutionContainerDescriptorImpl desc = new TestExecutionContainerDescriptorImpl("tec1","com.elridor.core.testexecution.controller.java.InMemoryTestExecutionContainerFactory");
		// The first add creates the factory parameter list, so the list is non-null when
		// serialised.
		desc.addTestExecutionContainerFactoryParameter("className","com.elridor.core.testexecution.container.java.TestExecutionContainerImpl");
		// environmentVariables stays null, so serialisation of a null list is exercised as well.
		desc.addTestExecutionContainerParameter("testApiPackages","com.elridor.core.plugins.bundled.apis");
		
		// If the following is valid, serialisation is succeeding, otherwise an exception will be thrown.
		PortableSerializerFactory.getInstance().getXmlSerializer(desc, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		
	}
	
	/**
	 * Create a JDOM Document from a Java String containing XML.
	 * @param string XML held as a Java String.
	 * @return Document Parsed XML Document.
	 * @throws JDOMException
	 * @throws IOException 
	 */
	public static Document stringToJDom(String string) throws JDOMException, IOException {
		SAXBuilder saxBuilder = new SAXBuilder();
		// Do not resolve external entities or external DTDs
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Parameter entities are turned off as well, so a DTD inside the string cannot pull in
		// external content.
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// This is a Xerces feature name; it stops the external DTD from being fetched even though
		// parsing does not validate.
		saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// The reader has no system id, so relative references in the XML have no base to resolve
		// against.
		return saxBuilder.build(new StringReader(string));
	}
}
