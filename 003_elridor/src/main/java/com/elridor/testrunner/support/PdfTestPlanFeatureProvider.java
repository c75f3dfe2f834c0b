/*
 * Builds a PDF report of a test plan run once the run completes and stores it as a test artifact.
 * getSupportedFeatures advertises one OUTPUT feature named "PDF", and testPlanRunCompleted looks
 * for that feature, enabled, on the execution item before handing it to
 * generatePDFForTestPlanRunStats. That method reads Boolean flags from the feature's settings,
 * building options that the shared PdfExporter uses to write a temp file. The file's bytes then go
 * to the context's artifact manager, and the temp file is deleted afterwards whatever the outcome.
 * The start and instance callbacks do nothing.
 */
package com.elridor.testrunner.support;

import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.MimeContentType;
import com.elridor.core.model.base.api.TestArtifactType;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.testplan.ITestPlanFeature;
import com.elridor.core.model.test.java.testplan.TestPlanFeatureImpl;
import com.elridor.core.model.test.java.testplan.TestPlanFeatureType;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.testapi.ITestArtifactManager;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.ITestPlanFeatureProvider;
import com.elridor.testrunner.exporters.PdfExporter;
import com.elridor.testrunner.exporters.TagReportingOptions;
import com.elridor.testrunner.exporters.TestCaseReportingOptions;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class PdfTestPlanFeatureProvider implements ITestPlanFeatureProvider {

    private static final String PDF = "PDF";

    private static final String INCLUDE_TESTCASE_SUMMARY = "includeTestCaseSummary";

    private static final String INCLUDE_ALL_FAILURES_IN_SUMMARY = "includeAllFailuresInSummary";

    private static final String INCLUDE_TESTCASE_DETAILS = "includeTestCaseDetails";

    private static final String INCLUDE_BDD = "includeBdd";

    private static final String INCLUDE_TESTCASE_SHOW_SUMMARY = "includeTestCaseShowSummary";

    private static final String INCLUDE_TEST_STEP_TIME = "includeTestStepTime";

    private static final String INCLUDE_TESTCASE_BASIC_LOGS = "includeBasicLogs";

    private static final String INCLUDE_TESTCASE_DETAIL_LOGS = "includeDetailLogs";

    private static final String INCLUDE_TESTCASE_THUMBNAIL_SCREENSHOTS = "includeScreenshotThumbnail";

    private static final String INCLUDE_FULL_SCREENSHOT = "includeFullScreenShot";

    private static final String INCLUDE_NO_SCREENSHOT = "includeNoScreenshots";

    private static final String INCLUDE_DIAGNOSTIC_TRACE = "includeDiagnosticTrace";

    private static final String INCLUDE_TEST_CASE_PATH_HIERARCHY = "includeTestCasePathHierarchy";

    /**
     * This key and INCLUDE_TESTCASE_WARNING_MESSAGES are only checked for presence, to log a
     * warning about them; their values are not read.
     */
    private static final String INCLUDE_ONLY_FAILURES = "includeOnlyFailures";

    private static final String INCLUDE_SKIPPED_TEST_STEPS = "includeSkippedTestSteps";

    private static final String INCLUDE_TESTCASE_WARNING_MESSAGES = "includeTestCaseWarningMessages";

    /**
     * One exporter per provider instance, reused for every run that completes with the PDF feature
     * enabled.
     */
    private PdfExporter pdfExporter = new PdfExporter();

    public PdfTestPlanFeatureProvider() { }

    /**
     * Returns a new list on each call holding a single OUTPUT feature whose name is the one
     * testPlanRunCompleted matches.
     */
    @Override
    public ArrayList<ITestPlanFeature> getSupportedFeatures() {
        ArrayList<ITestPlanFeature> supportedFeatures = new ArrayList();
        ITestPlanFeature feature = new TestPlanFeatureImpl("PDF", TestPlanFeatureType.OUTPUT);
        supportedFeatures.add(feature);
        return supportedFeatures;
    }

    /**
     * Nothing is prepared at the start of a run or instance; the report is built only from the
     * completed execution item.
     */
    public void testPlanRunStarting(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {
    }

    public void testPlanInstanceRunStarting(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {
    }

    public void testPlanInstanceRunCompleted(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {
    }

    /**
     * The inner do-while skips features that are not OUTPUT, and the outer loop skips OUTPUT
     * features that are not an enabled "PDF". The first match generates the report and returns, so
     * at most one PDF is produced per call. With no match, the method returns once the iterator is
     * exhausted, including on an empty list.
     */
    public void testPlanRunCompleted(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {
        List<ITestPlanFeature> exeItemFeatures = executionItem.getTestPlanFeatures();
        Iterator iterator = exeItemFeatures.iterator();

        while(true) {
            ITestPlanFeature feature;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                feature = (ITestPlanFeature)iterator.next();
            } while(feature.getPlanFeatureType() != TestPlanFeatureType.OUTPUT);

            if (feature.getName().equals("PDF") && feature.isEnabled()) {
                this.generatePDFForTestPlanRunStats(testExecutionContext, executionItem, feature);
                return;
            }
        }
    }

    /**
     * Any exception, including a missing or non-Boolean flag that fails on the cast or unboxing
     * below, is caught and logged as severe, so the caller never sees a failure.
     */
    private void generatePDFForTestPlanRunStats(ITestExecutionContext testExecutionContext, IExecutionItem executionItem, ITestPlanFeature feature) {
        // Declared outside the try so the finally block can delete the temp file on every exit
        // path.
        File file = null;
        Logger testLogger = testExecutionContext.getTestLogger();
        try {
            INamedValueListValue nvlv = feature.getSettings();
            // The artifact name is required; without it nothing is exported and no temp file is
            // created.
            Object artifact = nvlv.get("artifactName");
            if (artifact == null) {
                testLogger.severe("Can not find artifact name to generate Pdf for test plans, exiting");
                return;
            }

            // Each of these keys starts with one name and switches to an alternative name when the
            // first is absent from the settings. For example, with no "includeBasicLogs" entry,
            // the basic-logs flag is read from "includeTestCaseInfoMessages". Whichever key is
            // chosen must then hold a Boolean.
            String includeTestCaseShowSummary = "includeTestCaseShowSummary";
            String includeTestCaseScreenShots = "includeScreenshotThumbnail";
            String includeBasicLogs = "includeBasicLogs";
            String includeDetailLogs = "includeDetailLogs";
            String includeBdd = "includeBdd";
            String includeTestCasePathHierarchy = "includeTestCasePathHierarchy";
            // Unlike the flags unboxed in the options constructor, these three are optional and
            // stay false when their key is missing.
            boolean includeNoScreenshot = false;
            boolean includeDiagnostics = false;
            boolean includeSkippedSteps = false;

            if (nvlv.get("includeTestCaseShowSummary") == null) {
                includeTestCaseShowSummary = "includeTestCaseDescription";
            }
            if (nvlv.get("includeScreenshotThumbnail") == null) {
                includeTestCaseScreenShots = "includeTestCaseScreenshots";
            }
            if (nvlv.get("includeBasicLogs") == null) {
                includeBasicLogs = "includeTestCaseInfoMessages";
            }
            if (nvlv.get("includeDetailLogs") == null) {
                includeDetailLogs = "includeTestCaseDebugMessages";
            }
            if (nvlv.get("includeBdd") == null) {
                includeBdd = "includeOnlyBdd";
            }
            if (nvlv.get("includeTestCasePathHierarchy") == null) {
                includeTestCasePathHierarchy = "includeTestStepPathHierarchy";
            }

            if (nvlv.get("includeNoScreenshots") != null) {
                includeNoScreenshot = (Boolean)nvlv.get("includeNoScreenshots");
            }
            if (nvlv.get("includeDiagnosticTrace") != null) {
                includeDiagnostics = (Boolean)nvlv.get("includeDiagnosticTrace");
            }
            if (nvlv.get("includeSkippedTestSteps") != null) {
                includeSkippedSteps = (Boolean)nvlv.get("includeSkippedTestSteps");
            }

            // Create Reporting Options
            TestCaseReportingOptions testCaseReportingOptions = new TestCaseReportingOptions(
                    ((Boolean) nvlv.get("includeTestCaseDetails")).booleanValue(),
                    ((Boolean) nvlv.get("includeAllFailuresInSummary")).booleanValue(),
                    includeDiagnostics,
                    ((Boolean) nvlv.get(includeTestCaseShowSummary)).booleanValue(),
                    ((Boolean) nvlv.get(includeTestCaseScreenShots)).booleanValue(),
                    includeNoScreenshot,
                    ((Boolean) nvlv.get(includeBasicLogs)).booleanValue(),
                    ((Boolean) nvlv.get(includeDetailLogs)).booleanValue(),
                    includeSkippedSteps,
                    ((Boolean) nvlv.get("includeTestStepTime")).booleanValue(),
                    ((Boolean) nvlv.get(includeTestCasePathHierarchy)).booleanValue(),
                    ((Boolean) nvlv.get("includeFullScreenShot")).booleanValue(),
                    ((Boolean) nvlv.get(includeBdd)).booleanValue());

            // Only the presence of the listed keys is checked; the warning does not stop the
            // export.
            ArrayList<String> deprecatedAttList = getDeprecatedAttributeList(nvlv);
            if(!CollectionSupport.isNullOrEmpty(deprecatedAttList)) {
                testLogger.warning(("The attributes " + deprecatedAttList) + " has been deprecated. Please update the .planItem file.");
            }

            TagReportingOptions slaReportingOptions = new TagReportingOptions(false, null);
            String artifactPath = executionItem.getArtifactsFolder().getAbsolutePath();
            // Cuts the path just before the last "root" folder. For example, "/x/y/root/z" gives
            // "/x/y". A path without a "root" folder makes the end index -1, and substring throws,
            // which the outer catch logs.
            artifactPath = artifactPath.substring(0, (artifactPath + File.separator).lastIndexOf(File.separator + "root" + File.separator));

            // The exporter writes to a file path, so a temp file holds the output until it is read
            // back into a byte array.
            file = File.createTempFile("pdfExecution", ".pdf");
            // Export failures are only logged here, and the method then returns without storing
            // the temp file.
            try {
                // The object returned by getIUiScreenMappingManager is cast to ITestProject to
                // reach its runtime configuration. A failed cast lands in the inner catch like any
                // other export error.
                this.pdfExporter.exportExecutionItem(((ITestProject) testExecutionContext.getIUiScreenMappingManager()).getRuntimeConfiguration(), file.getAbsolutePath(), executionItem,
                        artifactPath, testCaseReportingOptions, slaReportingOptions, false, "pdf", null, null, 0);
            } catch (Exception e) {
                testLogger.severe("error while creating pdf, cause:  " + MessageSupport.getExceptionClassesAndMessages(e));
                return;
            }

            ITestArtifactManager artifactManager;
            artifactManager = testExecutionContext.getTestArtifactManager();




            // The export has already run at this point, so a missing manager discards the finished
            // PDF, and finally deletes it.
            if (artifactManager == null) {
                testLogger.severe("Can not find artifact manager to save Pie Chart for test plans, exiting");
                return;
            }
            // The whole PDF is held in memory and stored as a File artifact with the PDF content
            // type, stamped with the current time.
            byte[] contentArray = Files.readAllBytes(file.toPath());
            artifactManager.writeTestArtifact(TestArtifactType.File, MimeContentType.PDF.getContentTypeCode(), (String) artifact, "Test Plan Run Stats", System.currentTimeMillis(), contentArray);
        } catch (Exception e) {
            testLogger.severe("Can not export pdf for test plans, exiting, cause: " + MessageSupport.getExceptionClassesAndMessages(e));
            return;
        }
        finally {
            // Runs after the early returns above as well, so a temp file created by createTempFile
            // never outlives the call.
            if(file != null && file.exists()){
                file.delete();;
            }
        }
    }

    /**
     * Returns, in a fixed order, whichever of the two keys are present in the settings. The result
     * is an empty list rather than null when neither key is set.
     */
    private ArrayList<String> getDeprecatedAttributeList(INamedValueListValue nvlv) {
        ArrayList<String> deprecatedAttList = new ArrayList<>();
        if(nvlv.get(INCLUDE_ONLY_FAILURES) != null) {
            deprecatedAttList.add(INCLUDE_ONLY_FAILURES);
        }

        if(nvlv.get(INCLUDE_TESTCASE_WARNING_MESSAGES) != null) {
            deprecatedAttList.add(INCLUDE_TESTCASE_WARNING_MESSAGES);
        }

        return deprecatedAttList;
    }
}
