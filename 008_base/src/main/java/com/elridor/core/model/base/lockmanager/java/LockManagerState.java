/*
 * Keeps the shared state of a set of lock managers: the ordered list of managers, a counter for
 * lease ids, and an ordered list of leases for each resource path. A second map indexes the same
 * leases by lease id. The add and remove methods keep it in step, and setResourceLeaseMap, which
 * fromPortable also uses, rebuilds it whole. Both collections start null and are created on the
 * first add. Lookups on a null collection return null or false.
 */
package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LockManagerState implements IPortable {

	public static final String PORTABLE_TAG = "lockManagerState";

	private String domainId;
	private long leaseIdSeq;
	private List<LockManager> lockManagers;
	private Map<String, List<ResourceLease>> resourceLeaseMap;
	private Map<String, ResourceLease> resourceLeaseIdMap;		//	Internal only for fast lease id lookups on resourceLeaseMap.

	public List<LockManager> getLockManagers() {

		return lockManagers;

	}

	/**
	 * Membership goes through LockManager.equals, so any manager with the same guid counts.
	 */
	public boolean hasLockManager(LockManager lockManager) {

		if (lockManagers == null) {

		} else if (lockManagers.contains(lockManager)) {
			return true;
		}

		return false;

	}

	public LockManager getLockManager(String withGuid) {

		if (lockManagers == null) {

		} else if (withGuid == null) {

		} else {
			for (LockManager lockManager : lockManagers) {
				if (withGuid.equals(lockManager.getGuid())) {
					return lockManager;
				}
			}
		}

		return null;

	}

	public void addLockManager(LockManager lockManager) {

		if (lockManagers == null) {
			lockManagers = new ArrayList<LockManager>();
		}

		lockManagers.add(lockManager);

	}

	public void removeLockManager(LockManager lockManager) {

		if (lockManagers == null) {
			return;
		}

		lockManagers.remove(lockManager);

	}

	/**
	 * Returning straight after the remove ends the loop before it steps on the changed list. Only
	 * the first manager with that guid is removed.
	 */
	public boolean removeLockManager(String guid) {

		if (lockManagers == null) {

		} else if (guid == null) {

		} else {

			for (LockManager lm : lockManagers) {

				if (guid.equals(lm.getGuid())) {
					lockManagers.remove(lm);
					return true;
				}

			}

		}

		return false;

	}

	/**
	 * Removes, then reinserts, so toIndex counts positions in the list without the manager: moving
	 * C to 0 in [A, B, C] gives [C, A, B]. toIndex must lie between 0 and that shortened size, or
	 * add throws IndexOutOfBoundsException. A manager not in the list is simply inserted.
	 */
	public void moveLockManager(LockManager lockManager, int toIndex) {

		if (lockManagers == null) {
			return;
		}

		lockManagers.remove(lockManager);
		lockManagers.add(toIndex, lockManager);

	}

	/**
	 * Pre-increments, so ids run 1, 2, 3 from a fresh state and continue from the restored counter
	 * after fromPortable.
	 */
	public String allocateLeaseId() {

		return Long.toString(++leaseIdSeq);

	}

	/**
	 * Returns null both when no map exists and when the path has no leases, since
	 * removeResourceLease drops emptied lists.
	 */
	public List<ResourceLease> getResourceLeases(String resourcePath) {

		if (resourceLeaseMap == null) {
			return null;
		}

		return resourceLeaseMap.get(resourcePath);

	}

	public ResourceLease getResourceLease(String leaseId) {

		if (resourceLeaseIdMap == null) {
			return null;
		}

		return resourceLeaseIdMap.get(leaseId);

	}

	public void setResourceLeaseMap(Map<String, List<ResourceLease>> resourceLeaseMap) {

		this.resourceLeaseMap = resourceLeaseMap;
		if (this.resourceLeaseMap == null) {
			return;
		}

		// The id index is rebuilt from scratch. Null lease lists are skipped, and if two leases
		// share an id, the one seen last wins.
		resourceLeaseIdMap = new HashMap<String, ResourceLease>();
		for (List<ResourceLease> resourceLeases : this.resourceLeaseMap.values()) {
			if (resourceLeases == null) {
				continue;
			}
			for (ResourceLease resourceLease : resourceLeases) {
				resourceLeaseIdMap.put(resourceLease.getLeaseId(), resourceLease);
			}
		}

	}

	public synchronized void addResourceLease(String resourcePath, ResourceLease resourceLease) {

		if (resourceLeaseMap == null) {
			resourceLeaseMap = new HashMap<String, List<ResourceLease>>();
		}

		List<ResourceLease> resourceLeases;
		// The map lock only guards finding or creating the per-path list. The list lock then
		// covers the add, and the method lock the id index, which all paths share.
		synchronized (resourceLeaseMap) {
			resourceLeases = resourceLeaseMap.get(resourcePath);
			if (resourceLeases == null) {
				resourceLeases = new ArrayList<ResourceLease>();
				resourceLeaseMap.put(resourcePath, resourceLeases);
			}
		}

		synchronized (resourceLeases) {
			resourceLeases.add(resourceLease);
			if (resourceLeaseIdMap == null) {
				resourceLeaseIdMap = new HashMap<String, ResourceLease>();
			}
			resourceLeaseIdMap.put(resourceLease.getLeaseId(), resourceLease);
		}

	}

	/**
	 * Same as the two-argument add, but inserts at atIndex, which must be between 0 and the list
	 * size. An index of 0 puts the lease first.
	 */
	public synchronized void addResourceLease(String resourcePath, int atIndex, ResourceLease resourceLease) {

		if (resourceLeaseMap == null) {
			resourceLeaseMap = new HashMap<String, List<ResourceLease>>();
		}

		List<ResourceLease> resourceLeases;
		synchronized (resourceLeaseMap) {
			resourceLeases = resourceLeaseMap.get(resourcePath);
			if (resourceLeases == null) {
				resourceLeases = new ArrayList<ResourceLease>();
				resourceLeaseMap.put(resourcePath, resourceLeases);
			}
		}

		synchronized (resourceLeases) {
			resourceLeases.add(atIndex, resourceLease);
			if (resourceLeaseIdMap == null) {
				resourceLeaseIdMap = new HashMap<String, ResourceLease>();
			}
			resourceLeaseIdMap.put(resourceLease.getLeaseId(), resourceLease);
		}

	}

	/**
	 * Reorders a lease within its path's list. The id index is left alone because the lease object
	 * stays the same. A lease not yet in the list is simply inserted at atIndex.
	 */
	public synchronized void moveResourceLease(String resourcePath, int atIndex, ResourceLease resourceLease) {

		if (resourceLeaseMap == null) {
			resourceLeaseMap = new HashMap<String, List<ResourceLease>>();
		}

		List<ResourceLease> resourceLeases;
		synchronized (resourceLeaseMap) {
			resourceLeases = resourceLeaseMap.get(resourcePath);
			if (resourceLeases == null) {
				resourceLeases = new ArrayList<ResourceLease>();
				resourceLeaseMap.put(resourcePath, resourceLeases);
			}
		}

		synchronized (resourceLeases) {
			resourceLeases.remove(resourceLease);
			resourceLeases.add(atIndex, resourceLease);
		}

	}

	public synchronized void removeResourceLease(String resourcePath, ResourceLease resourceLease) {

		if (resourceLeaseMap == null) {
			return;
		}

		List<ResourceLease> resourceLeases;
		synchronized (resourceLeaseMap) {
			resourceLeases = resourceLeaseMap.get(resourcePath);
			if (resourceLeases == null) {
				return;
			}
		}

		synchronized (resourceLeases) {
			resourceLeases.remove(resourceLease);
			// Dropping emptied lists keeps the map free of paths that have no leases.
			if (resourceLeases.isEmpty()) {
				resourceLeaseMap.remove(resourcePath);
			}
			if (resourceLeaseIdMap != null) {
				resourceLeaseIdMap.remove(resourceLease.getLeaseId());
			}
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public Object fromPortable(IPortableSerializer serializer) {

		domainId = serializer.getString(1, "domainId", FieldPlacement.AsAttribute, null);
		leaseIdSeq = serializer.getLong(2, "leaseIdSeq", FieldPlacement.AsAttribute, null);
		lockManagers = serializer.getList(10, "lockManagers", FieldPlacement.AsElement, null);
		// Goes through setResourceLeaseMap so the id index matches the leases just read.
		setResourceLeaseMap(serializer.getMap(11, "resourceMap", FieldPlacement.AsElement, null));
		return this;

	}

	@Override
	public void toPortable(IPortableSerializer serializer) {

		serializer.put(domainId, 1, "domainId", FieldPlacement.AsAttribute, null);
		serializer.put(leaseIdSeq, 2, "leaseIdSeq", FieldPlacement.AsAttribute, null);
		serializer.put(lockManagers, 10, "lockManagers", FieldPlacement.AsElement, null);
		serializer.put(resourceLeaseMap, 11, "resourceMap", FieldPlacement.AsElement, null);

	}

	public Map<String, List<ResourceLease>> getResourceLeaseMap() {

		return resourceLeaseMap;

	}

}
