/*
 * Provides a root execution context for test runs that also serves as its own progress monitor and
 * exception handler. Progress calls made directly on it throw. Instead, wrapProgressMonitor and
 * subExecutionContext hand out inner TestExecutionProgressMonitor instances. Each of these writes
 * a progress log record only for a task still running two seconds after beginTask, using one
 * lazily built scheduler shared by all monitors of this context. The context also keeps a stack of
 * resource leases that must be closed in reverse order of opening.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IExecutionService;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IStatefulProgressMonitor;
import com.elridor.core.model.base.api.exceptions.ExecutionCanceledException;
import com.elridor.core.model.base.java.ExecutionContextImpl;
import com.elridor.core.model.base.java.IExecutionExceptionHandler;
import com.elridor.core.model.base.java.IProgressListener;
import com.elridor.core.model.base.java.IRootExecutionContext;
import com.elridor.core.model.base.java.LogRecordType;
import com.elridor.core.model.base.lockmanager.api.IResourceLease;
import com.elridor.core.support.java.LoggingSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.ITestExecutionContext;

import java.util.Stack;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;

public class TestExecutionRootExecutionContext implements IRootExecutionContext, IExecutionExceptionHandler
{

    /**
     * Created on first use by getScheduledThreadPoolExecutor and shared by every progress monitor
     * of this context for its delayed first log entry.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
    /**
     * Stack trace of the construction call, filled only when IExecutionService.DEBUG is set;
     * otherwise it stays null, as does createdByThread.
     */
    private Throwable createdBy;
    private Thread createdByThread;

    public TestExecutionRootExecutionContext() {
        if (IExecutionService.DEBUG) {
            this.createdBy = new Exception();
            this.createdByThread = Thread.currentThread();
        }
    }

    @Override
    public boolean handleExecutionException(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext,
            String taskName, Throwable exception) {
        // Logs the exception classes and messages as severe on the test logger and returns true
        // for every exception, whatever the task or context.
        runtimeConfiguration.getTestLogger().severe(MessageSupport.getExceptionClassesAndMessages(exception));
        return true;
    }

    @Override
    public IProgressMonitor getProgressMonitor() {
        return this;
    }

    @Override
    public IExecutionExceptionHandler getExecutionExceptionHandler() {
        return this;
    }

    @Override
    public IExecutionContext subExecutionContext(int totalWork) {
        // Each sub context gets a fresh monitor built with a null runtime configuration, so that
        // monitor's runtimeConfiguration and testExecutionContext fields are null.
        IProgressMonitor subProgressMonitor = new TestExecutionProgressMonitor(null);
        return new ExecutionContextImpl(this, subProgressMonitor, null);
    }

    @Override
    public Object getExecutionResult() {
        return null;
    }

    @Override
    public void setExecutionResult(Object result) {
    }

    @Override
    public Throwable getExecutionException() {
        return null;
    }

    @Override
    public void setExecutionException(Throwable t) {
    }

    @Override
    public IProgressMonitor wrapProgressMonitor(IRuntimeConfiguration runtimeConfiguration, IProgressMonitor progressMonitor, boolean isUiProgressMonitor) {
        // A caller-supplied monitor is returned as is; only a missing one is replaced. The new
        // monitor's constructor casts runtimeConfiguration to ITestExecutionContext, so a
        // configuration that doesn't implement it fails here with ClassCastException.
        if (progressMonitor == null) {
            return new TestExecutionProgressMonitor(runtimeConfiguration);
        } else {
            return progressMonitor;
        }
    }

    private ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor() {
        if (this.scheduledThreadPoolExecutor == null) {
            // Two core threads with a two-second idle time-out that also applies to core threads,
            // so the pool shrinks to zero threads between bursts of progress logging.
            this.scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(2);
            this.scheduledThreadPoolExecutor.setKeepAliveTime(2, TimeUnit.SECONDS);
            this.scheduledThreadPoolExecutor.allowCoreThreadTimeOut(true);
        }
        return this.scheduledThreadPoolExecutor;
    }

    /**
     * Progress state for one task. The mutating methods synchronize on the monitor, and the
     * scheduled logging task locks the same object, so its check of completionState and
     * logRecordId can't interleave with done().
     */
    private class TestExecutionProgressMonitor implements IProgressMonitor, IStatefulProgressMonitor {
        private IRuntimeConfiguration runtimeConfiguration;
        private ITestExecutionContext testExecutionContext;

        /**
         * Id of the open progress log record, or -1 while none exists; worked, subTask and the
         * other setters send updates only when it is non-negative.
         */
        private long logRecordId = -1;
        private CompletionState completionState = CompletionState.NotStarted;
        private String taskName;
        private String subTask;
        private int totalWork;
        private double worked;
        /**
         * Pending two-second logging task; null when none is scheduled or once it has run, which
         * lets a later beginTask schedule again.
         */
        private ScheduledFuture<?> scheduler;

        public TestExecutionProgressMonitor(IRuntimeConfiguration runtimeConfiguration) {
            this.runtimeConfiguration = runtimeConfiguration;
            this.testExecutionContext = (ITestExecutionContext)runtimeConfiguration;
        }

        @Override
        public synchronized void beginTask(String name, int totalWork) {
            this.taskName = name;
            this.totalWork = totalWork;
            this.completionState = CompletionState.InProgress;
            // Scheduling is skipped when a logging task is already pending, so repeated beginTask
            // calls within two seconds share one delayed check.
            if (this.scheduler == null) {
                // Only log progress for tasks that run longer than two seconds
                this.scheduler = getScheduledThreadPoolExecutor().schedule(new Runnable() {
                    @Override public void run() {
                        synchronized (TestExecutionProgressMonitor.this) {
                            // Cleared first so that done() sees the task already fired and takes
                            // the branch that finalizes the log record.
                            scheduler = null;
                            if (completionState != CompletionState.InProgress) {
                                return;
                            }
                            // The first firing opens a record and keeps its id; a later firing
                            // after another beginTask updates that same record instead.
                            if (logRecordId < 0) {
                                logRecordId = LoggingSupport.info(runtimeConfiguration, LogRecordType.PROGRESS, getTaskNameWithProgress());
                            } else {
                                LoggingSupport.update(runtimeConfiguration, logRecordId, LogRecordType.PROGRESS, getTaskNameWithProgress());
                            }
                        }
                    }
                }, 2, TimeUnit.SECONDS);
            }
        }

        @Override
        public synchronized void done() {
            this.completionState = CompletionState.Completed;
            // A task that finishes before the delay expires cancels the pending check and leaves
            // no log entry. One that already logged gets a final "... done" text, its parent
            // record closed and the id reset to -1.
            if (this.scheduler != null) {
                this.scheduler.cancel(false);
                this.scheduler = null;
            } else if (this.logRecordId >= 0) {
                LoggingSupport.update(runtimeConfiguration, this.logRecordId, LogRecordType.PROGRESS, getTaskNameWithProgress());
                this.testExecutionContext.closeParentLogRecord(this.logRecordId);
                this.logRecordId = -1;
            }
        }

        @Override
        public synchronized void internalWorked(double work) {
            // Fractional work accumulates in the double worked, and getWorked truncates it: three
            // calls of 0.5 give 1.
            this.worked += work;
            if (this.logRecordId >= 0) {
                LoggingSupport.update(runtimeConfiguration, this.logRecordId, LogRecordType.PROGRESS, getTaskNameWithProgress());
            }
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public void setCanceled(boolean value) {
        }

        @Override
        public synchronized void setTaskName(String name) {
            this.taskName = name;
            if (this.logRecordId >= 0) {
                LoggingSupport.update(runtimeConfiguration, this.logRecordId, LogRecordType.PROGRESS, getTaskNameWithProgress());
            }
        }

        @Override
        public synchronized void subTask(String name) {
            this.subTask = name;
            if (this.logRecordId >= 0) {
                LoggingSupport.update(runtimeConfiguration, this.logRecordId, LogRecordType.PROGRESS, getTaskNameWithProgress());
            }
        }

        @Override
        public synchronized void worked(int work) {
            this.worked += work;
            if (this.logRecordId >= 0) {
                LoggingSupport.update(runtimeConfiguration, this.logRecordId, LogRecordType.PROGRESS, getTaskNameWithProgress());
            }
        }

        private String getTaskNameWithProgress() {
            // Example: taskName "Copy", subTask "a.txt", totalWork 200 and worked 50 give "Copy:
            // a.txt ... 25%". A null task name becomes empty, and an empty or null subtask adds
            // nothing.
            StringBuilder builder = new StringBuilder(StringSupport.emptyIfNull(this.taskName));
            if (!StringSupport.isNullOrEmpty(this.subTask)) {
                builder.append(": ").append(this.subTask);
            }

            if (this.completionState == CompletionState.Completed) {
                builder.append(" ... done");
            } else if (this.totalWork <= 0) {
                builder.append(" ... in progress");
            } else {
                // Capped at 100, so overshoot such as worked 250 of 200 (125) still shows 100%;
                // the int cast truncates 33.3 to 33.
                builder.append(" ... ").append(Math.min(100, (int) ((this.worked * 100.0) / this.totalWork))).append("%");
            }

            return builder.toString();
        }

        @Override
        public String getTaskName() {
            return taskName;
        }

        @Override
        public String getSubTaskName() {
            return subTask;
        }

        @Override
        public int getTotalWork() {
            return totalWork;
        }

        @Override
        public int getWorked() {
            return (int)worked;
        }

        @Override
        public boolean isNotStarted() {
            if (this.completionState == CompletionState.NotStarted) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean isInProgress() {
            if (this.completionState == CompletionState.InProgress) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean isCompleted() {
            if (this.completionState == CompletionState.Completed) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public synchronized void reset() {
            // Returns task state to NotStarted but leaves logRecordId and scheduler unchanged, so
            // an open log record keeps being updated if the monitor begins again.
            this.completionState = CompletionState.NotStarted;
            this.taskName = null;
            this.subTask = null;
            this.totalWork = 0;
            this.worked = 0.0;
        }
    }

    // Progress calls made directly on the root context are rejected

    @Override
    public void beginTask(String name, int totalWork) {
        throwIllegalArgumentException();
    }

    @Override
    public void done() {
        throwIllegalArgumentException();
    }

    @Override
    public void internalWorked(double work) {
        throwIllegalArgumentException();
    }

    @Override
    public boolean isCanceled() {
        // Cancellation can't be requested on the root: this always reports false, and setCanceled
        // throws.
        return false;
    }

    @Override
    public void setCanceled(boolean value) {
        throwIllegalArgumentException();
    }

    @Override
    public void setTaskName(String name) {
        throwIllegalArgumentException();
    }

    @Override
    public void subTask(String name) {
        throwIllegalArgumentException();
    }

    @Override
    public void worked(int work) {
        throwIllegalArgumentException();
    }

    /**
     * Shared by the root's progress setters, so progress must be reported through a monitor
     * obtained from wrapProgressMonitor or a sub context.
     */
    private void throwIllegalArgumentException() {
        throw new IllegalArgumentException("Progress operation attempted outside of Execution Service.  Use the IExecutionService exec() methods to fix this.");
    }

    @Override
    public boolean requiresFork() {
        return false;
    }

    @Override
    public Throwable getCreatedBy() {
        return this.createdBy;
    }

    @Override
    public void setExecutionExceptionHandler(IExecutionExceptionHandler executionExceptionHandler) {
    }

    @Override
    public IExecutionContext getParent() {
        return null;
    }

    @Override
    public void addProgressListener(IProgressListener l) {
    }

    @Override
    public void removeProgressListener(IProgressListener l) {
    }

    @Override
    public String getTaskName() {
        return null;
    }

    @Override
    public String getSubTaskName() {
        return null;
    }

    @Override
    public int getTotalWork() {
        return 0;
    }

    @Override
    public int getWorked() {
        return 0;
    }

    @Override
    public boolean isNotStarted() {
        return false;
    }

    @Override
    public boolean isInProgress() {
        return false;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public void reset() {
    }

    @Override
    public void updateProgress(boolean updateRootContext, String taskName, String subTask, int totalWork, int totalWorked) {
    }

    @Override
    public Thread getCreatedByThread() {
        return this.createdByThread;
    }

    /**
     * Leases opened on this context, with the most recent on top; the stack is created on the
     * first openResourceLease.
     */
    private Stack<IResourceLease> leaseStack;

    @Override
    public IResourceLease getResourceLease() {
        // Returns the innermost open lease, or null when none was ever opened or all have been
        // closed.
        if (leaseStack == null || leaseStack.isEmpty()) {
            return null;
        } else {
            return leaseStack.peek();
        }
    }

    @Override
    public void openResourceLease(IResourceLease lease) {
        if (leaseStack == null) {
            leaseStack = new Stack<IResourceLease>();
        }
        leaseStack.push(lease);
    }

    @Override
    public void closeResourceLease(IResourceLease lease) {
        // Leases must be closed in reverse order of opening. The top is compared by identity, so
        // an equal but different lease object is rejected and the stack is left unchanged.
        if (leaseStack == null || leaseStack.isEmpty()) {
            throw new IllegalStateException("Attempting to remove lease from empty stack");
        }
        if (leaseStack.peek() != lease) {
            throw new IllegalStateException("Attempting to remove lease that isn't at the top of the stack");
        }
        leaseStack.pop();
    }

    /**
     * Set from outside through setExecutionThread; this class only stores and returns it.
     */
    private Thread executionThread;
    @Override
    public Thread getExecutionThread() {
        return this.executionThread;
    }
    @Override
    public void setExecutionThread(Thread thread) {
        this.executionThread = thread;
    }

    @Override
    public void checkCanceled() throws ExecutionCanceledException {
    }

    @Override
    public void sendProgressUpdate() {
    }

    @Override
    public boolean willCreateProgressPopup(IExecutionContext executionContext) {
        return false;
    }

}
