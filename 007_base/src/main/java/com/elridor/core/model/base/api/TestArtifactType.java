package com.elridor.core.model.base.api;

/**
 *
 *         Types of test artifact that can be produced by a test run.
 */
public enum TestArtifactType {
    
    /**
     * Constant names double as valueOf() keys, so renaming one changes what name() yields.
     */
    ScreenShot,
    File,
    Spreadsheet

}
