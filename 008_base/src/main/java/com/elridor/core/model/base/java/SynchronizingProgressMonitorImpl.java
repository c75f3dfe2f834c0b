/*
 * A progress monitor that records its own task state and forwards each begin, work, naming, cancel
 * and done call to an optional update monitor and to the monitors of callers blocked in join. join
 * registers the caller's monitor and, if a task is running, replays the task name, total, worked
 * units and subtask into it. It then waits on this object until done marks the monitor Completed
 * and calls notifyAll. The joined list is guarded by synchronizing on the list itself, and the
 * completion wait uses this object's lock. reset puts the task state back to NotStarted for reuse.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IStatefulProgressMonitor;
import com.elridor.core.model.base.api.ISynchronizingProgressMonitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;

public class SynchronizingProgressMonitorImpl implements ISynchronizingProgressMonitor {

  /**
   * Stored for callers; nothing else in this class reads it.
   */
  private Thread performingThread;

  @Override
  public Thread getPerformingThread() {
    return performingThread;
  }

  @Override
  public void setPerformingThread(Thread performingThread) {
    this.performingThread = performingThread;
  }

  /**
   * One entry per join call still waiting; each receives every forwarded call until its join
   * returns.
   */
  private List<JoiningProgressMonitor> joiningProgressMonitors = new ArrayList<JoiningProgressMonitor>();

  private String taskName;

  private String subTaskName;

  /**
   * Total work to perform
   */
  private int totalWork = 0;

  /**
   * Units of work brought forward
   */
  private int worked = 0;

  /**
   * Define if the monitor has been marked to be cancelled
   */
  private boolean cancelled;

  /**
   * State of the completion marker for the monitor.
   */
  private IStatefulProgressMonitor.CompletionState completionState = IStatefulProgressMonitor.CompletionState.NotStarted;

  /**
   * Monitor to send progress updates to
   */
  private IProgressMonitor updateProgressMonitor;

  @Override
  public void beginTask(String name, int totalWork) {
    // State is recorded before forwarding so that a later join can replay it into its own monitor.
    completionState = IStatefulProgressMonitor.CompletionState.InProgress;
    taskName = name;
    this.totalWork = totalWork;

    if (updateProgressMonitor != null) {

      updateProgressMonitor.beginTask(name, totalWork);
    }

    synchronized (joiningProgressMonitors) {
      for (final JoiningProgressMonitor joiningProgressMonitor : joiningProgressMonitors) {
        // join accepts a null parent (it only skips the replay), so entries may hold a null
        // monitor and each forwarding loop checks for it.
        if (joiningProgressMonitor.getProgressMonitor() != null) {
           joiningProgressMonitor.getProgressMonitor().beginTask(name, totalWork);
        }
      }
    }
  }

  @Override
  public void done() {
    // Holding this object's lock is required for notifyAll, and join tests completionState under
    // the same lock.
    synchronized (this) {
      completionState = IStatefulProgressMonitor.CompletionState.Completed;
      // Reports full progress once done, e.g. total 100 with 60 worked reads back as 100.
      worked = totalWork;

      if (updateProgressMonitor != null) {
        updateProgressMonitor.done();
      }

      synchronized (joiningProgressMonitors) {
        for (int i=joiningProgressMonitors.size()-1; i>=0; i--) {
          final JoiningProgressMonitor joiningProgressMonitor = joiningProgressMonitors.get(i);
          if (joiningProgressMonitor.getProgressMonitor() != null) {
             joiningProgressMonitor.getProgressMonitor().done();
          }
        }
      }

      // Wakes every thread waiting in join; each rechecks completionState before leaving its loop.
      notifyAll();
    }
  }

  @Override
  public void internalWorked(double work) {
    worked += work;
    if (updateProgressMonitor != null) {
      updateProgressMonitor.internalWorked(work);
    }
    synchronized (joiningProgressMonitors) {
      for (final JoiningProgressMonitor joiningProgressMonitor : joiningProgressMonitors) {
        if (joiningProgressMonitor.getProgressMonitor() != null) {
           joiningProgressMonitor.getProgressMonitor().internalWorked(work);
        }
      }
    }
  }

  @Override
  public boolean isCanceled() {
    // Returns only the local flag set by setCanceled; a joined monitor being cancelled does not
    // change it.
    return cancelled;
  }

  @Override
  public void setCanceled(boolean value) {
    // Cancellation reaches joined monitors too, so each joiner's own monitor also reports
    // cancelled.
    cancelled = value;
    if (updateProgressMonitor != null) {
      updateProgressMonitor.setCanceled(value);
    }
    synchronized (joiningProgressMonitors) {
      for (final JoiningProgressMonitor joiningProgressMonitor : joiningProgressMonitors) {
        if (joiningProgressMonitor.getProgressMonitor() != null) {
           joiningProgressMonitor.getProgressMonitor().setCanceled(value);
        }
      }
    }
  }

  @Override
  public void setTaskName(String name) {
    taskName = name;
    if (updateProgressMonitor != null) {
      updateProgressMonitor.setTaskName(name);
    }
    synchronized (joiningProgressMonitors) {
      for (final JoiningProgressMonitor joiningProgressMonitor : joiningProgressMonitors) {
        if (joiningProgressMonitor.getProgressMonitor() != null) {
           joiningProgressMonitor.getProgressMonitor().setTaskName(name);
        }
      }
    }
  }

  @Override
  public void subTask(String name) {
    subTaskName = name;
    if (updateProgressMonitor != null) {
      updateProgressMonitor.subTask(name);
    }
    synchronized (joiningProgressMonitors) {
      for (final JoiningProgressMonitor joiningProgressMonitor : joiningProgressMonitors) {
        if (joiningProgressMonitor.getProgressMonitor() != null) {
           joiningProgressMonitor.getProgressMonitor().subTask(name);
        }
      }
    }
  }

  @Override
  public void worked(int work) {
    worked += work;
    if (updateProgressMonitor != null) {
      updateProgressMonitor.worked(work);
    }
    synchronized (joiningProgressMonitors) {
      for (final JoiningProgressMonitor joiningProgressMonitor : joiningProgressMonitors) {
        if (joiningProgressMonitor.getProgressMonitor() != null) {
           joiningProgressMonitor.getProgressMonitor().worked(work);
        }
      }
    }
  }

  @Override
  public boolean isNotStarted() {
    // A null state counts as not started, like NotStarted itself.
    if ((completionState != null) && (completionState != IStatefulProgressMonitor.CompletionState.NotStarted)) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  public boolean isInProgress() {
    if (completionState == IStatefulProgressMonitor.CompletionState.InProgress) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean isCompleted() {
    if (completionState == IStatefulProgressMonitor.CompletionState.Completed) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public long join(IProgressMonitor parentProgressMonitor) throws InterruptedException {
    // Joining this monitor to itself, directly or through a wrapper, would forward each update
    // back into this monitor without end, so it is rejected.
    if ((parentProgressMonitor == this) || ((parentProgressMonitor instanceof ProgressMonitorWrapper)
        && (((ProgressMonitorWrapper) parentProgressMonitor).getWrappedProgressMonitor() == this))) {
      throw new IllegalArgumentException("Self-referencing join call");
    }
    // Tested before the root check, so an already completed monitor returns 0 even for a root
    // context.
    if (completionState == IStatefulProgressMonitor.CompletionState.Completed) {
      return 0L;
    }

    if (parentProgressMonitor instanceof IRootExecutionContext) {
      throw new IllegalArgumentException("Attempt to join to Root Progress Context");
    }

    // Timing starts before registration and replay, so the returned milliseconds include them.
    final long startUtc = System.currentTimeMillis();
    // A fresh holder per call: ArrayList.remove matches it by identity, so a parent joined twice
    // loses only this call's entry.
    final JoiningProgressMonitor joiningProgressMonitor = new JoiningProgressMonitor(parentProgressMonitor);
    synchronized (joiningProgressMonitors) {
      joiningProgressMonitors.add(joiningProgressMonitor);
    }

    // Populate the current task info
    if ((completionState == IStatefulProgressMonitor.CompletionState.InProgress) && (parentProgressMonitor != null)) {
      // Replays progress so the parent catches up, e.g. task "load" of 100 with 40 done gives
      // beginTask("load", 100) then worked(40); a monitor not yet started instead reaches the
      // parent later through the joined list.
      parentProgressMonitor.beginTask(taskName, totalWork);
      if (worked > 0) {
        parentProgressMonitor.worked(worked);
      }
      if (subTaskName != null) {
        parentProgressMonitor.subTask(subTaskName);
      }
    }

    synchronized (this) {
      // Blocks the caller until done() marks this monitor completed and calls notifyAll.
      while (completionState != IStatefulProgressMonitor.CompletionState.Completed) {
        wait();
      }
    }

    synchronized (joiningProgressMonitors) {
      // After removal, calls made following a reset no longer reach this parent.
      joiningProgressMonitors.remove(joiningProgressMonitor);
    }

    final long endUtc = System.currentTimeMillis();
    return endUtc - startUtc;
  }

  @Override
  public void reset() {
    // Leaves the cancelled flag, the update monitor and any joined monitors unchanged.
    completionState = IStatefulProgressMonitor.CompletionState.NotStarted;
    worked = 0;
    totalWork = 0;
    taskName = null;
    subTaskName = null;
  }

  /**
   * Plain holder; it keeps no equals override, so each instance is distinct in the list.
   */
  private class JoiningProgressMonitor {
    private IProgressMonitor progressMonitor;

    /**
     * Create an instance with the specified monitor
     *
     * @param progressMonitor the monitor to report progress updates to
     */
    public JoiningProgressMonitor(IProgressMonitor progressMonitor) {
      this.progressMonitor = progressMonitor;
    }

    public IProgressMonitor getProgressMonitor() {
      return progressMonitor;
    }
  }

  @Override
  public String getTaskName() {
    return taskName;
  }

  @Override
  public String getSubTaskName() {
    return subTaskName;
  }

  @Override
  public int getTotalWork() {
    return totalWork;
  }

  @Override
  public int getWorked() {
    return worked;
  }

  @Override
  public void setUpdateProgressMonitor(IProgressMonitor updateProgressMonitor) {
    // A single target, replaced on each call; null stops forwarding to it.
    this.updateProgressMonitor = updateProgressMonitor;
  }

  @Override
  public void setCompleted() {
    // Unlike done, this only changes the state: it forwards nothing and does not call notifyAll. A
    // join started afterwards returns 0 at once.
    this.completionState = IStatefulProgressMonitor.CompletionState.Completed;

  }

}
