/*
 * Tracks one step of a possibly nested task: its progress, cancellation, result and resource
 * leases. Each progress call is passed on to an Eclipse progress monitor, and the context also
 * keeps its own counters. Contexts form a chain through their parent, and the monitor and
 * exception handler are looked up along that chain. subExecutionContext builds a child whose
 * monitor uses up a share of the parent's ticks. Every progress change ends in sendProgressUpdate,
 * which notifies this context's listeners using the outermost task name and work totals found
 * among its ancestors. Leases are kept on a stack and must be closed in reverse order of opening.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IExecutionService;
import com.elridor.core.model.base.api.exceptions.ExecutionCanceledException;
import com.elridor.core.model.base.lockmanager.api.IResourceLease;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class ExecutionContextImpl implements IExecutionContext
{
	private IExecutionContext parentExecutionContext;
	private IProgressMonitor progressMonitor;
	private IExecutionExceptionHandler executionExceptionHandler;
	private Object executionResult;
	private Throwable executionException;
	/**
	 * Holds a stack trace of where the context was made, captured only when
	 * IExecutionService.DEBUG is set; otherwise it stays null, as does createdByThread.
	 */
	private Throwable createdBy;
	private Thread createdByThread;
	private Thread executionThread;
	private Stack<IResourceLease> leaseStack;

	private String taskName;
	private String subTask;
	/**
	 * Stays 0 until beginTask; reset sets it to -1, and sendProgressUpdate only treats values
	 * above 0 as a known total.
	 */
	private int totalWork;
	private int worked;
	private boolean started;
	private boolean completed;
	private boolean cancelled;
	/**
	 * Created on the first addProgressListener call; null means no listener was ever added.
	 */
	private List<IProgressListener> listeners;

	public ExecutionContextImpl(IExecutionContext parentExecutionContext, IProgressMonitor progressMonitor, IExecutionExceptionHandler executionExceptionHandler)
	{
		this.parentExecutionContext = parentExecutionContext;
		this.progressMonitor = progressMonitor;
		this.executionExceptionHandler = executionExceptionHandler;
		if (IExecutionService.DEBUG)
		{
			createdBy = new Exception();
			createdByThread = Thread.currentThread();
		}
	}

	@Override
	public IProgressMonitor getProgressMonitor()
	{
		// Falls back along the parent chain, so a child without its own monitor reports through
		// its nearest ancestor's monitor. Returns null if no context in the chain has one, and the
		// progress methods below then fail with a NullPointerException.
		if (progressMonitor != null)
		{
			return progressMonitor;
		}
		if (parentExecutionContext != null)
		{
			return parentExecutionContext.getProgressMonitor();
		}
		return null;
	}
	
	@Override
	public IExecutionExceptionHandler getExecutionExceptionHandler()
	{
		// Uses the same parent-chain fallback as getProgressMonitor; subcontexts are built with a
		// null handler, so they use their parent's handler.
		if (executionExceptionHandler != null)
		{
			return executionExceptionHandler;
		}
		if (parentExecutionContext != null)
		{
			return parentExecutionContext.getExecutionExceptionHandler();
		}
		return null;
	}
	
	@Override
	public Object getExecutionResult()
	{
		return executionResult;
	}
	
	@Override
	public void setExecutionResult(Object executionResult)
	{
		this.executionResult = executionResult;
	}
	
	@Override
	public Throwable getExecutionException()
	{
		return executionException;
	}
	
	@Override
	public void setExecutionException(Throwable executionException)
	{
		this.executionException = executionException;
	}

	@Override
	public Thread getExecutionThread()
	{
		return executionThread;
	}
	
	@Override
	public void setExecutionThread(Thread executionThread)
	{
		this.executionThread = executionThread;
	}
	
	@Override
	public IExecutionContext subExecutionContext(int totalWork)
	{
		// The child monitor maps all of its own work onto totalWork ticks of the resolved monitor;
		// for example, totalWork 10 on a parent that began with 100 moves the parent 10 ticks when
		// the child finishes.
		IProgressMonitor subProgressMonitor = new MainTaskUpdatingSubProgressMonitor(getProgressMonitor(), totalWork); 
		return new ExecutionContextImpl(this, subProgressMonitor, null);
	}

	@Override
	public void beginTask(String name, int totalWork)
	{
		getProgressMonitor().beginTask(name, totalWork);
		// reset clears the previous run and marks the context started, so isInProgress stays true
		// until done is called.
		reset();
		this.taskName = name;
		this.totalWork = totalWork;
		this.subTask = null;
		this.worked = 0;
		sendProgressUpdate();
	}
	
	@Override
	public void sendProgressUpdate()
	{
		String task = this.taskName;
		int work = this.totalWork;
		int worked = this.worked;
		// Later iterations overwrite earlier ones, so the outermost ancestor with a task name and
		// the outermost with a positive total win. For example, a child at 3 of 10 under a parent
		// at 40 of 100 reports 40 of 100.
		for (IExecutionContext parentEc = getParent(); parentEc != null; parentEc = parentEc.getParent())
		{
			if (parentEc.getTaskName() != null)
			{
				task = parentEc.getTaskName();
			}
			if (parentEc.getTotalWork() > 0)
			{
				work = parentEc.getTotalWork();
				worked = parentEc.getWorked();
			}
		}
		
		if (this.listeners != null)
		{
			// Iterates over a copy, so a listener may add or remove listeners during its callback
			// without a ConcurrentModificationException.
			for (IProgressListener l : new ArrayList<>(this.listeners))
			{
				l.progressUpdate(task, this.subTask, work, worked, this.started && !this.completed, this.completed, this.cancelled);
			}
		}
	}

	@Override
	public void done()
	{
		getProgressMonitor().done();
		this.completed = true;
		sendProgressUpdate();
	}

	@Override
	public void internalWorked(double work)
	{
		getProgressMonitor().internalWorked(work);
		this.worked += work;
		sendProgressUpdate();
	}

	@Override
	public String getTaskName()
	{
		return this.taskName;
	}

	@Override
	public String getSubTaskName()
	{
		return this.subTask;
	}

	@Override
	public int getTotalWork()
	{
		return this.totalWork;
	}

	@Override
	public int getWorked()
	{
		return this.worked;
	}
	
	@Override
	public boolean isNotStarted()
	{
		// True only before the first beginTask, because reset always sets started and nothing
		// clears it.
		if (!this.started && !this.completed)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isInProgress()
	{
		if (this.started && !this.completed)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isCompleted()
	{
		return this.completed;
	}
	
	@Override
	public void reset()
	{
		this.taskName = null;
		this.totalWork = -1;
		this.worked = 0;
		this.started = true;
		this.completed = false;
		this.cancelled = false;
	}

	@Override
	public boolean isCanceled()
	{
		// A canceled parent also counts, but the walk stops below any IRootExecutionContext, so a
		// root's own canceled state is not consulted by this check.
		if (getProgressMonitor().isCanceled())
		{
			return true;
		}
		if (getParent() != null && !(getParent() instanceof IRootExecutionContext) && getParent().isCanceled())
		{
			return true;
		}
		return false;
	}

	@Override
	public void setCanceled(boolean value)
	{
		getProgressMonitor().setCanceled(value);
		this.cancelled = value;
		sendProgressUpdate();
	}

	@Override
	public void setTaskName(String name)
	{
		getProgressMonitor().setTaskName(name);
		this.taskName = name;
		sendProgressUpdate();
	}

	@Override
	public void subTask(String name)
	{
		getProgressMonitor().subTask(name);
		this.subTask = name;
		sendProgressUpdate();
	}

	@Override
	public void worked(int work)
	{
		getProgressMonitor().worked(work);
		this.worked += work;
		sendProgressUpdate();
	}

	@Override
	public Throwable getCreatedBy()
	{
		return createdBy;
	}

	@Override
	public Thread getCreatedByThread()
	{
		return createdByThread;
	}
	
	/**
	 * Passes style 0 to SubProgressMonitor and repeats each beginTask name as a subtask, so the
	 * name reaches the parent monitor's subtask label.
	 */
	class MainTaskUpdatingSubProgressMonitor extends SubProgressMonitor
	{

		public MainTaskUpdatingSubProgressMonitor(IProgressMonitor monitor, int ticks)
		{
			super(monitor, ticks, 0);
		}

		@Override
		public void beginTask(String name, int totalWork)
		{
			super.beginTask(name, totalWork);
			super.subTask(name);
		}
		
	}
	
	@Override
	public void setExecutionExceptionHandler(IExecutionExceptionHandler executionExceptionHandler)
	{
		this.executionExceptionHandler = executionExceptionHandler;
	}

	@Override
	public IExecutionContext getParent()
	{
		return parentExecutionContext;
	}

	@Override
	public void addProgressListener(IProgressListener l)
	{
		if (this.listeners == null)
		{
			this.listeners = new ArrayList<>();
		}
		
		this.listeners.add(l);
	}

	@Override
	public void removeProgressListener(IProgressListener l)
	{
		if (this.listeners == null)
		{
			return;
		}
		
		this.listeners.remove(l);
	}

	@Override
	public void updateProgress(boolean updateRootContext, String taskName, String subTask, int totalWork, int totalWorked)
	{
		IExecutionContext target = this;
		if (updateRootContext)
		{
			// Climbs to the topmost context that sits directly below a root context, or to the top
			// of the chain if there is no root.
			while (target.getParent() != null && !(target.getParent() instanceof IRootExecutionContext))
			{
				target = target.getParent();
			}
		}
		
		// Only the task name, subtask and worked count are compared, so a call that changes only
		// totalWork returns here without effect.
		if (equals(target.getTaskName(), taskName) &&
			equals(target.getSubTaskName(), subTask) &&
			target.getWorked() == totalWorked)
		{
			return;
		}


		// A completed target is restarted with the new total and then given all of totalWorked at
		// once. Otherwise only the difference is added; for example, worked 30 and totalWorked 45
		// advance it by 15.
		if (target.isCompleted())
		{
			target.beginTask(taskName, totalWork);
			target.worked(totalWorked);
		}
		else
		{
			target.setTaskName(taskName);
			target.subTask(subTask);
			target.worked(totalWorked - target.getWorked());
		}

		target.sendProgressUpdate();
	}
	
	/**
	 * Null-safe comparison: two nulls are equal, and a null never equals a non-null string.
	 */
	private boolean equals(String s1, String s2)
	{
		if (s1 == null)
		{
			if (s2 == null)
			{
				return true;
			}
			return false;
		}
		return s1.equals(s2);
	}

	@Override
	public synchronized IResourceLease getResourceLease()
	{
		// Returns the most recently opened lease that is still open, or null when none is open.
		if (this.leaseStack == null || this.leaseStack.isEmpty())
		{
			return null;
		}
		return this.leaseStack.peek();
	}

	@Override
	public synchronized void openResourceLease(IResourceLease lease)
	{
		if (this.leaseStack == null)
		{
			this.leaseStack = new Stack<>();
		}
		this.leaseStack.push(lease);
	}

	@Override
	public synchronized void closeResourceLease(IResourceLease lease)
	{
		if (this.leaseStack != null && !leaseStack.isEmpty())
		{
			IResourceLease topLease = this.leaseStack.peek(); 
			// Leases are compared by identity and must be closed in reverse order of opening; a
			// mismatch leaves the stack untouched and throws.
			if (topLease != lease)
			{
				throw new IllegalStateException("Attempting to remove lease that isn't at the top of the stack");
			}
			leaseStack.pop();
			return;
		}
		throw new IllegalStateException("Attempting to remove lease from empty stack");
	}

	@Override
	public void checkCanceled() throws ExecutionCanceledException
	{
		// Turns the canceled state of this context and its non-root ancestors into an
		// ExecutionCanceledException for callers that need to abort.
		if (isCanceled())
		{
			throw new ExecutionCanceledException();
		}
	}
}
