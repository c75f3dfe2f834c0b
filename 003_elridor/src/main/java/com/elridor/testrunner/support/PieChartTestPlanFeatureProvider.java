/*
 * Draws a passed/failed/skipped pie chart for a completed test plan run and stores it as a PNG
 * artifact. getSupportedFeatures advertises one OUTPUT feature named "PIECHART".
 * testPlanRunCompleted picks the first enabled OUTPUT feature with that name and passes it to
 * createPieChartForTestPlanRunStats. That method reads the feature's settings, renders the chart
 * through ChartSupport from the execution item's counts, and writes the bytes through the artifact
 * manager. The start and instance callbacks do nothing.
 */
package com.elridor.testrunner.support;

import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.TestArtifactType;
import com.elridor.core.model.test.api.testplan.ITestPlanFeature;
import com.elridor.core.model.test.java.testplan.TestPlanFeatureImpl;
import com.elridor.core.model.test.java.testplan.TestPlanFeatureType;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.testapi.ITestArtifactManager;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.ITestPlanFeatureProvider;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class PieChartTestPlanFeatureProvider implements ITestPlanFeatureProvider {

    /**
     * Optional setting; when absent, the legend is shown.
     */
    private static final String INCLUDE_LEGEND = "includeLegend";

    private static final String PIECHART = "PIECHART";

    public PieChartTestPlanFeatureProvider() {

    }

    /**
     * Nothing is done before or during a run; the chart needs only the final counts.
     */
    @Override
    public void testPlanRunStarting(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {

    }

    @Override
    public void testPlanInstanceRunStarting(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {

    }

    @Override
    public void testPlanInstanceRunCompleted(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {

    }

    /**
     * Features are checked in list order, and only the first enabled OUTPUT feature named PIECHART
     * produces a chart. The method returns right after, so later matching features are ignored. An
     * empty list does nothing.
     */
    @Override
    public void testPlanRunCompleted(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {
        List<ITestPlanFeature> exeItemFeatures = executionItem.getTestPlanFeatures();

        for (ITestPlanFeature feature:exeItemFeatures) {
            if (feature.getPlanFeatureType() != TestPlanFeatureType.OUTPUT) continue;
            if (!feature.getName().equals(PIECHART)) continue;
            if (!feature.isEnabled()) continue;

            createPieChartForTestPlanRunStats (testExecutionContext, executionItem, feature);
            return;
        }
    }

    /**
     * Any exception, such as a non-Boolean legend setting or a non-String artifact name, is caught
     * and logged as severe, so the caller never sees a failure.
     */
    private static void createPieChartForTestPlanRunStats(ITestExecutionContext testExecutionContext, IExecutionItem executionItem, ITestPlanFeature feature) {
        Logger LOGGER = testExecutionContext.getTestLogger();
        try {
            INamedValueListValue nvlv = feature.getSettings();
            // The artifact name is required; without it no chart is drawn.
            Object artifact = nvlv.get("artifactName");

            if (artifact == null) {
                LOGGER.severe("Can not find artifact name to create Pie Chart for test plans, exiting");
                return;
            }

            boolean includeLegend = true; // by default show legend
            Object includeLegendSetting = nvlv.get(INCLUDE_LEGEND);
            if (includeLegendSetting!=null){
                includeLegend = (Boolean)includeLegendSetting;
            }

            // Labels, colours and values are passed as parallel arrays in the same order. For
            // example, 8 passed, 1 failed and 1 skipped arrive as {8, 1, 1}, matched to
            // Passed/green, Failed/red and Skipped/yellow.
            byte[] runSummaryChartBytes = ChartSupport.createPieChart(600, 250, new String[]{"Passed", "Failed", "Skipped"}, new Color[]{Color.green, Color.red, Color.yellow}, new int[]{executionItem.getSuccessfulCount(), executionItem.getFailureCount(), executionItem.getSkippedCount()}, includeLegend);
            ITestArtifactManager artifactManager;
            artifactManager = testExecutionContext.getTestArtifactManager();

            // The chart is already rendered here, so a missing manager only loses the finished
            // bytes.
            if (artifactManager == null) {
                LOGGER.severe("Can not find artifact manager to save Pie Chart for test plans, exiting");
                return;
            }

            // Stored as a ScreenShot artifact with the PNG MIME type, labelled "Test Plan Run
            // Stats" and stamped with the current time.
            artifactManager.writeTestArtifact(TestArtifactType.ScreenShot, "image/png", (String) artifact, "Test Plan Run Stats", System.currentTimeMillis(), runSummaryChartBytes);
        } catch (Exception e) {

            LOGGER.severe("Can not create Pie Chart for test plans, exiting, cause: " + MessageSupport.getExceptionClassesAndMessages(e));
        }
    }

    /**
     * Returns a new single-entry list on each call; its name is the PIECHART constant that
     * testPlanRunCompleted matches against.
     */
    @Override
    public ArrayList<ITestPlanFeature> getSupportedFeatures() {
        ArrayList<ITestPlanFeature> supportedFeatures = new ArrayList();
        ITestPlanFeature feature = new TestPlanFeatureImpl(PIECHART, TestPlanFeatureType.OUTPUT);
        supportedFeatures.add(feature);
        return supportedFeatures;
    }
}
