package com.elridor.provardx;

/**
 * A scratch org user handed in by the DX plugin. connection names the project's Salesforce
 * connection whose credentials this user replaces for the run. The password arrives URL-encoded
 * and is decoded by DxCommandExecuter.
 */
public class DxUser {
	private String username;
	private String password;
	private String instanceUrl;
	private String loginUrl;
	private String connection;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getInstanceUrl() {
		return instanceUrl;
	}

	public void setInstanceUrl(String instanceUrl) {
		this.instanceUrl = instanceUrl;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public String getConnection() {
		return connection;
	}

	public void setConnection(String connection) {
		this.connection = connection;
	}
}
