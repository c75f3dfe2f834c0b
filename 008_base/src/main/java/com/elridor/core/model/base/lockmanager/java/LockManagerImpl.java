package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.lockmanager.api.ILockDebugInfo;
import com.elridor.core.model.base.lockmanager.api.ILockManager;
import com.elridor.core.model.base.lockmanager.api.ILockOptions;
import com.elridor.core.model.base.lockmanager.api.ILockRequestor;
import com.elridor.core.model.base.lockmanager.api.ILockableResource;
import com.elridor.core.model.base.lockmanager.api.IResourceLease;
import com.elridor.core.model.base.lockmanager.api.IResourceLeaseCancellationListener;
import com.elridor.core.model.base.lockmanager.api.IResourceLeaseWaitResponse;
import com.elridor.core.model.base.lockmanager.api.LockMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lock manager of one process. The leases of every resource path, granted and queued in request
 * order, are kept in a LockManagerState.
 * <p>
 * A lease conflicts with another granted lease on the same path, a parent path or a child path
 * unless both are SHARED. With reentrant options, leases of the same lock manager and thread do
 * not conflict, so nested locks on one thread do not block themselves. A request that cannot be
 * granted is queued, and release grants, in request order, the queued leases that no longer
 * conflict. A forced request cancels the granted leases that block it (the cancellation listeners
 * hear of it) and is granted once they are released. A queued lease waiting longer than a
 * positive wait timeout, or whose waiting thread is interrupted, is canceled.
 */
public class LockManagerImpl implements ILockManager {

	private final IRuntimeConfiguration runtimeConfiguration;
	private final LockManager lockManager;
	private final LockManagerState state = new LockManagerState();
	/** The resource of each lease in the state, by lease id. */
	private final Map<String, ILockableResource> leaseResources = new HashMap<String, ILockableResource>();
	private final List<IResourceLeaseCancellationListener> cancellationListeners = new CopyOnWriteArrayList<IResourceLeaseCancellationListener>();
	private long requestIdSeq;
	private boolean exited;

	public LockManagerImpl(IRuntimeConfiguration runtimeConfiguration, String name) {
		this.runtimeConfiguration = runtimeConfiguration;
		this.lockManager = new LockManager(name, UUID.randomUUID().toString(), null, 0);
		state.addLockManager(lockManager);
	}

	@Override
	public String getLockManagerId() {
		return lockManager.getGuid();
	}

	@Override
	public IRuntimeConfiguration getRuntimeConfiguration() {
		return runtimeConfiguration;
	}

	@Override
	public synchronized String allocateRequestId() {
		return Long.toString(++requestIdSeq);
	}

	@Override
	public IResourceLease lock(ILockRequestor requestor, ILockableResource resource, ILockOptions options, List<ILockDebugInfo> debugInfo) {
		return request(requestor, resource, options, debugInfo, true);
	}

	/**
	 * Returns null when the lease cannot be granted at once.
	 */
	@Override
	public IResourceLease tryLock(ILockRequestor requestor, ILockableResource resource, ILockOptions options, List<ILockDebugInfo> debugInfo) {
		return request(requestor, resource, options, debugInfo, false);
	}

	private IResourceLease request(ILockRequestor requestor, ILockableResource resource, ILockOptions options, List<ILockDebugInfo> debugInfo, boolean queue) {
		List<IResourceLease> cancelled = new ArrayList<IResourceLease>();
		IResourceLease result;
		synchronized (this) {
			if (exited) {
				return queue ? new CanceledResourceLeaseImpl(state.allocateLeaseId(), getLockManagerId()) : null;
			}
			long now = System.currentTimeMillis();
			List<ResourceLease> blockers = findGrantedConflicts(resource, options.getLockMode(), requestor, options.isReentrant());
			if (blockers.isEmpty()) {
				ResourceLease lease = addLease(resource, new ResourceLease(state.allocateLeaseId(), requestor, options, debugInfo, now, now, null));
				result = new GrantedResourceLeaseImpl(lease.getLeaseId(), getLockManagerId(), resource, options);
			} else if (!queue) {
				result = null;
			} else {
				ResourceLease lease = addLease(resource, new ResourceLease(state.allocateLeaseId(), requestor, options, debugInfo, now, 0, null));
				result = new QueuedResourceLeaseImpl(lease.getLeaseId(), getLockManagerId(), resource, options, blockers.get(0).getLockRequestor());
				if (options.isForce()) {
					for (ResourceLease blocker : blockers) {
						if (!blocker.isCanceled()) {
							blocker.setCanceled(true);
							cancelled.add(new GrantedResourceLeaseImpl(blocker.getLeaseId(), getLockManagerId(), leaseResources.get(blocker.getLeaseId()),
									blocker.getLockOptions()));
						}
					}
				}
			}
		}
		fireCancelled(cancelled);
		return result;
	}

	private ResourceLease addLease(ILockableResource resource, ResourceLease lease) {
		state.addResourceLease(resource.getResourcePath(), lease);
		leaseResources.put(lease.getLeaseId(), resource);
		return lease;
	}

	/**
	 * The granted leases, canceled or not, that block a request until they are released.
	 */
	private List<ResourceLease> findGrantedConflicts(ILockableResource resource, LockMode lockMode, ILockRequestor requestor, boolean reentrant) {
		List<ResourceLease> result = new ArrayList<ResourceLease>();
		Map<String, List<ResourceLease>> leaseMap = state.getResourceLeaseMap();
		if (leaseMap == null) {
			return result;
		}
		for (Map.Entry<String, List<ResourceLease>> entry : leaseMap.entrySet()) {
			String path = entry.getKey();
			if (!path.equals(resource.getResourcePath()) && !resource.isParentOf(path) && !resource.isChildOf(path)) {
				continue;
			}
			for (ResourceLease lease : entry.getValue()) {
				if (!lease.isGranted()) {
					continue;
				}
				if (lockMode == LockMode.SHARED && lease.getLockOptions().getLockMode() == LockMode.SHARED) {
					continue;
				}
				if (reentrant && isSameThread(requestor, lease.getLockRequestor())) {
					continue;
				}
				result.add(lease);
			}
		}
		return result;
	}

	private static boolean isSameThread(ILockRequestor a, ILockRequestor b) {
		return a != null && b != null && a.getLockManagerId() != null && a.getLockManagerId().equals(b.getLockManagerId())
				&& a.getThreadId() != null && a.getThreadId().equals(b.getThreadId());
	}

	@Override
	public synchronized void release(IResourceLease resourceLease) {
		if (resourceLease == null) {
			return;
		}
		ResourceLease lease = state.getResourceLease(resourceLease.getLeaseId());
		if (lease != null) {
			ILockableResource resource = leaseResources.remove(lease.getLeaseId());
			state.removeResourceLease(resource.getResourcePath(), lease);
			grantQueued();
		}
		notifyAll();
	}

	/**
	 * Grants, in request order, each queued lease that no granted lease blocks any more.
	 */
	private void grantQueued() {
		Map<String, List<ResourceLease>> leaseMap = state.getResourceLeaseMap();
		if (leaseMap == null) {
			return;
		}
		List<ResourceLease> queued = new ArrayList<ResourceLease>();
		for (List<ResourceLease> leases : leaseMap.values()) {
			for (ResourceLease lease : leases) {
				if (!lease.isGranted() && !lease.isCanceled()) {
					queued.add(lease);
				}
			}
		}
		queued.sort((a, b) -> Long.compare(Long.parseLong(a.getLeaseId()), Long.parseLong(b.getLeaseId())));
		long now = System.currentTimeMillis();
		for (ResourceLease lease : queued) {
			ILockOptions options = lease.getLockOptions();
			ILockableResource resource = leaseResources.get(lease.getLeaseId());
			if (findGrantedConflicts(resource, options.getLockMode(), lease.getLockRequestor(), options.isReentrant()).isEmpty()) {
				lease.setGrantedUtc(now);
			}
		}
	}

	/**
	 * A timeout of 0 or less waits until the lease is granted or canceled, or until the progress
	 * of a lease changes. The progress in the response is that of the first lease blocking this
	 * one.
	 */
	@Override
	public IResourceLeaseWaitResponse waitFor(IResourceLease resourceLease, long timeout) {
		List<IResourceLease> cancelled = new ArrayList<IResourceLease>();
		IResourceLeaseWaitResponse response;
		synchronized (this) {
			ResourceLease lease = state.getResourceLease(resourceLease.getLeaseId());
			if (lease != null && !lease.isGranted() && !lease.isCanceled()) {
				try {
					wait(Math.max(timeout, 0));
				} catch (InterruptedException e) {
					// An interrupted waiter gives up: its lease is canceled, so the caller does not
					// wait again.
					Thread.currentThread().interrupt();
					if (!lease.isGranted()) {
						lease.setCanceled(true);
					}
				}
				lease = state.getResourceLease(resourceLease.getLeaseId());
			}
			if (lease == null) {
				return new ResourceLeaseWaitResponseImpl(resourceLease.getLeaseId(), false, true, null, null, 0, 0);
			}
			ILockOptions options = lease.getLockOptions();
			if (!lease.isGranted() && !lease.isCanceled() && options.getWaitTimeout() > 0
					&& lease.getRequestedUtc() + options.getWaitTimeout() < System.currentTimeMillis()) {
				lease.setCanceled(true);
				cancelled.add(new CanceledResourceLeaseImpl(lease.getLeaseId(), getLockManagerId()));
			}
			ResourceLease progress = lease;
			if (!lease.isGranted()) {
				ILockableResource resource = leaseResources.get(lease.getLeaseId());
				List<ResourceLease> blockers = findGrantedConflicts(resource, options.getLockMode(), lease.getLockRequestor(), options.isReentrant());
				if (!blockers.isEmpty()) {
					progress = blockers.get(0);
				}
			}
			response = new ResourceLeaseWaitResponseImpl(lease.getLeaseId(), lease.isGranted() && !lease.isCanceled(), lease.isCanceled(),
					progress.getTaskName(), progress.getSubTaskName(), progress.getTotalWork(), progress.getWorked());
		}
		fireCancelled(cancelled);
		return response;
	}

	@Override
	public synchronized void progressUpdate(IResourceLease resourceLease, String task, String subTask, int work, int worked, boolean isIndeterminent,
			boolean isUserCancellable, boolean doShowLater) {
		ResourceLease lease = state.getResourceLease(resourceLease.getLeaseId());
		if (lease != null) {
			lease.progressUpdate(task, subTask, work, worked, isIndeterminent, isUserCancellable, doShowLater);
			notifyAll();
		}
	}

	@Override
	public void addResourceLeaseCancellationListener(IResourceLeaseCancellationListener l) {
		cancellationListeners.add(l);
	}

	@Override
	public void removeResourceLeaseCancellationListener(IResourceLeaseCancellationListener l) {
		cancellationListeners.remove(l);
	}

	private void fireCancelled(List<IResourceLease> leases) {
		for (IResourceLease lease : leases) {
			for (IResourceLeaseCancellationListener l : cancellationListeners) {
				l.resourceLeaseCancelled(this, lease);
			}
		}
	}

	/**
	 * Cancels every lease: waiters return canceled and later requests get only canceled leases.
	 */
	@Override
	public synchronized void exit() {
		exited = true;
		Map<String, List<ResourceLease>> leaseMap = state.getResourceLeaseMap();
		if (leaseMap != null) {
			for (List<ResourceLease> leases : leaseMap.values()) {
				for (ResourceLease lease : leases) {
					lease.setCanceled(true);
				}
			}
		}
		state.removeLockManager(lockManager);
		notifyAll();
	}
}
