/*
 * Loads a plan folder's .planitem file and then a .testinstance file from a test resource folder
 * through TestPlanSupport.loadTestPlanItem, with one registry built from the base, test and UI
 * portable-class lists, and checks what each loaded item reports. The folder item must come back
 * as a TestPlanFolderImpl that takes its name and path from its directory and lists two features
 * in file order. The instance item is named after its own file and holds a relative test-case path
 * with no features.
 */
package com.elridor.core.model.test.java.testplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elridor.core.model.base.java.BaseModelPortableClasses;
import com.elridor.core.model.test.api.testplan.ITestPlanFeature;
import com.elridor.core.model.test.api.testplan.ITestPlanInstance;
import com.elridor.core.model.test.api.testplan.ITestPlanItem;
import com.elridor.core.model.test.java.TestModelPortableClasses;
import com.elridor.core.model.ui.java.UiModelPortableClasses;
import com.elridor.core.serialization.api.IPortableClassRegistry;
import com.elridor.core.serialization.api.PortableSerializerFactory;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * A plan folder on disk, its .planitem and a .testinstance in it, loaded as the runner loads
 * them.
 */
public class TestPlanSupportTest {

	@Test
	public void planFolderAndTestInstanceLoad() throws Exception {
		// The three portable-class lists go into one registry, so any portable type named in
		// either plan file can be resolved while it is read.
		IPortableClassRegistry registry = PortableSerializerFactory.getInstance().makePortableClassRegistry(
				BaseModelPortableClasses.getPortableClasses(), TestModelPortableClasses.getPortableClasses(),
				UiModelPortableClasses.getPortableClasses());
		File folder = new File(TestPlanSupportTest.class.getResource("plans/Smoke").toURI());

		// No parent item is passed. The item is read from the .planitem file, yet the name and
		// path checked below belong to the enclosing folder, not to the file.
		ITestPlanItem planFolder = TestPlanSupport.loadTestPlanItem(null, new File(folder, ".planitem"), registry);
		assertTrue(planFolder instanceof TestPlanFolderImpl);
		assertEquals("Smoke", planFolder.getName());
		assertEquals(folder.getAbsolutePath(), planFolder.getAbsolutePath());
		List<ITestPlanFeature> features = planFolder.getPlanFeatures();
		assertEquals(2, features.size());
		assertEquals("PDF", features.get(0).getName());
		assertEquals(TestPlanFeatureType.OUTPUT, features.get(0).getPlanFeatureType());
		assertTrue(features.get(0).isEnabled());
		assertEquals("EMAIL", features.get(1).getName());
		assertEquals(TestPlanFeatureType.NOTIFICATION, features.get(1).getPlanFeatureType());
		assertFalse(features.get(1).isEnabled());

		File instanceFile = new File(folder, "Login.testinstance");
		// The same loader returns an instance for a .testinstance file, so the caller casts the
		// result by file type.
		ITestPlanInstance instance = (ITestPlanInstance) TestPlanSupport.loadTestPlanItem(null, instanceFile, registry);
		assertEquals("Login.testinstance", instance.getName());
		assertEquals(instanceFile.getAbsolutePath(), instance.getAbsolutePath());
		// The test-case path is kept as written, relative, and is not resolved against the plan
		// folder.
		assertEquals("tests/Login.testcase", instance.getTestCasePath());
		assertTrue(instance.getPlanFeatures().isEmpty());
	}
}
