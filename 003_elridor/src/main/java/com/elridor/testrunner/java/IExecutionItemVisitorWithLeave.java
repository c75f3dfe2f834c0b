/*
 * Extends the visitor with a leave callback that receives the same item type.
 */
package com.elridor.testrunner.java;

import com.elridor.testrunner.api.IExecutionItem;

public interface IExecutionItemVisitorWithLeave extends IExecutionItemVisitor {
	void leave(IExecutionItem executionItem);
}
