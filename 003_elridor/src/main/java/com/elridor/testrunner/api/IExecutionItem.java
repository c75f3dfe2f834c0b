/*
 * Defines the contract for a node in a tree of test run items. Each item has a parent, separate
 * setup, child and teardown lists and a resolved child list, along with an execution status, a
 * pause type, timings, counters, log entries and artifacts. Structural listeners can be registered
 * on an item, and a visitor can be passed to accept. The nested TestCaseCounts class is a mutable
 * tally of four int counters that callers can set outright or add to.
 */
package com.elridor.testrunner.api;

import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IValueSnapshot;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.model.test.api.testplan.ITestPlanFeature;
import com.elridor.core.model.test.api.testplan.ITestPlanSetting;
import com.elridor.core.model.test.java.testplan.TestPlanFeatureType;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.testrunner.java.IExecutionItemVisitor;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * An item in a test run, containing test specific information.
 */
public interface IExecutionItem extends Serializable, IHasTitle, IPortable {
    /**
     * Constant tag for the portable form that comes with IPortable; the other portable types here
     * declare their own tags, such as artifactFile.
     */
    String PORTABLE_TAG = "executionItem";
    
    /**
     * Lifecycle states reported through getExecutionStatus; the enum defines no allowed
     * transitions, so the order of setExecutionStatus calls is decided by the code that drives the
     * item.
     */
    public enum ExecutionStatus {
        Queued,
        Executing,
        Executed,
        Aborting,
        Aborted,
        Paused
    }
    
    /**
     * Reasons an item can be paused, read through getPauseType. Compared with
     * ITestRunner.StepMode, this enum adds Breakpoint, Pause and a plain Step, and has no
     * Continue.
     */
    public enum PauseType {
        Breakpoint,
        Pause,
        Step,
        StepTo,
        StepInto,
        StepOut,
        StepOver
    }

    public ExecutionStatus getExecutionStatus();
    public void setExecutionStatus(ExecutionStatus executionStatus);

    public PauseType getPauseType();
    public void setPauseType(PauseType pauseType);

    /**
     * Registered listeners receive the childItemAdded and childItemRemoved callbacks, each of
     * which passes both the parent item and the child involved.
     */
    public void addStructuralListener(IExecutionItemStructuralListener listener);
    public void removeStructuralListener(IExecutionItemStructuralListener listener);

    public boolean isHidden();
    public boolean isSkipped();
    boolean isChildNodesUpdated();
    public void setChildNodesUpdated(boolean childNodesUpdated);
    public String getName();
    public String getTitle();
    public File getFile();
    public void setFile(File file);
    public List<IExecutionItem> getSetupItems();
    public List<IExecutionItem> getChildItems();
    public List<IExecutionItem> getTeardownItems();
    public ITestItem getTestItem();
    public void setTestItem(ITestItem testItem);
    public IExecutionItem getParent();
    public List<IExecutionItem> getResolvedChildren();
    public String getId();
    public void setId(String id);
    public int getIterationIndex();
    public IValueSnapshot getBeforeValueSnapshot();
    public void setBeforeValueSnapshot(IValueSnapshot beforeValueSnapshot);
    public IValueSnapshot getAfterValueSnapshot();
    public void setAfterValueSnapshot(IValueSnapshot afterValueSnapshot);
    public boolean hasFailures();
    public boolean hasSkippedItems();
    public int getItemCount();
    public void setItemCount(int itemCount);
    public int getSuccessfulCount();
    /**
     * Only getItemCount has a plain setter; the successful, failure and skipped counts change only
     * through increment methods that take a delta.
     */
    public void incrementSuccessfulCount(int increment);
    public int getFailureCount();
    public void incrementFailureCount(int increment);
    public int getSkippedCount();
    public void incrementSkippedCount(int increment);
    public String getFeedback();
    public long getStartedUtc();
    public long getEndedUtc();
    public Date getStartedDate();
    public Date getEndedDate();
    public long getElapsedMs();
    public List<IExecutionItemLogEntry> getLogEntries();
    public void addLogEntry(IExecutionItemLogEntry logEntry);
    public void addChildItem(IExecutionItem childItem);
    public void addChildItem(int index, IExecutionItem childItem);
    public void moveChildItem(int fromIndex, int toIndex);
    public boolean removeChildItem(IExecutionItem childItem);
    public void clearChildItems();
    public int getExecutionErrorCount();
    public void incrementExecutionErrorCount(int increment);
    public int getExecutionWarningCount();
    public void incrementExecutionWarningCount(int increment);
    /**
     * Returns the nested TestCaseCounts tally declared at the end of this interface.
     */
    public TestCaseCounts getTestCaseCounts();
    public void prune();
    public void setStartedUtc(long startedUtc);
    public void setEndedUtc(long endedUtc);
    /**
     * Takes a feedback string, the same type that getFeedback returns and that
     * ITestRunner.stepGoto accepts.
     */
    public IExecutionItem findExecutionItem(String feedback);
    public List<ITestArtifactFile> getTestArtifacts();
    public void addTestArtifact(ITestArtifactFile testArtifact);
    public void accept(IExecutionItemVisitor visitor);
    public void fireResolvedChildrenAdditionForHiddenChild(IExecutionItem child);
    /**
     * Callers supply the status and pause type to reset to, plus two flags for whether hidden
     * items and child execution items are shown.
     */
    public void reset(ExecutionStatus queued, PauseType inactive, boolean showHidden, boolean showChildExecutionItems);
    public List<IExecutionItem> getResolvedChildrenCopy();
    public String getTestItemClass();
    public void setTestItemClass(String testItemClass);
    public String getTestCasePath();
    public void setTestCasePath(String testCasePath);
    public String getTestApiId();
    public void setTestApiId(String testApiId);
    public boolean isTestCase();
    public boolean isApiCall();
    public boolean isTestCaseCall();
    public boolean isTestClause();
    public boolean isTestFolder();
    public boolean isTestPlan();
    public boolean isTestPlanFolder();
    public boolean isITestPlanInstance();
    public String getTestClauseName();
    public void setTestClauseName(String testClauseName);
    public IFormattedContent getTestItemSummary();
    public void setTestItemSummary(IFormattedContent testItemSummary);
    public List<ITestPlanSetting> getTestPlanSettings();
    public void setTestPlanSettings(List<ITestPlanSetting> testPlanSettings);
    public List<ITestPlanFeature> getTestPlanFeatures();
    public void setTestPlanFeatures(List<ITestPlanFeature> testPlanFeatures);

    /**
     * These two setters, like isChildNodesUpdated, have no public modifier, but interface methods
     * are implicitly public. The getter paired with the name setter is getExecutionFeatureName.
     */
    void setExecutingFeatureType(TestPlanFeatureType executingFeature);

    void setExecutingFeatureName(String executingFeatureName);

    public TestPlanFeatureType getExecutingFeatureType();
    public String getExecutionFeatureName();

    public File getArtifactsFolder();
    /**
     * Because it is a member class of an interface, this class is implicitly public and static, so
     * it can be created without any IExecutionItem instance.
     */
    public class TestCaseCounts {
        private int testCaseCount;
        private int successfulCount;
        private int failedCount;
        private int skippedCount;

        /**
         * Leaves all four counters at the int default of zero.
         */
        public TestCaseCounts(){

        }

        /**
         * Sets all four counters at once. Nothing ties the successful, failed and skipped counts
         * to the test case count, so arguments such as (2, 3, 0, 0) are stored as given.
         */
        public TestCaseCounts(int testCaseCount, int successfulCount, int failedCount, int skippedCount) {
            this.testCaseCount = testCaseCount;
            this.successfulCount = successfulCount;
            this.failedCount = failedCount;
            this.skippedCount = skippedCount;
        }

        public int getTestCaseCount() {
            return testCaseCount;
        }

        public void setTestCaseCount(int testCaseCount) {
            this.testCaseCount = testCaseCount;
        }

        public int getSuccessfulCount() {
            return successfulCount;
        }

        public void setSuccessfulCount(int successfulCount) {
            this.successfulCount = successfulCount;
        }

        public int getFailedCount() {
            return failedCount;
        }

        public void setFailedCount(int failedCount) {
            this.failedCount = failedCount;
        }

        public int getSkippedCount() {
            return skippedCount;
        }

        public void setSkippedCount(int skippedCount) {
            this.skippedCount = skippedCount;
        }

        /**
         * Each increment adds its argument unchanged, so a negative value lowers the count and
         * normal int overflow wraps past Integer.MAX_VALUE to a negative number. For example, a
         * testCaseCount of 4 followed by incrementTestCaseCount(3) gives 7.
         */
        public void incrementTestCaseCount(int i) {
            testCaseCount += i;
        }
        public void incrementSuccessfulCount(int i) {
            successfulCount += i;
        }
        public void incrementFailedCount(int i) {
            failedCount += i;
        }
        public void incrementSkippedCount(int i) {
            skippedCount += i;
        }
    }
}
