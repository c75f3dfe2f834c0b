/*
 * Visitor over the test item tree with one visit overload per item kind, each given a value path.
 * Two switches control whether called test cases are visited and whether paths are built.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.api.IValueVisitor;

public interface ITestItemVisitor extends IValueVisitor {

	boolean visit(ITestFolder testFolder, IValuePath valuePath);
	
	boolean visit(ITestCase testCase, IValuePath valuePath);
	
	boolean visit(IApiCall apiCall, IValuePath valuePath);
	
	boolean visit(ITestCaseCall testCaseCall, IValuePath valuePath);
	
	boolean visit(ITestClause testClause, IValuePath valuePath);
	
	boolean visitCalledTestCases();
	
	boolean buildValuePath();
	
}
