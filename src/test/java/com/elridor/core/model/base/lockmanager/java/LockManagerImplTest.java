package com.elridor.core.model.base.lockmanager.java;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elridor.core.model.base.lockmanager.api.ILockManager;
import com.elridor.core.model.base.lockmanager.api.ILockingDomain;
import com.elridor.core.model.base.lockmanager.api.IResourceLease;
import com.elridor.core.model.base.lockmanager.api.LockFactory;

import org.junit.Test;

/**
 * Resource locks as the execution service takes them: through LockFactory, one requestor per
 * lock request.
 */
public class LockManagerImplTest {

	private final ILockManager lockManager = LockFactory.makeLockManager(null, "TEC1");
	private final ILockingDomain domain = LockFactory.makeLockDomain("/workspace");

	@Test
	public void exclusiveLockOnParentQueuesChildLockUntilReleased() {
		IResourceLease projectLease = lockManager.lock(LockFactory.makeLockRequestor(lockManager, new Thread("runner"), null),
				domain.getResource("project"), LockFactory.EXCLUSIVE, null);
		assertTrue(projectLease.isGranted());

		IResourceLease testLease = lockManager.lock(LockFactory.makeLockRequestor(lockManager, new Thread("editor"), null),
				domain.getResource("project/tests/Login.testcase"), LockFactory.SHARED, null);
		assertFalse(testLease.isGranted());
		assertFalse(lockManager.waitFor(testLease, 10).isGranted());
		assertNull(lockManager.tryLock(LockFactory.makeLockRequestor(lockManager, new Thread("other"), null),
				domain.getResource("project"), LockFactory.SHARED, null));

		lockManager.release(projectLease);

		assertTrue(lockManager.waitFor(testLease, 10).isGranted());
	}

	@Test
	public void exclusiveLockOnDomainRootQueuesTopLevelLock() {
		IResourceLease rootLease = lockManager.lock(LockFactory.makeLockRequestor(lockManager, new Thread("runner"), null),
				domain.getResource(""), LockFactory.EXCLUSIVE, null);
		assertTrue(rootLease.isGranted());

		assertNull(lockManager.tryLock(LockFactory.makeLockRequestor(lockManager, new Thread("editor"), null),
				domain.getResource("project"), LockFactory.SHARED, null));
	}
}
