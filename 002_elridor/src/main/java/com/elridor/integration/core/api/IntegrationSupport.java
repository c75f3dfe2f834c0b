package com.elridor.integration.core.api;

import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.MessageWrapperException;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.ITestStep;
import com.elridor.core.model.test.java.TestItemSupport;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableClassDetails;
import com.elridor.core.serialization.api.IPortableClassRegistry;
import com.elridor.core.serialization.api.IXmlSerializer;
import com.elridor.core.serialization.api.PortableSerializerFactory;
import com.elridor.core.support.expression.ExpressionSupport;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.integration.core.java.IntegrationPortableClasses;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Static helpers for integration resources, portable XML files and Design Step or BDD steps.
 */
public class IntegrationSupport {
    public static final IIdentifier DESIGNSTEP_TESTAPIID = BaseModelFactory.makeIdentifier("com.elridor.plugins.bundled.apis.control.DesignStep");
    public static final IIdentifier ACTUALRESULT_TESTAPIID = BaseModelFactory.makeIdentifier("com.elridor.plugins.bundled.apis.control.ActualResult");

    public static final IIdentifier BDD_GIVEN_TESTAPIID = BaseModelFactory.makeIdentifier("com.elridor.plugins.bundled.apis.bdd.Given");
    public static final IIdentifier BDD_WHEN_TESTAPIID = BaseModelFactory.makeIdentifier("com.elridor.plugins.bundled.apis.bdd.When");
    public static final IIdentifier BDD_THEN_TESTAPIID = BaseModelFactory.makeIdentifier("com.elridor.plugins.bundled.apis.bdd.Then");
    public static final IIdentifier BDD_AND_TESTAPIID = BaseModelFactory.makeIdentifier("com.elridor.plugins.bundled.apis.bdd.And");
    public static final IIdentifier BDD_BUT_TESTAPIID = BaseModelFactory.makeIdentifier("com.elridor.plugins.bundled.apis.bdd.But");

    /**
     * Every BDD verb, for isBddApiCall. Order doesn't matter because matching is by any.
     */
    public static final IIdentifier[] BDD_TESTAPIIDS = new IIdentifier[] {
            BDD_GIVEN_TESTAPIID, BDD_WHEN_TESTAPIID, BDD_THEN_TESTAPIID, BDD_AND_TESTAPIID, BDD_BUT_TESTAPIID
    };

    /**
     * Declaration of all portable classes for the integration model.
     */
    public static final IPortableClassRegistry PORTABLE_CLASS_REGISTRY = PortableSerializerFactory.getInstance().makePortableClassRegistry(new IPortableClassDetails[][]{IntegrationPortableClasses.getPortableClasses()});

    /**
     * This is a utility class, hence constructor to prevent instantiation, static methods used instead.
     */
    private IntegrationSupport() {
        throw new IllegalStateException("This is a utility class and cannot be instantiated");
    }

    /**
     * Load list of IPortable from provided file.
     *
     * @param fromFile The XML file to load from.
     * @param listTag  The tag of the list element.
     * @return The loaded list.
     */
    public static <T extends IPortable> List<T> loadList(File fromFile, String listTag) throws ParserConfigurationException, IOException, SAXException {
        // Entity resolution is turned off before the builder is created, because the settings only
        // apply to builders created afterwards.
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities
        dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbfactory.setXIncludeAware(false);
        dbfactory.setExpandEntityReferences(false);
        DocumentBuilder builder = dbfactory.newDocumentBuilder();
        byte[] bytes = FileSupport.readFileAsBytes(fromFile);
        // A null read gives back null, not an empty list, so callers must check for null.
        if (bytes == null) {
            return null;
        }
        Document doc = builder.parse(new ByteArrayInputStream(bytes));
        IXmlSerializer serializer = PortableSerializerFactory.getInstance().getXmlSerializer(doc, PORTABLE_CLASS_REGISTRY);
        @SuppressWarnings("unchecked")
        List<T> result = serializer.getList(1, listTag, IPortable.FieldPlacement.AsContent, null);
        return result;
    }

    /**
     * Load single IPortable from provided file.
     *
     * @param fromFile      The XML file to load from.
     * @param portableClass The class of the portable to load.
     * @param portableTag   The tag of the portable element.
     * @return The loaded object.
     */
    public static <T extends IPortable> T loadPortable(File fromFile, Class<T> portableClass, String portableTag) throws ParserConfigurationException, IOException, SAXException {
        // Registers the class under portableTag in the shared registry before parsing, so the
        // serializer can map the tag to the class. The registration stays in place after the call.
        PORTABLE_CLASS_REGISTRY.registerPortableClasses(true, new IPortableClassDetails[]{
                PortableSerializerFactory.getInstance().makePortableClassDetails(-1, portableTag, portableClass)
        });
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities
        dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbfactory.setXIncludeAware(false);
        dbfactory.setExpandEntityReferences(false);
        DocumentBuilder builder = dbfactory.newDocumentBuilder();
        byte[] bytes = FileSupport.readFileAsBytes(fromFile);
        // As in loadList, a null read gives back null.
        if (bytes == null) {
            return null;
        }
        Document doc = builder.parse(new ByteArrayInputStream(bytes));
        IXmlSerializer serializer = PortableSerializerFactory.getInstance().getXmlSerializer(doc, PORTABLE_CLASS_REGISTRY);
        T result = serializer.<T>getPortable(portableTag);
        return result;
    }

    /**
     * Save list of IPortable to provided file.
     *
     * @param toFile       The XML file to save as.
     * @param list        The list to save.
     * @param listTag      The tag of the list element.
     */
    public static <T> void saveList(File toFile, List<T> list, String listTag) throws IOException {
        // Element classes must be known to PORTABLE_CLASS_REGISTRY to be written.
        IXmlSerializer serializer = PortableSerializerFactory.getInstance().getXmlSerializer(list, listTag, PORTABLE_CLASS_REGISTRY);
        serializer.toFile(toFile);
    }

    /**
     * Create an ILocalResource instance for the specified test case, assuming the case is a File from within the test project.
     *
     * @param testProject               The test project that contains the test case.
     * @param absoluteFilePath          The absolute path of the test case File.
     * @param titleRelativeToFilePath   The absolute path of a folder within the test project the user should see the resource
     *                                  relative to in the UI, or <code>null</code> to avoid the title including any folders.  E.g.
     *                                  when this is set to the absolute path of the <code>tests</code> folder, the title for the test
     *                                  case will include the names of all sub folders up to, but not including, the
     *                                  <code>tests</code> test project folder.
     * @return                          The local resource.
     */
    public static ILocalResource getLocalResource(ITestProject testProject, String absoluteFilePath, String titleRelativeToFilePath) {
        ILocalResource localResource = IntegrationModelFactory.makeLocalResource();
        // The id is relative to the project, while the key keeps the path exactly as passed in.
        File file = new File(testProject.toAbsolutePath(absoluteFilePath));
        localResource.setId(testProject.toRelativePath(absoluteFilePath));
        localResource.setKey(absoluteFilePath);
        localResource.setName(file.getName());
        StringBuilder titleBuilder = new StringBuilder(file.getName());
        // With a null base, the title is just the file name.
        if (titleRelativeToFilePath != null) {
            File titleRelativeToFile = new File(testProject.toAbsolutePath(titleRelativeToFilePath));
            File parentFile = file.getParentFile();
            // Parent names are prepended until the base folder or the root is reached. For
            // example, tests/sub/a.testcase with base tests gives "sub / a.testcase". A base that
            // is not an ancestor gives every folder up to the root.
            while (parentFile != null && !parentFile.equals(titleRelativeToFile)) {
                titleBuilder.insert(0, " / ");
                titleBuilder.insert(0, parentFile.getName());
                parentFile = parentFile.getParentFile();
            }
        }
        localResource.setTitle(titleBuilder.toString());
        // The type is read from disk. A path that does not exist is never FOLDER, so it becomes
        // TESTCASE or OTHER by its name.
        if (file.isDirectory()) {
            localResource.setResourceType(ResourceType.FOLDER);
        }
        else if (file.getName().endsWith(".testcase")) {
            localResource.setResourceType(ResourceType.TESTCASE);
        }
        else {
            localResource.setResourceType(ResourceType.OTHER);
        }
        return localResource;
    }

    public static boolean isDesignStepApiCall(ITestStep testStep) {
        return isApiCall(testStep, DESIGNSTEP_TESTAPIID);
    }

    public static boolean isBddApiCall(ITestStep testStep) {
        return isApiCall(testStep, BDD_TESTAPIIDS);
    }

    /**
     * True when the step is either a Design Step or any of the BDD verbs.
     */
    public static boolean isBddOrDesignStepApiCall(ITestStep testStep) {
        if (isDesignStepApiCall(testStep) || isBddApiCall(testStep)) {
            return true;
        }
        return false;
    }

    public static boolean isApiCall(ITestStep testStep, IIdentifier... testApiIds) {
        // Steps that are not API calls never match. An empty id list also gives false.
        if (!(testStep instanceof IApiCall)) {
            return false;
        }
        IApiCall apiCall = (IApiCall)testStep;
        for (IIdentifier testApiId : testApiIds) {
            if (apiCall.getApiRegistryId().equals(testApiId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the 0-based index of the Design Step AS A FRACTION OF ALL DESIGN STEPS that the given step (an ApiCall) represents
     * within the given test case, or -1 if the step doesn't represent a Design Step within the test case (because it doesn't exist
     * within the test case, or is not an ApiCall to the DesignStep API)
     *
     * @param provarTestCase        The test case in which to search.
     * @param designStepApiCall     The step to test.
     * @return                      The 0-based index, or -1.
     */
    public static int getDesignStepIndex(ITestCase provarTestCase, IApiCall designStepApiCall) {
        int index = -1;
        // Only Design Steps are counted. For example, in [DesignStep A, Click, DesignStep B], B
        // gives 1.
        for (ITestStep testStep : CollectionSupport.safeIterable(provarTestCase.getTestSteps())) {
            if (!isDesignStepApiCall(testStep)) {
                continue;
            }
            index++;
            // Matches by identity, so an equal step that is a different object gives -1.
            if (testStep == designStepApiCall) {
                return index;
            }
        }
        return -1;
    }

    public static String getAbsoluteTestCasePath(ITestProject testProject, IResourceNode resourceNode) {
        ILocalResource localResource;
        // A mapped local resource wins. Otherwise the path is derived from this node's resource
        // name.
        if (resourceNode.getMappedResource() instanceof ILocalResource) {
            localResource = (ILocalResource) resourceNode.getMappedResource();
        }
        else {
            // Construct a test case name from the remote test case name
            String localResourceKey = new StringBuilder("tests/").append(resourceNode.getResource().getName()).append(".testcase").toString();
            // Turns the " / " title separator back into path separators. For example, "Suite /
            // Login" becomes tests/Suite/Login.testcase.
            localResourceKey = localResourceKey.replace(" / ", "/");
            localResource = getLocalResource(testProject, localResourceKey, null);
        }
        return testProject.toAbsolutePath(localResource.getId());
    }

        /**
     * Create a new IResourceNode instance for a test folder.
     *
     * @param testProject   The test project
     * @param file          The File to create a resource node instance for.
     * @return              The resource node.
     */
    public static IResourceNode createResourceNodeForTestFolder(ITestProject testProject, File file) {
        IResourceNode folderNode = IntegrationModelFactory.makeResourceNode();
        // Folder nodes are never leaves and get a path-keyed resource through getLocalResource.
        folderNode.setLeafNode(false);
        ILocalResource folderResource = IntegrationSupport.getLocalResource(testProject, file.getAbsolutePath(), null);
        folderNode.setResource(folderResource);
        return folderNode;
    }

    /**
     * Create a new IResourceNode instance for a test file.
     *
     * @param testProject                                   The test project
     * @param file                                          The File to create a resource node for.
     * @return The resource node.
     */
    public static IResourceNode createResourceNodeForTestFile(ITestProject testProject, File file) {
        IResourceNode resourceNode = IntegrationModelFactory.makeResourceNode();
        resourceNode.setLeafNode(true);
        String relativePath = testProject.toRelativePath(file.getAbsolutePath());
        ITestCase testCase = null;
        // Only these three extensions are loaded. Other files keep a null test case and so a null
        // key.
        if (file.getName().endsWith(".testcase") || file.getName().endsWith(".setup") || file.getName().endsWith(".teardown")) {
            try {
                testCase = testProject.loadTestCase(file);
            }
            catch (Exception e) {
                String message = MessageSupport.getExceptionClassesAndMessages(e);
                IResourceFailure resourceFailure = IntegrationModelFactory.makeResourceFailure(IResourceFailure.Process.BUILD_LOCAL_TREE, message, e);
                resourceNode.setResourceFailure(resourceFailure);
            }
        }
        ILocalResource localResource = IntegrationModelFactory.makeLocalResource();
        localResource.setId(relativePath);
        localResource.setName(file.getName());
        // The key is the test case registry id, not the path as in getLocalResource. It is null
        // when loading failed or the case has no id.
        localResource.setKey((testCase != null && testCase.getTestCaseRegistryId() != null) ? testCase.getTestCaseRegistryId().asString() : null);
        localResource.setTitle(file.getName());
        // Always TESTCASE, also for .setup, .teardown and other files.
        localResource.setResourceType(ResourceType.TESTCASE);
        // Keeps the loaded test case so later steps can use it without loading it again.
        localResource.setCachedInstance(testCase);
        resourceNode.setResource(localResource);
        return resourceNode;
    }

    /**
     * Create an IRemoteResource instance using the provided properties.
     *
     * @param id            The id.
     * @param name          The name.
     * @param key           The key.
     * @param title         The title.
     * @param resourceType  The resource type.
     * @return              The remote resource.
     */
    public static IRemoteResource createRemoteResource(String id, String name, String key, String title, ResourceType resourceType) {
        IRemoteResource remoteResource = IntegrationModelFactory.makeRemoteResource();
        remoteResource.setId(id);
        remoteResource.setName(name);
        remoteResource.setKey(key);
        remoteResource.setTitle(title);
        remoteResource.setResourceType(resourceType);
        return remoteResource;
    }

    /**
     * Create a new Design Step or BDD ApiCall step.
     *
     * @param testProject           The test project in which the step should be created.
     * @param verbAndDescription    The verb and description to configure on the step.
     * @return                      The step.
     * @throws MessageWrapperException If the description cannot be parsed as an expression.
     */
    public static IApiCall makeBddOrDesignStep(ITestProject testProject, String verbAndDescription) throws MessageWrapperException {
        IIdentifier testApiId = null;
        String descr = null;
        boolean isDesignStep = false;
        if (verbAndDescription != null) {
            // Only the prefix test ignores case. The description is cut from the original text, so
            // "GIVEN a user" gives "a user".
            String verbAndDescriptionLower = verbAndDescription.toLowerCase();
            // The verb needs a trailing space, so "Given" alone or "Givenly" becomes a Design Step
            // with the full text.
            if (verbAndDescriptionLower.startsWith("given ")) {
                testApiId = BDD_GIVEN_TESTAPIID;
                // Substring lengths match the prefixes: "given " is 6, "when " and "then " are 5,
                // "and " and "but " are 4.
                descr = verbAndDescription.substring(6);
            } else if (verbAndDescriptionLower.startsWith("when ")) {
                testApiId = BDD_WHEN_TESTAPIID;
                descr = verbAndDescription.substring(5);
            } else if (verbAndDescriptionLower.startsWith("then ")) {
                testApiId = BDD_THEN_TESTAPIID;
                descr = verbAndDescription.substring(5);
            } else if (verbAndDescriptionLower.startsWith("and ")) {
                testApiId = BDD_AND_TESTAPIID;
                descr = verbAndDescription.substring(4);
            } else if (verbAndDescriptionLower.startsWith("but ")) {
                testApiId = BDD_BUT_TESTAPIID;
                descr = verbAndDescription.substring(4);
            } else {
                testApiId = DESIGNSTEP_TESTAPIID;
                descr = verbAndDescription;
                isDesignStep = true;
            }
        } else {
            // A null input is treated as a Design Step with a null description.
            testApiId = DESIGNSTEP_TESTAPIID;
            isDesignStep = true;
        }
        IApiCall apiCall = testProject.makeApiCall(testApiId);
        IValue descrValue;
        try {
            descrValue = ExpressionSupport.parse(testProject, descr, true);
        } catch (ExpressionSupport.ExpressionError e) {
            // The unparsed description is included so the failing text can be seen.
            throw new MessageWrapperException("Failed to parse Step Description as a Provar Expression.  Description: " + descr
                        + ", cause: " + MessageSupport.getExceptionClassesAndMessages(e));
        }
        if (isDesignStep) {
            // Design Steps keep their text in the "name" argument, while BDD steps use
            // "description".
            TestItemSupport.addOrUpdateArgument(apiCall, "name", descrValue);
        } else {
            TestItemSupport.addOrUpdateArgument(apiCall, "description", descrValue);
        }
        return apiCall;
    }

    /**
     * Reverses the prefix stripping in makeBddOrDesignStep, using capitalised verbs. Any other id,
     * including the Design Step, gives stepValue unchanged.
     */
    public static String prependBddVerb(IIdentifier apiRegistryId, String stepValue) {
        if (BDD_GIVEN_TESTAPIID.equals(apiRegistryId)) {
            return "Given " + stepValue;
        }
        else if (BDD_WHEN_TESTAPIID.equals(apiRegistryId)) {
            return "When " + stepValue;
        }
        else if (BDD_THEN_TESTAPIID.equals(apiRegistryId)) {
            return "Then " + stepValue;
        }
        else if (BDD_AND_TESTAPIID.equals(apiRegistryId)) {
            return "And " + stepValue;
        }
        else if (BDD_BUT_TESTAPIID.equals(apiRegistryId)) {
            return "But " + stepValue;
        }
        else {
            return stepValue;
        }
    }

    public static String getArgumentValueAsExpressionString(IApiCall apiCall, String parameterName) {
        IArgument argument = apiCall.getArgument(parameterName);
        // Gives null, not an empty string, when the argument is missing or has no value.
        if (argument != null && argument.getValue() != null) {
            StringBuilder builder = new StringBuilder();
            ExpressionSupport.format(builder, argument.getValue());
            return builder.toString();
        }
        else {
            return null;
        }
    }

}
