package com.elridor.testrunner.ant;

/**
 * A test plan feature switched on or off for a run: the nested planFeature element of the Ant
 * tasks and an entry of testplanFeatures in the DX properties JSON. The type is the name of a
 * TestPlanFeatureType constant (e.g. OUTPUT) and enabled is "true" or "false".
 */
public class PlanFeature {
    private String name;
    private String type;
    private String enabled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }
}
