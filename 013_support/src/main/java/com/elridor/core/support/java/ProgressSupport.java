/*
 * Keeps a per-thread stack of progress monitors and runs work under a child of the current
 * monitor. withProgressMonitor falls back to the top of the calling thread's stack when no monitor
 * is given, then hands off to the replaceable progressProvider. The default NonUiProgressProvider
 * wraps the monitor, pushes it, runs the work, and in finally marks it done and pops it, so nested
 * calls see the innermost monitor. Each push and pop is mirrored to the base model's progress
 * service as an execution context for the thread.
 */
package com.elridor.core.support.java;

import com.elridor.core.model.base.osgi.BaseModelActivator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Stack;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class ProgressSupport
{
	public static class ThreadProgressState
	{
		public Stack<IProgressMonitor> progressMonitorStack = new Stack<>();
	}

	/**
	 * Created per thread the first time openProgressMonitor runs on it.
	 */
	public static ThreadLocal<ThreadProgressState> tlProgressMonitor = new ThreadLocal<>();

	public static IProgressProvider progressProvider = new NonUiProgressProvider();

	public static void openProgressMonitor(IProgressMonitor pm)
	{
		ThreadProgressState state = tlProgressMonitor.get();
		if (state == null)
		{
			state = new ThreadProgressState();
			tlProgressMonitor.set(state);
		}

		state.progressMonitorStack.push(pm);

		BaseModelActivator.getProgressService().openExecutionContextForThread(null, pm);
	}

	public static void closeProgressMonitor(IProgressMonitor pm)
	{
		ThreadProgressState state = tlProgressMonitor.get();
		assert state != null;
		// Open and close must pair in last-in, first-out order; the asserts check the state and
		// the stack top only when assertions are enabled.
		IProgressMonitor popped = state.progressMonitorStack.pop();
		assert pm == popped;

		BaseModelActivator.getProgressService().closeExecutionContextForThread(null, null);
	}

	public static class NonUiProgressProvider implements IProgressProvider
	{
		@Override
		public void withProgressMonitor(IProgressMonitor progressMonitor, String taskName, int work, boolean blocking, Object runnable) throws Throwable
		{
			assert runnable != null;

			IProgressMonitor progressMonitorInternal = null;
			if (progressMonitor != null)
			{
				// The child takes work units of the parent's total; a null monitor gets a
				// NullProgressMonitor, so the runnable always receives a monitor.
				progressMonitorInternal = new SubProgressMonitor(progressMonitor, work);
			}
			else
			{
				progressMonitorInternal = new NullProgressMonitor();
			}

			// Pushed before beginTask, so getCurrentProgressMonitor called inside the work returns
			// this child.
			ProgressSupport.openProgressMonitor(progressMonitorInternal);

			progressMonitorInternal.beginTask(taskName, work);

			try
			{
				// A Runnable runs without the monitor; any other object must have a public
				// run(IProgressMonitor), found by reflection and given the child monitor.
				if (runnable instanceof Runnable)
				{
					Runnable r = (Runnable) runnable;
					r.run();
				}
				else
				{
					Method runMethod = runnable.getClass().getMethod("run", IProgressMonitor.class);
					runMethod.invoke(runnable, progressMonitorInternal);
				}
			}
			catch (NoSuchMethodException e)
			{
				throw new IllegalArgumentException("The supplied runnable must either implement Runnable or IRunnableWithProgress.");
			}
			catch (InvocationTargetException itEx)
			{
				// Rethrows the runnable's own exception rather than the reflection wrapper.
				throw itEx.getCause();
			}
			finally
			{
				progressMonitorInternal.done();
				ProgressSupport.closeProgressMonitor(progressMonitorInternal);
			}
		}
	}

	public static void withProgressMonitor(IProgressMonitor progressMonitor, String taskName, int work, boolean blocking, Object runnable) throws Throwable
	{
		// With no monitor given and an empty stack, the provider receives null and falls back to a
		// NullProgressMonitor.
		if (progressMonitor == null)
		{
			ThreadProgressState state = tlProgressMonitor.get();
			if (state != null && !state.progressMonitorStack.isEmpty())
			{
				progressMonitor = state.progressMonitorStack.peek();
			}
		}

		progressProvider.withProgressMonitor(progressMonitor, taskName, work, blocking, runnable);
	}

	public static IProgressMonitor getCurrentProgressMonitor()
	{
		ThreadProgressState state = tlProgressMonitor.get();
		if (state != null && !state.progressMonitorStack.isEmpty())
		{
			return state.progressMonitorStack.peek();
		}

		return null;
	}
}
