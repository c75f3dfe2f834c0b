/*
 * Holds one org record as eighteen private String fields, most of them exposed through getter and
 * setter pairs that copy values in and out with no conversion or checks. Every value, including
 * the expiry flag, the timestamps and the URLs, stays as text, so any parsing into booleans or
 * dates is left to the caller.
 */
package com.elridor.testrunner.ant;

public class ScratchOrgListResult {
    private String createdBy;
    private String edition;
    private String devHubOrgId;
    /**
     * Date and time values, here and in created, createdDate and lastUsed, are unparsed strings in
     * whatever format the setter was given.
     */
    private String expirationDate;
    private String accessToken;
    private String status;
    private String orgName;
    private String orgId;
    /**
     * Kept as a String rather than a boolean, so a caller needs a test such as
     * "true".equals(getIsExpired()) to branch on it, and a null value stays null.
     */
    private String isExpired;
    private String signupUsername;
    private String created;
    private String loginUrl;
    private String connectedStatus;
    private String createdDate;
    private String createdOrgInstance;
    private String lastUsed;
    private String instanceUrl;
    private String devHubUsername;

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getDevHubOrgId() {
        return devHubOrgId;
    }

    public void setDevHubOrgId(String devHubOrgId) {
        this.devHubOrgId = devHubOrgId;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getIsExpired() {
        return isExpired;
    }

    public void setIsExpired(String isExpired) {
        this.isExpired = isExpired;
    }

    /**
     * Reads the signupUsername field, so this accessor pair is named username while the field
     * keeps its own name; by JavaBeans naming, a mapper keyed on accessors sees this as a username
     * property.
     */
    public String getUsername() {
        return signupUsername;
    }

    /**
     * Writes the same signupUsername field that getUsername reads.
     */
    public void setUsername(String signupUsername) {
        this.signupUsername = signupUsername;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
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

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getCreatedOrgInstance() {
        return createdOrgInstance;
    }

    public void setCreatedOrgInstance(String createdOrgInstance) {
        this.createdOrgInstance = createdOrgInstance;
    }

    public String getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(String lastUsed) {
        this.lastUsed = lastUsed;
    }

    public String getInstanceUrl() {
        return instanceUrl;
    }

    public void setInstanceUrl(String instanceUrl) {
        this.instanceUrl = instanceUrl;
    }
}
