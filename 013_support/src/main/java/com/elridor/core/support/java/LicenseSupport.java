package com.elridor.core.support.java;

import com.license4j.ActivationStatus;
import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.elridor.core.support.java.LicenseSupport.ILicenseDetails.LicenseStatus;
import com.elridor.core.support.java.LicenseSupport.ILicenseDetails.LicenseType;
import com.elridor.core.support.proxy.ProvarProxySelector;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Serializable;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Provides access to Provar license functions.
 *
 */
public class LicenseSupport {

	/** Public key used to validate/manage Provar license keys. */
	private static final String PUBLIC_KEY = "30820122300d06092a864886f70d01010105000382010f00303032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e00040def8c3f1c1391a90b5efd0da51c2068bce2ee89171a68a2d30e3259G82010a02820101008b0540a1e60d81d99457cd9c9b193a3638acd2a6cd4b20beb1cb8d568007c9928a9b58c1d373d0c3e4caea906ad0d08ebf05f58db167e0aa8689051a0fb2a4af38a241d5b8704f8763959953e08774b9bfa1bdabb6d5244e478cd9f803RSA4204813SHA512withRSAeada2bad994e8f9da0c93d0fa26d6462db15116d0f37206704f4a9cd335378e08ef61cb8dfbb61f40fe9adb2e9a18559792cab6bf90c8f6886c4e48951ddddb0c2572e05792d427a535d8be4fa181d78de7564ca33caa0edfafa81f63448f768103b0bef2cc725b75f2f28d926a93a5732dafe58e35d7a540efa935eb13e8bdd3bcd2202ede1d3e62b3e5456d0b55323d55d64fd4a85c9d7710a62add428126e70c5cbf30203010001";

	/** Product ID, used to validate/manage Provar license keys. */
	private static final String PRODUCT_ID = "Provar";

	/** Product Edition, used to validate/manage Provar license keys. */
	private static final String PRODUCT_EDITION = "Full";

	/** Product Version, used to validate/manage Provar license keys. */
	private static final String PRODUCT_VERSION = "2.0";

	/** A List of Provar License Feature sfOrgIds. */
	private static final String SF_ORG_IDS = "sfOrgIds";

	/** A List of Provar License Feature sfOrgNames. */
	private static final String SF_ORG_NAMES = "sfOrgNames";

	/** Whitelist of keys that don't need to be licensed. */
	private static final String[] Whitelist = { "!Provar Rocks!" };

	/** License validation server URL. */
	private static final String LICENSE_VALIDATION_URL = "http://online.license4j.com";

	/** Internal string used for key license validation. */
	private final static String INTERNAL_STRING = "tcs0tm";

	/** Online availability check interval. */
	private static final long ONLINE_AVAILABILITY_CHECK_INTERVAL = 2 * 60 * 60 * 1000; // 2 hours

	static {
		ProxySelector.setDefault(ProvarProxySelector.getInstance());
	}

	// Cache license details read from disk.
	private static List<ILicenseDetails> licenseDetailsCache;

	// Cache FLOATING licenses in memory to avoid requesting a seat from the server every time a
	// validation check is done. Licenses are added to the cache if they are activated and removed
	// from the cache
	// if they cannot be activated or when the license is deactivated.
	private static Map<String, License> floatingLicenseCache = new HashMap<String, License>();

	// Listeners to be notified when an asynchronous license check fails
	private static List<IAsynchronousLicenseCheckListener> asynchronousLicenseCheckListeners;

	public static void addAsynchronousLicenseCheckListener(IAsynchronousLicenseCheckListener l) {
		if (asynchronousLicenseCheckListeners == null) {
			asynchronousLicenseCheckListeners = new ArrayList<IAsynchronousLicenseCheckListener>();
		}
		asynchronousLicenseCheckListeners.add(l);
	}

	/**
	 * Check if the specified license is a valid Provar license and throw an exception if it is not.
	 * 
	 * The exception {@link LicenseActivationRequiredException} is thrown if activation is required.
	 * All other license checking errors throw {@link LicenseValidationException}.
	 * 
	 * @param licenseDetailsProvider Provides the license details.
	 */
	public static void validateLicense(ILicenseDetailsProvider licenseDetailsProvider) {
		assert licenseDetailsProvider != null : "license details must not be null";

		if (licenseDetailsProvider.getLicenseDetails() == null || licenseDetailsProvider.getLicenseDetails().getLicenseType() == null
				|| licenseDetailsProvider.getLicenseDetails().getLicenseType() == LicenseType.None) {
			throw new LicenseRequiredException();
		}

		if (licenseDetailsProvider.getLicenseDetails().getLicenseType() == LicenseType.None) {
			throw new LicenseRequiredException();
		}

		// No need to validate the license key when it is matched exactly on the whitelist
		if (isWhitelisted(licenseDetailsProvider.getLicenseDetails().getLicenseKey())) {
			return;
		}

		if (licenseDetailsProvider.getLicenseDetails().getActivatedKey() != null) {
			validateActivatedLicense(licenseDetailsProvider.getLicenseDetails());
		} else {
			// Not yet activated, so validate the license key that is stored
			final String licenseKey = licenseDetailsProvider.getLicenseDetails().getLicenseKey();
			final boolean isLicenseText = licenseKey != null ? licenseKey.length() > 55 : false;

			if (licenseDetailsProvider.getLicenseDetails().getLicenseType() == LicenseType.Trial) {
				// Trial is a key license
				if (isLicenseText) {
					validateTextLicense(licenseDetailsProvider.getLicenseDetails(), false);
				} else {
					validateKeyLicense(licenseDetailsProvider.getLicenseDetails(), false);
				}
			} else if (licenseDetailsProvider.getLicenseDetails().getLicenseType() == LicenseType.Floating) {
				if (isLicenseText) {
					validateTextLicense(licenseDetailsProvider.getLicenseDetails(), false);
				} else {
					validateFloatingLicense(licenseDetailsProvider.getLicenseDetails(), false);
				}
			} else if (licenseDetailsProvider.getLicenseDetails().getLicenseType() == LicenseType.FixedSeat) {
				if (isLicenseText) {
					validateTextLicense(licenseDetailsProvider.getLicenseDetails(), false);
				} else {
					validateKeyLicense(licenseDetailsProvider.getLicenseDetails(), false);
				}
			} else {
				throw new LicenseInvalidException("Unsupported license type");
			}
		}
	}

	/**
	 * @param licenseDetails The license details.
	 * @param activated Not used.
	 */
	public static License validateLicense(ILicenseDetails licenseDetails, boolean activated) {
		return validateLicense(licenseDetails, activated, false);
	}
	/**
	 * @param licenseDetails The license details.
	 * @param activated Not used.
	 * @param executionOnly Whether licenses restricted to test execution are accepted.
	 */
	public static License validateLicense(ILicenseDetails licenseDetails, boolean activated, boolean executionOnly) {
		assert licenseDetails != null : "license details must not be null";

		// No need to validate the license key when it is matched exactly on the whitelist
		if (isWhitelisted(licenseDetails.getLicenseKey())) {
			return null;
		}

		if (licenseDetails.getActivatedKey() != null) {
			final License license = validateActivatedLicense(licenseDetails);
			if(!executionOnly){
				final boolean  licenseExecution = Boolean.valueOf(license.getLicenseText().getCustomSignedFeature("executionOnly"));
				if(licenseExecution){
					throw new LicenseInvalidException("This licence works only for test execution through ant files");
				}
			}
			return license;
		}

		// Not yet activated, so validate the license key that is stored
		final String licenseKey = licenseDetails.getLicenseKey();
		final boolean isLicenseText = licenseKey != null ? licenseKey.length() > 55 : false;
		if (licenseDetails.getLicenseType() == LicenseType.Trial) {
			// Trial is a key license
			if (isLicenseText) {
				return validateTextLicense(licenseDetails, false);
			} else {
				return validateKeyLicense(licenseDetails, false);
			}
		} 
		if (licenseDetails.getLicenseType() == LicenseType.Floating) {
			if (isLicenseText) {
				return validateTextLicense(licenseDetails, false);
			} else {
				return validateFloatingLicense(licenseDetails, false);
			}
		} 
		if	(licenseDetails.getLicenseType() == LicenseType.FixedSeat) {
			if (isLicenseText) {
				return validateTextLicense(licenseDetails, false);
			} else {
				return validateKeyLicense(licenseDetails, false);
			}
		}
		throw new LicenseInvalidException("Unsupported license type");
	}

	/**
	 * Returns true if the license key is on the whitelist
	 * 
	 * @param licenseKey The license key to check.
	 * @return <code>true</code> if the key is whitelisted.
	 */
	private static boolean isWhitelisted(String licenseKey) {
		if (Whitelist == null || StringSupport.isNullOrEmpty(licenseKey)) {
			return false;
		}
		for (String l : Whitelist) {
			if (l.equals(licenseKey))
				return true;
		}
		return false;
	}
	
	/**
	 * Activate this licence if possible/required.
	 * 
	 * @throws LicenseValidationException If activation fails.
	 */
	public static void activateLicense(ILicenseDetailsProvider licenseDetailsProvider) {
		assert licenseDetailsProvider != null : "license details must not be null";

		if (licenseDetailsProvider.getLicenseDetails() == null || licenseDetailsProvider.getLicenseDetails().getLicenseType() == null
				|| licenseDetailsProvider.getLicenseDetails().getLicenseType() == LicenseType.None) {
			throw new LicenseRequiredException();
		}

		if (licenseDetailsProvider.getLicenseDetails().getLicenseType() == LicenseType.None) {
			throw new LicenseRequiredException();
		}

		// Whitelisted keys need no online activated key
		if (isWhitelisted(licenseDetailsProvider.getLicenseDetails().getLicenseKey())) {
			return;
		}

		final String licenseKey = licenseDetailsProvider.getLicenseDetails().getActivatedKey() == null ? licenseDetailsProvider.getLicenseDetails()
				.getLicenseKey() : licenseDetailsProvider.getLicenseDetails().getActivatedKey();
		final boolean isLicenseText = licenseKey != null ? licenseKey.length() > 55 : false;
		if (licenseDetailsProvider.getLicenseDetails().getLicenseType() == LicenseType.Trial) {
			// Trial is a key license
			if (isLicenseText) {
				validateTextLicense(licenseDetailsProvider.getLicenseDetails(), true);
			} else {
				validateKeyLicense(licenseDetailsProvider.getLicenseDetails(), true);
			}
		} else if (licenseDetailsProvider.getLicenseDetails().getLicenseType() == LicenseType.Floating) {
			if (isLicenseText) {
				validateTextLicense(licenseDetailsProvider.getLicenseDetails(), true);
			} else {
				validateFloatingLicense(licenseDetailsProvider.getLicenseDetails(), true);
			}
		} else if (licenseDetailsProvider.getLicenseDetails().getLicenseType() == LicenseType.FixedSeat) {
			if (isLicenseText) {
				validateTextLicense(licenseDetailsProvider.getLicenseDetails(), true);
			} else {
				validateKeyLicense(licenseDetailsProvider.getLicenseDetails(), true);
			}
		} else {
			throw new LicenseInvalidException("Unsupported license type");
		}

	}

	public static void activateLicense(ILicenseDetails licenseDetails) {
		assert licenseDetails != null : "license details must not be null";

		if (licenseDetails == null || licenseDetails.getLicenseType() == null || licenseDetails.getLicenseType() == LicenseType.None) {
			throw new LicenseRequiredException();
		}

		if (licenseDetails.getLicenseType() == LicenseType.None) {
			throw new LicenseRequiredException();
		}

		// Whitelisted keys need no online activated key
		if (isWhitelisted(licenseDetails.getLicenseKey())) {
			licenseDetails.setLicenseStatus(LicenseStatus.Activated);
			licenseDetails.setLastOnlineAvailabilityCheckUtc(System.currentTimeMillis());
			LicenseSupport.saveLicenseDetails(licenseDetails);
			return;
		}

		final String licenseKey = licenseDetails.getActivatedKey() == null ? licenseDetails.getLicenseKey() : licenseDetails.getActivatedKey();
		final boolean isLicenseText = licenseKey != null ? licenseKey.length() > 55 : false;
		if (licenseDetails.getLicenseType() == LicenseType.Trial) {
			// Trial is a key license
			if (isLicenseText) {
				validateTextLicense(licenseDetails, true);
			} else {
				validateKeyLicense(licenseDetails, true);
			}
		} else if (licenseDetails.getLicenseType() == LicenseType.Floating) {
			if (isLicenseText) {
				validateTextLicense(licenseDetails, true);
			} else {
				validateFloatingLicense(licenseDetails, true);
			}
		} else if (licenseDetails.getLicenseType() == LicenseType.FixedSeat) {
			if (isLicenseText) {
				validateTextLicense(licenseDetails, true);
			} else {
				validateKeyLicense(licenseDetails, true);
			}
		} else {
			throw new LicenseInvalidException("Unsupported license type");
		}
	}

	
	/**
	 * This method is used to validate an activated license
	 * 
	 * @param licenseDetails The license details.
	 * 
	 */
	public static License validateActivatedLicense(ILicenseDetails licenseDetails) {

		final License license = LicenseValidator.validate(licenseDetails.getActivatedKey(),
				"30820122300d06092a864886f70d01010105000382010f00303032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e00040def8c3f1c1391a90b5efd0da51c2068bce2ee89171a68a2d30e3259G82010a02820101008b0540a1e60d81d99457cd9c9b193a3638acd2a6cd4b20beb1cb8d568007c9928a9b58c1d373d0c3e4caea906ad0d08ebf05f58db167e0aa8689051a0fb2a4af38a241d5b8704f8763959953e08774b9bfa1bdabb6d5244e478cd9f803RSA4204813SHA512withRSAeada2bad994e8f9da0c93d0fa26d6462db15116d0f37206704f4a9cd335378e08ef61cb8dfbb61f40fe9adb2e9a18559792cab6bf90c8f6886c4e48951ddddb0c2572e05792d427a535d8be4fa181d78de7564ca33caa0edfafa81f63448f768103b0bef2cc725b75f2f28d926a93a5732dafe58e35d7a540efa935eb13e8bdd3bcd2202ede1d3e62b3e5456d0b55323d55d64fd4a85c9d7710a62add428126e70c5cbf30203010001",
				PRODUCT_ID, PRODUCT_EDITION, PRODUCT_VERSION, null, null);

		checkValidationStatus(licenseDetails, license);

		// Check Online Availability every ONLINE_AVAILABILITY_CHECK_INTERVAL
		if (licenseDetails.getLastOnlineAvailabilityCheckUtc() > System.currentTimeMillis()) {
			// invalid (in the future)
			licenseDetails.setLastOnlineAvailabilityCheckUtc(0);
		}

		if (licenseDetails.getLastOnlineAvailabilityCheckUtc() < (System.currentTimeMillis() - ONLINE_AVAILABILITY_CHECK_INTERVAL)) {
			final int result = LicenseValidator.checkOnlineAvailability(PUBLIC_KEY, license, 60000);

			if (result == 0) {
				// Deactivated on the server
				licenseDetails.setActivatedKey(null);
				licenseDetails.setLicenseStatus(LicenseStatus.NotActivated);
				licenseDetails.setLastOnlineAvailabilityCheckUtc(0);
				LicenseSupport.saveLicenseDetails(licenseDetails);
				throw new LicenseInvalidException("This license has been deactivated.");
			} else if (result == 1) {
				// Store successful check date/time
				licenseDetails.setLastOnlineAvailabilityCheckUtc(System.currentTimeMillis());
				LicenseSupport.saveLicenseDetails(licenseDetails);
			}
		}

		return license;
	}

	/**
	 * This method is used to validate text licenses
	 * 
	 * @param licenseDetails The license details.
	 * @param activate Whether to activate the license if required.
	 * @throws LicenseValidationException if the license is invalid.
	 */
	public static License validateTextLicense(ILicenseDetails licenseDetails, boolean activate) {
		final String licenseKey = licenseDetails.getActivatedKey() == null ? licenseDetails.getLicenseKey() : licenseDetails.getActivatedKey();
		final License license = LicenseValidator.validate(licenseKey,
				"30820122300d06092a864886f70d01010105000382010f00303032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e00040def8c3f1c1391a90b5efd0da51c2068bce2ee89171a68a2d30e3259G82010a02820101008b0540a1e60d81d99457cd9c9b193a3638acd2a6cd4b20beb1cb8d568007c9928a9b58c1d373d0c3e4caea906ad0d08ebf05f58db167e0aa8689051a0fb2a4af38a241d5b8704f8763959953e08774b9bfa1bdabb6d5244e478cd9f803RSA4204813SHA512withRSAeada2bad994e8f9da0c93d0fa26d6462db15116d0f37206704f4a9cd335378e08ef61cb8dfbb61f40fe9adb2e9a18559792cab6bf90c8f6886c4e48951ddddb0c2572e05792d427a535d8be4fa181d78de7564ca33caa0edfafa81f63448f768103b0bef2cc725b75f2f28d926a93a5732dafe58e35d7a540efa935eb13e8bdd3bcd2202ede1d3e62b3e5456d0b55323d55d64fd4a85c9d7710a62add428126e70c5cbf30203010001",
				PRODUCT_ID, PRODUCT_EDITION, PRODUCT_VERSION, null, null);

		checkValidationStatus(licenseDetails, license);
		checkActivationStatus(licenseDetails, license, activate);

		return license;
	}

	/**
	 * This method is used to validate key licenses such as fixed seat
	 * 
	 * @param licenseDetails The license details.
	 * @param activate Whether to activate the license if required.
	 * @throws LicenseValidationException if the license is invalid.
	 */
	public static License validateKeyLicense(ILicenseDetails licenseDetails, boolean activate) {
		final String licenseKey = licenseDetails.getActivatedKey() == null ? licenseDetails.getLicenseKey() : licenseDetails.getActivatedKey();
		final License license = LicenseValidator.validate(licenseKey,
				"30820122300d06092a864886f70d01010105000382010f00303032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e00040def8c3f1c1391a90b5efd0da51c2068bce2ee89171a68a2d30e3259G82010a02820101008b0540a1e60d81d99457cd9c9b193a3638acd2a6cd4b20beb1cb8d568007c9928a9b58c1d373d0c3e4caea906ad0d08ebf05f58db167e0aa8689051a0fb2a4af38a241d5b8704f8763959953e08774b9bfa1bdabb6d5244e478cd9f803RSA4204813SHA512withRSAeada2bad994e8f9da0c93d0fa26d6462db15116d0f37206704f4a9cd335378e08ef61cb8dfbb61f40fe9adb2e9a18559792cab6bf90c8f6886c4e48951ddddb0c2572e05792d427a535d8be4fa181d78de7564ca33caa0edfafa81f63448f768103b0bef2cc725b75f2f28d926a93a5732dafe58e35d7a540efa935eb13e8bdd3bcd2202ede1d3e62b3e5456d0b55323d55d64fd4a85c9d7710a62add428126e70c5cbf30203010001",
				INTERNAL_STRING, null, null, 0);
		checkValidationStatus(licenseDetails, license);
		checkActivationStatus(licenseDetails, license, activate);

		return license;
	}

	/**
	 * This method is used to validate a floating licenses
	 * 
	 * @param licenseDetails The license details.
	 * @param activate Whether to activate the license if required.
	 * @throws LicenseValidationException if the license is invalid.
	 */
	public static License validateFloatingLicense(final ILicenseDetails licenseDetails, boolean activate) {
		
		License license = LicenseSupport.floatingLicenseCache.get(licenseDetails.getName());
		if (license == null) {
		license =  LicenseValidator.validateOnlineLicenseKey(licenseDetails.getLicenseKey(),
				"30820122300d06092a864886f70d01010105000382010f00303032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e00040def8c3f1c1391a90b5efd0da51c2068bce2ee89171a68a2d30e3259G82010a02820101008b0540a1e60d81d99457cd9c9b193a3638acd2a6cd4b20beb1cb8d568007c9928a9b58c1d373d0c3e4caea906ad0d08ebf05f58db167e0aa8689051a0fb2a4af38a241d5b8704f8763959953e08774b9bfa1bdabb6d5244e478cd9f803RSA4204813SHA512withRSAeada2bad994e8f9da0c93d0fa26d6462db15116d0f37206704f4a9cd335378e08ef61cb8dfbb61f40fe9adb2e9a18559792cab6bf90c8f6886c4e48951ddddb0c2572e05792d427a535d8be4fa181d78de7564ca33caa0edfafa81f63448f768103b0bef2cc725b75f2f28d926a93a5732dafe58e35d7a540efa935eb13e8bdd3bcd2202ede1d3e62b3e5456d0b55323d55d64fd4a85c9d7710a62add428126e70c5cbf30203010001",
				PRODUCT_ID, PRODUCT_EDITION, PRODUCT_VERSION,
				new FloatingLicenseCheckTimerHandler() {
					// This method is called from a background thread to periodically check the
					// validity of the license on the floating server
					public void run() {

						if (asynchronousLicenseCheckListeners == null) {
							return;
						}

						try {
							checkValidationStatus(licenseDetails, getLicense());
						} catch (LicenseValidationException lvEx) {
							if (lvEx instanceof LicenseQuotaReachedException) {
								licenseDetails.setLicenseStatus(LicenseStatus.QuotaReached);
								LicenseSupport.saveLicenseDetails(licenseDetails);
								// Remove this license from the cache as well so we don't attempt to acquire a seat next
								License oldLicense = LicenseSupport.floatingLicenseCache.get(licenseDetails.getName());
								if (oldLicense != null) {
									LicenseSupport.floatingLicenseCache.remove(licenseDetails.getName());
									oldLicense.releaseFloatingLicense();
								}
							}
							// Notify all listeners that they should update their status
							for (IAsynchronousLicenseCheckListener asynchronousLicenseCheckListener : asynchronousLicenseCheckListeners) {
								asynchronousLicenseCheckListener.asynchronousLicenseCheckFailed(licenseDetails, lvEx);
							}

						}

					}
				});
		}
		try {
		checkValidationStatus(licenseDetails, license);
		checkActivationStatus(licenseDetails, license, activate || licenseDetails.isQuotaReached());
		} finally {
			if (licenseDetails.isActivated()){
				floatingLicenseCache.put(licenseDetails.getName(), license);
			} else {
				license.releaseFloatingLicense();
				floatingLicenseCache.remove(licenseDetails.getName());
				
			}
		}
		return license;
	}

	/**
	 * This method is used to check the validation status of a license
	 * 
	 * @param license The license to be validated.
	 * @throws LicenseValidationException if the license is invalid.
	 */
	private static void checkValidationStatus(ILicenseDetails licenseDetails, License license) {

		System.out.println("Checking license validation status.  License Name: " + licenseDetails.getName() + ", validation status: "
				+ license.getValidationStatus());

		switch (license.getValidationStatus()) {
		case LICENSE_VALID: {
			return;
		}
		case LICENSE_INVALID: {
			throw new LicenseInvalidException("The license is not valid.\n\nThe Licence Type and License Key must exactly match the values in your license e-mail.");
		}
		case LICENSE_EXPIRED: {
			throw new LicenseInvalidException("The license has expired");
		}
		case LICENSE_MAINTENANCE_EXPIRED: {
			throw new LicenseInvalidException("The license maintenance period has expired");
		}
		case MISMATCH_PRODUCT_ID: {
			throw new LicenseInvalidException("The license is not valid for this product");
		}
		case MISMATCH_PRODUCT_EDITION: {
			throw new LicenseInvalidException("The license is not valid for this product edition");
		}
		case MISMATCH_PRODUCT_VERSION: {
			throw new LicenseInvalidException("The license is not valid for this product version");
		}
		case MISMATCH_HARDWARE_ID: {
			throw new LicenseInvalidException("The license is not valid for this computer");
		}
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE: {
			throw new LicenseInvalidException("The floating license server is not currently available");
		}
		case FLOATING_LICENSE_NOT_FOUND: {
			throw new LicenseInvalidException("The floating license was not found");
		}
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE: {
			throw new LicenseQuotaReachedException();
		}
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED: {
			throw new LicenseInvalidException("The floating license use count has been reached");
		}
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED: {
			throw new LicenseInvalidException("The floating license allowed use time has been reached");
		}
		case INCORRECT_SYSTEM_TIME: {
			throw new LicenseInvalidException("The system time is incorrect");
		}
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION: {
			throw new LicenseInvalidException("License validation failed due to an IP block restriction");
		}
		case VALIDATION_REJECTED_FEATURE_DISABLED: {
			throw new LicenseInvalidException("License validation failed because a feature is disabled");
		}
		default: {
			return;
		}
		}
	}

	/**
	 * This method is used to check the activation status of a license
	 * 
	 * @param license The license to be validated.
	 * @param activate Whether to activate the license if activation is required.
	 * @throws LicenseActivationRequiredException if the license is not activated.
	 * @throws LicenseValidationException if the activation status is not ACTIVATION_COMPLETED
	 */
	private static void checkActivationStatus(ILicenseDetails licenseDetails, License license, boolean activate) {

		System.out.println("Checking license activation status.  License Name: " + licenseDetails.getName() + ", validation status: "
				+ license.getValidationStatus() + ", activation status: " + license.getActivationStatus());

		if (license.getActivationStatus() == ActivationStatus.ACTIVATION_REQUIRED) {
			if (!activate) {
				throw new LicenseActivationRequiredException();
			}

			License activatedLicense = LicenseValidator.autoActivate(license);

			// Now check again recursively to be sure activation worked
			checkActivationStatus(licenseDetails, activatedLicense, false);

			licenseDetails.setActivatedKey(activatedLicense.getLicenseString());
			licenseDetails.setLicenseStatus(LicenseStatus.Activated);
			licenseDetails.setLastOnlineAvailabilityCheckUtc(System.currentTimeMillis());
			LicenseSupport.saveLicenseDetails(licenseDetails);

			// Pause after activation
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				// ignore
			}
		} else if (license.getActivationStatus() == ActivationStatus.ACTIVATION_COMPLETED) {
			// Good
		} else if (license.getActivationStatus() == ActivationStatus.ACTIVATION_NOT_REQUIRED) {
			// Treat as activated
			if (activate) {
				licenseDetails.setLicenseStatus(LicenseStatus.Activated);
				licenseDetails.setLastOnlineAvailabilityCheckUtc(System.currentTimeMillis());
				LicenseSupport.saveLicenseDetails(licenseDetails);
			}
		} else if (license.getActivationStatus() == ActivationStatus.DEACTIVATION_COMPLETED) {
			// Handled by caller, who must update license details status
		} else if (license.getActivationStatus() == ActivationStatus.ACTIVATION_NOT_FOUND_ON_SERVER) {
			// Handled by caller, who must update license details status
		} else if (license.getActivationStatus() == ActivationStatus.ALREADY_ACTIVATED_ON_ANOTHER_COMPUTER) {
			throw new LicenseValidationException("Sorry, this license has been activated on another computer.\n\nPlease contact Provar Support if you need this license transferred.");
		} else if (license.getActivationStatus() == ActivationStatus.LICENSE_NOT_FOUND_ON_ACTIVATION_SERVER) {
			licenseDetails.setLicenseStatus(LicenseStatus.Invalid);
			LicenseSupport.saveLicenseDetails(licenseDetails);
			throw new LicenseNoLongerValidException("Sorry, this license has been removed.");
		} else if (license.getActivationStatus() != null) {
			// Activation error
			throw new LicenseValidationException(license.getActivationStatus().toString());
		}
	}

	/**
	 * Deactivates/releases a license
	 * 
	 * @param licenseDetails The license to be deactivated.
	 */
	public static void deactivateLicense(ILicenseDetails licenseDetails) {
		// Whitelisted keys need no online activated key
		if (isWhitelisted(licenseDetails.getLicenseKey())) {
			licenseDetails.setLicenseStatus(LicenseStatus.NotActivated);
			LicenseSupport.saveLicenseDetails(licenseDetails);
			return;
		}

		if (licenseDetails.getLicenseType() == LicenseType.Floating) {
			License license = floatingLicenseCache.get(licenseDetails.getName());
			if (license != null) {
				license.releaseFloatingLicense();
				LicenseSupport.floatingLicenseCache.remove(licenseDetails.getName());
			}
			licenseDetails.setLicenseStatus(LicenseStatus.NotActivated);
			LicenseSupport.saveLicenseDetails(licenseDetails);
			return;
		}

		License license = LicenseValidator.validate(licenseDetails.getActivatedKey(),
				"30820122300d06092a864886f70d01010105000382010f00303032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e00040def8c3f1c1391a90b5efd0da51c2068bce2ee89171a68a2d30e3259G82010a02820101008b0540a1e60d81d99457cd9c9b193a3638acd2a6cd4b20beb1cb8d568007c9928a9b58c1d373d0c3e4caea906ad0d08ebf05f58db167e0aa8689051a0fb2a4af38a241d5b8704f8763959953e08774b9bfa1bdabb6d5244e478cd9f803RSA4204813SHA512withRSAeada2bad994e8f9da0c93d0fa26d6462db15116d0f37206704f4a9cd335378e08ef61cb8dfbb61f40fe9adb2e9a18559792cab6bf90c8f6886c4e48951ddddb0c2572e05792d427a535d8be4fa181d78de7564ca33caa0edfafa81f63448f768103b0bef2cc725b75f2f28d926a93a5732dafe58e35d7a540efa935eb13e8bdd3bcd2202ede1d3e62b3e5456d0b55323d55d64fd4a85c9d7710a62add428126e70c5cbf30203010001",
				PRODUCT_ID, PRODUCT_EDITION, PRODUCT_VERSION, null, null);

		license = LicenseValidator.autoDeactivate(license);
		checkActivationStatus(licenseDetails, license, false);

		licenseDetails.setLicenseStatus(LicenseStatus.NotActivated);
		licenseDetails.setActivatedKey(null);
		LicenseSupport.saveLicenseDetails(licenseDetails);
	}

	/**
	 * Load and return specified license details.
	 * 
	 * @param propertiesFileUri The URI of the license file to load.
	 * @return The license.
	 */
	public static ILicenseDetails loadLicenseDetails(final URI propertiesFileUri) {
		final Properties result = new Properties();
		try {
			final File licenseFile = new File(propertiesFileUri);
			if (licenseFile.exists()) {
				try (FileReader reader = new FileReader(licenseFile)) {
					result.load(reader);
				}
				final LicenseDetailsImpl licenseDetails = new LicenseDetailsImpl(result);
				licenseDetails.setName(licenseFile.getName().substring(0, licenseFile.getName().length() - ".properties".length()));
				licenseDetails.setFile(licenseFile);
				return licenseDetails;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return new LicenseDetailsImpl(null);
	}

	/**
	 * Save the supplied license details.
	 * 
	 * @param details The license to save.
	 */
	public static void saveLicenseDetails(final ILicenseDetails details) {
		final File licensesFile = getLicenseFile(details);
		LicenseSupport.saveLicenseDetails(licensesFile.toURI(), details);
	}

	private static File getLicenseFile(final ILicenseDetails details) {
		if (details.getFile() != null) {
			return details.getFile();
		}
		return new File(getLicensesFolder(null, null, null), details.getName() + ".properties");
	}

	/**
	 * Save the supplied license to a file.
	 * 
	 * @param propertiesFileUri The URI to save to.
	 * @param details The license details to save.
	 */
	public static void saveLicenseDetails(final URI propertiesFileUri, final ILicenseDetails details) {
		try {
			final LicenseDetailsImpl licenseDetailsImpl = (LicenseDetailsImpl) details;

			@SuppressWarnings("unused")
			final File licenseFileFrom = licenseDetailsImpl.getFile() != null ? licenseDetailsImpl.getFile() : null;

			final File licenseFile = new File(propertiesFileUri);
			try (final FileWriter writer = new FileWriter(licenseFile)) {
				final Properties data = licenseDetailsImpl.getProperties();
				data.store(writer, null);
			}
			licenseDetailsImpl.setFile(licenseFile);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Gets the list of installed licenses.
	 * 
	 * Locates the "Provar/.licenses" folder and enumerates it for *.properties files containing
	 * license information.
	 * 
	 * @param reload Set to true to reload the licenses, or false for cached.
	 */
	public static List<ILicenseDetails> getLicenses(boolean reload) throws LicenseValidationException {
		return getLicenses(reload, false, null, null, null);
	}

	/**
	 * Gets the list of installed licenses.
	 * 
	 * Locates the "Provar/.licenses" folder and enumerates it for *.properties files containing
	 * license information.
	 * 
	 * @param reload Set to true to reload the licenses, or false for cached.
	 */
	public static List<ILicenseDetails> getLicenses(boolean reload, boolean allowFile, String userHome, String provarHome, String licensePath)
			throws LicenseValidationException {
		synchronized (LicenseSupport.class) {

			if (!reload && licenseDetailsCache != null) {
				return licenseDetailsCache;
			}

			licenseDetailsCache = new ArrayList<ILicenseDetails>();
			File licensesFolder = LicenseSupport.getLicensesFolder(userHome, provarHome, licensePath);

			if (!licensesFolder.exists()) {
				licensesFolder.mkdirs();
			}

			if (!licensesFolder.isFile()) {
				for (File licenseFile : licensesFolder.listFiles()) {
					if (licenseFile.isFile() && licenseFile.getName().endsWith(".properties")) {
						ILicenseDetails licenseDetails = LicenseSupport.loadLicenseDetails(licenseFile.toURI());
						if (licenseDetails != null) {
							licenseDetailsCache.add(licenseDetails);
						}
					}
				}
			} else {
				if (allowFile) {
					ILicenseDetails licenseDetails = LicenseSupport.loadLicenseDetails(licensesFolder.toURI());
					if (licenseDetails != null) {
						licenseDetailsCache.add(licenseDetails);
					}
				} else {
					throw new LicenseConfigurationException("The Provar Licenses folder is a file, not a directory - please remove it and try again.  Path: "
							+ licensesFolder.getAbsolutePath());
				}
			}
			return licenseDetailsCache;
		}
	}

	public static File getLicensesFolder(String userHome, String provarHome, String licensePath) {

		File licensesFolder = null;
		if (!StringSupport.isNullOrEmpty(licensePath)) {
			licensesFolder = new File(licensePath);
		}

		if (licensesFolder == null || !licensesFolder.isAbsolute()) {

			File provarHomeFolder;

			if (StringSupport.isNullOrEmpty(provarHome)) {
				if (StringSupport.isNullOrEmpty(userHome)) {
					userHome = System.getProperty("user.home");
				}
				provarHomeFolder = new File(userHome, "Provar");
			} else {
				provarHomeFolder = new File(provarHome);
			}
			if (licensesFolder != null) {
				licensesFolder = new File(provarHomeFolder, licensesFolder.getPath());

			} else {
				licensesFolder = new File(provarHomeFolder, ".licenses");
			}
		}

		if (!licensesFolder.exists()) {
			licensesFolder.mkdirs();
		}
		return licensesFolder;
	}

	/**
	 * Create a new license.
	 * 
	 * @return A new license.
	 * @throws Exception If an error occurs.
	 */
	public static ILicenseDetails newLicense() throws Exception {

		LicenseDetailsImpl result = new LicenseDetailsImpl(new Properties());

		int licenseNum = 0;
		List<ILicenseDetails> existingLicenses = LicenseSupport.getLicenses(false);

		String licenseName;
		boolean unique;
		do {
			licenseName = "License " + (++licenseNum);
			unique = true;
			for (ILicenseDetails existingLicense : existingLicenses) {
				if (licenseName.equals(existingLicense.getName())) {
					unique = false;
					break;
				}
			}
		} while (!unique);

		result.setName(licenseName);

		return result;
	}

	/**
	 * Remove the specified license.
	 * 
	 * @param licenseDetails The license to remove.
	 */
	public static void removeLicense(ILicenseDetails licenseDetails) {
		File licenseFile = getLicenseFile(licenseDetails);
		if (licenseFile.isFile() && licenseFile.exists()) {
			licenseFile.delete();
		}
	}

	/**
	 * Indicates whether any of the valid installed licenses grant the specified feature.
	 * 
	 * @param requiredFeatures The features to look for.
	 * @return <code>true</code> if any of the specified features is licensed for.
	 * @throws Exception If an error occurs.
	 */
	public static boolean isLicensedFor(final LicenseFeature... requiredFeatures) throws Exception {
		synchronized (LicenseSupport.class) {
			final List<ILicenseDetails> licenses = LicenseSupport.getLicenses(false);
			for (LicenseFeature requiredFeature : requiredFeatures) {
				for (ILicenseDetails licenseDetails : licenses) {
					if (!licenseDetails.isActivated()) {
						continue;
					}
					final License license = LicenseSupport.validateLicense(licenseDetails, true);
					final LicenseText licenceText = license.getLicenseText();
					if (licenceText == null) {
						continue;
					}
					final String featureValueString = licenceText.getCustomUnsignedFeature(requiredFeature.getFeatureType());
					if (featureValueString == null) {
						continue;
					}
					for (String fv : featureValueString.split(",")) {
						if ("*".equals(fv)) {
							return true;
						}
						if (requiredFeature.getFeatureValue().matches(fv)) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	public static void doLicenseCheck() throws LicenseValidationException {
		doLicenseCheck(false);
	}

	public static void doLicenseCheck(boolean executionOnly) throws LicenseValidationException {
		synchronized (LicenseSupport.class) {
			boolean foundNotActivatedLicense = false;
			LicenseQuotaReachedException quotaReachedException = null;
			List<ILicenseDetails> licenses = getLicenses(false);
			for (ILicenseDetails licenseDetails : licenses) {
				if (licenseDetails.isNotActivated() && !licenseDetails.isQuotaReached()) {
					foundNotActivatedLicense = true;
					continue;
				}
				try {
					LicenseSupport.validateLicense(licenseDetails, true, executionOnly);
					return;
				} catch (LicenseQuotaReachedException t) {
					licenseDetails.setLicenseStatus(LicenseStatus.QuotaReached);
					LicenseSupport.saveLicenseDetails(licenseDetails);
					quotaReachedException = t;
				} catch (Throwable t) {
					// ignore and try next license...
				}
			}
			if (quotaReachedException != null) {
				throw quotaReachedException;
			}
			if (foundNotActivatedLicense) {
				throw new LicenseActivationRequiredException();
			}
			throw new LicenseRequiredException();
		}
	}

	private static boolean checkForActiveLicense(final List<ILicenseDetails> licenses) {
		for (ILicenseDetails licenseDetails : licenses) {
			if (licenseDetails.isActivated() || licenseDetails.isQuotaReached()) {
				return false;
			}
		}
		return true;
	}

	public static interface ILicenseDetails extends Serializable {

		public static enum LicenseType {
			None("None"), Trial("Trial"), Floating("Floating"), FixedSeat("Fixed Seat");

			private String title;

			private LicenseType(String title) {
				this.title = title;
			}

			public String getTitle() {
				return title;
			}
		}

		public static enum LicenseStatus {
			NotActivated("Not Activated"), Activated("Activated"), Expired("Expired"), Invalid("Invalid"), QuotaReached(
					"Quota Reached");

			private String title;

			private LicenseStatus(String title) {
				this.title = title;
			}

			public String getTitle() {
				return title;
			}
		}

		public abstract File getFile();

		public abstract void setFile(File file);

		public abstract String getName();

		public abstract void setName(String name);

		public abstract LicenseType getLicenseType();

		public abstract void setLicenseType(LicenseType licenseType);

		public abstract LicenseStatus getLicenseStatus();

		public abstract void setLicenseStatus(LicenseStatus licenseStatus);

		public abstract String getLicenseKey();

		public abstract void setLicenseKey(String licenseKey);

		public abstract String getActivatedKey();

		public abstract void setActivatedKey(String activatedKey);

		public abstract String getCompanyName();

		public abstract void setCompanyName(String companyName);

		public abstract String getCustomerName();

		public abstract void setCustomerName(String customerName);

		public abstract boolean isActivated();

		public abstract boolean isNotActivated();

		public abstract boolean canDeactivate();

		public abstract boolean isQuotaReached();

		public abstract Object getCachedLicense();

		public abstract void setCachedLicense(Object cachedLicense);

		public abstract long getCachedLicenseUtc();

		public abstract void setCachedLicenseUtc(long cachedLicenseUtc);

		public abstract long getLastOnlineAvailabilityCheckUtc();

		public abstract void setLastOnlineAvailabilityCheckUtc(long lastOnlineAvailabilityCheckUtc);

	}

	public static class LicenseDetailsImpl implements ILicenseDetails {

		private static final long serialVersionUID = 7649215250262374700L;
		private File file;
		private String name;
		private LicenseType licenseType;
		private LicenseStatus licenseStatus;
		private String licenseKey;
		private String activatedKey;
		private String customerName;
		private String companyName;
		private Object cachedLicense;
		private long cachedLicenseUtc;
		private long lastOnlineAvailabilityCheckUtc;

		public LicenseDetailsImpl(final Properties props) {
			if (props == null) {
				licenseType = LicenseType.None;
				return;
			}

			name = props.getProperty("name", null);
			licenseType = LicenseType.valueOf(props.getProperty("licenseType", LicenseType.None.name()));
			licenseStatus = LicenseStatus.valueOf(props.getProperty("licenseStatus", LicenseStatus.NotActivated.name()));
			licenseKey = props.getProperty("licenseKey", null);
			activatedKey = props.getProperty("activatedKey", null);
			customerName = props.getProperty("customerName", null);
			companyName = props.getProperty("companyName", null);
			String lastOnlineAvailabilityCheckUtcString = props.getProperty("lastOnlineAvailabilityCheckUtc", null);
			if (!StringSupport.isNullOrEmpty(lastOnlineAvailabilityCheckUtcString)) {
				try {
					lastOnlineAvailabilityCheckUtc = Long.parseLong(lastOnlineAvailabilityCheckUtcString);
				} catch (NumberFormatException nfEx) {
					lastOnlineAvailabilityCheckUtc = 0;
				}
			}
		}

		public Properties getProperties() {
			Properties props = new Properties();

			props.setProperty("licenseType", licenseType.name());
			if (licenseStatus != null) {
				props.setProperty("licenseStatus", licenseStatus.name());
			}
			props.setProperty("licenseKey", licenseKey);
			if (activatedKey != null) {
				props.setProperty("activatedKey", activatedKey);
			}
			if (customerName != null) {
				props.setProperty("customerName", customerName);
			}
			if (companyName != null) {
				props.setProperty("companyName", companyName);
			}
			if (lastOnlineAvailabilityCheckUtc > 0) {
				props.setProperty("lastOnlineAvailabilityCheckUtc", Long.toString(lastOnlineAvailabilityCheckUtc));
			}
			return props;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public void setName(String name) {
			this.name = name;
		}

		@Override
		public LicenseStatus getLicenseStatus() {
			return licenseStatus;
		}

		@Override
		public void setLicenseStatus(LicenseStatus licenseStatus) {
			this.licenseStatus = licenseStatus;
		}

		@Override
		public LicenseType getLicenseType() {
			return licenseType;
		}

		@Override
		public void setLicenseType(LicenseType licenseType) {
			this.licenseType = licenseType;
		}

		@Override
		public String getLicenseKey() {
			return licenseKey;
		}

		@Override
		public void setLicenseKey(String licenseKey) {
			this.licenseKey = licenseKey;
		}

		@Override
		public String getActivatedKey() {
			return activatedKey;
		}

		@Override
		public void setActivatedKey(String activatedKey) {
			this.activatedKey = activatedKey;
		}

		@Override
		public String getCustomerName() {
			return customerName;
		}

		@Override
		public void setCustomerName(String customerName) {
			this.customerName = customerName;
		}

		@Override
		public String getCompanyName() {
			return companyName;
		}

		@Override
		public void setCompanyName(String companyName) {
			this.companyName = companyName;
		}

		@Override
		public File getFile() {
			return file;
		}

		@Override
		public void setFile(File file) {
			this.file = file;
		}

		@Override
		public boolean isActivated() {
			if (licenseStatus == LicenseStatus.Activated) {
				return true;
			}
			return false;
		}

		@Override
		public boolean isNotActivated() {
			if (licenseStatus == LicenseStatus.NotActivated) {
				return true;
			}
			return false;
		}

		@Override
		public boolean canDeactivate() {
			if (licenseStatus == LicenseStatus.Activated) {
				return true;
			}
			return false;
		}

		@Override
		public boolean isQuotaReached() {
			if (licenseStatus == LicenseStatus.QuotaReached) {
				return true;
			}
			return false;
		}

		@Override
		public Object getCachedLicense() {
			return cachedLicense;
		}

		@Override
		public void setCachedLicense(Object cachedLicense) {
			this.cachedLicense = cachedLicense;
		}

		@Override
		public long getCachedLicenseUtc() {
			return cachedLicenseUtc;
		}

		@Override
		public void setCachedLicenseUtc(long cachedLicenseUtc) {
			this.cachedLicenseUtc = cachedLicenseUtc;
		}

		@Override
		public long getLastOnlineAvailabilityCheckUtc() {
			return lastOnlineAvailabilityCheckUtc;
		}

		@Override
		public void setLastOnlineAvailabilityCheckUtc(long lastOnlineAvailabilityCheckUtc) {
			this.lastOnlineAvailabilityCheckUtc = lastOnlineAvailabilityCheckUtc;
		}

	}

	/**
	 * Base exception for errors in license validation.
	 * 
	 *
	 */
	public static class LicenseValidationException extends RuntimeException {

		/**
		 * Create a new validation exception with the specified message.
		 * 
		 * @param message The exception message.
		 */
		protected LicenseValidationException(final String message) {
			super(message);
		}
	}

	public static class LicenseNoLongerValidException extends RuntimeException {

		/**
		 * Create a new validation exception with the specified message.
		 * 
		 * @param message The exception message.
		 */
		protected LicenseNoLongerValidException(final String message) {
			super(message);
		}
	}

	/**
	 * Exception for floating license activation quota reached error.
	 * 
	 *
	 */
	public static class LicenseQuotaReachedException extends LicenseValidationException {

		/**
		 * Create a new exception.
		 */
		protected LicenseQuotaReachedException() {
			super(null);
		}

	}

	/**
	 * Exception for invalid license.
	 * 
	 *
	 */
	public static class LicenseInvalidException extends LicenseValidationException {

		/**
		 * Create a new exception.
		 * 
		 * @param message The exception message.
		 */
		protected LicenseInvalidException(final String message) {
			super(message);
		}

	}

	/**
	 * Exception when a license is required but none is provided.
	 *
	 */
	public static class LicenseRequiredException extends LicenseValidationException {

		/**
		 * Create a new exception.
		 */
		protected LicenseRequiredException() {
			super("License details are required");
		}
	}

	/**
	 * Exception when a license configuration is incorrect.
	 *
	 *
	 */
	public static class LicenseConfigurationException extends LicenseValidationException {

		/**
		 * Create a new exception.
		 * 
		 * @param message The exception message.
		 */
		protected LicenseConfigurationException(final String message) {
			super(message);
		}
	}

	/**
	 * Exception when activation is required.
	 * 
	 */
	public static class LicenseActivationRequiredException extends LicenseValidationException {

		/**
		 * Create a new exception.
		 */
		protected LicenseActivationRequiredException() {
			super("Your Provar license requires activation.\n\nChoose Open License Manager to activate a Provar license or Cancel to exit Provar.");
		}
	}

	/**
	 * Class to hold license feature information.
	 * 
	 *
	 */
	public static class LicenseFeature {

		private String featureType;
		private String featureValue;

		protected LicenseFeature(final String featureType, final String featureValue) {
			this.featureType = featureType;
			this.featureValue = featureValue;
		}

		/**
		 * @return the featureType
		 */
		public String getFeatureType() {
			return featureType;
		}

		/**
		 * @param featureType the featureType to set
		 */
		public void setFeatureType(String featureType) {
			this.featureType = featureType;
		}

		/**
		 * @return the featureValue
		 */
		public String getFeatureValue() {
			return featureValue;
		}

		/**
		 * @param featureValue the featureValue to set
		 */
		public void setFeatureValue(String featureValue) {
			this.featureValue = featureValue;
		}
	}
}
