/*
 * Runs IExecutable and IExecutableWithResult work against an IRuntimeConfiguration in several
 * ways: synchronously (syncExec), asynchronously with a Future (asyncExec), or as an Eclipse Job
 * (execJob). Any of these can optionally hold a shared or exclusive lock on a resource while it
 * runs. Execution contexts are created directly, or bound to the current thread by paired open and
 * close calls. Overloads differ by whether they take an existing context, a job name with a total
 * amount of work, and a result type. Only the WithException forms declare throws Exception.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.exceptions.LockManagerError;
import com.elridor.core.model.base.java.IExecutionExceptionHandler;
import com.elridor.core.model.base.java.IExecutionThreadJoiner;
import com.elridor.core.model.base.lockmanager.api.ILockOptions;
import com.elridor.core.model.base.lockmanager.api.ILockableResource;
import com.elridor.core.model.base.lockmanager.api.IResourceLease;
import com.elridor.core.model.base.lockmanager.api.LockFactory;

import java.util.concurrent.Future;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

public interface IExecutionService {

	public static final String DEBUG_SYSTEMPROPERTY = "com.elridor.executionservice.debug";
	/**
	 * Read once, when the interface is initialized. Boolean.parseBoolean returns true only for the
	 * text true in any letter case, so -Dcom.elridor.executionservice.debug=TRUE turns it on,
	 * while yes or 1 leaves it false. Changing the property later has no effect.
	 */
	public static final boolean DEBUG = Boolean.parseBoolean(System.getProperty(DEBUG_SYSTEMPROPERTY,"false"));
	/**
	 * Parsed the same way from its own system property, and also defaults to false.
	 */
	public static final boolean LOG_PROGRESSPOPUP_CAUSES = Boolean.parseBoolean(System.getProperty("com.elridor.executionservice.logProgressPopupCauses","false"));
	
	public static final ILockOptions SHARED_LOCK    = LockFactory.SHARED; // Share with other shared locks
	/**
	 * The counterpart of SHARED_LOCK. Both are ILockOptions values for the lock methods below.
	 */
	public static final ILockOptions EXCLUSIVE_LOCK = LockFactory.EXCLUSIVE;

    public IExecutionContext getCurrentExecutionContext();
	/**
	 * One form builds a context from a progress monitor and returns it, and the other binds a
	 * context the caller already has. closeExecutionContextForThread takes the runtime
	 * configuration and that context back.
	 */
	public IExecutionContext openExecutionContextForThread(IRuntimeConfiguration runtimeConfiguration,
			IProgressMonitor progressMonitor);
	public void openExecutionContextForThread(IRuntimeConfiguration runtimeConfiguration,
			IExecutionContext executionContext);
	public void closeExecutionContextForThread(IRuntimeConfiguration runtimeConfiguration,  IExecutionContext executionContext);
	/**
	 * These overloads add a cancelable flag and an exception handler. The form that takes only a
	 * handler takes no progress monitor.
	 */
	public IExecutionContext createExecutionContext(IRuntimeConfiguration runtimeConfiguration,
			IProgressMonitor progressMonitor);
	public IExecutionContext createExecutionContext(IRuntimeConfiguration runtimeConfiguration,
			IProgressMonitor progressMonitor, boolean cancelable);
	public IExecutionContext createExecutionContext(IRuntimeConfiguration runtimeConfiguration,
			IExecutionExceptionHandler executionExceptionHandler);
	public IExecutionContext createExecutionContext(IRuntimeConfiguration runtimeConfiguration,
			IProgressMonitor progressMonitor, boolean cancelable, IExecutionExceptionHandler executionExceptionHandler);
	/**
	 * The void forms take an IExecutable. The generic forms take an IExecutableWithResult and
	 * return its T.
	 */
	public void syncExec(IRuntimeConfiguration runtimeConfiguration, String jobName, int totalWork, IExecutable executable);
	public void syncExec(IRuntimeConfiguration runtimeConfiguration,
			IExecutionContext executionContext, String jobName, int totalWork, IExecutable executable);
	public <T> T syncExec(IRuntimeConfiguration runtimeConfiguration, String jobName, int totalWork,
			IExecutableWithResult<T> executable);
	/**
	 * The only syncExec form with neither a job name nor a total amount of work.
	 */
	public <T> T syncExec(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext,
			IExecutableWithResult<T> executable);
	public <T> T syncExec(IRuntimeConfiguration runtimeConfiguration,
			IExecutionContext executionContext, String jobName, int totalWork, IExecutableWithResult<T> executable);
	public <T> T syncExecWithException(IRuntimeConfiguration runtimeConfiguration, String jobName, int totalWork,
			IExecutableWithResult<T> executable) throws Exception;
	public <T> T syncExecWithException(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext,
			String jobName, int totalWork, IExecutableWithResult<T> executable) throws Exception;
	public void syncExecWithException(IRuntimeConfiguration runtimeConfiguration,
			IExecutionContext executionContext, String jobName, int totalWork, IExecutable executable) throws Exception;

    /**
     * Returns Future<?>, so callers can wait for completion but get no typed result.
     */
    public Future<?> asyncExec(IRuntimeConfiguration runtimeConfiguration, String jobName, int totalWork, IExecutable executable);	
    public Future<?> asyncExec(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, String jobName, int totalWork, IExecutable executable);

    /**
     * Unlike the other execJob forms, this one returns void and takes an
     * ISynchronizingProgressMonitor as well as a plain progress monitor. The other forms return
     * the Eclipse Job.
     */
    public void execJob(IRuntimeConfiguration runtimeConfiguration, ISynchronizingProgressMonitor synchronizingMonitor, IProgressMonitor progressMonitor, String jobName, int totalWork,
			IExecutable executable);
	public Job execJob(IRuntimeConfiguration runtimeConfiguration, String jobName, int totalWork,
			IExecutable executable);
	public Job execJob(IRuntimeConfiguration runtimeConfiguration,
			IExecutionContext executionContext, String jobName, int totalWork, IExecutable executable);

	public void setExecutionThreadJoiner(IExecutionThreadJoiner executionThreadJoiner);

	public boolean requiresFork();

    
    /**
     * Lock-wrapped counterparts of syncExec, each taking the resource to lock and an ILockOptions
     * such as SHARED_LOCK or EXCLUSIVE_LOCK. The variants add a job name with total work, a typed
     * result, or throws Exception.
     */
    public void withResourceLock(IRuntimeConfiguration runtimeConfiguration,
            IExecutionContext executionContext,
            ILockableResource lockableResource,
            ILockOptions lockOptions,
            IExecutable executable);    
    
    public void withResourceLockWithException(IRuntimeConfiguration runtimeConfiguration,
            IExecutionContext executionContext,
            ILockableResource lockableResource,
            ILockOptions lockOptions,
            IExecutable executable) throws Exception;
    
    public void withResourceLockWithException(IRuntimeConfiguration runtimeConfiguration,
            IExecutionContext executionContext,
            String jobName, int totalWork,
            ILockableResource lockableResource,
            ILockOptions lockOptions,
            IExecutable executable) throws Exception;
    
    public void withResourceLock(IRuntimeConfiguration runtimeConfiguration,
            IExecutionContext executionContext,
            String jobName, 
            int totalWork,
            ILockableResource lockableResource,
            ILockOptions lockOptions,
            IExecutable executable);
    
    public <T> T  withResourceLock(IRuntimeConfiguration runtimeConfiguration,
            IExecutionContext executionContext,
            ILockableResource lockableResource,
            ILockOptions lockOptions,
            IExecutableWithResult<T> executable);
    
    public <T> T withResourceLockWithException(IRuntimeConfiguration runtimeConfiguration,
            IExecutionContext executionContext,
            ILockableResource lockableResource,
            ILockOptions lockOptions,
            IExecutableWithResult<T> executable) throws Exception;
    
    public <T> T withResourceLockWithException(IRuntimeConfiguration runtimeConfiguration,
            IExecutionContext executionContext,
            String jobName, 
            int totalWork,
            ILockableResource lockableResource,
            ILockOptions lockOptions,
            IExecutableWithResult<T> executable) throws Exception;

    public <T> T withResourceLock(IRuntimeConfiguration runtimeConfiguration,
            IExecutionContext executionContext,
            String jobName, 
            int totalWork,
            ILockableResource lockableResource,
            ILockOptions lockOptions,
            IExecutableWithResult<T> executable);
    
    /**
     * The only lock-wrapped form that declares LockManagerError, and it has no overload with a job
     * name.
     */
    public <T> T withResourceTryLock(IRuntimeConfiguration runtimeConfiguration,
            IExecutionContext executionContext,
            ILockableResource lockableResource,
            ILockOptions lockOptions,
            IExecutableWithResult<T> executable) throws LockManagerError;

    /**
     * These lower-level calls return an IResourceLease instead of running code. releaseResource
     * takes that lease back.
     */
    public IResourceLease lockResource(IRuntimeConfiguration runtimeConfiguration,
            IExecutionContext executionContext,
            ILockableResource lockableResource,
            ILockOptions lockOptions);
    
    public IResourceLease tryLockResource(IRuntimeConfiguration runtimeConfiguration,
            IExecutionContext executionContext,
            ILockableResource lockableResource,
            ILockOptions lockOptions);
    
    public void releaseResource(IRuntimeConfiguration runtimeConfiguration,
            IResourceLease lease);

}
