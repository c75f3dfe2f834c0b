/*
 * Reads, writes, encrypts and decrypts secret key/value pairs kept in a properties file whose
 * location comes from an IHasSecureStoreLocation. Keys are namespaced as "nodeId.name". Encrypted
 * values are wrapped as ENC1(...) for AES-256 or ENC(...) for standard PBE. A plain check entry,
 * encrypted with everything else, lets a candidate password be verified against the file. Public
 * entry points load the file through getSecretProperties/loadSecureData, change the Properties in
 * memory, then write them back whole through saveSecureData. An environment file may have a parent
 * store: the encrypt and unencrypt flows move node secrets between the two files.
 */
package com.elridor.core.support.java;

import com.elridor.core.model.base.api.IHasSecretsEncryption;
import com.elridor.core.model.base.api.IHasSecureStoreLocation;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.ISecretsPasswordProvider;
import com.elridor.core.model.base.api.SecretsEncryption;
import com.elridor.core.model.base.api.SecretsEncryptionContext;
import com.elridor.core.model.base.api.exceptions.InvalidSecretsPasswordException;
import com.elridor.core.model.base.api.exceptions.InvalidSecretsPasswordLimitExceededException;
import com.elridor.core.model.base.api.exceptions.SecretsPasswordEntryCancelledException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.util.text.AES256TextEncryptor;

public class SecureStorageSupport {
	private static final String WRONG_PASS = "Wrong Password.";

	public static final String CLASS_CONNECTION_URLS = "ConnectionUrls";
	public static final String TEST_VARIABLE_VALUES = "TestVariableValues";

	private static final String UNABLE_TO_DELETE_ENCRYPTED_SECRETS_FILE = "Unable to delete encrypted secrets file";
	private static final String UNABLE_TO_SAVE_SECRETS_FILE_TO_DISK = "Unable to save secrets file to disk.";
	/**
	 * Key of the password check entry; decrypting its stored value with the right password must
	 * yield ENCRYPTION_CHECK_VALUE.
	 */
	private static final String ENCRYPTOR_CHECK = "Encryptor.check";
	private static final String ENCRYPTION_CHECK_VALUE = "Provar";

	/**
	 * Wrapper for values made by StandardPBEStringEncryptor; these can be read and checked here,
	 * but new values are only ever written with the ENC1 wrapper.
	 */
	private static final String JASYPT_ENCRYPTION_PROPERTY_PREFIX = "ENC(";
	private static final String JASYPT_ENCRYPTION_PROPERTY_SUFFIX = ")";
	/**
	 * Wrapper for AES256TextEncryptor values; "ENC1(" does not start with "ENC(", so the two kinds
	 * of wrapper can't be mistaken for each other.
	 */
	private static final String JASYPT_256_ENCRYPTION_PROPERTY_PREFIX = "ENC1(";
	private static final String JASYPT_256_ENCRYPTION_PROPERTY_SUFFIX = ")";

	private static final String PROVAR = "PROVAR";
	private static final String PROPERTY_SEPARATOR = "_";

	// Base64-encoded default pass key, used when no secrets password is given
	private static final byte[] ENCODED_ENCRYPTOR_PASSKEY = "ENCODED_PASSKEY_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Guards each single file read or write in this class; a load followed by a save is not held
	 * under it in between.
	 */
	private static transient Object secureStorageMutex = new Object();
	private static final Logger logger = Logger.getLogger(SecureStorageSupport.class.getName());

	/**
	 * Throwing here also blocks creation through reflection, not just through a normal constructor
	 * call.
	 */
	private SecureStorageSupport() {
		throw new IllegalStateException("Utility class with static methods, should not be instantiated");
	}
	/**
	 * Returns node secrets with the "nodeId." prefix removed and values decrypted when a cached
	 * password exists; e.g. nodeId "n1" and key "n1.user" give "user". An empty nodeId gives an
	 * empty map without touching the file.
	 */
	public static Map<String, String> getSecureProperties(IHasSecureStoreLocation secureStoreLocationProvider, String storageClass, String nodeId) {
		if (StringUtils.isEmpty(nodeId)) {
			return new HashMap<>();
		}
		Map<String, String> resultMap = new HashMap<>();
		Properties properties = loadSecureData(secureStoreLocationProvider);
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			String cachedPassword = secureStoreLocationProvider instanceof IHasSecretsEncryption ? ((IHasSecretsEncryption)secureStoreLocationProvider).getCachedSecretsPassword() : null;
			// The trailing dot stops "n1" from also matching keys of node "n10".
			if (entry.getKey().toString().startsWith(nodeId + ".")) {
				String entryValue = entry.getValue().toString();
				resultMap.put(entry.getKey().toString().substring(nodeId.length() + 1), decryptValue(cachedPassword, entryValue));
			}
		}
		return resultMap;
	}

	/**
	 * Values come back decrypted only when the provider is in JASYPT mode; decryptProperties also
	 * leaves them as stored if the check entry is absent.
	 */
	private static Properties loadSecureData(IHasSecureStoreLocation secureStoreLocationProvider) {
		final Properties result = getSecretProperties(secureStoreLocationProvider);
		if (secureStoreLocationProvider instanceof IHasSecretsEncryption && SecretsEncryption.JASYPT.equals(((IHasSecretsEncryption)secureStoreLocationProvider).getSecretsEncryption())) {
			return decryptProperties(((IHasSecretsEncryption)secureStoreLocationProvider).getCachedSecretsPassword(), result);
		}
		return result;
	}

	/**
	 * Asks the provider for a password until one passes isValidSecretsEncryptionPassword. The loop
	 * ends only on a valid password, on the NULL encryption mode, on an exception, or once the
	 * provider's attempt count goes past its limit. An empty or wrong password is reported through
	 * invalidateSecretsPassword. Any exception, including cancellation, is rethrown as
	 * InvalidSecretsPasswordException with only the message kept.
	 */
	public static void loadSecureProperties(IRuntimeConfiguration runtimeConfiguration, IHasSecretsEncryption hasSecretsEncryption, SecretsEncryptionContext secretsEncryptionContext) throws InvalidSecretsPasswordException {
		ISecretsPasswordProvider provider = runtimeConfiguration.getSecretsPasswordProvider();
		String password = null;
		while (provider.getInvalidSecretsPasswordAttempts(hasSecretsEncryption) <= provider.getInvalidSecretsPasswordAttemptLimit(hasSecretsEncryption)) {
			if (SecretsEncryption.NULL.equals(hasSecretsEncryption.getSecretsEncryption())) {
				break;
			}
			try {
				password = provider.getSecretsPassword(hasSecretsEncryption, secretsEncryptionContext, false);
				if (!StringUtils.isEmpty(password)) {
					boolean validPassword = isValidSecretsEncryptionPassword(hasSecretsEncryption, password);
					if (validPassword) {
						provider.validateSecretsPassword(hasSecretsEncryption, password);
						break;
					} else {
						provider.invalidateSecretsPassword(hasSecretsEncryption);
					}
				} else {
					provider.invalidateSecretsPassword(hasSecretsEncryption);
				}

			} catch (Exception ex) {
				throw new InvalidSecretsPasswordException(ex.getMessage());
			}
		}
	}

	/**
	 * Switches the store to JASYPT and encrypts its secrets with the given password. If switching
	 * the mode leaves getSecretsFileName unchanged, the store's own file is encrypted in place.
	 * Otherwise the store is treated as an environment whose node secrets are pulled out of the
	 * parent's file. The mode is set before any writing, and nothing here sets it back when saving
	 * fails.
	 */
	public static boolean encryptSecretsFile(IHasSecretsEncryption hasSecretsEncryption, String secretsPassword) {
		if (!(hasSecretsEncryption instanceof IHasSecureStoreLocation)) {
			return false;
		}
		String oldSecretsFileName = hasSecretsEncryption.getSecretsFileName();
		String newSecretsFileName = null;
		hasSecretsEncryption.setSecretsEncryption(SecretsEncryption.JASYPT);
		newSecretsFileName = hasSecretsEncryption.getSecretsFileName();
		if (StringSupport.equals(oldSecretsFileName, newSecretsFileName)) {
			return encryptTestProjectSecretProperties(hasSecretsEncryption, secretsPassword);
		} else {
			return encryptEnvironmentSecretProperties(hasSecretsEncryption, secretsPassword);
		}
	}

	/**
	 * Moves every parent entry whose key starts with one of this store's secure node ids into a
	 * new set. Each moved value is decrypted with the parent's cached password, then removed from
	 * the parent set. The parent set is re-encrypted when the parent uses JASYPT. The new set is
	 * encrypted with the new password and saved to this store, and the reduced parent set is saved
	 * back. The result is true only when both writes succeed.
	 */
	private static boolean encryptEnvironmentSecretProperties(IHasSecretsEncryption hasSecretsEncryption, String secretsPassword) {
		String parentCachedPassword = getParentSecretsPassword(hasSecretsEncryption);
		List<String> secureNodeIds = hasSecretsEncryption.getSecureNodeIds();
		Properties testProjectProperties = loadSecureData((IHasSecureStoreLocation)hasSecretsEncryption.getSecretsParent());
		Properties envProperties = new Properties();
		Enumeration<String> propertyNames = (Enumeration<String>)testProjectProperties.propertyNames();
		while (propertyNames.hasMoreElements()) {
			String key = propertyNames.nextElement();
			for (String nodeId : CollectionSupport.safeIterable(secureNodeIds)) {
				if (key.startsWith(nodeId + ".")) {
					String value = testProjectProperties.getProperty(key);
					envProperties.put(key, decryptValue(parentCachedPassword, value));
					testProjectProperties.remove(key);
				}
			}
		}
		if (SecretsEncryption.JASYPT.equals(hasSecretsEncryption.getSecretsParent().getSecretsEncryption())) {
			setEncryptedProperties((IHasSecureStoreLocation)hasSecretsEncryption.getSecretsParent(), testProjectProperties);
		}
		boolean successEnvSecrets = encryptSecretProperties(hasSecretsEncryption, secretsPassword, envProperties);
		boolean successTestProjectSecrets = saveSecureData((IHasSecureStoreLocation)hasSecretsEncryption.getSecretsParent(), testProjectProperties);
		if (successEnvSecrets && successTestProjectSecrets) {
			return true;
		}
		return false;
	}

	/**
	 * Yields null when the store, its parent or the parent's cached password is missing or empty,
	 * so decryptValue then passes values through unchanged.
	 */
	private static String getParentSecretsPassword(IHasSecretsEncryption hasSecretsEncryption) {
		if (hasSecretsEncryption == null || hasSecretsEncryption.getSecretsParent() == null || StringUtils.isEmpty(hasSecretsEncryption.getSecretsParent().getCachedSecretsPassword())) {
			return null;
		} else {
			return hasSecretsEncryption.getSecretsParent().getCachedSecretsPassword();
		}
	}

	private static boolean encryptTestProjectSecretProperties(IHasSecretsEncryption hasSecretsEncryption, String secretsPassword) {
		Properties properties = loadSecureData((IHasSecureStoreLocation)hasSecretsEncryption);
		return encryptSecretProperties(hasSecretsEncryption, secretsPassword, properties);
	}

	/**
	 * The cached password is updated only after a successful save, so a failed write leaves the
	 * old cached password in place.
	 */
	private static boolean encryptSecretProperties(IHasSecretsEncryption hasSecretsEncryption, String secretsPassword, Properties properties) {
		if (null != properties) {
			encryptProperties(secretsPassword, properties);
			if (saveSecureData((IHasSecureStoreLocation)hasSecretsEncryption, properties)) {
				hasSecretsEncryption.setCachedSecretsPassword(secretsPassword);
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the check entry first so it is encrypted along with the data. Each value not already
	 * starting with "ENC1(" is replaced in place by ENC1(ciphertext), including ENC( values. The
	 * Properties passed in is changed.
	 */
	private static void encryptProperties(String secretsPassword, Properties properties) {
		properties.put(ENCRYPTOR_CHECK, ENCRYPTION_CHECK_VALUE);
		Enumeration<String> propertyNames = (Enumeration<String>)properties.propertyNames();
		AES256TextEncryptor encryptor = new AES256TextEncryptor();
		encryptor.setPassword(secretsPassword);
		while (propertyNames.hasMoreElements()) {
			String key = propertyNames.nextElement();
			String value = properties.getProperty(key);
			if (!value.startsWith(JASYPT_256_ENCRYPTION_PROPERTY_PREFIX)) {
				String encryptedValue = JASYPT_256_ENCRYPTION_PROPERTY_PREFIX + encryptor.encrypt(value) + JASYPT_256_ENCRYPTION_PROPERTY_SUFFIX;
				properties.put(key, encryptedValue);
			}
		}
	}

	/**
	 * Removes encryption with the current password from the provider, then encrypts again with the
	 * new one. Returns null on success or when the store has no file location. Otherwise it
	 * returns the error text from unencryptSecretsFile, or a save error.
	 */
	public static String changeSecretsEncryptionPassword(IHasSecretsEncryption hasSecretsEncryption, ISecretsPasswordProvider secretsPasswordProvider, String newSecretsPassword) {
		if (hasSecretsEncryption instanceof IHasSecureStoreLocation) {
			String result = unencryptSecretsFile(hasSecretsEncryption, secretsPasswordProvider);
			if (!StringUtils.isEmpty(result)) {
				return result;
			}
			if (!encryptSecretsFile(hasSecretsEncryption, newSecretsPassword)) {
				return "Error in saving encrypted file.";
			}
		}
		return null;
	}

	/**
	 * Reads the raw file without decrypting and tries the password on the check entry alone. The
	 * result is false for a store without a file location, an empty or unreadable file, a missing
	 * or unwrapped check entry, or a failed jasypt decryption.
	 */
	public static boolean isValidSecretsEncryptionPassword(IHasSecretsEncryption hasSecretsEncryption, String secretsPassword) {
		if (hasSecretsEncryption instanceof IHasSecureStoreLocation) {
			Properties properties = getSecretProperties((IHasSecureStoreLocation)hasSecretsEncryption);
			if (!CollectionSupport.isNullOrEmpty(properties)) {
				try {
					String passwordChecker = properties.getProperty(ENCRYPTOR_CHECK);
					if (isEncryptedAES256Value(passwordChecker)) {
						return isValidSecretsEncryptionAES256(secretsPassword, passwordChecker);
					} else if (isEncryptedStandardPBEValue(passwordChecker)) {
						return isValidSecretsEncryptionStandardPBE(secretsPassword, passwordChecker);
					} else {
						return false;
					}
				} catch (EncryptionOperationNotPossibleException ex) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * On a missing file or bad URI the error is logged and an empty Properties is returned, so
	 * callers can't tell a failed read from an empty store.
	 */
	private static Properties getSecretProperties(IHasSecureStoreLocation hasSecretsEncryption) {
		synchronized (secureStorageMutex) {
			Properties properties = new Properties();
			try (FileReader reader = new FileReader(new File(hasSecretsEncryption.getSecureStoreUrl().toURI()))) {
				properties.load(reader);
			} catch (IOException | URISyntaxException e) {
				logger.log(Level.SEVERE, "Error in loading  secrets file.", e);
			}
			return properties;
		}
	}

	/**
	 * Surrounding whitespace is ignored here, but getEncryptedInnerValue cuts the untrimmed
	 * string.
	 */
	private static boolean isEncryptedAES256Value(String value) {
		if (StringUtils.isEmpty(value)) {
			return false;
		}
		String trimmedValue = value.trim();
		if (trimmedValue.startsWith(JASYPT_256_ENCRYPTION_PROPERTY_PREFIX) && trimmedValue.endsWith(JASYPT_256_ENCRYPTION_PROPERTY_SUFFIX)) {
			return true;
		}
		return false;
	}

	private static boolean isEncryptedStandardPBEValue(String value) {
		if (StringUtils.isEmpty(value)) {
			return false;
		}
		String trimmedValue = value.trim();
		if (trimmedValue.startsWith(JASYPT_ENCRYPTION_PROPERTY_PREFIX) && trimmedValue.endsWith(JASYPT_ENCRYPTION_PROPERTY_SUFFIX)) {
			return true;
		}
		return false;
	}

	/**
	 * Legacy-style check: decrypting the inner text with a wrong password throws
	 * EncryptionOperationNotPossibleException, which the caller turns into false.
	 */
	private static boolean isValidSecretsEncryptionStandardPBE(String secretsPassword, String encryptionCheckProperty) {
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword(secretsPassword);
		String encryptionCheckPropertyValue = getEncryptedInnerValue(encryptionCheckProperty, JASYPT_ENCRYPTION_PROPERTY_PREFIX, JASYPT_ENCRYPTION_PROPERTY_SUFFIX);
		return encryptor.decrypt(encryptionCheckPropertyValue).equals(ENCRYPTION_CHECK_VALUE);
	}

	private static boolean isValidSecretsEncryptionAES256(String secretsPassword, String encryptionCheckProperty) {
		AES256TextEncryptor encryptor = new AES256TextEncryptor();
		encryptor.setPassword(secretsPassword);
		String encryptionCheckPropertyValue = getEncryptedInnerValue(encryptionCheckProperty, JASYPT_256_ENCRYPTION_PROPERTY_PREFIX, JASYPT_256_ENCRYPTION_PROPERTY_SUFFIX);
		return encryptor.decrypt(encryptionCheckPropertyValue).equals(ENCRYPTION_CHECK_VALUE);
	}

	private static String decryptValuePBEStandard(String secretsPassword, String encryptedValue) {
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword(secretsPassword);
		String encryptionCheckPropertyValue = getEncryptedInnerValue(encryptedValue, JASYPT_ENCRYPTION_PROPERTY_PREFIX, JASYPT_ENCRYPTION_PROPERTY_SUFFIX);
		return encryptor.decrypt(encryptionCheckPropertyValue);
	}

	private static String decryptValueAES256(String secretsPassword, String encryptedValue) {
		AES256TextEncryptor encryptor = new AES256TextEncryptor();
		encryptor.setPassword(secretsPassword);
		String encryptionCheckPropertyValue = getEncryptedInnerValue(encryptedValue, JASYPT_256_ENCRYPTION_PROPERTY_PREFIX, JASYPT_256_ENCRYPTION_PROPERTY_SUFFIX);
		return encryptor.decrypt(encryptionCheckPropertyValue);
	}

	/**
	 * Strips the wrapper by length; e.g. "ENC1(abc)" has length 9, so substring(5, 8) gives "abc".
	 * The caller must have checked the wrapper first.
	 */
	private static String getEncryptedInnerValue(String value, String ENCRYPTED_VALUE_PREFIX, String ENCRYPTED_VALUE_SUFFIX) {
		return value.substring(ENCRYPTED_VALUE_PREFIX.length(), value.length() - ENCRYPTED_VALUE_SUFFIX.length());
	}

	/**
	 * Returns null on success or a message for the user. The password is checked against the file
	 * before anything is written. A store with a parent is an environment file: its values are
	 * moved back into the parent and the file is deleted. A store without a parent is decrypted in
	 * place.
	 */
	public static String unencryptSecretsFile(IHasSecretsEncryption hasSecretsEncryption, ISecretsPasswordProvider secretsPasswordProvider) {
		String secretsPassword = null;
		try {
			// Too many wrong attempts and cancelled entry each become a message instead of an
			// exception.
			secretsPassword = secretsPasswordProvider.getSecretsPassword(hasSecretsEncryption, SecretsEncryptionContext.DEFAULT, true);
		} catch (InvalidSecretsPasswordLimitExceededException e) {
			logger.log(Level.SEVERE, WRONG_PASS, e);
			return WRONG_PASS;
		} catch (SecretsPasswordEntryCancelledException e) {
			logger.log(Level.SEVERE, null, e);
			return "Password entry cancelled.";
		}
		Properties secretProperties = getSecretProperties((IHasSecureStoreLocation)hasSecretsEncryption);
		if (!isValidSecretsEncryptionPassword(hasSecretsEncryption, secretsPassword)) {
			return WRONG_PASS;
		}
		//Environment secrets file: move its values back to the parent
		if (hasSecretsEncryption.getSecretsParent() != null) {
			return unencryptEnvironmentSecretsFile(hasSecretsEncryption, secretsPassword, secretProperties);
		} else {
			return unencryptTestProjectSecretsFile(hasSecretsEncryption, secretsPassword, secretProperties);
		}
	}

	/**
	 * Decrypts the environment values with the given password and merges them into the parent's
	 * decrypted values.
	 */
	private static String unencryptEnvironmentSecretsFile(IHasSecretsEncryption hasSecretsEncryption, String secretsPassword, Properties secretProperties) {
		Properties environmentProperties = decryptProperties(secretsPassword, secretProperties);
		Properties testProjectProperties = loadSecureData((IHasSecureStoreLocation)hasSecretsEncryption.getSecretsParent());
		return copyEnvPropertiesToProject(hasSecretsEncryption, environmentProperties, testProjectProperties, Boolean.FALSE);
	}

	/**
	 * Environment values overwrite parent values under the same key; with clearValue true each key
	 * is copied with an empty value, so only the key survives. The parent is re-encrypted only
	 * when it uses JASYPT and has a cached password. Saving the parent comes before deleting the
	 * environment file, so a failed save returns early and the environment file remains. The mode
	 * becomes NULL only after both steps succeed.
	 */
	private static String copyEnvPropertiesToProject(IHasSecretsEncryption hasSecretsEncryption, Properties environmentProperties, Properties testProjectProperties, boolean clearValue) {
		String parentCachedPassword = getParentSecretsPassword(hasSecretsEncryption);
		environmentProperties.entrySet().forEach(e -> testProjectProperties.put(e.getKey(), clearValue ? "" : e.getValue()));
		if (SecretsEncryption.JASYPT.equals(hasSecretsEncryption.getSecretsParent().getSecretsEncryption()) && !StringUtils.isEmpty(parentCachedPassword)) {
			encryptProperties(parentCachedPassword, testProjectProperties);
		}
		//Save properties to TestProject Secrets file
		if (!saveSecureData((IHasSecureStoreLocation)hasSecretsEncryption.getSecretsParent(), testProjectProperties)) {
			return UNABLE_TO_SAVE_SECRETS_FILE_TO_DISK;
		}
		//Delete existing encrypted file.
		try {
			Files.deleteIfExists(Paths.get(((IHasSecureStoreLocation)hasSecretsEncryption).getSecureStoreUrl().toURI()));
		} catch (IOException | URISyntaxException e) {
			logger.log(Level.SEVERE, UNABLE_TO_DELETE_ENCRYPTED_SECRETS_FILE, e);
			return UNABLE_TO_DELETE_ENCRYPTED_SECRETS_FILE;
		}
		//All good and set the encryption type to none
		hasSecretsEncryption.setSecretsEncryption(SecretsEncryption.NULL);
		return null;
	}

	/**
	 * An empty or unreadable file writes nothing and leaves the encryption mode unchanged;
	 * otherwise the mode is set to NULL before the plain values are saved.
	 */
	private static String unencryptTestProjectSecretsFile(IHasSecretsEncryption hasSecretsEncryption, String secretsPassword, Properties properties) {
		if (!CollectionSupport.isNullOrEmpty(properties)) {
			hasSecretsEncryption.setSecretsEncryption(SecretsEncryption.NULL);
			Properties decryptedProperties = decryptProperties(secretsPassword, properties);
			boolean success = saveSecureData((IHasSecureStoreLocation)hasSecretsEncryption, decryptedProperties);
			if (!success) {
				return UNABLE_TO_SAVE_SECRETS_FILE_TO_DISK;
			}
		}
		return null;
	}

	/**
	 * Values are decrypted only when the check entry is present. The entry is removed from the
	 * Properties passed in, and the result is a new Properties. Without the entry the same object
	 * is returned untouched, with values still wrapped.
	 */
	private static Properties decryptProperties(String secretsPassword, Properties properties) {
		if (properties.containsKey(ENCRYPTOR_CHECK)) {
			properties.remove(ENCRYPTOR_CHECK);
			Properties decryptedProperties = new Properties();
			Enumeration<String> propertyNames = (Enumeration<String>)properties.propertyNames();
			while (propertyNames.hasMoreElements()) {
				String key = propertyNames.nextElement();
				String value = properties.getProperty(key);
				decryptedProperties.put(key, decryptValue(secretsPassword, value));
			}
			return decryptedProperties;
		} else {
			return properties;
		}
	}

	/**
	 * Passes the value through unchanged when the password is empty or the value has neither
	 * wrapper; a wrong password makes the jasypt decrypt throw.
	 */
	private static String decryptValue(String secretsPassword, String value) {
		if (!StringUtils.isEmpty(secretsPassword) && isEncryptedAES256Value(value)) {
			return decryptValueAES256(secretsPassword, value);
		} else if (!StringUtils.isEmpty(secretsPassword) && isEncryptedStandardPBEValue(value)) {
			return decryptValuePBEStandard(secretsPassword, value);
		} else {
			return value;
		}
	}

	/**
	 * Discards secret values and keeps only their keys. An environment store copies its keys with
	 * empty values into the parent and deletes its own file. A store without a parent is set to
	 * NULL mode, loses its check entry, and has every value blanked before saving. Returns null on
	 * success or a save or delete message.
	 */
	public static String resetSecretsEncryption(IHasSecretsEncryption hasSecretsEncryption) {
		Properties properties = loadSecureData((IHasSecureStoreLocation)hasSecretsEncryption);
		if (hasSecretsEncryption.getSecretsParent() != null) {
			Properties testProjectProperties = loadSecureData((IHasSecureStoreLocation)hasSecretsEncryption.getSecretsParent());
			return copyEnvPropertiesToProject(hasSecretsEncryption, properties, testProjectProperties, Boolean.TRUE);
		} else {
			hasSecretsEncryption.setSecretsEncryption(SecretsEncryption.NULL);
			if (!CollectionSupport.isNullOrEmpty(properties)) {
				properties.remove(ENCRYPTOR_CHECK);
				properties.entrySet().forEach(e -> {
					properties.put(e.getKey(), "");
				});
				if (!saveSecureData((IHasSecureStoreLocation)hasSecretsEncryption, properties)) {
					return UNABLE_TO_SAVE_SECRETS_FILE_TO_DISK;
				}
			}
		}
		return null;
	}

	public static boolean removeSecurePropertyForNode(IHasSecretsEncryption hasSecretsEncryption, String nodeId) {
		// An unencrypted environment keeps its node secrets in the parent's file, so removal is
		// done there.
		if (hasSecretsEncryption.getSecretsParent() != null && SecretsEncryption.NULL.equals(hasSecretsEncryption.getSecretsEncryption())) {
			hasSecretsEncryption = hasSecretsEncryption.getSecretsParent();
		}
		// loadSecureData returns plain values when a cached password exists, so they are
		// re-encrypted below before saving.
		Properties properties = loadSecureData((IHasSecureStoreLocation)hasSecretsEncryption);
		Enumeration<String> propertyNames = (Enumeration<String>)properties.propertyNames();
		while (propertyNames.hasMoreElements()) {
			String key = propertyNames.nextElement();
			if (key.startsWith(nodeId + ".")) {
				properties.remove(key);
			}
		}
		if (SecretsEncryption.JASYPT.equals(hasSecretsEncryption.getSecretsEncryption())) {
			setEncryptedProperties((IHasSecureStoreLocation)hasSecretsEncryption, properties);
		}
		return saveSecureData((IHasSecureStoreLocation)hasSecretsEncryption, properties);
	}

	/**
	 * Writes the whole Properties, replacing the file's former contents; write errors are logged
	 * and reported as false.
	 */
	private static boolean saveSecureData(IHasSecureStoreLocation secureStoreLocationProvider, Properties data) {
		synchronized (secureStorageMutex) {
			try (FileWriter writer = new FileWriter(new File(secureStoreLocationProvider.getSecureStoreUrl().toURI()));) {
				data.store(writer, null);
				return true;
			} catch (IOException | URISyntaxException ex) {
				logger.log(Level.SEVERE, "Error when writing secrets file", ex);
				return false;
			}
		}
	}

	/**
	 * Replaces every secret of one node: all existing "nodeId." keys are dropped and the map's
	 * entries are written. For example, nodeId "n1" with map {user=a} leaves only "n1.user=a" for
	 * that node. Nothing is written for an empty nodeId, or for a JASYPT store without a cached
	 * password.
	 */
	public static void setSecureProperties(IHasSecureStoreLocation secureStoreLocationProvider, String storageClass, String nodeId, Map<String, String> secureProperties) {
		if (StringUtils.isEmpty(nodeId)) {
			return;
		}
		if (secureStoreLocationProvider instanceof IHasSecretsEncryption && SecretsEncryption.JASYPT.equals(((IHasSecretsEncryption)secureStoreLocationProvider).getSecretsEncryption()) && StringUtils.isEmpty(((IHasSecretsEncryption)secureStoreLocationProvider).getCachedSecretsPassword())) {
			return;
		}
		String cachedPassword = secureStoreLocationProvider instanceof IHasSecretsEncryption ? ((IHasSecretsEncryption)secureStoreLocationProvider).getCachedSecretsPassword() : null;
		Properties existingProperties = loadSecureData(secureStoreLocationProvider);
		Properties properties = new Properties();
		for (Iterator iterator = existingProperties.keySet().iterator(); iterator.hasNext();) {
			String key = (String)iterator.next();
			if (!key.startsWith(nodeId + ".")) {
				properties.put(key, existingProperties.get(key));
			}
		}
		for (Map.Entry<String, String> entry : secureProperties.entrySet()) {
			String secretsKey = nodeId + "." + entry.getKey();
			properties.put(secretsKey, entry.getValue());
		}
		// In JASYPT mode the merged set, which loadSecureData decrypted, is encrypted again with
		// the cached password before saving.
		if ((secureStoreLocationProvider instanceof IHasSecretsEncryption) && SecretsEncryption.JASYPT.equals(((IHasSecretsEncryption)secureStoreLocationProvider).getSecretsEncryption())) {
			encryptSecretProperties((IHasSecretsEncryption)secureStoreLocationProvider, cachedPassword, properties);
		} else {
			saveSecureData(secureStoreLocationProvider, properties);
		}
	}

	/**
	 * The provider must also implement IHasSecretsEncryption because of the cast. Without a cached
	 * password the properties are left in plain text.
	 */
	private static void setEncryptedProperties(IHasSecureStoreLocation secureStoreLocationProvider, Properties properties) {
		String secretsPassword = ((IHasSecretsEncryption)secureStoreLocationProvider).getCachedSecretsPassword();
		if (StringUtils.isEmpty(secretsPassword)) {
			return;
		}
		encryptProperties(secretsPassword, properties);
	}

	/**
	 * Fills the map from environment variables, with no record of the variable names that were
	 * used.
	 */
	public static Map<String, String> enhanceSecureProperties(Map<String, String> securePropertiesMap, String connectionClass, String environmentName, String connectionName, String... propertyNames) {
		return enhanceSecureProperties(securePropertiesMap, new HashMap<String, String>(), connectionClass, environmentName, connectionName, propertyNames);
	}

	/**
	 * As above; legacyPropertyDetails gets, for each property found, the name of the environment variable it came from.
	 */
	public static Map<String, String> enhanceSecureProperties(Map<String, String> securePropertiesMap, Map<String, String> legacyPropertyDetails, String connectionClass, String environmentName, String connectionName, String... propertyNames) {
		// For class "ConnectionUrls", connection "Org1" and property "password", the first name
		// tried is "PROVAR_ConnectionUrls_Org1_password".
		String propertyPrefix = PROVAR + PROPERTY_SEPARATOR + connectionClass;
		String propertySuffix = PROPERTY_SEPARATOR + connectionName;
		setSecureProperties(securePropertiesMap, legacyPropertyDetails, propertyPrefix, propertySuffix, propertyNames);
		// The environment-specific lookup, e.g. "PROVAR_ConnectionUrls_QA_Org1_password", runs
		// second, so its values overwrite the generic ones.
		if (!StringUtils.isEmpty(environmentName)) {
			propertySuffix = PROPERTY_SEPARATOR + environmentName + propertySuffix;
			setSecureProperties(securePropertiesMap, legacyPropertyDetails, propertyPrefix, propertySuffix, propertyNames);
		}
		return securePropertiesMap;
	}

	/**
	 * If the exact-case variable is unset, the prefix is upper-cased, e.g.
	 * "PROVAR_CONNECTIONURLS_Org1_password"; only the prefix changes case. Empty values are
	 * ignored, so an earlier value stays.
	 */
	private static void setSecureProperties(Map<String, String> secureProperties, Map<String, String> legacyPropertyDetails, String propertyPrefix, String propertySuffix, String[] propertyNames) {
		for (String property : propertyNames) {
			String name = propertyPrefix + propertySuffix + PROPERTY_SEPARATOR + property;
			if (System.getenv(name) == null) {
				name = propertyPrefix.toUpperCase() + propertySuffix + PROPERTY_SEPARATOR + property;
			}
			String value = System.getenv(name);
			if (!StringUtils.isEmpty(value)) {
				secureProperties.put(property, value);
				legacyPropertyDetails.put(property, name);
			}
		}
	}

	/**
	 * Encrypts only the named properties, using the given password or, if that is null or empty,
	 * the built-in default key. Empty values and values already starting with "ENC1(" are skipped.
	 * The check entry is added in plain text, and only if at least one value was encrypted.
	 */
	public static void encryptSelectiveProperties(Properties properties, String secretsPassword, String... propertiesToEncrypt) {
		if (properties == null || propertiesToEncrypt.length == 0) {
			return;
		}
		AES256TextEncryptor encryptor = new AES256TextEncryptor();
		encryptor.setPassword(StringSupport.firstNotNullOrEmpty(secretsPassword, getDefaultEncryptorPassKey()));
		boolean isEncrypted = false;
		for (String property : propertiesToEncrypt) {
			String propertyValue = properties.getProperty(property);
			if (!StringUtils.isEmpty(propertyValue) && !propertyValue.startsWith(JASYPT_256_ENCRYPTION_PROPERTY_PREFIX)) {
				isEncrypted = true;
				String encryptedValue = JASYPT_256_ENCRYPTION_PROPERTY_PREFIX + encryptor.encrypt(propertyValue) + JASYPT_256_ENCRYPTION_PROPERTY_SUFFIX;
				properties.put(property, encryptedValue);
			}
		}
		if (isEncrypted) {
			properties.put(ENCRYPTOR_CHECK, ENCRYPTION_CHECK_VALUE);
		}
		return;
	}

	/**
	 * Acts only when the check entry is present; it removes the entry and decrypts the named
	 * properties. It must get the same password, or the same empty password, as
	 * encryptSelectiveProperties so that the same key is chosen. Unwrapped values pass through
	 * unchanged.
	 */
	public static void decryptSelectiveProperties(Properties properties, String secretsPassword, String... propertiesToDecrypt) {
		if (properties == null || !properties.containsKey(ENCRYPTOR_CHECK) || propertiesToDecrypt.length == 0) {
			return;
		}
		properties.remove(ENCRYPTOR_CHECK);
		for (String property : propertiesToDecrypt) {
			String propertyValue = properties.getProperty(property);
			if (propertyValue != null) {
				properties.put(property, decryptValue(StringSupport.firstNotNullOrEmpty(secretsPassword, getDefaultEncryptorPassKey()), propertyValue));
			}
		}
		return;
	}

	/**
	 * Decodes the Base64 bytes of the constant and reads the result as UTF-8 text.
	 */
	private static String getDefaultEncryptorPassKey() {
		return new String(Base64.decodeBase64(ENCODED_ENCRYPTOR_PASSKEY), StandardCharsets.UTF_8);
	}
}
