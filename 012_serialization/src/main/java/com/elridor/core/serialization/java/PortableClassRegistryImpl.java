/*
 * Keeps three lookup maps over the same IPortableClassDetails entries, keyed by numeric id, by tag
 * and by implementing class. A serializer can then resolve a class from whichever of the three it
 * holds. Registration writes each entry into all three maps, and each lookup reads one map and
 * returns null when the key is absent. Duplicate ids and tags are rejected unless replacement is
 * requested. Duplicate implementing classes are never checked, so the later entry wins in the
 * class map.
 */
package com.elridor.core.serialization.java;

import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableClassDetails;
import com.elridor.core.serialization.api.IPortableClassRegistry;

import java.util.HashMap;
import java.util.Map;

public class PortableClassRegistryImpl implements IPortableClassRegistry {
      
	/**
	 * The field initializers below run before this body, so the maps exist when the arrays are
	 * registered. Passing no arrays yields an empty registry.
	 */
	public PortableClassRegistryImpl(IPortableClassDetails[]... portableClassArrays) {
		for(IPortableClassDetails[] portableClassArray : portableClassArrays) {
			registerPortableClasses(false, portableClassArray);
		}
	}
	
	@Override
	public void registerPortableClasses(IPortableClassDetails... portableClasses) {
		registerPortableClasses(false, portableClasses);
	}
	
	@Override
	public void registerPortableClasses(boolean replaceIfExists, IPortableClassDetails... portableClasses) {
		for(IPortableClassDetails portableClass : portableClasses) {
			// The id check runs before the tag check, so an entry that clashes on both reports the
			// id. For example, id 7 with tag Foo followed by id 7 with tag Bar throws with "Class
			// Id: 7". Entries earlier in the same call stay registered when a later one throws.
			if (!replaceIfExists && portableClassIdMap.containsKey(portableClass.getPortableClassId())) {
				// TestError fills {1}, {2} and {3} from the three arguments that follow, in order.
				// The property name becomes
				// com.elridor.core.serialization.java.BinarySerializerImpl.registerPortableClass.alreadyRegistered.
				throw new TestError(
						BinarySerializerImpl.class,
						"registerPortableClass",
						"alreadyRegistered",
						"A class has already been registered with the supplied id.  Class Id: {1}, Registered Class: {2}, Supplied Class: {3}.",
                        portableClass.getPortableClassId(),
                        portableClassIdMap.get(portableClass.getPortableClassId()).getImplementingClass().getCanonicalName(),
                        portableClass.getImplementingClass().getCanonicalName()
						);
			}
			else if (!replaceIfExists && portableClassTagMap.containsKey(portableClass.getPortableClassTag())) {
				throw new TestError(
						BinarySerializerImpl.class,
						"registerPortableClass",
						"alreadyRegistered",
						"A class has already been registered with the supplied name.  Class Name: {1}, Registered Class: {2}, Supplied Class: {3}.",
                        portableClass.getPortableClassTag(),
                        portableClassTagMap.get(portableClass.getPortableClassTag()).getImplementingClass().getCanonicalName(),
                        portableClass.getImplementingClass().getCanonicalName()
						);
			}
			// With replacement on, each put overwrites only under the new entry's own id, tag and
			// class. An older entry stored under a different tag or class stays reachable through
			// those keys.
			portableClassIdMap.put(portableClass.getPortableClassId(), portableClass);
			portableClassTagMap.put(portableClass.getPortableClassTag(), portableClass);
			portableClassImplMap.put(portableClass.getImplementingClass(), portableClass);
		}
	}

	@Override
	public IPortableClassDetails getPortableClassWithId(int id) {
		return portableClassIdMap.get(id);
	}
	
	@Override
	public IPortableClassDetails getPortableClassWithTag(String tag) {
		return portableClassTagMap.get(tag);
	}

	@Override
	public IPortableClassDetails getPortableClassWithClass(Class<? extends IPortable> portableClass) {
		return portableClassImplMap.get(portableClass);
	}
	
	/**
	 * Only the tag map is consulted, so an id or class that is registered does not affect the
	 * result.
	 */
	@Override
	public boolean containsTag(String tag) {
		return portableClassTagMap.containsKey(tag);
	}

	private Map<Integer, IPortableClassDetails> portableClassIdMap = new HashMap<Integer, IPortableClassDetails>();
	private Map<String, IPortableClassDetails> portableClassTagMap = new HashMap<String, IPortableClassDetails>();
	private Map<Class<? extends IPortable>, IPortableClassDetails> portableClassImplMap = new HashMap<Class<? extends IPortable>, IPortableClassDetails>();
	    
}
