/*
 * Lists the lock manager's portable classes for transfer over a socket, each with a class id and
 * the tag used in its serialized form. Ids are handed out one after another from 150 and must stay
 * below 180. That range does not overlap the 1 to 99 range used by
 * LockManagerStatePortableClasses.
 */
package com.elridor.core.model.base.lockmanager.api;

import com.elridor.core.model.base.lockmanager.java.CanceledResourceLeaseImpl;
import com.elridor.core.model.base.lockmanager.java.FolderLockingDomainImpl;
import com.elridor.core.model.base.lockmanager.java.GrantedResourceLeaseImpl;
import com.elridor.core.model.base.lockmanager.java.LockDebugInfoImpl;
import com.elridor.core.model.base.lockmanager.java.LockManager;
import com.elridor.core.model.base.lockmanager.java.LockManagerState;
import com.elridor.core.model.base.lockmanager.java.LockOptionsImpl;
import com.elridor.core.model.base.lockmanager.java.LockRequestorImpl;
import com.elridor.core.model.base.lockmanager.java.LockableResourceImpl;
import com.elridor.core.model.base.lockmanager.java.QueuedResourceLeaseImpl;
import com.elridor.core.model.base.lockmanager.java.ResourceLeaseWaitResponseImpl;
import com.elridor.core.serialization.api.IPortableClassDetails;
import com.elridor.core.serialization.api.PortableSerializerFactory;

public class LockManagerSocketPortableClasses {

	static public int START_CLASS_ID = 150;
	static public int END_CLASS_ID_EXCLUSIVE = 180;

	public static IPortableClassDetails[] getPortableClasses() {
		// Each entry post-increments classId, so array order fixes the ids: lockManagerState gets
		// 150, mananger 151, and so on up to lockDebugInfo at 160, which leaves classId at 161.
		// Reordering or inserting entries changes the id of every class after that point.
		int classId = START_CLASS_ID;
		PortableSerializerFactory portableSerializerFactory = PortableSerializerFactory.getInstance();
		// Most tags repeat the PORTABLE_TAG constants of the matching interfaces, such as
		// "grantedLease" and "waitResponse".
		IPortableClassDetails[] result = new IPortableClassDetails[]{
				portableSerializerFactory.makePortableClassDetails(classId++, "lockManagerState", LockManagerState.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "mananger", LockManager.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "requestor", LockRequestorImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "lockOptions", LockOptionsImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "resource", LockableResourceImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "domain", FolderLockingDomainImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "grantedLease", GrantedResourceLeaseImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "queuedLease", QueuedResourceLeaseImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "canceledLease", CanceledResourceLeaseImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "waitResponse", ResourceLeaseWaitResponseImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "lockDebugInfo", LockDebugInfoImpl.class),
		};
		
		// classId ends at 150 plus the number of entries. With eleven entries it reaches 161, so
		// the check only fails once more than 30 entries are listed.
		if (classId > END_CLASS_ID_EXCLUSIVE) {
			throw new IllegalArgumentException("Too many Portable Classes defined for the Concurrency model. "
					+ " Start Class ID: " + START_CLASS_ID + ", End Class ID (exclusive): " + END_CLASS_ID_EXCLUSIVE + ", classes: " + result.length);
		}
		return result;
	}

}
