package com.elridor.core.testapi.java;

import com.elridor.core.serialization.api.IPortableClassDetails;
import com.elridor.core.serialization.api.PortableSerializerFactory;
import com.elridor.core.testapi.SfLoginResult;

/**
 * Container for methods related to Portable classes.
 */
public class TestApiPortableClasses {
	
	// ***************************************************************
	// * Public constants
	// ***************************************************************
	
	/** Start of this bundle's Class ID range (inclusive). */
	public static int START_CLASS_ID = 200;

	/** End of this bundle's Class ID range (exclusive). */
	public static int END_CLASS_ID_EXCLUSIVE = 210;

	// ***************************************************************
	// * Static methods
	// ***************************************************************
	
	/**
	 * Return the supported classes.
	 * @return	The portable classes.
	 */
	public static IPortableClassDetails[] getPortableClasses() {
		// Ids are handed out in array order: loginResult 200, cookie 201, sfLoginResult 202,
		// testArtifact 203. Reordering or inserting entries shifts every later id.
		int classId = START_CLASS_ID;		// Start index of this bundle's class ID range
		
		PortableSerializerFactory factory = PortableSerializerFactory.getInstance();
		IPortableClassDetails [] portableClasses = new IPortableClassDetails[] {
				factory.makePortableClassDetails(classId++, "loginResult", LoginResultImpl.class),
				factory.makePortableClassDetails(classId++, "cookie", CookieImpl.class),
				factory.makePortableClassDetails(classId++, "sfLoginResult", SfLoginResult.class),
				factory.makePortableClassDetails(classId++, "testArtifact", TestArtifactImpl.class)
		};
				
		// After the array, classId is one past the last id used (204 for four classes). The guard
		// throws once it passes END_CLASS_ID_EXCLUSIVE.
		if (classId > END_CLASS_ID_EXCLUSIVE) {
			throw new IllegalArgumentException("Too many Portable Classes defined for the UI Model.  Start Class ID: " + START_CLASS_ID + ", End Class ID (exclusive): " + END_CLASS_ID_EXCLUSIVE + ", classes: " + portableClasses.length);
		}
		
		return portableClasses;
	}

}
