/*
 * Callback pair notified when a child item is added to a parent item or removed from it.
 */
package com.elridor.testrunner.api;

public interface IExecutionItemStructuralListener {

    public void childItemAdded(IExecutionItem parentExportItem, IExecutionItem childExportItem);
    public void childItemRemoved(IExecutionItem parentExportItem, IExecutionItem childExportItem);

}
