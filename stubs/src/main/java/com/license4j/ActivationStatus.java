// Stand-in for the commercial licence library (com.license4j), which no registry serves. It
// stands for a licence server that always refuses: no licence is ever valid or activated.
package com.license4j;

/**
 * Outcome of an activation request.
 */
public enum ActivationStatus {
	ACTIVATION_REQUIRED,
	ACTIVATION_COMPLETED,
	ACTIVATION_NOT_REQUIRED,
	DEACTIVATION_COMPLETED,
	ACTIVATION_NOT_FOUND_ON_SERVER,
	ALREADY_ACTIVATED_ON_ANOTHER_COMPUTER,
	LICENSE_NOT_FOUND_ON_ACTIVATION_SERVER
}
