/*
 * Holds the on/off switches that decide what a test-case report export includes, such as logs,
 * screenshots, step times, BDD content and a diagnostic trace. Instances are built through one of
 * four constructors and adjusted with the setters. They are saved and restored through the
 * IPortable pair toPortable and fromPortable, which write and read twelve flags as attributes
 * keyed by a numeric id and a name. One further flag lives only in memory. Constructors fix the
 * starting values, and fromPortable then overwrites every persisted flag with what the serializer
 * returns for it.
 */
package com.elridor.testrunner.exporters;

import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class TestCaseReportingOptions implements IPortable
{
	public static final String  PORTABLE_TAG = "testCaseReportingOptions";
	private boolean includeTestCaseDetails;
	/**
	 * Starts true here, so any constructor that does not assign it, including the three deprecated
	 * ones, leaves it true; fromPortable passes false as its default instead.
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
	
	/*
	 * Not saved portably
	 */
	private boolean includeSummaryLogItemsInSummarySection = false;
	
	/**
	 * Delegates to the twelve-argument constructor, filling includeTestCasePathHierarchy with true
	 * and both includeFullScreenShot and isBdd with false; showNotExecutedSteps lands in the
	 * includeSkippedSteps slot.
	 */
	@Deprecated
	public TestCaseReportingOptions(boolean includeTestCaseDetails
			, boolean includeOnlyFailures
			, boolean includeTestCaseShowSummary
			, boolean includeScreenshotThumbnail
			, boolean includeTestCaseWarningMessages
			, boolean includeBasicLogs
			, boolean includeDetailLogs
			, boolean showNotExecutedSteps
			, boolean includeTestStepTime
	)
	{
		this(includeTestCaseDetails
				, includeOnlyFailures
				, includeTestCaseShowSummary
				, includeScreenshotThumbnail
				, includeTestCaseWarningMessages
				, includeBasicLogs
				, includeDetailLogs
				, showNotExecutedSteps
				, includeTestStepTime
				, true, false, false);
	}

	
	/**
	 * Delegates to the twelve-argument constructor with isBdd set to false, so BDD output stays
	 * off unless setIncludeBdd is called afterwards.
	 */
	@Deprecated
	public TestCaseReportingOptions(boolean includeTestCaseDetails
			, boolean includeOnlyFailures
			, boolean includeTestCaseShowSummary
			, boolean includeScreenshotThumbnail
			, boolean includeTestCaseWarningMessages
			, boolean includeBasicLogs
			, boolean includeDetailLogs
			, boolean includeSkippedSteps
			, boolean includeTestStepTime
			, boolean includeTestCasePathHierarchy
			, boolean includeFullScreenShot)
	{
		this(includeTestCaseDetails
			, includeOnlyFailures
			, includeTestCaseShowSummary
			, includeScreenshotThumbnail
			, includeTestCaseWarningMessages
			, includeBasicLogs
			, includeDetailLogs
			, includeSkippedSteps
			, includeTestStepTime
			, includeTestCasePathHierarchy
			, includeFullScreenShot
			, false);
	}

	
	/**
	 * Assigns nine flags; includeAllFailuresInSummary keeps its initializer value true, and
	 * includeDiagnosticTrace and includeNoScreenshots stay false.
	 */
	@Deprecated
	public TestCaseReportingOptions(boolean includeTestCaseDetails
			, boolean includeOnlyFailures
			, boolean includeTestCaseShowSummary
			, boolean includeScreenshotThumbnail
			, boolean includeTestCaseWarningMessages
			, boolean includeBasicLogs
			, boolean includeDetailLogs
			, boolean includeSkippedSteps
			, boolean includeTestStepTime
			, boolean includeTestCasePathHierarchy
			, boolean includeFullScreenShot
			, boolean isBdd)
	{
		this.includeTestCaseDetails = includeTestCaseDetails;
		this.includeTestCaseShowSummary = includeTestCaseShowSummary;
		this.includeScreenshotThumbnail = includeScreenshotThumbnail;
		this.includeBasicLogs = includeBasicLogs;
		this.includeDetailLogs = includeDetailLogs;
		this.includeTestStepTime = includeTestStepTime;
		this.includeTestCasePathHierarchy = includeTestCasePathHierarchy;
		this.includeFullScreenShot = includeFullScreenShot;
		this.includeBdd = isBdd;
	}
	
	
	/**
	 * Assigns all twelve persisted flags. Its parameter order differs from the deprecated
	 * constructors: includeAllFailuresInSummary and includeDiagnosticTrace sit second and third
	 * and includeNoScreenshots sixth, so moving a call over from an older constructor needs the
	 * arguments re-ordered, not just appended.
	 */
	public TestCaseReportingOptions(boolean includeTestCaseDetails
			, boolean includeAllFailuresInSummary
			, boolean includeDiagnosticTrace
			, boolean includeTestCaseShowSummary
			, boolean includeScreenshotThumbnail
			, boolean includeNoScreenshots
			, boolean includeBasicLogs
			, boolean includeDetailLogs
			, boolean includeSkippedSteps
			, boolean includeTestStepTime
			, boolean includeTestCasePathHierarchy
			, boolean includeFullScreenShot
			, boolean isBdd)
	{
		this.includeTestCaseDetails = includeTestCaseDetails;
		this.includeAllFailuresInSummary = includeAllFailuresInSummary;
		this.includeTestCaseShowSummary = includeTestCaseShowSummary;
		this.includeScreenshotThumbnail = includeScreenshotThumbnail;
		this.includeBasicLogs = includeBasicLogs;
		this.includeDetailLogs = includeDetailLogs;
		this.includeTestStepTime = includeTestStepTime;
		this.includeTestCasePathHierarchy = includeTestCasePathHierarchy;
		this.includeFullScreenShot = includeFullScreenShot;
		this.includeBdd = isBdd;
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
	
	/**
	 * The only flag left out of toPortable and fromPortable, so after a save and reload it holds
	 * whatever the receiving instance was constructed or set with, which is false unless the
	 * setter changed it.
	 */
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

	public boolean isIncludeNoScreenshots() {
		return includeNoScreenshots;
	}

	/**
	 * Each setter changes only its own field; turning this on does not clear
	 * includeScreenshotThumbnail or includeFullScreenShot, so any combination of the three can be
	 * stored.
	 */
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

	//
	// Object persistence
	//
	@Override
	public Object fromPortable(IPortableSerializer serializer)
	{
		// Each read pairs a numeric id with a field name, an attribute placement and a default;
		// all four must stay identical to the matching put in toPortable so a saved flag is read
		// back into the same field.
		includeTestCaseDetails = serializer.getBoolean(41, "includeTestCaseDetails", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
		includeTestCasePathHierarchy = serializer.getBoolean(42, "includeTestCasePathHierarchy", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
		// The default here is false while the field initializer is true; since every persisted
		// field is overwritten on each read, the initializer value never survives a call to this
		// method.
		includeAllFailuresInSummary = serializer.getBoolean(43, "includeAllFailuresInSummary", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		includeTestCaseShowSummary = serializer.getBoolean(44, "includeTestCaseShowSummary", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		includeScreenshotThumbnail = serializer.getBoolean(45, "includeScreenshotThumbnail", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
		
		// Ids 46, 49 and 51 are used by neither this method nor toPortable; a new flag needs an id
		// that neither method uses yet, added to both.
		includeBasicLogs = serializer.getBoolean(47, "includeBasicLogs", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
		includeDetailLogs = serializer.getBoolean(48, "includeDetailLogs", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
		includeTestStepTime = serializer.getBoolean(50, "includeTestStepTime", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		includeFullScreenShot = serializer.getBoolean(52, "includeFullScreenShot", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
		
		includeBdd = serializer.getBoolean(53, "includeBdd", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		includeNoScreenshots = serializer.getBoolean(54, "includeNoScreenshots", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		includeDiagnosticTrace = serializer.getBoolean(55, "includeDiagnosticTrace", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		
		// Returns the same instance after every persisted flag has been overwritten, so reading
		// needs an object already built by a constructor, and the caller can use the result
		// directly.
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer)
	{
		// Writes the flags in the same id order that fromPortable reads them, each as an attribute
		// with the same default; includeSummaryLogItemsInSummarySection is not written.
		serializer.put(includeTestCaseDetails, 41, "includeTestCaseDetails", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
		serializer.put(includeTestCasePathHierarchy, 42, "includeTestCasePathHierarchy", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
		serializer.put(includeAllFailuresInSummary, 43, "includeAllFailuresInSummary", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(includeTestCaseShowSummary, 44, "includeTestCaseShowSummary", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(includeScreenshotThumbnail, 45, "includeScreenshotThumbnail", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
		
		serializer.put(includeBasicLogs, 47, "includeBasicLogs", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
		serializer.put(includeDetailLogs, 48, "includeDetailLogs", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
		serializer.put(includeTestStepTime, 50, "includeTestStepTime", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(includeFullScreenShot, 52, "includeFullScreenShot", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
		serializer.put(includeBdd, 53, "includeBdd", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		
		// Ids 54 and 55 follow includeBdd here and in fromPortable; keep each put paired with its
		// read by id and name rather than by position.
		serializer.put(includeNoScreenshots, 54, "includeNoScreenshots", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(includeDiagnosticTrace, 55, "includeDiagnosticTrace", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
	}
}
