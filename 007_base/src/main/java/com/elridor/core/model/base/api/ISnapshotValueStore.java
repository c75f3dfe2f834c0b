package com.elridor.core.model.base.api;

/**
 *
 * An interface for storing external snapshot values from a ValueSnapshot.
 *
 */
public interface ISnapshotValueStore {
	
	interface ISnapshotValueToken {
		
		String toPortableString();
		void fromPortableString(String tokenStr);
	}
	
	/**
	 * Returns a token string that retrieveValue later accepts to get the value back.
	 */
	String storeValue(IValue valueToStore, IValueManager valueManager);
	IValue retrieveValue(String tokenStr);
	
}
