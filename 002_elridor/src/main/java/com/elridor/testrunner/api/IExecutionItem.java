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
 * Represents a node in the runtime test-instance hierarchy.
 *
 */
public interface IExecutionItem extends Serializable, IHasTitle, IPortable {

    /**
     * As an interface constant this is implicitly static and final, and shared by every
     * implementation.
     */
    public static final String PORTABLE_TAG = "executionItem";

    /**
     * Defines the possible execution states of a test instance.
     */
    public enum ExecutionStatus {
        /**
         * Waiting to be executed
         */
        Queued,

        /**
         * Currently busy being executed
         */
        Executing,

        /**
         * Finished executing
         */
        Executed,

        /**
         * The execution is being aborted
         */
        Aborting,

        /**
         * Execution aborted
         */
        Aborted,

        /**
         * Paused execution
         */
        Paused
    };

    /**
     * Defines the types of breakpoints that can be set on an execution item.
     */
    public static enum PauseType {
        /**
         * Pause on entry to this item
         */
        Breakpoint,

        /**
         * Pause on entry to this item and halt execution (same as breakpoint
         * but will not continue). This is not persisted with the test item.
         */
        Pause,

        /**
         * Step to the next execution item.
         */
        Step, 

        /**
         * Run the next execution item of a fixed duration. E.g. run the next method call
         * then restore the previous state.
         */
        StepTo,

        /**
         * Just run the next statement which is at a lower depth.
         */
        StepInto,

        /**
         * Step out of the current execution item.
         */
        StepOut,

        /**
         * Run to the next execution item at the same depth or less.
         */
        StepOver
    }

    /**
     * Returns the {@link ExecutionStatus}.
     */
    public IExecutionItem.ExecutionStatus getExecutionStatus();

    /**
     * Sets the {@link ExecutionStatus}.
     */
    public void setExecutionStatus(ExecutionStatus executionStatus);

    /**
     * Returns the {@link PauseType}.
     */
    public IExecutionItem.PauseType getPauseType();

    /**
     * Sets the {@link PauseType}.
     */
    public void setPauseType(PauseType pauseType);

    /**
     * Adds the specified {@link IExecutionItemStructuralListener}.
     */
    public void addStructuralListener(IExecutionItemStructuralListener listener);

    /**
     * Removes the specified {@link IExecutionItemStructuralListener}.
     */
    public void removeStructuralListener(IExecutionItemStructuralListener listener);

    /**
     * True if the item is an internal utility item, such as DataSourceBatchItem for
     * ForEachRow sources.
     */
    boolean isHidden();

    /**
     * Returns whether the child nodes for this item have been resolved
     * incrementally during execution.
     */
    boolean isChildNodesUpdated();

    /**
     * Sets whether the child nodes for this item have been resolved
     * incrementally during execution.
     */
    void setChildNodesUpdated(boolean childNodesUpdated);

    /**
     * This is the value findExecutionItem matches on. It is declared separately from getTitle, so
     * the two may differ.
     */
    String getName();

    /**
     * Redeclares IHasTitle#getTitle with the same signature, so one implementation satisfies both.
     */
    @Override
    String getTitle();

    /**
     * Returns the file corresponding to the test plan or test case for this
     * item, if defined. Will be null for API instances that model assert...
     */
    File getFile();

    /**
     * Sets the file corresponding to the test plan or test case for this item,
     * if defined. Will be null for API instances that model assert...
     */
    void setFile(File file);

    /**
     * Returns the generated execution items that correspond to the setup items
     * for real nodes. This is null until the execution structure is returned,
     * or is null if there are no setup items.
     */
    List<IExecutionItem> getSetupItems();

    /**
     * Returns the generated execution items that correspond to all child items
     * (apart from setup and teardown items) for real nodes. This is null until
     * the execution structure is returned.
     */
    List<IExecutionItem> getChildItems();

    /**
     * Returns the generated execution items that correspond to the teardown
     * items for real nodes. This is null until the execution structure is
     * returned, or is null if there are no teardown items.
     */
    List<IExecutionItem> getTeardownItems();

    /**
     * Returns the test instance {@link ITestItem} for this test instance item
     */
    ITestItem getTestItem();

    /**
     * Sets the test instance {@link ITestItem} for this test instance item
     */
    void setTestItem(ITestItem testItem);

    /**
     * The parent item on the hierarchy - may be null for the root node.
     */
    IExecutionItem getParent();

    /**
     * Returns the resolved list of direct child items for the node, allowing
     * for sparse hierarchy by parenting child items to any ancestor with a null
     * test item. The resolved children should not be stored - allow this to be
     * built dynamically.
     */
    List<IExecutionItem> getResolvedChildren();

    /**
     * The ID unique for this test instance. May be null prior to execution, or
     * for a proxy item that's persisted on a remote host.
     */
    String getId();

    /**
     * Sets the ID unique for this test instance. May be null prior to
     * execution, or for a proxy item that's persisted on a remote host.
     */
    void setId(String id);

    /**
     * Returns the position within the parent's list of child executions, for
     * items that are iterations of a repeat or data-driven loop.
     */
    int getIterationIndex();

    /**
     * Returns the value snapshot for this execution item
     */
    IValueSnapshot getBeforeValueSnapshot();

    /**
     * Sets the value snapshot for this execution item
     */
    void setBeforeValueSnapshot(IValueSnapshot valueSnapshot);

    /**
     * Returns the value snapshot for this execution item
     */
    IValueSnapshot getAfterValueSnapshot();

    /**
     * Sets the value snapshot for this execution item
     */
    void setAfterValueSnapshot(IValueSnapshot valueSnapshot);

    /**
     * Returns whether there are any failures among this item's descendants.
     */
    boolean hasFailures();

    /**
     * Returns whether there are any skipped items among this item's
     * descendants.
     */
    boolean hasSkippedItems();

    /**
     * The number of execution items in this execution item and it's
     * descendants. Set when executed and not increamented when children are
     * prunned.
     */
    int getItemCount();

    /**
     * The number of execution items in this execution item and it's
     * descendants. Set when executed and not increamented when children are
     * prunned.
     */
    void setItemCount(int itemCount);

    /**
     * The number of successful direct child execution items of this execution
     * item.
     */
    int getSuccessfulCount();

    /**
     * The number of successful direct child execution items of this execution
     * item.
     */
    void incrementSuccessfulCount(int increment);

    /**
     * The number of failed direct child execution items of this execution item.
     */
    int getFailureCount();

    /**
     * The number of failed direct child execution items of this execution item.
     */
    void incrementFailureCount(int increment);

    /**
     * The number of skipped direct child execution items of this execution
     * item.
     */
    int getSkippedCount();

    /**
     * The number of skipped direct child execution items of this execution
     * item.
     */
    void incrementSkippedCount(int increment);

    /**
     * Returns the feedback text if present. This parameter may not be set if
     * these are legacy test results
     */
    String getFeedback();

    /**
     * The time (UTC nanos) when execution [or custom processing starting during
     * initialization known as 'pre-processing' for data update-type items]
     * started.
     */
    long getStartedUtc();

    /**
     * The time (UTC nanos) when execution [or custom processing starting during
     * initialization known as 'pre-processing' for data update-type items]
     * ended.
     */
    long getEndedUtc();

    /**
     * Converts {@link #getStartedUtc()} to a {@link Date} instance.
     */
    Date getStartedDate();

    /**
     * Converts {@link #getEndedUtc()} to a {@link Date} instance.
     */
    Date getEndedDate();

    /**
     * Returns the elapsed time in ms - end minus start.
     */
    long getElapsedMs();

    /**
     * Returns the log entries for this test instance item
     */
    List<IExecutionItemLogEntry> getLogEntries();

    /**
     * Adds the given {@link IExecutionItemLogEntry} to the log entries
     */
    void addLogEntry(IExecutionItemLogEntry logEntry);

    /**
     * Adds the given child {@link IExecutionItem} to the child items collection
     */
    void addChildItem(IExecutionItem childItem);

    /**
     * Adds the given child {@link IExecutionItem} with the specified index to
     * the child items collection
     */
    void addChildItem(int index, IExecutionItem childItem);

    /**
     * Move the child item to a new position in the execution item
     */
    void moveChildItem(int fromIndex, int toIndex);

    /**
     * Removes the given child {@link IExecutionItem} from the child items collection
     */
    boolean removeChildItem(IExecutionItem childItem);

    /**
     * Clears the child items for this {@link IExecutionItem}
     */
    void clearChildItems();

    /**
     * The total number of execution errors reported for this item and its
     * descendants.
     */
    int getExecutionErrorCount();

    /**
     * Increment the total number of execution errors reported for this item and
     * its descendants.
     */
    void incrementExecutionErrorCount(int increment);

    /**
     * The total number of execution warnings reported for this item and its
     * descendants.
     */
    int getExecutionWarningCount();

    /**
     * Increment the total number of execution warnings reported for this item
     * and its descendants.
     */
    void incrementExecutionWarningCount(int increment);

    /**
     * The total number of executionItems of type TestCase reported for this twig and its
     * descendants.  Can be used to quickly decide whether a twig needs to be opened to get
     * more detailed information about execution results.
     */
    TestCaseCounts getTestCaseCounts();

    /**
     * Prunes the descendant structural items from this item and its history if
     * not already prunned.
     */
    void prune();

    /**
     * Sets the time (UTC nanos) at which execution or custom processing started
     */
    void setStartedUtc(long startedUtc);

    /**
     * Sets the time (UTC nanos) at which execution or custom processing ended
     */
    void setEndedUtc(long endedUtc);

    /**
     * Looks for an unexecuted child execution item with the given name, using a simple top-down
     * search and stopping on the first descendant node that is a leaf node or has children with
     * that name.
     */
    IExecutionItem findExecutionItem(String name);

    /**
     * Artifact files attached to this item. addTestArtifact adds entries to this collection.
     */
    List<ITestArtifactFile> getTestArtifacts();

    void addTestArtifact(ITestArtifactFile testArtifact);

    /**
     * Accepts the visitor to visit the item depth-first after visiting this
     * item and before its child items
     */
    void accept(IExecutionItemVisitor visitor);

    /**
     * Notifies the resolved children listeners of an addition, passing this
     * instance and the given hidden item.
     */
    void fireResolvedChildrenAdditionForHiddenChild(IExecutionItem hiddenItem);

    /**
     * Resets the execution status and pause type to the given values, optionally
     * also resetting the child items and the log entries.
     */
    void reset(ExecutionStatus executionStatus, PauseType pauseType, boolean resetChildren, boolean resetLogEntries);

    /**
     * Returns a copy of {@link #getResolvedChildren()}.
     */
    List<IExecutionItem> getResolvedChildrenCopy();

    /**
     * The class of the test item, kept as a String. It is paired with setTestItemClass below.
     */
    public String getTestItemClass();

    void setTestItemClass(String testItemClass);

    String getTestCasePath();

    void setTestCasePath(String testCasePath);

    /**
     * Returns the TestApi Id to allow correct icon display without full access
     * to test project
     */
    String getTestApiId();

    /**
     * Sets the TestApi Id to allow correct icon display without full access to
     * test project
     */
    void setTestApiId(String testApiId);

    /**
     * The is... predicates classify the item by kind. Test plan iterations are covered separately
     * by isITestPlanInstance, because their test item is null.
     */
    boolean isTestCase();

    boolean isApiCall();

    boolean isTestCaseCall();

    boolean isTestClause();

    boolean isTestFolder();

    boolean isTestPlan();

    boolean isTestPlanFolder();

    /**
     * Test plan IIteration instances have a null test item - it's assumed that
     * the only thing running is a plan.
     */
    boolean isITestPlanInstance();

    /**
     * The name of the tree folder.
     */
     String getTestClauseName();

     /**
      * Pairs with getTestClauseName above.
      */
     void setTestClauseName(String testClauseName);


    /**
     * Summary of the test item as formatted content, stored on the execution item itself.
     */
    IFormattedContent getTestItemSummary();

    void setTestItemSummary(IFormattedContent testItemSummary);

    /**
     * Settings and features of a test plan, each read and replaced as a whole list.
     */
    List<ITestPlanSetting> getTestPlanSettings();

    void setTestPlanSettings(List<ITestPlanSetting> testPlanSettings);

    List<ITestPlanFeature> getTestPlanFeatures() ;

    void setTestPlanFeatures(List<ITestPlanFeature> testPlanFeatures);


    /**
     * Records which plan feature is currently running. The type and name are set separately, so a
     * reader can see one updated before the other.
     */
    void setExecutingFeatureType(TestPlanFeatureType testPlanFeatureType);
    /**
     * This value is read back through getExecutionFeatureName, not getExecutingFeatureName.
     */
    void setExecutingFeatureName(String featureName);

    TestPlanFeatureType getExecutingFeatureType();

    String getExecutionFeatureName();

    /**
     * Folder for this item's artifacts. There is no setter here.
     */
    File getArtifactsFolder();

    /**
     * Easy to use class to hold counts of various types of items.
     */
    class TestCaseCounts {
        /**
         * Plain mutable holder of test case tallies. It has no synchronization and no check that
         * successful, failed and skipped add up to testCaseCount.
         */
        private int testCaseCount;
        private int successfulCount;
        private int failedCount;
        private int skippedCount;

        /**
         * All four counts start at zero.
         */
        public TestCaseCounts() {

        }
        /**
         * Values are stored as given, and negative or inconsistent counts are accepted.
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
         * The increment may be negative. The sum is plain int arithmetic, so it wraps on overflow
         * instead of failing.
         */
        public void incrementTestCaseCount(int increment) {
            this.testCaseCount += increment;
        }

        public void incrementSuccessfulCount(int increment) {
            this.successfulCount += increment;
        }

        public void incrementFailedCount(int increment) {
            this.failedCount += increment;
        }

        public void incrementSkippedCount(int increment) {
            this.skippedCount += increment;
        }

    }
}
