package com.elridor.testrunner.ant;

import java.util.List;

/**
 * The JSON printed by "sfdx force:user:list --json": the users of the org in result.
 */
public class ForceUserListsResult {
    private List<DxUserInfo> result;

    public List<DxUserInfo> getResult() {
        return result;
    }

    public void setResult(List<DxUserInfo> result) {
        this.result = result;
    }
}
