/*
 * Builds an XSL-FO document and renders it to PDF through FopSupport, either as a report of a test
 * run's execution tree or as an export of one test case's steps. The run report writes into one
 * flow in this order: a header, run times, pass/fail/skip counts with a pie chart, a per-item
 * outcome summary with optional tag tables, and then optional detail sections holding log entries
 * and screenshots. Generated images are stored in a byte map under the same "image:" URL the FO
 * references, and that map goes to the renderer with the document. When the starting item is a
 * test plan, several methods walk up to the item whose id is "root" and filter children against
 * the starting id, so only that plan's branch is reported. The test case export builds an
 * execution tree from the loaded test case model and renders its steps without results.
 */
package com.elridor.testrunner.exporters;

import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestApiClause;
import com.elridor.core.model.base.api.IHasTagReferences;
import com.elridor.core.model.base.api.IImage;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.ITag;
import com.elridor.core.model.base.api.ITagReference;
import com.elridor.core.model.base.api.ITagType;
import com.elridor.core.model.base.api.TestArtifactType;
import com.elridor.core.model.base.logging.TestExecutionLoggingLevel;
import com.elridor.core.model.base.logging.TestExecutionState;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestCaseCall;
import com.elridor.core.model.test.api.ITestClause;
import com.elridor.core.model.test.api.ITestFolder;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.java.TestItemSupport;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.DateSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.support.java.XmlSupport;
import com.elridor.testrunner.ITestRunExporter;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.IExecutionItemLogEntry;
import com.elridor.testrunner.api.ITestArtifactFile;
import com.elridor.testrunner.java.ExecutionItemImpl;
import com.elridor.testrunner.java.IExecutionItemVisitor;
import com.elridor.testrunner.java.TestRunnerSupport;
import com.elridor.testrunner.support.ChartSupport;
import com.elridor.testrunner.support.FopSupport;
import com.elridor.testrunner.tags.ConfiguredTagClass;
import com.elridor.testrunner.tags.DefaultTagTypeAnalyser;
import com.elridor.testrunner.tags.ITagTypeAnalyser;
import com.elridor.testrunner.tags.TagAnalysis;
import com.elridor.testrunner.tags.TagAnalysisItem;
import com.elridor.testrunner.tags.TagTypeAnalyserColumn;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is responsible for writing a PDF report for a Test Run.
 */
@SuppressWarnings({ "nls" })
public class PdfExporter implements ITestRunExporter {
	/**
	 * Logging lines look like this, where we just want to extract the link url and
	 * text: Going to main phase: <a href='SSP.sfdc_endpoint' title='-external link
	 * to variable SSP.sfdc_endpoint-'>https://test.salesforce.com</a>
	 */
	private static final Pattern LINK_PATTERN = Pattern
			.compile("(.*)<a href='(.*)'.*>(.*)</a>(.*)");

	// Shared pattern for absolute start and end times in the overview and test case summary
	// tables: two-digit day, abbreviated month, four-digit year, then 24-hour time with seconds.
	private static DateFormat startTimeFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
	// Used whenever a configured tag class supplies no analyser of its own.
	private static ITagTypeAnalyser defaultAnalyser = new DefaultTagTypeAnalyser();
	// Multiplier from a screenshot's pixel height to its printed height in millimetres for
	// full-size screenshots; a 1080 px tall image is printed 108mm high.
	private static final double PIXEL_TO_SCREEN_HEIGHT_RATIO = 0.1;
	// Id of the top execution item; the test plan walk-up stops there, and an export started from
	// it does not filter out test plan children.
	private static final String ROOT_ITEM = "root";
	// Test item class name that marks an execution item as a test plan.
	private static final String TEST_PLAN_TEST_ITEM_CLASS = "ITestPlan";

	// Lays out every section in a single page sequence and then renders the result. The order of
	// calls matters: the run summary must fill imageMap before toPdf, and executionId must be read
	// before the starting item is replaced by its root ancestor. Detail sections are written only
	// when the reporting options ask for test case details.
	@Override
	public void exportExecutionItem(IRuntimeConfiguration runtimeConfiguration, String absolutePath,
			IExecutionItem testRunRootExecutionitem, String testArtifactsPath,
			TestCaseReportingOptions testCaseReportingOptions, TagReportingOptions tagReportingOptions,
			boolean individualTestCaseReport, String mimeType, FileWriter fileWriter, String separator, int runId)
			throws Exception {

		
		// One A4 portrait page master and one page sequence, so all sections flow on one after
		// another in the body region rather than starting on fresh pages.
		Document foDoc = XmlSupport.newDocument();
		Element foRoot = FopSupport.appendFoRoot(foDoc);
		Element masterLayoutSet = FopSupport.appendMasterLayoutSet(foRoot);
		Element simplePageMaster = FopSupport.appendSimplePageMasterA4Portrait(masterLayoutSet);
		FopSupport.appendRegionBody(simplePageMaster);
		Element coverPageSequence = FopSupport.appendPageSequence(foRoot, simplePageMaster);
		Element flow = FopSupport.appendFlow(coverPageSequence, "xsl-region-body");

		// Taken from the item the export was called for, before any walk-up, so step timings in
		// the detail sections are offsets from this start.
		long testCaseStartTime = testRunRootExecutionitem.getStartedUtc();
		// Maps each image URL written into the FO to its bytes; createRunSummary adds the pie
		// chart and toPdf receives the map to resolve those URLs.
		Map<String, byte[]> imageMap = new HashMap<>();

		// Test Run Page (first page)
		createPageHeader(flow, "Test Run Report");
		createRunDetails(testRunRootExecutionitem, flow);
		createRunSummary(testRunRootExecutionitem, flow, imageMap);
		// Remembered before the walk-up below, because the child filters compare against the id of
		// the item the export started from, not against "root".
		String executionId = testRunRootExecutionitem.getId();
		// Test Cases
		createTestCaseSummary(runtimeConfiguration, testRunRootExecutionitem, flow, testCaseReportingOptions,
				tagReportingOptions, individualTestCaseReport);

		if (testCaseReportingOptions.isIncludeTestCaseDetails()) {
			if (testRunRootExecutionitem.getChildItems() != null) {
				// A test plan is not rendered from itself: the reference climbs parent by parent
				// until the item with id "root", and the plan filters then keep only the starting
				// plan's branch.
				if (testRunRootExecutionitem.getTestItemClass().equals(TEST_PLAN_TEST_ITEM_CLASS)) {
					do {
						// This is test plan
						// now get root item from it.
						testRunRootExecutionitem = testRunRootExecutionitem.getParent();
					} while (!testRunRootExecutionitem.getId().equals(ROOT_ITEM));
				}
				// A full run renders one detail section per top-level child; an individual report
				// renders the (possibly walked-up) item itself. Both start at zero indent.
				if (!individualTestCaseReport) {
					for (IExecutionItem childItem : testRunRootExecutionitem.getChildItems()) {
						createTestCaseDetails(runtimeConfiguration, testArtifactsPath, childItem, flow, imageMap,
								testCaseReportingOptions, 0, 0, testCaseStartTime, executionId);
					}
				} else {
					createTestCaseDetails(runtimeConfiguration, testArtifactsPath, testRunRootExecutionitem, flow,
							imageMap, testCaseReportingOptions, 0, 0, testCaseStartTime, executionId);
				}
			}
		}
		// A path that does not end in ".pdf" is a directory. The file goes to Reports/ plus the
		// test case path from its "tests" folder onward. Example: project "/p" and test case
		// "/p/tests/a/b.testcase" give testsPath "/p/tests" (length 8); 8 - 5 = 3, and
		// substring(3) is "tests/a/b.testcase". That path is created as a directory, and the PDF
		// inside it is named after the item's title.
		if (!absolutePath.endsWith(".pdf")) {
			File reportsDir = new File(absolutePath + File.separator + "Reports");
			String testCasePath = testRunRootExecutionitem.getTestCasePath();
			String testsPath = new File(runtimeConfiguration.getTestProjectPath()).getCanonicalPath() + File.separator
					+ "tests";
			// Keeps the "tests" segment by cutting at the length of the canonical project path
			// plus its separator, which assumes the test case path lies under that canonical path.
			testCasePath = testCasePath.substring(testsPath.length() - "tests".length());
			File testCaseFile = new File(reportsDir.getAbsolutePath() + File.separator + testCasePath);
			if (!reportsDir.exists()) {
				reportsDir.mkdirs();
			}
			if (!testCaseFile.exists()) {
				testCaseFile.mkdirs();
			}
			absolutePath = testCaseFile + File.separator + testRunRootExecutionitem.getTitle() + ".pdf";
		}
		// Renders the FO tree with the generated-image map; screenshots are resolved through their
		// "artifact:" URLs together with the artifacts path.
		FopSupport.toPdf(runtimeConfiguration, testArtifactsPath, foDoc, absolutePath, imageMap);

	}

	/**
	 * Creates a header containing the document title and logo
	 * 
	 * @param flow
	 */
	public void createPageHeader(Element flow, String blockName) {
		// Two-column header shared by both exports: the 24pt centred title takes 60% of the width
		// and a right-aligned 6cm by 1.5cm logo from the bundled icons takes 40%.
		Element headingTable = FopSupport.appendTable(flow);
		FopSupport.appendTableColumns(headingTable, "60%", "40%");
		Element headingTableBody = FopSupport.appendTableBody(headingTable);
		Element headingTitle = FopSupport.createBlock(flow.getOwnerDocument(), blockName);
		headingTitle.setAttribute("font-size", "24pt");
		Element headingImage = FopSupport.createBlock(flow.getOwnerDocument(),
				new FopSupport.ImageInfo("icons/branding/provar_logo_400x100.png", "6cm", "1.5cm"), null);
		headingImage.setAttribute("text-align", "right");
		FopSupport.appendTableRow(headingTableBody, new FopSupport.CellInfo(headingTitle, "center"),
				new FopSupport.CellInfo(headingImage));
	}

	// Gathers screenshot artifacts from a BDD step's subtree so that they can be shown under the
	// step when its children are not reported separately. The visitor counts BDD steps: the first
	// one visited is accepted, and after that any item whose API id falls in the BDD namespace is
	// refused along with its subtree. That includes test clauses whose parent is a BDD call.
	// Descent continues only into items that have a child list.
	private List<ITestArtifactFile> collectArtifactsForBddStep(final IExecutionItem bddExecutionItem) {
		final List<ITestArtifactFile> artifactsFiles = new ArrayList<>();

		bddExecutionItem.accept(new IExecutionItemVisitor() {
			int bddStepCount = 0;

			@Override
			public boolean visit(IExecutionItem executionItem) {
				// A test clause takes its parent call's API id, so the clauses of a BDD call count
				// as BDD steps for the counter.
				String testApiId = null;
				if (executionItem.isApiCall()) {
					testApiId = executionItem.getTestApiId();
				} else if (executionItem.isTestClause()) {
					if (executionItem.getParent() != null) {
						testApiId = executionItem.getParent().getTestApiId();
					}
				}
				boolean isBddStep = testApiId != null
						&& testApiId.startsWith("com.elridor.plugins.bundled.apis.bdd.");
				// A second BDD step is cut off here, before its screenshots are read, so its
				// artifacts are left to its own section.
				if (isBddStep && bddStepCount > 0) {
					return false;
				}
				if (isBddStep) {
					bddStepCount++;
				}
				if (executionItem.getTestArtifacts() != null) {
					for (ITestArtifactFile testArtifact : executionItem.getTestArtifacts()) {
						if (testArtifact.getTestArtifactType() == TestArtifactType.ScreenShot) {
							artifactsFiles.add(testArtifact);
						}
					}
				}
				// Returning true only when a child list exists tells the visitor to descend; leaf
				// items end the branch.
				if (executionItem.getChildItems() != null) {
					return true;
				}
				return false;
			}

		});
		return artifactsFiles;
	}

	/**
	 * Creates the test case detail page for the given executionItem
	 * 
	 * @param runtimeConfiguration
	 * @param testArtifactsPath
	 * @param executionItem
	 * @param flow
	 */
	@SuppressWarnings({ "unused", "null" })
	private void createTestCaseDetails(IRuntimeConfiguration runtimeConfiguration, String testArtifactsPath,
			IExecutionItem executionItem, Element flow, Map<String, byte[]> imageMap,
			TestCaseReportingOptions testCaseReportingOptions, int indentMm, int totalIndentMm, long testCaseStartTime,
			String executionId) {
		// Recursively writes the detail section for one execution item and its descendants into
		// flow. Looping test cases (a test case whose first child is also a test case) and test
		// folders get no block: their children are written into the same parent at the same
		// indent. Every other item gets a block whose id is the execution id, filled by
		// createPdfDoc, with its filtered children nested inside it. After each child, this item's
		// log entries that were logged after that child are appended, so messages and child
		// sections keep execution order.
		IExecutionItem firstChild = CollectionSupport.first(executionItem.getChildItems());
		boolean isLoopingTestCase = executionItem.isTestCase() && firstChild != null && firstChild.isTestCase();
		boolean isCalledTestCase = executionItem.isTestCase() && executionItem.getParent() != null
				&& executionItem.getParent().isTestCaseCall();
		if (!isLoopingTestCase && !executionItem.isTestFolder()) {

			String testApiId = null;
			if (executionItem.isApiCall()) {
				testApiId = executionItem.getTestApiId();
			} else if (executionItem.isTestClause()) {
				if (executionItem.getParent() != null) {
					testApiId = executionItem.getParent().getTestApiId();
				}
			}
			boolean isBddStep = isBddStep(testApiId);
			// True only in BDD mode for an item that is not a BDD step and is either not a test
			// case or a called test case. Such an item gets no heading, screenshots or early log
			// entries of its own. Example: with BDD on, a plain API call with no children returns
			// at the next check; with children it gets an empty wrapper block whose children
			// follow at zero extra indent.
			boolean reportNotRequired = ((!executionItem.isTestCase() || isCalledTestCase) && !isBddStep)
					&& testCaseReportingOptions.isIncludeBdd();
			// Do not create any nodes where no further report needed
			if (reportNotRequired && CollectionSupport.isNullOrEmpty(executionItem.getChildItems())) {
				return;
			}
			// In BDD mode a BDD step collects screenshots from its whole subtree, because its
			// plain children are not reported; otherwise only the item's own artifacts are used.
			List<ITestArtifactFile> artifactsFiles = (isBddStep && testCaseReportingOptions.isIncludeBdd())
					? collectArtifactsForBddStep(executionItem)
					: executionItem.getTestArtifacts();

			// Get the icon for the test item.
			String[] imagePaths = null;
			// Executed steps and called test cases show an outcome icon (failed, skipped,
			// successful or pending) in place of the item-type icon; top-level test cases and
			// steps that did not run fall back to the type icons from TestItemSupport.
			if ((!executionItem.isTestCase() || isCalledTestCase)) {
				if (executionItem.getExecutionStatus() == IExecutionItem.ExecutionStatus.Executed) {
					OutcomeInfo outcomeInfo = getOutcomeInfo(null, executionItem);
					if (outcomeInfo != null && outcomeInfo.outcomeImageSource != null) {
						imagePaths = new String[] { outcomeInfo.outcomeImageSource };
					}
				}
			}
			if (imagePaths == null) {
				imagePaths = TestItemSupport.getImagePathsForTestItem(executionItem.getTestItemClass(),
						executionItem.getTestCasePath(), testApiId, executionItem.getTestClauseName());
			}
			Element testItemDetailBlock = FopSupport.appendBlock(flow, null);
			// The execution id becomes the FO id, so the title links in the test case summary,
			// which carry the same id, jump to this block.
			testItemDetailBlock.setAttribute("id", executionItem.getId());
			FopSupport.setIndentMm(testItemDetailBlock, indentMm);

			// Stays 0 when createPdfDoc is skipped or draws a test case heading; it becomes 5 when
			// a step line is drawn, so children nest 5mm under that line.
			int childIndentMm = 0;
			if (!reportNotRequired) {
				childIndentMm = createPdfDoc(runtimeConfiguration, testArtifactsPath, executionItem,
						testCaseReportingOptions, totalIndentMm, testCaseStartTime, isCalledTestCase, artifactsFiles,
						imagePaths, testItemDetailBlock, childIndentMm);
			}
			if (executionItem.getChildItems() != null) {

				// Only a top-level test case gets an "Output" subheading before its steps; called
				// test cases and steps go straight into their children.
				if (executionItem.isTestCase() && !isCalledTestCase) {
					FopSupport.appendBlockH3(testItemDetailBlock, null, "Output");
				}
				// A test plan child is kept only if it is the plan the export started from, or if
				// the export started from the root item; any other child is kept. Both branches
				// render the child in the same way.
				for (IExecutionItem childItem : executionItem.getChildItems()) {
					if (isTestPlanExecutionItem(executionId, childItem)) {
						createTestCaseDetails(runtimeConfiguration, testArtifactsPath, childItem, testItemDetailBlock,
								imageMap, testCaseReportingOptions, childIndentMm, totalIndentMm + childIndentMm,
								testCaseStartTime, executionId);
						// Appended after the child's own section: this item's entries whose
						// logged-after marker is this child, placing them between child sections
						// as they were logged.
						appendTestLogEntries(executionItem, childItem, testItemDetailBlock, childIndentMm,
								testCaseReportingOptions);
					} else if (isTestCaseExecutionItem(executionId, childItem)) {
						createTestCaseDetails(runtimeConfiguration, testArtifactsPath, childItem, testItemDetailBlock,
								imageMap, testCaseReportingOptions, childIndentMm, totalIndentMm + childIndentMm,
								testCaseStartTime, executionId);
						appendTestLogEntries(executionItem, childItem, testItemDetailBlock, childIndentMm,
								testCaseReportingOptions);
					}
				}
			}
		} else if (executionItem.getChildItems() != null) {
			for (IExecutionItem childItem : executionItem.getChildItems()) {
				if (isTestPlanExecutionItem(executionId, childItem)) {
					createTestCaseDetails(runtimeConfiguration, testArtifactsPath, childItem, flow, imageMap,
							testCaseReportingOptions, indentMm, totalIndentMm, testCaseStartTime, executionId);

				} else if (isTestCaseExecutionItem(executionId, childItem)) {
					createTestCaseDetails(runtimeConfiguration, testArtifactsPath, childItem, flow, imageMap,
							testCaseReportingOptions, indentMm, totalIndentMm, testCaseStartTime, executionId);

				}
			}
		}

	}

	// Returns false only for a test plan child when the export did not start from the root item.
	// Example: with executionId "root" every child passes; with a plan's id, every test plan child
	// fails here and is kept only if isTestPlanExecutionItem accepts it.
	private boolean isTestCaseExecutionItem(String executionId, IExecutionItem childExecutionItem) {
		boolean isChildExecutionItem = true;
		if (childExecutionItem.getTestItemClass().equals(TEST_PLAN_TEST_ITEM_CLASS)
				&& !executionId.equals(ROOT_ITEM)) {
			isChildExecutionItem = false;

		}
		return isChildExecutionItem;
	}

	// True only for a test plan item whose id equals the starting execution id. Callers check this
	// first, so the chosen plan is rendered even though isTestCaseExecutionItem rejects plan
	// items.
	private boolean isTestPlanExecutionItem(String executionId, IExecutionItem childExecutionItem) {
		boolean isTestPlanExecutionItem = false;
		if (childExecutionItem.getTestItemClass().equals(TEST_PLAN_TEST_ITEM_CLASS)
				&& (childExecutionItem.getId().equals(executionId))) {
			isTestPlanExecutionItem = true;
		}
		return isTestPlanExecutionItem;
	}

	// A BDD step is an item whose API id starts with the bundled BDD API prefix; a null id is
	// never a BDD step.
	private boolean isBddStep(String testApiId) {
		if (testApiId != null && testApiId.startsWith("com.elridor.plugins.bundled.apis.bdd.")) {
			return true;
		}
		return false;
	}

	/**
	 * Writes the details, screenshots and log entries of the given execution item.
	 * 
	 * @param runtimeConfiguration
	 * @param testArtifactsPath
	 * @param executionItem
	 * @param testCaseReportingOptions
	 * @param totalIndentMm
	 * @param testCaseStartTime
	 * @param isCalledTestCase
	 * @param artifactsFiles
	 * @param imagePaths
	 * @param testItemDetailBlock
	 * @param childIndentMm
	 * @return
	 */
	private int createPdfDoc(IRuntimeConfiguration runtimeConfiguration, String testArtifactsPath,
			IExecutionItem executionItem, TestCaseReportingOptions testCaseReportingOptions, int totalIndentMm,
			long testCaseStartTime, boolean isCalledTestCase, List<ITestArtifactFile> artifactsFiles,
			String[] imagePaths, Element testItemDetailBlock, int childIndentMm) {
		// Fills the detail block in one of three layouts. A top-level test case gets an H2 title
		// and an optional summary table. A visible step gets a one-line title, with or without a
		// timing column. A hidden step gets no heading. Screenshots and the log entries written
		// before any child follow in every case. The returned value is the indent for the
		// children: 5 after a step line, otherwise the childIndentMm passed in.
		if (executionItem.isTestCase() && !isCalledTestCase) {
			// Keep-together strength 100 asks the renderer not to break the test case block across
			// pages.
			testItemDetailBlock.setAttribute("keep-together", "100");

			String title = executionItem.getTitle();

			FopSupport.appendBlockH2(testItemDetailBlock, new FopSupport.ImageInfo(imagePaths, null, null, null, "middle"),
					title);
			if (testCaseReportingOptions.isIncludeTestCaseShowSummary()) {
				FopSupport.BlockInfo summaryBlockInfo = new FopSupport.BlockInfo(new FopSupport.FontInfo("9pt"));
				Document doc = testItemDetailBlock.getOwnerDocument();

				FopSupport.appendBlockH3(testItemDetailBlock, null, "Summary");
				Element summaryTable = FopSupport.appendTable(testItemDetailBlock);
				FopSupport.appendTableColumns(summaryTable, "25%", "75%");
				Element summaryTableBody = FopSupport.appendTableBody(summaryTable);

				 // The description row appears only when the summary has content; it is parsed as
				 // HTML and only the body text is kept, so markup and links are dropped.
				 if (executionItem.getTestItemSummary()!=null &&
				 !StringUtils.isEmpty(executionItem.getTestItemSummary().getContent())) { 
				 org.jsoup.nodes.Document summary =
				  Jsoup.parse(executionItem.getTestItemSummary().getContent());
				  FopSupport.appendTableRow(summaryTableBody,
				  FopSupport.createBlock(doc, summaryBlockInfo, null, "Description"),
				  FopSupport.createBlock(doc, summaryBlockInfo, null, summary.body().text())); }
				  FopSupport.appendTableRow(summaryTableBody,
				  FopSupport.createBlock(doc, summaryBlockInfo, null, "Started"),
				  FopSupport.createBlock(doc, summaryBlockInfo, null,
				  startTimeFormat.format(new Date(executionItem.getStartedUtc()))));
				  FopSupport.appendTableRow(summaryTableBody,
				  FopSupport.createBlock(doc, summaryBlockInfo, null, "Ended"),
				  FopSupport.createBlock(doc, summaryBlockInfo, null,
				  startTimeFormat.format(new Date(executionItem.getEndedUtc())))); 
				  // An end time of 0 means the item has not finished, shown as "---"; otherwise
				  // the difference of the end and start times is formatted as elapsed time.
				  FopSupport.appendTableRow(summaryTableBody, FopSupport.createBlock(doc,
				  summaryBlockInfo, null, "Duration (mm:ss)"), FopSupport.createBlock(doc,
				  summaryBlockInfo, null, (executionItem.getEndedUtc() == 0) ? "---" :
				  DateSupport.formatElapsedTime((executionItem.getEndedUtc() -
				  executionItem.getStartedUtc()), false)));
				 
				// The outcome row reuses getOutcomeInfo, giving the same text and icon as the test
				// case summary section.
				OutcomeInfo outcomeInfo = getOutcomeInfo(doc, executionItem);
				FopSupport.appendTableRow(summaryTableBody,
						FopSupport.createBlock(testItemDetailBlock.getOwnerDocument(), summaryBlockInfo,
								null, "Outcome"),
						FopSupport.createBlock(testItemDetailBlock.getOwnerDocument(), summaryBlockInfo,
								new FopSupport.ImageInfo(outcomeInfo.outcomeImageSource, outcomeInfo.outcomeImageSize,
										outcomeInfo.outcomeImageSize).displayAlign("middle"),
								outcomeInfo.outcomeText));
			}

		} else if (!executionItem.isHidden()) {
			// With step times on, each step becomes a two-column row: the title and icon take 60%,
			// and the start time and offset at 6pt with a timer icon take the right-aligned 40%.
			if (testCaseReportingOptions.isIncludeTestStepTime()) {
				// Keeps the step's title line on the same page as whatever follows it in the
				// block.
				testItemDetailBlock.setAttribute("keep-with-next", "100");
				String title = null;
				// In every branch the item's own title wins over the test item's tree title; the
				// fallback below also covers items with no test item or no parent, where the title
				// can stay null.
				if (executionItem.getTestItem() != null && executionItem.getParent() != null) {
					if (executionItem.getParent().getIterationIndex() >= 0) {
						title = (executionItem.getTitle() != null) ? executionItem.getTitle()
								: executionItem.getTestItem().getTreeTitle();
					} else if ("substeps".equals(executionItem.getParent().getTestClauseName())) {
						title = (executionItem.getTitle() != null) ? executionItem.getTitle()
								: executionItem.getTestItem().getTreeTitle();
					}
				}
				if (title == null) {
					title = (executionItem.getTitle() != null) ? executionItem.getTitle()
							: (executionItem.getTestItem() != null ? executionItem.getTestItem().getTreeTitle() : null);
				}
				Element testItemExecutionTimeTable = FopSupport.appendTable(testItemDetailBlock);
				FopSupport.appendTableColumns(testItemExecutionTimeTable, "60%", "40%");
				Element testItemExecutionTimeTableBody = FopSupport.appendTableBody(testItemExecutionTimeTable, "0",
						"0");
				// Built fresh for each step and holds only the time of day, because the offset in
				// parentheses supplies the position in the run.
				DateFormat testItemStartTimeFormat = new SimpleDateFormat("HH:mm:ss");
				String testItemExecutionTime = null;
				String timerImagePath = "icons/itemtypes/timer_16x16.gif";
				// Executed steps show their clock time followed by the offset from the run start
				// in parentheses. Example: a step starting 90 seconds after testCaseStartTime gets
				// an elapsed time of 90000 ms appended. Steps that did not run show "---".
				if (executionItem.getExecutionStatus() == IExecutionItem.ExecutionStatus.Executed) {
					testItemExecutionTime = testItemStartTimeFormat.format(new Date(executionItem.getStartedUtc()));
					// The test time relative to the overall Test Case
					// execution time.
					testItemExecutionTime += "(" + DateSupport
							.formatElapsedTime((executionItem.getStartedUtc() - testCaseStartTime), false) + ")";
				} else {
					// not executed, so there is no timing to show.
					testItemExecutionTime = "---";
				}
				Document doc = testItemExecutionTimeTableBody.getOwnerDocument();
				Element titleBlock = FopSupport
						.createBlock(doc,
								new FopSupport.BlockInfo(
										new FopSupport.AlignInfo(FopSupport.AlignInfo.VerticalAlign.center),
										new FopSupport.FontInfo("9pt")),
								new FopSupport.ImageInfo(imagePaths), title);
				Element testItemExecutionTimeBlock = FopSupport.createBlock(doc,
						new FopSupport.BlockInfo(
								new FopSupport.AlignInfo(FopSupport.AlignInfo.HorizontalAlign.end,
										FopSupport.AlignInfo.VerticalAlign.center),
								new FopSupport.FontInfo("6pt")),
						new FopSupport.ImageInfo(timerImagePath).displayAlign("middle"), testItemExecutionTime, null,
						null);
				FopSupport.appendTableRow(testItemExecutionTimeTableBody, titleBlock, testItemExecutionTimeBlock);
				// Children of a timed step line nest 5mm deeper inside this block.
				childIndentMm = 5;
			} else {

				// Without step times the title is a single 9pt line with the item icon, and
				// children are again indented 5mm.
				testItemDetailBlock.setAttribute("keep-with-next", "100");

				String title = (executionItem.getTitle() != null) ? executionItem.getTitle()
						: executionItem.getTestItem() != null ? executionItem.getTestItem().getTreeTitle() : null;
				FopSupport.appendBlock(testItemDetailBlock,
						new FopSupport.BlockInfo(new FopSupport.AlignInfo(FopSupport.AlignInfo.VerticalAlign.center),
								new FopSupport.FontInfo("9pt")),
						new FopSupport.ImageInfo(imagePaths), title);

				childIndentMm = 5;
			}
		}

		// Screenshots appear only when there are artifacts and at least one screenshot option is
		// set; when both options are set, the full-size layout is used.
		if (!CollectionSupport.isNullOrEmpty(artifactsFiles)) {
			if (testCaseReportingOptions.isIncludeScreenshotThumbnail()
					|| testCaseReportingOptions.isIncludeFullScreenShot()) {
				InputStream is;
				// Zeroed before use, so the widths below are always taken from the 180mm base: 180
				// - 0 - 5 = 175mm for full images and 175 / 2 = 87mm (integer division) for
				// thumbnails.
				totalIndentMm = 0;
				Element table = FopSupport.appendTable(testItemDetailBlock, "0mm", null);
				Element tableBody = FopSupport.appendTableBody(table);
				List<FopSupport.CellInfo> imageCells = new ArrayList<>();
				List<FopSupport.CellInfo> captionCells = new ArrayList<>();

				double imgHeight;
				double imgWidth;
				IImage img;
				// Only screenshots are drawn; other artifact types in the list are passed over.
				for (ITestArtifactFile testArtifact : artifactsFiles) {
					if (testArtifact.getTestArtifactType() != TestArtifactType.ScreenShot) {
						continue;
					}
					img = null;
					is = null;
					// The size comes from the resource provider's image if it returns one,
					// otherwise from ImageIO. Any exception prints a stack trace and skips this
					// screenshot, and the finally block still disposes the image and closes the
					// stream before the continue takes effect.
					try {
						// The same relative path is used in the "artifact:" URL below, so the
						// renderer reads the file that was measured here.
						File artifactFile = new File(testArtifactsPath, testArtifact.getArtifactsRelativePath());
						is = new FileInputStream(artifactFile);
						img = runtimeConfiguration.getResourceUrlProvider().getImage(is);
						if (img != null) {
							imgWidth = img.getWidthPx();
							imgHeight = img.getHeightPx();
						} else {
							BufferedImage image = ImageIO.read(artifactFile);
							imgWidth = image.getWidth();
							imgHeight = image.getHeight();
						}
					} catch (Exception e) {
						// We never want to fail just because of an image
						// failure...
						e.printStackTrace();
						// skip this screenshot and continue.
						continue;
					} finally {
						if (img != null) {
							img.dispose();
						}
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
							}
						}
					}

					if (testCaseReportingOptions.isIncludeFullScreenShot()) {
						// The width is fixed at 175mm and the height follows the pixel ratio
						// alone: a 1920x1080 screenshot gets 175mm by 108mm. Each image gets its
						// own row, followed by a caption row.
						double screenShootWidth = 180 - totalIndentMm - 5;
						double screenShootHeight = PIXEL_TO_SCREEN_HEIGHT_RATIO * imgHeight;

						Element fullImage = FopSupport.createBlock(testItemDetailBlock.getOwnerDocument(),
								new FopSupport.BlockInfo(
										new FopSupport.AlignInfo(FopSupport.AlignInfo.HorizontalAlign.center))
												.marginInfo(new FopSupport.InsetInfo("2mm", null)),
								new FopSupport.ImageInfo("artifact:"
										+ testArtifact.getArtifactsRelativePath(), (int) screenShootWidth + "mm",
										(int) screenShootHeight + "mm"),
								null);
						FopSupport.appendTableRow(tableBody, new FopSupport.CellInfo(fullImage, "center")
								.padding(new FopSupport.InsetInfo("2mm", null)));

						Element fullImagecaption = FopSupport.createBlock(testItemDetailBlock.getOwnerDocument(),
								new FopSupport.BlockInfo(
										new FopSupport.AlignInfo(FopSupport.AlignInfo.HorizontalAlign.center),
										new FopSupport.FontInfo("6pt")),
								null, testArtifact.getTitle());
						FopSupport.appendTableRow(tableBody, new FopSupport.CellInfo(fullImagecaption, "center"));
					} else if (testCaseReportingOptions.isIncludeScreenshotThumbnail()) {
						// Scale to half the available width, limiting the height
						// to 80mm while keeping the aspect ratio.
						double maxWidth = (180 - totalIndentMm - 5) / 2;
						double maxHeight = 80;
						double widthMm = maxWidth;
						double heightMm = widthMm * (imgHeight / imgWidth);
						if (heightMm > maxHeight) {
							widthMm = maxHeight * (imgWidth / imgHeight);
							heightMm = maxHeight;
						}

						Element image = FopSupport.createBlock(testItemDetailBlock.getOwnerDocument(),
								new FopSupport.BlockInfo(
										new FopSupport.AlignInfo(FopSupport.AlignInfo.HorizontalAlign.center))
												.marginInfo(new FopSupport.InsetInfo("2mm", null)),
								new FopSupport.ImageInfo("artifact:"
										+ testArtifact.getArtifactsRelativePath(), (int) widthMm + "mm",
										(int) heightMm + "mm"),
								null);
						// Thumbnails and captions are only collected here; they are added after
						// the loop, so all thumbnails of an item sit side by side in one row with
						// their captions in the row below.
						imageCells.add(new FopSupport.CellInfo(image, "center")
								.padding(new FopSupport.InsetInfo("2mm", null)));

						Element caption = FopSupport.createBlock(testItemDetailBlock.getOwnerDocument(),
								new FopSupport.BlockInfo(
										new FopSupport.AlignInfo(FopSupport.AlignInfo.HorizontalAlign.center),
										new FopSupport.FontInfo("6pt")),
								null, testArtifact.getTitle());
						captionCells.add(new FopSupport.CellInfo(caption, "center"));
					}

				}
				if (!testCaseReportingOptions.isIncludeFullScreenShot()
						&& testCaseReportingOptions.isIncludeScreenshotThumbnail()) {
					FopSupport.appendTableRow(tableBody,
							imageCells.toArray(new FopSupport.CellInfo[imageCells.size()]));
					FopSupport.appendTableRow(tableBody,
							captionCells.toArray(new FopSupport.CellInfo[captionCells.size()]));
				}
			}
		}

		// Append the log entries written before any child item, and a BDD step's entries, which
		// may come from its subtree alone
		if (executionItem.getLogEntries() != null || (executionItem.isApiCall() && isBddStep(executionItem.getTestApiId()))) {
			// Passing null selects the entries logged before the first child. A BDD step enters
			// even with no entries of its own, because in BDD mode its failures are gathered from
			// its subtree.
			appendTestLogEntries(executionItem, null, testItemDetailBlock, childIndentMm,
					testCaseReportingOptions);
		}
		return childIndentMm;
	}

	// Appends the entries of executionItem that belong at one position among its children; null
	// means before any child. Progress messages are never shown. In BDD mode a BDD step replaces
	// its own entries with every failure found in its subtree and emits them only in the
	// before-children call, so they are not repeated after each child. Other items emit an entry
	// when its logged-after child is the same object as loggedAfterChildItem.
	private void appendTestLogEntries(IExecutionItem executionItem, IExecutionItem loggedAfterChildItem,
			Element testItemDetailBlock, int indentMm, TestCaseReportingOptions testCaseReportingOptions) {
		List<IExecutionItemLogEntry> logEntries = executionItem.getLogEntries();
		// Only API calls are checked for the BDD namespace here; clauses and test cases never take
		// the BDD path.
		boolean isBddStep = executionItem.isApiCall() ? isBddStep(executionItem.getTestApiId()) : false;
		if (isBddStep && testCaseReportingOptions.isIncludeBdd()) {
			logEntries = TestRunnerSupport.findAllFailures(executionItem);
		}

		if (CollectionSupport.isNullOrEmpty(logEntries)) {
			return;
		}
		for (IExecutionItemLogEntry logEntry : logEntries) {

			if (isBddStep ? loggedAfterChildItem == null
					: logEntry.getLoggedAfterChildItem() == loggedAfterChildItem) {
				if (logEntry.getMessageType() != IExecutionItemLogEntry.MessageType.Progress) {
					// The project, when present, resolves logged link targets in
					// getLogEntryElement; items with no test item keep the raw href.
					ITestProject testProject = (executionItem.getTestItem() == null) ? null
							: executionItem.getTestItem().getTestProject();
					// The BDD flag doubles as the bypass flag, so in BDD mode entries from non-BDD
					// items come back null and are dropped.
					Element elem = getLogEntryElement(testProject, testItemDetailBlock.getOwnerDocument(), logEntry,
							testCaseReportingOptions, isBddStep);
					if (elem != null) {
						FopSupport.setIndentMm(elem, indentMm);
						testItemDetailBlock.appendChild(elem);
					}
				}
			}
		}

	}

	/**
	 * Creates an element for the given LogEntry.
	 * 
	 * @param testProject
	 * @param ownerDocument
	 * @param testCaseReportingOptions
	 * @return
	 */
	private Element getLogEntryElement(ITestProject testProject, Document ownerDocument, IExecutionItemLogEntry logEntry,
			TestCaseReportingOptions testCaseReportingOptions, boolean ignoreBddCheck) {
		// Turns one log entry into a 7pt block, or returns null when the options filter it out.
		// Basic output is on when any of the basic, detail or diagnostic options is set, details
		// when detail or diagnostic is set, and trace only with diagnostic. Errors and warnings,
		// by log level or execution state, pass through includeLogsBasedOnLevel and are red or
		// orange. Summary entries are always shown. Levels matched by no branch are shown with no
		// icon. Assertion message types replace the icon but keep the colour.
		String imageResource = null;
		String colour = null;
		boolean includeBasic = (testCaseReportingOptions.isIncludeBasicLogs()
				|| testCaseReportingOptions.isIncludeDiagnosticTrace() || testCaseReportingOptions.isIncludeDetailLogs())
						? true
						: false;
		boolean includeDetails = (testCaseReportingOptions.isIncludeDiagnosticTrace()
				|| testCaseReportingOptions.isIncludeDetailLogs()) ? true : false;
		boolean includeTrace = (testCaseReportingOptions.isIncludeDiagnosticTrace());
		TestExecutionState testExecutionState = logEntry.getTestExecutionState();
		TestExecutionLoggingLevel testExecutionLevel = logEntry.getTestExecutionLoggingLevel();
		// In BDD mode, entries are shown only when the caller passes the bypass flag; this is how
		// BDD reports drop ordinary step logs.
		if (!ignoreBddCheck) {
			if (testCaseReportingOptions.isIncludeBdd()) {
				return null;
			}
		}
		if ((logEntry.getLogLevel() == IExecutionItemLogEntry.LogLevel.Error)
				|| TestExecutionState.ERROR.equals(testExecutionState)) {
			if (!includeLogsBasedOnLevel(testCaseReportingOptions, testExecutionLevel)) {
				return null;
			}
			imageResource = "images/icons/status/Icon-Failed.png";

			colour = "red";

		} else if ((logEntry.getLogLevel() == IExecutionItemLogEntry.LogLevel.Warning)
				|| TestExecutionState.WARNING.equals(testExecutionState)) {
			if (!includeLogsBasedOnLevel(testCaseReportingOptions, testExecutionLevel)) {
				return null;
			}
			imageResource = "images/icons/itemtypes/Icon-HasWarnings.png";
			colour = "orange";

		} else if (logEntry.getLogLevel() == IExecutionItemLogEntry.LogLevel.Summary) {
			imageResource = "icons/itemtypes/summary_16x16.gif";
		} else if (logEntry.getLogLevel() == IExecutionItemLogEntry.LogLevel.Trace) {
			if (!includeTrace) {
				return null;
			}
		} else if ((logEntry.getLogLevel() == IExecutionItemLogEntry.LogLevel.Info)
				|| TestExecutionLoggingLevel.BASIC.equals(testExecutionLevel)) {
			if (!includeBasic) {
				return null;
			}
			imageResource = "icons/itemtypes/info_16x16.gif";

		} else if (logEntry.getLogLevel() == IExecutionItemLogEntry.LogLevel.Debug) {
			if (!includeDetails) {
				return null;
			}
			imageResource = "icons/itemtypes/debug_16x16.gif";
		}

		if (logEntry.getMessageType() == IExecutionItemLogEntry.MessageType.AssertionSuccessful) {
			imageResource = "icons/itemtypes/assertion_ok_16x16.gif";
		} else if (logEntry.getMessageType() == IExecutionItemLogEntry.MessageType.AssertionFailed) {
			imageResource = "icons/itemtypes/assertion_failed_16x16.gif";
		}

		FopSupport.ImageInfo imageInfo = null;
		if (imageResource != null) {
			imageInfo = new FopSupport.ImageInfo(imageResource);
		}
		Matcher matcher = null;
		if (logEntry.getMessage() != null) {
			matcher = LINK_PATTERN.matcher(logEntry.getMessage());
		}
		Element result = null;
		// The matcher is null only for a null message, which is written as a block with no text.
		if (matcher == null) {

			result = FopSupport.createBlock(ownerDocument,
					new FopSupport.BlockInfo(new FopSupport.AlignInfo(FopSupport.AlignInfo.VerticalAlign.middle),
							new FopSupport.FontInfo("7pt", colour)).marginInfo(
									new FopSupport.InsetInfo(null, "0.2cm",
											null, null)),
					imageInfo, logEntry.getMessage());
		} else {
			// Each find() runs to the end of a line, because the trailing group is greedy and "."
			// stops at line breaks; group 4 carries the text after the anchor, and lastEnd then
			// points past that line.
			int lastEnd = 0;
			while (matcher.find()) {
				// Text skipped between the previous match and this one is kept, followed by the
				// text before the anchor, so no part of the message is lost.
				String leadingText = logEntry.getMessage().substring(lastEnd, matcher.start()) + matcher.group(1);
				if (result == null) {
					result = FopSupport.createBlock(ownerDocument,
							new FopSupport.BlockInfo(
									new FopSupport.AlignInfo(FopSupport.AlignInfo.VerticalAlign.middle),
									new FopSupport.FontInfo("7pt", colour)).marginInfo(
											new FopSupport.InsetInfo(null, "0.2cm",
													null, null)),
							imageInfo, leadingText);

				} else {
					result.appendChild(ownerDocument.createTextNode(leadingText));
				}
				// With a project, the href is passed through resolveLoggedUrl to turn a logged
				// reference into a link; otherwise group 2 is used unchanged.
				String linkHref = (testProject == null) ? matcher.group(2)
						: testProject.resolveLoggedUrl(matcher.group(2), true);
				FopSupport.appendLink(result, true, linkHref, matcher.group(3));
				result.appendChild(ownerDocument.createTextNode(matcher.group(4)));
				lastEnd = matcher.end();
			}
			// Anything after the last match, such as later lines without an anchor, is appended as
			// plain text.
			if (result != null) {
				result.appendChild(ownerDocument.createTextNode(logEntry.getMessage().substring(lastEnd)));
			}
		}
		// When nothing matched, result is still null, and the entry becomes a plain block in the
		// same style as a null message.
		if (result == null) {
			result = FopSupport.createBlock(ownerDocument,
					new FopSupport.BlockInfo(new FopSupport.AlignInfo(FopSupport.AlignInfo.VerticalAlign.middle),
							new FopSupport.FontInfo("7pt", colour)).marginInfo(
									new FopSupport.InsetInfo(null, "0.2cm",
											null, null)),
					imageInfo, logEntry.getMessage());
		}
		return result;
	}

	/**
	 * Creates a one-off, summary section of the report detailing the test run
	 * start, end and duration.
	 *
	 * @param testRunRootExecutionitem
	 * @param flow
	 */
	private void createRunDetails(IExecutionItem testRunRootExecutionitem, Element flow) {
		// Three rows: start, end and duration. An end time of 0 means the run is still going,
		// shown as "<still running>" and "---".
		Element runDetailsBlock = FopSupport.appendBlock(flow, null);
		FopSupport.appendBlockH2(runDetailsBlock, null, "Test Run Overview");

		Element runDetailsTable = FopSupport.appendTable(runDetailsBlock);
		// c1 width,c2 width
		FopSupport.appendTableColumns(runDetailsTable, "25%", "75%");

		Element runDetailsTableBody = FopSupport.appendTableBody(runDetailsTable);

		Document doc = runDetailsTableBody.getOwnerDocument();

		// Started
		FopSupport.appendTableRow(runDetailsTableBody, FopSupport.createBlock(doc, "Started"), FopSupport.createBlock(doc,
				startTimeFormat.format(new Date(testRunRootExecutionitem.getStartedUtc()))));
		// Ended
		FopSupport.appendTableRow(runDetailsTableBody, FopSupport.createBlock(doc, "Ended"),
				FopSupport.createBlock(doc,
						(testRunRootExecutionitem.getEndedUtc() == 0) ? "<still running>"
								: startTimeFormat.format(new Date(testRunRootExecutionitem.getEndedUtc()))));
		// Duration
		FopSupport.appendTableRow(runDetailsTableBody, FopSupport.createBlock(doc, "Duration (mm:ss)"),
				FopSupport.createBlock(doc, (testRunRootExecutionitem.getEndedUtc() == 0) ? "---"
						: DateSupport.formatElapsedTime(
								(testRunRootExecutionitem.getEndedUtc() - testRunRootExecutionitem.getStartedUtc()),
								false)));

	}

	/**
	 * Creates a test run summary section, containing pass/fail stats with a piechart
	 * to visualise.
	 *
	 * @param testRunRootExecutionitem
	 * @param flow
	 * @param imageMap
	 */
	private void createRunSummary(IExecutionItem testRunRootExecutionitem, Element flow, Map<String, byte[]> imageMap) {
		// A 40/60 outer table with the passed, failed and skipped counts on the left and a pie
		// chart on the right. The chart is drawn at 600x250 pixels and placed in a 12cm by 5cm
		// box. Its bytes are stored in imageMap under the same "image:" string used as the image
		// source, which is how toPdf finds them.
		Document doc = flow.getOwnerDocument();
		Element runSummaryBlock = FopSupport.appendBlock(flow, null);
		FopSupport.appendBlockH2(runSummaryBlock, null, "Test Results Summary");
		Element runSummaryOuterTable = FopSupport.appendTable(runSummaryBlock);
		// c1 width & c2 width
		FopSupport.appendTableColumns(runSummaryOuterTable, "40%", "60%");
		Element runSummaryOuterTableBody = FopSupport.appendTableBody(runSummaryOuterTable);

		Element runSummaryStatsTable = FopSupport.createTable(doc);
		// c1 and c2 width
		FopSupport.appendTableColumns(runSummaryStatsTable, "60%", "40%");
		Element runSummaryStatsTableBody = FopSupport.appendTableBody(runSummaryStatsTable);
		FopSupport.appendTableRow(runSummaryStatsTableBody, FopSupport.createBlock(doc, "Passed"),
				FopSupport.createBlock(doc, Integer.toString(testRunRootExecutionitem.getSuccessfulCount())));
		FopSupport.appendTableRow(runSummaryStatsTableBody, FopSupport.createBlock(doc, "Failed"),
				FopSupport.createBlock(doc, Integer.toString(testRunRootExecutionitem.getFailureCount())));
		FopSupport.appendTableRow(runSummaryStatsTableBody, FopSupport.createBlock(doc, "Skipped"),
				FopSupport.createBlock(doc, Integer.toString(testRunRootExecutionitem.getSkippedCount())));

		String runSummaryChartUrlString = "image:runSummaryPieChart.png";
		// Width and Height
		Element runSummaryChartElement = FopSupport.createBlock(doc,
				new FopSupport.ImageInfo(runSummaryChartUrlString, "12cm", "5cm", null, "middle"), null);
		// Labels, colours and counts are matched by position: green for passed, red for failed and
		// yellow for skipped.
		byte[] runSummaryChartBytes = ChartSupport.createPieChart(600, 250,
				new String[] { "Passed", "Failed", "Skipped" },
				new Color[] { Color.green, Color.red, Color.yellow },
				new int[] { testRunRootExecutionitem.getSuccessfulCount(), testRunRootExecutionitem.getFailureCount(),
						testRunRootExecutionitem.getSkippedCount() });
		imageMap.put(runSummaryChartUrlString, runSummaryChartBytes);
		FopSupport.appendTableRow(runSummaryOuterTableBody, new FopSupport.CellInfo(runSummaryStatsTable, "center"),
				new FopSupport.CellInfo(runSummaryChartElement));
	}

	/**
	 * Creates test case outcome summary section, displaying the outcome of the
	 * test items of the run.
	 *
	 * @param testRunRootExecutionitem
	 * @param flow
	 * @param individualTestCaseReport
	 */
	private void createTestCaseSummary(IRuntimeConfiguration runtimeConfiguration,
			IExecutionItem testRunRootExecutionitem, Element flow, TestCaseReportingOptions testCaseReportingOptions,
			TagReportingOptions tagReportingOptions, boolean individualTestCaseReport) {
		// Writes the outcome table for the whole run or for one item, then the tag summaries into
		// the same block. The test plan walk-up here changes only this method's reference, so the
		// caller does its own walk; the original id is kept for filtering children.
		Element testCaseSummaryBlock = FopSupport.appendBlock(flow, null);
		FopSupport.appendBlockH2(testCaseSummaryBlock, null, "Test Case Summary");

		Element testCaseSummaryTable = FopSupport.appendTable(testCaseSummaryBlock);
		// c1 & c2 width
		FopSupport.appendTableColumns(testCaseSummaryTable, "85%", "15%");
		Element testCaseSummaryTableBody = FopSupport.appendTableBody(testCaseSummaryTable);
		String executionId = testRunRootExecutionitem.getId();
		// Same climb to the root item as in exportExecutionItem; it assumes a root ancestor exists
		// for a test plan.
		if (testRunRootExecutionitem.getTestItemClass().equals(TEST_PLAN_TEST_ITEM_CLASS)) {
			do {
				// This is test plan
				// now get root item from it.
				testRunRootExecutionitem = testRunRootExecutionitem.getParent();
			} while (!testRunRootExecutionitem.getId().equals(ROOT_ITEM));
		}
		// A full run lists every top-level child; an individual report starts from the single
		// (possibly walked-up) item, at indent 0 in both cases.
		if (!individualTestCaseReport) {
			for (IExecutionItem executionItem : testRunRootExecutionitem.getChildItems()) {
				appendTestItemSummary(executionItem, testCaseSummaryTableBody, 0, testCaseReportingOptions,
						executionId);
			}
		} else {
			appendTestItemSummary(testRunRootExecutionitem, testCaseSummaryTableBody, 0, testCaseReportingOptions,
					executionId);
		}
		// Tag tables are optional; a null options object skips them entirely.
		if (tagReportingOptions != null) {
			createTagSummaries(runtimeConfiguration, testRunRootExecutionitem, testCaseSummaryBlock,
					tagReportingOptions, executionId);
		}
	}

	/**
	 * Recursively appends a piece of the test case outcome summary for the given
	 * executionItem.
	 *
	 * @param executionItem
	 * @param testCaseSummaryTableBody
	 * @param indent
	 * @param testCaseReportingOptions
	 */
	private void appendTestItemSummary(IExecutionItem executionItem, Element testCaseSummaryTableBody, int indent,
			TestCaseReportingOptions testCaseReportingOptions, String executionId) {
		// Recursively adds one row per item: a title linked to the item's detail block, and its
		// outcome. Rows for failures and summary log entries span the table below it. The method
		// recurses only into looping test cases and items that are not test cases, 5mm deeper each
		// level, so the steps of an ordinary test case never appear in this table.
		Document doc = testCaseSummaryTableBody.getOwnerDocument();
		IExecutionItem firstChild = CollectionSupport.first(executionItem.getChildItems());
		boolean isLoopingTestCase = executionItem.isTestCase() && firstChild != null && firstChild.isTestCase();
		// write out the title and (if failed) the result
		String titleImageSrc = null;
		String titleImageSize = null;
		if (isLoopingTestCase) {
			titleImageSrc = "images/icons/itemtypes/Icon-TestCase.png";
			titleImageSize = "0.35cm";
		} else if (executionItem.isTestPlan()) {
			titleImageSrc = "images/icons/itemtypes/Icon-TestPlan.png";
			titleImageSize = "0.35cm";
		} else if (executionItem.isTestPlanFolder()) {
			titleImageSrc = "images/icons/itemtypes/Icon-TestPlanFolder.png";
			titleImageSize = "0.35cm";
		} else if (executionItem.isTestCase()) {
			titleImageSrc = "images/icons/itemtypes/Icon-TestCase.png";
			titleImageSize = "0.35cm";
		} else if (executionItem.isITestPlanInstance()) {
			titleImageSrc = "images/icons/itemtypes/Icon-TestInstance.png";
			titleImageSize = "0.35cm";
		} else {
			titleImageSrc = "images/icons/itemtypes/Icon-Folder.png";
			titleImageSize = "0.4cm";
		}
		// Every title icon ends up 0.4cm, replacing the sizes chosen in the branches above.
		titleImageSize = "0.4cm";
		OutcomeInfo outcomeInfo = getOutcomeInfo(doc, executionItem);
		Element titleBlock = FopSupport.createBlock(doc, FopSupport.BI_CENTER_10PT,
				new FopSupport.ImageInfo(titleImageSrc, titleImageSize, titleImageSize).displayAlign("middle"),
				executionItem.getTitle(), null, new FopSupport.LinkInfo(executionItem.getId()));
		Element resultBlock = FopSupport.createBlock(doc, FopSupport.BI_CENTER_10PT,
				new FopSupport.ImageInfo(outcomeInfo.outcomeImageSource, outcomeInfo.outcomeImageSize,
						outcomeInfo.outcomeImageSize).displayAlign("middle"),
				outcomeInfo.outcomeText);
		// With the path hierarchy, every item is shown and indented by depth. Without it, no
		// indent is applied and rows for test folders are left out, while their children are still
		// visited and listed flat.
		if (testCaseReportingOptions.isIncludeTestCasePathHierarchy()) {
			FopSupport.setIndentMm(titleBlock, indent);
			FopSupport.appendTableRow(testCaseSummaryTableBody, titleBlock, resultBlock);
		} else {
			if (!executionItem.getTestItemClass().equals(ITestFolder.class.getSimpleName())) {
				FopSupport.appendTableRow(testCaseSummaryTableBody, titleBlock, resultBlock);
			}
		}
		ITestProject testProject = (executionItem.getTestItem() == null) ? null
				: executionItem.getTestItem().getTestProject();
		// Failure rows pass the bypass flag, so they appear even in BDD mode, but they are still
		// filtered by log level. Either every failure or just the first failure is shown,
		// depending on the option.
		if (testCaseReportingOptions.isIncludeAllFailuresInSummary()) {
			if (!CollectionSupport.isNullOrEmpty(outcomeInfo.allFailureLogEntries)) {
				for (IExecutionItemLogEntry logEntry : outcomeInfo.allFailureLogEntries) {
					Element elem = getLogEntryElement(testProject, testCaseSummaryTableBody.getOwnerDocument(),
							logEntry, testCaseReportingOptions, true);
					if (elem != null) {
						FopSupport.appendTableRow(testCaseSummaryTableBody, new FopSupport.CellInfo(elem, 2));
					}
				}
			}
		} else {
			if (outcomeInfo.firstFailureLogEntry != null) {
				Element elem = getLogEntryElement(testProject, testCaseSummaryTableBody.getOwnerDocument(),
						outcomeInfo.firstFailureLogEntry, testCaseReportingOptions, true);
				if (elem != null) {
					FopSupport.appendTableRow(testCaseSummaryTableBody, new FopSupport.CellInfo(elem, 2));
				}
			}
		}

		// Summary entries exist only for test cases; they pass no bypass flag, so BDD mode hides
		// them.
		if (outcomeInfo.summaryLogEntries != null
				&& testCaseReportingOptions.isIncludeSummaryLogItemsInSummarySection()) {
			for (IExecutionItemLogEntry summaryLogEntry : outcomeInfo.summaryLogEntries) {
				Element elem = getLogEntryElement(testProject, testCaseSummaryTableBody.getOwnerDocument(),
						summaryLogEntry, testCaseReportingOptions, false);
				if (elem != null) {
					FopSupport.appendTableRow(testCaseSummaryTableBody, new FopSupport.CellInfo(elem, 2));
				}
			}
		}

		// An ordinary test case stops the recursion here; folders, plans and looping test cases
		// continue into their children through the same plan filter used for details.
		if (executionItem.getChildItems() != null && (isLoopingTestCase || !executionItem.isTestCase())) {
			for (IExecutionItem childItem : executionItem.getChildItems()) {
				if (isTestPlanExecutionItem(executionId, childItem)) {
					appendTestItemSummary(childItem, testCaseSummaryTableBody, indent + 5, testCaseReportingOptions,
							executionId);
				} else if (isTestCaseExecutionItem(executionId, childItem)) {
					appendTestItemSummary(childItem, testCaseSummaryTableBody, indent + 5, testCaseReportingOptions,
							executionId);
				}
			}
		}
	}

	/**
	 * Creates the sections for each tag type to be included inthe Test Run Summary.
	 * 
	 * @param runtimeConfiguration
	 * @param testRunRootExecutionitem
	 * @param flow
	 * @param tagReportingOptions
	 */
	private void createTagSummaries(IRuntimeConfiguration runtimeConfiguration,
			IExecutionItem testRunRootExecutionitem, Element flow, TagReportingOptions tagReportingOptions,
			String executionId) {

		// One section per tag type, in the order of the option's list; nothing is written unless
		// tags are included and at least one type is listed.
		if (tagReportingOptions.isIncludeTags()) {
			if (!CollectionSupport.isNullOrEmpty(tagReportingOptions.getIncludeTagTypes())) {
				for (ITagType tagType : tagReportingOptions.getIncludeTagTypes()) {
					createTagSummary(runtimeConfiguration, testRunRootExecutionitem, flow, tagReportingOptions, tagType,
							executionId);
				}
			}
		}
	}

	/**
	 * Creates the Tag sections for the given TagType.
	 *
	 * @param testRunRootExecutionitem
	 * @param flow
	 * @param tagReportingOptions
	 * @param tagType
	 */
	private void createTagSummary(IRuntimeConfiguration runtimeConfiguration,
			IExecutionItem testRunRootExecutionitem, Element flow, TagReportingOptions tagReportingOptions,
			ITagType tagType, String executionId) {

		// One section per tag type, headed by its title or, when that is empty, its name. Every
		// analysis of the type shares one table. The body returned by the first recursive call is
		// passed to each later call, so columns and the header row are built once. When the tree
		// yields no analyses, a "No details found." line is written instead.
		Element tagSummaryBlock = FopSupport.appendBlock(flow, null);

		tagSummaryBlock.setAttribute("keep-together", "100");
		FopSupport.appendBlockH2(tagSummaryBlock, null,
				StringSupport.firstNotNullOrEmpty(tagType.getTitle(), tagType.getName()) + " Summary");

		// The configured tag class comes from the resource URL provider, used here as the test
		// project; its analyser drives both the collection below and the table layout.
		ConfiguredTagClass tagClass = (ConfiguredTagClass) ((ITestProject) runtimeConfiguration
				.getResourceUrlProvider()).getConfiguredTagClass(tagType.getTagClass());

		List<TagAnalysis> tagAnalyses = new ArrayList<>();
		analyseTagType(testRunRootExecutionitem, tagReportingOptions, tagType, tagClass.getAnalyser(), tagAnalyses,
				executionId);
		if (tagAnalyses.isEmpty()) {
			FopSupport.appendBlock(tagSummaryBlock, "No details found.");
		} else {
			Element tagSummaryTable = FopSupport.appendTable(tagSummaryBlock);
			int index = 0;
			Element tagSummaryTableBody = null;
			for (TagAnalysis tagAnalysis : tagAnalyses) {
				tagSummaryTableBody = createTagSummary(tagClass, tagAnalysis, null, flow, tagSummaryTable,
						tagSummaryTableBody, tagReportingOptions, 0, index);
				index++;
			}
		}
	}

	/**
	 * Creates the table for the given TagType and its TagAnalysis.
	 * 
	 * @param tagClass
	 * @param tagAnalysis
	 * @param tagAnalysisItem
	 * @param flow
	 * @param tagSummaryTable
	 * @param tagSummaryTableBody can be null, in which case it is created by this function and returned
	 * @param tagReportingOptions
	 * @param indentMm
	 * @param index
	 * @return
	 */
	private Element createTagSummary(ConfiguredTagClass tagClass, TagAnalysis tagAnalysis, TagAnalysisItem tagAnalysisItem, Element flow,
			Element tagSummaryTable, Element tagSummaryTableBody, TagReportingOptions tagReportingOptions, int indentMm, int index) {

		// Writes the row for one analysis or one analysis item, then recurses into its children.
		// When the body is still null, it first sizes the columns and adds the header row. Null
		// columns from the analyser add nothing and return the body unchanged.
		ITagTypeAnalyser analyser = (tagClass != null && tagClass.getAnalyser() != null) ? tagClass.getAnalyser() : defaultAnalyser;
	
		List<TagTypeAnalyserColumn> columns = analyser.getColumns(tagAnalysis, tagAnalysisItem);
		if (columns == null) {
			return tagSummaryTableBody;
		}
	
		if (tagSummaryTableBody==null) {
			// Does the analyser define widths for each column?
			// expected default total is 175.
			int usedWidth = 0;
			float totalWeighting = 0;
			int[] widths = new int[(columns==null) ? 1 : columns.size()];
			if (columns != null) {
				int c = 0;
				for (TagTypeAnalyserColumn col : columns) {
					usedWidth += col.getWidthMm();
					widths[c] = col.getWidthMm();
					totalWeighting += col.getWeighting();
					c++;
				}
			}
			// Spread any unclaimed width by the weighting
			// formulas are a bit crude, we might not get to 175 exactly 
			int leftOverWidth = 175 - usedWidth;
			String[] widthStrings = new String[widths.length];
			if (columns != null) {
				int c = 0;
				for (TagTypeAnalyserColumn col : columns) {
					if (col.getWeighting() > 0 && leftOverWidth > 0) {
						widths[c] += (leftOverWidth * col.getWeighting())/totalWeighting;
					}
					widthStrings[c] = widths[c] + "mm";
					c++;
				}
			}
			FopSupport.appendTableColumns(tagSummaryTable, widthStrings);
			tagSummaryTableBody = FopSupport.appendTableBody(tagSummaryTable);
			
			// Header cells use the column titles; only the first cell carries the indent.
			List<Element> headerBlocks = new ArrayList<>();
			boolean first = true;
			for (TagTypeAnalyserColumn column : columns) {
				Element columnBlock = FopSupport.createBlock(flow.getOwnerDocument(), FopSupport.BI_CENTER_10PT, null, column.getTitle());
				if (first) {
					FopSupport.setIndentMm(columnBlock, indentMm);
					first = false;
				}
				headerBlocks.add(columnBlock);
			}
			FopSupport.appendTableRow(tagSummaryTableBody, headerBlocks.toArray(new Element[headerBlocks.size()]));
		}
		
		List<Element> dataBlocks = new ArrayList<>();
		boolean first = true;
		// Each cell takes its text, optional 4mm icon and optional link from the analyser; only
		// the first cell is indented, so depth shows in the first column.
		for (TagTypeAnalyserColumn column : columns) {
			String formattedValue = analyser.getFormattedValue(tagAnalysis, tagAnalysisItem, column);
			String imagePath = analyser.getImagePath(tagClass.getIcon(), tagAnalysis, tagAnalysisItem, column);
			FopSupport.ImageInfo imageInfo = null;
			if (imagePath != null) {
				imageInfo = new FopSupport.ImageInfo(imagePath, "4mm", "4mm").displayAlign("middle");
			}
			String link = analyser.getLink(tagAnalysis, tagAnalysisItem, column);
			FopSupport.LinkInfo linkInfo = null;
			if (link != null) {
				linkInfo = new FopSupport.LinkInfo(link);
			}
			Element columnBlock = FopSupport.createBlock(flow.getOwnerDocument(), FopSupport.BI_CENTER_10PT, imageInfo, formattedValue, null, linkInfo);
			if (first) {
				FopSupport.setIndentMm(columnBlock, indentMm);
				first = false;
			}
			dataBlocks.add(columnBlock);
		}
		
		FopSupport.appendTableRow(tagSummaryTableBody, dataBlocks.toArray(new Element[dataBlocks.size()]));

		// The top-level call (item null) goes on to the analysis's items and nested calls go on to
		// sub-items, each level 5mm deeper: analysis row 0mm, items 5mm, sub-items 10mm.
		List<TagAnalysisItem> children = (tagAnalysisItem != null) ? tagAnalysisItem.getSubItems() : tagAnalysis.getItems();
		if (children != null) {
			int i = 0;
			for (TagAnalysisItem item : children) {
				tagSummaryTableBody = createTagSummary(tagClass, tagAnalysis, item, flow, tagSummaryTable, tagSummaryTableBody,  
						tagReportingOptions, indentMm + 5, i);
				i++;
			}
		}
		
		return tagSummaryTableBody;
	}

	/**
	 * Performs the statistics analysis for each observation of a given TagType.
	 *
	 * @param executionItem The Item to investigate
	 * @param tagReportingOptions
	 * @param tagType
	 * @param analyser
	 * @param tagAnalyses
	 * @param executionId
	 */
	private void analyseTagType(IExecutionItem executionItem,
			TagReportingOptions tagReportingOptions, ITagType tagType, ITagTypeAnalyser analyser,
			List<TagAnalysis> tagAnalyses, String executionId) {

		// Walks the execution tree depth-first with the same plan filter as the report. For each
		// reference on an item to this tag type whose tag exists, it finds the analysis for that
		// tag object (compared with ==) or appends a new one, so analyses keep first-seen order.
		// The analyser then adds the item to it. Unknown tag names are ignored. An item that
		// references the same tag twice is analysed twice into the same analysis.
		analyser = (analyser == null) ? defaultAnalyser : analyser;
	
		if (executionItem.getTestItem() instanceof IHasTagReferences) {

			IHasTagReferences hasTagReferences = (IHasTagReferences) executionItem.getTestItem();

			if (hasTagReferences.getTagReferences() != null) {
				for (ITagReference tagReference : hasTagReferences.getTagReferences()) {
					if (StringSupport.equals(tagReference.getTagTypeName(), tagType.getName())) {
						ITag tag = tagType.getTag(tagReference.getTagName());
						if (tag != null) {
							TagAnalysis tagAnalysis = null;
							for (TagAnalysis ta : tagAnalyses) {
								if (ta.getTag() == tag) {
									tagAnalysis = ta;
									break;
								}
							}
							if (tagAnalysis == null) {
								tagAnalysis = new TagAnalysis(tag);
								tagAnalyses.add(tagAnalysis);
							}
							analyser.analyse(executionItem, tagAnalysis);
						}
					}
				}
			}
			
		}
		
		if (executionItem.getChildItems() != null) {
			for (IExecutionItem childItem : executionItem.getChildItems()) {
				if (isTestPlanExecutionItem(executionId, childItem)) {
					analyseTagType(childItem, tagReportingOptions, tagType, analyser, tagAnalyses, executionId);
				} else if (isTestCaseExecutionItem(executionId, childItem)) {
					analyseTagType(childItem, tagReportingOptions, tagType, analyser, tagAnalyses, executionId);
				}
			}
		}
	}

	/**
	 * Gets the outcome status of the given executionItem (i.e. pass/fail/skipped)
	 *
	 * @param executionItem
	 * @return
	 */
	public OutcomeInfo getOutcomeInfo(Document doc, IExecutionItem executionItem) {
		// Chooses the outcome by precedence: failed, then skipped, then successful, then pending.
		// Example: 3 passed, 1 skipped and 0 failed gives "skipped". Failed test cases also get
		// their first and all failure entries. Every test case gets the summary entries gathered
		// from its whole subtree; other items leave that list null.
		OutcomeInfo result = new OutcomeInfo();
		result.outcomeImageSize = "0.4cm";
		if (executionItem.getFailureCount() > 0) {
			result.outcomeText = "failed";
			result.outcomeImageSource = "images/icons/status/Icon-Failed.png";
			if (executionItem.isTestCase()) {
				result.firstFailureLogEntry = TestRunnerSupport.findFirstFailure(executionItem);
				result.allFailureLogEntries = TestRunnerSupport.findAllFailures(executionItem);
				result.titleImageSrc = "images/icons/itemtypes/Icon-TestCase.png";
			}
		} else if (executionItem.getSkippedCount() > 0) {
			result.outcomeText = "skipped";
			result.outcomeImageSource = "icons/status/skipped_16x16.gif";
		} else if (executionItem.getSuccessfulCount() > 0) {
			result.outcomeText = "successful";
			result.outcomeImageSource = "images/icons/status/Icon-Successful.png";
		} else {
			result.outcomeText = "pending";
			result.outcomeImageSource = "images/icons/status/Icon-Pending.png";
		}
		if (executionItem.isTestCase()) {
			result.summaryLogEntries = new ArrayList<>();
			appendSummaryLogItems(executionItem, result.summaryLogEntries);
		}

		return result;
	}

	// Pre-order collection: an item's own Summary-level entries come before those of its children,
	// matching top-down order in the report.
	private static void appendSummaryLogItems(IExecutionItem executionItem,
			List<IExecutionItemLogEntry> summaryLogEntries) {

		if (executionItem.getLogEntries() != null) {
			for (IExecutionItemLogEntry logEntry : executionItem.getLogEntries()) {
				if (logEntry.getLogLevel() == IExecutionItemLogEntry.LogLevel.Summary) {
					summaryLogEntries.add(logEntry);
				}
			}
		}

		if (!CollectionSupport.isNullOrEmpty(executionItem.getChildItems())) {
			for (IExecutionItem childItem : executionItem.getChildItems()) {
				appendSummaryLogItems(childItem, summaryLogEntries);
			}
		}
	}

	/**
	 * Creates a test export report containing the steps of the given test case.
	 * @param testProject
	 * @param pdfFile
	 * @param testCasePath
	 *
	 * @throws Exception
	 */
	public void exportTestCaseAsPdf(final ITestProject testProject, File pdfFile, String testCasePath) throws Exception {
		
		// Same single-sequence A4 skeleton as the run report, with an export header and overview,
		// followed by the steps of the loaded test case. No result data exists here: execution
		// items are built from the model, and rendering uses no image map and no artifacts path.
		Document foDoc = XmlSupport.newDocument();
		Element foRoot = FopSupport.appendFoRoot(foDoc);
		Element masterLayoutSet = FopSupport.appendMasterLayoutSet(foRoot);
		Element simplePageMaster = FopSupport.appendSimplePageMasterA4Portrait(masterLayoutSet);
		FopSupport.appendRegionBody(simplePageMaster);

		Element coverPageSequence = FopSupport.appendPageSequence(foRoot, simplePageMaster);
		Element flow = FopSupport.appendFlow(coverPageSequence, "xsl-region-body");
		// Test Case Export page (first page)
		createPageHeader(flow, "Test Case Export");
		createTestCaseDetails(flow, testCasePath);
		ITestCase testCase = testProject.loadTestCase(new File(testCasePath));

		// The root execution item uses the test case file's absolute path as its id, which
		// prefixes every child id built below.
		ExecutionItemImpl rootExecutionItem = new ExecutionItemImpl(null, testCase,
				null, testCase.getAbsoluteFilePath(), null);
		// Any visited item holding a test case has its children built and rendered, and descent
		// stops there; called test cases are therefore shown only as steps, not expanded.
		rootExecutionItem.accept(new IExecutionItemVisitor() {
			@Override
			public boolean visit(IExecutionItem executionItem) {
				if (executionItem.getTestItem() instanceof ITestCase) {
					populateTestCaseChildren(executionItem, false);
					createTestCaseDetails(testProject, executionItem, flow, 0, 0);
					// Do not include sub-test cases, we do sub-steps only.
					return false;
				}
				return true;
			}
		});
		FopSupport.toPdf(testProject.getRuntimeConfiguration(), null, foDoc, pdfFile.getAbsolutePath(), null);
	}

	/**
	 * Recursively populate child items of the given execution item
	 * 
	 * @param executionItem
	 * @param hideSubsteps
	 */
	private void populateTestCaseChildren(IExecutionItem executionItem, boolean hideSubsteps) {
		// Mirrors the test item model as execution items. An API call's children are its test
		// clauses, with the API looked up from the registry so that clause definitions can be
		// checked. Other items use their child test items. Each child id is the parent id, ":" and
		// the child's test item id; for example root "/x/a.testcase" and item "5" give
		// "/x/a.testcase:5".
		ITestItem testItem = executionItem.getTestItem();
		if (testItem == null) {
			return;
		}
		ITestApi testApi = null;

		List<? extends ITestItem> childItems;
		if (testItem instanceof IApiCall) {
			testApi = testItem.getTestProject().getTestApi(((IApiCall) testItem).getApiRegistryId());
			childItems = ((IApiCall) testItem).getTestClauses();
		} else {
			childItems = testItem.getChildTestItems();
		}
		if (CollectionSupport.isNullOrEmpty(childItems)) {
			return;
		}
		for (ITestItem childTestItem : childItems) {
			String childId = executionItem.getId() + ":" + childTestItem.getTestItemId();
			ExecutionItemImpl childExecutionItem = new ExecutionItemImpl(null, childTestItem,
					executionItem, childId, null);

			if (childTestItem instanceof ITestClause) {
				ITestClause testClause = (ITestClause) childTestItem;
				ITestApiClause testApiClause = (testApi != null) ? testApi.getTestApiClause(testClause.getName()) : null;
				// A clause is hidden when its API clause definition is flagged hidden or is named
				// "hidden"; hidden items are rendered without a heading line.
				if ((testApiClause != null && (testApiClause.getHideClause() || "hidden".equals(testApiClause.getName())))) {
					// flag the clause to be ommitted from the report.
					childExecutionItem.setHidden(true);
				}
			}

			// Attached to the parent before recursing, so the tree is complete top-down before
			// createTestCaseDetails reads it.
			executionItem.addChildItem(childExecutionItem);

			populateTestCaseChildren(childExecutionItem, hideSubsteps);
		}
	}

	/**
	 * Creates the test case detail page for the given executionItem
	 *
	 * @param testProject          the model for which to create the report
	 * @param executionItem
	 * @param flow
	 * @param indentMm
	 * @param totalIndentMm
	 */
	private void createTestCaseDetails(ITestProject testProject, IExecutionItem executionItem, Element flow,
			int indentMm, int totalIndentMm) {
		// Export counterpart of the run detail writer, using model types in place of run flags.
		// Looping test cases and items without a test item pass their children through. Grouping
		// nodes titled "Sub Steps" or "Steps" are not drawn, and their children move up to the
		// same level. A top-level test case gets an H2 title, while steps get 9pt lines with a 5mm
		// nesting indent.
		IExecutionItem firstChild = CollectionSupport.first(executionItem.getChildItems());
		boolean isLoopingTestCase = executionItem.getTestItem() instanceof ITestCase && firstChild != null
				&& firstChild.getTestItem() instanceof ITestCase;
		boolean isCalledTestCase = executionItem.getTestItem() instanceof ITestCase && executionItem.getParent() != null
				&& executionItem.getParent().getTestItem() instanceof ITestCaseCall;
		if (!isLoopingTestCase && executionItem.getTestItem() != null) {

			ITestItem testItem = executionItem.getTestItem();
			
			if (!testItem.getTreeTitle().equals("Sub Steps") && !testItem.getTreeTitle().equals("Steps") ) {   // Skip over the grouping nodes which don't need to be displayed
				// Get the icon for the test item.
				String[] imagePaths = TestItemSupport.getImagePathsForTestItem(testItem);
				Element testItemDetailBlock = FopSupport.appendBlock(flow, null);
				testItemDetailBlock.setAttribute("id", executionItem.getId());
				FopSupport.setIndentMm(testItemDetailBlock, indentMm);
				
				int childIndentMm = 0;
	
				if (testItem instanceof ITestCase && !isCalledTestCase) {
					// Keeps the test case title on the page of the preceding overview block.
					testItemDetailBlock.setAttribute("keep-with-previous", "100");
	
					String title = executionItem.getTitle();
	
					FopSupport.appendBlockH2(testItemDetailBlock, new FopSupport.ImageInfo(imagePaths, null, null, null, "middle"),
							title);
					FopSupport.BlockInfo summaryBlockInfo = new FopSupport.BlockInfo(new FopSupport.FontInfo("9pt"));
	
					Element summaryTable = FopSupport.appendTable(testItemDetailBlock);
					FopSupport.appendTableColumns(summaryTable, "25%", "75%");
					Element summaryTableBody = FopSupport.appendTableBody(summaryTable);
	
					// A single row with empty text, so the summary table is present but has no
					// content in the export.
					FopSupport.appendTableRow(summaryTableBody,
							FopSupport.createBlock(testItemDetailBlock.getOwnerDocument(), summaryBlockInfo, null, ""));
	
				} else {
					// A hidden clause still gets a block, so its children are written inside it,
					// but with no heading and a child indent of 0.
					if (!executionItem.isHidden()) {
						testItemDetailBlock.setAttribute("keep-with-next", "100");
						FopSupport.appendBlock(testItemDetailBlock,
								new FopSupport.BlockInfo(
										new FopSupport.AlignInfo(FopSupport.AlignInfo.VerticalAlign.center),
										new FopSupport.FontInfo("9pt")),
								new FopSupport.ImageInfo(imagePaths), testItem.getTreeTitle());
						childIndentMm = 5;
					}
				}
	
				if (executionItem.getChildItems() != null) {
					for (IExecutionItem childItem : executionItem.getChildItems()) {
						createTestCaseDetails(testProject, childItem, testItemDetailBlock, childIndentMm, totalIndentMm + childIndentMm);
					}
				}
			}
			else {
				if (executionItem.getChildItems() != null) {
					for (IExecutionItem childItem : executionItem.getChildItems()) {
						createTestCaseDetails(testProject, childItem, flow, indentMm, totalIndentMm );
					}
				}
			}
		} else {
			if (executionItem.getChildItems() != null) {
				for (IExecutionItem childItem : executionItem.getChildItems()) {
					createTestCaseDetails(testProject, childItem, flow, indentMm, totalIndentMm);
				}
			}
		}
	}

	/**
	 * Creates a one-off, summary section of the report detailing the test export
	 * definition, e.g. test case etc.
	 *
	 * @param flow
	 */
	public void createTestCaseDetails(Element flow, String testCasePath) {
		// Two-row overview for the export: the time of export, taken from the current clock, and
		// the test case path as given. A break-after value of auto forces no page break.
		Element exportDetailsBlock = FopSupport.appendBlock(flow, null);
		exportDetailsBlock.setAttribute("break-after", "auto");
		FopSupport.appendBlockH2(exportDetailsBlock, null, "Test Export Overview");

		Element exportDetailsTable = FopSupport.appendTable(exportDetailsBlock);
		// c1 width,c2 width
		FopSupport.appendTableColumns(exportDetailsTable, "25%", "75%");

		Element exportDetailsTableBody = FopSupport.appendTableBody(exportDetailsTable);

		Document doc = exportDetailsTableBody.getOwnerDocument();

		// Exported
		FopSupport.appendTableRow(exportDetailsTableBody,
				FopSupport.createBlock(doc, new FopSupport.BlockInfo(new FopSupport.FontInfo("9pt")), null, "Exported"),
				FopSupport.createBlock(doc, new FopSupport.BlockInfo(new FopSupport.FontInfo("9pt")), null,
						new SimpleDateFormat("dd MMM yyyy, HH:mm:ss").format(new Date())));
		// Location
		FopSupport.appendTableRow(exportDetailsTableBody,
				FopSupport.createBlock(doc, new FopSupport.BlockInfo(new FopSupport.FontInfo("9pt")), null, "Location"),
				FopSupport.createBlock(doc, new FopSupport.BlockInfo(new FopSupport.FontInfo("9pt")), null, testCasePath));
	}

	/**
	 * Container for outcome summary information
	 */
	public static class OutcomeInfo {
		public String outcomeColour;
		/**
		 * One of "failed", "skipped", "successful" or "pending", chosen by getOutcomeInfo.
		 */
		public String outcomeText;
		public String outcomeImageSource;
		public String outcomeImageSize;
		/**
		 * Set only for failed test cases, as are allFailureLogEntries and titleImageSrc.
		 */
		public IExecutionItemLogEntry firstFailureLogEntry;
		public List<IExecutionItemLogEntry> allFailureLogEntries;
		/**
		 * Null for items that are not test cases; for test cases, the Summary-level entries of the
		 * whole subtree in pre-order.
		 */
		public List<IExecutionItemLogEntry> summaryLogEntries;
		public String titleImageSrc;

	}

	// Pairs a tag with a list of observations, which starts empty.
	public static class TagSummary {
		public ITag tag;
		public List<TagObservation> observations = new ArrayList<>();

		protected TagSummary(ITag tag) {
			this.tag = tag;
		}
	}

	// Pairs an execution item with metric values keyed by name; the map stays null until it is
	// set.
	public static class TagObservation {
		public IExecutionItem executionItem;
		public Map<String, BigDecimal> metricMap;

		protected TagObservation(IExecutionItem executionItem) {
			this.executionItem = executionItem;
		}

		public IExecutionItem getExecutionItem() {
			return executionItem;
		}

		public void setExecutionItem(IExecutionItem executionItem) {
			this.executionItem = executionItem;
		}

		public Map<String, BigDecimal> getMetricMap() {
			return metricMap;
		}

		public void setMetricMap(Map<String, BigDecimal> metricMap) {
			this.metricMap = metricMap;
		}
	}

	// Matches any MIME type containing "pdf", such as "application/pdf"; a null argument throws a
	// NullPointerException from contains.
	@Override
	public boolean supportsMimeType(String mimeType) {
		if (mimeType.contains("pdf")) {
			return true;
		} else {
			return false;
		}
	}

	// Writes nothing to the writer; the summary output is not produced by this exporter.
	@Override
	public void exportExecutionSummary(IExecutionItem testRunRootExecutionitem, FileWriter fileWriter, String separator)
			throws Exception {

	}

	// Decides whether an error or warning entry is shown, based on its logging level. With detail
	// logs on, DIAGNOSTIC entries are dropped. With basic logs on, or with no log option at all,
	// DETAIL and DIAGNOSTIC entries are dropped, even when diagnostic is also set. With diagnostic
	// alone every level is kept, and a null level is always kept.
	private boolean includeLogsBasedOnLevel(TestCaseReportingOptions testCaseReportingOptions, TestExecutionLoggingLevel testExecutionLevel) {
		boolean isNoLoggingSet = !testCaseReportingOptions.isIncludeDetailLogs()
				&& !testCaseReportingOptions.isIncludeBasicLogs()
				&& !testCaseReportingOptions.isIncludeDiagnosticTrace();

		if (testCaseReportingOptions.isIncludeDetailLogs()) {
			if ((testExecutionLevel != null) && TestExecutionLoggingLevel.DIAGNOSTIC.equals(testExecutionLevel)) {
				return false;
			}
		}
		if ((isNoLoggingSet || testCaseReportingOptions.isIncludeBasicLogs()) && testExecutionLevel != null
				&& (TestExecutionLoggingLevel.DETAIL.equals(testExecutionLevel) || TestExecutionLoggingLevel.DIAGNOSTIC.equals(testExecutionLevel))) {
			return false;
		}
		return true;
	}

}
