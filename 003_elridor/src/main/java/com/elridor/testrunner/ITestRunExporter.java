package com.elridor.testrunner;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.exporters.TagReportingOptions;
import com.elridor.testrunner.exporters.TestCaseReportingOptions;

import java.io.FileWriter;

/**
 * Interface for sharing classes that generate reports from Provar Test Runs. 
 */
public interface ITestRunExporter {

    /**
     * Test mime-type is supported for export
     *
     * @param mimeType mime type to be tested
     * @return true if the mime type is supported
     */
    boolean supportsMimeType(String mimeType);

    /**
     * Export Test Runs
     * 
     * @param rootExecutionItem the complete IExecutionItem model for export
     * @param writer Stream targeted for export
     * @param encoding Stream encoding 
     */
    void exportExecutionSummary(IExecutionItem rootExecutionItem, FileWriter writer, String encoding) throws Exception;
    
    /**
     * Writes a single test case execution to writerStream. Unlike exportExecutionSummary, it also
     * needs the runtime configuration, artifact path, project paths and reporting options.
     */
    void exportExecutionItem(IRuntimeConfiguration runtimeConfiguration, String testArtifactsPath, IExecutionItem testCaseExecutionItem, String projectCanonicalPath, TestCaseReportingOptions reportingOptions, TagReportingOptions tagReportingOptions, boolean isRunMode, String projectFolderPath, FileWriter writerStream, String encoding, int appendText) throws Exception;
}
