/*
 * The first three tests take leases through one lock manager and a locking domain rooted at
 * /workspace, each request made by a fresh requestor tied to a new, never-started Thread, so each
 * lock has a different owner. They check that an exclusive lease on a resource holds back a shared
 * request on a resource beneath it, or on a top-level resource when the root is locked, until it
 * is released. The last two tests call LockManagerState directly from two threads at once, adding
 * and removing leases under separate and shared paths, and count any lease that cannot be found.
 */
package com.elridor.core.model.base.lockmanager.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elridor.core.model.base.lockmanager.api.ILockManager;
import com.elridor.core.model.base.lockmanager.api.ILockingDomain;
import com.elridor.core.model.base.lockmanager.api.IResourceLease;
import com.elridor.core.model.base.lockmanager.api.LockFactory;

import java.util.List;

import org.junit.Test;

/**
 * Resource locks as the execution service takes them: through LockFactory, one requestor per
 * lock request.
 */
public class LockManagerImplTest {

	/**
	 * JUnit creates a new instance per test, so each test starts with an empty manager and no
	 * leases left over from another test.
	 */
	private final ILockManager lockManager = LockFactory.makeLockManager(null, "TEC1");
	private final ILockingDomain domain = LockFactory.makeLockDomain("/workspace");

	@Test
	public void exclusiveLockOnParentQueuesChildLockUntilReleased() {
		// The Thread objects are never started; they only give each requestor a distinct identity.
		IResourceLease projectLease = lockManager.lock(LockFactory.makeLockRequestor(lockManager, new Thread("runner"), null),
				domain.getResource("project"), LockFactory.EXCLUSIVE, null);
		assertTrue(projectLease.isGranted());

		IResourceLease testLease = lockManager.lock(LockFactory.makeLockRequestor(lockManager, new Thread("editor"), null),
				domain.getResource("project/tests/Login.testcase"), LockFactory.SHARED, null);
		// A shared request on a path below the exclusively locked project conflicts with it, so
		// lock returns a queued lease that is not granted.
		assertFalse(testLease.isGranted());
		// waitFor gives up after its short limit and returns the lease still ungranted while the
		// ancestor lease is held.
		assertFalse(lockManager.waitFor(testLease, 10).isGranted());
		// Unlike lock, tryLock does not queue: it returns null when the lease cannot be granted at
		// once.
		assertNull(lockManager.tryLock(LockFactory.makeLockRequestor(lockManager, new Thread("other"), null),
				domain.getResource("project"), LockFactory.SHARED, null));

		lockManager.release(projectLease);

		// Releasing the ancestor's lease lets the queued request below it be granted.
		assertTrue(lockManager.waitFor(testLease, 10).isGranted());
	}

	@Test
	public void exclusiveLockOnDomainRootQueuesTopLevelLock() {
		// The empty path names the domain root, which every top-level resource sits under.
		IResourceLease rootLease = lockManager.lock(LockFactory.makeLockRequestor(lockManager, new Thread("runner"), null),
				domain.getResource(""), LockFactory.EXCLUSIVE, null);
		assertTrue(rootLease.isGranted());

		assertNull(lockManager.tryLock(LockFactory.makeLockRequestor(lockManager, new Thread("editor"), null),
				domain.getResource("project"), LockFactory.SHARED, null));
	}

	@Test
	public void grantedLeaseHasNoRequestor() {
		IResourceLease lease = lockManager.lock(LockFactory.makeLockRequestor(lockManager, new Thread("runner"), null),
				domain.getResource("project"), LockFactory.EXCLUSIVE, null);

		// A lease granted at once reports a null requestor.
		assertNull(lease.getLockRequestor());
	}

	@Test
	public void leasesAddedForTwoPathsAtOnceAreAllFoundById() throws Exception {
		LockManagerState state = new LockManagerState();
		// Both threads call into the same state with no outer lock, each under its own path.
		Thread runner = new Thread(() -> addLeases(state, "project/a", "a"));
		Thread editor = new Thread(() -> addLeases(state, "project/b", "b"));
		runner.start();
		editor.start();
		runner.join();
		editor.join();

		// The two threads added ids a0 to a19999 and b0 to b19999, so each of the 40000 ids must
		// be found by getResourceLease.
		int found = 0;
		for (int i = 0; i < 20000; i++) {
			found += (state.getResourceLease("a" + i) != null ? 1 : 0) + (state.getResourceLease("b" + i) != null ? 1 : 0);
		}
		assertEquals(40000, found);
	}

	@Test
	public void leaseAddedWhileAnotherIsRemovedFromTheSamePathIsKept() throws Exception {
		LockManagerState state = new LockManagerState();
		// One slot per thread, each written only by its own thread and read after join, which
		// makes the writes visible to this thread.
		int[] lost = new int[2];
		Thread runner = new Thread(() -> lost[0] = addAndRemoveLeases(state, "a"));
		Thread editor = new Thread(() -> lost[1] = addAndRemoveLeases(state, "b"));
		runner.start();
		editor.start();
		runner.join();
		editor.join();

		assertEquals(0, lost[0] + lost[1]);
	}

	private static int addAndRemoveLeases(LockManagerState state, String idPrefix) {
		int lost = 0;
		for (int i = 0; i < 20000; i++) {
			// The prefix keeps ids apart between the threads, while both use the same path
			// project.
			ResourceLease lease = new ResourceLease(idPrefix + i, null, LockFactory.SHARED, null, 1, 1, null);
			state.addResourceLease("project", lease);
			// Read right after the add, the list for project must hold this lease even while the
			// other thread adds and removes its own; a null list counts as a loss.
			List<ResourceLease> leases = state.getResourceLeases("project");
			if (leases == null) {
				lost++;
			} else {
				// contains runs while holding the list's own monitor.
				synchronized (leases) {
					lost += leases.contains(lease) ? 0 : 1;
				}
			}
			// Removed at once, so the path's entries keep coming and going while the other thread
			// checks its own.
			state.removeResourceLease("project", lease);
		}
		return lost;
	}

	private static void addLeases(LockManagerState state, String path, String idPrefix) {
		for (int i = 0; i < 20000; i++) {
			state.addResourceLease(path, new ResourceLease(idPrefix + i, null, LockFactory.SHARED, null, 1, 1, null));
		}
	}
}
