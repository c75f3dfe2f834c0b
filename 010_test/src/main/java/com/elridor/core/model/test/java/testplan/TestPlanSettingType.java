package com.elridor.core.model.test.java.testplan;

/**
 * Flag to identify the type of Plan Settings.
 */
public enum TestPlanSettingType {

    /**
     * A standard plan setting.
     */
    STANDARD,
    /**
     * Settings applicable to specific functional test automation platforms. An
     * example of this type of feature is configuration data associated with
     * building a plan item to run against a specific Web Site test automation
     * service such as BrowserStack or Saucelabs.
     */
    PLUGIN,
    /**
     * Settings unique to a specific Team or Organization
     */
    CUSTOM;

}
