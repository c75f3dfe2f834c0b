/*
 * Reads and writes a per-owner properties file of secret values, kept under keys of the form
 * nodeId.name, and switches that file between plain and encrypted form. When the owner's
 * encryption is JASYPT, values are written wrapped as ENC1(...) using Jasypt's AES-256 text
 * encryptor, while ENC(...) standard PBE values can still be read. An Encryptor.check marker entry
 * holding a known value in encrypted form lets a password be verified before any other value is
 * decrypted. An environment-level store that has a secrets parent moves its nodes' entries out of
 * the parent's file on encryption and back into it on decryption or reset. All state lives in the
 * objects passed in, mainly their cached password and encryption setting, which some methods set
 * before others read them.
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

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.util.text.AES256TextEncryptor;

/**
 * A set of helper methods to manage the secure storage of properties:
 * - properties are encrypted and saved when they're saved
 * - properties are decrypted when they are loaded
 */
public class SecureStorageSupport {
    /**
     * Returned by unencryptSecretsFile when no usable password is obtained, and used as the log
     * message when the attempt limit is exceeded.
     */
    private static final String WRONG_PASS = "Wrong Password.";
    public static final String CLASS_CONNECTION_URLS = "ConnectionUrls";
    public static final String TEST_VARIABLE_VALUES = "TestVariableValues";
    private static final String UNABLE_TO_DELETE_ENCRYPTED_SECRETS_FILE = "Unable to delete encrypted secrets file";
    private static final String UNABLE_TO_SAVE_SECRETS_FILE_TO_DISK = "Unable to save secrets file to disk.";
    /**
     * Key of the marker entry that encryptProperties adds before encrypting; decryptProperties
     * strips it again, and isValidSecretsEncryptionPassword accepts a password only if this entry
     * decrypts to ENCRYPTION_CHECK_VALUE.
     */
    private static final String ENCRYPTOR_CHECK = "Encryptor.check";
    private static final String ENCRYPTION_CHECK_VALUE = "Provar";
    //Jasypt
    private static final String JASYPT_ENCRYPTION_PROPERTY_PREFIX = "ENC(";
    /**
     * Wrapper for standard PBE values; this class only reads and decrypts these and never writes
     * them.
     */
    private static final String JASYPT_ENCRYPTION_PROPERTY_SURFIX = ")";

    // AES-256
    private static final String JASYPT_256_ENCRYPTION_PROPERTY_PREFIX = "ENC1(";
    /**
     * Wrapper for AES-256 values, the only form encryptProperties writes. "ENC1(x)" does not start
     * with "ENC(" because its fourth character is '1', so the two wrapper checks never both match.
     */
    private static final String JASYPT_256_ENCRYPTION_PROPERTY_SURFIX = ")";
    /**
     * Prefix and separator used to build environment variable names in enhanceSecureProperties.
     */
    private static final String PROVAR = "PROVAR";
    private static final String PROPERTY_SEPARATOR = "_";
    private static final Logger logger = Logger.getLogger(SecureStorageSupport.class.getName());

    /**
     * Throws so that even a reflective call cannot create an instance.
     */
    private SecureStorageSupport() {
        throw new IllegalStateException("Utility class with static methods, should not be instantiated");
    }

    /**
     * Gets all secure properties associated with nodeId.
     */
    public static Map<String, String> getSecureProperties(IHasSecureStoreLocation secureStoreLocationProvider, String storageClass, String nodeId) {
        // An empty or null nodeId yields an empty map without reading the file.
        if (StringSupport.isNullOrEmpty(nodeId)) {
            return new HashMap<>();
        }
        Map<String, String> resultMap = new HashMap<>();
        // The loaded set is already decrypted only when the provider uses JASYPT and the file
        // carries the marker entry; otherwise the values are returned as stored.
        Properties properties = loadSecureData(secureStoreLocationProvider);
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String cachedPassword = ((IHasSecretsEncryption) secureStoreLocationProvider).getCachedSecretsPassword();
            // The trailing dot in the match keeps node "a" from picking up keys of node "ab"; for
            // example, "n1.user" with nodeId "n1" is returned under "user".
            if (entry.getKey().toString().startsWith(nodeId + ".")) {
                String entryValue = entry.getValue().toString();
                // decryptValue returns plain values unchanged, and it decrypts values that
                // loadSecureData left wrapped when a cached password is present.
                resultMap.put(entry.getKey().toString().substring(nodeId.length() + 1), decryptValue(cachedPassword, entryValue));
            }
        }
        return resultMap;
    }

    /**
     * Reads the raw file and decrypts it only for a JASYPT owner, using the owner's cached
     * password; decryptProperties also drops the marker entry.
     */
    private static Properties loadSecureData(IHasSecureStoreLocation secureStoreLocationProvider) {
        Properties result = getSecretProperties(secureStoreLocationProvider);
        if (secureStoreLocationProvider instanceof IHasSecretsEncryption && SecretsEncryption.JASYPT.equals(((IHasSecretsEncryption) secureStoreLocationProvider).getSecretsEncryption())) {
            return decryptProperties(((IHasSecretsEncryption) secureStoreLocationProvider).getCachedSecretsPassword(), result);
        } else {
            return result;
        }
    }

    /**
     * Asks the password provider for a password until one passes the marker check, the owner's
     * encryption is NULL, or the provider's attempt count exceeds its limit. Whether the loop ends
     * after bad input depends on the provider changing that count when invalidateSecretsPassword
     * is called.
     */
    public static void loadSecureProperties(IRuntimeConfiguration runtimeConfiguration, IHasSecretsEncryption hasSecretsEncryption, SecretsEncryptionContext secretsEncryptionContext)
            throws InvalidSecretsPasswordException {
        ISecretsPasswordProvider provider = runtimeConfiguration.getSecretsPasswordProvider();
        String password = null;
        while (provider.getInvalidSecretsPasswordAttempts(hasSecretsEncryption) <= provider.getInvalidSecretsPasswordAttemptLimit(hasSecretsEncryption)) {
            // NULL is checked inside the loop so that an unencrypted owner leaves without
            // prompting.
            if (SecretsEncryption.NULL.equals(hasSecretsEncryption.getSecretsEncryption())) {
                break;
            }
            try {
                password = provider.getSecretsPassword(hasSecretsEncryption, secretsEncryptionContext, false);
                // An empty answer counts as invalid; the continue statement goes back to the
                // attempt-limit test.
                if (StringSupport.isNullOrEmpty(password)) {
                    provider.invalidateSecretsPassword(hasSecretsEncryption);
                    continue;
                }
                // The check reads the raw file, so this fails when the file or its marker entry is
                // missing.
                boolean validPassword = isValidSecretsEncryptionPassword(hasSecretsEncryption, password);
                if (!validPassword) {
                    provider.invalidateSecretsPassword(hasSecretsEncryption);
                    continue;
                }
                // Only a password that decrypts the marker is handed back to the provider as
                // valid.
                provider.validateSecretsPassword(hasSecretsEncryption, password);
                break;
            } catch (Exception ex) {
                // Any exception, including those from the provider, is rethrown as
                // InvalidSecretsPasswordException carrying only the original message.
                throw new InvalidSecretsPasswordException(ex.getMessage());
            }
        }
    }

    /**
     * Encrypt the secrets file - either for a test project or an Environment property file.
     * Which file is selected depends on whether the secrets file name changes once encryption is switched on.
     */
    public static boolean encryptSecretsFile(IHasSecretsEncryption hasSecretsEncryption, String secretsPassword) {
        // Only owners that also have a store location can be encrypted; others return false with
        // nothing changed.
        if (!(hasSecretsEncryption instanceof IHasSecureStoreLocation)) {
            return false;
        }
        String oldSecretsFileName = hasSecretsEncryption.getSecretsFileName();
        String newSecretsFileName = null;
        // JASYPT is set before the name is read again because the name getter may return a
        // different file once encryption is on. The same name means the test-project file is
        // encrypted in place. A different name means the environment gets its own file built from
        // entries taken out of the parent.
        hasSecretsEncryption.setSecretsEncryption(SecretsEncryption.JASYPT);
        newSecretsFileName = hasSecretsEncryption.getSecretsFileName();
        if (StringSupport.equals(oldSecretsFileName, newSecretsFileName)) {
            return encryptTestProjectSecretProperties(hasSecretsEncryption, secretsPassword);
        } else {
            return encryptEnvironmentSecretProperties(hasSecretsEncryption, secretsPassword);
        }
    }

    /**
     * Splits the parent's (test project's) secrets: entries of the environment's secure nodes move
     * to a newly encrypted environment file, and the rest stay in the parent's file.
     */
    private static boolean encryptEnvironmentSecretProperties(IHasSecretsEncryption hasSecretsEncryption, String secretsPassword) {
        // Needed only for values that loadSecureData left wrapped, for example when the parent's
        // file lacks the marker entry.
        String parentCachedPassword = getParentSecretsPassword(hasSecretsEncryption);
        List<String> secureNodeIds = hasSecretsEncryption.getSecureNodeIds();
        Properties testProjectProperties = loadSecureData((IHasSecureStoreLocation) hasSecretsEncryption.getSecretsParent());
        Properties envProperties = new Properties();
        Enumeration<String> propertyNames = (Enumeration<String>) testProjectProperties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String key = propertyNames.nextElement();
            for (String nodeId : CollectionSupport.safeIterable(secureNodeIds)) {
                // For nodeId "n1", the key "n1.pwd" moves to the environment set and is removed
                // from the parent set.
                if (key.startsWith(nodeId + ".")) {
                    String value = testProjectProperties.getProperty(key);
                    envProperties.put(key, decryptValue(parentCachedPassword, value));
                    testProjectProperties.remove(key);
                }
            }
        }
        // The remaining parent entries are re-encrypted with the parent's own cached password, but
        // only when the parent itself uses JASYPT.
        if (SecretsEncryption.JASYPT.equals(hasSecretsEncryption.getSecretsParent().getSecretsEncryption())) {
            setEncryptedProperties((IHasSecureStoreLocation) hasSecretsEncryption.getSecretsParent(), testProjectProperties);
        }
        // Both saves always run. The first also adds the marker and caches the new password on the
        // environment object. True is returned only if both saves succeed.
        boolean successEnvSecrets = encryptSecretProperties(hasSecretsEncryption, secretsPassword, envProperties);
        boolean successTestProjectSecrets = saveSecureData((IHasSecureStoreLocation) hasSecretsEncryption.getSecretsParent(), testProjectProperties);
        if (successEnvSecrets && successTestProjectSecrets) {
            return true;
        }
        return false;
    }

    /**
     * Returns the parent's cached password, or null when the owner, the parent or the password is
     * missing or empty.
     */
    private static String getParentSecretsPassword(IHasSecretsEncryption hasSecretsEncryption) {
        if (hasSecretsEncryption != null && hasSecretsEncryption.getSecretsParent() != null
                && !StringSupport.isNullOrEmpty(hasSecretsEncryption.getSecretsParent().getCachedSecretsPassword())) {
            return hasSecretsEncryption.getSecretsParent().getCachedSecretsPassword();
        } else {
            return null;
        }

    }

    private static boolean encryptTestProjectSecretProperties(IHasSecretsEncryption hasSecretsEncryption, String secretsPassword) {
        // JASYPT is already set by the caller, so a file with a marker is decrypted with the
        // cached password before re-encryption; a file without one is used as stored.
        Properties properties = loadSecureData((IHasSecureStoreLocation) hasSecretsEncryption);
        return encryptSecretProperties(hasSecretsEncryption, secretsPassword, properties);
    }

    /**
     * The new password is cached only after the file is written, so a failed save keeps the
     * previous cached password; null properties return false.
     */
    private static boolean encryptSecretProperties(IHasSecretsEncryption hasSecretsEncryption, String secretsPassword, Properties properties) {
        if (properties != null) {
            encryptProperties(secretsPassword, properties);
            if (saveSecureData((IHasSecureStoreLocation) hasSecretsEncryption, properties)) {
                hasSecretsEncryption.setCachedSecretsPassword(secretsPassword);
                return true;
            }
        }
        return false;
    }

    private static void encryptProperties(String secretsPassword, Properties properties) {
        // The marker is added before the names are enumerated, so it is encrypted with everything
        // else.
        properties.put(ENCRYPTOR_CHECK, ENCRYPTION_CHECK_VALUE);
        Enumeration<String> propertyNames = (Enumeration<String>) properties.propertyNames();
        AES256TextEncryptor encryptor = new AES256TextEncryptor();
        encryptor.setPassword(secretsPassword);
        while (propertyNames.hasMoreElements()) {
            String key = propertyNames.nextElement();
            String value = properties.getProperty(key);
            // Values already wrapped as ENC1( are left alone so that repeated calls do not wrap
            // them twice; for example, "abc" becomes "ENC1(" + ciphertext + ")".
            if (!value.startsWith(JASYPT_256_ENCRYPTION_PROPERTY_PREFIX)) {
                String encryptedValue = JASYPT_256_ENCRYPTION_PROPERTY_PREFIX + encryptor.encrypt(value)
                        + JASYPT_256_ENCRYPTION_PROPERTY_SURFIX;
                properties.put(key, encryptedValue);
            }
        }
    }

    /**
     * Change the encryption password for the secrets file by decrypting it with the current password
     * and encrypting it again with the new one.
     */
    public static String changeSecretsEncryptionPassword(IHasSecretsEncryption hasSecretsEncryption, ISecretsPasswordProvider secretsPasswordProvider, String newSecretsPassword) {
        // Decrypts with the current password obtained from the provider, then encrypts with the
        // new one. Returns null on success or an error message otherwise; owners without a store
        // location return null untouched.
        if (hasSecretsEncryption instanceof IHasSecureStoreLocation) {
            String result = unencryptSecretsFile(hasSecretsEncryption, secretsPasswordProvider);
            // A decryption error stops the process before re-encryption, so the file is not
            // re-encrypted from a failed state.
            if (!StringSupport.isNullOrEmpty(result)) {
                return result;
            }
            if (!encryptSecretsFile(hasSecretsEncryption, newSecretsPassword)) {
                return "Error in saving encrypted file.";
            }
        }
        return null;
    }

    /**
     * Uses the raw file rather than loadSecureData so the marker is still encrypted. A missing
     * file, an empty file or a missing marker gives false, and so does a wrapper that is neither
     * form.
     */
    public static boolean isValidSecretsEncryptionPassword(IHasSecretsEncryption hasSecretsEncryption, String secretsPassword) {
        if (hasSecretsEncryption instanceof IHasSecureStoreLocation) {
            Properties properties = getSecretProperties((IHasSecureStoreLocation) hasSecretsEncryption);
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
                    // A wrong password makes the decrypt fail with this exception, which is
                    // reported here as an invalid password.
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Read errors are logged and give an empty Properties, so a missing file looks the same as an
     * empty store to every caller.
     */
    private static Properties getSecretProperties(IHasSecureStoreLocation hasSecretsEncryption) {
        Properties properties = new Properties();
        try {
            // The store URL is turned into a URI and then a File, so it must be a file URL.
            try (FileReader reader = new FileReader(new File(hasSecretsEncryption.getSecureStoreUrl().toURI()))) {
                properties.load(reader);
            }
        } catch (IOException | URISyntaxException ex) {
            logger.log(Level.SEVERE, "Error in loading  secrets file.", ex);
        }
        return properties;
    }

    /**
     * Leading and trailing blanks are ignored, so " ENC1(abc) " counts as AES-256 encrypted; null
     * or empty gives false.
     */
    private static boolean isEncryptedAES256Value(String value) {
        if (StringSupport.isNullOrEmpty(value)) {
            return false;
        }
        String trimmedValue = value.trim();
        if (trimmedValue.startsWith(JASYPT_256_ENCRYPTION_PROPERTY_PREFIX)
                && trimmedValue.endsWith(JASYPT_256_ENCRYPTION_PROPERTY_SURFIX)) {
            return true;
        }
        return false;
    }

    /**
     * Same test as the AES-256 one, but for the ENC(...) wrapper.
     */
    private static boolean isEncryptedStandardPBEValue(String value) {
        if (StringSupport.isNullOrEmpty(value)) {
            return false;
        }
        String trimmedValue = value.trim();
        if (trimmedValue.startsWith(JASYPT_ENCRYPTION_PROPERTY_PREFIX)
                && trimmedValue.endsWith(JASYPT_ENCRYPTION_PROPERTY_SURFIX)) {
            return true;
        }
        return false;
    }

    /**
     * Decrypts the marker with the standard PBE encryptor and compares it with the check value; a
     * decryption failure propagates to the caller.
     */
    private static boolean isValidSecretsEncryptionStandardPBE(String secretsPassword, String encryptionCheckProperty) {
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword(secretsPassword);
        String encryptionCheckPropertyValue = getEncryptedInnerValue(encryptionCheckProperty, JASYPT_ENCRYPTION_PROPERTY_PREFIX, JASYPT_ENCRYPTION_PROPERTY_SURFIX);
        return encryptor.decrypt(encryptionCheckPropertyValue).equals(ENCRYPTION_CHECK_VALUE);
    }

    /**
     * AES-256 counterpart of the standard PBE marker check, with the same failure behaviour.
     */
    private static boolean isValidSecretsEncryptionAES256(String secretsPassword, String encryptionCheckProperty) {
        AES256TextEncryptor encryptor = new AES256TextEncryptor();
        encryptor.setPassword(secretsPassword);
        String encryptionCheckPropertyValue = getEncryptedInnerValue(encryptionCheckProperty, JASYPT_256_ENCRYPTION_PROPERTY_PREFIX, JASYPT_256_ENCRYPTION_PROPERTY_SURFIX);
        return encryptor.decrypt(encryptionCheckPropertyValue).equals(ENCRYPTION_CHECK_VALUE);
    }

    /**
     * Strips the ENC(...) wrapper and decrypts the inside with the standard PBE encryptor.
     */
    private static String decryptValuePBEStandard(String secretsPassword, String encryptedValue) {
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword(secretsPassword);
        String encryptionCheckPropertyValue = getEncryptedInnerValue(encryptedValue, JASYPT_ENCRYPTION_PROPERTY_PREFIX, JASYPT_ENCRYPTION_PROPERTY_SURFIX);
        return encryptor.decrypt(encryptionCheckPropertyValue);
    }

    /**
     * Strips the ENC1(...) wrapper and decrypts the inside with the AES-256 encryptor.
     */
    private static String decryptValueAES256(String secretsPassword, String encryptedValue) {
        AES256TextEncryptor encryptor = new AES256TextEncryptor();
        encryptor.setPassword(secretsPassword);
        String encryptionCheckPropertyValue = getEncryptedInnerValue(encryptedValue, JASYPT_256_ENCRYPTION_PROPERTY_PREFIX, JASYPT_256_ENCRYPTION_PROPERTY_SURFIX);
        return encryptor.decrypt(encryptionCheckPropertyValue);
    }

    /**
     * Cuts by length only: "ENC1(xyz)" loses 5 leading characters and 1 trailing one, giving
     * "xyz". Callers check the wrapper first.
     */
    private static String getEncryptedInnerValue(String value, String encryptedValuePrefix, String encryptedValueSuffix) {
        return value.substring(encryptedValuePrefix.length(), value.length() - encryptedValueSuffix.length());
    }

    /**
     * Decrypt the secrets file - either for a test project or an Environment property file.
     * Which file is selected depends on the presence/absence of a secrets parent.
     */
    public static String unencryptSecretsFile(IHasSecretsEncryption hasSecretsEncryption, ISecretsPasswordProvider secretsPasswordProvider) {
        // Stays null if the provider reports too many attempts or a cancelled entry; both cases
        // are logged and end in WRONG_PASS below.
        String secretsPassword = null;
        try {
            secretsPassword = secretsPasswordProvider.getSecretsPassword(hasSecretsEncryption, SecretsEncryptionContext.DEFAULT, true);
        } catch (InvalidSecretsPasswordLimitExceededException ex) {
            logger.log(Level.SEVERE, WRONG_PASS, ex);
        } catch (SecretsPasswordEntryCancelledException ex) {
            logger.log(Level.SEVERE, null, ex);
        }

        // The raw, still-encrypted file is read here and passed on to the branch that decrypts it.
        Properties secretProperties = getSecretProperties((IHasSecureStoreLocation) hasSecretsEncryption);
        if (StringSupport.isNullOrEmpty(secretsPassword) || !isValidSecretsEncryptionPassword(hasSecretsEncryption, secretsPassword)) {
            return WRONG_PASS;
        }

        // A secrets parent marks an environment store, whose entries go back into the parent's
        // file; otherwise the test-project file is decrypted in place.
        if (hasSecretsEncryption.getSecretsParent() != null) {
            return unencryptEnvironmentSecretsFile(hasSecretsEncryption, secretsPassword, secretProperties);
        } else {
            return unencryptTestProjectSecretsFile(hasSecretsEncryption, secretsPassword, secretProperties);
        }
    }

    /**
     * Decrypts the environment file, loads the parent's file, which is decrypted if the parent
     * uses JASYPT, and merges the two through copyEnvPropertiesToProject.
     */
    private static String unencryptEnvironmentSecretsFile(IHasSecretsEncryption hasSecretsEncryption, String secretsPassword, Properties secretProperties) {
        Properties environmentProperties = decryptProperties(secretsPassword, secretProperties);
        Properties testProjectProperties = loadSecureData((IHasSecureStoreLocation) hasSecretsEncryption.getSecretsParent());
        return copyEnvPropertiesToProject(hasSecretsEncryption, environmentProperties, testProjectProperties, Boolean.FALSE);
    }

    /**
     * Copies properties from the Environment Properties to the Test Project Properties
     */
    private static String copyEnvPropertiesToProject(IHasSecretsEncryption hasSecretsEncryption,
                                                     Properties environmentProperties,
                                                     Properties testProjectProperties,
                                                     boolean clearValue) {
        // Environment entries overwrite parent entries with the same key. With clearValue true
        // only the keys are kept, with empty values, which is how resetSecretsEncryption discards
        // secrets it cannot decrypt.
        String parentCachedPassword = getParentSecretsPassword(hasSecretsEncryption);
        environmentProperties.entrySet().forEach(entry -> {
            testProjectProperties.put(entry.getKey(), clearValue ? "" : entry.getValue());
        });
        if (SecretsEncryption.JASYPT.equals(hasSecretsEncryption.getSecretsParent().getSecretsEncryption())
                && !StringSupport.isNullOrEmpty(parentCachedPassword)) {
            // re-encrypt the Test Project secrets file
            encryptProperties(parentCachedPassword, testProjectProperties);
        }
        // The parent is saved before the environment file is deleted. If the save fails, the
        // environment file is left untouched.
        if (!saveSecureData((IHasSecureStoreLocation) hasSecretsEncryption.getSecretsParent(), testProjectProperties)) {
            return UNABLE_TO_SAVE_SECRETS_FILE_TO_DISK;
        }
        try {
            // deleteIfExists means an already-missing environment file is not an error.
            Files.deleteIfExists(Paths.get(((IHasSecureStoreLocation) hasSecretsEncryption).getSecureStoreUrl().toURI()));
        } catch (IOException | URISyntaxException ex) {
            logger.log(Level.SEVERE, UNABLE_TO_DELETE_ENCRYPTED_SECRETS_FILE, ex);
            return UNABLE_TO_DELETE_ENCRYPTED_SECRETS_FILE;
        }
        // Encryption is switched to NULL only after both the save and the delete succeed, so any
        // error return leaves the previous setting in place.
        hasSecretsEncryption.setSecretsEncryption(SecretsEncryption.NULL);
        return null;
    }

    private static String unencryptTestProjectSecretsFile(IHasSecretsEncryption hasSecretsEncryption,
                                                          String secretsPassword, Properties properties) {
        // An empty or unreadable file returns null without changing the encryption setting.
        if (!CollectionSupport.isNullOrEmpty(properties)) {
            // NULL is set before decryption and saving, so the setting is already off when the
            // save runs.
            hasSecretsEncryption.setSecretsEncryption(SecretsEncryption.NULL);
            Properties decryptedProperties = decryptProperties(secretsPassword, properties);
            boolean success = saveSecureData((IHasSecureStoreLocation) hasSecretsEncryption, decryptedProperties);
            if (!success) {
                return UNABLE_TO_SAVE_SECRETS_FILE_TO_DISK;
            }
        }

        return null;
    }

    /**
     * Acts only when the marker is present. It removes the marker from the passed-in object and
     * returns a new set with every value decrypted. Without the marker, the same object comes back
     * with its values as stored.
     */
    private static Properties decryptProperties(String secretsPassword, Properties properties) {
        if (properties.containsKey(ENCRYPTOR_CHECK)) {
            properties.remove(ENCRYPTOR_CHECK);
            Properties decryptedProperties = new Properties();
            Enumeration<String> propertyNames = (Enumeration<String>) properties.propertyNames();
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
     * With an empty password, or a value in neither wrapper, the value is returned unchanged.
     */
    private static String decryptValue(String secretsPassword, String value) {
        if (!StringSupport.isNullOrEmpty(secretsPassword) && isEncryptedAES256Value(value)) {
            return decryptValueAES256(secretsPassword, value);
        } else if (!StringSupport.isNullOrEmpty(secretsPassword) && isEncryptedStandardPBEValue(value)) {
            return decryptValuePBEStandard(secretsPassword, value);
        }
        return value;
    }

    /**
     * Turns encryption off without a password by discarding the secret values. An environment
     * store's keys move into the parent's file with empty values, and the environment file is
     * deleted. A test-project store keeps its keys with blank values and drops the marker.
     */
    public static String resetSecretsEncryption(IHasSecretsEncryption hasSecretsEncryption) {
        Properties properties = loadSecureData((IHasSecureStoreLocation) hasSecretsEncryption);
        if (hasSecretsEncryption.getSecretsParent() != null) {
            Properties testProjectProperties = loadSecureData((IHasSecureStoreLocation) hasSecretsEncryption
                    .getSecretsParent());
            return copyEnvPropertiesToProject(hasSecretsEncryption, properties, testProjectProperties, Boolean.TRUE);

        } else {
            // Set before saving, and also when there is nothing to save.
            hasSecretsEncryption.setSecretsEncryption(SecretsEncryption.NULL);
            if (!CollectionSupport.isNullOrEmpty(properties)) {
                properties.remove(ENCRYPTOR_CHECK);
                properties.entrySet().forEach(e -> {
                    properties.put(e.getKey(), "");
                });
                if (!saveSecureData((IHasSecureStoreLocation) hasSecretsEncryption, properties)) {
                    return UNABLE_TO_SAVE_SECRETS_FILE_TO_DISK;
                }
            }
        }
        return null;
    }

    /**
     * An environment store whose encryption is NULL has had its entries moved into the parent, so
     * removal is done in the parent's file instead.
     */
    public static boolean removeSecurePropertyForNode(IHasSecretsEncryption hasSecretsEncryption, String nodeId) {
        if (hasSecretsEncryption.getSecretsParent() != null && SecretsEncryption.NULL.equals(hasSecretsEncryption.getSecretsEncryption())) {
            hasSecretsEncryption = hasSecretsEncryption.getSecretsParent();
        }
        Properties properties = loadSecureData((IHasSecureStoreLocation) hasSecretsEncryption);
        Enumeration<String> propertyNames = (Enumeration<String>) properties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String key = propertyNames.nextElement();
            // Only keys under "nodeId." are removed; other nodes' entries are kept.
            if (key.startsWith(nodeId + ".")) {
                properties.remove(key);
            }
        }
        // The remaining values are re-encrypted with the store's own cached password before
        // saving; the save result is what the method returns.
        if (SecretsEncryption.JASYPT.equals(hasSecretsEncryption.getSecretsEncryption())) {
            setEncryptedProperties((IHasSecureStoreLocation) hasSecretsEncryption, properties);
        }
        return saveSecureData((IHasSecureStoreLocation) hasSecretsEncryption, properties);

    }

    /**
     * Save data to a secure store
     */
    private static boolean saveSecureData(IHasSecureStoreLocation secureStoreLocationProvider, Properties data) {
        // Overwrites the whole file. With a null comment, Properties.store writes only its
        // timestamp line before the entries; failures are logged and give false.
        try {
            try (FileWriter writer = new FileWriter(new File(secureStoreLocationProvider.getSecureStoreUrl().toURI()))) {
                data.store(writer, null);
            }
            return true;
        } catch (IOException | URISyntaxException ex) {
            logger.log(Level.SEVERE, "Error when writing secrets file", ex);
            return false;
        }
    }

    /**
     * Sets all secure properties beginning with nodeId. The implementation is expected to maintain strict
     * equivalence between the property keys and properties passed in.
     * eg. if existing props 'p1' and 'p2' are stored and only 'p1' is passed in as part of the secureProperties map,
     * 'p2'
     * is deleted.
     */
    public static void setSecureProperties(IHasSecureStoreLocation secureStoreLocationProvider, String storageClass, String nodeId, Map<String, String> secureProperties) {
        // A null or empty nodeId is ignored with nothing written.
        if (StringSupport.isNullOrEmpty(nodeId)) {
            return;
        }
        // if it is in Secrets then it must have a password
        if (secureStoreLocationProvider instanceof IHasSecretsEncryption
                && SecretsEncryption.JASYPT.equals(((IHasSecretsEncryption) secureStoreLocationProvider).getSecretsEncryption())
                && StringSupport.isNullOrEmpty(((IHasSecretsEncryption) secureStoreLocationProvider)
                .getCachedSecretsPassword())) {
            // Here the node's values are neither saved nor cleared.
            return;
        }
        String cachedPassword = ((IHasSecretsEncryption) secureStoreLocationProvider).getCachedSecretsPassword();
        // The loaded values are decrypted, so every other node's entries are carried over in plain
        // form and encrypted again together at the end.
        Properties existingProperties = loadSecureData(secureStoreLocationProvider);
        Properties properties = new Properties();
        for (Iterator iterator = existingProperties.keySet().iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            if (!key.startsWith(nodeId + ".")) {
                properties.put(key, existingProperties.get(key));
            }
        }
        for (Map.Entry<String, String> entry : secureProperties.entrySet()) {
            String secretsKey = nodeId + "." + entry.getKey();
            // For nodeId "n1", the map entry "user" is stored under "n1.user".
            properties.put(secretsKey, entry.getValue());
        }
        if (secureStoreLocationProvider instanceof IHasSecretsEncryption && SecretsEncryption.JASYPT.equals(((IHasSecretsEncryption) secureStoreLocationProvider).getSecretsEncryption())) {
            // Re-encrypts the whole set, adds the marker and caches the password again; the save
            // results in both branches are ignored.
            encryptSecretProperties((IHasSecretsEncryption) secureStoreLocationProvider, cachedPassword, properties);
        } else {
            saveSecureData(secureStoreLocationProvider, properties);
        }
    }

    /**
     * Encrypts in place with the store's own cached password, and returns leaving the properties
     * unencrypted when there is none.
     */
    private static void setEncryptedProperties(IHasSecureStoreLocation secureStoreLocationProvider, Properties properties) {
        String secretsPassword = ((IHasSecretsEncryption) secureStoreLocationProvider).getCachedSecretsPassword();
        if (StringSupport.isNullOrEmpty(secretsPassword)) {
            return;
        }
        encryptProperties(secretsPassword, properties);
    }

    /**
     * Adds the values found in environment variables to the given map of secure properties
     */
    public static Map<String, String> enhanceSecureProperties(Map<String, String> securePropertiesMap,
                                                              String connectionClass,
                                                              String environmentName,
                                                              String connectionName,
                                                              String... propertyNames) {
        // Two passes are made, and the environment-specific one runs second so its values
        // overwrite the generic ones. For class "Db", environment "qa", connection "main" and
        // property "password", the first pass reads the prefix constant followed by
        // "_Db_main_password" and the second the prefix followed by "_Db_qa_main_password". The
        // map passed in is changed and returned.
        String propertyPrefix = PROVAR + PROPERTY_SEPARATOR + connectionClass;
        String propertySuffix = PROPERTY_SEPARATOR + connectionName;
        setSecureProperties(securePropertiesMap, propertyPrefix, propertySuffix, propertyNames);
        if (!StringSupport.isNullOrEmpty(environmentName)) {
            propertySuffix = PROPERTY_SEPARATOR + environmentName + propertySuffix;
            setSecureProperties(securePropertiesMap, propertyPrefix, propertySuffix, propertyNames);
        }

        return securePropertiesMap;
    }

    private static void setSecureProperties(Map<String, String> secureProperties, String propertyPrefix,
                                            String propertySuffix, String[] propertyNames) {
        // Only the prefix is upper-cased in the second lookup, so "..._Db" becomes "..._DB" while
        // the suffix and property name keep their case.
        for (String property : propertyNames) {
            // consult environment variables in order
            // PROVAR_connectionClass[_environmentName]_connectionName_propertyName,
            // then the same name with the prefix upper-cased
            String value = StringSupport.firstNotNull(
                    System.getenv(propertyPrefix + propertySuffix + PROPERTY_SEPARATOR + property),
                    System.getenv(propertyPrefix.toUpperCase() + propertySuffix + PROPERTY_SEPARATOR + property));
            // An unset or empty variable leaves any existing map entry in place instead of erasing
            // it.
            if (!StringSupport.isNullOrEmpty(value)) {
                secureProperties.put(property, value);
            }
        }
    }
}
