/*
 * Static factory that builds the concrete implementations behind the lock API: options, managers,
 * folder domains and requestors. A requestor takes its manager's id, and by default the calling
 * thread's name and a fresh request id allocated by that manager.
 */
package com.elridor.core.model.base.lockmanager.api;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.lockmanager.java.FolderLockingDomainImpl;
import com.elridor.core.model.base.lockmanager.java.LockManagerImpl;
import com.elridor.core.model.base.lockmanager.java.LockOptionsImpl;
import com.elridor.core.model.base.lockmanager.java.LockRequestorImpl;

import java.io.File;
import java.io.IOException;

public class LockFactory {

	/**
	 * Prebuilt options created with an extra true flag that makeLockOptions does not pass. Every
	 * caller gets the same instances.
	 */
	public static ILockOptions SHARED = new LockOptionsImpl(LockMode.SHARED, true);

	public static ILockOptions EXCLUSIVE = new LockOptionsImpl(LockMode.EXCLUSIVE, true);

	public static ILockOptions makeLockOptions(LockMode lockMode) {
		return new LockOptionsImpl(lockMode);
	}

	public static ILockManager makeLockManager(IRuntimeConfiguration runtimeConfiguration, String name) {
		return new LockManagerImpl(runtimeConfiguration, name);
	}
	
	public static ILockingDomain makeLockDomain(File forFolder) throws IOException {
		// Canonicalizing first meets the string overload's need for an absolute canonical path.
		// For example, a folder given as a/../b resolves to its real absolute path.
		File canonicalFolder = forFolder.getCanonicalFile();
		return makeLockDomain(canonicalFolder.getAbsolutePath());
	}

	/**
	 * Warning: if forAbsoluteCanonicalPath is not a canonical file path it may produce errors later when
	 * calling getResource() or toFile().
	 */
	public static ILockingDomain makeLockDomain(String forAbsoluteCanonicalPath) {
		return new FolderLockingDomainImpl(forAbsoluteCanonicalPath);
	}

	public static ILockRequestor makeLockRequestor(ILockManager lockManager) {
		return makeLockRequestor(lockManager, null, null);
	}

	public static ILockRequestor makeLockRequestor(ILockManager lockManager, Thread thread, String requestId) {
		if (thread == null) {
			thread = Thread.currentThread();
		}
		if (requestId == null) {
			requestId = lockManager.allocateRequestId();
		}
		return new LockRequestorImpl(lockManager.getLockManagerId(), thread.getName(), requestId);
	}

}
