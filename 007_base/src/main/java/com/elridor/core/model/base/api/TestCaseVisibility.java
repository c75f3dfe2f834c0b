package com.elridor.core.model.base.api;

/**
 *
 *         Visibility levels of a test case, i.e. from where it may be called.
 */
public enum TestCaseVisibility {
    
    /**
     * Descriptions are user-facing text; Private means the test case cannot be called at all.
     */
    Private("Not callable"),
    Internal("From this Test Project only"),
    External("From any Test Project");
    
    private String description;
    
    private TestCaseVisibility(String descr) {
        description = descr;
    }
    
    public String getDescription() {
        return description;
    }
    
}
