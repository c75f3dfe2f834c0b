/*
 * Runs executables inside execution contexts that carry progress, cancellation, result and
 * exception slots, and resource leases. Each thread keeps its own stack of open contexts, whose
 * top is the current context and the default parent for new ones, with the root context as
 * fallback. Most exec methods wrap the work in a Runnable that pushes the context, runs the
 * executable, records or handles what it throws and pops the context; it runs inline, or on a pool
 * thread when the root context requires a fork. Lock variants first obtain a lease and map its id
 * to the context, so a lease cancellation can cancel and interrupt the holder.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IExecutable;
import com.elridor.core.model.base.api.IExecutableWithResult;
import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IExecutionService;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IStatefulProgressMonitor;
import com.elridor.core.model.base.api.ISynchronizingProgressMonitor;
import com.elridor.core.model.base.api.exceptions.ExecutionCanceledException;
import com.elridor.core.model.base.lockmanager.api.ILockDebugInfo;
import com.elridor.core.model.base.lockmanager.api.ILockManager;
import com.elridor.core.model.base.lockmanager.api.ILockOptions;
import com.elridor.core.model.base.lockmanager.api.ILockRequestor;
import com.elridor.core.model.base.lockmanager.api.ILockableResource;
import com.elridor.core.model.base.lockmanager.api.IResourceLease;
import com.elridor.core.model.base.lockmanager.api.IResourceLeaseCancellationListener;
import com.elridor.core.model.base.lockmanager.api.IResourceLeaseWaitResponse;
import com.elridor.core.model.base.lockmanager.api.LockFactory;
import com.elridor.core.model.base.lockmanager.java.LockDebugInfoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

public class ExecutionServiceImpl implements IExecutionService, IResourceLeaseCancellationListener
{
	/**
	 * Sentinel total-work value: when a call passes -2, its runnable neither begins nor ends a
	 * task on the context, leaving that to whoever began it. The syncExec overload without a task
	 * name passes this value.
	 */
	private static final int WORK_UNDEFINED = -2;
	
    /**
     * Per-thread stack of contexts opened with openExecutionContextForThread; nested runs on one
     * thread push on top of each other. Because it is thread-local, a context pushed on a pool
     * thread is not seen by the thread that submitted the work.
     */
    private ThreadLocal<Stack<IExecutionContext>> tlExecutionContext = new ThreadLocal<Stack<IExecutionContext>>();

	/**
	 * Fallback current context, parent of contexts created with no open context or for a UI
	 * monitor, and the source of requiresFork. openExecutionContextForThread and
	 * createExecutionContext dereference it, so it must be set before they are used.
	 */
	private IRootExecutionContext rootExecutionContext;
	
	/**
	 * Waits for work submitted to the sync pool and can be replaced through
	 * setExecutionThreadJoiner; the default blocks on the Future and discards its exceptions, so
	 * outcomes travel only through the context.
	 */
	private IExecutionThreadJoiner executionThreadJoiner = new DefaultExecutionThreadJoiner();
	
	/**
	 * Created lazily by getSyncThreadPool with five threads; used when a synchronous call must
	 * fork and the caller then waits.
	 */
	private ExecutorService syncThreadPool;
	
	/**
	 * Created lazily by getAsyncThreadPool with three threads; used by asyncExec and by the
	 * blocking execJob, neither of which waits for completion itself.
	 */
	private ExecutorService asyncThreadPool;
	
	// Maps lease ids to the execution context holding the lease
	private Map<String, IExecutionContext> leaseExecutionContextMap;
	
	public void setRootExecutionContext(IRootExecutionContext rootExecutionContext)
	{
		this.rootExecutionContext = rootExecutionContext;
	}

	public IExecutionThreadJoiner getExecutionThreadJoiner()
	{
		return executionThreadJoiner;
	}

	@Override
	public void setExecutionThreadJoiner(IExecutionThreadJoiner executionThreadJoiner)
	{
		this.executionThreadJoiner = executionThreadJoiner;
	}

	@Override
    public IExecutionContext getCurrentExecutionContext()
    {
		// Top of this thread's stack, or the root context when the thread has never opened one or
		// has closed them all.
		Stack<IExecutionContext> threadExecutionContextStack = tlExecutionContext.get();

		if (threadExecutionContextStack == null || threadExecutionContextStack.isEmpty())
		{
			return rootExecutionContext;
		}

		return threadExecutionContextStack.peek();
    }

	@Override
	public IExecutionContext openExecutionContextForThread(final IRuntimeConfiguration runtimeConfiguration, IProgressMonitor progressMonitor)
	{
		// The new context's parent is always the root, not this thread's current context, and it
		// gets no exception handler. It is pushed on the calling thread, so the caller must close
		// it on the same thread.
		IExecutionContext executionContext = new ExecutionContextImpl(rootExecutionContext, progressMonitor, null);
		openExecutionContextForThread(runtimeConfiguration, executionContext);
		return executionContext;
	}

    @Override
	public void openExecutionContextForThread(final IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext)
	{
		// Opening is refused whenever the root context requires a fork, which the message ties to
		// the UI thread; such threads must hand work to a pool instead.
		if (rootExecutionContext.requiresFork())
		{
			throw new IllegalStateException("Attempt to open Execution Context on UI thread");
		}

		// Records the running thread so resourceLeaseCancelled can interrupt it; a context opened
		// again on another thread now points at that thread.
		executionContext.setExecutionThread(Thread.currentThread());

		Stack<IExecutionContext> threadExecutionContextStack = tlExecutionContext.get();

		// The stack is created on a thread's first open and then kept for that thread.
		if (threadExecutionContextStack == null)
		{
			threadExecutionContextStack = new Stack<IExecutionContext>();
			tlExecutionContext.set(threadExecutionContextStack);
		}

		threadExecutionContextStack.push(executionContext);
	}

	@Override
	public void closeExecutionContextForThread(final IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext)
	{
		Stack<IExecutionContext> threadExecutionContextStack = tlExecutionContext.get();

		if (threadExecutionContextStack != null && !threadExecutionContextStack.isEmpty())
		{
			// With a non-empty stack, a null context pops the top. A context that is not on top is
			// logged with an exception carrying the current stack trace and removed by
			// Stack.remove, which takes its first match from the bottom; for stack [A, B], closing
			// A leaves [B]. A context absent from the stack is only logged. An empty or missing
			// stack throws.
			if ((executionContext != null) && (executionContext != threadExecutionContextStack.peek()))
			{
				runtimeConfiguration.getTestLogger().log(Level.WARNING, "closeExecutionContextForThread called on mismatched stack", new IllegalArgumentException("closeExecutionContextForThread called on mismatched stack"));
				threadExecutionContextStack.remove(executionContext);
			}
			else
			{
				threadExecutionContextStack.pop();
			}
		}
		else
		{
			throw new IllegalArgumentException("closeExecutionContextForThread called on empty stack");
		}
	}

	// This completes the link between a parent(ec) and a child(pm) to supply a progress monitor for an execution context
    public IExecutionContext createExecutionContext(final IRuntimeConfiguration runtimeConfiguration, final IExecutionContext ec, final IProgressMonitor pm)
    {
    	// Reflect progress and cancellation to both the parent operation (ec) and the child operation (pm)
    	IProgressMonitor multicastingPm = new IProgressMonitor(){

			// Every reporting call first propagates a cancellation of the child monitor to the
			// parent, then forwards to the parent context and the child monitor, in that order.
			public void worked(int work)
			{
				checkCanceled();
				ec.worked(work);
				pm.worked(work);
			}

			public void subTask(String name)
			{
				checkCanceled();
				ec.subTask(name);
				pm.subTask(name);
			}

			public void setTaskName(String name)
			{
				checkCanceled();
				ec.setTaskName(name);
				pm.setTaskName(name);
			}

			// Sets both sides directly, without the cancellation check, so either one can cancel
			// the pair.
			public void setCanceled(boolean value)
			{
				ec.setCanceled(value);
				pm.setCanceled(value);
			}

			// Canceled if either side is, so a canceled parent context stops the child's work even
			// though checkCanceled never pushes that state into pm.
			public boolean isCanceled()
			{
				return (ec.isCanceled() || pm.isCanceled());
			}

			public void internalWorked(double work)
			{
				checkCanceled();
				ec.internalWorked(work);
				pm.internalWorked(work);
			}

			public void done()
			{
				ec.done();
				pm.done();
			}

			public void beginTask(String name, int totalWork)
			{
				checkCanceled();
				ec.beginTask(name, totalWork);
				pm.beginTask(name, totalWork);
			}

			// One-way propagation: only when pm is canceled and ec is not does it call
			// setCanceled(true), which then marks both sides.
			private void checkCanceled()
			{
				if (pm.isCanceled() && !ec.isCanceled())
				{
					setCanceled(true);
				}
			}
    	};
    	
    	// The context is a child of ec driven by the multicasting monitor, with no handler; it is
    	// not pushed on any thread stack, and the execJob overload with a parent context opens it
    	// on the job thread.
    	return new ExecutionContextImpl(ec, multicastingPm, (IExecutionExceptionHandler)null);    	
    }
	@Override
    public IExecutionContext createExecutionContext(final IRuntimeConfiguration runtimeConfiguration, final IProgressMonitor progressMonitor)
    {
	    // No UI monitor and no handler, so the parent comes from this thread's stack.
	    return createExecutionContext(runtimeConfiguration, progressMonitor, false, null);
    }
	@Override
    public IExecutionContext createExecutionContext(final IRuntimeConfiguration runtimeConfiguration, final IProgressMonitor progressMonitor, boolean isUiProgressMonitor)
    {
	    return createExecutionContext(runtimeConfiguration, progressMonitor, isUiProgressMonitor, null);
    }

	@Override
    public IExecutionContext createExecutionContext(final IRuntimeConfiguration runtimeConfiguration, IExecutionExceptionHandler executionExceptionHandler)
    {
		// Passes a null monitor with the UI flag set, so the parent is always the root and the
		// root wraps the null monitor itself.
		return createExecutionContext(runtimeConfiguration, null, true, executionExceptionHandler);
    }

	@Override
    public IExecutionContext createExecutionContext(final IRuntimeConfiguration runtimeConfiguration, IProgressMonitor progressMonitor, boolean isUiProgressMonitor, IExecutionExceptionHandler executionExceptionHandler)
    {
		IExecutionContext executionContext = null;
		IExecutionContext parentExecutionContext = null;
		IProgressMonitor wrappedProgressMonitor = null;
		
		Stack<IExecutionContext> threadExecutionContextStack = tlExecutionContext.get();
		
		// The root becomes the parent and wraps the monitor when this thread has no open context
		// or a UI monitor is requested; otherwise the current context is the parent and the
		// monitor is used unwrapped, even when null.
		if (threadExecutionContextStack == null || threadExecutionContextStack.isEmpty() || isUiProgressMonitor)
		{
			parentExecutionContext = rootExecutionContext;
			wrappedProgressMonitor = rootExecutionContext.wrapProgressMonitor(runtimeConfiguration, progressMonitor, isUiProgressMonitor);
		}
		else
		{
			parentExecutionContext = threadExecutionContextStack.peek();
			wrappedProgressMonitor = progressMonitor;
		}
		
		// A stateful monitor that already has a task running is wrapped as a sub-monitor worth one
		// unit of that task, so the new context's beginTask scales into that unit instead of
		// restarting the outer task. Example: an outer task of 10 at 4 worked reaches 5 once the
		// child's whole task is done.
		if (wrappedProgressMonitor instanceof IStatefulProgressMonitor)
		{
			IStatefulProgressMonitor statefulProgressMonitor = (IStatefulProgressMonitor)wrappedProgressMonitor;
			if (statefulProgressMonitor.isInProgress())
			{
				wrappedProgressMonitor = new SubProgressMonitor(wrappedProgressMonitor, 1);
			}
		}
		
		// The context is returned unopened; the exec methods push it on whichever thread runs the
		// work.
		executionContext = new ExecutionContextImpl(parentExecutionContext, wrappedProgressMonitor, executionExceptionHandler);
		
		return executionContext;
    }

	@Override
    public void syncExec(final IRuntimeConfiguration runtimeConfiguration, String taskName, int totalWork, final IExecutable executable)
    {
    	// A fresh context with no monitor of its own, parented by this thread's current context or
    	// the root.
    	syncExec(runtimeConfiguration, createExecutionContext(runtimeConfiguration, null, false, null), taskName, totalWork, executable);
    }
	
	@Override
	public void syncExec(final IRuntimeConfiguration runtimeConfiguration, final IExecutionContext executionContext, final String taskName, final int totalWork, final IExecutable executable)
	{
		// Cancellation is checked before logging and before anything is scheduled.
		executionContext.checkCanceled();
		
		logProgressPopupCauses(runtimeConfiguration, executionContext, taskName);
		
		// The body may run on this thread or a pool thread; it opens the context itself because
		// the context stack is per thread.
		Runnable r = new Runnable()
		{
			public void run()
			{
				// A context that already has a task running belongs to an outer caller, so this
				// run neither begins nor ends it. Example: outer beginTask with 10 units, then a
				// nested syncExec with 5 on the same context: no second beginTask and no early
				// done.
				boolean wasInProgress = executionContext.isInProgress();

				if (totalWork != WORK_UNDEFINED && !wasInProgress)
				{
					executionContext.beginTask(taskName, totalWork);
				}

				try
				{
					openExecutionContextForThread(runtimeConfiguration, executionContext);
				
					executable.run(runtimeConfiguration, executionContext);
				}
				catch (ExecutionCanceledException icEx)
				{
					// Cancellation is stored rather than handled so it can be rethrown on the
					// calling thread after the join.
					executionContext.setExecutionException(icEx);
				}
				catch (Throwable t)
				{
					// Any other failure goes to the handler chain on the thread that ran the work
					// and is not rethrown to the caller.
					handleException(runtimeConfiguration, executionContext, taskName, t);
				}
				finally
				{
					// Closing pops the context before done, on the same thread that pushed it.
					closeExecutionContextForThread(runtimeConfiguration, executionContext);
					
					if (totalWork != WORK_UNDEFINED && !wasInProgress)
					{
						executionContext.done();
					}
				}
			}
		};

		// With a fork, the caller blocks in the joiner until the pool thread finishes; without
		// one, the work runs inline on the calling thread.
		if (requiresFork())
		{
			Future<?> f = getSyncThreadPool().submit(r);
			executionThreadJoiner.join(runtimeConfiguration, executionContext, f);
		}
		else
		{
			r.run();
		}

		// Rethrows a stored cancellation on the calling thread once the run is over.
		if (executionContext.getExecutionException() instanceof ExecutionCanceledException)
		{
			throw (ExecutionCanceledException) executionContext.getExecutionException();
		}
	}

	@Override
    public <T> T syncExec(final IRuntimeConfiguration runtimeConfiguration, String taskName, int totalWork, final IExecutableWithResult<T> executable)
    {
    	return syncExec(runtimeConfiguration, createExecutionContext(runtimeConfiguration, null, false, null), taskName, totalWork, executable);
    }
	
	@Override
	public <T> T syncExec(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, final IExecutableWithResult<T> executable)
	{
		// Null task name and the sentinel work value, so the run uses the context's existing task
		// and never begins or ends one.
		return syncExec(runtimeConfiguration, executionContext, null, WORK_UNDEFINED, executable);
	}

	@Override
	public <T> T syncExecWithException(final IRuntimeConfiguration runtimeConfiguration, String taskName, int totalWork, final IExecutableWithResult<T> executable) throws Exception
	{
		// Fresh context parented by this thread's current context or the root, as in the other
		// convenience overloads.
		return syncExecWithException(runtimeConfiguration, createExecutionContext(runtimeConfiguration, null, false, null), taskName, totalWork, executable);
	}

	@Override
	public <T> T syncExecWithException(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, final String taskName, final int totalWork, final IExecutableWithResult<T> executable)
			throws Exception
	{
		executionContext.checkCanceled();
		logProgressPopupCauses(runtimeConfiguration, executionContext, taskName);
		
		// Clears both slots so an outcome left from an earlier run on the same context is not
		// taken for this one's.
		executionContext.setExecutionResult(null);
		executionContext.setExecutionException(null);

		// The one-element array lets the anonymous Runnable hand its result back; when forked, the
		// default joiner's Future.get makes the write visible to the caller.
		final Object[] result = new Object[1];

		Runnable r = new Runnable()
		{
			public void run()
			{
				boolean wasInProgress = executionContext.isInProgress();
				
				try
				{
					openExecutionContextForThread(runtimeConfiguration, executionContext);

					if (totalWork != WORK_UNDEFINED && !wasInProgress)
					{
						executionContext.beginTask(taskName, totalWork);
					}

					result[0] = executable.run(runtimeConfiguration, executionContext);
				}
				catch (Throwable t)
				{
					// Every throwable, cancellation included, is stored for the caller to rethrow.
					executionContext.setExecutionException(t);
				}
				finally
				{
					closeExecutionContextForThread(runtimeConfiguration, executionContext);

					if (totalWork != WORK_UNDEFINED && !wasInProgress)
					{
						executionContext.done();
					}
				}
			}
		};

		if (requiresFork())
		{
			Future<?> f = getSyncThreadPool().submit(r);
			executionThreadJoiner.join(runtimeConfiguration, executionContext, f);
		}
		else
		{
			r.run();
		}

		// Exceptions, checked or not, are rethrown as they are and Errors as Errors; a Throwable
		// that is neither is not rethrown and the result is returned.
		if (executionContext.getExecutionException() instanceof Exception)
		{
			throw (Exception) executionContext.getExecutionException();
		}

		if (executionContext.getExecutionException() instanceof Error)
		{
			throw (Error) executionContext.getExecutionException();
		}

		// Unchecked cast; the value stays null when the executable threw.
		return (T)result[0];
	}

	@Override
	public void syncExecWithException(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, final String taskName, final int totalWork, final IExecutable executable)
			throws Exception
	{
		executionContext.checkCanceled();
		logProgressPopupCauses(runtimeConfiguration, executionContext, taskName);

		executionContext.setExecutionResult(null);
		executionContext.setExecutionException(null);

		// Same flow as the result-returning variant above, without a result.
		Runnable r = new Runnable()
		{
			public void run()
			{
				boolean wasInProgress = executionContext.isInProgress();

				try
				{
					openExecutionContextForThread(runtimeConfiguration, executionContext);

					if (totalWork != WORK_UNDEFINED && !wasInProgress)
					{
						executionContext.beginTask(taskName, totalWork);
					}

					executable.run(runtimeConfiguration, executionContext);
				}
				catch (Throwable t)
				{
					executionContext.setExecutionException(t);
				}
				finally
				{
					closeExecutionContextForThread(runtimeConfiguration, executionContext);

					if (totalWork != WORK_UNDEFINED && !wasInProgress)
					{
						executionContext.done();
					}
				}
			}
		};

		if (requiresFork())
		{
			Future<?> f = getSyncThreadPool().submit(r);
			executionThreadJoiner.join(runtimeConfiguration, executionContext, f);
		}
		else
		{
			r.run();
		}

		// Rethrown on the calling thread only after the context has been popped and done.
		if (executionContext.getExecutionException() instanceof Exception)
		{
			throw (Exception) executionContext.getExecutionException();
		}

		if (executionContext.getExecutionException() instanceof Error)
		{
			throw (Error) executionContext.getExecutionException();
		}
	}

	@Override
    public <T> T syncExec(final IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, final String taskName, final int totalWork, final IExecutableWithResult<T> executable)
	{
		executionContext.checkCanceled();

		logProgressPopupCauses(runtimeConfiguration, executionContext, taskName);
		
		// Slots are cleared first so the checks after the run see only this run's outcome.
		executionContext.setExecutionResult(null);
		executionContext.setExecutionException(null);

		final Object[] result = new Object[1];

		Runnable r = new Runnable()
		{
			public void run()
			{
				boolean wasInProgress = executionContext.isInProgress();
				
				try
				{
					openExecutionContextForThread(runtimeConfiguration, executionContext);

					if (totalWork != WORK_UNDEFINED && !wasInProgress)
					{
						executionContext.beginTask(taskName, totalWork);
					}

					result[0] = executable.run(runtimeConfiguration, executionContext);
				}
				catch (Throwable t)
				{
					executionContext.setExecutionException(t);
				}
				finally
				{
					closeExecutionContextForThread(runtimeConfiguration, executionContext);

					if (totalWork != WORK_UNDEFINED && !wasInProgress)
					{
						executionContext.done();
					}
				}
			}
		};

		if (requiresFork())
		{
			Future<?> f = getSyncThreadPool().submit(r);
			executionThreadJoiner.join(runtimeConfiguration, executionContext, f);
		}
		else
		{
			r.run();
		}

		if (executionContext.getExecutionException() instanceof ExecutionCanceledException)
		{
			throw (ExecutionCanceledException) executionContext.getExecutionException();
		}

		// Other failures reach the handler chain on the calling thread after the join, unlike the
		// void syncExec, and the method then returns null.
		if (executionContext.getExecutionException() != null)
		{
			handleException(runtimeConfiguration, executionContext, taskName, executionContext.getExecutionException());
		}

		return (T)result[0]; 
	}

	@Override
    public Future<?> asyncExec(final IRuntimeConfiguration runtimeConfiguration, String taskName, int totalWork, final IExecutable executable)
    {
    	// Fresh context parented by the submitting thread's current context; the run itself
    	// happens on a pool thread with its own stack.
    	return asyncExec(runtimeConfiguration, createExecutionContext(runtimeConfiguration, null, false, null), taskName, totalWork, executable);
    }
    
	@Override
    public Future<?> asyncExec(final IRuntimeConfiguration runtimeConfiguration, final IExecutionContext executionContext, final String taskName, final int totalWork, final IExecutable executable)
    {
		executionContext.checkCanceled();
		
		logProgressPopupCauses(runtimeConfiguration, executionContext, taskName);
		
		Runnable r = new Runnable()
		{
			public void run()
			{
				boolean wasInProgress = executionContext.isInProgress();
				
				if (totalWork != WORK_UNDEFINED && !wasInProgress)
				{
					executionContext.beginTask(taskName, totalWork);
				}

				try
				{
					openExecutionContextForThread(runtimeConfiguration, executionContext);
					
					executable.run(runtimeConfiguration, executionContext);
				}
				catch (ExecutionCanceledException e)
				{
				}
				catch (Throwable t)
				{
					// A cancellation is dropped without trace, since no caller waits on it here;
					// other failures go to the handler chain on the pool thread.
					handleException(runtimeConfiguration, executionContext, taskName, t);
				}
				finally
				{
					closeExecutionContextForThread(runtimeConfiguration, executionContext);

					if (totalWork != WORK_UNDEFINED && !wasInProgress)
					{
						executionContext.done();
					}
				}
			}
		};
		
		// Always submitted to the async pool, whether or not a fork is required; the Future
		// completes normally even when the executable fails, because the runnable catches what it
		// throws.
		return getAsyncThreadPool().submit(r);
    }
	
	private void logProgressPopupCauses(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, String taskName)
	{
		// Only when the logging flag is on and the root says this context would raise a progress
		// popup; the new Exception captures the caller's stack for the warning.
		if (LOG_PROGRESSPOPUP_CAUSES && rootExecutionContext.willCreateProgressPopup(executionContext))
		{
			runtimeConfiguration.getTestLogger().log(Level.WARNING, "ExecutionService called on Root Execution Context - may create progress popup.  taskName: " + taskName, new Exception());
		}		
	}
	
	/**
	 * Default joiner: waits with no timeout, and an interruption or failure ends the wait quietly.
	 */
	private class DefaultExecutionThreadJoiner implements IExecutionThreadJoiner
	{

		@Override
		public void join(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, Thread t)
		{
			try
			{
				// If the waiting thread is interrupted, join returns while the joined thread may
				// still be running.
				t.join();
			}
			catch (InterruptedException e)
			{
				// Ignore
			}
		}

		@Override
		public void join(
				IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext,
				Future<?> f)
		{
			try
			{
				// Exceptions from get, including interruption and ExecutionException, are
				// discarded; callers read the outcome from the context.
				f.get();
			}
			catch (Exception e)
			{
				// Ignore
			}
		}
	}

	@Override
    public boolean requiresFork()
    {
		// False when no root is set, so work then runs inline.
		if (rootExecutionContext != null)
		{
			return rootExecutionContext.requiresFork();
		}

		return false;
    }

	@Override
    public void execJob(final IRuntimeConfiguration runtimeConfiguration, final ISynchronizingProgressMonitor blockingPm, final IProgressMonitor updatePm, final String jobName, final int totalWork, final IExecutable executable)
    {
		// The blocking monitor forwards to updatePm during the run; the finally block detaches it
		// again.
		blockingPm.setUpdateProgressMonitor(updatePm);

		// Parent comes from the calling thread's stack, and beginTask is called here on the
		// caller, before the work starts.
		final IExecutionContext executionContext = createExecutionContext(runtimeConfiguration, blockingPm);

		executionContext.beginTask(jobName, totalWork);
		
		Runnable r = new Runnable()
		{
			public void run()
			{
				// Tells the blocking monitor which thread performs the work.
				blockingPm.setPerformingThread(Thread.currentThread());
				
				try
				{
					openExecutionContextForThread(runtimeConfiguration, executionContext);
				
					executable.run(runtimeConfiguration, executionContext);
				}
				catch (ExecutionCanceledException icEx)
				{
					executionContext.setExecutionException(icEx);
				}
				catch (Throwable t)
				{
					handleException(runtimeConfiguration, executionContext, jobName, t);
				}
				finally
				{
					closeExecutionContextForThread(runtimeConfiguration, executionContext);
					executionContext.done();
					blockingPm.setUpdateProgressMonitor(null);
				}
			}
		};

		// When forked, the work goes to the async pool and this method returns without waiting, so
		// the check below sees only a cancellation already stored by then; inline, it sees the
		// final outcome.
		if (requiresFork())
		{
			getAsyncThreadPool().execute(r);
		}
		else
		{
			r.run();
		}

		if (executionContext.getExecutionException() instanceof ExecutionCanceledException)
		{
			throw (ExecutionCanceledException) executionContext.getExecutionException();
		}
    }

	@Override
    public Job execJob(final IRuntimeConfiguration runtimeConfiguration, final String jobName, final int totalWork, final IExecutable executable)
    {
		Job job = new Job(jobName)
		{
			protected IStatus run(IProgressMonitor monitor)
			{
				// The context is built inside the job on its worker thread, so its parent comes
				// from that thread's stack, not the scheduler's.
				final IExecutionContext executionContext = createExecutionContext(runtimeConfiguration, monitor);
				
				executionContext.beginTask(jobName, totalWork);
				
				try
				{
					openExecutionContextForThread(runtimeConfiguration, executionContext);

					executable.run(runtimeConfiguration, executionContext);
				}
				catch (ExecutionCanceledException icEx)
				{
					executionContext.setExecutionException(icEx);
					// Cancellation maps to CANCEL_STATUS; any other failure becomes an ERROR
					// status carrying only its message and is not given to the handler chain.
					return Status.CANCEL_STATUS;
				}
				catch (Throwable t)
				{
					return new Status(IStatus.ERROR, (String) null, jobName + " failed.  Cause: " + t.getMessage());
				}
				finally
				{
					closeExecutionContextForThread(runtimeConfiguration, executionContext);
					
					executionContext.done();
				}
				
				return Status.OK_STATUS;
			}
		};
		
		// Scheduled at once; callers track completion through the returned Job.
		job.schedule();
		
		return job;
    }

	@Override
	public Job execJob(final IRuntimeConfiguration runtimeConfiguration, final IExecutionContext parentExecutionContext, final String jobName, final int totalWork, final IExecutable executable)
    {
		Job job = new Job(jobName)
		{
			protected IStatus run(IProgressMonitor monitor)
			{
				// Uses the multicasting overload, so progress and cancellation reach both the
				// given parent context and the job's monitor.
				final IExecutionContext executionContext = createExecutionContext(runtimeConfiguration, parentExecutionContext, monitor);
				
				executionContext.beginTask(jobName, totalWork);
				
				try
				{
					openExecutionContextForThread(runtimeConfiguration, executionContext);

					executable.run(runtimeConfiguration, executionContext);
				}
				catch (ExecutionCanceledException icEx)
				{
					executionContext.setExecutionException(icEx);
					return Status.CANCEL_STATUS;
				}
				catch (Throwable t)
				{
					return new Status(IStatus.ERROR, (String) null, jobName + " failed.  Cause: " + t.getMessage());
				}
				finally
				{
					closeExecutionContextForThread(runtimeConfiguration, executionContext);
					
					executionContext.done();
				}
				
				return Status.OK_STATUS;
			}
		};
		
		job.schedule();
		
		return job;
    }

	protected void handleException(final IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, String taskName, Throwable t)
    {
		// Walks from the context up through its parents; the first handler returning true stops
		// the walk. Example: child without a handler, parent handler returns false, root handler
		// returns true: the root handles it. If none returns true, the throwable is dropped.
		while (executionContext != null)
		{
			if (executionContext.getExecutionExceptionHandler() != null)
			{
				if (executionContext.getExecutionExceptionHandler().handleExecutionException(runtimeConfiguration, executionContext, taskName, t))
				{
					return;
				}
			}

			executionContext = executionContext.getParent();
		}
    }

	public synchronized ExecutorService getSyncThreadPool()
	{
		// Synchronized lazy creation, so concurrent first calls share one pool of five threads.
		if (syncThreadPool == null)
		{
			syncThreadPool = Executors.newFixedThreadPool(5);
		}
		
		return syncThreadPool;
	}
	
	public synchronized ExecutorService getAsyncThreadPool()
	{
		// Same lazy, synchronized creation for the three-thread pool.
		if (asyncThreadPool == null)
		{
			asyncThreadPool = Executors.newFixedThreadPool(3);
		}
		
		return asyncThreadPool;
	}


	@Override
	public void withResourceLock(final IRuntimeConfiguration runtimeConfiguration, final IExecutionContext executionContext, final String taskName, final int totalWork, final ILockableResource lockableResource, final ILockOptions lockOptions,
			final IExecutable executable)
	{

		executionContext.checkCanceled();

		executionContext.setExecutionResult(null);
		executionContext.setExecutionException(null);

		Runnable r = new Runnable()
		{
			public void run()
			{
				ILockManager lockManager = runtimeConfiguration.getLockManager();
				// Locking happens inside the Runnable, so when forked the wait for the lease runs
				// on the pool thread. A null lease means the lock was refused or the wait
				// canceled; the executable is then skipped, and a canceled wait returns normally
				// with the context marked canceled, because no exception was stored.
				IResourceLease resourceLease = doLockAndAddListeners(runtimeConfiguration, executionContext, taskName, lockManager, lockableResource, lockOptions, false);
				if(resourceLease == null)
				{
					// With total work given, done is called here even though this call began no
					// task.
					if(totalWork != WORK_UNDEFINED)
					{
						executionContext.done();
					}
					return;
				}

				// The lease is attached to the context before the run; the outer finally detaches
				// it, drops the map entry and releases it, in that order, whatever the run did.
				executionContext.openResourceLease(resourceLease);

				try
				{
					// Initial report to the lock manager for this lease: task name, no subtask,
					// the total work, zero worked, with the started and completed flags set and
					// not canceled.
					lockManager.progressUpdate(resourceLease, taskName, null, totalWork, 0, true, true, false);
					// From here on, the context's progress is forwarded to the lock manager under
					// this lease; the listener is removed before the lease is released.
					LockManagerProgressReporter progressReporter = new LockManagerProgressReporter(lockManager, resourceLease);
					executionContext.addProgressListener(progressReporter);
					boolean wasInProgress = executionContext.isInProgress();

					try
					{
						openExecutionContextForThread(runtimeConfiguration, executionContext);

						if (totalWork != WORK_UNDEFINED && !wasInProgress)
						{
							executionContext.beginTask(taskName, totalWork);
						}

						executable.run(runtimeConfiguration, executionContext);
					}
					catch (Throwable t)
					{
						// All throwables are stored, so the lease is released before the caller
						// sees the failure.
						executionContext.setExecutionException(t);
					}
					finally
					{
						closeExecutionContextForThread(runtimeConfiguration, executionContext);

						if (totalWork != WORK_UNDEFINED && !wasInProgress)
						{
							executionContext.done();
						}

						executionContext.removeProgressListener(progressReporter);
					}
				}
				finally
				{
					executionContext.closeResourceLease(resourceLease);
					removeLeaseCancellationListener(runtimeConfiguration, resourceLease);
					lockManager.release(resourceLease);
				}
			}
		};

		if (requiresFork())
		{
			Future<?> f = getSyncThreadPool().submit(r);
			executionThreadJoiner.join(runtimeConfiguration, executionContext, f);
		}
		else
		{
			r.run();
		}

		// Cancellation is rethrown and other failures go to the handler chain, both on the calling
		// thread after the lease has been released.
		if (executionContext.getExecutionException() instanceof ExecutionCanceledException)
		{
			throw (ExecutionCanceledException) executionContext.getExecutionException();
		}

		if (executionContext.getExecutionException() != null)
		{
			handleException(runtimeConfiguration, executionContext, taskName, executionContext.getExecutionException());
		}
	}


	@Override
	public void withResourceLock(final IRuntimeConfiguration runtimeConfiguration, final IExecutionContext executionContext, final ILockableResource lockableResource, final ILockOptions lockOptions,
			final IExecutable executable)
	{

		executionContext.checkCanceled();

		executionContext.setExecutionResult(null);
		executionContext.setExecutionException(null);

		Runnable r = new Runnable()
		{
			public void run()
			{
				ILockManager lockManager = runtimeConfiguration.getLockManager();
				// Without a task name the debug infos use the context's task names, and any
				// cancel-wait message set during the wait stays as the task name; no beginTask,
				// done or initial progress report is made.
				IResourceLease resourceLease = doLockAndAddListeners(runtimeConfiguration, executionContext, null, lockManager, lockableResource, lockOptions, false);
				if(resourceLease == null)
				{
					return;
				}

				executionContext.openResourceLease(resourceLease);

				try
				{
					LockManagerProgressReporter progressReporter = new LockManagerProgressReporter(lockManager, resourceLease);
					executionContext.addProgressListener(progressReporter);
					try
					{
						openExecutionContextForThread(runtimeConfiguration, executionContext);

						executable.run(runtimeConfiguration, executionContext);
					}
					catch (Throwable t)
					{
						executionContext.setExecutionException(t);
					}
					finally
					{
						closeExecutionContextForThread(runtimeConfiguration, executionContext);

						executionContext.removeProgressListener(progressReporter);
					}
				}
				finally
				{
					executionContext.closeResourceLease(resourceLease);
					removeLeaseCancellationListener(runtimeConfiguration, resourceLease);
					lockManager.release(resourceLease);
				}
			}
		};

		if (requiresFork())
		{
			Future<?> f = getSyncThreadPool().submit(r);
			executionThreadJoiner.join(runtimeConfiguration, executionContext, f);
		}
		else
		{
			r.run();
		}

		if (executionContext.getExecutionException() instanceof ExecutionCanceledException)
		{
			throw (ExecutionCanceledException) executionContext.getExecutionException();
		}

		if (executionContext.getExecutionException() != null)
		{
			// The handler chain gets the context's current task name, since this overload takes
			// none.
			handleException(runtimeConfiguration, executionContext, executionContext.getTaskName(), executionContext.getExecutionException());
		}
	}

	@Override
	public <T> T withResourceLock(final IRuntimeConfiguration runtimeConfiguration, final IExecutionContext executionContext, final String taskName, final int totalWork, final ILockableResource lockableResource,
			final ILockOptions lockOptions, final IExecutableWithResult<T> executable)
	{
		executionContext.checkCanceled();

		executionContext.setExecutionResult(null);
		executionContext.setExecutionException(null);

		final Object[] result = new Object[1];

		Runnable r = new Runnable()
		{
			public void run()
			{
				ILockManager lockManager = runtimeConfiguration.getLockManager();
				IResourceLease resourceLease = doLockAndAddListeners(runtimeConfiguration, executionContext, taskName, lockManager, lockableResource, lockOptions, false);
				// On a refused or canceled lock the result is null and the executable does not
				// run.
				if(resourceLease == null)
				{
					if(totalWork != WORK_UNDEFINED)
					{
						executionContext.done();
					}
					result[0] = null;
					return;
				}

				executionContext.openResourceLease(resourceLease);

				try
				{
					lockManager.progressUpdate(resourceLease, taskName, null, totalWork, 0, true, true, false);
					LockManagerProgressReporter progressReporter = new LockManagerProgressReporter(lockManager, resourceLease);
					executionContext.addProgressListener(progressReporter);
					boolean wasInProgress = executionContext.isInProgress();

					try
					{
						openExecutionContextForThread(runtimeConfiguration, executionContext);

						if (totalWork != WORK_UNDEFINED && !wasInProgress)
						{
							executionContext.beginTask(taskName, totalWork);
						}

						result[0] = executable.run(runtimeConfiguration, executionContext);
					}
					catch (Throwable t)
					{
						executionContext.setExecutionException(t);
					}
					finally
					{
						closeExecutionContextForThread(runtimeConfiguration, executionContext);

						if (totalWork != WORK_UNDEFINED && !wasInProgress)
						{
							executionContext.done();
						}

						executionContext.removeProgressListener(progressReporter);
					}
				}
				finally
				{
					executionContext.closeResourceLease(resourceLease);
					removeLeaseCancellationListener(runtimeConfiguration, resourceLease);
					lockManager.release(resourceLease);
				}
			}
		};

		if (requiresFork())
		{
			Future<?> f = getSyncThreadPool().submit(r);
			executionThreadJoiner.join(runtimeConfiguration, executionContext, f);
		}
		else
		{
			r.run();
		}

		if (executionContext.getExecutionException() instanceof ExecutionCanceledException)
		{
			throw (ExecutionCanceledException) executionContext.getExecutionException();
		}

		if (executionContext.getExecutionException() != null)
		{
			handleException(runtimeConfiguration, executionContext, taskName, executionContext.getExecutionException());
		}

		// Null when the lock was not obtained or the executable threw.
		return (T) result[0];
	}

	@Override
	public <T> T withResourceLock(final IRuntimeConfiguration runtimeConfiguration, final IExecutionContext executionContext, final ILockableResource lockableResource, final ILockOptions lockOptions,
			final IExecutableWithResult<T> executable)
	{
		executionContext.checkCanceled();

		executionContext.setExecutionResult(null);
		executionContext.setExecutionException(null);

		final Object[] result = new Object[1];

		Runnable r = new Runnable()
		{
			public void run()
			{
				ILockManager lockManager = runtimeConfiguration.getLockManager();
				// Same flow as the task-less void variant, returning the executable's result or
				// null.
				IResourceLease resourceLease = doLockAndAddListeners(runtimeConfiguration, executionContext, null, lockManager, lockableResource, lockOptions, false);
				if(resourceLease == null)
				{
					result[0] = null;
					return;
				}

				executionContext.openResourceLease(resourceLease);

				try
				{
					LockManagerProgressReporter progressReporter = new LockManagerProgressReporter(lockManager, resourceLease);
					executionContext.addProgressListener(progressReporter);
					try
					{
						openExecutionContextForThread(runtimeConfiguration, executionContext);

						result[0] = executable.run(runtimeConfiguration, executionContext);
					}
					catch (Throwable t)
					{
						executionContext.setExecutionException(t);
					}
					finally
					{
						closeExecutionContextForThread(runtimeConfiguration, executionContext);

						executionContext.removeProgressListener(progressReporter);
					}
				}
				finally
				{
					executionContext.closeResourceLease(resourceLease);
					removeLeaseCancellationListener(runtimeConfiguration, resourceLease);
					lockManager.release(resourceLease);
				}
			}
		};

		if (requiresFork())
		{
			Future<?> f = getSyncThreadPool().submit(r);
			executionThreadJoiner.join(runtimeConfiguration, executionContext, f);
		}
		else
		{
			r.run();
		}

		if (executionContext.getExecutionException() instanceof ExecutionCanceledException)
		{
			throw (ExecutionCanceledException) executionContext.getExecutionException();
		}

		if (executionContext.getExecutionException() != null)
		{
			handleException(runtimeConfiguration, executionContext, executionContext.getTaskName(), executionContext.getExecutionException());
		}

		return (T) result[0];
	}


	@Override
	public <T> T withResourceTryLock(final IRuntimeConfiguration runtimeConfiguration, final IExecutionContext executionContext, final ILockableResource lockableResource, final ILockOptions lockOptions,
			final IExecutableWithResult<T> executable)
	{
		executionContext.checkCanceled();

		executionContext.setExecutionResult(null);
		executionContext.setExecutionException(null);

		final Object[] result = new Object[1];

		Runnable r = new Runnable()
		{
			public void run()
			{
				ILockManager lockManager = runtimeConfiguration.getLockManager();
				// Try-lock: the lock manager's tryLock decides whether a lease is issued; a null
				// lease skips the run and returns null, while a lease not yet granted still waits
				// in doLockAndAddListeners.
				IResourceLease resourceLease = doLockAndAddListeners(runtimeConfiguration, executionContext, null, lockManager, lockableResource, lockOptions, true);
				if(resourceLease == null)
				{
					result[0] = null;
					return;
				}

				executionContext.openResourceLease(resourceLease);

				try
				{
					LockManagerProgressReporter progressReporter = new LockManagerProgressReporter(lockManager, resourceLease);
					executionContext.addProgressListener(progressReporter);
					try
					{
						openExecutionContextForThread(runtimeConfiguration, executionContext);

						result[0] = executable.run(runtimeConfiguration, executionContext);
					}
					catch (Throwable t)
					{
						executionContext.setExecutionException(t);
					}
					finally
					{
						closeExecutionContextForThread(runtimeConfiguration, executionContext);

						executionContext.removeProgressListener(progressReporter);
					}
				}
				finally
				{
					executionContext.closeResourceLease(resourceLease);
					removeLeaseCancellationListener(runtimeConfiguration, resourceLease);
					lockManager.release(resourceLease);
				}
			}
		};

		if (requiresFork())
		{
			Future<?> f = getSyncThreadPool().submit(r);
			executionThreadJoiner.join(runtimeConfiguration, executionContext, f);
		}
		else
		{
			r.run();
		}

		if (executionContext.getExecutionException() instanceof ExecutionCanceledException)
		{
			throw (ExecutionCanceledException) executionContext.getExecutionException();
		}

		if (executionContext.getExecutionException() != null)
		{
			handleException(runtimeConfiguration, executionContext, executionContext.getTaskName(), executionContext.getExecutionException());
		}

		return (T) result[0];
	}


	@Override
	public IResourceLease lockResource(final IRuntimeConfiguration runtimeConfiguration, final IExecutionContext executionContext, final ILockableResource lockableResource, final ILockOptions lockOptions)
	{
		ILockManager lockManager = runtimeConfiguration.getLockManager();
		// The caller owns the returned lease, which is not attached to the context, and must pass
		// it to releaseResource; until then a cancellation of the lease still cancels the context
		// and interrupts its thread.
		IResourceLease resourceLease = doLockAndAddListeners(runtimeConfiguration, executionContext, null, lockManager, lockableResource, lockOptions, false);

		return resourceLease;
	}

	@Override
	public IResourceLease tryLockResource(final IRuntimeConfiguration runtimeConfiguration, final IExecutionContext executionContext, final ILockableResource lockableResource, final ILockOptions lockOptions)
	{
		ILockManager lockManager = runtimeConfiguration.getLockManager();
		// Same as lockResource but through tryLock, so null means no lease was issued or the wait
		// was canceled.
		IResourceLease resourceLease = doLockAndAddListeners(runtimeConfiguration, executionContext, null, lockManager, lockableResource, lockOptions, true);

		return resourceLease;
	}


	@Override
	public void releaseResource(final IRuntimeConfiguration runtimeConfiguration, final IResourceLease resourceLease)
	{
		ILockManager lockManager = runtimeConfiguration.getLockManager();
		// Releases in the lock manager first, then drops the lease-to-context mapping.
		lockManager.release(resourceLease);
		removeLeaseCancellationListener(runtimeConfiguration, resourceLease);
	}


	/**
	 * Generates a list of stack information objects, one per execution context.
	 * <p>
	 * Interesting: the context's task name can differ from the lock manager's progress task name.  during progress updates, we update the context's task name to cause popups to show the progress update's task name.  For
	 * this reason, the lock's task name is used as a debug info passed to the lock manager, overriding the context's task name.
	 */
	private List<ILockDebugInfo> getLockDebugInfos(IExecutionContext executionContext, String taskName)
	{
		// With debugging off the lock manager receives null instead of a list.
		if (!DEBUG)
		{
			return null;
		}

		List<ILockDebugInfo> result = new ArrayList<ILockDebugInfo>();
		
		// Prohibit duplicate entries for a given thread's execution context (can result from nested executions)

		Thread createdByThread = null;
		
		while (executionContext != null)
		{
			// One entry per run of consecutive contexts created by the same thread, walking toward
			// the root; the given task name applies only to the first entry. Example: contexts C
			// (thread T2), B (T1), A (T1) yield entries for C and B before A's parents are
			// reached. A first context whose creating thread is null matches the initial null and
			// is skipped.
			if (createdByThread != executionContext.getCreatedByThread())
			{
				result.add(getLockDebugInfo(executionContext, taskName));

				createdByThread = executionContext.getCreatedByThread();
			}

			executionContext = executionContext.getParent();
			// Contexts after the first report their own task names.
			taskName = null;
		}
		return result;
	}

	
	/**
	 * Generates an informative LockDebugInfo object from an execuction context and an optional task name, a useful description of the reason for the lock.
	 * When the task name is null, falls back to getting the task name from the execution context.
	 */
	private ILockDebugInfo getLockDebugInfo(IExecutionContext executionContext, String taskName)
	{
		// The context's task name is used only when none is given; the thread name falls back to
		// <unknown>.
		if (taskName == null && executionContext != null)
		{
			taskName = executionContext.getTaskName();
		}
		
		String threadName = (executionContext != null && executionContext.getCreatedByThread() != null) ? executionContext.getCreatedByThread().getName() : "<unknown>";
		String stackTrace = null;

		// find the stack of the thread that created the execution context, dropping the first(getStackTrace, getLockDebugInfo) and second (getLockDebugInfos, withResourceLock, etc.)		
		Throwable cause = executionContext == null ? null : executionContext.getCreatedBy();
		// No stack string when there is no context or it has no creating throwable.
		if (cause != null && cause.getStackTrace() != null)
		{
			StringBuilder builder = new StringBuilder();
			// Frames 0 and 1 are dropped; each remaining frame becomes class,method,file,line,
			// joined by semicolons. Example: four frames give the entries for frames 2 and 3
			// separated by one semicolon.
			int i = -1;
			for (StackTraceElement stackTraceElement : cause.getStackTrace())
			{
				++i;
				if (i >= 2)
				{
					if (builder.length() > 0)
					{
						builder.append(";");
					}				
					builder.append(stackTraceElement.getClassName()).append(',').append(stackTraceElement.getMethodName()).append(',').append(stackTraceElement.getFileName()).append(',').append(stackTraceElement.getLineNumber());
				}			
			}
			stackTrace = builder.toString();
		}
		
		return new LockDebugInfoImpl(taskName, threadName, stackTrace);
	}

	
	/**
	 * Progress listener bound to one lease that passes each update from the context to the lock
	 * manager with that lease attached. The lock variants add it after the lease is opened on the
	 * context and remove it before the lease is released.
	 */
	static class LockManagerProgressReporter implements IProgressListener
	{

		private ILockManager lockManager;
		private IResourceLease resourceLease;

		public LockManagerProgressReporter(ILockManager lockManager, IResourceLease resourceLease)
		{
			this.lockManager = lockManager;
			this.resourceLease = resourceLease;
		}

		public void progressUpdate(String task, String subTask, int totalWork, int worked, boolean started, boolean completed, boolean cancelled)
		{
			lockManager.progressUpdate(resourceLease, task, subTask, totalWork, worked, started, completed, cancelled);
		}
	}


	@Override
	public void resourceLeaseCancelled(ILockManager lockManager, IResourceLease resourceLease)
	{
		IExecutionContext executionContext;
		// The lookup uses the same lock as the map updates; marking and interrupting happen after
		// that lock is let go.
		synchronized (this)
		{
			if (leaseExecutionContextMap == null)
			{
				return;
			}

			executionContext = leaseExecutionContextMap.get(resourceLease.getLeaseId());
		}

		// Leases not acquired through this service, or already released here, are ignored.
		if (executionContext == null)
		{
			return;
		}

		executionContext.setCanceled(true);

		// The root context is only marked canceled; any other context also has the thread that
		// last opened it interrupted, so blocking work can stop.
		if (!(executionContext instanceof IRootExecutionContext) && executionContext.getExecutionThread() != null)
		{
			executionContext.getExecutionThread().interrupt();
		}
	}


	private synchronized void addLeaseCancellationListener(IRuntimeConfiguration runtimeConfiguration, IResourceLease resourceLease, IExecutionContext executionContext)
	{
		// On the first tracked lease this service registers itself once as cancellation listener
		// with that configuration's lock manager; later leases only add map entries, and a
		// repeated lease id replaces the older context.
		if (leaseExecutionContextMap == null)
		{
			runtimeConfiguration.getLockManager().addResourceLeaseCancellationListener(this);
			leaseExecutionContextMap = new HashMap<String, IExecutionContext>();
		}

		leaseExecutionContextMap.put(resourceLease.getLeaseId(), executionContext);
	}


	private synchronized void removeLeaseCancellationListener(IRuntimeConfiguration runtimeConfiguration, IResourceLease resourceLease)
	{
		// Nothing to remove before any lease has been tracked.
		if (leaseExecutionContextMap == null)
		{
			return;
		}

		leaseExecutionContextMap.remove(resourceLease.getLeaseId());
	}


	@Override
	public void withResourceLockWithException(final IRuntimeConfiguration runtimeConfiguration, final IExecutionContext executionContext, final ILockableResource lockableResource, final ILockOptions lockOptions,
			final IExecutable executable) throws Exception
	{
		executionContext.checkCanceled();

		executionContext.setExecutionResult(null);
		executionContext.setExecutionException(null);

		Runnable r = new Runnable()
		{
			public void run()
			{
				ILockManager lockManager = runtimeConfiguration.getLockManager();
				IResourceLease resourceLease = doLockAndAddListeners(runtimeConfiguration, executionContext, null, lockManager, lockableResource, lockOptions, false);
				if(resourceLease == null)
				{
					// A refused or canceled lock returns normally without running the executable.
					return;
				}

				executionContext.openResourceLease(resourceLease);

				try
				{
					LockManagerProgressReporter progressReporter = new LockManagerProgressReporter(lockManager, resourceLease);
					executionContext.addProgressListener(progressReporter);
					try
					{
						openExecutionContextForThread(runtimeConfiguration, executionContext);

						executable.run(runtimeConfiguration, executionContext);
					}
					catch (Throwable t)
					{
						executionContext.setExecutionException(t);
					}
					finally
					{
						closeExecutionContextForThread(runtimeConfiguration, executionContext);

						executionContext.removeProgressListener(progressReporter);
					}
				}
				finally
				{
					executionContext.closeResourceLease(resourceLease);
					removeLeaseCancellationListener(runtimeConfiguration, resourceLease);
					lockManager.release(resourceLease);
				}
			}
		};

		if (requiresFork())
		{
			Future<?> f = getSyncThreadPool().submit(r);
			executionThreadJoiner.join(runtimeConfiguration, executionContext, f);
		}
		else
		{
			r.run();
		}

		// Stored exceptions are rethrown as they are and Errors as Errors, after the lease is
		// released.
		if (executionContext.getExecutionException() instanceof Exception)
		{
			throw (Exception) executionContext.getExecutionException();
		}

		if (executionContext.getExecutionException() instanceof Error)
		{
			throw (Error) executionContext.getExecutionException();
		}
	}


	@Override
	public void withResourceLockWithException(final IRuntimeConfiguration runtimeConfiguration, final IExecutionContext executionContext, final String taskName, final int totalWork, final ILockableResource lockableResource,
			final ILockOptions lockOptions, final IExecutable executable) throws Exception
	{
		executionContext.checkCanceled();

		executionContext.setExecutionResult(null);
		executionContext.setExecutionException(null);

		Runnable r = new Runnable()
		{
			public void run()
			{
				ILockManager lockManager = runtimeConfiguration.getLockManager();
				IResourceLease resourceLease = doLockAndAddListeners(runtimeConfiguration, executionContext, taskName, lockManager, lockableResource, lockOptions, false);
				if(resourceLease == null)
				{
					if(totalWork != WORK_UNDEFINED)
					{
						executionContext.done();
					}
					return;
				}

				executionContext.openResourceLease(resourceLease);

				try
				{
					lockManager.progressUpdate(resourceLease, taskName, null, totalWork, 0, true, true, false);
					LockManagerProgressReporter progressReporter = new LockManagerProgressReporter(lockManager, resourceLease);
					executionContext.addProgressListener(progressReporter);
					boolean wasInProgress = executionContext.isInProgress();

					try
					{
						// In this variant beginTask precedes pushing the context and done precedes
						// popping it.
						if (totalWork != WORK_UNDEFINED && !wasInProgress)
						{
							executionContext.beginTask(taskName, totalWork);
						}

						openExecutionContextForThread(runtimeConfiguration, executionContext);

						executable.run(runtimeConfiguration, executionContext);
					}
					catch (Throwable t)
					{
						executionContext.setExecutionException(t);
					}
					finally
					{
						if (totalWork != WORK_UNDEFINED && !wasInProgress)
						{
							executionContext.done();
						}

						closeExecutionContextForThread(runtimeConfiguration, executionContext);

						executionContext.removeProgressListener(progressReporter);
					}
				}
				finally
				{
					executionContext.closeResourceLease(resourceLease);
					removeLeaseCancellationListener(runtimeConfiguration, resourceLease);
					lockManager.release(resourceLease);
				}
			}
		};

		if (requiresFork())
		{
			Future<?> f = getSyncThreadPool().submit(r);
			executionThreadJoiner.join(runtimeConfiguration, executionContext, f);
		}
		else
		{
			r.run();
		}

		if (executionContext.getExecutionException() instanceof Exception)
		{
			throw (Exception) executionContext.getExecutionException();
		}

		if (executionContext.getExecutionException() instanceof Error)
		{
			throw (Error) executionContext.getExecutionException();
		}
	}


	@Override
	public <T> T withResourceLockWithException(final IRuntimeConfiguration runtimeConfiguration, final IExecutionContext executionContext, final ILockableResource lockableResource, final ILockOptions lockOptions,
			final IExecutableWithResult<T> executable) throws Exception
	{
		executionContext.checkCanceled();

		executionContext.setExecutionResult(null);
		executionContext.setExecutionException(null);

		final Object[] result = new Object[1];

		Runnable r = new Runnable()
		{
			public void run()
			{
				ILockManager lockManager = runtimeConfiguration.getLockManager();
				IResourceLease resourceLease = doLockAndAddListeners(runtimeConfiguration, executionContext, null, lockManager, lockableResource, lockOptions, false);
				if(resourceLease == null)
				{
					return;
				}

				executionContext.openResourceLease(resourceLease);

				try
				{
					LockManagerProgressReporter progressReporter = new LockManagerProgressReporter(lockManager, resourceLease);
					executionContext.addProgressListener(progressReporter);
					try
					{
						openExecutionContextForThread(runtimeConfiguration, executionContext);

						result[0] = executable.run(runtimeConfiguration, executionContext);
					}
					catch (Throwable t)
					{
						executionContext.setExecutionException(t);
					}
					finally
					{
						closeExecutionContextForThread(runtimeConfiguration, executionContext);

						executionContext.removeProgressListener(progressReporter);
					}
				}
				finally
				{
					executionContext.closeResourceLease(resourceLease);
					removeLeaseCancellationListener(runtimeConfiguration, resourceLease);
					lockManager.release(resourceLease);
				}
			}
		};

		if (requiresFork())
		{
			Future<?> f = getSyncThreadPool().submit(r);
			executionThreadJoiner.join(runtimeConfiguration, executionContext, f);
		}
		else
		{
			r.run();
		}

		// Failures here, cancellation included, go to the handler chain and are not rethrown; the
		// result is then null.
		if (executionContext.getExecutionException() != null)
		{
			handleException(runtimeConfiguration, executionContext, executionContext.getTaskName(), executionContext.getExecutionException());
		}

		return (T) result[0];
	}


	@Override
	public <T> T withResourceLockWithException(final IRuntimeConfiguration runtimeConfiguration, final IExecutionContext executionContext, final String taskName, final int totalWork, final ILockableResource lockableResource,
			final ILockOptions lockOptions, final IExecutableWithResult<T> executable) throws Exception
	{
		executionContext.checkCanceled();

		executionContext.setExecutionResult(null);
		executionContext.setExecutionException(null);

		final Object[] result = new Object[1];

		Runnable r = new Runnable()
		{
			public void run()
			{
				ILockManager lockManager = runtimeConfiguration.getLockManager();
				// Locking and the null-lease handling match the void variant with a task name; the
				// result stays null when no lease is obtained.
				IResourceLease resourceLease = doLockAndAddListeners(runtimeConfiguration, executionContext, taskName, lockManager, lockableResource, lockOptions, false);
				if(resourceLease == null)
				{
					if(totalWork != WORK_UNDEFINED)
					{
						executionContext.done();
					}
					return;
				}

				executionContext.openResourceLease(resourceLease);

				try
				{
					LockManagerProgressReporter progressReporter = new LockManagerProgressReporter(lockManager, resourceLease);
					executionContext.addProgressListener(progressReporter);
					boolean wasInProgress = executionContext.isInProgress();
					try
					{
						openExecutionContextForThread(runtimeConfiguration, executionContext);

						// This variant begins and finishes the task whenever total work is given
						// and the context was not already in progress.
						if (totalWork != WORK_UNDEFINED && !wasInProgress)
						{
							executionContext.beginTask(taskName, totalWork);
						}

						result[0] = executable.run(runtimeConfiguration, executionContext);
					}
					catch (Throwable t)
					{
						executionContext.setExecutionException(t);
					}
					finally
					{
						// done is called before the context is popped.
						if (totalWork != WORK_UNDEFINED && !wasInProgress)
						{
							executionContext.done();
						}

						closeExecutionContextForThread(runtimeConfiguration, executionContext);

						executionContext.removeProgressListener(progressReporter);
					}
				}
				finally
				{
					executionContext.closeResourceLease(resourceLease);
					removeLeaseCancellationListener(runtimeConfiguration, resourceLease);
					lockManager.release(resourceLease);
				}
			}
		};

		if (requiresFork())
		{
			Future<?> f = getSyncThreadPool().submit(r);
			executionThreadJoiner.join(runtimeConfiguration, executionContext, f);
		}
		else
		{
			r.run();
		}

		// As in the other result variant of this name, stored failures go to the handler chain
		// instead of being rethrown.
		if (executionContext.getExecutionException() != null)
		{
			handleException(runtimeConfiguration, executionContext, executionContext.getTaskName(), executionContext.getExecutionException());
		}

		return (T) result[0];
	}


	private IResourceLease doLockAndAddListeners(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, String taskName, ILockManager lockManager, ILockableResource lockableResource,
			ILockOptions lockOptions, boolean isTryLock)
	{
		IResourceLease resourceLease;
		ILockRequestor lockRequestor = LockFactory.makeLockRequestor(lockManager);

		if (isTryLock)
		{
			// The debug infos describe the context chain, or are null with debugging off.
			resourceLease = lockManager.tryLock(lockRequestor, lockableResource, lockOptions, getLockDebugInfos(executionContext, taskName));
		}
		else
		{
			resourceLease = lockManager.lock(lockRequestor, lockableResource, lockOptions, getLockDebugInfos(executionContext, taskName));
		}

		// Nothing was issued, so nothing is registered for cancellation.
		if (resourceLease == null)
		{
			return null;
		}

		boolean leaseCanceled = false;

		// The first waitFor gets a timeout of 100 and every later round 0.
		long waitForTimeout = 100;

		// Do nothing if already granted, otherwise change the context task name to the given message and stay the course.
		if (!resourceLease.isGranted() && lockOptions.isForce() && lockOptions.getCancelWaitMessage() != null)
		{
			// Shown only when the lease must wait and the options force the lock with a
			// cancel-wait message; a non-null taskName replaces it once the lease is granted.
			executionContext.setTaskName(lockOptions.getCancelWaitMessage());
		}

		// Each round that is neither granted nor canceled copies the lock's progress task and work
		// into the context under the context's task name. Example: two pending responses then a
		// grant make three waitFor calls, with timeouts 100, 0 and 0, and two progress updates.
		while (!resourceLease.isGranted())
		{
			IResourceLeaseWaitResponse response = lockManager.waitFor(resourceLease, waitForTimeout);

			waitForTimeout = 0;

			if (response.isGranted() || response.isCanceled())
			{
				leaseCanceled = response.isCanceled();
				break;
			}

			executionContext.updateProgress(true, executionContext.getTaskName(), response.getProgressTask(), response.getProgressWork(), response.getProgressWorked());
		}

		// A canceled wait releases the lease and marks the context canceled, returning null so
		// callers skip their work.
		if (leaseCanceled)
		{
			lockManager.release(resourceLease);
			executionContext.setCanceled(true);
			return null;
		}

		// Puts the caller's task name back over any cancel-wait message.
		if (taskName != null)
		{
			executionContext.setTaskName(taskName);
		}

		// Registered only once granted, so resourceLeaseCancelled can find the context by lease
		// id.
		addLeaseCancellationListener(runtimeConfiguration, resourceLease, executionContext);
		return resourceLease;
	}

}
