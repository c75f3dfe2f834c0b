package com.elridor.testrunner.tags;

import com.elridor.testrunner.api.IExecutionItem;

import java.util.List;

/**
 * Gathers the figures of one tag type over a run and lays them out as the rows of the tag summary
 * table in the PDF report. A null tagAnalysisItem means the row of the tag itself.
 */
public interface ITagTypeAnalyser {

    /**
     * The columns of the row, or null to leave the row and its sub-items out.
     */
    List<TagTypeAnalyserColumn> getColumns(TagAnalysis tagAnalysis, TagAnalysisItem tagAnalysisItem);

    String getFormattedValue(TagAnalysis tagAnalysis, TagAnalysisItem tagAnalysisItem, TagTypeAnalyserColumn column);

    /**
     * The image shown in the cell, or null for none. icon is the icon of the tag class.
     */
    String getImagePath(String icon, TagAnalysis tagAnalysis, TagAnalysisItem tagAnalysisItem, TagTypeAnalyserColumn column);

    /**
     * The link of the cell, or null for none.
     */
    String getLink(TagAnalysis tagAnalysis, TagAnalysisItem tagAnalysisItem, TagTypeAnalyserColumn column);

    /**
     * Records an execution item that carries the tag of the analysis.
     */
    void analyse(IExecutionItem executionItem, TagAnalysis tagAnalysis);
}
