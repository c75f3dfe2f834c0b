/*
 * loadTestCase joins the base, test and UI model portable classes into one registry, parses the
 * LoginGroup.testcase resource beside this class with a DOM parser, and reads the portable stored
 * under testCase. The first test walks the loaded tree: one step-group API call whose single
 * substeps clause holds a call to another test case, passed one argument. The second opens the
 * path down to that call in a ValidationContextImpl, raises a duplicate-id error there, and checks
 * that the recorded path prints one-based and resolves back to the same call object.
 */
package com.elridor.core.model.test.java;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IValidationMarker;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.api.ValuePathAndValidationMarker;
import com.elridor.core.model.base.java.BaseModelPortableClasses;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestCaseCall;
import com.elridor.core.model.test.api.ITestClause;
import com.elridor.core.model.ui.java.UiModelPortableClasses;
import com.elridor.core.serialization.api.IPortableClassRegistry;
import com.elridor.core.serialization.api.PortableSerializerFactory;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/**
 * A test case file, as the test builder writes it, read back through the portable class
 * registries of the model, and a validation marker raised against one of its steps.
 */
public class TestCaseLoadTest {

	private static ITestCase loadTestCase() throws Exception {
		// The registry lists the classes the XML reader may build; the file mixes types from all
		// three models.
		IPortableClassRegistry registry = PortableSerializerFactory.getInstance().makePortableClassRegistry(
				BaseModelPortableClasses.getPortableClasses(), TestModelPortableClasses.getPortableClasses(),
				UiModelPortableClasses.getPortableClasses());
		// Resolved on the classpath relative to this class's package, then converted to a File for
		// the parser.
		File file = new File(TestCaseLoadTest.class.getResource("LoginGroup.testcase").toURI());
		return PortableSerializerFactory.getInstance()
				.getXmlSerializer(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file), registry)
				.getPortable("testCase");
	}

	@Test
	public void apiCallWithClauseArgumentsAndCalledTestCaseLoads() throws Exception {
		ITestCase testCase = loadTestCase();

		assertEquals(1, testCase.getTestSteps().size());
		IApiCall apiCall = (IApiCall) testCase.getTestSteps().get(0);
		// The only step is an API call identified by its registry id, with its description held as
		// a primitive argument.
		assertEquals("com.elridor.plugins.bundled.apis.control.StepGroup", apiCall.getApiRegistryId().asString());
		assertEquals("Log in", ((IPrimitiveValue) apiCall.getArgument("description").getValue()).getValue());

		List<ITestClause> clauses = apiCall.getTestClauses();
		assertEquals(1, clauses.size());
		assertEquals("substeps", clauses.get(0).getName());
		ITestCaseCall call = (ITestCaseCall) clauses.get(0).getTestSteps().get(0);
		// The called step's parent is the clause object itself, not the API call above it.
		assertSame(clauses.get(0), call.getParentTestItem());
		// For this call the registry id and the test case path are the same relative string.
		assertEquals("tests/Login.testcase", call.getTestCaseRegistryId().asString());
		assertEquals("tests/Login.testcase", call.getTestCasePath());
		assertEquals("alice", ((IPrimitiveValue) call.getArgument("userName").getValue()).getValue());
	}

	@Test
	public void duplicateCallableIdMarkerPointsBackAtTheCall() throws Exception {
		ITestCase testCase = loadTestCase();
		ITestCaseCall call = (ITestCaseCall) ((IApiCall) testCase.getTestSteps().get(0)).getTestClauses().get(0)
				.getTestSteps().get(0);

		ValidationContextImpl context = new ValidationContextImpl(null);
		// Opening elements mirrors a walk down to the call: step 0 of the test case, then clause 0
		// of that step, with the marker added for step 0 inside the clause.
		IValuePath stepPath = context.openPathElement("testSteps", 0);
		IValuePath clausePath = context.openPathElement("testClauses", 0);
		context.addValidationMarker("testSteps", 0, new DuplicateCallableTestCaseRegistryIdError(call.getTestCaseRegistryId()));
		// Paths are closed in reverse order of opening, innermost first; afterwards no current
		// path remains, as the last assertion checks.
		context.closePath(clausePath);
		context.closePath(stepPath);

		List<ValuePathAndValidationMarker> markers = context.getTestItemPathAndValidationMarkers();
		assertEquals(1, markers.size());
		IValidationMarker marker = markers.get(0).getValidationMarker();
		assertEquals(IValidationMarker.Severity.Error, marker.getSeverity());
		assertEquals(DuplicateCallableTestCaseRegistryIdError.ID, marker.getValidationMarkerId());
		// The marker's only message parameter is the registry id of the duplicated call.
		assertArrayEquals(new String[] { "tests/Login.testcase" }, marker.getMessageParameters());
		IValuePath path = markers.get(0).getValuePath();
		// Indices passed in as 0 print as 1, so the path string is one-based.
		assertEquals("testSteps[1]/testClauses[1]/testSteps[1]", ((TestItemPathImpl) path).asString());
		// A path parsed from the same string equals the recorded one.
		assertEquals(path, new TestItemPathImpl("testSteps[1]/testClauses[1]/testSteps[1]"));
		// findValue follows the path back to the very object the loader built, not an equal copy.
		assertSame(call, testCase.findValue(path));
		assertNull(context.getCurrentTestItemPath());
	}
}
