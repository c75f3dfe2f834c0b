package com.elridor.core.testexecution.container.java;

import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.java.FormattedContentImpl;
import com.elridor.core.support.java.I18nSupport;
import com.elridor.core.testexecution.common.java.TestApiImpl;
import com.elridor.core.testexecution.common.java.TestApiParameterImpl;
import com.elridor.plugins.bundled.apis.AssertValues;

import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Checks the parameter metadata that TestApiImpl reads from AssertValues and from the i18n bundle.
 */
public class TestApiImplTest {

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
  public void testGetTestApiImpl() {
    // TODO
  }

  @Test
  public void testGetApiExecutionDescriptor() {
    // TODO
  }

  @Test
  public void testSetApiExecutionDescriptor() {
    // TODO
  }

  /**
   * Test method for
   * {@link com.elridor.core.testexecution.common.java.TestApiImpl#getParameters()}
   * .
   */
  @Test
  public void testGetTestApiParameters()
  {
    // Create a mock i18n resource bundle
    TestResourceBundle mockResourceBundle = new TestResourceBundle();
    // This replaces a shared static, so the entries set below stay in effect for any later test in
    // the same JVM.
    I18nSupport.resourceBundle = mockResourceBundle;

    // Stub in some documentation
    Class<?> assertValuesClass = AssertValues.class;
    // Distinct placeholder strings let the asserts tell bundle-supplied values apart from the ones
    // read off the class.
    String actualValueBundledTitle = "bundled-actualValue-title";
    String actualValueBundledSummary = "bundled-actualValue-summary";
    FormattedContentImpl actualValueBundledSummaryFormatted = FormattedContentImpl.forHtml(actualValueBundledSummary);
    String actualValueBundledRemarks = "bundled-actualValue-remarks";
    FormattedContentImpl actualValueBundledRemarksFormatted = FormattedContentImpl.forHtml(actualValueBundledRemarks);
    String actualValueBundledDocumentationUrl = "bundled-actualValue-documentationUrl";

    // Keys are the canonical class name, then the parameter name, then the property, e.g.
    // "...AssertValues.actualValue.title".
    mockResourceBundle.set(assertValuesClass.getCanonicalName() + ".actualValue.title", actualValueBundledTitle);
    // Summary and remarks are stored in their i18n property form so they read back equal to the
    // formatted objects asserted below.
    mockResourceBundle.set(assertValuesClass.getCanonicalName() + ".actualValue.summary", actualValueBundledSummaryFormatted.asI18nPropertyValue());
    mockResourceBundle.set(assertValuesClass.getCanonicalName() + ".actualValue.remarks", actualValueBundledRemarksFormatted.asI18nPropertyValue());
    mockResourceBundle.set(assertValuesClass.getCanonicalName() + ".actualValue.documentationUrl", actualValueBundledDocumentationUrl);

    // Only actualValue has bundle entries. The other parameters should fall back to titles derived
    // from their names, e.g. "expectedValue" becomes "ExpectedValue".
    TestApiImpl testApiMetadata = new TestApiImpl(getClass().getClassLoader(), AssertValues.class);

    List<IParameter> params = testApiMetadata.getParameters();
    // -1 stands in for a null list, so the assert fails with a message instead of a
    // NullPointerException. The checks below go by index, so they depend on the order in which the
    // parameters are declared.
    Assert.assertEquals(6L, (params == null ? -1 : params.size()));  // expecting, actual, comparisonType, caseSensitive, nullGreater, failureMessage

    // expectedValue
    assertTestApiParameter((TestApiParameterImpl)params.get(0), testApiMetadata, null,
        "expectedValue", "ExpectedValue", new FormattedContentImpl("The value that is expected."),
        null, null, true, null);

    // actualValue
    assertTestApiParameter((TestApiParameterImpl)params.get(1), testApiMetadata, null,
        "actualValue", actualValueBundledTitle, actualValueBundledSummaryFormatted,
        actualValueBundledRemarksFormatted, actualValueBundledDocumentationUrl, true, null);

    // comparisonType
    assertTestApiParameter((TestApiParameterImpl)params.get(2), testApiMetadata, null,
        "comparisonType", "ComparisonType", new FormattedContentImpl("The type of comparison to be carried out."),
        null, null, false, "{ComparisonType.EqualTo}");

    // caseSensitive (in Rules group)
    assertTestApiParameter((TestApiParameterImpl)params.get(3), testApiMetadata, "rules",
        "caseSensitive", "CaseSensitive", new FormattedContentImpl("Whether the comparison should be case-sensitive or not."),
        new FormattedContentImpl("If false then 'abc = ABC' will assert successfully."), null, false, "{true}");

    // nullGreater (in Rules group)
    assertTestApiParameter((TestApiParameterImpl)params.get(4), testApiMetadata, "rules",
        "nullGreater", "NullGreater", new FormattedContentImpl("Whether unpopulated (or null) values should be treated as greater than non-null values."),
        new FormattedContentImpl("If true then 'a < null' will assert successfully."), null, false, "{false}");

    // failureMessage (in Messages group)
    assertTestApiParameter((TestApiParameterImpl)params.get(5), testApiMetadata, "messages",
        "failureMessage", "FailureMessage", new FormattedContentImpl("The message that should be logged if the comparison fails."),
        null, null, false, null);
  }

  @Test
  public void testSetTestApiParameters() {
    // TODO...
  }

  @Test
  public void testGetId() {
    // TODO
  }

  @Test
  public void testSetId() {
    // TODO
  }

  @Test
  public void testGetName() {
    // TODO
  }

  @Test
  public void testSetName() {
    // TODO
  }

  @Test
  public void testGetSummary() {
    // TODO
  }

  @Test
  public void testSetSummary() {
    // TODO
  }

  @Test
  public void testGetRemarks() {
    // TODO
  }

  @Test
  public void testSetRemarks() {
    // TODO
  }

  @Test
  public void testGetDocumentationUrlString() {
    // TODO
  }

  @Test
  public void testSetDocumentationUrlString() {
    // TODO
  }

  /**
   * Assert that the TestApi parameter has the properties that we expect
   * 
   * @param actual The parameter to check
   * @param expectedTestApi The expected TestApi that the parameter should belong to
   * @param expectedParameterGroupName The name of the expected parameter group that the parameter should belong to (null means top-level parameter that isn't in a group)
   * @param expectedName The expected programmatic name.
   * @param expectedTitle The expected human-readable title
   * @param expectedSummary The expected summary : can be null for no value.
   * @param expectedRemarks The expected remarks : can be null for no value.
   * @param expectedDocumentationUrlString The expected u/r/l : can be null for no value.
   * @param expectedMandatory The expected mandatory value : true / false
   * @param expectedDefaultValue The expected default value : might be null for no value.
   */
  private void assertTestApiParameter(TestApiParameterImpl actual, TestApiImpl expectedTestApi, String expectedParameterGroupName,
      String expectedName, String expectedTitle, IFormattedContent expectedSummary, IFormattedContent expectedRemarks,
      String expectedDocumentationUrlString, boolean expectedMandatory, String expectedDefaultValue) {
    Assert.assertNotNull(actual);
    // The parent must equal the exact TestApiImpl that produced the list.
    Assert.assertEquals(expectedTestApi, actual.getParent());
    // A parameter with no group yields a null name, which matches a null expected group.
    Assert.assertEquals(expectedParameterGroupName, (actual.getParameterGroup() == null ? null : actual.getParameterGroup().getName()));
    Assert.assertEquals(expectedName, actual.getName());
    Assert.assertEquals(expectedTitle, actual.getTitle());
    Assert.assertEquals(expectedSummary, actual.getSummary());
    Assert.assertEquals(expectedRemarks, actual.getRemarks());
    Assert.assertEquals(expectedDocumentationUrlString, actual.getDocumentationUrlString());
    // Boxing selects assertEquals(Object, Object) for the boolean comparison.
    Assert.assertEquals(Boolean.valueOf(expectedMandatory), Boolean.valueOf(actual.isMandatory()));
    Assert.assertEquals(expectedDefaultValue, actual.getDefaultValue());
  }
}
