package com.elridor.core.testexecution.container.java;

import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.testapi.ITestApiExecutionResult;
import com.elridor.core.testapi.RunMode;
import com.elridor.core.testapi.TestApiExecutionStatus;
import com.elridor.core.testexecution.common.java.PortableIdentifierImpl;
import com.elridor.core.testexecution.common.java.TestApiImpl;
import com.elridor.core.testexecution.common.java.TestApiReferenceImpl;
import com.elridor.core.testexecution.common.java.TestExecutionContextImpl;
import com.elridor.core.testexecution.common.java.ValueManagerImpl;
import com.elridor.plugins.bundled.apis.AssertValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests only the Java API side of the container
 */
public class TestExecutionContainerImplTest {

  /**
   * A new container is created before each test, so no state carries over between tests.
   */
  protected TestExecutionContainerImpl jTec;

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
    this.jTec = new TestExecutionContainerImpl();

    // Replaces the scanned package list so discovery covers only the listed package.
    this.jTec.testApiPackages = new ArrayList<String>();
    this.jTec.testApiPackages.add("com.elridor.plugins.bundled.apis");
  }

  @After
  public void tearDown() {
  }

  @Test
  public void testConnect() {
    // TODO
  }

  @Test
  public void testGetSupportedFeatures() {
    // TODO
  }

  @Test
  public void testGetSupportedFeaturesByType() {
    // TODO
  }

  /**
   * Test method for
   * {@link com.elridor.core.testexecution.container.java.TestExecutionContainerImpl#getAvailableTestApis()}
   * .
   */
  @Test
  public void testGetAvailableTestApis() {
    // A null or empty result fails the test before any lookup happens.
    Collection<ITestApi> testApis = this.jTec.getAvailableTestApis();

    // Check that we have some TestApis
    Assert.assertTrue("testApis should contain entries", (testApis != null && testApis.size() > 0));

    // Check that we have certain specific ones that we're expecting
    ITestApi assertValuesApi = this.getTestApiForClass(testApis, AssertValues.class);
    Assert.assertNotNull("The expected AssertValues api wasn't returned", assertValuesApi);

    List<IParameter> params = assertValuesApi.getParameters();
    Assert.assertEquals(6L, (params == null ? -1 : params.size())); // expecting, actual, comparisonType, caseSensitive, nullGreater, failureMessage
  }

  /**
   * Gets a specific TestApi by its implementation class
   * 
   * @param testApis
   *          Collection of TestApis to search in (cannot be null)
   * @param implClass
   *          The implementation class of the TestApi to obtain (cannot be null)
   * @return The matching TestApi, or null if it wasn't found
   */
  private TestApiImpl getTestApiForClass(Collection<ITestApi> testApis, Class<?> implClass) {
    // These checks run only when the JVM has assertions enabled with -ea.
    assert (testApis != null);
    assert (implClass != null);

    for (ITestApi testApi : testApis) {
      // Matches on simple name only, so the first API whose name equals the class's simple name
      // wins. The cast fails if that API is not a TestApiImpl.
      if (testApi.getName().equals(implClass.getSimpleName())) {
        return (TestApiImpl) testApi;
      }
    }
    return null;
  }

  @Test
  public void testInstallApiPluginModule() {
    // TODO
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
  public void testRegisterManagedResource() {
    // TODO
  }

  @Test
  public void testCloseManagedResource() {
    // TODO
  }

  @Test
  public void testGetManagedResources() {
    // TODO
  }

  @Test
  public void testExecuteTestStep() {
    // Fetch the assert values API from the TestExecutionContainer
    Collection<ITestApi> testApis = this.jTec.getAvailableTestApis();
    Assert.assertTrue("testApis should contain entries", (testApis != null && testApis.size() > 0));
    TestApiImpl assertValuesApi = this.getTestApiForClass(testApis, AssertValues.class);
    Assert.assertNotNull("The expected AssertValues api wasn't returned", assertValuesApi);

    // Create a value manager
    ValueManagerImpl valueManager = new ValueManagerImpl(new TestExecutionContainerReferenceImpl(new PortableIdentifierImpl("0")), 0, 0, null);
    // The Global scope is opened first. The Local scope for this invocation is opened on top of it
    // below.
    valueManager.openScopeLevel(null, ValueScope.Global);

    // Only the value manager, class loader, RunMode.Run and the container are supplied. Every
    // other argument is null or -1.
    TestExecutionContextImpl testExecutionContext = new TestExecutionContextImpl(-1, valueManager, getClass().getClassLoader(), null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, RunMode.Run, null, null, -1L, -1L, -1L, null, jTec, null, null, null, null);

    TestApiReferenceImpl testApiReference = new TestApiReferenceImpl(this.jTec, assertValuesApi);

    // The Local scope is keyed to this reference, so the parameters set next belong to this
    // invocation.
    valueManager.openScopeLevel(testApiReference, ValueScope.Local);

    // "abc" against "ABC" can only pass if caseSensitive=false reaches the API. comparisonType is
    // left unset, so the metadata default {ComparisonType.EqualTo} applies.
    valueManager.setParameter("expectedValue", "abc");
    valueManager.setParameter("actualValue", "ABC");
    valueManager.setParameter("caseSensitive", Boolean.FALSE);

    ITestApiExecutionResult executionResult = this.jTec.invokeTestApi(testExecutionContext, testApiReference, TestApiExecutionStatus.PENDING, TestApiExecutionStatus.NOT_APPLICABLE,
        true, true, FailureBehaviour.Skip, null);

    // SUCCEEDED shows the scoped parameters were read and applied.
    Assert.assertEquals(TestApiExecutionStatus.SUCCEEDED, executionResult.getTestApiExecutionStatus());
  }
}
