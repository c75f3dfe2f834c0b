package com.elridor.testrunner.ant;

/**
 * One user as printed by "sfdx force:user:list --json" (an entry of result) and
 * "sfdx force:user:display --json" (the result itself). The password is only present in the
 * display output, and only once one has been generated for the user.
 */
public class DxUserInfo {
    private String alias;
    private String username;
    private String password;
    private String instanceUrl;
    private String loginUrl;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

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

    /**
     * Used in log lines, so the password is left out.
     */
    @Override
    public String toString() {
        return "alias=" + alias + ", username=" + username + ", instanceUrl=" + instanceUrl + ", loginUrl=" + loginUrl;
    }
}
