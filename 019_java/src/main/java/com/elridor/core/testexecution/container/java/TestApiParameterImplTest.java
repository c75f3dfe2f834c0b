/*
 * Unit tests for the parameter objects that TestApiImpl builds from the AssertValues API class;
 * only the title test has a body, and the others are empty placeholders. That test checks that a
 * parameter with no title falls back to a title made from its name.
 */
package com.elridor.core.testexecution.container.java;

import com.elridor.core.testexecution.common.java.TestApiImpl;
import com.elridor.core.testexecution.common.java.TestApiParameterImpl;
import com.elridor.plugins.bundled.apis.AssertValues;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestApiParameterImplTest {

  /**
   * @throws java.lang.Exception
   */
  @BeforeClass
  public static void setUpClass()
      throws Exception {
  }

  /**
   * @throws java.lang.Exception
   */
  @AfterClass
  public static void tearDownClass()
      throws Exception {
  }

  @Before
  public void setUp() {
  }

  @After
  public void tearDown() {
  }

  @Test
  public void testGetTestApi() {
    // TODO...
  }

  @Test
  public void testGetTestApiParameterGroup() {
    // TODO...
  }

  @Test
  public void testGetName() {
    // TODO...
  }

  @Test
  public void testSetName() {
    // TODO...
  }

  /**
   * Test method for
   * {@link com.elridor.core.testexecution.common.java.TestApiParameterImpl#getTitle()}
   * .
   */
  @Test
  public void testGetTitle() {

    TestApiImpl testApiImpl = new TestApiImpl(getClass().getClassLoader(), AssertValues.class);
    // The parameter is looked up by name on metadata built from AssertValues; the not-null check
    // stops the test before the setters if that name is absent.
    TestApiParameterImpl testApiParameterImpl = (TestApiParameterImpl)testApiImpl.getParameter("expectedValue");
    Assert.assertNotNull(testApiParameterImpl);

    // Test passing in a name but not a title
    testApiParameterImpl.setName("abc");
    // Clearing the title after setting the name forces getTitle to derive the value, and the
    // assertion expects "abc" to come back as "Abc", with its first letter upper-cased.
    testApiParameterImpl.setTitle(null);
    Assert.assertEquals("Abc", testApiParameterImpl.getTitle());

    // Test passing in a single character name but not a title
    testApiParameterImpl.setName("a");
    // A one-letter name checks the edge where nothing follows the first letter: "a" must give "A".
    testApiParameterImpl.setTitle(null);
    Assert.assertEquals("A", testApiParameterImpl.getTitle());
  }

  @Test
  public void testSetTitle() {
    // TODO...
  }

  @Test
  public void testGetSummary() {
    // TODO...
  }

  @Test
  public void testSetSummary() {
    // TODO...
  }

  @Test
  public void testGetRemarks() {
    // TODO...
  }

  @Test
  public void testSetRemarks() {
    // TODO...
  }

  @Test
  public void testGetDocumentationUrlString() {
    // TODO...
  }

  @Test
  public void testSetDocumentationUrlString() {
    // TODO...
  }

  @Test
  public void testIsMandatory() {
    // TODO...
  }

  @Test
  public void testGetDefaultValue() {
    // TODO...
  }
}
