/*
 * Each round-trip test builds a TestProject in memory, writes it with the portable XML serializer
 * to a .testproject file in a temporary folder, and reads it back with load, which also roots the
 * project's relative paths at that file's folder. The registry helper joins the model registries
 * and maps the testProject tag to TestProject, so the same registry serves saving and loading. The
 * tests cover environments, per-environment connection URLs and a password variable kept outside
 * the file, a connection's documentation URL, and a browser capability on an untyped provider. One
 * test saves through PortableSupport into a folder that does not exist, and the last resolves a
 * per-environment provider property with no file at all.
 */
package com.elridor.core.model.test.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.BaseModelPortableClasses;
import com.elridor.core.model.base.java.TextValueType;
import com.elridor.core.model.test.api.IBrowserPlatformProperty;
import com.elridor.core.model.test.api.IConnection;
import com.elridor.core.model.test.api.IConnectionUrl;
import com.elridor.core.model.test.api.ITestEnvironment;
import com.elridor.core.model.ui.java.UiModelPortableClasses;
import com.elridor.core.serialization.api.IPortableClassDetails;
import com.elridor.core.serialization.api.IPortableClassRegistry;
import com.elridor.core.serialization.api.PortableSerializerFactory;
import com.elridor.core.support.java.SecureStorageSupport;
import com.elridor.testrunner.ant.TestProject;
import com.elridor.testrunner.support.PortableSupport;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A test project with two environments, a connection with a url per environment and a password
 * variable whose value is kept in the project's secrets file, saved as .testproject and loaded
 * back.
 */
public class TestProjectRoundTripTest {

	/**
	 * A fresh folder per test, removed afterwards, so files saved by one test never meet another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private IPortableClassRegistry registry(PortableSerializerFactory factory) {
		IPortableClassRegistry registry = factory.makePortableClassRegistry(BaseModelPortableClasses.getPortableClasses(),
				TestModelPortableClasses.getPortableClasses(), UiModelPortableClasses.getPortableClasses());
		// As the runner loads a project: the concrete project class stands under the project tag.
		registry.registerPortableClasses(true, new IPortableClassDetails[] { factory.makePortableClassDetails(-1, "testProject", TestProject.class) });
		return registry;
	}

	private TestProject load(File projectFile, IPortableClassRegistry registry) throws Exception {
		TestProject project = PortableSerializerFactory.getInstance()
				.getXmlSerializer(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(projectFile), registry)
				.getPortable("testProject");
		// The serializer sees only the parsed DOM, not the file, so the folder holding the file is
		// set as the root for relative paths after each load.
		project.setRelativePathRoot(projectFile.getParent());
		return project;
	}

	@Test
	public void projectWithEnvironmentsConnectionAndSecretRoundTrips() throws Exception {
		PortableSerializerFactory factory = PortableSerializerFactory.getInstance();
		IPortableClassRegistry registry = registry(factory);
		TestProject project = new TestProject();
		// Order matters: environments and URLs are read back by index, so Prod must be second.
		for (String name : new String[] { "QA", "Prod" }) {
			TestEnvironmentImpl environment = new TestEnvironmentImpl();
			environment.setName(name);
			project.addTestEnvironment(environment);
		}
		ConnectionClassImpl connectionClass = new ConnectionClassImpl();
		connectionClass.setName("sf");
		project.addConnectionClass(connectionClass);
		ConnectionImpl connection = new ConnectionImpl();
		// getConnection finds the connection by this id after loading, so it must be set before
		// saving.
		connection.setId(BaseModelFactory.makeIdentifier("c1"));
		connection.setName("Admin");
		connectionClass.addConnection(connection);
		for (String name : new String[] { "QA", "Prod" }) {
			ConnectionUrlImpl url = new ConnectionUrlImpl();
			url.setTestEnvironmentName(name);
			// Each URL is bound to an environment by name, and the lower-cased environment name in
			// the user part tells the loaded Prod entry apart from the QA one.
			url.setUrl("sf:ui:connect?user=admin@" + name.toLowerCase() + ".example.com");
			connection.addConnectionUrl(url);
		}
		TestVariableImpl secret = new TestVariableImpl();
		secret.setName("apiPassword");
		TextValueType passwordType = new TextValueType();
		// This password constraint on the value type is what makes the effective value report
		// isPassword after loading.
		passwordType.addValueTypeConstraint("password", true);
		secret.setValueType(passwordType);
		TestVariableValueImpl qaValue = new TestVariableValueImpl();
		qaValue.setTestEnvironmentName("QA");
		// The variable value carries only a node id; the secret text is stored under that id and
		// not on the value itself.
		qaValue.setSecureStorageNodeId("node-qa");
		secret.setValues(Collections.singletonList(qaValue));
		project.addTestVariable(secret);
		File projectFile = new File(folder.getRoot(), ".testproject");
		// The project is saved before any secret exists; the secret is then written through a
		// freshly loaded copy.
		factory.getXmlSerializer(project, registry).toFile(projectFile);

		// The secret goes to the secrets file of the project as loaded, never into .testproject.
		SecureStorageSupport.setSecureProperties(load(projectFile, registry), SecureStorageSupport.TEST_VARIABLE_VALUES, "node-qa",
				Collections.singletonMap("value", "s3cret"));
		// Read as raw UTF-8 after the secret was stored, so secret text that reached the project
		// XML would be found here.
		assertFalse(new String(Files.readAllBytes(projectFile.toPath()), StandardCharsets.UTF_8).contains("s3cret"));

		TestProject loaded = load(projectFile, registry);

		assertEquals(2, loaded.getTestEnvironments().size());
		// Index 1 is Prod because environments keep the order in which they were added.
		ITestEnvironment prod = loaded.getTestEnvironments().get(1);
		assertEquals("Prod", prod.getName());
		IConnection loadedConnection = loaded.getConnection(BaseModelFactory.makeIdentifier("c1"));
		assertEquals("Admin", loadedConnection.getName());
		assertEquals("sf", loadedConnection.getConnectionClass().getName());
		IConnectionUrl prodUrl = loadedConnection.getConnectionUrls().get(1);
		assertEquals("Prod", prodUrl.getTestEnvironmentName());
		assertEquals("sf:ui:connect?user=admin@prod.example.com", prodUrl.getUrl());

		// Only a QA value exists, and the effective value depends on the selected environment, so
		// QA is chosen before reading it.
		loaded.setSelectedTestEnvironmentName("QA");
		IValue secretValue = loaded.getTestVariable("apiPassword").getEffectiveValue();
		// The value is fetched by its node id from the secure storage of the loaded project, as
		// the project file does not hold it.
		assertEquals("s3cret", ((IPrimitiveValue) secretValue).getValue());
		assertTrue(secretValue.isPassword());
	}

	/**
	 * The target's parent folder does not exist and savePortable reports this as an
	 * UncheckedIOException rather than a checked one.
	 */
	@Test(expected = UncheckedIOException.class)
	public void savingIntoAMissingFolderFailsToTheCaller() {
		// The project comes from the test resources, by a path relative to the working directory,
		// so the test runs from the module root.
		TestProject project = PortableSupport.loadPortable(new File("src/test/resources/testproject/.testproject"), TestProject.class, "testProject");
		PortableSupport.savePortable(new File(folder.getRoot(), "missing/.testproject"), project, "testProject");
	}

	@Test
	public void connectionDocumentationUrlSurvivesSaveAndLoad() throws Exception {
		PortableSerializerFactory factory = PortableSerializerFactory.getInstance();
		IPortableClassRegistry registry = registry(factory);
		ConnectionClassImpl connectionClass = new ConnectionClassImpl();
		connectionClass.setName("sf");
		ConnectionImpl connection = new ConnectionImpl();
		connection.setId(BaseModelFactory.makeIdentifier("c1"));
		connection.setName("Admin");
		// An optional string field on the connection, checked after the round trip below.
		connection.setDocumentationUrlString("https://wiki.example.com/admin");
		connectionClass.addConnection(connection);
		TestProject project = new TestProject();
		project.addConnectionClass(connectionClass);
		File projectFile = new File(folder.getRoot(), ".testproject");
		factory.getXmlSerializer(project, registry).toFile(projectFile);

		IConnection loaded = load(projectFile, registry).getConnection(BaseModelFactory.makeIdentifier("c1"));

		// Read back through the implementation class, the same one whose setter stored it.
		assertEquals("https://wiki.example.com/admin", ((ConnectionImpl) loaded).getDocumentationUrlString());
	}

	@Test
	public void browserProviderSavedWithoutATypeGivesItsDeviceConfiguration() throws Exception {
		PortableSerializerFactory factory = PortableSerializerFactory.getInstance();
		IPortableClassRegistry registry = registry(factory);
		BrowserProviderImpl provider = new BrowserProviderImpl();
		provider.setName("Grid");
		BrowserProviderDeviceImpl device = new BrowserProviderDeviceImpl();
		device.setName("Laptop");
		provider.addBrowserProviderDevice(device);
		// The provider itself gets no type, only a name, one device and this capability.
		BrowserPlatformPropertyImpl capability = new BrowserPlatformPropertyImpl();
		capability.setPropertyType(IBrowserPlatformProperty.PropertyType.DesiredCapability);
		capability.setPropertyName("acceptInsecureCerts");
		capability.setPropertyValue("true");
		provider.addBrowserPlatformProperty(capability);
		TestProject project = new TestProject();
		project.addBrowserProvider(provider);
		File projectFile = new File(folder.getRoot(), ".testproject");
		factory.getXmlSerializer(project, registry).toFile(projectFile);

		// Resolved from the loaded project by provider and device name, so the capability must
		// have come back through the XML.
		ISelectedBrowserConfiguration configuration = load(projectFile, registry).getWebBrowserConfiguration("Grid", "Laptop", null);

		// Returned exactly as saved, the string true, with a null default if it were missing.
		assertEquals("true", configuration.getDesiredCapabilityValue("acceptInsecureCerts", null));
	}

	@Test
	public void providerPropertyForTheSelectedEnvironmentIsNotHiddenByAnotherEnvironmentsEntry() {
		BrowserProviderImpl provider = new BrowserProviderImpl();
		provider.setName("Grid");
		BrowserProviderDeviceImpl device = new BrowserProviderDeviceImpl();
		device.setName("Laptop");
		provider.addBrowserProviderDevice(device);
		// Two entries share the name hubName, one per environment, and QA's is added first.
		for (String environment : new String[] { "QA", "Prod" }) {
			BrowserPlatformPropertyImpl property = new BrowserPlatformPropertyImpl();
			property.setTestEnvironment(environment);
			// Only the Prod entry is limited to the device's platform.
			property.setDevicePlatform(environment.equals("Prod") ? DevicePlatform.DESKTOP : null);
			property.setPropertyName("hubName");
			property.setPropertyValue(environment + "-hub");
			provider.addBrowserPlatformProperty(property);
		}
		TestProject project = new TestProject();
		project.addBrowserProvider(provider);
		// QA is selected, so the QA entry must be chosen over the Prod one, even though only the
		// Prod entry carries a platform limit.
		project.setSelectedTestEnvironmentName("QA");

		ISelectedBrowserConfiguration configuration = project.getWebBrowserConfiguration("Grid", "Laptop", null);

		// Each value is the environment name plus -hub, so QA-hub shows the QA entry was picked.
		assertEquals("QA-hub", configuration.getPropertyValue("hubName", null));
	}
}
