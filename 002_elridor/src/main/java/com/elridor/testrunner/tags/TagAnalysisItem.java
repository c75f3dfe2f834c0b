/*
 * Wraps one tagged execution item for a tag analysis, with a list of nested items that starts
 * empty and is handed out directly, so callers add sub-items through getSubItems.
 */
package com.elridor.testrunner.tags;

import com.elridor.testrunner.api.IExecutionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One tagged execution item of a tag analysis.
 */
public class TagAnalysisItem {
    private IExecutionItem executionItem;
    private List<TagAnalysisItem> subItems = new ArrayList<>();

    public TagAnalysisItem(IExecutionItem executionItem) {
        this.executionItem = executionItem;
    }

    public IExecutionItem getExecutionItem() {
        return executionItem;
    }

    public List<TagAnalysisItem> getSubItems() {
        return subItems;
    }
}
