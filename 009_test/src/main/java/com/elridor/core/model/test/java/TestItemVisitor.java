/*
 * Gives every visit callback a default that returns true. A true result lets traversal continue
 * into an item's children, as TestFolderImpl.accept does before it walks its child items, so
 * subclasses override only the callbacks they need. Four flags are fixed at construction. They
 * tell the traversal whether to follow called test cases, arguments and values, and whether to
 * build value paths.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestCaseCall;
import com.elridor.core.model.test.api.ITestClause;
import com.elridor.core.model.test.api.ITestFolder;
import com.elridor.core.model.test.api.ITestItemVisitor;

/**
 * Base class for all test case item visitors.
 */
public abstract class TestItemVisitor implements ITestItemVisitor {

    private boolean visitCalledTestCases;
    private boolean visitArguments;
    private boolean visitValues;
    private boolean buildTestItemPath;
    
    public TestItemVisitor() {
        // By default the visitor follows no called test cases, arguments or values and builds no
        // paths.
        this(false, false, false, false);
    }

    public TestItemVisitor(boolean visitCalledTestCases, boolean visitArguments, boolean visitValues, boolean buildTestItemPath) {
        super();
        this.visitCalledTestCases = visitCalledTestCases;
        this.visitArguments = visitArguments;
        this.visitValues = visitValues;
        this.buildTestItemPath = buildTestItemPath;
    }

    @Override
    public boolean visit(ITestFolder testFolder, IValuePath testItemPath) {
    	 // Returning false here stops the traversal from descending into this folder's children.
    	 return true;
    }

    @Override
    public boolean visit(ITestCase testCase, IValuePath testItemPath) {
        return true;
    }

    @Override
    public boolean visit(IApiCall apiCall, IValuePath testItemPath) {
        return true;
    }

    @Override
    public boolean visit(ITestCaseCall testCaseCall, IValuePath testItemPath) {
        return true;
    }

    @Override
    public boolean visit(ITestClause testClause, IValuePath testItemPath) {
        return true;
    }

    @Override
    public boolean visit(IArgument argument, IValuePath testItemPath) {
        return true;
    }

    public boolean visit(IValue value, IValuePath testItemPath) {
        return true;
    }

	@Override
	public boolean visitCalledTestCases() {
		return this.visitCalledTestCases;
	}
    
    @Override
    /**
     * Should the visitor also visit arguments?
     */
    public boolean visitArguments() {
        return visitArguments;
    }
    
    @Override
    /**
     * Should the visitor also visit values?
     */
    public boolean visitValues() {
        return visitValues;
    }
    
    @Override
    public boolean buildValuePath() {
        // Backed by the buildTestItemPath flag. When the path passed in is null,
        // TestFolderImpl.accept passes null paths on to the children.
        return buildTestItemPath;
    }

}
