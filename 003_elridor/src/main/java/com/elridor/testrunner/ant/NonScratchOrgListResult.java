/*
 * Data holder for one non-scratch org entry; Gson fills it by matching JSON keys to field names,
 * so renaming a field changes which key it reads. Every field is a String except isDevHub, and
 * isDefaultDevHubUsername stays a String despite its name.
 */
package com.elridor.testrunner.ant;

public class NonScratchOrgListResult {

    private String orgId;
    private String username;
    private String accessToken;
    private String defaultMarker;
    private boolean isDevHub;
    private String loginUrl;
    /**
     * lastUsed has no getter or setter, so only field-level access such as Gson's can set or read
     * it.
     */
    private String lastUsed;
    private String connectedStatus;
    private String isDefaultDevHubUsername;
    /**
     * Like the other fields here, stays null when the JSON entry lacks this key.
     */
    private String instanceUrl;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getDefaultMarker() {
        return defaultMarker;
    }

    public void setDefaultMarker(String defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    public boolean isDevHub() {
        return isDevHub;
    }

    public void setDevHub(boolean isDevHub) {
        this.isDevHub = isDevHub;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getConnectedStatus() {
        return connectedStatus;
    }

    public void setConnectedStatus(String connectedStatus) {
        this.connectedStatus = connectedStatus;
    }

    public String getIsDefaultDevHubUsername() {
        return isDefaultDevHubUsername;
    }

    public void setIsDefaultDevHubUsername(String isDefaultDevHubUsername) {
        this.isDefaultDevHubUsername = isDefaultDevHubUsername;
    }

    public String getInstanceUrl() {
        return instanceUrl;
    }

    public void setInstanceUrl(String instanceUrl) {
        this.instanceUrl = instanceUrl;
    }
}
