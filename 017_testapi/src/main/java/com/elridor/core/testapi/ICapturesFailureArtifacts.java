package com.elridor.core.testapi;

import java.util.List;

/**
 * Interface supporting the capture of failure artefacts (e.g. screenshots).
 */
public interface ICapturesFailureArtifacts {
	
	/**
	 * Capture any failure artifacts, e.g. screenshots, of the current state of the browser.
	 * @return a list of test artifacts that will typically also be added to the test artifacts
	 * captured by the test.
	 */
	List<ITestArtifact> captureFailureArtifacts();
}
