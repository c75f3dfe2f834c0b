/*
 * Lists the smaller set of portable classes used for lock manager state. It includes the generic
 * ResourceLease under "lease". Ids are handed out in order starting at 1 and must stay below 100.
 */
package com.elridor.core.model.base.lockmanager.api;

import com.elridor.core.model.base.lockmanager.java.LockDebugInfoImpl;
import com.elridor.core.model.base.lockmanager.java.LockManager;
import com.elridor.core.model.base.lockmanager.java.LockManagerState;
import com.elridor.core.model.base.lockmanager.java.LockOptionsImpl;
import com.elridor.core.model.base.lockmanager.java.LockRequestorImpl;
import com.elridor.core.model.base.lockmanager.java.ResourceLease;
import com.elridor.core.serialization.api.IPortableClassDetails;
import com.elridor.core.serialization.api.PortableSerializerFactory;

public class LockManagerStatePortableClasses {

	static public int START_CLASS_ID = 1;
	static public int END_CLASS_ID_EXCLUSIVE = 100;

	public static IPortableClassDetails[] getPortableClasses() {
		// Ids follow array order: lockManagerState 1, mananger 2, lease 3, requestor 4,
		// lockOptions 5 and lockDebugInfo 6, which leaves classId at 7.
		int classId = START_CLASS_ID;
		PortableSerializerFactory portableSerializerFactory = PortableSerializerFactory.getInstance();
		IPortableClassDetails[] result = new IPortableClassDetails[]{

				portableSerializerFactory.makePortableClassDetails(classId++, "lockManagerState", LockManagerState.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "mananger", LockManager.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "lease", ResourceLease.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "requestor", LockRequestorImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "lockOptions", LockOptionsImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "lockDebugInfo", LockDebugInfoImpl.class)
		};
		
		// classId ends at one plus the number of entries, so this check fails only once more than
		// 99 entries are listed.
		if (classId > END_CLASS_ID_EXCLUSIVE) {
			throw new IllegalArgumentException("Too many Portable Classes defined for the ResourceLeaseIndex model. "
					+ " Start Class ID: " + START_CLASS_ID + ", End Class ID (exclusive): " + END_CLASS_ID_EXCLUSIVE + ", classes: " + result.length);
		}
		return result;
	}

}
