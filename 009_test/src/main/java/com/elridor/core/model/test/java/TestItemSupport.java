/*
 * Static helpers for the test item tree. Connection lookups match a connection variable name
 * against the resultName argument of connect API calls, which are recognised by the suffix of
 * their registry id. Other helpers walk up the parent chain to find enclosing screen and row
 * blocks, test cases or API calls, search item and value trees for a value with a given id, and
 * build ordered icon paths that are tried against an image provider. Visitor-based helpers pass
 * their result out of anonymous visitors through one-element arrays. The remaining helpers edit
 * arguments and generated parameters in place.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestApiClause;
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
import com.elridor.core.model.base.api.IVariableValuePath;
import com.elridor.core.model.base.java.BaseModel;
import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.model.test.api.IApiCall;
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

public class TestItemSupport{
	/**
	 * The screen and row ids are compared by exact string equality against an ancestor call's
	 * registry id in getContainingScreenAndConnectionDetails.
	 */
	public static final String WITHSCREEN_API_ID = "com.elridor.plugins.forcedotcom.core.ui.UiWithScreen";
	public static final String WITHROW_API_ID = "com.elridor.plugins.forcedotcom.core.ui.UiWithRow";
	public static final String DOACTION_API_ID = "com.elridor.plugins.forcedotcom.core.ui.UiDoAction";

	/**
	 * Returned by getContainingScreenAndConnectionDetails. The conn* fields come from the
	 * uiConnectionName argument of the nearest screen block. containingBlocks lists the screen and
	 * row blocks outermost first, because each block is inserted at index 0 while walking upward.
	 */
	public static class ContainingScreenAndConnectionDetails{
		public IParameter connNameParam;
		public IArgument connNameArgument;
		public IPrimitiveValue connNameValue;
		public String connName;
		public List<ContainingBlockDetails> containingBlocks;
	}

	/**
	 * Pairs an enclosing API call with the API definition that the project returns for the call's
	 * registry id.
	 */
	public static class ContainingBlockDetails{
		public ITestApi testApi;
		public IApiCall apiCall;
	}

	/**
	 * uiTargetValue is set only when targetArg exists and holds an IUiTargetValue; otherwise
	 * either field may be left null.
	 */
	public static class ContainingScreenDetails extends ContainingBlockDetails{
		public IArgument targetArg;
		public IUiTargetValue uiTargetValue;
	}

	/**
	 * withRowLocatorValue is set only when the locator argument holds an IUiLocatorValue.
	 */
	public static class ContainingRowDetails extends ContainingBlockDetails{
		public IArgument withRowLocatorArg;
		public IUiLocatorValue withRowLocatorValue;
	}


	/**
	 * Returns the connect step whose resultName equals the given connection variable name.
	 * Candidates are the project's connection variable proposals for the parameter, taken in
	 * proposal order. A candidate counts only if its source is an API call whose registry id is an
	 * IdentifierImpl ending in one of the three connect suffixes. Returns null if the value is
	 * missing, non-String or empty, or if no candidate matches.
	 */
	public static ITestItem getConnectStep(ITestProject testProject, ITestItem testItem, IParameter connNameParam, IPrimitiveValue connNameValue, String... requiredCapabilities){

		// The value must be a non-empty String; for example a primitive holding an Integer returns
		// null before the project is queried.
		if(connNameValue == null || !(connNameValue.getValue() instanceof String) || StringSupport.isNullOrEmpty((String)connNameValue.getValue())){
			return null;
		}

		@SuppressWarnings("deprecation")

		List<ValueProposal> proposals = testProject.getConnectionVariableNameProposalsForArgument(testItem, connNameParam, null, requiredCapabilities, false);
		for (ValueProposal proposal : proposals) {
			if (proposal.getSourceTestItem() instanceof IApiCall) {
				IApiCall proposalApiCall = (IApiCall)proposal.getSourceTestItem();

				IIdentifier apiRegId = proposalApiCall.getApiRegistryId();
				// The suffix test is on the full id string: "a.b.UiConnect" passes, while
				// "a.b.UiConnectX" is skipped.
				if(!(apiRegId instanceof IdentifierImpl) || (!apiRegId.asString().endsWith(".ApexConnect") && !apiRegId.asString().endsWith(".UiConnect") && !apiRegId.asString().endsWith(".WebConnect"))){
					continue;
				}

				IArgument resultNameArg = proposalApiCall.getArgument("resultName");
				if(resultNameArg == null || !(resultNameArg.getValue() instanceof IPrimitiveValue)){
					continue;
				}

				IPrimitiveValue resultNamePV = (IPrimitiveValue)resultNameArg.getValue();
				// equals compares the requested String with the raw resultName value, so a
				// resultName that is not a String never matches.
				if(connNameValue.getValue().equals(resultNamePV.getValue())){
					return proposal.getSourceTestItem();
				}
			}
		}

		return null;
	}


	/**
	 * Runs the same candidate search as getConnectStep, but returns the connectionName argument of
	 * the matching step rather than the step. A connectionName that refers to a variable is
	 * resolved one level through the enclosing test case's argument of the same name. A candidate
	 * whose resolved value is not a String primitive is skipped, and the search goes on with the
	 * next proposal.
	 */
	public static String getConnectionName(ITestProject testProject, ITestItem testItem, IParameter connNameParam, IPrimitiveValue connNameValue, String... requiredCapabilities){
		if(connNameValue == null || !(connNameValue.getValue() instanceof String) || StringSupport.isNullOrEmpty((String)connNameValue.getValue())){
			return null;
		}

		@SuppressWarnings("deprecation")
		List<ValueProposal> proposals = testProject.getConnectionVariableNameProposalsForArgument(testItem, connNameParam, null, requiredCapabilities, false);
		for (ValueProposal proposal : proposals) {
			if (proposal.getSourceTestItem() instanceof IApiCall) {
				IApiCall proposalApiCall = (IApiCall)proposal.getSourceTestItem();

				IIdentifier apiRegId = proposalApiCall.getApiRegistryId();
				if(!(apiRegId instanceof IdentifierImpl) || (!apiRegId.asString().endsWith(".ApexConnect") && !apiRegId.asString().endsWith(".UiConnect") && !apiRegId.asString().endsWith(".WebConnect"))){
					continue;
				}

				IArgument resultNameArg = proposalApiCall.getArgument("resultName");
				if(resultNameArg == null || !(resultNameArg.getValue() instanceof IPrimitiveValue)){
					continue;
				}

				IPrimitiveValue resultNamePV = (IPrimitiveValue)resultNameArg.getValue();
				// Unlike getConnectStep, a mismatch moves on to the next proposal, so a later step
				// with the same resultName can still supply the name.
				if(!connNameValue.getValue().equals(resultNamePV.getValue())){
					continue;
				}

				IArgument connectionNameArg = proposalApiCall.getArgument("connectionName");

				// A missing connectionName argument gives null here, which the instanceof check
				// below treats as a skip.
				IValue argValue = connectionNameArg == null ? null : connectionNameArg.getValue();
				// Example: connectionName holds a variable whose single path names "conn", and the
				// test case has an argument "conn" holding the primitive "Org1"; the result is
				// "Org1". If the test case has no such argument, argValue stays the variable value
				// and the candidate is skipped.
				if(argValue instanceof IVariableValue){
					IVariableValue vv = (IVariableValue)argValue;

					ITestCase testCase = getContainingTestCase(proposalApiCall);
					// Variables with zero paths or several paths are not resolved, and calls
					// outside any test case skip resolution.
					if(testCase != null && CollectionSupport.size(vv.getPaths()) == 1){
						String testCaseArgName = ((IVariableValuePath)vv.getPaths().get(0)).getElementName();
						IArgument testCaseArg = testCase.getArgument(testCaseArgName);
						if(testCaseArg != null){
							argValue = testCaseArg.getValue();
						}
					}
				}


				// Unresolved variables and list or other structured values end up here and skip
				// the candidate.
				if(argValue == null || !(argValue instanceof IPrimitiveValue)){
					continue;
				}

				IPrimitiveValue connectionNamePV = (IPrimitiveValue)argValue;
				if(!(connectionNamePV.getValue() instanceof String)){
					continue;
				}

				return connectionNamePV.getValue().toString();
			}
		}

		return null;
	}


	/**
	 * Visits the test case and returns the resultName of the first connect call that either has
	 * the requested connectionName or carries a non-null reuseConnectionName value. If no call
	 * matches, the requested name itself is returned. Null or empty input is returned unchanged
	 * before any visit. testProject and runtimeConfiguration are not read by this method.
	 */
	public static String getFirstConnectionResultNameForConnection(ITestProject testProject, IRuntimeConfiguration runtimeConfiguration, ITestCase withinTestCase, final String withConnectionName){
		if(StringSupport.isNullOrEmpty(withConnectionName)){
			return withConnectionName;
		}

		// A one-element array lets the anonymous visitor store its match, since captured locals
		// must be effectively final.
		final IApiCall[] connectApiCall = new IApiCall[1];


		withinTestCase.accept(new TestItemVisitor(){

			@Override
			public boolean visit(IApiCall apiCall, IValuePath testItemPath){
				// After a match, every later visit returns false without checking, so the first
				// match in visit order is kept.
				if(connectApiCall[0] != null){
					return false;
				}
				IIdentifier apiRegId = apiCall.getApiRegistryId();
				if(!(apiRegId instanceof IdentifierImpl)){
					return true;
				}

				if(!apiRegId.asString().endsWith(".ApexConnect") && !apiRegId.asString().endsWith(".UiConnect") && !apiRegId.asString().endsWith(".WebConnect")){
					return true;
				}

				String connectionName = BaseModel.getStringArgumentValue(apiCall, "connectionName");
				boolean reuseConnection = false;

				// Any non-null value of reuseConnectionName counts, whatever it holds, so such a
				// call matches every requested name.
				IArgument arg = apiCall.getArgument("reuseConnectionName");
				if(arg != null){
					if(arg.getValue() != null){
						reuseConnection = true;
					}
				}

				if(!withConnectionName.equals(connectionName) && reuseConnection == false){
					return true;
				}

				connectApiCall[0] = apiCall;
				return false;
			}
		}, null);

		if(connectApiCall[0] == null){
			return withConnectionName;
		}

		// resultName is preferred, and firstNotNullOrEmpty falls back to the requested name.
		return StringSupport.firstNotNullOrEmpty(BaseModel.getStringArgumentValue(connectApiCall[0], "resultName"), withConnectionName);
	}


	/**
	 * Starts from the item's parent, so an item that is itself a screen block is not reported.
	 */
	public static ContainingScreenAndConnectionDetails getContainingScreenAndConnectionDetails(ITestProject testProject, ITestItem testItem){
		return getContainingScreenAndConnectionDetails(testProject, testItem, false);
	}


	/**
	 * Walks from the item (or its parent) upward, skipping ancestors that are not API calls. Each
	 * row block found is recorded and the walk continues; the first screen block found fills the
	 * connection fields and ends the walk. Returns null if any ancestor call's API is unknown to
	 * the project, if no screen block is found, or if the screen's uiConnectionName parameter,
	 * argument or primitive value is missing. Example: a step inside a row block inside a screen
	 * block yields containingBlocks = [screen, row].
	 */
	public static ContainingScreenAndConnectionDetails getContainingScreenAndConnectionDetails(ITestProject testProject, ITestItem testItem, boolean includeCurrent){

		ContainingScreenAndConnectionDetails result = new ContainingScreenAndConnectionDetails();

		result.containingBlocks = new ArrayList<>();
		ITestItem parent = includeCurrent ? testItem : (ITestItem)testItem.getParentTestItem();
		while(parent != null){
			if(!(parent instanceof IApiCall)){
				parent = (ITestItem)parent.getParentTestItem();
				continue;
			}

			IApiCall apiCall = (IApiCall)parent;
			String apiRegistryId = apiCall.getApiRegistryId().asString();
			ITestApi testApi = testProject.getTestApi(apiCall.getApiRegistryId());

			// An unknown API on any ancestor call aborts the whole lookup, even when that call is
			// neither a screen nor a row block.
			if(testApi == null){
				return null;
			}

			if(apiRegistryId.equals(WITHSCREEN_API_ID)){
				ContainingScreenDetails screenDetails = new ContainingScreenDetails();
				result.containingBlocks.add(0, screenDetails);
				screenDetails.apiCall = apiCall;
				screenDetails.testApi = testApi;

				result.connNameParam = testApi.getParameter("uiConnectionName");
				if(result.connNameParam == null){
					return null;
				}

				result.connNameArgument = apiCall.getArgument(result.connNameParam);
				if(result.connNameArgument == null || !(result.connNameArgument.getValue() instanceof IPrimitiveValue)){
					return null;
				}

				result.connNameValue = (IPrimitiveValue)result.connNameArgument.getValue();
				if(result.connNameValue.getValue() == null){
					return null;
				}

				// The original item, not the screen call, is the context for proposals. connName
				// can stay null when no connect step matches, and the result is still returned.
				result.connName = getConnectionName(testProject, testItem, result.connNameParam, result.connNameValue);

				// A missing or non-target "target" argument still returns the result, with
				// targetArg possibly set and uiTargetValue null.
				screenDetails.targetArg = apiCall.getArgument("target");
				if(screenDetails.targetArg == null || !(screenDetails.targetArg.getValue() instanceof IUiTargetValue)){
					return result;
				}

				screenDetails.uiTargetValue = (IUiTargetValue)screenDetails.targetArg.getValue();
				return result;

			}else if(apiRegistryId.equals(WITHROW_API_ID)){
				ContainingRowDetails rowDetails = new ContainingRowDetails();
				result.containingBlocks.add(0, rowDetails);
				rowDetails.apiCall = apiCall;
				rowDetails.testApi = testApi;

				rowDetails.withRowLocatorArg = apiCall.getArgument("locator");
				if(rowDetails.withRowLocatorArg != null && rowDetails.withRowLocatorArg.getValue() instanceof IUiLocatorValue){
					rowDetails.withRowLocatorValue = (IUiLocatorValue)rowDetails.withRowLocatorArg.getValue();
				}
			}
			parent = (ITestItem)parent.getParentTestItem();
		}

		// Reached only when the walk passes the root without meeting a screen block.
		return null;
	}

	/**
	 * Returns the item itself when it is a test case, otherwise the nearest test case ancestor, or
	 * null if there is none.
	 */
	public static ITestCase getContainingTestCase(ITestItem forTestItem){
		while(forTestItem != null && !(forTestItem instanceof ITestCase)){
			forTestItem = (ITestItem)forTestItem.getParentTestItem();
		}

		return (ITestCase)forTestItem;
	}


	/**
	 * The link is a fixed scheme prefix followed by a value id. The prefix is stripped and the
	 * remaining id is searched for depth-first under the item. A null link or one with another
	 * prefix gives null.
	 */
	public static IHasValue getLinkedToHasValue(String linkedToUrl, ITestItem withinTestItem){
		if(linkedToUrl != null && linkedToUrl.startsWith("provar:hasvalue:")){
			String id = linkedToUrl.substring("provar:hasvalue:".length());
			return findHasValueWithId(id, withinTestItem);
		}

		return null;
	}

	/**
	 * Depth-first search by id string equality. The object itself is checked first, then list
	 * values, named values, arguments and child tree items, in that order. An object implementing
	 * several of these interfaces is searched through each, and the first match wins. Objects of
	 * none of these types end their branch.
	 */
	private static IHasValue findHasValueWithId(String id, Object withinObject){
		if (withinObject == null){
			return null;
		}
		if (withinObject instanceof IHasValue){
			IHasValue hasValue = (IHasValue) withinObject;
			if (hasValue.getId() != null && hasValue.getId().asString().equals(id)){
				return hasValue;
			}
		}

		if (withinObject instanceof IValueListValue){
			IValueListValue listValue = (IValueListValue) withinObject;

			if (!CollectionSupport.isNullOrEmpty(listValue.getValues())){
				for (IValue listItem : listValue.getValues()){
					IHasValue listItemMatch = findHasValueWithId(id, listItem);
					if (listItemMatch != null){
						return listItemMatch;
					}
				}
			}
		}

		if (withinObject instanceof INamedValueListValue){
			INamedValueListValue namedValueListValue = (INamedValueListValue) withinObject;

			if (!CollectionSupport.isNullOrEmpty(namedValueListValue.getNamedValues())){
				for (INamedValue namedValue : namedValueListValue.getNamedValues()){
					IHasValue namedValueMatch = findHasValueWithId(id, namedValue);
					if (namedValueMatch != null){
						return namedValueMatch;
					}
				}
			}
		}

		if (withinObject instanceof IHasArguments){
			IHasArguments hasArguments = (IHasArguments) withinObject;

			if (!CollectionSupport.isNullOrEmpty(hasArguments.getArguments())){
				for (IArgument argument : hasArguments.getArguments()){
					IHasValue argMatch = findHasValueWithId(id, argument);
					if (argMatch != null){
						return argMatch;
					}
				}
			}
		}

		if (withinObject instanceof ITestItem){
			ITestItem testItem = (ITestItem) withinObject;

			List<? extends ITestTreeItem> childTreeItems = testItem.getChildTreeItems();
			if (!CollectionSupport.isNullOrEmpty(childTreeItems)){
				for (ITestTreeItem childTestItem : childTreeItems){
					IHasValue childTestItemMatch = findHasValueWithId(id, childTestItem);
					if (childTestItemMatch != null){
						return childTestItemMatch;
					}
				}
			}
		}

		return null;
	}

	/**
	 * The first path that the provider can load wins; null if none loads.
	 */
	public static IImage getImageForTestItem(IImageProvider imageProvider, ITestItem testItem){
		String[] paths = getImagePathsForTestItem(testItem);
		return getFirstAvailableImage(imageProvider, paths);
	}



	/**
	 * The runtime type is tested in a fixed order, so an item implementing several interfaces gets
	 * the icon of the first test that matches. Any other item gets the generic field icon.
	 */
	public static String[] getImagePathsForTestItem(ITestItem testItem){

		if(testItem instanceof IApiCall){
			return getImagePathsForApiCall((IApiCall)testItem);
		}

		if(testItem instanceof ITestCaseCall){
			return getImagePathsForTestCaseCall((ITestCaseCall)testItem);
		}

		if(testItem instanceof ITestClause){
			// A clause's icon is named after the API call that is its parent.
			return getImagePathsForTestClause((IApiCall)testItem.getParentTestItem(), (ITestClause)testItem);
		}

		if(testItem instanceof ITestCase){
			ITestCase testCase = (ITestCase)testItem;
			// The setup flag is checked before the teardown flag, so an item with both gets the
			// setup icon.
			if(testCase.isSetupTestCase()){
				return new String[]{"icons/itemtypes/testsetup_16x16.png"};
			}
			if(testCase.isTeardownTestCase()){
				return new String[]{"icons/itemtypes/testteardown_16x16.png"};
			}
			return new String[]{"icons/itemtypes/testcase_16x16.png"};
		}

		if(testItem instanceof ITestFolder){
			return new String[]{"icons/itemtypes/folder_16x16.gif"};
		}

		return new String[]{"icons/itemtypes/field_16x16.gif"};
	}

	/**
	 * Matches testItemClass case-insensitively against simple interface names; for example
	 * "iapicall" selects the API call paths. A test case's kind comes from the suffix of its path
	 * instead of from flags.
	 */
	public static String[] getImagePathsForTestItem(String testItemClass, String testCasePath, String testApiId, String testClauseName){
		if(IApiCall.class.getSimpleName().equalsIgnoreCase(testItemClass)){
			return getImagePathsForApiCall(testApiId);
		}

		if(ITestCaseCall.class.getSimpleName().equalsIgnoreCase(testItemClass)){
			// Test case call paths do not depend on the call, so null is passed.
			return getImagePathsForTestCaseCall(null);
		}

		if(ITestClause.class.getSimpleName().equalsIgnoreCase(testItemClass)){
			return getImagePathsForTestClause(testApiId, testClauseName);
		}

		if(ITestCase.class.getSimpleName().equalsIgnoreCase(testItemClass)){
			if (testCasePath.endsWith(".setup")) {
				return new String[]{"icons/itemtypes/testsetup_16x16.png"};
			}

			if (testCasePath.endsWith(".teardown")) {
				return new String[]{"icons/itemtypes/testteardown_16x16.png"};
			}

			return new String[]{"icons/itemtypes/testcase_16x16.png"};
		}

		if(ITestFolder.class.getSimpleName().equalsIgnoreCase(testItemClass)){
			return new String[]{"icons/itemtypes/folder_16x16.gif"};
		}

		return new String[]{"icons/itemtypes/field_16x16.gif"};
	}

	public static IImage getImageForApiCall(IImageProvider imageProvider, IApiCall apiCall){
		String[] paths = getImagePathsForApiCall(apiCall);
		return getFirstAvailableImage(imageProvider, paths);
	}


	/**
	 * The call's name is used as the id, and any dotted prefix is stripped below.
	 */
	public static String[] getImagePathsForApiCall(IApiCall apiCall){
		return getImagePathsForApiCall(apiCall.getName());
	}

	/**
	 * Keeps the text after the last dot: "a.b.Foo" gives "Foo", and the candidates are
	 * Foo_16x16.gif, then Foo_16x16.png, then the generic icon. Without a dot, lastIndexOf returns
	 * -1 and the whole id is kept. A null id is concatenated as the text "null".
	 */
	public static String[] getImagePathsForApiCall(String apiCallId) {
		String apiCallName = apiCallId == null ? null : apiCallId.substring(apiCallId.lastIndexOf('.') + 1);
		return new String[] { "icons/testapis/" + apiCallName + "_16x16.gif", "icons/testapis/" + apiCallName + "_16x16.png",
				"icons/testapis/testapi_16x16.gif" };
	}

	public static IImage getImageForTestCaseCall(IImageProvider imageProvider, ITestCaseCall testCaseCall){
		String[] paths = getImagePathsForTestCaseCall(testCaseCall);
		return getFirstAvailableImage(imageProvider, paths);
	}


	/**
	 * Fixed list: the test case call icon first, then the generic API icon.
	 */
	public static String[] getImagePathsForTestCaseCall(ITestCaseCall testCaseCall){
		return new String[]{"icons/testapis/testcasecall_16x16.gif", "icons/testapis/testapi_16x16.gif"};
	}

	public static IImage getImageForTestClause(IImageProvider imageProvider, IApiCall apiCall, ITestClause testClause){
		String[] paths = getImagePathsForTestClause(apiCall, testClause);
		return getFirstAvailableImage(imageProvider, paths);
	}


	/**
	 * Example: call "Foo" with clause "bar" gives "icons/testapis/Foo_bar_16x16.gif". The '_' char
	 * joins as text because the left operand is already a String.
	 */
	public static String[] getImagePathsForTestClause(IApiCall apiCall, ITestClause testClause){
		return new String[]{
				"icons/testapis/" + apiCall.getName() + '_' + testClause.getName() + "_16x16.gif",
				"icons/testapis/testapi_16x16.gif"};
	}

	/**
	 * Strips the dotted prefix the same way as getImagePathsForApiCall(String) before building the
	 * clause path.
	 */
	public static String[] getImagePathsForTestClause(String apiCallId, String testClauseName){
		String apiCallName = apiCallId == null ? null : apiCallId.substring(apiCallId.lastIndexOf('.') + 1);
		return new String[]{
				"icons/testapis/" + apiCallName + '_' + testClauseName + "_16x16.gif",
				"icons/testapis/testapi_16x16.gif"};
	}

	public static IImage getImageForTestApi(IImageProvider imageProvider, ITestApi testApi){
		String[] paths = getImagePathsForTestApi(testApi);
		return getFirstAvailableImage(imageProvider, paths);
	}


	/**
	 * Tries the API name as a gif, then as a png, then falls back to the generic API icon.
	 */
	public static String[] getImagePathsForTestApi(ITestApi testApi){
		return new String[]{"icons/testapis/" + testApi.getName() + "_16x16.gif",
				"icons/testapis/" + testApi.getName() + "_16x16.png",
				"icons/testapis/testapi_16x16.gif"};
	}



	/**
	 * Asks the provider for each path in array order with a null first argument, so the order of
	 * paths is their priority. Returns null for a null or empty array or when no image is found.
	 */
	private static IImage getFirstAvailableImage(IImageProvider imageProvider, String[] paths){
		if(CollectionSupport.isNullOrEmpty(paths)){
			return null;
		}

		for(String imageResourceName : paths){
			IImage image = imageProvider.getImage((String)null, imageResourceName);
			if(image != null){
				return image;
			}
		}
		return null;
	}


	/**
	 * Records the first API call or test case call met during the visit, other than the item
	 * itself. Identity excludes the starting item, so passing an API call does not return that
	 * call. Returns null if no such step is visited.
	 */
	public static ITestStep getFirstChildTestStep(final ITestItem ofTestItem){
		final ITestStep[] result = new ITestStep[1];

		ofTestItem.accept(new TestItemVisitor(false, false, false, false){
			@Override
			public boolean visit(IApiCall apiCall, IValuePath testItemPath){
				if(result[0] == null && apiCall != ofTestItem){
					result[0] = apiCall;
				}
				return false;
			}

			@Override
			public boolean visit(ITestCaseCall testCaseCall, IValuePath testItemPath){
				if(result[0] == null && testCaseCall != ofTestItem){
					result[0] = testCaseCall;
				}
				return false;
			}
		}, null);

		return result[0];
	}

	/**
	 * With includeSelf, the item itself is checked first; then ancestors are walked upward.
	 * Returns the first API call whose registry id equals any of the given ids. A null or empty id
	 * list accepts any API call, and calls with a null registry id never match a listed id.
	 * Example: passing WITHSCREEN_API_ID returns the nearest enclosing screen block.
	 */
	public static IApiCall getParentApiCall(ITestItem ofTestItem, boolean includeSelf, String... withApiRegistryIds){
		if(ofTestItem == null){
			return null;
		}

		if(includeSelf && ofTestItem instanceof IApiCall){
			IApiCall apiCall = (IApiCall)ofTestItem;

			if(withApiRegistryIds == null || withApiRegistryIds.length <= 0){
				return apiCall;
			}

			for(String withApiRegistryId : withApiRegistryIds){
				if(apiCall.getApiRegistryId() != null && apiCall.getApiRegistryId().asString().equals(withApiRegistryId)){
					return apiCall;
				}
			}
		}

		ITestItemContainer container = ofTestItem.getParentTestItem();

		// The walk stops at the first container that is not a test item.
		while(container != null && container instanceof ITestItem){
			ITestItem testItem = (ITestItem)container;
			if(!(testItem instanceof IApiCall)){
				container = testItem.getParentTestItem();
				continue;
			}

			IApiCall apiCall = (IApiCall)testItem;
			if(withApiRegistryIds == null || withApiRegistryIds.length <= 0){
				return apiCall;
			}

			for(String withApiRegistryId : withApiRegistryIds){
				if(apiCall.getApiRegistryId() != null && apiCall.getApiRegistryId().asString().equals(withApiRegistryId)){
					return apiCall;
				}
			}

			container = testItem.getParentTestItem();
		}

		return null;
	}

	/**
	 * Uses the iteration title template of the parent call's API, or "Iteration {iterationNumber}"
	 * when there is none or it is empty. {iterationIndex} is zero-based and {iterationNumber} is
	 * one-based; for example, index 2 with the default template gives "Iteration 3".
	 */
	public static String getIterationTitle(ITestItem testItem, int iterationIndex){
		String iterationTitle = null;
		// The empty branches cover a null item and a parent that is not an API call; both leave
		// the title null, so the default applies.
		if(testItem == null){
		}else if(!(testItem.getParentTestItem() instanceof IApiCall)){
		}else{
			IApiCall apiCall = (IApiCall)testItem.getParentTestItem();
			ITestApi testApi = testItem.getTestProject().getTestApi(apiCall.getApiRegistryId());
			if(testApi != null){
				iterationTitle = testApi.getIterationTitle();
			}
		}

		if(StringSupport.isNullOrEmpty(iterationTitle)){
			iterationTitle = "Iteration {iterationNumber}"; //$NON-NLS-1$
		}

		iterationTitle = iterationTitle.replace("{iterationIndex}", Integer.toString(iterationIndex)); //$NON-NLS-1$
		iterationTitle = iterationTitle.replace("{iterationNumber}", Integer.toString(iterationIndex + 1)); //$NON-NLS-1$

		return iterationTitle;
	}

	/**
	 * True only for a clause directly under an API call whose API is known, defines a clause of
	 * that name with the hide flag set, and is not iterative. A hidden clause of an iterative API
	 * therefore stays visible.
	 */
	public static boolean isTestItemHiddenDuringTestExecution(ITestItem testItem){
		if(testItem instanceof ITestClause && testItem.getParentTestItem() instanceof IApiCall){
			ITestClause testClause = (ITestClause)testItem;
			IApiCall apiCall = (IApiCall)testItem.getParentTestItem();
			ITestApi testApi = testItem.getTestProject().getTestApi(apiCall.getApiRegistryId());
			if(testApi == null){
				return false;
			}

			ITestApiClause testApiClause = testApi.getTestApiClause(testClause.getName());
			if(testApiClause == null){
				return false;
			}

			if(testApiClause.getHideClause() && !testApi.isIterative()){
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Walks up from the child comparing by identity, so an item counts as its own parent.
	 */
	public static boolean isParent(ITestItem parentTestItem, ITestItem childTestItem){
		while(childTestItem != null){
			if(parentTestItem == childTestItem){
				return true;
			}

			childTestItem = (ITestItem)childTestItem.getParentTestItem();
		}

		return false;
	}

	/**
	 * Returns the first assertion whose resultName equals the name, compared case-sensitively.
	 * Returns null for a null call, no assertions or an empty name.
	 */
	public static ITestResultAssertion getTestResultAssertionWithResultName(IApiCall apiCall, String assertionResultName){
		if(apiCall == null || CollectionSupport.isNullOrEmpty(apiCall.getResultAssertions()) || StringSupport.isNullOrEmpty(assertionResultName)){
			return null;
		}

		for(ITestResultAssertion assertion : apiCall.getResultAssertions()){
			if(assertionResultName.equals(assertion.getResultName())){
				return assertion;
			}
		}
		return null;
	}

	/**
	 * Scans backward for the nearest earlier sibling that passes the filter; a null filter accepts
	 * any sibling. The first child, or an item not found in its parent's list (indexOf -1), gives
	 * null.
	 */
	public static ITestItem getPrecedingSibling(ITestItem testItem, ITestItemFilter filter){
		if(testItem == null || testItem.getParentTestItem() == null || testItem.getParentTestItem().getTestItems() == null){
			return null;
		}

		List<? extends ITestItem> children = testItem.getParentTestItem().getTestItems();
		int testItemIndex = children.indexOf(testItem);
		if(testItemIndex <= 0){
			return null;
		}


		for(int i = testItemIndex - 1; i >= 0; i--){
			ITestItem sibling = children.get(i);
			if(filter == null || filter.apply(sibling)){
				return sibling;
			}
		}

		return null;
	}


	/**
	 * Scans forward for the nearest later sibling that passes the filter; the last child gets
	 * null.
	 */
	public static ITestItem getFollowingSibling(ITestItem testItem, ITestItemFilter filter){
		if(testItem == null || testItem.getParentTestItem() == null || testItem.getParentTestItem().getTestItems() == null){
			return null;
		}

		List<? extends ITestItem> children = testItem.getParentTestItem().getTestItems();
		int testItemIndex = children.indexOf(testItem);
		if(testItemIndex < 0){
			return null;
		}


		for(int i = testItemIndex + 1; i < children.size(); i++){
			ITestItem sibling = children.get(i);
			if(filter == null || filter.apply(sibling)){
				return sibling;
			}
		}

		return null;
	}


	/**
	 * Visits the test case in visitor order and keeps the last item that passes the filter before
	 * beforeTestItem is reached. With includeSelf, beforeTestItem itself can be the result.
	 * Example: in the order A, B, C with before = C and a filter accepting A and B, the result is
	 * B; with includeSelf and a filter accepting C, it is C.
	 */
	public static ITestItem findPrecedingTestItem(ITestCase withinTestItem, final ITestItem beforeTestItem, final ITestItemFilter filter, final boolean includeSelf, final boolean visitCallableTestCases){
		final ITestItem[] result = new ITestItem[1];

		withinTestItem.accept(new TestItemVisitor(visitCallableTestCases, false, false, false) {
			// Instance state of the visitor that persists across visit calls; once set, later
			// items are neither recorded nor filtered.
			boolean stop;

			@Override
			public boolean visit(ITestFolder testFolder, IValuePath testItemPath){
				return process(testFolder);
			}

			@Override
			public boolean visit(ITestCase testCase, IValuePath testItemPath){
				return process(testCase);
			}

			@Override
			public boolean visit(IApiCall apiCall, IValuePath testItemPath){
				return process(apiCall);
			}

			@Override
			public boolean visit(ITestCaseCall testCaseCall, IValuePath testItemPath){
				return process(testCaseCall);
			}

			@Override
			public boolean visit(ITestClause testClause, IValuePath testItemPath){
				return process(testClause);
			}

			private boolean process(ITestItem testItem){
				if(stop){
					return true;
				}

				// When self is excluded, the walk stops before filtering, so the earlier match
				// stands.
				if(testItem == beforeTestItem && !includeSelf){
					stop = true;
					return false;
				}

				if(filter == null || filter.apply(testItem)){
					result[0] = testItem;
				}

				// Reached when self is included or before the target; when the target is reached,
				// it is recorded first and then the walk stops.
				stop = testItem == beforeTestItem;
				return !stop;
			}
		}, null);
		return result[0];
	}

	/**
	 * Reuses an existing argument by name or creates one and attaches it; in either case its value
	 * is replaced.
	 */
	public static void addOrUpdateArgument(IApiCall toApiCall, String parameterName, IValue argumentValue){
		IArgument argument = toApiCall.getArgument(parameterName);
		if(argument == null){
			argument = TestModelFactory.makeArgument(parameterName);
			toApiCall.addArgument(argument);
		}

		argument.setValue(argumentValue);
	}

	/**
	 * Removes the generated parameters of the named group, except those whose names are listed to
	 * retain. When renumberExistingFrom is positive, each retained parameter gets
	 * renumberExistingFrom plus its position in the retain list. Example: from 10 with retain
	 * {"a", "b"}, "b" gets 11. A null or empty retain array removes every parameter of the group.
	 */
	public static void removeGeneratedParametersInParameterGroup(IHasGeneratedParameters fromTestItem,
			String parameterGroupName, boolean suppressPropertyChangeEvents, int renumberExistingFrom, String... retainingParameterNames){
		if(fromTestItem == null || fromTestItem.getGeneratedParameters() == null){
			return;
		}

		List<IParameter> generatedParameters = fromTestItem.getGeneratedParameters();
		// Iterating backward keeps the indexes not yet visited valid while parameters are removed.
		for(int i = generatedParameters.size() - 1; i >= 0; i--){
			IParameter generatedParameter = generatedParameters.get(i);
			if(StringSupport.equals(parameterGroupName, generatedParameter.getParameterGroupName())){

				if(retainingParameterNames != null){
					boolean retain = false;
					int retainIndex = 0;
					for(String retainingParameterName : retainingParameterNames){
						if(StringSupport.equals(retainingParameterName, generatedParameter.getName())){
							retain = true;
							break;
						}
						retainIndex++;
					}

					if(retain){
						// The sequence number is written only when it differs from the target
						// number.
						if(renumberExistingFrom > 0 && generatedParameter.getSequenceNumber() != renumberExistingFrom + retainIndex){
							generatedParameter.setSequenceNumber(renumberExistingFrom + retainIndex);
						}
						continue;
					}
				}

				fromTestItem.removeGeneratedParameter(generatedParameter, suppressPropertyChangeEvents);
			}
		}
	}

	/**
	 * Adds arguments, with their default values, for parameters that the API call steps
	 * directly within the test case have no argument for.
	 * @param targetTestCase
	 */
	public static void addMissingChildArguments(ITestCase targetTestCase)
	{
		// A HashMap, so addArgument visits the steps in hash order, not step order.
		Map<ITestStep, IHasParameters> mapTestCase = new HashMap<ITestStep, IHasParameters>();

		IHasParameters hasParameters = null;
		ITestApi testApi = null;
		IApiCall apiCall = null;
		if (targetTestCase.getTestSteps() != null){
			for(ITestStep testStep : targetTestCase.getTestSteps()){
				// Only API call steps whose API the project knows are mapped; other step kinds are
				// left untouched.
				if(testStep instanceof IApiCall){
					apiCall = (IApiCall)testStep;
					testApi = apiCall.getTestProject().getTestApi(apiCall.getApiRegistryId());
					if(testApi != null){
						mapTestCase.put(testStep, testApi);
					}
				}
			}

		}

		addArgument(apiCall, mapTestCase);

	}

	/**
	 * Adds arguments, with their default values, for parameters that the API call steps
	 * directly within the test clause have no argument for.
	 * @param targetTestClause
	 */
	public static void addMissingChildArguments(ITestClause targetTestClause)
	{
		// Only API call steps whose API the project knows are collected, as in the test case
		// variant.
		Map<ITestStep, IHasParameters> mapTestClause = new HashMap<ITestStep, IHasParameters>();

		IHasParameters hasParameters = null;
		ITestApi testApi = null;
		IApiCall apiCall = null;
		if (targetTestClause.getTestSteps() != null){
			for(ITestStep testStep : targetTestClause.getTestSteps()){
				if(testStep instanceof IApiCall){
					apiCall = (IApiCall)testStep;
					testApi = apiCall.getTestProject().getTestApi(apiCall.getApiRegistryId());
					if(testApi != null){
						mapTestClause.put(testStep, testApi);
					}
				}
			}

		}

		addArgument(apiCall, mapTestClause);

	}

	/**
	 * For each step in the map, adds an argument with its default value for every parameter
	 * of the mapped parameter owner that the step has no argument for.
	 */
	public static void addArgument(IApiCall apiCall, Map<ITestStep, IHasParameters> map){
		// For each missing parameter, the new argument is attached to the step before the project
		// sets its default, so the default is applied to an argument already in place. The key is
		// cast to IApiCall, which holds for maps built by addMissingChildArguments.
		for(Map.Entry<ITestStep, IHasParameters> entry : map.entrySet()){
			// A parameter owner with no parameters adds nothing for its step.
			if(!CollectionSupport.isNullOrEmpty(entry.getValue().getParameters())){
				for (IParameter parameter : entry.getValue().getParameters()){
					IArgument argument = entry.getKey().getArgument(parameter);
					if(argument == null){
						argument = TestModelFactory.makeArgument(parameter);
						entry.getKey().addArgument(argument);
						apiCall = (IApiCall) entry.getKey();
						apiCall.getTestProject().setDefaultValue(argument, parameter);
					}
				}
			}

		}

	}

}
