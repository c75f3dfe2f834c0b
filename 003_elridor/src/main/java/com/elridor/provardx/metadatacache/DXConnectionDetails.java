/*
 * Holds one connection's settings as plain strings, filled through setters and read back by
 * DxMetadataSupport, which substitutes each of the ten fields into one placeholder of the metadata
 * download template. Values are stored exactly as given, including null. Every getter except the
 * connection name's has its null turned into an empty string before substitution.
 */
package com.elridor.provardx.metadatacache;

public class DXConnectionDetails {

	private String userName;
	private String environment;
	/**
	 * Kept as plain text and copied verbatim into the temporary test case file that the template
	 * builder writes.
	 */
	private String password;
	private String lightningMode;
	private String apiLoginUrl;
	private String userLoginUrl;
	private String orgRefreshType;
	private String connectionRefreshType;
	/**
	 * Must be non-null before the details reach createMetadataDownloadTestCase, because
	 * String.replace throws NullPointerException for a null replacement and this field gets no
	 * empty-if-null guard.
	 */
	private String connectionName;
	private String testProjectEnvironment;

	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getEnvironment() {
		return environment;
	}
	public void setEnvironment(String environment) {
		this.environment = environment;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getLightningMode() {
		return lightningMode;
	}
	public void setLightningMode(String lightningMode) {
		this.lightningMode = lightningMode;
	}
	public String getApiLoginUrl() {
		return apiLoginUrl;
	}
	public void setApiLoginUrl(String apiLoginUrl) {
		this.apiLoginUrl = apiLoginUrl;
	}
	public String getUserLoginUrl() {
		return userLoginUrl;
	}
	public void setUserLoginUrl(String userLoginUrl) {
		this.userLoginUrl = userLoginUrl;
	}
	public String getOrgRefreshType() {
		return orgRefreshType;
	}
	/**
	 * Stores into orgRefreshType despite the parameter name.
	 */
	public void setOrgRefreshType(String refreshType) {
		this.orgRefreshType = refreshType;
	}
	public void setConnectionRefreshType(String connectionRefreshType) {
		this.connectionRefreshType = connectionRefreshType;
	}
	public String getConnectionRefreshType() {
		return connectionRefreshType;
	}
	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}
	public String getConnectionName() {
		return connectionName;
	}
    public String getTestProjectEnvironment() {
        return testProjectEnvironment;
    }
    public void setTestProjectEnvironment(String testProjectEnvironment) {
        this.testProjectEnvironment = testProjectEnvironment;
    }
}
