package com.elridor.testrunner.api;

import com.elridor.core.model.test.java.testplan.TestPlanFeatureType;

/**
 * Interface for checking supported features in Provar Core
 * Enables test plan feature providers to see if features required by a test plan are supported
 */
public interface IProviderSupportedFeatures {
    /**
     * Registers the provider that supplies a given feature, keyed by its type together with its
     * name.
     */
    void addProvidedFeature(TestPlanFeatureType featureType, String featureName, ITestPlanFeatureProvider provider);
    /**
     * Returns true if the named feature is available
     * @param featureType The type of the feature
     * @param featureName The name of the feature
     * @return Whether or not the named feature is available
     */
    boolean isAvailable(TestPlanFeatureType featureType, String featureName);


    /**
     * Sets the availability of one type and name pair, which isAvailable then answers for.
     */
    void setAvailability(TestPlanFeatureType featureType, String featureName, boolean isAvailable);

}
