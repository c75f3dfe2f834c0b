/*
 * Runs work under Eclipse progress monitors and keeps a per-thread stack of active monitors, so
 * nested utility calls report into their caller's monitor. withProgressMonitor takes the given
 * monitor, or else the top of this thread's stack, and passes it to the replaceable
 * progressProvider. The default provider derives a monitor for the requested work and pushes it
 * with openProgressMonitor. It then runs a Runnable or a run(IProgressMonitor) method, and in a
 * finally block marks the monitor done and pops it. Opens and closes must pair in last-in,
 * first-out order on the same thread.
 */
package com.elridor.core.support.java;

import com.elridor.core.model.base.osgi.BaseModelActivator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Stack;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class ProgressSupport {
	// Maintain a per-thread stack of progress monitors for when utility methods call each other.
	public static ThreadLocal<ThreadProgressState> tlProgressMonitor = new ThreadLocal<>();
	
	public static IProgressProvider progressProvider = new NonUiProgressProvider();
	
	public static class ThreadProgressState {
		public Stack<IProgressMonitor> progressMonitorStack = new Stack<>();
	}
	
	
	public static void openProgressMonitor(IProgressMonitor pm) {
		ThreadProgressState state = tlProgressMonitor.get();
		if (state == null) {
			state = new ThreadProgressState();
			tlProgressMonitor.set(state);
		}

		state.progressMonitorStack.push(pm);
		BaseModelActivator.getProgressService().openExecutionContextForThread(null, pm);
	}
	
	/**
	 * An empty stack makes pop throw EmptyStackException. The check that the popped monitor is pm
	 * is an assert, so it runs only with assertions enabled.
	 */
	public static void closeProgressMonitor(IProgressMonitor pm) {
		ThreadProgressState state = tlProgressMonitor.get();
		IProgressMonitor popped = state != null ? state.progressMonitorStack.pop() : null;
		assert state != null && pm == popped;
		
    	BaseModelActivator.getProgressService().closeExecutionContextForThread(null, null);

	}

	public static class NonUiProgressProvider implements IProgressProvider {
		@Override
		public void withProgressMonitor(IProgressMonitor progressMonitor, String taskName, int work, boolean blocking,
				Object runnable) throws Throwable {

			assert runnable != null;
			
			IProgressMonitor pm;
			if(progressMonitor != null) {
				// The sub-monitor takes work ticks of the parent, so beginTask's units are scaled
				// into that share.
				pm = new SubProgressMonitor(progressMonitor, work);
			}
			else {
				pm = new NullProgressMonitor();
			}
			openProgressMonitor(pm);
			pm.beginTask(taskName, work);
			try {
				if(runnable instanceof Runnable) {
					((Runnable)runnable).run();						
				}
				else {
					// Otherwise call a run(IProgressMonitor) method reflectively.
					Method runMethod = runnable.getClass().getMethod("run", IProgressMonitor.class);				
					runMethod.invoke(runnable, pm);
				}
			} catch (NoSuchMethodException nsmEx) {
				throw new IllegalArgumentException("The supplied runnable must either implement Runnable or IRunnableWithProgress.");  
			} catch (InvocationTargetException itEx) {
				// Rethrows the exception thrown inside run(IProgressMonitor) itself rather than
				// the reflective wrapper.
				throw itEx.getCause();			
			} finally {
				// Doing this in finally keeps the stack balanced even when the run throws.
				pm.done();
				closeProgressMonitor(pm);
			}
		}			
	}
	
	public static void withProgressMonitor(IProgressMonitor progressMonitor, String taskName, int work, boolean blocking,
			Object runnable) throws Throwable {
		
		if(progressMonitor == null) {
			// Fall back to the current progress monitor of this thread, if any.
			ThreadProgressState state = tlProgressMonitor.get();
			if(state != null && !state.progressMonitorStack.isEmpty()) {
				progressMonitor = state.progressMonitorStack.peek();
			}
		}
		progressProvider.withProgressMonitor(progressMonitor, taskName, work, blocking, runnable);
	}

	public static IProgressMonitor getCurrentProgressMonitor() {
		ThreadProgressState state = tlProgressMonitor.get();
		if(state != null && !state.progressMonitorStack.isEmpty()) {
			return state.progressMonitorStack.peek();
		}	
		return null;
	}
}
