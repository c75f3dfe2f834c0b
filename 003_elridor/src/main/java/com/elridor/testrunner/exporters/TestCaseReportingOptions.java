/*
 * Carries the boolean switches that decide what a test-case report includes, such as details,
 * logs, screenshots, timings, skipped steps and diagnostic traces, and converts them to and from a
 * portable form through IPortableSerializer. Instances are built empty, from one of the deprecated
 * positional constructors, or from the thirteen-argument constructor, and are then adjusted
 * through the getter and setter pairs. fromPortable fills the fields of the receiving instance and
 * returns it, while toPortable writes the same thirteen fields under matching numbers and names.
 * includeSummaryLogItemsInSummarySection is the one field that takes no part in either conversion.
 */
package com.elridor.testrunner.exporters;

import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class TestCaseReportingOptions implements IPortable {

    public static final String PORTABLE_TAG = "testCaseReportingOptions";

    // Reporting options
    private boolean includeSummaryLogItemsInSummarySection = false;
    /**
     * Fields without an initializer start false, and the no-argument constructor leaves them that
     * way until a setter or fromPortable changes them.
     */
    private boolean includeTestCaseDetails;
    /**
     * Starts true, so it stays true after the no-argument constructor and after the deprecated
     * constructors, none of which assign it.
     */
    private boolean includeAllFailuresInSummary = true;
    private boolean includeTestCaseShowSummary;
    private boolean includeScreenshotThumbnail;
    private boolean includeBasicLogs;
    private boolean includeDetailLogs;
    private boolean includeTestStepTime;
    private boolean includeFullScreenShot;
    private boolean includeBdd;
    private boolean includeNoScreenshots;
    private boolean includeDiagnosticTrace;
    private boolean includeTestCasePathHierarchy;
    private boolean includeSkippedSteps;

    /**
     * Names under which each option is written and read; toPortable and fromPortable pass the same
     * name with the same number for a field, and the two must stay paired so a value comes back
     * into the field it left.
     */
    private static final String INCLUDE_TEST_CASE_DETAILS = "includeTestCaseDetails";
    private static final String INCLUDE_ALL_FAILURES_IN_SUMMARY = "includeAllFailuresInSummary";
    private static final String INCLUDE_SHOW_SUMMARY = "includeTestCaseShowSummary";
    private static final String INCLUDE_SCREENSHOT_THUMBNAIL = "includeScreenshotThumbnail";
    private static final String INCLUDE_BASIC_LOGS = "includeBasicLogs";
    private static final String INCLUDE_DETAIL_LOGS = "includeDetailLogs";
    private static final String INCLUDE_SKIPPED_STEPS = "includeSkippedSteps";
    private static final String INCLUDE_TEST_STEP_TIME = "includeTestStepTime";
    private static final String INCLUDE_TEST_CASE_PATH_HIERARCHY = "includeTestCasePathHierarchy";
    private static final String INCLUDE_FULL_SCREENSHOT = "includeFullScreenShot";
    private static final String INCLUDE_BDD = "includeBdd";
    private static final String INCLUDE_NO_SCREENSHOTS = "includeNoScreenshots";
    private static final String INCLUDE_DIAGNOSTIC_TRACE = "includeDiagnosticTrace";

    /**
     * Leaves every option at its field initializer: includeAllFailuresInSummary true, the rest
     * false.
     */
    public TestCaseReportingOptions() {
        super();
    }

    /**
     * Maps its nine positional flags onto the twelve-argument form, adding true for path hierarchy
     * and false for full screenshots and BDD, with showNotExecutedSteps landing in
     * includeSkippedSteps; so any call through this form ends with includeTestCasePathHierarchy
     * true.
     */
    @Deprecated
    public TestCaseReportingOptions(boolean includeTestCaseDetails, boolean includeOnlyFailures, boolean includeTestCaseShowSummary, boolean includeScreenshotThumbnail, boolean includeTestCaseWarningMessages, boolean includeBasicLogs, boolean includeDetailLogs, boolean showNotExecutedSteps, boolean includeTestStepTime) {
        this(includeTestCaseDetails, includeOnlyFailures, includeTestCaseShowSummary, includeScreenshotThumbnail, includeTestCaseWarningMessages, includeBasicLogs, includeDetailLogs, showNotExecutedSteps, includeTestStepTime, true, false, false);
    }

    /**
     * Same as the twelve-argument form with includeBdd fixed at false.
     */
    @Deprecated
    public TestCaseReportingOptions(boolean includeTestCaseDetails, boolean includeOnlyFailures, boolean includeTestCaseShowSummary, boolean includeScreenshotThumbnail, boolean includeTestCaseWarningMessages, boolean includeBasicLogs, boolean includeDetailLogs, boolean includeSkippedSteps, boolean includeTestStepTime, boolean includeTestCasePathHierarchy, boolean includeFullScreenShot) {
        this(includeTestCaseDetails, includeOnlyFailures, includeTestCaseShowSummary, includeScreenshotThumbnail, includeTestCaseWarningMessages, includeBasicLogs, includeDetailLogs, includeSkippedSteps, includeTestStepTime, includeTestCasePathHierarchy, includeFullScreenShot, false);
    }

    /**
     * Assigns ten fields by position; includeAllFailuresInSummary keeps its true initializer, and
     * includeDiagnosticTrace and includeNoScreenshots stay false, since this form has no parameter
     * for them.
     */
    @Deprecated
    public TestCaseReportingOptions(boolean includeTestCaseDetails, boolean includeOnlyFailures, boolean includeTestCaseShowSummary, boolean includeScreenshotThumbnail, boolean includeTestCaseWarningMessages, boolean includeBasicLogs, boolean includeDetailLogs, boolean includeSkippedSteps, boolean includeTestStepTime, boolean includeTestCasePathHierarchy, boolean includeFullScreenShot, boolean includeBdd) {
        super();

        this.includeTestCaseDetails = includeTestCaseDetails;
        this.includeTestCaseShowSummary = includeTestCaseShowSummary;
        this.includeScreenshotThumbnail = includeScreenshotThumbnail;
        this.includeBasicLogs = includeBasicLogs;
        this.includeDetailLogs = includeDetailLogs;
        this.includeTestStepTime = includeTestStepTime;
        this.includeTestCasePathHierarchy = includeTestCasePathHierarchy;
        this.includeSkippedSteps = includeSkippedSteps;
        this.includeFullScreenShot = includeFullScreenShot;
        this.includeBdd = includeBdd;
    }

    /**
     * @param includeAllFailuresInSummary         Include all test case failures in the summary view
     * @param includeScreenshotThumbnail          Include small screenshots
     * @param includeFullScreenShot               Include full-sized screenshots
     */
    public TestCaseReportingOptions(boolean includeTestCaseDetails, boolean includeAllFailuresInSummary, boolean includeDiagnosticTrace, boolean includeTestCaseShowSummary, boolean includeScreenshotThumbnail, boolean includeNoScreenshots, boolean includeBasicLogs, boolean includeDetailLogs, boolean includeSkippedSteps, boolean includeTestStepTime, boolean includeTestCasePathHierarchy, boolean includeFullScreenShot, boolean includeBdd) {
        super();

        // Sets all thirteen serialized options. The parameter order differs from both the field
        // order and the deprecated forms: the second and third arguments are
        // includeAllFailuresInSummary and includeDiagnosticTrace, so positional calls must follow
        // this signature exactly.
        this.includeTestCaseDetails = includeTestCaseDetails;
        this.includeAllFailuresInSummary = includeAllFailuresInSummary;
        this.includeTestCaseShowSummary = includeTestCaseShowSummary;
        this.includeScreenshotThumbnail = includeScreenshotThumbnail;
        this.includeBasicLogs = includeBasicLogs;
        this.includeDetailLogs = includeDetailLogs;
        this.includeTestStepTime = includeTestStepTime;
        this.includeTestCasePathHierarchy = includeTestCasePathHierarchy;
        this.includeSkippedSteps = includeSkippedSteps;
        this.includeFullScreenShot = includeFullScreenShot;
        this.includeBdd = includeBdd;
        this.includeDiagnosticTrace = includeDiagnosticTrace;
        this.includeNoScreenshots = includeNoScreenshots;
    }

    public boolean isIncludeTestCaseShowSummary() {
        return includeTestCaseShowSummary;
    }

    public void setIncludeTestCaseShowSummary(boolean includeTestCaseShowSummary) {
        this.includeTestCaseShowSummary = includeTestCaseShowSummary;
    }

    public boolean isIncludeScreenshotThumbnail() {
        return includeScreenshotThumbnail;
    }

    public void setIncludeScreenshotThumbnail(boolean includeScreenshotThumbnail) {
        this.includeScreenshotThumbnail = includeScreenshotThumbnail;
    }

    public boolean isIncludeBasicLogs() {
        return includeBasicLogs;
    }

    public void setIncludeBasicLogs(boolean includeBasicLogs) {
        this.includeBasicLogs = includeBasicLogs;
    }

    public boolean isIncludeDetailLogs() {
        return includeDetailLogs;
    }

    public void setIncludeDetailLogs(boolean includeDetailLogs) {
        this.includeDetailLogs = includeDetailLogs;
    }

    public boolean isIncludeBdd() {
        return includeBdd;
    }

    public void setIncludeBdd(boolean includeBdd) {
        this.includeBdd = includeBdd;
    }

    public boolean isIncludeSummaryLogItemsInSummarySection() {
        return includeSummaryLogItemsInSummarySection;
    }

    public void setIncludeSummaryLogItemsInSummarySection(boolean includeSummaryLogItemsInSummarySection) {
        this.includeSummaryLogItemsInSummarySection = includeSummaryLogItemsInSummarySection;
    }

    public boolean isIncludeTestCaseDetails() {
        return includeTestCaseDetails;
    }

    public void setIncludeTestCaseDetails(boolean includeTestCaseDetails) {
        this.includeTestCaseDetails = includeTestCaseDetails;
    }

    public boolean isIncludeAllFailuresInSummary() {
        return includeAllFailuresInSummary;
    }

    public void setIncludeAllFailuresInSummary(boolean includeAllFailuresInSummary) {
        this.includeAllFailuresInSummary = includeAllFailuresInSummary;
    }

    public boolean isIncludeTestStepTime() {
        return includeTestStepTime;
    }

    public void setIncludeTestStepTime(boolean includeTestStepTime) {
        this.includeTestStepTime = includeTestStepTime;
    }

    public boolean isIncludeFullScreenShot() {
        return includeFullScreenShot;
    }

    public void setIncludeFullScreenShot(boolean includeFullScreenShot) {
        this.includeFullScreenShot = includeFullScreenShot;
    }

    /**
     * Stored independently of the thumbnail and full-size screenshot flags; setting it does not
     * clear them, so all three may be true at once.
     */
    public boolean isIncludeNoScreenshots() {
        return includeNoScreenshots;
    }

    public void setIncludeNoScreenshots(boolean includeNoScreenshots) {
        this.includeNoScreenshots = includeNoScreenshots;
    }

    public boolean isIncludeDiagnosticTrace() {
        return includeDiagnosticTrace;
    }

    public void setIncludeDiagnosticTrace(boolean includeDiagnosticTrace) {
        this.includeDiagnosticTrace = includeDiagnosticTrace;
    }

    public boolean isIncludeTestCasePathHierarchy() {
        return includeTestCasePathHierarchy;
    }

    public void setIncludeTestCasePathHierarchy(boolean includeTestCasePathHierarchy) {
        this.includeTestCasePathHierarchy = includeTestCasePathHierarchy;
    }

    public boolean isIncludeSkippedSteps() {
        return includeSkippedSteps;
    }

    public void setIncludeSkippedSteps(boolean includeSkippedSteps) {
        this.includeSkippedSteps = includeSkippedSteps;
    }

    /**
     * Mutates and returns the receiver, so a caller can use either the result or the original
     * reference. The trailing boolean of each getBoolean call matches the one toPortable passes
     * for that field, for example true for details and false for BDD.
     */
    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        this.includeTestCaseDetails = serializer.getBoolean(41, INCLUDE_TEST_CASE_DETAILS, FieldPlacement.AsAttribute, true);
        this.includeTestCasePathHierarchy = serializer.getBoolean(42, INCLUDE_TEST_CASE_PATH_HIERARCHY, FieldPlacement.AsAttribute, true);
        this.includeAllFailuresInSummary = serializer.getBoolean(43, INCLUDE_ALL_FAILURES_IN_SUMMARY, FieldPlacement.AsAttribute, false);
        this.includeTestCaseShowSummary = serializer.getBoolean(44, INCLUDE_SHOW_SUMMARY, FieldPlacement.AsAttribute, false);
        this.includeScreenshotThumbnail = serializer.getBoolean(45, INCLUDE_SCREENSHOT_THUMBNAIL, FieldPlacement.AsAttribute, true);
        this.includeBasicLogs = serializer.getBoolean(47, INCLUDE_BASIC_LOGS, FieldPlacement.AsAttribute, true);
        this.includeDetailLogs = serializer.getBoolean(48, INCLUDE_DETAIL_LOGS, FieldPlacement.AsAttribute, true);
        this.includeSkippedSteps = serializer.getBoolean(49, INCLUDE_SKIPPED_STEPS, FieldPlacement.AsAttribute, true);
        this.includeTestStepTime = serializer.getBoolean(50, INCLUDE_TEST_STEP_TIME, FieldPlacement.AsAttribute, false);
        this.includeFullScreenShot = serializer.getBoolean(52, INCLUDE_FULL_SCREENSHOT, FieldPlacement.AsAttribute, true);
        this.includeBdd = serializer.getBoolean(53, INCLUDE_BDD, FieldPlacement.AsAttribute, false);
        this.includeNoScreenshots = serializer.getBoolean(54, INCLUDE_NO_SCREENSHOTS, FieldPlacement.AsAttribute, false);
        this.includeDiagnosticTrace = serializer.getBoolean(55, INCLUDE_DIAGNOSTIC_TRACE, FieldPlacement.AsAttribute, false);
        return this;
    }

    /**
     * Writes the fields in the same order and with the same number, name, placement and trailing
     * boolean as fromPortable reads them. Adding an option means adding a matching line in both
     * methods, with a number not already taken by another field here.
     */
    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.includeTestCaseDetails, 41, INCLUDE_TEST_CASE_DETAILS, FieldPlacement.AsAttribute, true);
        serializer.put(this.includeTestCasePathHierarchy, 42, INCLUDE_TEST_CASE_PATH_HIERARCHY, FieldPlacement.AsAttribute, true);
        serializer.put(this.includeAllFailuresInSummary, 43, INCLUDE_ALL_FAILURES_IN_SUMMARY, FieldPlacement.AsAttribute, false);
        serializer.put(this.includeTestCaseShowSummary, 44, INCLUDE_SHOW_SUMMARY, FieldPlacement.AsAttribute, false);
        serializer.put(this.includeScreenshotThumbnail, 45, INCLUDE_SCREENSHOT_THUMBNAIL, FieldPlacement.AsAttribute, true);
        serializer.put(this.includeBasicLogs, 47, INCLUDE_BASIC_LOGS, FieldPlacement.AsAttribute, true);
        serializer.put(this.includeDetailLogs, 48, INCLUDE_DETAIL_LOGS, FieldPlacement.AsAttribute, true);
        serializer.put(this.includeSkippedSteps, 49, INCLUDE_SKIPPED_STEPS, FieldPlacement.AsAttribute, true);
        serializer.put(this.includeTestStepTime, 50, INCLUDE_TEST_STEP_TIME, FieldPlacement.AsAttribute, false);
        serializer.put(this.includeFullScreenShot, 52, INCLUDE_FULL_SCREENSHOT, FieldPlacement.AsAttribute, true);
        serializer.put(this.includeBdd, 53, INCLUDE_BDD, FieldPlacement.AsAttribute, false);
        serializer.put(this.includeNoScreenshots, 54, INCLUDE_NO_SCREENSHOTS, FieldPlacement.AsAttribute, false);
        serializer.put(this.includeDiagnosticTrace, 55, INCLUDE_DIAGNOSTIC_TRACE, FieldPlacement.AsAttribute, false);
    }
}
