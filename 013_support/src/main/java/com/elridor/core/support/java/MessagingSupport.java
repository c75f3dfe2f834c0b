/*
 * Supplies per-thread network credentials to java.net's default Authenticator.
 * setNetworkCredentials stores the values for the calling thread and installs the one shared
 * TestAuthenticator as the JVM-wide default. When a connection asks for a password, that
 * authenticator reads the asking thread's credentials. clearNetworkCredentials removes only the
 * calling thread's entry.
 */
package com.elridor.core.support.java;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class MessagingSupport
{
	static class Credentials
	{
		public String userId;
		public String password;
		public String domain;

		public Credentials(String userId, String password, String domain)
		{
			this.userId = userId;
			this.password = password;
			this.domain = domain;
		}
	}

	static class TestAuthenticator extends Authenticator
	{
		@Override
		protected PasswordAuthentication getPasswordAuthentication()
		{
			Credentials credentials = credentialsThreadLocal.get();
			// A thread with no stored credentials supplies none to the request.
			if (credentials == null)
				return null;

			String userId;
			if (!StringSupport.isNullOrEmpty(credentials.domain))
			{
				userId = credentials.domain + '\\' + credentials.userId;
			}
			else
			{
				userId = credentials.userId;
			}

			char[] password = credentials.password == null ?
				null :
				credentials.password.toCharArray();

			return new PasswordAuthentication(userId, password);
		}
	}

	private static ThreadLocal<Credentials> credentialsThreadLocal = new ThreadLocal<>();

	private static Authenticator authenticator = new TestAuthenticator();

	public static void setNetworkCredentials(
		String userId,
		String password,
		String domain)
	{
		credentialsThreadLocal.set(new Credentials(userId, password, domain));
		Authenticator.setDefault(authenticator);
	}

	public static void clearNetworkCredentials()
	{
		credentialsThreadLocal.remove();
		Authenticator.setDefault(authenticator);
	}
}
