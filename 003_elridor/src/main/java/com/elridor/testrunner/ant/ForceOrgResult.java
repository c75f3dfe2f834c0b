package com.elridor.testrunner.ant;

/**
 * The JSON printed by "sfdx force:org:list --json": the scratch and non-scratch orgs in result.
 */
public class ForceOrgResult {
    private ScratchAndNonScratchOrgList result;

    public ScratchAndNonScratchOrgList getResult() {
        return result;
    }

    public void setResult(ScratchAndNonScratchOrgList result) {
        this.result = result;
    }
}
