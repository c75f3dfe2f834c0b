/*
 * Exposes a product's id, edition and version together with its license details.
 */
package com.elridor.core.support.java;

public interface ILicenseDetailsProvider
{
	String getLicenseProductId();

	String getLicenseProductEdition();

	String getLicenseProductVersion();

	LicenseSupport.ILicenseDetails getLicenseDetails();
}
