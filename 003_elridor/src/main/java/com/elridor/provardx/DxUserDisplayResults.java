package com.elridor.provardx;

/**
 * One entry of the dx users JSON: the output of "sfdx force:user:display --json" for a user, with
 * the user's details in result.
 */
public class DxUserDisplayResults {
	private DxUser result;

	public DxUser getResult() {
		return result;
	}

	public void setResult(DxUser result) {
		this.result = result;
	}
}
