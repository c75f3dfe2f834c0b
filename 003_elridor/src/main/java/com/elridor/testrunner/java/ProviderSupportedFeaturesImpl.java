/*
 * Keeps a registry of test plan feature providers, keyed first by feature type and then by feature
 * name, where each entry holds its providers and an on/off flag. addProvidedFeature builds entries
 * on demand, and isAvailable and setAvailability read and toggle the flag. The four lifecycle
 * methods all funnel into invokeProvider, which calls every provider of every enabled feature.
 * Before a feature's providers run, it tells the execution item which type and name are executing.
 */
package com.elridor.testrunner.java;

import com.elridor.core.model.test.api.testplan.ITestPlanFeature;
import com.elridor.core.model.test.java.testplan.TestPlanFeatureType;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.IProviderSupportedFeatures;
import com.elridor.testrunner.api.ITestPlanFeatureProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ProviderSupportedFeaturesImpl implements IProviderSupportedFeatures, ITestPlanFeatureProvider {
	/**
	 * The outer key is the feature type and the inner key is the feature name; inner maps are
	 * created only by addProvidedFeature.
	 */
	private Map<TestPlanFeatureType, Map<String, ProvidedFeature>> supportedFeatures = new HashMap<>();

	class ProvidedFeature {
		List<ITestPlanFeatureProvider> providers = new ArrayList<>();
		/**
		 * New features start enabled, so a registered feature runs until setAvailability turns it
		 * off.
		 */
		boolean available = true;
	}

	@Override
	public void addProvidedFeature(TestPlanFeatureType testPlanFeatureType, String testPlanFeatureName, ITestPlanFeatureProvider provider) {
		if (!this.supportedFeatures.containsKey(testPlanFeatureType)) {
			this.supportedFeatures.put(testPlanFeatureType, new HashMap<>());
		}
		if (!this.supportedFeatures.get(testPlanFeatureType).containsKey(testPlanFeatureName)) {
			this.supportedFeatures.get(testPlanFeatureType).put(testPlanFeatureName, new ProvidedFeature());
		}

		// Providers accumulate in registration order with no duplicate check: adding provider A
		// twice for (OUTPUT, "x") leaves [A, A], and A is then called twice per lifecycle event.
		this.supportedFeatures.get(testPlanFeatureType).get(testPlanFeatureName).providers.add(provider);
	}

	private ProvidedFeature findProvidedFeature(TestPlanFeatureType testPlanFeatureType, String testPlanFeatureName) {
		if (this.supportedFeatures.get(testPlanFeatureType) != null && this.supportedFeatures.get(testPlanFeatureType).get(testPlanFeatureName) != null) {
			return this.supportedFeatures.get(testPlanFeatureType).get(testPlanFeatureName);
		}
		return null;
	}

	@Override
	public boolean isAvailable(TestPlanFeatureType testPlanFeatureType, String testPlanFeatureName) {
		ProvidedFeature providedFeature = findProvidedFeature(testPlanFeatureType, testPlanFeatureName);
		if (providedFeature != null) {
			return providedFeature.available;
		}
		// A type or name that was never registered reports false, unlike a registered entry, which
		// starts true.
		return false;
	}

	@Override
	public void setAvailability(TestPlanFeatureType testPlanFeatureType, String testPlanFeatureName, boolean enabled) {
		ProvidedFeature providedFeature = findProvidedFeature(testPlanFeatureType, testPlanFeatureName);
		// Disabling a name that was never registered does nothing and creates no entry, so a later
		// addProvidedFeature starts it enabled.
		if (providedFeature != null) {
			providedFeature.available = enabled;
		}
	}

	private void invokeProvider(String methodName, ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {
		// Fixes the order across types, and a feature registered under any other
		// TestPlanFeatureType is never invoked. Within one type, names follow HashMap key order,
		// which is unspecified.
		TestPlanFeatureType[] types = {TestPlanFeatureType.BUILDSERVER, TestPlanFeatureType.OUTPUT, TestPlanFeatureType.REPORTING, TestPlanFeatureType.NOTIFICATION};
		for (TestPlanFeatureType testPlanFeatureType : types) {
			if (this.supportedFeatures.get(testPlanFeatureType) != null) {
				for (String featureName : this.supportedFeatures.get(testPlanFeatureType).keySet()) {
					ProvidedFeature providedFeature = this.supportedFeatures.get(testPlanFeatureType).get(featureName);
					if (providedFeature.available) {
						executionItem.setExecutingFeatureType(testPlanFeatureType);
						executionItem.setExecutingFeatureName(featureName);
						for (ITestPlanFeatureProvider provider : providedFeature.providers) {
							// Compares by reference; it matches because each of the four callers
							// below passes a string literal, and identical literals are interned.
							if (methodName == "testPlanRunStarting") {
								provider.testPlanRunStarting(testExecutionContext, executionItem);
							} else if (methodName == "testPlanInstanceRunStarting") {
								provider.testPlanInstanceRunStarting(testExecutionContext, executionItem);
							} else if (methodName == "testPlanInstanceRunCompleted") {
								provider.testPlanInstanceRunCompleted(testExecutionContext, executionItem);
							} else if (methodName == "testPlanRunCompleted") {
								provider.testPlanRunCompleted(testExecutionContext, executionItem);
							}

						}
					}
				}
			}
		}
	}

	@Override
	public ArrayList<ITestPlanFeature> getSupportedFeatures() {
		return null;
	}

	@Override
	public void testPlanRunStarting(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {
		invokeProvider("testPlanRunStarting", testExecutionContext, executionItem);
	}

	@Override
	public void testPlanInstanceRunStarting(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {
		invokeProvider("testPlanInstanceRunStarting", testExecutionContext, executionItem);
	}

	@Override
	public void testPlanInstanceRunCompleted(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {
		invokeProvider("testPlanInstanceRunCompleted", testExecutionContext, executionItem);
	}

	@Override
	public void testPlanRunCompleted(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {
		invokeProvider("testPlanRunCompleted", testExecutionContext, executionItem);
	}
}
