/*
 * Static helpers for matching local test cases against Zephyr issues and for choosing the URL type
 * from connection details. populateResourceState drives the comparison. It first checks a
 * whole-case hash through compareTestCase, then checks each design or BDD step through
 * compareTeststeps, which filters local steps with getProvarDesignOrBddSteps. It records
 * UNMATCHED, CHANGED or UNCHANGED on the resource node. getTestCasePathAndName builds a " /
 * "-separated display path, and fireResourceStateChange notifies listeners; the class holds no
 * state and cannot be instantiated.
 */
package com.elridor.integration.zephyr;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.ITestStep;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.integration.core.api.IResource;
import com.elridor.integration.core.api.IResourceNode;
import com.elridor.integration.core.api.IResourceStateChangeListener;
import com.elridor.integration.core.api.IntegrationSupport;
import com.elridor.integration.core.api.ResourceChangeStatus;
import com.elridor.integration.zephyr.model.Issue;
import com.elridor.integration.zephyr.model.Teststep;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ZephyrSupport {

	private ZephyrSupport() {
		throw new IllegalStateException("This is a utility class and cannot be instantiated");
	}

	public static ZephyrUrl getZephyrUrl(IConnectionDetails forConnectionDetails) {
		// The cloud prefix is tested first. A string matching neither prefix yields null, so
		// callers must handle a missing URL.
		if (ZephyrCloudUrl.testUrlString(forConnectionDetails.getUrlString())) {
			return new ZephyrCloudUrl(forConnectionDetails.getUrlString(), forConnectionDetails.getSecureProperties());
		} else if (ZephyrServerUrl.testUrlString(forConnectionDetails.getUrlString())) {
			return new ZephyrServerUrl(forConnectionDetails.getUrlString(), forConnectionDetails.getSecureProperties());
		} else {
			return null;
		}
	}

	public static String getTestCasePathAndName(ITestProject testProject, File testCaseFile) {
		
		// testCaseFile must be the tests folder or lie beneath it. The walk below stops only on an
		// exact absolute-path match, and above the root getParentFile returns null.
		final String testsPath = new File(testProject.toAbsolutePath(testProject.getRelativeTestsPath())).getAbsolutePath();

		StringBuilder builder = new StringBuilder();

		// If the testCaseFile is the project Tests folder itself
		if (testsPath.equals(testCaseFile.getAbsolutePath())) {
			return builder.toString();
		} else {
			File f = testCaseFile;
			// Walks upward, prepending each name, so tests/Login/Valid.testcase becomes "Login /
			// Valid". Only the .testcase, .setup and .teardown suffixes are cut, at the last dot.
			while (!testsPath.equals(f.getAbsolutePath())) {
				String name = f.getName();
				if (name.endsWith(".testcase") || name.endsWith(".setup") || name.endsWith(".teardown")) {
					name = name.substring(0, name.lastIndexOf('.'));
				}
				if (builder.length() > 0)
					builder.insert(0, " / ");
				builder.insert(0, name);
				f = f.getParentFile();
			}
			return builder.toString();
		}
	}

	public static void populateResourceState(IRuntimeConfiguration runtimeConfiguration, IResourceNode resourceNode, ITestCase provarTestCase, Issue zephyrIssue) throws Exception {
		// When either side is missing there is nothing to pair with, and this is reported as
		// UNMATCHED rather than CHANGED.
		if ((provarTestCase == null) || (zephyrIssue == null)) {
			resourceNode.setResourceChangeStatus(ResourceChangeStatus.UNMATCHED);
			return;
		}
		// A case-level difference returns early, so step hashes are computed only when the
		// case-level hashes agree.
		if (!ZephyrSupport.compareTestCase(runtimeConfiguration, resourceNode, zephyrIssue, provarTestCase)) {
			resourceNode.setResourceChangeStatus(ResourceChangeStatus.CHANGED);
			return;
		}
		if (!ZephyrSupport.compareTeststeps(runtimeConfiguration, resourceNode, zephyrIssue, provarTestCase)) {
			resourceNode.setResourceChangeStatus(ResourceChangeStatus.CHANGED);
			return;
		}
		resourceNode.setResourceChangeStatus(ResourceChangeStatus.UNCHANGED);
	}

	private static boolean compareTestCase(IRuntimeConfiguration runtimeConfiguration, IResourceNode resourceNode, Issue zephyrIssue, ITestCase provarTestCase) {
		// Run test case-level comparisons
		String remoteMd5Hash = (zephyrIssue==null ? null : new ZephyrIssueHash(runtimeConfiguration, zephyrIssue).getHash());
		// The local hash receives the remote issue's key, so both sides are hashed with the same
		// key. zephyrIssue is non-null here because populateResourceState returns early on null.
		String localMd5Hash = (provarTestCase==null ? null : new ZephyrIssueHash(runtimeConfiguration,provarTestCase, zephyrIssue.getKey()).getHash());
		return StringSupport.equals(localMd5Hash, remoteMd5Hash);
	}

	private static boolean compareTeststeps(IRuntimeConfiguration runtimeConfiguration, IResourceNode resourceNode, Issue zephyrIssue, ITestCase provarTestCase) {
		// Get the steps of the issue and localtestcase
		List<IApiCall> provarTestSteps = getProvarDesignOrBddSteps(provarTestCase);
		// Counts must match first, which also keeps provarTestSteps.get(i) in range below. Local
		// steps that are neither design nor BDD steps are excluded from the count.
		if (provarTestSteps.size() != CollectionSupport.size(zephyrIssue.getTeststeps())) {
			return false;
		}
		if (zephyrIssue.getTeststeps() != null) {
			// Steps are paired by position, so the same steps in a different order report a
			// change. For example, remote [A, B] against local [B, A] fails at index 0.
			for (int i = 0; i < zephyrIssue.getTeststeps().size(); i++) {
				Teststep zephyrTeststep = zephyrIssue.getTeststeps().get(i);
				IApiCall provarTestStep = provarTestSteps.get(i);

				String zephyrTeststepMd5Hash = new ZephyrTeststepHash(runtimeConfiguration, zephyrTeststep).getHash();
				String provarDesignStepMd5Hash = new ZephyrTeststepHash(runtimeConfiguration, provarTestStep).getHash();
				if (!StringSupport.equals(zephyrTeststepMd5Hash, provarDesignStepMd5Hash)) {
					return false;
				}
			}
			return true;
		} else {
			// Reached only after the size check has passed with no remote step list.
			return true;
		}
	}

	private static List<IApiCall> getProvarDesignOrBddSteps(ITestCase provarTestCase) {
		List<IApiCall> provarTestSteps = new ArrayList<>();
		// The local steps keep their order, so positions line up with the remote teststep list
		// compared by index.
		for (ITestStep testStep: CollectionSupport.safeIterable(provarTestCase.getTestSteps())) {
			if (!IntegrationSupport.isBddOrDesignStepApiCall(testStep)) {
				// Skip anything that isn't a design or BDD step.
				continue;
			}
			provarTestSteps.add((IApiCall) testStep);
		}
		return provarTestSteps;
	}

	public static void fireResourceStateChange(List<IResourceStateChangeListener> listeners, IResourceNode resourceNode, IResource resource) {
		// A null listener list is a no-op; otherwise every listener is called in list order with
		// the same node and resource.
		if (listeners == null) {
			return;
		}
		for (IResourceStateChangeListener l : listeners) {
			l.resourceStateChanged(resourceNode, resource);
		}
	}

	public static boolean isZephyrServer(ZephyrUrl zephyrUrl) {
		// instanceof is false for null, so a missing URL counts as neither server nor cloud.
		return (zephyrUrl instanceof ZephyrServerUrl);
	}

	public static boolean isZephyrCloud(ZephyrUrl zephyrUrl) {
		return (zephyrUrl instanceof ZephyrCloudUrl);
	}
}
