/*
 * Runs named, sized work under a progress monitor; ProgressSupport delegates to one
 * implementation.
 */
package com.elridor.core.support.java;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IProgressProvider
{
	void withProgressMonitor(IProgressMonitor progressMonitor, String taskName, int work, boolean blocking,
		Object run) throws Throwable;
}
