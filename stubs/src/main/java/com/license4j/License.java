// Stand-in for the commercial licence library (com.license4j), which no registry serves. It
// stands for a licence server that always refuses: no licence is ever valid or activated.
package com.license4j;

/**
 * The result of validating a licence key: its validation and activation status.
 */
public class License {

	/**
	 * Outcome of a validation.
	 */
	public enum ValidationStatus {
		LICENSE_VALID,
		LICENSE_INVALID,
		LICENSE_EXPIRED,
		LICENSE_MAINTENANCE_EXPIRED,
		MISMATCH_PRODUCT_ID,
		MISMATCH_PRODUCT_EDITION,
		MISMATCH_PRODUCT_VERSION,
		MISMATCH_HARDWARE_ID,
		FLOATING_LICENSE_SERVER_NOT_AVAILABLE,
		FLOATING_LICENSE_NOT_FOUND,
		FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE,
		FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED,
		FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED,
		INCORRECT_SYSTEM_TIME,
		VALIDATION_REJECTED_IP_BLOCK_RESTRICTION,
		VALIDATION_REJECTED_FEATURE_DISABLED
	}

	private final String licenseString;
	private final ValidationStatus validationStatus;
	private final ActivationStatus activationStatus;
	private final LicenseText licenseText;

	License(String licenseString, ValidationStatus validationStatus, ActivationStatus activationStatus, LicenseText licenseText) {
		this.licenseString = licenseString;
		this.validationStatus = validationStatus;
		this.activationStatus = activationStatus;
		this.licenseText = licenseText;
	}

	public String getLicenseString() {
		return licenseString;
	}

	public ValidationStatus getValidationStatus() {
		return validationStatus;
	}

	public ActivationStatus getActivationStatus() {
		return activationStatus;
	}

	public LicenseText getLicenseText() {
		return licenseText;
	}

	/**
	 * Gives back the floating seat; a refused licence holds none.
	 */
	public void releaseFloatingLicense() {
	}
}
