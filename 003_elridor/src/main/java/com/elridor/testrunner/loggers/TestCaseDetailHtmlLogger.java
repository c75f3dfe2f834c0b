/*
 * Builds one HTML detail page per top-level test case from runner events. The constructor
 * registers the object as run, output and artifact listener. After that, each started, ended,
 * skipped or not-executed item, each log line at or above the level threshold and each artifact
 * adds HTML to the detailBody buffer. A page is written through TestCaseDetailTemplate.html in two
 * cases: when another test case not invoked through a test case call is reported as starting, and,
 * for the last page, when the run ends. Iterations of a looping test case get their own pages. The
 * enclosing buffer and item are parked in the looping fields and restored after the iteration page
 * is written. File paths and relative links come from each execution item's chain of parents.
 */
package com.elridor.testrunner.loggers;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.logging.TestExecutionLoggingLevel;
import com.elridor.core.model.base.logging.TestExecutionState;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestCaseCall;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.support.java.DateSupport;
import com.elridor.core.testexecution.controller.api.ITestExecutionController;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.ITestArtifactFile;
import com.elridor.testrunner.api.ITestArtifactListener;
import com.elridor.testrunner.api.ITestOutputListener;
import com.elridor.testrunner.api.ITestRunListener;
import com.elridor.testrunner.api.ITestRunner;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class TestCaseDetailHtmlLogger extends AbstractHtmlLogger implements ITestRunListener, ITestOutputListener, ITestArtifactListener {
	private ITestProject testProject;
    private File outputDirectory;

    /**
     * Path segment placed between the back references and each artifact's own relative path when
     * artifact links are built.
     */
    private String relativeArtifactsPath;

    /**
     * HTML for the page being built. It is swapped with loopingTestCaseDetailBody when an
     * iteration page starts, and swapped back once that page is written.
     */
    private StringBuilder detailBody = new StringBuilder();
    /**
     * Holds the enclosing test case's buffer while an iteration page is built. It is set to null
     * once restored.
     */
    private StringBuilder loopingTestCaseDetailBody = new StringBuilder();
    /**
     * Index in detailBody just after the latest started item's title, where artifact thumbnails
     * are inserted.
     */
    private int screenshotInsertionPos;

    /**
     * Time-of-day format for timing labels, using the JVM default time zone.
     */
    private DateFormat startTimeFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Test case that owns the page being built. It is also the zero point for elapsed times in
     * timing labels.
     */
    private IExecutionItem testCaseExecutionItem;
	private IExecutionItem loopingTestCaseExecutionItem;

	/**
	 * Minimum java.util.logging level for output lines to be kept. It stays INFO until the
	 * constructor assigns the argument.
	 */
	private Level antLogLevel = Level.INFO;

	private ITestRunner testRunner;

    /**
     * Registration happens here, so no separate start call is needed before events arrive.
     */
    public TestCaseDetailHtmlLogger(ITestRunner testRunner, ITestProject testProject, File outputDirectory, String relativeArtifactsPath, Level antLogLevel) throws Exception {
        this.testRunner = testRunner;
		this.testProject = testProject;
		this.outputDirectory = outputDirectory;
        this.relativeArtifactsPath = relativeArtifactsPath;
        this.testRunner.addTestRunListener(this);
        this.testRunner.addTestOutputListener(this);
        this.testRunner.addTestArtifactListener(this);
        this.antLogLevel = antLogLevel;
    }

	@Override
	public void testRunStarted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem rootExecutionItem) {
	}

	@Override
	public void testRunEnded(IRuntimeConfiguration runtimeConfiguration, IExecutionItem rootExecutionItem) {
		// Nothing is written if no test case was ever started, if the page owner is not a test
		// case, or if it ran through a test case call.
		if (testCaseExecutionItem == null || 
		   !(testCaseExecutionItem.getTestItem() instanceof ITestCase) || 
		   (testCaseExecutionItem.getParent() != null && (testCaseExecutionItem.getParent().getTestItem() instanceof ITestCaseCall))) {
			return;
		} 
	

        StringBuilder pathBuilder;
        IExecutionItem executionItem;
        pathBuilder = new StringBuilder(".html");
        // Each item in the chain, up to the root, prepends one segment: its name, or IterationN
        // with N one-based when it is an iteration. Example: root R, folder F, test T gives
        // /R/F/T.html. An iteration of T with index 2 adds /Iteration3, giving
        // /R/F/T/Iteration3.html.
        for (executionItem = testCaseExecutionItem; executionItem != null; executionItem = executionItem.getParent()) {
        	if (executionItem.getIterationIndex() >= 0) {
        		pathBuilder.insert(0, new StringBuilder().append("/Iteration").append(executionItem.getIterationIndex()+1).toString());
        	} else {
	            pathBuilder.insert(0, new StringBuilder().append('/').append(executionItem.getName()).toString());
        	}
        }
        try {
            // The back references let the template's links climb from the page's folder to the
            // results root.
            String backrefs = getBackReferences(testCaseExecutionItem);
            
            Map<String, String> substitutionMap = new HashMap<String, String>();
            substitutionMap.put("backrefs", backrefs);
            substitutionMap.put("detail-body", detailBody.toString());
            
            // The template is looked up in the folder of the runtime class's package, for this
            // class com/elridor/testrunner/loggers/TestCaseDetailTemplate.html. A subclass in
            // another package would look in its own folder.
            String templateName = new StringBuilder().append(getClass().getPackage().getName().replace('.', '/')).append("/TestCaseDetailTemplate.html").toString();
            writeFromTemplate(templateName, pathBuilder.toString(), substitutionMap);
        } catch (Exception err) {
            // Errors are printed and swallowed, so a failed page does not propagate out of the
            // listener callback.
            err.printStackTrace();
        }
    }

	
    @Override
	public void executionItemNotExecuted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, String aReason) {
        // Here and in the other item callbacks, items without a test item or marked hidden add
        // nothing.
        if (executionItem.getTestItem() == null)
            return;
        if (executionItem.isHidden()) {
            return;
        }
        // The div emitted here is closed immediately. This differs from executionItemStarted,
        // whose div stays open until executionItemEnded.
        detailBody.append(new StringBuilder().append("<div class='").append(executionItem.getTestItem().getClass().getSimpleName()).append("'>").toString())
                    .append(new StringBuilder().append("<div class='TestItemTitle'>")
                .append(getTestItemTypeName(executionItem.getTestItem())).append(' ')
                .append(htmlEscape(executionItem.getTitle())).append(" NOT EXECUTED").append("</div></div>")
                .toString());
    }

    @Override
	public void executionItemSkipped(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, String skippedReason) {
        if (executionItem.getTestItem() == null)
            return;
        if (executionItem.isHidden()) {
            return;
        }
        detailBody.append(
                new StringBuilder().append("<div class='").append(executionItem.getTestItem().getClass().getSimpleName())
                        .append("'>").toString())
                .append(new StringBuilder().append("<div class='TestItemTitle'>")
                        .append(getTestItemTypeName(executionItem.getTestItem())).append(' ')
                        .append(htmlEscape(executionItem.getTitle())).append(" SKIPPED").append("</div>").append("</div>")
                        .toString());
    }

    @Override
	public void executionItemStarted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {
        if (executionItem.getTestItem() == null)
            return;
        if (executionItem.isHidden()) {
            return;
        }
        String backrefs = getBackReferences(executionItem);

        if ((executionItem.getTestItem() instanceof ITestCase)) {
	        // A test case run through a test case call is rendered inline in the caller's page. It
	        // gets no header and does not become the page owner.
	        if (executionItem.getParent() != null && (executionItem.getParent().getTestItem() instanceof ITestCaseCall)) {
            	// Test case invoked through a test case call: no page header.
	        }
	        else {
	        	// An iteration starts its own page. The current owner and its buffer are parked in
	        	// the looping fields, and a fresh buffer begins with the logo and title header.
	        	if (executionItem.getIterationIndex() >= 0) {
	        		this.loopingTestCaseExecutionItem = this.testCaseExecutionItem;
	        		this.testCaseExecutionItem = executionItem;
	        		this.loopingTestCaseDetailBody = this.detailBody;
	        		this.detailBody = new StringBuilder();
		            this.detailBody.append(new StringBuilder().append("<div style='float: right;'><img src='").append(backrefs)
		                    .append("/provar_logo_400x100.png' height='50'/></div>\n").toString());
		            this.detailBody.append(new StringBuilder().append("<h2><img src='").append(backrefs)
		                    .append("/testcase_16x16.png' style='height: 24; padding-top: 4px;'/> ")
		                    .append(htmlEscape(executionItem.getTitle())).append("</h2>\n").toString());
	        	} else {
	        		// A plain test case becomes the page owner, and its header is appended to
	        		// whatever the buffer already holds.
	        		this.testCaseExecutionItem = executionItem;
		            this.detailBody.append(new StringBuilder().append("<div style='float: right;'><img src='").append(backrefs)
		                    .append("/provar_logo_400x100.png' height='50'/></div>\n").toString());
		            this.detailBody.append(new StringBuilder().append("<h2><img src='").append(backrefs)
		                    .append("/testcase_16x16.png' style='height: 24; padding-top: 4px;'/> ")
		                    .append(htmlEscape(executionItem.getTitle())).append("</h2>\n").toString());
	        	}
	        }
	    }
                
        // Opens a div classed by the test item's simple class name and leaves it open. Output
        // lines, artifacts and child items that arrive before executionItemEnded land inside it.
        this.detailBody.append(new StringBuilder().append("<div class='").append(executionItem.getTestItem().getClass().getSimpleName()).append("'>").toString())
                .append(new StringBuilder()
                        .append("<div class='TestItemTitle'>")
                        .append(getTimingDiv(executionItem, backrefs, true))
                        .append("Start of ")
                        .toString())
                .append(getTestItemTypeName(executionItem.getTestItem())).append(' ')
                .append(htmlEscape(executionItem.getTitle())).append("</div>");
        // Artifacts reported after this point are placed right after this title.
        this.screenshotInsertionPos = this.detailBody.length();
    }

    private String getTimingDiv(IExecutionItem executionItem, String backrefs, boolean started) {
		// The started flag picks the start or the end timestamp.
		String startTimeString = started ? formatTimeString(executionItem.getStartedUtc()) : formatTimeString(executionItem.getEndedUtc());
		return new StringBuilder()
				.append("<div style='float: right; font-size: 0.8em;'>")
				.append("<img src='").append(backrefs).append("/timer_16x16.gif' style='height: 16; padding-top: 2px;'/>")
				.append("<span style='padding-bottom: 2px;'>").append(startTimeString).append("</span>")
				.append("</div>")
				.toString();
	}

	@Override
	public void executionItemEnded(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {
        if (executionItem.getTestItem() == null)
            return;
        if (executionItem.isHidden()) {
            return;
        }
        String backrefs = getBackReferences(executionItem);

        String message;
        String outcomeClass;
        // Failures or execution errors outrank skipped children, which outrank success. The class
        // Failed, Skipped or Successful lets the template style the outcome.
        if ((executionItem.hasFailures()) || (executionItem.getExecutionErrorCount() > 0)) {
            message = new StringBuilder().append(getTestItemTypeName(executionItem.getTestItem())).append(" failed.")
                    .toString();
            outcomeClass = "Failed";
        } else if (executionItem.hasSkippedItems()) {
            message = new StringBuilder().append(getTestItemTypeName(executionItem.getTestItem()))
                    .append(" was skipped.  Reason: ").append(htmlEscape(executionItem.getFeedback())).toString();
            outcomeClass = "Skipped";
        } else {
            message = new StringBuilder().append(getTestItemTypeName(executionItem.getTestItem())).append(" successful.")
                    .toString();
            outcomeClass = "Successful";
        }

        // The second closing div ends the item div opened in executionItemStarted.
        this.detailBody.append(new StringBuilder().append("<div class='TestItemOutcome ").append(outcomeClass).append("'>")
        		.append(getTimingDiv(executionItem, backrefs, false))
               .append(message).append("</div>").append("</div>").toString());
    }


	/**
	 * Counts one ../ for each item in the chain, the item itself included, that has no test item
	 * or is an iterated test case. Example: an iteration, under a plain test case, under two items
	 * without test items gives ../../../.
	 */
	private String getBackReferences(IExecutionItem executionItem) {
        StringBuilder backrefsBuilder = new StringBuilder();
        for (IExecutionItem iter = executionItem; iter != null; iter = iter.getParent()) {
            if (iter.getTestItem() == null) {
            	backrefsBuilder.append("../");
	        } else
	            if ((iter.getTestItem() instanceof ITestCase) && iter.getIterationIndex() >= 0) {
	            	backrefsBuilder.append("../");
	            }
        }
        String backrefs = backrefsBuilder.toString();
		return backrefs;
	}

	
	@Override
	public void testOutputLogged(ITestProject aTestProject, ITestExecutionController aTestExecutionController,
			IExecutionItem currentExecutionItem, Level level, String logRecordType, long logSequenceNumber, long parentLogSequenceNumber,
			String message, Throwable thrown, TestExecutionLoggingLevel loggingLevel, TestExecutionState testExecutionState) {
        // Lines are kept when their level value is at least antLogLevel's. With INFO (800),
        // WARNING (900) passes and FINE (500) is dropped. The CSS class is the first three letters
        // of the lower-cased level name, for example war for WARNING.
        if (level.intValue() >= antLogLevel.intValue()) {
            detailBody.append(new StringBuilder().append("<div class='TestOutput ")
                    .append(level.toString().toLowerCase().substring(0, 3)).append("'>")
                    .append(htmlEscape(message))
                    .append("</div>").toString());
        }
	}

	@Override
	public void tecOutputLogged(ITestProject aTestProject, ITestExecutionController aTestExecutionController,
			IExecutionItem currentExecutionItem, Level level, String logRecordType, long logSequenceNumber, long parentLogSequenceNumber,
			String message, Throwable thrown) {
	}

	/**
	 * When a test case not invoked through a test case call is reported as starting and a page
	 * owner exists, the owner's page is written and the buffer is reset before the newcomer's
	 * content begins.
	 */
	@Override
	public void executionItemStarting(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {
		if (testCaseExecutionItem == null || 
		   !(executionItem.getTestItem() instanceof ITestCase) || 
		   (executionItem.getParent() != null && (executionItem.getParent().getTestItem() instanceof ITestCaseCall))) {
			return;
		} else {
	        StringBuilder pathBuilder;
	        IExecutionItem pathItem;
	        pathBuilder = new StringBuilder(".html");
	        for (pathItem = testCaseExecutionItem; pathItem != null; pathItem = pathItem.getParent()) {
	        	if (pathItem.getIterationIndex() >= 0) {
	        		pathBuilder.insert(0, new StringBuilder().append("/Iteration").append(pathItem.getIterationIndex()+1).toString());
	        	} else {
		            pathBuilder.insert(0, new StringBuilder().append('/').append(pathItem.getName()).toString());
	        	}
	        }
	        try {
	            String backrefs = getBackReferences(testCaseExecutionItem);
	            
	            Map<String, String> substitutionMap = new HashMap<String, String>();
	            substitutionMap.put("backrefs", backrefs);
	            substitutionMap.put("detail-body", detailBody.toString());
	            
	            String templateName = new StringBuilder().append(getClass().getPackage().getName().replace('.', '/')).append("/TestCaseDetailTemplate.html").toString();
	            writeFromTemplate(templateName, pathBuilder.toString(), substitutionMap);
	        } catch (Exception err) {
	            err.printStackTrace();
	        }
        	// After an iteration page, the enclosing test case's buffer and item come back, so
        	// later content joins that page. Otherwise the same buffer is emptied and reused.
        	if (testCaseExecutionItem.getIterationIndex() >= 0) {
        		this.detailBody = this.loopingTestCaseDetailBody;
        		this.testCaseExecutionItem = this.loopingTestCaseExecutionItem;
        		this.loopingTestCaseDetailBody = null;
        		this.loopingTestCaseExecutionItem = null;
        	} else {
        		this.detailBody.setLength(0);
        	}
		}
	}

	@Override
	public void testArtifactWritten(ITestProject aProject, ITestExecutionController executionController,
			IExecutionItem executionItem, ITestArtifactFile testArtifact) {
		// Links are built from the item the artifact belongs to. The same path serves as both the
		// link target and the thumbnail source.
		String backrefs = getBackReferences(executionItem);
		String text = new StringBuilder()
			.append("<div style='float: right;' >")
			.append("<a target='_blank' href='")
			.append(backrefs).append(this.relativeArtifactsPath).append(testArtifact.getArtifactsRelativePath())
			.append("'>")
			.append("<img style='width: 150px; border: solid 2px grey;' src='")
			.append(backrefs).append(this.relativeArtifactsPath).append(testArtifact.getArtifactsRelativePath())
			.append("'></img></a></div>")
			.toString();
		// Every insertion uses the same fixed index, so each newer artifact lands ahead of those
		// already inserted after the same title.
		this.detailBody.insert(this.screenshotInsertionPos, text);
	}

    @Override
	protected void writeToOutputFolder(String resultsRelativePath, String contents) throws Exception {
        BufferedWriter destinationWriter = null;
        try {
            // File(parent, child) treats a child with a leading slash as relative, so the path
            // stays under outputDirectory. Missing parent folders are created.
            File destinationFile = new File(outputDirectory, resultsRelativePath);
            destinationFile.getParentFile().mkdirs();

            // Pages are written as UTF-8, and an existing file at the path is overwritten.
            destinationWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destinationFile), StandardCharsets.UTF_8));
            destinationWriter.append(contents);
        } finally {
            if (destinationWriter != null) {
                destinationWriter.close();
            }
        }
	}

    /**
     * Zero or negative times give null. Otherwise the result is the time of day, plus the elapsed
     * time since the page owner started when that start is known. Example: a time 5000 ms after
     * the start gives HH:mm:ss followed by the elapsed text for 5000 ms in brackets.
     */
    protected String formatTimeString(long utc) {
    	if (utc <= 0L) {
    		return null;
    	}
        Date startDate = new Date(utc);
        String result = this.startTimeFormat.format(startDate);
        // For an iteration page, the owner is the iteration itself, so elapsed times count from
        // the iteration's start.
        if (this.testCaseExecutionItem != null && this.testCaseExecutionItem.getStartedUtc() > 0) {
        	long elapsedMs = utc - this.testCaseExecutionItem.getStartedUtc();
        	result = new StringBuilder().append(result).append(" (").append(DateSupport.formatElapsedTime(
					elapsedMs, false)).append(")").toString();
        }
        return result;
    		
    }

	@Override
	public void stopTestRunOnErrorToggled(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, boolean stopTestRunOnError) {
	}	
}
