package com.elridor.core.testapi;

import com.elridor.core.model.base.api.TestArtifactType;

/**
 * Writes the whole byte array in one call. The returned name identifies the file created from the
 * prefix, uid and msEpoch.
 */
public interface ITestArtifactManager
{
	/**
	 * Writes a test artifact.  
	 * 
	 * @param artifactType an enum defining the type of artifact.
	 * @param testName the name of the test associated with the artifact.
	 * @param prefix a prefix to add to the artifact name.
	 * @param uid a unique ID added to the artifact name.
	 * @param msEpoch the timestamp to add to the artifact name in millisecond since epoch (i.e. 1970-01-01T00:00:00.000Z)
	 * @param data the bytes to write.
	 * @return the fully qualified name of the written file as a string.
	 */
	public String writeTestArtifact(
			TestArtifactType artifactType, 
			String testName,
			String prefix,
			String uid,
			long msEpoch,
			byte[] data
	);
}
