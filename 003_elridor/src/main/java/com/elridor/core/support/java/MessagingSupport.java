package com.elridor.core.support.java;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.apache.commons.lang3.StringUtils;

public class MessagingSupport {
	
	static class Credentials {
		public Credentials(String userId, String password, String domain) {
			this.userId = userId;
			this.password = password;
			this.domain = domain;
		}
		public String userId;
		public String password;
		public String domain;
	}
	
	/**
	 * Credentials are read per thread, so threads sharing the one default Authenticator each
	 * answer with their own.
	 */
	static class TestAuthenticator extends Authenticator {
		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			Credentials credentials = credentialsThreadLocal.get();
			if(credentials == null) {
				return null;
			}
			String userId;
			if(!StringUtils.isEmpty(credentials.domain)) {
				userId = credentials.domain + '\\' + credentials.userId;
			}
			else {
				userId = credentials.userId;
			}
			char[] password = credentials.password == null ? null : credentials.password.toCharArray();
			return new PasswordAuthentication(userId, password);
		}
		
	}
	private static ThreadLocal<Credentials> credentialsThreadLocal = new ThreadLocal<>();
	private static Authenticator authenticator = new TestAuthenticator();
	
	public static void setNetworkCredentials(String userId, String password, String domain) {
		credentialsThreadLocal.set(new Credentials(userId, password, domain));
		Authenticator.setDefault(authenticator);
	}
	public static void clearNetworkCredentials() {
		credentialsThreadLocal.remove();
		// The authenticator stays installed; with no credentials for the thread it returns null,
		// so none are offered.
		Authenticator.setDefault(authenticator);
	}
}
