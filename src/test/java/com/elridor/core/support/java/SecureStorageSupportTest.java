/*
 * Stores a secure property for a connection through SecureStorageSupport in a .secrets file kept
 * by a small in-test holder, then encrypts that file with a password. The checks confirm that the
 * plain value is gone from disk yet comes back when the holder's cached password is right. The
 * holder supplies the file location, the encryption state and the cached password that the support
 * methods read and update. A wrong password fails the validity check and makes decryption throw. A
 * separate test checks that CollectionSupport.safeIterable treats a null array as empty.
 */
package com.elridor.core.support.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elridor.core.model.base.api.IHasSecretsEncryption;
import com.elridor.core.model.base.api.IHasSecureStoreLocation;
import com.elridor.core.model.base.api.SecretsEncryption;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecureStorageSupportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SecretsHolder holder;

	@Before
	public void storeAndEncryptSecret() throws Exception {
		// Each test gets its own empty secrets file from the temporary folder, so no earlier
		// encryption state carries over.
		holder = new SecretsHolder(folder.newFile(".secrets"));
		SecureStorageSupport.setSecureProperties(holder, SecureStorageSupport.CLASS_CONNECTION_URLS, "conn1",
				Collections.singletonMap("password", "s3cret"));
		// Encryption must report success here, because both tests below start from an already
		// encrypted file.
		assertTrue(SecureStorageSupport.encryptSecretsFile(holder, "right-password"));
	}

	@Test
	public void secretIsEncryptedOnDiskAndDecryptedWithThePassword() throws Exception {
		// Read as ISO-8859-1, which maps every byte to one character, so the text search works on
		// any bytes in the file.
		String fileText = new String(Files.readAllBytes(holder.file.toPath()), StandardCharsets.ISO_8859_1);
		assertFalse(fileText.contains("s3cret"));
		// The key, node id and property name, stays readable, while its value is in the encrypted
		// form matched here.
		assertTrue(fileText.contains("conn1.password=ENC1("));

		assertTrue(SecureStorageSupport.isValidSecretsEncryptionPassword(holder, "right-password"));
		// getSecureProperties decrypts with the holder's cached password, so that password is set
		// before the read.
		holder.setCachedSecretsPassword("right-password");
		assertEquals("s3cret", SecureStorageSupport.getSecureProperties(holder, SecureStorageSupport.CLASS_CONNECTION_URLS, "conn1").get("password"));
	}

	@Test
	public void wrongPasswordIsRefused() {
		assertFalse(SecureStorageSupport.isValidSecretsEncryptionPassword(holder, "wrong-password"));
		holder.setCachedSecretsPassword("wrong-password");
		try {
			// With a wrong cached password the read throws jasypt's
			// EncryptionOperationNotPossibleException instead of returning a value.
			SecureStorageSupport.getSecureProperties(holder, SecureStorageSupport.CLASS_CONNECTION_URLS, "conn1");
			fail("secrets decrypted with a wrong password");
		} catch (EncryptionOperationNotPossibleException expected) {
			// refused
		}
	}

	/** A test project's secrets: one .secrets file, no parent. */
	private static class SecretsHolder implements IHasSecretsEncryption, IHasSecureStoreLocation {
		/**
		 * The secrets file: its URL is the secure store location and its name is the secrets file
		 * name.
		 */
		private final File file;
		/**
		 * Starts as SecretsEncryption.NULL until the support code sets another state through
		 * setSecretsEncryption.
		 */
		private SecretsEncryption secretsEncryption = SecretsEncryption.NULL;
		private String cachedSecretsPassword;
		/**
		 * Failed password attempts, read and written only through the interface getter and setter.
		 */
		private int invalidSecretsPasswordAttempts;

		SecretsHolder(File file) {
			this.file = file;
		}

		@Override
		public URL getSecureStoreUrl() {
			try {
				return file.toURI().toURL();
			} catch (MalformedURLException e) {
				// The checked MalformedURLException is rethrown as an IllegalStateException, so
				// callers of getSecureStoreUrl handle nothing.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public SecretsEncryption getSecretsEncryption() {
			return secretsEncryption;
		}

		@Override
		public void setSecretsEncryption(SecretsEncryption secretsEncryption) {
			this.secretsEncryption = secretsEncryption;
		}

		@Override
		public int getInvalidSecretsPasswordAttempts() {
			return invalidSecretsPasswordAttempts;
		}

		@Override
		public void setInvalidSecretsPasswordAttempts(int attemptCount) {
			this.invalidSecretsPasswordAttempts = attemptCount;
		}

		@Override
		public String getSecretsFileName() {
			return file.getName();
		}

		@Override
		public void setCachedSecretsPassword(String secretsPassword) {
			this.cachedSecretsPassword = secretsPassword;
		}

		@Override
		public String getCachedSecretsPassword() {
			return cachedSecretsPassword;
		}

		@Override
		public List<String> getSecureNodeIds() {
			// No secure node ids and no parent, so this holder is the only source of secrets.
			return Collections.emptyList();
		}

		@Override
		public IHasSecretsEncryption getSecretsParent() {
			return null;
		}
	}

	@Test
	public void safeIterableOfANullStringArrayIteratesNothing() {
		String[] noNames = null;
		int count = 0;
		// The body would throw on a null element and adds to count for each one, so a count of 0
		// shows it never ran.
		for (String name : CollectionSupport.safeIterable(noNames)) {
			count += name.length() + 1;
		}
		assertEquals(0, count);
	}
}
