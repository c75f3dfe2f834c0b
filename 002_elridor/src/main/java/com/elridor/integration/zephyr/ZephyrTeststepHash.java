/*
 * Reduces a test step to a comparison string, so that a Zephyr teststep and a local design or BDD
 * step can be checked for equality. Each constructor maps its source onto the same three slots,
 * step, data and result, and computeHash joins them. ZephyrSupport.compareTeststeps compares the
 * getHash results of the two sides position by position.
 */
package com.elridor.integration.zephyr;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.support.java.StringSupport;
import com.elridor.integration.core.api.IntegrationSupport;
import com.elridor.integration.zephyr.model.Teststep;

/**
 * Calculates the comparison hash for one Zephyr Teststep.
 *
 */
public class ZephyrTeststepHash {

	private String version = "1";

	private String hash;

	/**
	 * Constructor for a Zephyr Teststep from the REST endpoints.
	 */
	public ZephyrTeststepHash(IRuntimeConfiguration runtimeConfiguration, Teststep forteststep) {
		// Null fields become empty strings, so a missing remote value matches an empty local one.
		String hashStep = StringSupport.emptyIfNull(forteststep.getStep());
		String hashData = StringSupport.emptyIfNull(forteststep.getData());
		String hashResult = StringSupport.emptyIfNull(forteststep.getResult());
		this.computeHash(runtimeConfiguration, hashStep, hashData, hashResult);
	}

	/**
	 * Constructor for a Provar Design Step or Bdd step.
	 */
	public ZephyrTeststepHash(IRuntimeConfiguration runtimeConfiguration, IApiCall apiCall) {
		// Design steps map name, description and expectedResult onto step, data and result.
		if (IntegrationSupport.DESIGNSTEP_TESTAPIID.equals(apiCall.getApiRegistryId())) {
			String hashStep = StringSupport.emptyIfNull(IntegrationSupport.getArgumentValueAsExpressionString(apiCall, "name"));
			String hashData = StringSupport.emptyIfNull(IntegrationSupport.getArgumentValueAsExpressionString(apiCall, "description"));
			String hashResult = StringSupport.emptyIfNull(IntegrationSupport.getArgumentValueAsExpressionString(apiCall, "expectedResult"));
			this.computeHash(runtimeConfiguration, hashStep, hashData, hashResult);
		} else {
			// Every other call is treated as a BDD step, and only its description, with the
			// keyword prepended, fills the step slot. A matching Zephyr teststep must therefore
			// have empty or null data and result.
			String hashStep = StringSupport.emptyIfNull(IntegrationSupport.getArgumentValueAsExpressionString(apiCall, "description"));
			// If a BDD step, add in the preceding keyword
			hashStep = IntegrationSupport.prependBddVerb(apiCall.getApiRegistryId(), hashStep);
			this.computeHash(runtimeConfiguration, hashStep, "", "");
		}
	}

	public String getVersion() {
		return this.version;
	}

	public String getHash() {
		return hash;
	}

	private void computeHash(IRuntimeConfiguration runtimeConfiguration, String step, String data, String result) {
		// The hash is the readable text itself rather than a digest. For example, step "Open
		// login", data null and result "Page shown" give "step=Open login, data=, result=Page
		// shown". Any difference in any slot, including case or spacing, makes two steps unequal.
		hash = new StringBuilder("step=").append(step).append(", data=").append(data).append(", result=").append(result).toString();
	}
}
