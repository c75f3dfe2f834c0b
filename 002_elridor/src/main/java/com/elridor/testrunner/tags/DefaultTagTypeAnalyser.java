/*
 * Lays out the default tag summary table. analyse appends one TagAnalysisItem per tagged execution
 * item, and the formatting methods read those items back. The tag's own row (null item) counts
 * across every recorded item, while an item's row counts just that item, so its count cells are 1
 * or 0. Every row uses the same five columns, no cell has a link, and only the tag row's name cell
 * shows the class icon.
 */
package com.elridor.testrunner.tags;

import com.elridor.core.support.java.StringSupport;
import com.elridor.testrunner.api.IExecutionItem;

import java.util.Arrays;
import java.util.List;

/**
 * The analyser of tag types whose class has none: per tag the number of tagged items that passed,
 * failed and were skipped, then one row per tagged item with its outcome.
 */
public class DefaultTagTypeAnalyser implements ITagTypeAnalyser {

    /**
     * Name has no fixed width and weighting 1, so it takes all the width the four 20 mm count
     * columns leave.
     */
    private static final TagTypeAnalyserColumn NAME = new TagTypeAnalyserColumn("Name", 0, 1);
    private static final TagTypeAnalyserColumn TOTAL = new TagTypeAnalyserColumn("Total", 20, 0);
    private static final TagTypeAnalyserColumn PASSED = new TagTypeAnalyserColumn("Passed", 20, 0);
    private static final TagTypeAnalyserColumn FAILED = new TagTypeAnalyserColumn("Failed", 20, 0);
    private static final TagTypeAnalyserColumn SKIPPED = new TagTypeAnalyserColumn("Skipped", 20, 0);
    private static final List<TagTypeAnalyserColumn> COLUMNS = Arrays.asList(NAME, TOTAL, PASSED, FAILED, SKIPPED);

    @Override
    public List<TagTypeAnalyserColumn> getColumns(TagAnalysis tagAnalysis, TagAnalysisItem tagAnalysisItem) {
        return COLUMNS;
    }

    @Override
    public String getFormattedValue(TagAnalysis tagAnalysis, TagAnalysisItem tagAnalysisItem, TagTypeAnalyserColumn column) {
        // Columns are matched by identity, so only these constants select a cell. The tag row's
        // name falls back to the tag name when the title is null or empty.
        if (column == NAME) {
            return tagAnalysisItem == null
                    ? StringSupport.firstNotNullOrEmpty(tagAnalysis.getTag().getTitle(), tagAnalysis.getTag().getName())
                    : tagAnalysisItem.getExecutionItem().getTitle();
        }
        // For an item row the loop runs over a one-element list; for example, a failed item gives
        // Total 1, Failed 1, Passed 0 and Skipped 0.
        List<TagAnalysisItem> items = tagAnalysisItem == null ? tagAnalysis.getItems() : Arrays.asList(tagAnalysisItem);
        int count = 0;
        for (TagAnalysisItem item : items) {
            IExecutionItem executionItem = item.getExecutionItem();
            // The same precedence as the report's outcome: failed, then skipped, then passed.
            boolean failed = executionItem.getFailureCount() > 0;
            boolean skipped = !failed && executionItem.getSkippedCount() > 0;
            // Each item lands in at most one of passed, failed or skipped. An item with no
            // failures, skips or successes counts only in Total.
            boolean passed = !failed && !skipped && executionItem.getSuccessfulCount() > 0;
            if (column == TOTAL || (column == PASSED && passed) || (column == FAILED && failed) || (column == SKIPPED && skipped)) {
                count++;
            }
        }
        // A tag with no recorded items yields "0" in every count column.
        return Integer.toString(count);
    }

    @Override
    public String getImagePath(String icon, TagAnalysis tagAnalysis, TagAnalysisItem tagAnalysisItem, TagTypeAnalyserColumn column) {
        return column == NAME && tagAnalysisItem == null ? icon : null;
    }

    @Override
    public String getLink(TagAnalysis tagAnalysis, TagAnalysisItem tagAnalysisItem, TagTypeAnalyserColumn column) {
        return null;
    }

    @Override
    public void analyse(IExecutionItem executionItem, TagAnalysis tagAnalysis) {
        // Items are appended in call order with no duplicate check, so analysing the same
        // execution item twice counts it twice.
        tagAnalysis.getItems().add(new TagAnalysisItem(executionItem));
    }
}
