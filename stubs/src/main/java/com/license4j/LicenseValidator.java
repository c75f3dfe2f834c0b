// Stand-in for the commercial licence library (com.license4j), which no registry serves. It
// stands for a licence server that always refuses: no licence is ever valid or activated.
package com.license4j;

/**
 * Validation and activation of licence keys. Every key is refused: a key or licence text is
 * invalid, a floating licence is not found on the server, and activation finds no licence.
 */
public class LicenseValidator {

	public static License validate(String licenseKey, String publicKey, String productId, String productEdition, String productVersion,
			Object option1, Object option2) {
		return refused(licenseKey, License.ValidationStatus.LICENSE_INVALID);
	}

	public static License validate(String licenseKey, String publicKey, String internalString, Object option1, Object option2, int option3) {
		return refused(licenseKey, License.ValidationStatus.LICENSE_INVALID);
	}

	public static License validateOnlineLicenseKey(String licenseKey, String publicKey, String productId, String productEdition,
			String productVersion, FloatingLicenseCheckTimerHandler checkTimerHandler) {
		License license = refused(licenseKey, License.ValidationStatus.FLOATING_LICENSE_NOT_FOUND);
		checkTimerHandler.setLicense(license);
		return license;
	}

	/**
	 * @return 1 if the licence is still active on the server, 0 if it is not; never 1 here.
	 */
	public static int checkOnlineAvailability(String publicKey, License license, int timeoutMillis) {
		return 0;
	}

	public static License autoActivate(License license) {
		return new License(license.getLicenseString(), license.getValidationStatus(), ActivationStatus.LICENSE_NOT_FOUND_ON_ACTIVATION_SERVER,
				license.getLicenseText());
	}

	public static License autoDeactivate(License license) {
		return new License(license.getLicenseString(), license.getValidationStatus(), ActivationStatus.LICENSE_NOT_FOUND_ON_ACTIVATION_SERVER,
				license.getLicenseText());
	}

	private static License refused(String licenseKey, License.ValidationStatus status) {
		return new License(licenseKey, status, ActivationStatus.ACTIVATION_REQUIRED, LicenseText.none());
	}
}
