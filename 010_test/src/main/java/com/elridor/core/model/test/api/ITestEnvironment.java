package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasSecretsEncryption;
import com.elridor.core.model.base.api.IHasSecureStoreLocation;

/**
 * A test environment configuration item that also carries secrets encryption and a secure store
 * location.
 */
public interface ITestEnvironment extends ITestProjectConfigurationItem, IHasSecretsEncryption, IHasSecureStoreLocation {

	/**
	 * The XML identifier to use for this method in the t:testCase/t:testVariable element.
	 */
	String PORTABLE_TAG = "testVariable";
}
