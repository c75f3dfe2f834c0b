/*
 * Holds the lock manager's whole state: the domain id, a counter for lease ids, the ordered list
 * of registered managers, and leases grouped per resource path. Leases are kept twice, in
 * resourceLeaseMap by path and in resourceLeaseIdMap by lease id; the add and remove methods
 * update both. Only the path map is serialized, and fromPortable rebuilds the id index from it
 * through setResourceLeaseMap. Collections are created lazily, so readers return null or false
 * until something is added, and the getters hand out the live list and map.
 */
package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model container that describes the complete state of the lock manager
 */
public class LockManagerState implements IPortable {

	public static final String PORTABLE_TAG = "lockManagerState";

	// Domain ID
	private String domainId;
	
	// Running sequence for lease ID allocation
	private long leaseIdSeq;

	// State
	private List<LockManager> lockManagers;
	/**
	 * Maps a path to its leases in list order; a path whose list becomes empty is removed from the
	 * map.
	 */
	private Map<String,List<ResourceLease>> resourceLeaseMap;
	/**
	 * Maps a lease id to its lease; derived from resourceLeaseMap and not persisted.
	 */
	private Map<String,ResourceLease> resourceLeaseIdMap;

	public List<LockManager> getLockManagers() {
		return lockManagers;
	}

	/**
	 * Uses LockManager.equals, so matching is by guid only.
	 */
	public boolean hasLockManager(LockManager lockManager) {
		if (lockManagers != null && lockManagers.contains(lockManager)) return true;
		return false;
	}

	public LockManager getLockManager(String withGuid) {
		if (lockManagers != null && withGuid != null) {
			for (LockManager lm : lockManagers) {
				if (withGuid.equals(lm.getGuid())) return lm;
			}
		}
		return null;
	}
	
	public void addLockManager(LockManager lockManager) {
		if (lockManagers == null) lockManagers = new ArrayList<>();
		lockManagers.add(lockManager);
	}

	public void removeLockManager(LockManager lockManager) {
		if (lockManagers == null) return;
		lockManagers.remove(lockManager);
	}

	/**
	 * Removes the first manager with the given guid and returns true, or returns false if none
	 * matches or guid is null.
	 */
	public boolean removeLockManager(String guid) {
		if (lockManagers != null && guid != null) {
			for (LockManager lm : lockManagers) {
				if (guid.equals(lm.getGuid())) {
					lockManagers.remove(lm);
					return true;
				}
			}
		}
		return false;
	}
	
	public void moveLockManager(LockManager lockManager, int toIndex) {
		if (lockManagers == null) return;
		// Removing first makes toIndex refer to the list without the manager: moving the first of
		// A, B, C to index 2 gives B, C, A. A manager that was not in the list is still inserted.
		lockManagers.remove(lockManager);
		lockManagers.add(toIndex, lockManager);
	}
	
	public String allocateLeaseId() {
		// Pre-increment, so a fresh state hands out 1, then 2; the counter is persisted, so ids
		// continue after a reload.
		leaseIdSeq++;
		return Long.toString(leaseIdSeq);
	}

	public List<ResourceLease> getResourceLeases(String resourcePath) {
		// Null when no lease was ever added or the path has no leases.
		if (resourceLeaseMap == null) return null;
		return resourceLeaseMap.get(resourcePath);
	}

	public ResourceLease getResourceLease(String leaseId) {
		if (resourceLeaseIdMap == null) return null;
		return resourceLeaseIdMap.get(leaseId);
	}
	
	public void setResourceLeaseMap(Map<String,List<ResourceLease>> resourceLeaseMap) {
		this.resourceLeaseMap = resourceLeaseMap;
		if (this.resourceLeaseMap == null) return;
		// The id index is rebuilt from scratch out of every non-null list; with duplicate ids the
		// later lease wins.
		resourceLeaseIdMap = new HashMap<>();
		for (List<ResourceLease> resourceLeases : this.resourceLeaseMap.values()) {
			if (resourceLeases == null) continue;
			for (ResourceLease resourceLease : resourceLeases) {
				resourceLeaseIdMap.put(resourceLease.getLeaseId(), resourceLease);
			}
		}
	}
	
	/**
	 * Maps are created lazily under the method lock, which also covers the id index that all paths
	 * share. The map lock covers finding or creating the list, and the list lock covers the add.
	 */
	public synchronized void addResourceLease(String resourcePath, ResourceLease resourceLease) {
		if (resourceLeaseMap == null) resourceLeaseMap = new HashMap<>();
		List<ResourceLease> resourceLeases;
		synchronized (resourceLeaseMap) {
			resourceLeases = resourceLeaseMap.get(resourcePath);
			if (resourceLeases == null) {
				resourceLeases = new ArrayList<>();
				resourceLeaseMap.put(resourcePath, resourceLeases);
			}
		}
		synchronized (resourceLeases) {
			resourceLeases.add(resourceLease);
		    if (resourceLeaseIdMap == null) resourceLeaseIdMap = new HashMap<>();
		    resourceLeaseIdMap.put(resourceLease.getLeaseId(), resourceLease);
		}
	}
	
	public synchronized void addResourceLease(String resourcePath, int atIndex, ResourceLease resourceLease) {
		if (resourceLeaseMap == null) resourceLeaseMap = new HashMap<>();
		List<ResourceLease> resourceLeases;
		synchronized (resourceLeaseMap) {
			resourceLeases = resourceLeaseMap.get(resourcePath);
			if (resourceLeases == null) {
				resourceLeases = new ArrayList<>();
				resourceLeaseMap.put(resourcePath, resourceLeases);
			}
		}
		synchronized (resourceLeases) {
			resourceLeases.add(atIndex, resourceLease);
		    if (resourceLeaseIdMap == null) resourceLeaseIdMap = new HashMap<>();
		    resourceLeaseIdMap.put(resourceLease.getLeaseId(), resourceLease);
		}
	}
	
	public synchronized void moveResourceLease(String resourcePath, int atIndex, ResourceLease resourceLease) {
		if (resourceLeaseMap == null) resourceLeaseMap = new HashMap<>();
		List<ResourceLease> resourceLeases;
		synchronized (resourceLeaseMap) {
			resourceLeases = resourceLeaseMap.get(resourcePath);
			if (resourceLeases == null) {
				resourceLeases = new ArrayList<>();
				resourceLeaseMap.put(resourcePath, resourceLeases);
			}
		}
		// Remove then insert reorders the lease within the path's list; the id index is not
		// touched.
		synchronized (resourceLeases) {
			resourceLeases.remove(resourceLease);
			resourceLeases.add(atIndex, resourceLease);
		}
	}
	
	public synchronized void removeResourceLease(String resourcePath, ResourceLease resourceLease) {
		if (resourceLeaseMap == null) return;
		List<ResourceLease> resourceLeases;
		synchronized (resourceLeaseMap) {
			resourceLeases = resourceLeaseMap.get(resourcePath);
			if (resourceLeases == null) return;
		}
		synchronized (resourceLeases) {
			resourceLeases.remove(resourceLease);
			// Dropping the empty list makes getResourceLeases return null for paths with no
			// leases.
			if (resourceLeases.isEmpty()) {
			   resourceLeaseMap.remove(resourcePath);
			}
		    if (resourceLeaseIdMap != null) {
		    	resourceLeaseIdMap.remove(resourceLease.getLeaseId());
		    }
		}
	}
	
	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		domainId = serializer.getString(1, "domainId", FieldPlacement.AsAttribute, null);
		leaseIdSeq = serializer.getLong(2, "leaseIdSeq", FieldPlacement.AsAttribute, null);
		lockManagers = serializer.getList(10, "lockManagers", FieldPlacement.AsElement, null);
		// Goes through setResourceLeaseMap so the id index is rebuilt from the loaded map.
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
	
	public Map<String,List<ResourceLease>> getResourceLeaseMap() {
		return resourceLeaseMap;
	}

}
