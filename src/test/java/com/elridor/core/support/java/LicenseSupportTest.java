/*
 * Copies a license properties resource into a fresh .licenses folder and reads it back with
 * LicenseSupport.getLicenses. It checks that the one license found reports itself activated yet
 * still fails validateLicense, and that the overall doLicenseCheck then throws
 * LicenseRequiredException.
 */
package com.elridor.core.support.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elridor.core.support.java.LicenseSupport.ILicenseDetails;
import com.elridor.core.support.java.LicenseSupport.LicenseInvalidException;
import com.elridor.core.support.java.LicenseSupport.LicenseRequiredException;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseSupportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void licenceFileIsRefused() throws Exception {
		File licensesFolder = folder.newFolder(".licenses");
		try (InputStream in = getClass().getResourceAsStream("license.properties")) {
			Files.copy(in, new File(licensesFolder, "license.properties").toPath());
		}

		// The last argument, the folder path, points the lookup at the copied file; the folder
		// must yield exactly one license for the index-0 read below.
		List<ILicenseDetails> licenses = LicenseSupport.getLicenses(true, false, null, null, licensesFolder.getAbsolutePath());
		assertEquals(1, licenses.size());
		ILicenseDetails licenseDetails = licenses.get(0);
		assertTrue(licenseDetails.isActivated());

		try {
			// Even an activated license is refused: a LicenseInvalidException whose message starts
			// with a fixed sentence is expected instead of a return.
			LicenseSupport.validateLicense(licenseDetails, true);
			fail("licence accepted");
		} catch (LicenseInvalidException expected) {
			assertTrue(expected.getMessage().startsWith("The license is not valid."));
		}
		try {
			LicenseSupport.doLicenseCheck();
			fail("licence check passed");
		} catch (LicenseRequiredException expected) {
			// no licence passes
		}
	}
}
