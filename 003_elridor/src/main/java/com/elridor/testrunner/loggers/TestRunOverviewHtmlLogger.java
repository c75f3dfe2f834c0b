/*
 * Writes an HTML report of a test run by registering itself as a listener on the runner. The
 * constructor copies icons and writes Index.html at once. Start and end callbacks build a nested
 * list of folders and top-level test cases in a navigator buffer, and a stack of entries tracks
 * which list items are still open. At run end it writes Navigator.html, a pie-chart image and
 * Overview.html with the pass, fail and skip counts. Item callbacks must arrive as nested
 * started/ended pairs, or the stack and the recorded buffer offsets no longer match.
 */
package com.elridor.testrunner.loggers;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestCaseCall;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.ITestRunListener;
import com.elridor.testrunner.api.ITestRunner;
import com.elridor.testrunner.support.ChartSupport;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends the HTML logger base for template writing and escaping, and supplies the file writing
 * through writeToOutputFolder.
 */
public class TestRunOverviewHtmlLogger extends AbstractHtmlLogger implements ITestRunListener
{
    /**
     * One entry per list item that is still open in the navigator, pushed in executionItemStarted
     * and popped in executionItemEnded.
     */
    public static class StackEntry
    {
        /**
         * Offset in navigatorBody just after the CSS class name, where the result class is
         * inserted later; -1 until the item's list entry has been written.
         */
        public int     classAttributePos = -1;
        /**
         * Path of the item without the .html suffix, used as the prefix for its children's paths.
         */
        public String  urlPath;
        /**
         * Records whether a <ul> was opened for this item, so the end callback knows to close it.
         */
        public boolean openedUl;
    }

    private ITestRunner testRunner;
    private File        outputDirectory;

    /**
     * Inserting at a recorded offset only shifts text after it. Children are popped before their
     * parent and ancestors' offsets lie earlier, so no offset still on the stack is shifted.
     */
    private StringBuilder         navigatorBody  = new StringBuilder();
    private StringBuilder         overviewBody   = new StringBuilder();
    private Stack<StackEntry>     stack          = new Stack<>();
    /**
     * Set in the constructor, so the reported Start Time is when the logger was created, not when
     * testRunStarted fires.
     */
    private long                  startUtc;
    private DateFormat            dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Format                intFormat      = new DecimalFormat("#,##0");

    /**
     * Must be constructed before the run begins, because it registers itself as the listener here
     * and relies on testRunStarted to open the navigator list.
     */
    public TestRunOverviewHtmlLogger(ITestRunner testRunner, ITestProject testProject, File outputDirectory) throws Exception
    {
        this.testRunner = testRunner;
        this.outputDirectory = outputDirectory;

        this.startUtc = System.currentTimeMillis();
        this.testRunner.addTestRunListener(this);

        // Puts the image files that the generated pages refer to by name into outputDirectory, so
        // relative src attributes resolve.
        copyIcons(outputDirectory, "provar_cog_16x16.png", "provar_logo_400x100.png");
        copyIcons(outputDirectory, "provar_24x24.png", "timer_16x16.gif");
        copyIcons(outputDirectory, "successful_16x16.gif", "failed_16x16.gif", "skipped_16x16.gif");
        copyIcons(outputDirectory, "testfolder_16x16.gif", "testcase_16x16.png", "testsetup_16x16.png", "testteardown_16x16.png");

        try
        {
            // Templates are loaded by package path, e.g.
            // com/elridor/testrunner/loggers/TestRunIndexTemplate.html.
            String templateName = new StringBuilder(String.valueOf(this.getClass().getPackage().getName().replace('.', '/'))).append("/"
                    + "TestRunIndexTemplate.html").toString();
            // Passes no substitutions, and only prints an exception, so a missing template doesn't
            // stop construction.
            writeFromTemplate(templateName, "/Index.html", null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void testRunStarted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem rootExecutionItem)
    {
        // Opens the navigator markup; the outer <ul> opened here is closed at the start of
        // testRunEnded.
        this.navigatorBody.append("<div id='overview'>" + "<h3>Overview</h3>" + "<a target='contents' href='Overview.html'>Overview</a>"
                + "</div>\n");
        this.navigatorBody.append("<div id='results-tree'>" + "<h3>Results</h3>\n");
        this.navigatorBody.append("<ul>\n");
    }

    @Override
    public void testRunEnded(IRuntimeConfiguration runtimeConfiguration, IExecutionItem rootExecutionItem)
    {
        // Closes the results list and div opened in testRunStarted before the navigator page is
        // rendered.
        this.navigatorBody.append("</ul></div>");

        try
        {
            Map<String, String> substitutionMap = new HashMap<>();
            substitutionMap.put("navigator-body", this.navigatorBody.toString());
            String templateName = new StringBuilder(String.valueOf(this.getClass().getPackage().getName().replace('.', '/'))).append("/"
                    + "TestRunNavigatorTemplate.html").toString();
            // Navigator.html is written before the overview is built, so a failure here still lets
            // Overview.html and the chart be produced.
            writeFromTemplate(templateName, "/Navigator.html", substitutionMap);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        this.overviewBody.append("<div style='float: right;'><img src='provar_logo_400x100.png' height='50'/></div>\n");
        this.overviewBody.append("<h2>Provar Test Run Overview</h2>\n");
        this.overviewBody.append("<h3 style='clear:both'>Run Details</h3>\n");
        this.overviewBody.append("<table class='Details'>\n");
        this.overviewBody.append("<tr>" + "<td>Project Path:</td>" + "<td>").append(runtimeConfiguration.getTestProjectPath())
                .append("</td>" + "</tr>\n");
        // Casts the resource URL provider to ITestProject, so this assumes the runtime
        // configuration supplies a test project there; an empty or missing environment name shows
        // as [default].
        this.overviewBody.append("<tr>" + "<td>Test Environment:</td>" + "<td>")
                .append(StringSupport.firstNotNullOrEmpty(
                        ((ITestProject) runtimeConfiguration.getResourceUrlProvider()).getSelectedTestEnvironmentName(),
                        "[default]"))
                .append("</td>" + "</tr>\n");
        this.overviewBody.append("<tr>" + "<td>Start Time:</td>" + "<td>").append(dateTimeFormat.format(new Date(startUtc)))
                .append("</td>" + "</tr>\n");
        // End Time is read at this moment, while the start comes from the constructor's timestamp.
        this.overviewBody.append("<tr>" + "<td>End Time:</td>" + "<td>").append(dateTimeFormat.format(new Date()))
                .append("</td>" + "</tr>\n");
        this.overviewBody.append("</table>\n");

        this.overviewBody.append("<h3>Result Summary</h3>\n")
                .append("<div id='chart_div' style='float: left;'>" + "<img src='testrun_chart_600x250.png'/>" + "</div>\n");
        this.overviewBody.append("<table class='Details'>\n");
        this.overviewBody.append("<tr><td>Passed:</td><td class='right'>")
                .append(intFormat.format(testRunner.getRootExecutionItem().getSuccessfulCount())).append("</td></tr>\n");
        this.overviewBody.append("<tr><td>Failed:</td><td class='right'>")
                .append(intFormat.format(testRunner.getRootExecutionItem().getFailureCount())).append("</td></tr>\n");
        this.overviewBody.append("<tr><td>Skipped:</td><td class='right'>")
                .append(intFormat.format(testRunner.getRootExecutionItem().getSkippedCount())).append("</td></tr>\n");
        // Total is the sum of the three counts; for example 7 passed, 2 failed and 1 skipped gives
        // 10.
        this.overviewBody
                .append("<tr><td class='overlined'>Total:</td><td class='overlined right'>")
                .append(intFormat.format(testRunner.getRootExecutionItem().getFailureCount()
                        + testRunner.getRootExecutionItem().getSkippedCount() + testRunner.getRootExecutionItem().getSuccessfulCount()))
                .append("</td></tr>\n");
        this.overviewBody.append("</table>\n");

        try
        {
            // Labels, colours and counts are matched by index. The file written below must keep
            // the name used in the img tag above.
            byte[] runSummaryChartBytes = ChartSupport.createPieChart(600, 250, new String[ ]
            {
                    "Passed", "Failed", "Skipped"
            }, new Color[ ]
            {
                    Color.green, Color.red, Color.yellow
            }, new int[ ]
            {
                    testRunner.getRootExecutionItem().getSuccessfulCount(), testRunner.getRootExecutionItem().getFailureCount(),
                    testRunner.getRootExecutionItem().getSkippedCount()
            });
            FileSupport.writeFileBytes(new File(outputDirectory, "testrun_chart_600x250.png"), runSummaryChartBytes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            Map<String, String> substitutionMap = new HashMap<>();
            substitutionMap.put("overview-body", this.overviewBody.toString());
            // The raw counts are also passed as separate placeholders, unformatted, next to the
            // assembled body.
            substitutionMap.put("failure-count", Integer.toString(testRunner.getRootExecutionItem().getFailureCount()));
            substitutionMap.put("skipped-count", Integer.toString(testRunner.getRootExecutionItem().getSkippedCount()));
            substitutionMap.put("successful-count", Integer.toString(testRunner.getRootExecutionItem().getSuccessfulCount()));
            String templateName = new StringBuilder(String.valueOf(this.getClass().getPackage().getName().replace('.', '/'))).append("/"
                    + "TestRunOverviewTemplate.html").toString();
            writeFromTemplate(templateName, "/Overview.html", substitutionMap);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void executionItemNotExecuted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, String reason)
    {
        // Ignored
    }

    @Override
    public void executionItemSkipped(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, String skippedReason)
    {
        // Ignored
    }

    @Override
    public void executionItemStarted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem)
    {
        // Only folders and top-level test cases get navigator entries. executionItemEnded applies
        // the same test, so pushes and pops stay balanced.
        if (!isFolderOrTopLevelTestCase(executionItem))
        {
            return;
        }

        // The first iteration of an iterated item opens a nested list under the entry on top of
        // the stack, and marks that entry so its end closes the list. This needs a parent entry to
        // be open already; later iterations append into the same list.
        if (executionItem.getIterationIndex() == 0)
        {
            this.navigatorBody.append("<ul>");
            stack.peek().openedUl = true;
        }

        // Builds the path from the parent's path. For example, under parent "Tests/Login",
        // iteration index 1 gives "Tests/Login/Iteration2", and a non-iterated item "Smoke" under
        // "Tests" gives "Tests/Smoke". With an empty stack the path is just the name.
        String urlPath = "";
        if (!stack.isEmpty())
        {
            StackEntry parentStackEntry = stack.peek();
            urlPath = new StringBuilder(String.valueOf(parentStackEntry.urlPath)).append('/').toString();
        }

        if (executionItem.getIterationIndex() >= 0)
        {
            urlPath = new StringBuilder(String.valueOf(urlPath)).append("Iteration").append(executionItem.getIterationIndex() + 1)
                    .toString();
        }
        else
        {
            urlPath = new StringBuilder(String.valueOf(urlPath)).append(executionItem.getName()).toString();
        }
        StackEntry stackEntry = new StackEntry();
        stackEntry.urlPath = urlPath;
        // Pushed before the .html suffix is added, so children extend the bare path.
        this.stack.push(stackEntry);

        // Test cases link to their own page, for example "Tests/Smoke.html"; folders get no link.
        if (executionItem.getTestItem() != null)
        {
            urlPath = new StringBuilder(String.valueOf(urlPath)).append(".html").toString();
        }
        String cssClassNames;
        if (executionItem.getTestItem() != null)
        {
            // The CSS class is the test item's runtime class name, so styling follows the concrete
            // type.
            cssClassNames = executionItem.getTestItem().getClass().getSimpleName();
        }
        else
        {
            cssClassNames = "TestFolder";
        }

        this.navigatorBody.append("<li class='").append(cssClassNames);
        // Recorded before the closing quote, so inserting " Failed" later yields for example
        // class='TestFolder Failed'.
        stackEntry.classAttributePos = this.navigatorBody.length(); // Used to insert icon name in end method
        if (executionItem.getTestItem() != null)
        {
            String encodedUrlPath = handleSpecialCharactersForUrlPath(urlPath);
            this.navigatorBody.append("'>" + "<a target='contents' href=\"").append(encodedUrlPath).append("\">")
                    .append(htmlEscape(executionItem.getTitle())).append("</a>");
        }
        else
        {
            this.navigatorBody.append("'>").append(htmlEscape(executionItem.getTitle()));
        }

        // Folders always open a child list; test cases open one only through the iteration branch
        // above.
        if (executionItem.getTestItem() == null)
        {
            this.navigatorBody.append("<ul>");
            stackEntry.openedUl = true;
        }
    }

    /**
     * Percent-encodes the path for an href. A URI built from a fragment alone renders as "#" plus
     * the encoded fragment, so the leading "#" is stripped. For example, "My Tests/a b.html"
     * becomes "#My%20Tests/a%20b.html" and then "My%20Tests/a%20b.html".
     */
    private String handleSpecialCharactersForUrlPath(String urlPath)
    {
        try
        {
            URI uri = new URI(null, null, urlPath);
            String asciiString = uri.toASCIIString();
            if (StringUtils.isEmpty(asciiString))
            {
                // Falls back to the raw path when encoding yields nothing.
                return urlPath;
            }
            if (!asciiString.startsWith("#"))
            {
                return asciiString;
            }
            asciiString.substring(1);
            return asciiString.substring(1);
        }
        catch (URISyntaxException e)
        {
            // Suppress exception
        }
        // Reached only when the URI cannot be built, in which case the path is used unencoded.
        return urlPath;
    }

    @Override
    public void executionItemEnded(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem)
    {
        if (!isFolderOrTopLevelTestCase(executionItem))
        {
            return;
        }
        // Pairs with the push in executionItemStarted. The result class is inserted at this
        // entry's recorded offset, inside its class attribute.
        StackEntry stackEntry = this.stack.pop();

        String iconName;

        // Failures or execution errors take precedence, so an item with both failures and skips
        // shows as Failed.
        if (executionItem.hasFailures() || executionItem.getExecutionErrorCount() > 0)
        {
            iconName = " Failed";
        }
        else
        {
            // Skipped only when something was skipped and nothing passed; for example, 3 skipped
            // and 1 passed shows as Successful, as does an item with no failures and no skips.
            if (executionItem.hasSkippedItems() && executionItem.getSuccessfulCount() == 0)
            {
                // All test cases skipped/none executed
                iconName = " Skipped";
            }
            else
            {
                iconName = " Successful";
            }
        }

        // Insert icon name at appropriate position
        this.navigatorBody.insert(stackEntry.classAttributePos, iconName);

        // Closes the child list opened either for a folder or by the first iteration of a child
        // item.
        if (stackEntry.openedUl)
        {
            this.navigatorBody.append("</ul>");
        }
        this.navigatorBody.append("</li>");
    }

    @Override
    public void executionItemStarting(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem)
    {
        // Ignored
    }

    /**
     * Resolves the template output path, such as "/Index.html", under outputDirectory and writes
     * it with FileWriter's default charset. The writer is closed in finally even when writing
     * fails.
     */
    @Override
    protected void writeToOutputFolder(String outputRelativePath, String contents) throws Exception
    {
        FileWriter destinationWriter = null;
        try
        {
            File destinationFile = new File(outputDirectory, outputRelativePath);
            // Creates any missing directories so nested output paths can be written.
            destinationFile.getParentFile().mkdirs();
            destinationWriter = new FileWriter(destinationFile);
            destinationWriter.write(contents);
        }
        finally
        {
            if (destinationWriter != null)
            {
                destinationWriter.close();
            }
        }
    }

    /**
     * True for folders (no test item), false for items that aren't test cases, and false for test
     * cases whose parent item is a test case call, that is, cases invoked from another test. Any
     * other test case is top level.
     */
    private boolean isFolderOrTopLevelTestCase(IExecutionItem executionItem)
    {
        if (executionItem.getTestItem() == null)
        {
            return true;
        }
        if (!(executionItem.getTestItem() instanceof ITestCase))
        {
            return false;
        }
        if (executionItem.getParent() != null && executionItem.getParent().getTestItem() instanceof ITestCaseCall)
        {
            return false;
        }
        return true;
    }

    /**
     * Toggling stop-on-error has no effect on the report.
     */
    @Override
    public void stopTestRunOnErrorToggled(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem,
            boolean stopTestRunOnError)
    {
        // Ignored
    }

}
