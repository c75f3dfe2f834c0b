package com.elridor.testrunner.ant;

/**
 * The JSON printed by "sfdx force:user:display --json": the user's details in result.
 */
public class ForceUserDisplayResult {
    private DxUserInfo result;

    public DxUserInfo getResult() {
        return result;
    }

    public void setResult(DxUserInfo result) {
        this.result = result;
    }
}
