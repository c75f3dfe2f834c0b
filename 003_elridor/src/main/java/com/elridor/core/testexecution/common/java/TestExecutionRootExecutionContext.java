/*
 * Serves as the root of an execution-context chain for test runs and acts as its own progress
 * monitor and exception handler. Its direct progress methods throw IllegalArgumentException, so
 * real progress goes through TestExecutionProgressMonitor instances created by wrapProgressMonitor
 * and subExecutionContext. Each monitor schedules a task two seconds after beginTask on a shared,
 * lazily created two-thread scheduler, and only then opens a PROGRESS log record; it updates that
 * record as the work, task or sub-task changes and closes it on done. The context also keeps a
 * stack of resource leases that must close in reverse order of opening, records the execution
 * thread, and in debug mode captures where and on which thread it was created.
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

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class TestExecutionRootExecutionContext implements IRootExecutionContext, IExecutionExceptionHandler {

    /**
     * Created on first use by getScheduledThreadPoolExecutor and shared by every progress monitor
     * of this context.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
    private Throwable createdBy;
    private Thread createdByThread;
    private Thread executionThread;
    /**
     * Created on the first openResourceLease; the top of the stack is the current lease.
     */
    private Stack<IResourceLease> leaseStack;

    public TestExecutionRootExecutionContext() {
        super();
        if (IExecutionService.DEBUG) {
            // The exception is never thrown; it only captures the constructor's stack trace so
            // getCreatedBy can report it.
            createdBy = new Exception();
            createdByThread = Thread.currentThread();
        }
    }

    @Override
    public boolean handleExecutionException(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, String taskName,
            Throwable exception) {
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
        if (progressMonitor == null) {
            return new TestExecutionProgressMonitor(runtimeConfiguration);
        }
        return progressMonitor;
    }

    private ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor() {
        if (scheduledThreadPoolExecutor == null) {
            // The pool keeps two core threads; with allowCoreThreadTimeOut they exit after 2 idle
            // seconds. An idle context therefore holds no threads, and the next schedule call
            // starts them again.
            scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(2);
            scheduledThreadPoolExecutor.setKeepAliveTime(2, TimeUnit.SECONDS);
            scheduledThreadPoolExecutor.allowCoreThreadTimeOut(true);
        }
        return scheduledThreadPoolExecutor;
    }

    /**
     * An inner class, so every monitor shares the outer context's scheduler. completionState moves
     * from NotStarted to InProgress on beginTask and to Completed on done. logRecordId stays -1
     * until the delayed task logs, then holds the id of the record that later updates overwrite.
     */
    private class TestExecutionProgressMonitor implements IProgressMonitor, IStatefulProgressMonitor {

        private IRuntimeConfiguration runtimeConfiguration;
        private ITestExecutionContext testExecutionContext;
        private long logRecordId = -1;
        private CompletionState completionState = CompletionState.NotStarted;
        private String taskName;
        private String subTask;
        private int totalWork;
        private double worked;
        private ScheduledFuture<?> scheduler;

        public TestExecutionProgressMonitor(IRuntimeConfiguration runtimeConfiguration) {
            super();
            this.runtimeConfiguration = runtimeConfiguration;
            // The configuration is cast to ITestExecutionContext, so any non-null configuration
            // passed in must also implement that interface; a null argument casts to null.
            this.testExecutionContext = (ITestExecutionContext) runtimeConfiguration;
        }

        @Override
        public synchronized void beginTask(String name, int totalWorkArg) {
            taskName = name;
            totalWork = totalWorkArg;
            completionState = CompletionState.InProgress;
            if (scheduler == null) {
                // Only log progress for tasks still running after the delay
                scheduler = getScheduledThreadPoolExecutor().schedule(new Runnable() {

                    @Override
                    public void run() {
                        // Locks the monitor rather than the Runnable, so this body cannot run at
                        // the same time as the synchronized beginTask or done.
                        synchronized (TestExecutionProgressMonitor.this) {
                            // Clearing scheduler first lets a later beginTask schedule again, and
                            // tells done that the delay has already passed.
                            scheduler = null;
                            // Suppose done wins the lock while this task waits for it. done then
                            // sets Completed and clears scheduler, and this returns without
                            // logging. A task that finishes within the delay is never logged; for
                            // example, done after 500 ms cancels the pending log before it fires.
                            if (completionState == CompletionState.Completed) {
                                return;
                            }
                            // The first firing creates the record. A later beginTask on the same
                            // monitor, after that record exists, schedules again and lands in the
                            // update branch.
                            if (logRecordId < 0) {
                                logRecordId = LoggingSupport.info(runtimeConfiguration, LogRecordType.PROGRESS, getTaskNameWithProgress());
                            } else {
                                LoggingSupport.update(runtimeConfiguration, logRecordId, LogRecordType.PROGRESS,
                                        getTaskNameWithProgress());
                            }
                        }
                    }
                }, 2, TimeUnit.SECONDS);
            }
        }

        @Override
        public synchronized void done() {
            completionState = CompletionState.Completed;
            if (scheduler != null) {
                scheduler.cancel(false);
                scheduler = null;
            } else {
                if (logRecordId >= 0) {
                    LoggingSupport.update(runtimeConfiguration, logRecordId, LogRecordType.PROGRESS, getTaskNameWithProgress());
                    testExecutionContext.closeParentLogRecord(logRecordId);
                    logRecordId = -1;
                }
            }
        }

        @Override
        public void internalWorked(double work) {
            worked += work;
            if (logRecordId >= 0) {
                LoggingSupport.update(runtimeConfiguration, logRecordId, LogRecordType.PROGRESS, getTaskNameWithProgress());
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
        public void setTaskName(String name) {
            taskName = name;
            if (logRecordId >= 0) {
                LoggingSupport.update(runtimeConfiguration, logRecordId, LogRecordType.PROGRESS, getTaskNameWithProgress());
            }
        }

        @Override
        public void subTask(String name) {
            subTask = name;
            if (logRecordId >= 0) {
                LoggingSupport.update(runtimeConfiguration, logRecordId, LogRecordType.PROGRESS, getTaskNameWithProgress());
            }
        }

        @Override
        public void worked(int work) {
            worked += work;
            if (logRecordId >= 0) {
                LoggingSupport.update(runtimeConfiguration, logRecordId, LogRecordType.PROGRESS, getTaskNameWithProgress());
            }
        }

        /**
         * Builds "task: subtask ... X", where a null task name becomes empty and the sub-task part
         * is skipped when empty. X is "done" once completed, "in progress" when totalWork is 0 or
         * negative, and otherwise a percentage truncated and capped at 100. For example, worked
         * 2.5 of 4 gives 62%, and worked 5 of 4 gives 125, capped to 100%.
         */
        private String getTaskNameWithProgress() {
            StringBuilder builder = new StringBuilder(StringSupport.emptyIfNull(taskName));
            if (!StringUtils.isEmpty(subTask)) {
                builder.append(": ").append(subTask);
            }
            if (completionState == CompletionState.Completed) {
                builder.append(" ... done");
            } else if (totalWork <= 0) {
                builder.append(" ... in progress");
            } else {
                builder.append(new StringBuilder(" ... ").append(Math.min(100, (int) (worked * 100.0 / totalWork))).append("%").toString());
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
            return (int) worked;
        }

        @Override
        public boolean isNotStarted() {
            if (completionState == CompletionState.NotStarted) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isInProgress() {
            if (completionState == CompletionState.InProgress) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isCompleted() {
            if (completionState == CompletionState.Completed) {
                return true;
            }
            return false;
        }

        @Override
        public void reset() {
            completionState = CompletionState.NotStarted;
            taskName = null;
            subTask = null;
            totalWork = 0;
            worked = 0.0;
        }

    }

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

    private void throwIllegalArgumentException() {
        throw new IllegalArgumentException("Progress operation attempted outside of Execution Service.  Use the IExecutionService exec() methods to fix this.");
    }

    @Override
    public boolean requiresFork() {
        return false;
    }

    @Override
    public Throwable getCreatedBy() {
        return createdBy;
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
        return createdByThread;
    }

    @Override
    public IResourceLease getResourceLease() {
        if (leaseStack == null || leaseStack.isEmpty()) {
            return null;
        }
        return leaseStack.peek();
    }

    @Override
    public void openResourceLease(IResourceLease lease) {
        if (leaseStack == null) {
            leaseStack = new Stack<>();
        }
        leaseStack.push(lease);
    }

    @Override
    public void closeResourceLease(IResourceLease lease) {
        if(leaseStack == null || leaseStack.isEmpty()) {
            throw new IllegalStateException("Attempting to remove lease from empty stack");
        }
        if(leaseStack.peek() != lease) {
            throw new IllegalStateException("Attempting to remove lease that isn't at the top of the stack");
        }
        leaseStack.pop();
    }

    @Override
    public Thread getExecutionThread() {
        return executionThread;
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
