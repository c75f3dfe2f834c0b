/*
 * Adds a "PDF" output feature to test plans and, when a run completes, renders the run's results
 * into a PDF and stores it as a test artifact. getSupportedFeatures advertises the feature, and
 * the three start and instance hooks do nothing. testPlanRunCompleted looks for an enabled PDF
 * output feature on the execution item and passes it to generatePDFForTestPlanRunStats. That
 * method maps the feature's settings into reporting options, warns about deprecated settings,
 * exports to a temporary file through the shared PdfExporter, then stores the bytes through the
 * artifact manager under the configured artifact name.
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
import java.util.List;
import java.util.logging.Logger;

public class PdfTestPlanFeatureProvider implements ITestPlanFeatureProvider {
    /**
     * Feature name used both when advertising the feature and when matching it in
     * testPlanRunCompleted.
     */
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
    //deprecated properties
    private static final String INCLUDE_ONLY_FAILURES = "includeOnlyFailures";
    /**
     * These deprecated setting names are only checked for presence so a warning can be logged;
     * their values never reach the exporter.
     */
    private static final String INCLUDE_SKIPPED_TEST_STEPS = "includeSkippedTestSteps";
    private static final String INCLUDE_TESTCASE_WARNING_MESSAGES = "includeTestCaseWarningMessages";
    /**
     * One exporter instance per provider, reused for every completed run.
     */
    private PdfExporter pdfExporter = new PdfExporter();

    /**
     * Returns a new list holding a single OUTPUT feature named PDF, the same type and name that
     * testPlanRunCompleted later matches on.
     */
    @Override
    public ArrayList<ITestPlanFeature> getSupportedFeatures() {
        ArrayList<ITestPlanFeature> supportedFeatures = new ArrayList<>();

        ITestPlanFeature feature = new TestPlanFeatureImpl(PDF, TestPlanFeatureType.OUTPUT);

        supportedFeatures.add(feature);
        return supportedFeatures;
    }

    /**
     * Called when a test run is starting
     */
    @Override
    public void testPlanRunStarting(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {

    }

    /**
     * Called when a test plan is starting
     */
    @Override
    public void testPlanInstanceRunStarting(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {

    }

    /**
     * Called when a test plan has completed
     */
    @Override
    public void testPlanInstanceRunCompleted(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {

    }

    /**
     * Called when a test run has completed
     */
    @Override
    public void testPlanRunCompleted(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {
        // Only the first enabled PDF output feature produces a report; the break stops a second
        // PDF if several such features are configured.
        List<ITestPlanFeature> exeItemFeatures = executionItem.getTestPlanFeatures();
        for (ITestPlanFeature feature : exeItemFeatures) {
            if ((feature.getPlanFeatureType() == TestPlanFeatureType.OUTPUT) && (feature.getName().equals(PDF)) && feature.isEnabled()) {
                generatePDFForTestPlanRunStats(testExecutionContext, executionItem, feature);
                break;
            }
        }
    }

    /**
     * Failures are logged to the test logger and never thrown, so a broken export does not fail
     * the run.
     */
    private void generatePDFForTestPlanRunStats(ITestExecutionContext testExecutionContext, IExecutionItem executionItem, ITestPlanFeature feature) {
        File file = null;
        Logger testLogger = testExecutionContext.getTestLogger();

        try {
            INamedValueListValue nvlv = feature.getSettings();
            // This value becomes the stored artifact's name and is later cast to String; a
            // non-String value throws there and is caught by the outer handler.
            Object artifact = nvlv.get("artifactName");
            if (artifact == null) {
                testLogger.severe("Can not find artifact name to generate Pdf for test plans, exiting");
                return;
            }

            // Each key starts as the current setting name and is swapped below for an older name
            // when the current key is absent; e.g. with no includeBasicLogs setting, the value of
            // includeTestCaseInfoMessages is read instead.
            String includeTestCaseShowSummary = INCLUDE_TESTCASE_SHOW_SUMMARY;
            String includeTestCaseScreenShots = INCLUDE_TESTCASE_THUMBNAIL_SCREENSHOTS;
            String includeBasicLogs = INCLUDE_TESTCASE_BASIC_LOGS;
            String includeDetailLogs = INCLUDE_TESTCASE_DETAIL_LOGS;
            String includeBdd = INCLUDE_BDD;
            String includeTestCasePathHierarchy = INCLUDE_TEST_CASE_PATH_HIERARCHY;
            boolean includeNoScreenshot = false;
            boolean includeDiagnostics = false;

            if (nvlv.get(INCLUDE_TESTCASE_SHOW_SUMMARY) == null) includeTestCaseShowSummary = "includeTestCaseDescription";
            if (nvlv.get(INCLUDE_TESTCASE_THUMBNAIL_SCREENSHOTS) == null) includeTestCaseScreenShots = "includeTestCaseScreenshots";
            if (nvlv.get(INCLUDE_TESTCASE_BASIC_LOGS) == null) includeBasicLogs = "includeTestCaseInfoMessages";
            if (nvlv.get(INCLUDE_TESTCASE_DETAIL_LOGS) == null) includeDetailLogs = "includeTestCaseDebugMessages";
            if (nvlv.get(INCLUDE_BDD) == null) includeBdd = "includeOnlyBdd";
            if (nvlv.get(INCLUDE_TEST_CASE_PATH_HIERARCHY) == null) includeTestCasePathHierarchy = "includeTestStepPathHierarchy";
            // Unlike the other flags, these two default to false when the setting is absent.
            if (nvlv.get(INCLUDE_NO_SCREENSHOT) != null) includeNoScreenshot = (boolean)nvlv.get(INCLUDE_NO_SCREENSHOT);
            if (nvlv.get(INCLUDE_DIAGNOSTIC_TRACE) != null) includeDiagnostics = (boolean)nvlv.get(INCLUDE_DIAGNOSTIC_TRACE);


            // Every remaining lookup is cast to primitive boolean, so a flag missing under both
            // names unboxes null, throws NullPointerException, and ends in the outer catch with no
            // PDF.
            TestCaseReportingOptions testCaseReportingOptions = new TestCaseReportingOptions(
                    (boolean)nvlv.get(INCLUDE_TESTCASE_DETAILS),
                    (boolean)nvlv.get(INCLUDE_ALL_FAILURES_IN_SUMMARY),
                    includeDiagnostics,
                    (boolean)nvlv.get(includeTestCaseShowSummary),
                    (boolean)nvlv.get(includeTestCaseScreenShots),
                    (boolean)includeNoScreenshot,
                    (boolean)nvlv.get(includeBasicLogs),
                    (boolean)nvlv.get(includeDetailLogs),
                    false,
                    (boolean)nvlv.get(INCLUDE_TEST_STEP_TIME),
                    (boolean)nvlv.get(includeTestCasePathHierarchy),
                    (boolean)nvlv.get(INCLUDE_FULL_SCREENSHOT),
                    (boolean)nvlv.get(includeBdd));

            // Check if any old attributes are present in the planItem, and log a warning about them
            ArrayList<String> deprecatedAttList = getDeprecatedAttributeList(nvlv);
            // Deprecated settings only cause a warning; the export still goes ahead.
            if(!CollectionSupport.isNullOrEmpty(deprecatedAttList)) {
                testLogger.warning("The attributes " + deprecatedAttList + " has been deprecated. Please update the .planItem file.");
            }

            // Tag reporting is switched off, with no tag data passed.
            TagReportingOptions slaReportingOptions = new TagReportingOptions(false, null);

            // Strip the path from the "root" folder onwards and pass only the session folder path
            String artifactPath = executionItem.getArtifactsFolder().getAbsolutePath();
            // The first occurrence of "root" is used: "/data/session1/root/plan" gives indexOf 15,
            // minus 1 is 14, leaving "/data/session1" without the trailing separator. With no
            // "root" in the path, substring(0, -2) throws and the outer catch logs it.
            artifactPath = artifactPath.substring(0, artifactPath.indexOf("root") - 1);

            // The temp file is created before exporting so the exporter has a target path, and so
            // the finally block can remove it.
            file = File.createTempFile("pdfExecution", ".pdf");
            // An export failure is logged and nothing is stored. The finally deletes the temp file.
            try {
                // The screen mapping manager is cast to ITestProject to reach the runtime
                // configuration; a failed cast is caught by the inner handler and logged as a PDF
                // creation error.
                pdfExporter.exportExecutionItem(((ITestProject) testExecutionContext.getIUiScreenMappingManager()).getRuntimeConfiguration(), file.getAbsolutePath(), executionItem, artifactPath, testCaseReportingOptions, slaReportingOptions, false, "pdf", null, null, 0);
            } catch (Exception e) {
                testLogger.severe("error while creating pdf, cause:  "+ MessageSupport.getExceptionClassesAndMessages(e));
                // Returning here still runs the finally block, so the temp file is removed.
                return;
            }

            ITestArtifactManager artifactManager = testExecutionContext.getTestArtifactManager();
            // This check runs after the export, so without an artifact manager the generated PDF
            // is discarded.
            if (artifactManager == null) {
                testLogger.severe("Can not find artifact manager to save Pie Chart for test plans, exiting");
                return;
            }

            // The whole PDF is read into memory before it is handed to the artifact manager.
            byte[] byteArray = Files.readAllBytes(file.toPath());
            // Stored as a File artifact with the PDF content type, a fixed description and the
            // current time as its timestamp.
            artifactManager.writeTestArtifact(TestArtifactType.File,
                    MimeContentType.PDF.getContentTypeCode(),
                    (String)artifact,
                    "Test Plan Run Stats",
                    System.currentTimeMillis(),
                    byteArray);
        }
        catch (Exception e) {
            testLogger.severe("Can not export pdf for test plans, exiting, cause: " + MessageSupport.getExceptionClassesAndMessages(e));
            return;
        }finally {
            // Runs on every exit after the temp file exists, early returns included; before
            // creation file is still null and nothing is deleted.
            if(file != null && file.exists())
                file.delete();
        }
    }
    /**
     * Collects the deprecated setting names present in the settings, in a fixed order; the list is
     * empty, not null, when none are found.
     */
    private ArrayList<String> getDeprecatedAttributeList(INamedValueListValue nvlv){
        ArrayList<String> deprecatedAttList = new ArrayList<>();
        if(nvlv.get(INCLUDE_ONLY_FAILURES) != null){ //deprecated property 'includeOnlyFailures'
            deprecatedAttList.add(INCLUDE_ONLY_FAILURES);
        }if(nvlv.get(INCLUDE_TESTCASE_WARNING_MESSAGES) != null){ //deprecated property 'includeTestCaseWarningMessages'
            deprecatedAttList.add(INCLUDE_TESTCASE_WARNING_MESSAGES);
        }if(nvlv.get(INCLUDE_SKIPPED_TEST_STEPS) != null){ //deprecated property 'includeSkippedTestSteps'
            deprecatedAttList.add(INCLUDE_SKIPPED_TEST_STEPS);
        }
        return deprecatedAttList;
    }
}
