package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IRootExecutionContext extends IExecutionContext 
{
	/**
	 * The isUiProgressMonitor flag is passed through with the runtime configuration to wrap the supplied
	 * monitor.
	 */
	IProgressMonitor wrapProgressMonitor(IRuntimeConfiguration runtimeConfiguration, IProgressMonitor progressMonitor, boolean isUiProgressMonitor);
	boolean requiresFork();
	boolean willCreateProgressPopup(IExecutionContext child);
}
