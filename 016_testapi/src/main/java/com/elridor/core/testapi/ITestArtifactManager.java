/*
 * Declares writing an artifact's bytes with its type, test, run, name and duration, reading bytes
 * back by name, and listing the available files.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.TestArtifactType;

import java.io.File;

public interface ITestArtifactManager {

	String writeTestArtifact(TestArtifactType testArtifactType, String testName, String runName, String artifactName, long durationInMs, byte[] content);
	
	byte[] readTestArtifact(String testArtifactName);
	
	File[] getAvailableArtifacts();

}
