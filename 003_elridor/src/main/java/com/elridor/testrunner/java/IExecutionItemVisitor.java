/*
 * Callback that takes one execution item at a time and returns a boolean.
 */
package com.elridor.testrunner.java;

import com.elridor.testrunner.api.IExecutionItem;

public interface IExecutionItemVisitor {

	boolean visit(IExecutionItem executionItem);
}
