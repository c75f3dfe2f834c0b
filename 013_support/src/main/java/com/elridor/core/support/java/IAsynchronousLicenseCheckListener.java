package com.elridor.core.support.java;

import com.elridor.core.support.java.LicenseSupport.ILicenseDetails;
import com.elridor.core.support.java.LicenseSupport.LicenseValidationException;

/**
 * Told when the background re-check of a floating license fails.
 */
public interface IAsynchronousLicenseCheckListener {

	void asynchronousLicenseCheckFailed(ILicenseDetails licenseDetails, LicenseValidationException exception);
}
