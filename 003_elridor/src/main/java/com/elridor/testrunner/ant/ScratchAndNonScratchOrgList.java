/*
 * Holds the scratch and non-scratch org lists of an org listing; Gson fills both by field name,
 * and a list whose key is missing from the JSON stays null, which callers such as safeIterable
 * handle.
 */
package com.elridor.testrunner.ant;

import java.util.List;

public class ScratchAndNonScratchOrgList {

    private List<ScratchOrgListResult> scratchOrgs;
    private List<NonScratchOrgListResult> nonScratchOrgs;

    public List<ScratchOrgListResult> getScratchOrgs() {
        return scratchOrgs;
    }

    public void setScratchOrgs(List<ScratchOrgListResult> scratchOrgs) {
        this.scratchOrgs = scratchOrgs;
    }

    public List<NonScratchOrgListResult> getNonScratchOrgs() {
        return nonScratchOrgs;
    }

    public void setNonScratchOrgs(List<NonScratchOrgListResult> nonScratchOrgs) {
        this.nonScratchOrgs = nonScratchOrgs;
    }
}
