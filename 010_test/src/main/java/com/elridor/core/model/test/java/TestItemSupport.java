/*
 * Static helpers over the test item tree. Some walk up through parent items and others walk down
 * with visitors to find connect steps, connection names, enclosing screen and row blocks,
 * siblings, preceding items and values by id. Connection lookups start from the project's
 * connection-name proposals and keep only connect API calls whose resultName argument equals the
 * requested name. Icon helpers build ordered lists of candidate resource paths, most specific
 * first, and getFirstAvailableImage asks the image provider for each one until an image is found.
 * Argument helpers create missing arguments, generated parameters and compound parameter rows, so
 * that declared parameters get a slot to hold a value.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestApiClause;
import com.elridor.core.model.api.api.ITestApiCompoundParameter;
import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IHasArguments;
import com.elridor.core.model.base.api.IHasGeneratedParameters;
import com.elridor.core.model.base.api.IHasParameters;
import com.elridor.core.model.base.api.IHasValue;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IImage;
import com.elridor.core.model.base.api.IImageProvider;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.ITestTreeItem;
import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiTargetValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.api.IVariableValue;
import com.elridor.core.model.base.java.BaseModel;
import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.IHasParameterValueSources;
import com.elridor.core.model.test.api.IParameterValueSource;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestCaseCall;
import com.elridor.core.model.test.api.ITestClause;
import com.elridor.core.model.test.api.ITestFolder;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.model.test.api.ITestItemContainer;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.ITestResultAssertion;
import com.elridor.core.model.test.api.ITestStep;
import com.elridor.core.model.test.api.ValueProposal;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * All members are static and the only fields are constants, so the class holds no state and calls
 * may come in any order.
 */
public class TestItemSupport {
    
    /**
     * Bundle path passed to the image provider with every candidate icon path; every getImageFor
     * method passes this same value.
     */
    private static final String PROJECT_IMAGES = "com.elridor.images";

    /**
     * Full registry ids matched exactly, not by suffix, when
     * getContainingScreenAndConnectionDetails walks up to find enclosing screen and row blocks.
     */
    public static final String WITHSCREEN_API_ID = "com.elridor.plugins.forcedotcom.core.ui.UiWithScreen";
    public static final String WITHROW_API_ID = "com.elridor.plugins.forcedotcom.core.ui.UiWithRow";
    public static final String DOACTION_API_ID = "com.elridor.plugins.forcedotcom.core.ui.UiDoAction";

    /**
     * Get the connect step whose result name matches the value of a connection parameter on an API call.
     * This will look at any connection steps in scope (accessible to the passed in test item).
     * @param testProject
     * @param testItem
     * @param connNameParam
     * @param connNameValue
     * @param requiredCapabilities Can pass in capabilities which the connection needs to match
     * @return
     */
    public static ITestItem getConnectStep(ITestProject testProject, ITestItem testItem, IParameter connNameParam, IPrimitiveValue connNameValue, String... requiredCapabilities) {
        
        // Only a non-empty String name can be matched against a connect step's resultName, so a
        // null value, a non-String value such as a number, or an empty string gives null at once.
        if (connNameValue == null || !(connNameValue.getValue() instanceof String) || StringUtils.isEmpty((String)connNameValue.getValue())){
            return null;
        }
        // Proposals come from the project, cover connection variables visible to testItem and are
        // filtered by requiredCapabilities; each carries the test item that produced it.
        List<ValueProposal> proposals = testProject.getConnectionVariableNameProposalsForArgument(testItem, connNameParam, null, requiredCapabilities, false);
        for (ValueProposal proposal : proposals) {
            if (!(proposal.getSourceTestItem() instanceof IApiCall))
                continue;
            IApiCall proposalApiCall = (IApiCall) proposal.getSourceTestItem();
            IIdentifier apiRegId = proposalApiCall.getApiRegistryId();
            // A registry id that is not an IdentifierImpl is skipped without being read as a
            // string.
            if (!(apiRegId instanceof IdentifierImpl))
                continue;
            // Only connect steps qualify: the registry id must end in one of three suffixes, so an
            // id like a.b.UiConnect passes while a.b.UiWithScreen is skipped.
            if (!apiRegId.asString().endsWith(".ApexConnect") && !apiRegId.asString().endsWith(".UiConnect") && !apiRegId.asString().endsWith(".WebConnect"))
                continue;
            // Only a primitive resultName can be compared with the requested name; missing or
            // non-primitive ones are skipped.
            IArgument resultNameArg = proposalApiCall.getArgument("resultName");
            if (resultNameArg == null || !(resultNameArg.getValue() instanceof IPrimitiveValue))
                continue;
            IPrimitiveValue resultNamePV = (IPrimitiveValue)resultNameArg.getValue();
            // The first proposal whose connect step's resultName equals the requested name wins;
            // unlike getConnectionName, disabled connect steps still match here.
            if (connNameValue.getValue().equals(resultNamePV.getValue())){
                return proposal.getSourceTestItem();
            }
        }
        return null;
    }

    /**
     * Get the (literal) connection name for a connection parameter on an API call.
     * This will look at any enabled connection steps in scope (accessible to the passed in test item).
     * This handles the case when the connect step has a variable as the value of its connection name, and
     * resolves it through the arguments of the test case containing the connect step.
     * @param testProject
     * @param testItem
     * @param connNameParam
     * @param connNameValue
     * @param requiredCapabilities Can pass in capabilities which the connection needs to match
     * @return
     */
    public static String getConnectionName(ITestProject testProject, ITestItem testItem, IParameter connNameParam, IPrimitiveValue connNameValue, String... requiredCapabilities) {
        
        // As in getConnectStep, only a non-empty String name can match anything, so other input
        // gives null before any proposals are fetched.
        if (connNameValue == null || !(connNameValue.getValue() instanceof String) || StringUtils.isEmpty((String)connNameValue.getValue())){
            return null;
        }
        List<ValueProposal> proposals = testProject.getConnectionVariableNameProposalsForArgument(testItem, connNameParam, null, requiredCapabilities, false);
        for (ValueProposal proposal : proposals) {
            if (!(proposal.getSourceTestItem() instanceof IApiCall))
                continue;
            IApiCall proposalApiCall = (IApiCall) proposal.getSourceTestItem();
            // Disabled connect steps are skipped, so a disabled step with a matching resultName
            // lets a later enabled one supply the name.
            if (proposalApiCall.isDisabled()) {
                continue;
            }
            IIdentifier apiRegId = proposalApiCall.getApiRegistryId();
            if (!(apiRegId instanceof IdentifierImpl))
                continue;
            if (!apiRegId.asString().endsWith(".ApexConnect") && !apiRegId.asString().endsWith(".UiConnect") && !apiRegId.asString().endsWith(".WebConnect"))
                continue;
            IArgument resultNameArg = proposalApiCall.getArgument("resultName");
            if (resultNameArg == null || !(resultNameArg.getValue() instanceof IPrimitiveValue))
                continue;
            IPrimitiveValue resultNamePV = (IPrimitiveValue)resultNameArg.getValue();
            // A step whose resultName differs is passed over; the name returned below comes from
            // its connectionName argument, not from resultName.
            if (!connNameValue.getValue().equals(resultNamePV.getValue())){
                continue;
            }
            
            IArgument connectionNameArg = proposalApiCall.getArgument("connectionName");
            IValue argValue = (connectionNameArg == null ? null : connectionNameArg.getValue());
            // When connectionName holds a variable with exactly one path element, it is read as a
            // reference to an argument of the test case that contains the connect step. For a
            // variable whose single path element is named conn, the value of that test case's conn
            // argument replaces the variable. If the test case, the argument or the single path is
            // missing, the variable stays in argValue and fails the primitive check below.
            if (argValue instanceof IVariableValue) {
                IVariableValue vv = (IVariableValue) argValue;
                ITestCase testCase = getContainingTestCase(proposalApiCall);
                if (testCase != null && CollectionSupport.size(vv.getPaths())==1) {
                    String testCaseArgName = vv.getPaths().get(0).getElementName();
                    IArgument testCaseArg = testCase.getArgument(testCaseArgName);
                    if (testCaseArg != null) {
                        argValue = testCaseArg.getValue();
                    }
                }
            }
            
            // Only a primitive holding a String yields a name; any other value moves on to the
            // next proposal rather than ending the search.
            if (argValue != null && argValue instanceof IPrimitiveValue) {
                IPrimitiveValue connectionNamePV = (IPrimitiveValue)argValue;
                if (!(connectionNamePV.getValue() instanceof String))
                    continue;
                return connectionNamePV.getValue().toString();
            }
        }
        return null;
    }


    /**
     * Searches one test case for the first connect step whose connectionName equals
     * withConnectionName, or that has any reuseConnectionName value, and returns that step's
     * resultName. When no step matches, or its resultName is null or empty, the input name itself
     * is returned.
     */
    public static String getFirstConnectionResultNameForConnection(ITestProject testProject, IRuntimeConfiguration runtimeConfiguration, ITestCase withinTestCase, String withConnectionName) {
        
        // A null or empty name is returned unchanged without visiting the test case.
        if (StringUtils.isEmpty(withConnectionName)) 
            return withConnectionName;
        // One-element array so the anonymous visitor can store its find; a local captured by an
        // inner class must be effectively final.
        final IApiCall[] connectApiCall = new IApiCall[1];
        withinTestCase.accept(new TestItemVisitor() {
            
            @Override
            public boolean visit(IApiCall apiCall, IValuePath testItemPath) {
                // After a match, every later call returns false at once, so no other step can
                // replace the first one found.
                if (connectApiCall[0] != null)
                    return false;
                IIdentifier apiRegId = apiCall.getApiRegistryId();
                if (!(apiRegId instanceof IdentifierImpl))
                    return true;
                if (!apiRegId.asString().endsWith(".ApexConnect") && !apiRegId.asString().endsWith(".UiConnect") && !apiRegId.asString().endsWith(".WebConnect"))
                    return true;
                // getStringArgumentValue gives the connect step's connectionName as a string for
                // comparison with withConnectionName.
                String connectionName = BaseModel.getStringArgumentValue(apiCall, "connectionName");
                // Any non-null reuseConnectionName value, whatever it is, makes this connect step
                // match even when its connectionName differs.
                boolean reuseConnection = false;
                IArgument arg = apiCall.getArgument("reuseConnectionName");
                if (arg != null && arg.getValue() != null) {
                    reuseConnection = true;
                }
                if (withConnectionName.equals(connectionName) || reuseConnection) {
                    connectApiCall[0] = apiCall;
                    return false;
                }
                return true;
            }
        }, null);
        if (connectApiCall[0] == null) {
            return withConnectionName;
        }
        // firstNotNullOrEmpty falls back to the input name when the matched step has no
        // resultName.
        return StringSupport.firstNotNullOrEmpty(BaseModel.getStringArgumentValue(connectApiCall[0], "resultName"), withConnectionName);
    }
    
    /**
     * Result of getContainingScreenAndConnectionDetails: the enclosing Within Screen's connection
     * parameter, argument, value and resolved name, plus every Within Screen and Within Row block
     * found on the way up.
     */
    public static class ContainingScreenAndConnectionDetails {
        public IParameter connNameParam;
        public IArgument connNameArgument;
        public IPrimitiveValue connNameValue;
        public String connName;
        /**
         * Ordered outermost first, because each block is inserted at index 0 while walking from
         * the item toward the root; the screen, found last, ends up at index 0.
         */
        public List<ContainingBlockDetails> containingBlocks;
    }
    /**
     * One enclosing block: the API call and the test API registered for its id.
     */
    public static class ContainingBlockDetails {
        public ITestApi testApi;
        public IApiCall apiCall;
    }
    /**
     * Screen block, which adds the target argument and, when its value is an IUiTargetValue, that
     * value.
     */
    public static class ContainingScreenDetails extends ContainingBlockDetails {
        public IArgument targetArg;
        public IUiTargetValue uiTargetValue;
    }
    /**
     * Row block, which adds the locator argument and, when its value is an IUiLocatorValue, that
     * value.
     */
    public static class ContainingRowDetails extends ContainingBlockDetails {
        public IArgument withRowLocatorArg;
        public IUiLocatorValue withRowLocatorValue;
    }
    
    /**
     * Starts from the parent, so an API call passed in is not itself treated as a screen or row
     * block.
     */
    public static ContainingScreenAndConnectionDetails getContainingScreenAndConnectionDetails(ITestProject testProject, ITestItem testItem) {
        return getContainingScreenAndConnectionDetails(testProject, testItem, false);
    }
    /**
     * Get details of the "Within Screen", "Within Row" and connection containing this test item.
     * @param testProject
     * @param testItem
     * @param includeCurrent Include the current "testItem" if it's an IApiCall
     * @return
     */
    public static ContainingScreenAndConnectionDetails getContainingScreenAndConnectionDetails(ITestProject testProject, ITestItem testItem, boolean includeCurrent) {
        
        ContainingScreenAndConnectionDetails result = new ContainingScreenAndConnectionDetails();
        result.containingBlocks = new ArrayList<ContainingBlockDetails>();

        // With includeCurrent the walk starts at testItem itself, so a Within Screen call asking
        // about its own details finds itself.
        ITestItem parent = includeCurrent ? testItem : (ITestItem)testItem.getParentTestItem();
        while (parent != null) {
                
            // Ancestors that are not API calls, such as clauses, are passed over without being
            // recorded.
            if (!(parent instanceof IApiCall)) {
                parent = (ITestItem) parent.getParentTestItem();
                continue;
            }
            
            IApiCall apiCall = (IApiCall) parent;
            String apiRegistryId = apiCall.getApiRegistryId().asString();
            
            ITestApi testApi = testProject.getTestApi(apiCall.getApiRegistryId());
            // Any ancestor API call whose registry id has no test API in the project aborts the
            // whole lookup with null, even if a screen lies further up.
            if (testApi == null) {
                return null;
            }

            // Is this a Within Screen?
            if (apiRegistryId.equals(WITHSCREEN_API_ID)) {
                // The nearest Within Screen ends the walk, so outer screens and rows beyond it are
                // never examined. Each later failure returns null and discards the collected rows:
                // no uiConnectionName parameter, an argument that is missing or not a primitive,
                // or a null value.
                ContainingScreenDetails screenDetails = new ContainingScreenDetails();
                result.containingBlocks.add(0, screenDetails);
                screenDetails.apiCall = apiCall;
                screenDetails.testApi = testApi;
                result.connNameParam = testApi.getParameter("uiConnectionName");
                if (result.connNameParam == null) {
                    return null;
                }
                result.connNameArgument = apiCall.getArgument(result.connNameParam);
                if (result.connNameArgument == null || !(result.connNameArgument.getValue() instanceof IPrimitiveValue)) {
                    return null;
                }
                result.connNameValue = (IPrimitiveValue)result.connNameArgument.getValue();
                if (result.connNameValue.getValue() == null)
                    return null;
                // Resolved against testItem, not the screen call, so the connection steps in scope
                // are those visible to the original item. connName may still be null when no
                // enabled connect step matches, and the result is returned anyway.
                result.connName = getConnectionName(testProject, testItem, result.connNameParam, result.connNameValue);
                screenDetails.targetArg = apiCall.getArgument("target");
                // The target is optional; a missing or non-target value leaves uiTargetValue null
                // without failing the lookup.
                if (screenDetails.targetArg != null && screenDetails.targetArg.getValue() instanceof IUiTargetValue) {
                    screenDetails.uiTargetValue = (IUiTargetValue) screenDetails.targetArg.getValue();
                }
                return result;
            }
            
            // Is this a Within Row?
            if (apiRegistryId.equals(WITHROW_API_ID)) {
                // Rows do not end the walk: several nested Within Row blocks each get an entry,
                // and the walk keeps climbing to look for a screen.
                ContainingRowDetails rowDetails = new ContainingRowDetails();
                result.containingBlocks.add(0, rowDetails);
                rowDetails.apiCall = apiCall;
                rowDetails.testApi = testApi;
                rowDetails.withRowLocatorArg = apiCall.getArgument("locator");
                // A missing or non-locator value leaves withRowLocatorValue null and the row is
                // still recorded.
                if (rowDetails.withRowLocatorArg != null && rowDetails.withRowLocatorArg.getValue() instanceof IUiLocatorValue) {
                    rowDetails.withRowLocatorValue = (IUiLocatorValue) rowDetails.withRowLocatorArg.getValue();
                }
            }
            
            parent = (ITestItem) parent.getParentTestItem();
        }
        // Reaching the root without a Within Screen yields null, even when Within Row blocks were
        // found.
        return null;
    }
    
    /**
     * Get the test case containing (the nearest) test item.
     * @param forTestItem
     * @return The containing test case, or null if this test item is not within a test case.
     */
    public static ITestCase getContainingTestCase(ITestItem forTestItem) {
    	// The item itself counts if it is a test case; otherwise parents are followed until a test
    	// case or null. Casting each parent to ITestItem assumes every container reached before a
    	// test case is a test item.
    	while (forTestItem != null && !(forTestItem instanceof ITestCase)) {
            forTestItem = (ITestItem)forTestItem.getParentTestItem();
    	}
    	return (ITestCase)forTestItem;
    }

    public static IHasValue getLinkedToHasValue(String linkedToUrl, ITestItem withinTestItem) {
        // The URL must start with the fixed hasvalue prefix; everything after it is taken as the
        // id and compared by string equality with IHasValue ids.
        if (linkedToUrl == null || !linkedToUrl.startsWith("provar:hasvalue:")) {
            return null;
        }
        String id = linkedToUrl.substring("provar:hasvalue:".length());
        return findHasValueWithId(id, withinTestItem);
    }
    
    /**
     * Depth-first search that returns the first IHasValue whose id string equals id. An object is
     * tested against each shape in turn, so one that is both an IHasValue and a list is searched
     * through its own id, then its held value, then its list entries. Test items are searched
     * through their arguments and then their child tree items, which reaches nested steps and
     * their values.
     */
    private static IHasValue findHasValueWithId(String id, Object withinObject) {
        if (withinObject == null) {
            return null;
        }
        // The id check runs before descending into the held value, so an outer match wins over one
        // nested inside it.
        if (withinObject instanceof IHasValue) {
            IHasValue hasValue = (IHasValue) withinObject;
            if (hasValue.getId() != null && hasValue.getId().asString().equals(id)) {
                return hasValue;
            }
            // The held value, for example a list or named value list, is searched before any other
            // branch applies to this object.
            IHasValue heldValueMatch = findHasValueWithId(id, hasValue.getValue());
            if (heldValueMatch != null) {
                return heldValueMatch;
            }
        }
        if (withinObject instanceof IValueListValue) {
            IValueListValue listValue = (IValueListValue) withinObject;
            if (!CollectionSupport.isNullOrEmpty(listValue.getValues())) {
                for (IValue listItem : listValue.getValues()) {
                    IHasValue listItemMatch = findHasValueWithId(id, listItem);
                    if (listItemMatch != null) {
                        return listItemMatch;
                    }
                }
            }
        }
        if (withinObject instanceof INamedValueListValue) {
            INamedValueListValue namedValueListValue = (INamedValueListValue) withinObject;
            if (!CollectionSupport.isNullOrEmpty(namedValueListValue.getNamedValues())) {
                for (INamedValue namedValue : namedValueListValue.getNamedValues()) {
                    IHasValue namedValueMatch = findHasValueWithId(id, namedValue);
                    if (namedValueMatch != null) {
                        return namedValueMatch;
                    }
                }
            }
        }
        if (withinObject instanceof IHasArguments) {
            IHasArguments hasArguments = (IHasArguments) withinObject;
            if (!CollectionSupport.isNullOrEmpty(hasArguments.getArguments())) {
                for (IArgument argument : hasArguments.getArguments()) {
                    IHasValue argMatch = findHasValueWithId(id, argument);
                    if (argMatch != null) {
                        return argMatch;
                    }
                }
            }
        }
        if (withinObject instanceof ITestItem) {
            ITestItem testItem = (ITestItem) withinObject;
            List<? extends ITestTreeItem> childTreeItems = testItem.getChildTreeItems();
            // Child tree items are searched last, after the item's own arguments, so a match in an
            // argument wins over one in a child.
            if (!CollectionSupport.isNullOrEmpty(childTreeItems)) {
                for (ITestTreeItem childTestItem : childTreeItems) {
                    IHasValue childTestItemMatch = findHasValueWithId(id, childTestItem);
                    if (childTestItemMatch != null) {
                        return childTestItemMatch;
                    }
                }
            }
        }
        return null;
    }
    
    public static IImage getImageForTestItem(IImageProvider imageProvider, ITestItem testItem) {
        String[] paths = getImagePathsForTestItem(testItem);
        return getFirstAvailableImage(PROJECT_IMAGES, imageProvider, paths);
    }

    /**
     * Maps the item's kind to candidate icon paths. Checks run in this order, so an item that
     * matched IApiCall never reaches the later branches, and items of any other kind get the
     * generic field icon.
     */
    public static String[] getImagePathsForTestItem(ITestItem testItem) {
        if (testItem instanceof IApiCall) {
            return getImagePathsForApiCall((IApiCall) testItem);
        }
        if (testItem instanceof ITestCaseCall) {
            return getImagePathsForTestCaseCall((ITestCaseCall) testItem);
        }
        if (testItem instanceof ITestClause) {
            // Requires the clause's parent to be an API call; otherwise the cast throws
            // ClassCastException.
            return getImagePathsForTestClause((IApiCall) testItem.getParentTestItem(), (ITestClause) testItem);
        }
        if (testItem instanceof ITestCase) {
            ITestCase testCase = (ITestCase) testItem;
            // Setup is checked before teardown, so a case flagged as both gets the setup icon.
            if (testCase.isSetupTestCase()) {
                return new String[]{"images/icons/itemtypes/Icon-TestSetUp.png"};
            }
            if (testCase.isTeardownTestCase()) {
                return new String[]{"images/icons/itemtypes/Icon-TestTearDown.png"};
            }
            return new String[]{"images/icons/itemtypes/Icon-TestCase.png"};
        }
        if (testItem instanceof ITestFolder) {
            // Folder icon
            return new String[]{"images/icons/itemtypes/Icon-Folder.png"};
        }
        return new String[]{"images/icons/itemtypes/Icon-Field.png"};
    }
    
    /**
     * Same mapping driven by strings, for when only stored names are available. testItemClass is
     * matched case-insensitively against the interface simple names, so apicall and IApiCall both
     * select the API call branch. Test cases are told apart by the suffix of testCasePath (.setup
     * or .teardown), and testCasePath must be non-null when testItemClass names a test case.
     */
    public static String[] getImagePathsForTestItem(String testItemClass, String testCasePath, String testApiId, String testClauseName) {
    	if (IApiCall.class.getSimpleName().equalsIgnoreCase(testItemClass)) {
    		return getImagePathsForApiCall(testApiId);
    	}
    	if (ITestCaseCall.class.getSimpleName().equalsIgnoreCase(testItemClass)) {
    		return getImagePathsForTestCaseCall(null);
    	}
		if (ITestClause.class.getSimpleName().equalsIgnoreCase(testItemClass)) {
			return getImagePathsForTestClause(testApiId, testClauseName);
		}
    	if (ITestCase.class.getSimpleName().equalsIgnoreCase(testItemClass)) {
            if (testCasePath.endsWith(".setup")) {
                return new String[]{"images/icons/itemtypes/Icon-TestSetUp.png"};
            }
            if (testCasePath.endsWith(".teardown")) {
                return new String[]{"images/icons/itemtypes/Icon-TestTearDown.png"};
            }
            return new String[]{"images/icons/itemtypes/Icon-TestCase.png"};
    	}
        if (ITestFolder.class.getSimpleName().equalsIgnoreCase(testItemClass)) {
            // Folder icon
            return new String[]{"images/icons/itemtypes/Icon-Folder.png"};
        }
        return new String[]{"images/icons/itemtypes/Icon-Field.png"};
    }

    public static IImage getImageForApiCall(IImageProvider imageProvider, IApiCall apiCall) {
        String[] paths = getImagePathsForApiCall(apiCall);
        return getFirstAvailableImage(PROJECT_IMAGES, imageProvider, paths);
    }

    /**
     * Passes the call's name, not its registry id, so the icon follows the text of getName after
     * its last dot.
     */
    public static String[] getImagePathsForApiCall(IApiCall apiCall) {
        return getImagePathsForApiCall(apiCall.getName());
    }

    public static String[] getImagePathsForApiCall(String apiCallId) {
    	// Relative paths built from the simple name (after the last '.') of the API id
    	String apiCallName = apiCallId == null ? null : apiCallId.substring(apiCallId.lastIndexOf('.') + 1);
    	// With no dot in the id, lastIndexOf returns -1 and the whole id is kept; for
    	// com.x.UiConnect the specific path is images/icons/testapis/Icon-UiConnect.png, which is
    	// tried before the generic fallback.
    	return new String[]{
    	        "images/icons/testapis/Icon-" + apiCallName + ".png",
    			"images/icons/testapis/Icon-TestApi.png"
    	};
    }

    public static IImage getImageForTestCaseCall(IImageProvider imageProvider, ITestCaseCall testCaseCall) {
        String[] paths = getImagePathsForTestCaseCall(testCaseCall);
        return getFirstAvailableImage(PROJECT_IMAGES, imageProvider, paths);
    }

    /**
     * The argument is not read: every test case call gets the same two candidates, which is why
     * the string variant can pass null.
     */
    public static String[] getImagePathsForTestCaseCall(ITestCaseCall testCaseCall) {
        return new String[]{"icons/testapis/testcasecall_16x16.gif", "images/icons/testapis/Icon-TestApi.png"};
    }

    public static IImage getImageForTestClause(IImageProvider imageProvider, IApiCall apiCall, ITestClause testClause) {
        String[] paths = getImagePathsForTestClause(apiCall, testClause);
        return getFirstAvailableImage(PROJECT_IMAGES, imageProvider, paths);
    }

    /**
     * Clause icons combine the API call name and the clause name; a call named X with clause Y
     * gives images/icons/testapis/X_Y_16x16.gif before the generic fallback.
     */
    public static String[] getImagePathsForTestClause(IApiCall apiCall, ITestClause testClause) {
        return new String[]{
        		"images/icons/testapis/" + apiCall.getName() + '_' + testClause.getName() + "_16x16.gif",
                "images/icons/testapis/Icon-TestApi.png"
        };
    }

    /**
    * Variant for use when only the API id and clause name are available, not the test items themselves.
    */
	public static String[] getImagePathsForTestClause(String apiCallId, String testClauseName) {
        // Strips the id to the text after its last dot and then builds the same two candidates as
        // the object variant.
        String apiCallName = apiCallId == null ? null : apiCallId.substring(apiCallId.lastIndexOf('.') + 1);
        return new String[]{
        		"images/icons/testapis/" + apiCallName + '_' + testClauseName + "_16x16.gif",
                "images/icons/testapis/Icon-TestApi.png"
        };
	}

    public static IImage getImageForTestApi(IImageProvider imageProvider, ITestApi testApi) {
        String[] paths = getImagePathsForTestApi(testApi);
        return getFirstAvailableImage(PROJECT_IMAGES, imageProvider, paths);
    }

    /**
     * Uses the API's name as is, with no stripping of a dotted prefix.
     */
    public static String[] getImagePathsForTestApi(ITestApi testApi) {
    	return new String[] {
    			"images/icons/testapis/Icon-" + testApi.getName() + ".png",
    			"images/icons/testapis/Icon-TestApi.png"
    	};
    }
    
    /**
     * Return the first image the provider can supply from the given candidate paths, in order.
     * 
     * @param bundlePath
     * @param imageProvider
     * @param paths
     * @return
     */
    private static IImage getFirstAvailableImage(String bundlePath, IImageProvider imageProvider, String[] paths) {
        // A null or empty candidate list gives null without calling the provider.
        if (CollectionSupport.isNullOrEmpty(paths)) {
            return null;
        }
        
        for (String imageResourceName : paths) {
            // Candidates are tried in array order and the first non-null image wins, so the
            // specific icon shadows the generic fallback whenever both exist; null means no
            // candidate resolved.
            IImage image = imageProvider.getImage(bundlePath, imageResourceName);
            if (image != null) {
                return image;
            }
        }
        
        return null;
    }

    /**
     * Returns the first API call or test case call visited below ofTestItem, or null when there is
     * none.
     */
    public static ITestStep getFirstChildTestStep(ITestItem ofTestItem) {
        final ITestStep[] result = new ITestStep[1];
        ofTestItem.accept(new TestItemVisitor(false, false, false, false) {
            
			@Override
			public boolean visit(IApiCall apiCall, IValuePath testItemPath) {
				// The identity check keeps ofTestItem itself out of the result when it is an API
				// call, and result[0] is only written while it is still null, so the first item in
				// visit order is kept.
				if (result[0] == null && apiCall != ofTestItem) {
					result[0] = apiCall;
				}
				// Returns true only for the starting item; every other API call and every test
				// case call returns false.
				return apiCall == ofTestItem;
			}
            
			@Override
            public boolean visit(ITestCaseCall testCaseCall, IValuePath testItemPath) {
				if (result[0] == null && testCaseCall != ofTestItem) {
					result[0] = testCaseCall;
				}
				return false;
            };
        }, null);
        return result[0];
    }
    
    /**
     * Returns the nearest API call, optionally ofTestItem itself, whose registry id string equals
     * one of withApiRegistryIds. With no ids given, the nearest API call of any kind is returned;
     * a call with a null registry id matches only in that case.
     */
    public static IApiCall getParentApiCall(ITestItem ofTestItem, boolean includeSelf, String... withApiRegistryIds) {
    	if (ofTestItem == null) return null;
    	if (includeSelf && ofTestItem instanceof IApiCall) {
            IApiCall apiCall = (IApiCall) ofTestItem;
    		if (withApiRegistryIds == null || withApiRegistryIds.length <= 0)
    			return apiCall;
    		
    		for (String withApiRegistryId : withApiRegistryIds) {
    			if (apiCall.getApiRegistryId() != null && apiCall.getApiRegistryId().asString().equals(withApiRegistryId))
    				return apiCall;
    		}
    	}
    	ITestItemContainer container = ofTestItem.getParentTestItem();
    	// Climbing stops at null or at the first container that is not a test item, and then the
    	// method returns null.
    	while (container != null && container instanceof ITestItem) {
            ITestItem testItem = (ITestItem) container;
    		if (testItem instanceof IApiCall) {
                IApiCall apiCall = (IApiCall) testItem;
    			if (withApiRegistryIds == null || withApiRegistryIds.length <= 0)
        			return apiCall;
        		
        		for (String withApiRegistryId : withApiRegistryIds) {
        			if (apiCall.getApiRegistryId() != null && apiCall.getApiRegistryId().asString().equals(withApiRegistryId))
        				return apiCall;
        		}
    		}
    		container = testItem.getParentTestItem();
    	}
    	return null;
    }
    
    /**
     * Builds a display title for iteration iterationIndex (zero-based) of testItem, using the
     * iteration title template of the test API behind its parent API call.
     */
    public static String getIterationTitle(ITestItem testItem, int iterationIndex) {
        String iterationTitle = null;
        if (testItem != null && testItem.getParentTestItem() instanceof IApiCall) {
            IApiCall apiCall = (IApiCall) testItem.getParentTestItem();
            ITestApi testApi = testItem.getTestProject().getTestApi(apiCall.getApiRegistryId());
            if (testApi != null) {
                iterationTitle = testApi.getIterationTitle();
            }
        }
        
        if (StringUtils.isEmpty(iterationTitle)) {
            // Default template, used when the parent is not an API call, its API is unknown or its
            // template is empty.
            iterationTitle = "Iteration {iterationNumber}";
        }
        
        // {iterationIndex} becomes the zero-based index and {iterationNumber} the index plus one,
        // so index 2 with the default template gives Iteration 3.
        iterationTitle = iterationTitle.replace("{iterationIndex}", Integer.toString(iterationIndex));
        iterationTitle = iterationTitle.replace("{iterationNumber}", Integer.toString(iterationIndex+1));
        return iterationTitle;
    }

    /**
     * True only for a clause whose parent is an API call, whose API declares that clause hidden
     * and is not iterative; any missing link along the way gives false.
     */
    public static boolean isTestItemHiddenDuringTestExecution(ITestItem testItem) {
        if (!(testItem instanceof ITestClause))
            return false;
        if (!(testItem.getParentTestItem() instanceof IApiCall))
            return false;
        ITestClause testClause = (ITestClause) testItem;
        IApiCall apiCall = (IApiCall) testItem.getParentTestItem();
        ITestApi testApi = testItem.getTestProject().getTestApi(apiCall.getApiRegistryId());
        if (testApi == null)
            return false;
        ITestApiClause testApiClause = testApi.getTestApiClause(testClause.getName());
        if (testApiClause == null)
            return false;
        // Iterative APIs keep their clauses visible even when the clause is flagged hidden.
        if (testApiClause.getHideClause() && !testApi.isIterative())
            return true;
        return false;
    }
    
    /**
     * Compares by identity while walking up from childTestItem, so an item counts as its own
     * parent and a null child gives false.
     */
    public static boolean isParent(ITestItem parentTestItem, ITestItem childTestItem) {
        while (childTestItem != null) {
            if (parentTestItem == childTestItem) {
                return true;
            }
            childTestItem = (ITestItem) childTestItem.getParentTestItem();
        }
        return false;
    }
    
    /**
     * Returns the first result assertion whose result name equals assertionResultName; a null
     * call, no assertions or an empty name give null.
     */
    public static ITestResultAssertion getTestResultAssertionWithResultName(IApiCall apiCall, String assertionResultName) {
        if (apiCall == null || CollectionSupport.isNullOrEmpty(apiCall.getResultAssertions()) || StringUtils.isEmpty(assertionResultName)) {
            return null;
        }
        for (ITestResultAssertion assertion : apiCall.getResultAssertions()) {
            if (assertionResultName.equals(assertion.getResultName())) {
                return assertion;
            }
        }
        return null;
    }
    
    /**
     * Scans backwards from the item and returns the nearest earlier sibling accepted by filter, or
     * any sibling when filter is null.
     */
    public static ITestItem getPrecedingSibling(ITestItem testItem, ITestItemFilter filter) {
        if (testItem == null || testItem.getParentTestItem() == null
                || testItem.getParentTestItem().getTestItems() == null) {
            return null;
        }
        List<? extends ITestItem> children = testItem.getParentTestItem().getTestItems();
        // indexOf uses equals; an item that is not found (-1) or is already first (0) has no
        // preceding sibling.
        int testItemIndex = children.indexOf(testItem);
        if (testItemIndex <= 0) {
            return null;
        }
        for (int i = testItemIndex - 1; i >= 0; i--) {
            ITestItem sibling = children.get(i);
            if (filter == null || filter.apply(sibling)) {
                return sibling;
            }
        }
        return null;
    }

    /**
     * Mirror of getPrecedingSibling that scans forwards; the last child, or an item missing from
     * its parent's list, gives null.
     */
    public static ITestItem getFollowingSibling(ITestItem testItem, ITestItemFilter filter) {
        if (testItem == null || testItem.getParentTestItem() == null
                || testItem.getParentTestItem().getTestItems() == null) {
            return null;
        }
        List<? extends ITestItem> children = testItem.getParentTestItem().getTestItems();
        int testItemIndex = children.indexOf(testItem);
        if (testItemIndex < 0) {
            return null;
        }
        for (int i = testItemIndex + 1; i < children.size(); i++) {
            ITestItem sibling = children.get(i);
            if (filter == null || filter.apply(sibling)) {
                return sibling;
            }
        }
        return null;
    }
    
    /**
     * Find the last test item (recursively searching the test case tree) before beforeTestItem that meets the given filter condition.
     * @param withinTestItem The test case to search within.
     * @param beforeTestItem The test item to search up to.
     * @param filter A filter used to only consider a subset of test items.
     * @param includeSelf Whether to include beforeTestItem itself as a search candidate.
     * @param visitCallableTestCases Pass "true" to include test items within callable test cases.
     * @return
     */
    public static ITestItem findPrecedingTestItem(ITestCase withinTestItem, final ITestItem beforeTestItem,
            final ITestItemFilter filter, final boolean includeSelf, final boolean visitCallableTestCases) {
        // Holds the latest accepted item. Later matches overwrite earlier ones, so after the walk
        // it is the last match before the stop point in visit order.
        final ITestItem[] result = new ITestItem[1];
        // visitCallableTestCases is passed straight to the visitor; the other three flags are
        // false.
        withinTestItem.accept(new TestItemVisitor(visitCallableTestCases, false, false, false) {

            // Set once beforeTestItem is reached; after that, process records nothing more.
            boolean stop;

			@Override
			public boolean visit(ITestFolder testFolder, IValuePath testItemPath) {
				return process(testFolder);
			};

            @Override
            public boolean visit(ITestCase testCase, IValuePath testItemPath) {
                return process(testCase);
            }

            @Override
            public boolean visit(IApiCall apiCall, IValuePath testItemPath) {
                return process(apiCall);
            }
            
            @Override
            public boolean visit(ITestCaseCall testCaseCall, IValuePath testItemPath) {
                return process(testCaseCall);
            };

            @Override
            public boolean visit(ITestClause testClause, IValuePath testItemPath) {
                return process(testClause);
            };
            
            private boolean process(ITestItem testItem) {
                // Items still visited after the stop leave result[0] unchanged.
                if (stop) {
                    return true;
                }
                // Stop once we reach the beforeTestItem if "includeSelf" is false
                if (testItem == beforeTestItem && !includeSelf) {
                    stop = true;
                    return false;
                }
                // Keep this item as a result if it fulfils the filter
                if (filter == null || filter.apply(testItem)) {
                    result[0] = testItem;
                }
                // If we've reached the beforeTestItem then stop visiting. This is only reached when "includeSelf" is true,
                // when "includeSelf" is false then the above code stops just before visiting beforeTestItem.
                stop = testItem == beforeTestItem;
                
                return !stop;
            }
        }, null);
        return result[0];
    }
        
	/**
	 * Convenience method to add argument if it does not exist and sets the value
	 * 
	 * @param toApiCall
	 * @param parameterName
	 * @param argumentValue
	 */
	public static void addOrUpdateArgument(IApiCall toApiCall, String parameterName, IValue argumentValue) {
		// Looks up the argument by parameter name. A missing argument is created and attached,
		// then set like an existing one, so the value is written in both cases.
		IArgument argument = toApiCall.getArgument(parameterName);
		if (argument == null) {
			argument = TestModelFactory.makeArgument(parameterName);
			toApiCall.addArgument(argument);
		}
		argument.setValue(argumentValue);
	}
	
    /**
     * Remove any generated parameters from fromTestItem in the specified parameter group
     * 
     * @param fromTestItem
     * @param parameterGroupName
     * @param suppressPropertyChangeEvents
     * @param renumberExistingFrom Optional - if greater than 0, renumber retained parameters starting from this number
     * @param retainingParameterNames
     */
    public static void removeGeneratedParametersInParameterGroup(IHasGeneratedParameters fromTestItem, String parameterGroupName, boolean suppressPropertyChangeEvents, int renumberExistingFrom, String... retainingParameterNames) {
        if (fromTestItem == null || fromTestItem.getGeneratedParameters() == null) {
            return;
        }
        List<IParameter> generatedParameters = fromTestItem.getGeneratedParameters();
        // If removal shrinks this same list, walking from the end keeps the indexes still to be
        // visited valid.
        for (int i=generatedParameters.size()-1; i>=0; i--) {
            IParameter generatedParameter = generatedParameters.get(i);
            // StringSupport.equals decides group membership; parameters of other groups are kept
            // as they are.
            if (StringSupport.equals(parameterGroupName, generatedParameter.getParameterGroupName())) {
                if (retainingParameterNames != null) {
                    // If the parameter we're removing is one that's to be retained, then renumber and move on.
                    boolean retain = false;
                    // Must be initialised to 0
                    int retainIndex = 0;
                    for (String retainingParameterName : retainingParameterNames) {
                        if (StringSupport.equals(retainingParameterName, generatedParameter.getName())) {
                            retain = true;
                            break;
                        }
                        // retainIndex ends as the position of the matching name in
                        // retainingParameterNames, which sets the new sequence number below.
                        retainIndex++;
                    }
                    if (retain) {
                        if (renumberExistingFrom > 0) {
                            // Retained parameters are numbered by their position in the retain
                            // list, not by their current order: retaining a and b from 5 gives a 5
                            // and b 6. The number is written only when it differs.
                            if (generatedParameter.getSequenceNumber() != renumberExistingFrom + retainIndex) {
                                generatedParameter.setSequenceNumber(renumberExistingFrom + retainIndex);
                            }
                        }
                        continue;
                    }
                }
                // Reached for each group member that is not retained, and for every member of the
                // group when retainingParameterNames is null.
                fromTestItem.removeGeneratedParameter(generatedParameter, suppressPropertyChangeEvents);
            }
        }
    }
    
    /**
     * Collects the test case's steps that are API calls with a known test API, then has
     * addArgument create any arguments missing for their API's parameters.
     */
    public static void addMissingChildArguments(ITestCase targetTestCase) {
        Map<ITestStep, IHasParameters> mapTestCase = new HashMap<ITestStep, IHasParameters>();
        IHasParameters hasParameters=null;
        ITestApi testApi=null;
        IApiCall apiCall=null;
        // A null step list leaves the map empty, and addArgument then does nothing.
        if(targetTestCase.getTestSteps()!=null){
            for (ITestStep testStep : targetTestCase.getTestSteps()) {
                if(testStep instanceof IApiCall){
                    apiCall = (IApiCall) testStep;
                    testApi = apiCall.getTestProject().getTestApi(apiCall.getApiRegistryId());
                    // Steps whose registry id has no test API in the project are skipped.
                    if (testApi != null) {
                        mapTestCase.put(testStep, testApi);
                    }
                }
            }
        }
        addArgument(apiCall, mapTestCase); 
    }
    
    /**
     * Same as the test case variant, applied to a clause's steps.
     */
    public static void addMissingChildArguments(ITestClause targetTestClause) {
        Map<ITestStep, IHasParameters> mapTestClause = new HashMap<ITestStep, IHasParameters>();
        IHasParameters hasParameters=null;
        ITestApi testApi=null;
        IApiCall apiCall=null;
        if(targetTestClause.getTestSteps()!=null){
            for (ITestStep testStep : targetTestClause.getTestSteps()) {
                if(testStep instanceof IApiCall){
                    apiCall = (IApiCall) testStep;
                    testApi = apiCall.getTestProject().getTestApi(apiCall.getApiRegistryId());
                    if (testApi != null) {
                        mapTestClause.put(testStep, testApi);
                    }
                }
            }
        }
        addArgument(apiCall, mapTestClause); 

    }


    /**
     * For each step in map, creates an argument for every parameter of its paired IHasParameters
     * that the step lacks, attaches it, and lets the project set its default value. Existing
     * arguments are left unchanged. Both callers pass a HashMap, so steps are handled in no fixed
     * order.
     */
    public static void addArgument(IApiCall apiCall, Map<ITestStep, IHasParameters> map){
        for (Map.Entry<ITestStep, IHasParameters> entry : map.entrySet()) {
            if (!CollectionSupport.isNullOrEmpty(entry.getValue().getParameters())) {
                for (IParameter parameter : entry.getValue().getParameters()) {
                    IArgument argument = entry.getKey().getArgument(parameter);
                    if (argument == null) {
                        argument = TestModelFactory.makeArgument(parameter);
                        entry.getKey().addArgument(argument);
                        // The cast needs every map key to be an API call, which both callers
                        // ensure by filtering on IApiCall.
                        apiCall = (IApiCall) entry.getKey();
                        apiCall.getTestProject().setDefaultValue(argument, parameter);
                    }
                }
            }
        }
    }

    /**
     * Returns the step's argument for testApiParameter, creating and attaching one only when
     * addIfNotFound is set; otherwise a missing argument gives null. Unlike addArgument, no
     * default value is set.
     */
    public static IArgument getArgument(ITestStep testStep, IParameter testApiParameter, boolean addIfNotFound) {
        IArgument argument = testStep.getArgument(testApiParameter);
        if (argument == null && addIfNotFound) {
            argument = TestModelFactory.makeArgument(testApiParameter);
            testStep.addArgument(argument);
        }
        return argument;
    }
    
    /**
     * True when any value source has a non-empty source URL or a non-null source value; a null
     * item or no sources give false.
     */
    public static boolean hasPopulatedParameterValueSources(IHasParameterValueSources testItem) {
        if (testItem == null || CollectionSupport.isNullOrEmpty(testItem.getParameterValueSources())) {
            return false;
        }

        for (IParameterValueSource parameterValueSource : testItem.getParameterValueSources()) {
            if (!StringUtils.isEmpty(parameterValueSource.getSourceUrlString()) || parameterValueSource.getSourceValue() != null) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Makes sure argument holds a value list, creating an empty one when its value is null, then
     * fills in the rows. An existing value must already be an IValueListValue, or the cast fails.
     */
    public static void createCompoundParameters(ITestApiCompoundParameter testApiCompoundParameter, IArgument argument) {
        if(testApiCompoundParameter==null || argument == null){
            return;
        }
        if (argument.getValue() == null){
            argument.setValue(ValueFactory.makeValueListValue());
        }
        IValueListValue valueListValue = (IValueListValue) argument.getValue();
        createCompoundRows(testApiCompoundParameter, valueListValue);
    }

    /**
     * Adds one empty row when the parameter is mandatory or there are no rows yet. Then every row
     * that is a named value list gets a named value for each sub-parameter, and missing ones are
     * created with a null value. Rows of other value types are left alone.
     */
    private static void createCompoundRows(ITestApiCompoundParameter testApiCompoundParameter, IValueListValue valueListValue) {
        if (testApiCompoundParameter.isMandatory() || CollectionSupport.isNullOrEmpty(valueListValue.getValues())) {
            INamedValueListValue namedValueList = ValueFactory.makeNamedValueListValue();
            valueListValue.addValue(namedValueList);
        }
        for (IValue value : valueListValue.getValues()) {
            if(value instanceof INamedValueListValue){
                for (IParameter testApiParameter : testApiCompoundParameter.getParameters()) {
                    INamedValueListValue namedValueList = (INamedValueListValue) value;
                    INamedValue namedValue = namedValueList.getNamedValue(testApiParameter.getName());
                    if (namedValue == null) {
                        namedValue = ValueFactory.makeNamedValue(testApiParameter.getName(), null);
                        namedValueList.addNamedValue(namedValue);
                    }
                    // A nested compound sub-parameter gets its own value list, and the recursive
                    // call fills its rows, so an empty nested list gets a first row too.
                    if(testApiParameter instanceof ITestApiCompoundParameter){
                        if (namedValue.getValue() == null) {
                            namedValue.setValue(ValueFactory.makeValueListValue());
                        }
                        createCompoundRows((ITestApiCompoundParameter)testApiParameter, (IValueListValue) namedValue.getValue());
                    }
                }
            }
        }
    }
    
    /**
     * Sets parsedValue as the value named after parameter in each row of the argument's value
     * list, adding that named value where a row lacks it; the same parsedValue object is shared by
     * every row updated.
     */
    public static void updateValueListValue(IHasValue argument, IParameter parameter, IValue parsedValue, boolean updateFirstValueOnly) {
        if (argument == null || parameter == null) {
            return;
        }
        // Needs the argument's value to be an IValueListValue; a list with no rows leaves nothing
        // to update.
        IValueListValue valueListValue = (IValueListValue) argument.getValue();
        if (CollectionSupport.isNullOrEmpty(valueListValue.getValues())) {
            return;
        }
        int counter = 0;
        for (IValue value : valueListValue.getValues()) {
            if (value instanceof INamedValueListValue) {
                INamedValueListValue namedValueList = (INamedValueListValue) value;
                INamedValue namedValue = namedValueList.getNamedValue(parameter.getName());
                if (namedValue == null) {
                    namedValue = ValueFactory.makeNamedValue(parameter.getName(), null);
                    namedValueList.addNamedValue(namedValue);
                }
                namedValue.setValue(parsedValue);

                // Only rows that are named value lists are counted, so with updateFirstValueOnly
                // the first such row is updated even when it is not the first entry.
                counter++;

                // Optimisation, do not iterate over all values if required to just update the first NamedValue in the list
                if (updateFirstValueOnly && counter == 1) {
                    break;
                }
            }
        }
    }
    
    /**
     * Breakpoints apply only to API calls and test case calls; null gives false.
     */
    public static boolean canToggleBreakpoint(ITestItem testItem) {
        if (testItem==null || !(testItem instanceof IApiCall || testItem instanceof ITestCaseCall)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only enabled API calls can be jumped to; null and all other item kinds give false.
     */
    public static boolean canJumpTo(ITestItem testItem) {
        if (testItem != null && testItem instanceof IApiCall && !((IApiCall) testItem).isDisabled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only API calls can be renamed; null gives false.
     */
    public static boolean canRename(ITestItem testItem) {
        if (testItem != null && testItem instanceof IApiCall) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * API calls and instances of TestCaseImpl can be disabled; any other item, including null,
     * cannot.
     */
    public static boolean canDisable(ITestItem testItem) {
        if (testItem != null && (testItem instanceof IApiCall || testItem instanceof TestCaseImpl)) {
            return true;
        } else {
            return false;
        }
    }
}
