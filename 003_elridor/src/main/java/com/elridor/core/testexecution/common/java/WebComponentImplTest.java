/*
 * JUnit 4 tests that check a WebComponentImpl survives conversion to XML through the portable
 * serializer and back. One component is built once in setUpClass with fixed values from
 * WebComponentData, and the expected XML text is built there too. testToPortable serializes the
 * shared component and compares its text with that expected string. testFromPortable asks a
 * serializer created for the same component to return a portable, then checks each field and child
 * list against the enum values.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IAttribute;
import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IInteraction;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.FormattedContentImpl;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IXmlSerializer;
import com.elridor.core.serialization.api.PortableSerializerFactory;
import com.elridor.core.support.java.XmlSupport;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebComponentImplTest {
    
    /**
     * Holds the fixed strings shared by the fixture builder, the expected XML and the assertions,
     * so a changed value here must also be changed in getWebComponentXMLString.
     */
    public enum WebComponentData {
        NAME("WebComponentImplTest"),
        TITLE("WebComponentImpl Test"),
        ELEMENT_TAG("elementTag"),
        MODEL_BINDING("modelBindingString"),
        /**
         * Instant.now() runs once, when the enum is first loaded, so this value stays the same for
         * every test in a run.
         */
        LAST_MODIFIED_UTC(Instant.now().toString()),
        REMARKS("Remarks for documentation"),
        DOCUMENTATION_URL_STRING("http://www.documentationUrl.com"),
        SUMMARY("Brief summary of Web Component"),
        PARAMETER("TestApiParameter"),
        ATTRIBUTE("TestAttribute"),
        INTERACTOIN("TestInteraction")
        ;

        public String value;

        WebComponentData(String value) {
            this.value = value;
        }
    }
    
    /**
     * Static so that setUpClass builds it once for all tests; a test that changed this object
     * would change what later tests see.
     */
    private static WebComponentImpl webComponent;
    private static String webComponentXMLString;

    public WebComponentImplTest() {
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
        // The component is built before the expected XML, but the two do not depend on each other;
        // the XML is a literal.
        webComponent = WebComponentImplTest.createWebComponent();
        webComponentXMLString = getWebComponentXMLString();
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

    @Test
    public void testToPortable() {
        // Arrange / Act
        IXmlSerializer xmlSerializer = PortableSerializerFactory.getInstance().getXmlSerializer(webComponent, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        // Serializing to text turns the DOM back into the exact markup, so the test also depends
        // on attribute order, indentation and line endings.
        String result = XmlSupport.asString(xmlSerializer.getOutputDom().getDocumentElement());

        // Assert
        Assert.assertEquals(webComponentXMLString.trim(), result.trim());
        
    }

    @Test
    public void testFromPortable() throws Exception {
        // Arrange
        IXmlSerializer xmlSerializer = PortableSerializerFactory.getInstance().getXmlSerializer(webComponent, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        // Act
        WebComponentImpl webComponent = (WebComponentImpl)xmlSerializer.getPortable(-1, "webComponent", "webComponent", IPortable.FieldPlacement.AsElement, null);

        // Assert
        Assert.assertNotNull(webComponent);
        
        Assert.assertNotNull(webComponent.getInteractions());
        // The fixture puts exactly one interaction, one parameter and one attribute into the
        // component, so each list must come back with size 1.
        Assert.assertEquals(1, webComponent.getInteractions().size());
        
        Assert.assertNotNull(webComponent.getParameters());
        Assert.assertEquals(1, webComponent.getParameters().size());
 
        Assert.assertNotNull(webComponent.getAttributes());
        Assert.assertEquals(1, webComponent.getAttributes().size());
        
        // The fixture gives the id only through the constructor argument NAME, so the read-back id
        // must equal an identifier made from that same string.
        Assert.assertEquals(webComponent.getId(), BaseModelFactory.makeIdentifier(WebComponentData.NAME.value));
        Assert.assertEquals(webComponent.getName(), WebComponentData.NAME.value);
        Assert.assertEquals(webComponent.getTitle(), WebComponentData.TITLE.value);
        Assert.assertEquals(webComponent.getElementTag(), WebComponentData.ELEMENT_TAG.value);
        Assert.assertEquals(webComponent.getModelBinding(), WebComponentData.MODEL_BINDING.value);
        // Remarks and summary are compared as FormattedContentImpl objects built from the raw
        // strings, so this relies on that class's equals.
        Assert.assertEquals(webComponent.getRemarks(), new FormattedContentImpl(WebComponentData.REMARKS.value));
        Assert.assertEquals(webComponent.getDocumentationUrlString(), WebComponentData.DOCUMENTATION_URL_STRING.value);
        Assert.assertEquals(webComponent.getSummary(), new FormattedContentImpl(WebComponentData.SUMMARY.value));
        
        // Only the names of the child objects are checked, because the fixture sets only their
        // names.
        Assert.assertEquals(webComponent.getInteractions().get(0).getName(), WebComponentData.INTERACTOIN.value);
        Assert.assertEquals(webComponent.getAttributes().get(0).getName(), WebComponentData.ATTRIBUTE.value);
        Assert.assertEquals(webComponent.getParameters().get(0).getName(), WebComponentData.PARAMETER.value);
    }
    
    public void testGetImplClass() {
    }
    
    public void testGetImplCtor() {
    }
    
    public void testGetImplTestLoggerField() {
    }
    
    public void testGetImplTestExecutionContextField() {
    }
    
    protected void testAnalyseImpl(ClassLoader classLoader) {
    }

    public void testGetId() {
    }

    public void testSetId(IIdentifier id) {
    }

    public void testGetTitle() {
    }

    public void testSetTitle(String title) {
    }

    public void testGetSummary() {
    }

    public void testSetSummary(IFormattedContent summary) {
    }

    public void testGetRemarks() {
    }

    public void testSetRemarks(IFormattedContent remarks) {
    }

    public void testGetDocumentationUrlString() {
    }

    public void testSetDocumentationUrlString(String urlString) {
    }

    public void testGetLastModifiedUtc() {
    }

    public void testSetLastModifiedUtc(long lastModifiedUtc) {
    }

    public void testGetParameters() {
    }

    public void testGetParameter(IIdentifier paramId) {
    }

    public void testSetParameters(List<IParameter> parameters) {

    }

    public void testGetParameter(String paramName) {
    }

    public void testAddParameter(IParameter param) {
    }

    public void testAddParameter(int atIndex, IParameter param) {
    }

    public void testRemoveParameter(IParameter parameter) {
    }

    public void testAddAttribute(IAttribute attribute) {
    }

    public void testGetAttribute(String attributeName) {
    }

    public void testGetAttributes() {
    }

    public void testSetAttributes(List<IAttribute> attributeList) {
    }

    public void testAddInteraction(IInteraction interaction) {
    }

    public void testGetInteraction(String interactionName) {
    }

    public void testGetInteractions() {
    }

    public void testGetInteractions(List<IInteraction> interactionList) {
    }

    public void testGetElementTag() {
    }

    public void testGetModelBinding() {
    }

    public void testSetModelBinding(String binding) {
    }

    public void testGetName() {
    }

    public void testGetOwningTecId() {
    }

    public void testSetElementTag(String elementTag) {
    }

    public void testSetName(String name) {
    }

    public void testSetOwningTecId(IIdentifier owningTecId) {
    }
    
    /**
     * Builds the fixture that both tests use; every value set here must match an attribute or
     * element in the expected XML.
     */
    private static WebComponentImpl createWebComponent() {
        // The constructor receives NAME, and the expected XML has id="WebComponentImplTest", the
        // same text as the name attribute set on the next line.
        WebComponentImpl webComponent = new WebComponentImpl(WebComponentData.NAME.value);
        
        webComponent.setName(WebComponentData.NAME.value);
        webComponent.setTitle(WebComponentData.TITLE.value);
        webComponent.setElementTag(WebComponentData.ELEMENT_TAG.value);
        webComponent.setModelBinding(WebComponentData.MODEL_BINDING.value);
        
        webComponent.setRemarks(new FormattedContentImpl(WebComponentData.REMARKS.value));
        webComponent.setDocumentationUrlString(WebComponentData.DOCUMENTATION_URL_STRING.value);
        webComponent.setSummary(new FormattedContentImpl(WebComponentData.SUMMARY.value));
        
        // Each of the three child lists is built the same way: a new list with one implementation
        // object that has only its name set, then handed to the matching setter.
        List<IParameter> params = new ArrayList<>();
        TestApiParameterImpl paramImpl = new TestApiParameterImpl();
        paramImpl.setName(WebComponentData.PARAMETER.value);
        params.add(paramImpl);
        webComponent.setParameters(params);
        
        List<IAttribute> attributeList = new ArrayList<>();
        AttributeImpl attributeImpl = new AttributeImpl();
        attributeImpl.setName(WebComponentData.ATTRIBUTE.value);
        attributeList.add(attributeImpl);
        webComponent.setAttributes(attributeList);
        
        List<IInteraction> interactionList = new ArrayList<>();
        InteractionImpl interactionImpl = new InteractionImpl();
        interactionImpl.setName(WebComponentData.INTERACTOIN.value);
        interactionList.add(interactionImpl);
        webComponent.setInteractions(interactionList);
        
        return webComponent;
    }
    
    /**
     * Expected output of testToPortable, with CRLF line breaks and two-space indentation. The
     * attributes on the root element are in alphabetical order. Child elements are apiParam,
     * pageAttribute and pageInteraction. The fixture never sets a last-modified value and gives
     * the interaction no priority, yet the text expects lastModifiedUtc="0" and priority="0", so
     * the serializer must write those two attributes even when they are not set.
     */
    private static String getWebComponentXMLString() {
          return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><webComponent docUrl=\"http://www.documentationUrl.com\" elementTag=\"elementTag\" id=\"WebComponentImplTest\" lastModifiedUtc=\"0\" modelBinding=\"modelBindingString\" name=\"WebComponentImplTest\" title=\"WebComponentImpl Test\">\r\n" + 
                  "  <summary>Brief summary of Web Component</summary>\r\n" + 
                  "  <remarks>Remarks for documentation</remarks>\r\n" + 
                  "  <params>\r\n" + 
                  "    <apiParam name=\"TestApiParameter\"/>\r\n" + 
                  "  </params>\r\n" + 
                  "  <attributes>\r\n" + 
                  "    <pageAttribute name=\"TestAttribute\"/>\r\n" + 
                  "  </attributes>\r\n" + 
                  "  <interactions>\r\n" + 
                  "    <pageInteraction name=\"TestInteraction\" priority=\"0\"/>\r\n" + 
                  "  </interactions>\r\n" + 
                  "</webComponent>\r\n" 
                  ;
    }
    
}
