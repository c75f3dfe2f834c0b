/*
 * Holds SMTP connection settings and converts them to and from a flat Properties set for storage.
 * The Properties constructor decrypts the username, password and to-email entries in place and
 * then copies each key into a field. toPersistableProperties rebuilds the set from the fields and
 * encrypts those same three keys, so a stored file round-trips through the two. The timeout is
 * kept in seconds in the fields but in milliseconds in the stored and session properties;
 * getSmtpTimeoutinMillsec and generateParametersFromProperties do the conversion.
 */
package com.elridor.core.connection.support;

import com.elridor.core.support.java.SecureStorageSupport;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class SmtpConfig {
    private String userName;
    private String password;
    private String smtpHost;
    private String smtpPort;
    private String smtpOtherHost;
    private String smtpOtherPort;
    private String smtpTimeout;
    private boolean isSslEnabled;
    private boolean isStartTlsRequired;
    private boolean isStartTlsEnabled;
    private String provarCaseEmail;

    /**
     * Decrypts in place on the caller's Properties before reading them. A null or empty set skips
     * both steps and leaves every field null or false, without the defaults that the no-argument
     * constructor sets.
     */
    public SmtpConfig(Properties props) {
        if (props != null && !props.isEmpty()) {
            SecureStorageSupport.decryptSelectiveProperties(props, null, getKeysToEncrypt());

            generateParametersFromProperties(props);
        }
    }

    /**
     * Starts from the SmtpConstants defaults: the default host, port 587, a 60 second timeout and
     * the default case email. Credentials, the other host and port, and all three flags stay null
     * or false.
     */
    public SmtpConfig() {
        super();
        smtpHost = SmtpConstants.SMTP_DEFAULT_HOST;
        smtpPort = SmtpConstants.SMTP_DEFAULT_PORT;
        smtpTimeout = SmtpConstants.SMTP_DEFAULT_TIMEOUT;
        provarCaseEmail = SmtpConstants.PROVAR_CASE_EMAIL_TO;
    }

    /**
     * Builds the set from the current fields, then encrypts the username, password and to-email
     * values, so the result is what saveSmtpConfig writes to disk.
     */
    public Properties toPersistableProperties() {
        Properties properties = generatePropertiesFromSmtpParameters();
        SecureStorageSupport.encryptSelectiveProperties(properties, null, getKeysToEncrypt());
        return properties;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public String getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(String smtpPort) {
        this.smtpPort = smtpPort;
    }

    public String getSmtpOtherHost() {
        return smtpOtherHost;
    }

    public void setSmtpOtherHost(String smtpAltHost) {
        this.smtpOtherHost = smtpAltHost;
    }

    public String getSmtpOtherPort() {
        return smtpOtherPort;
    }

    public void setSmtpOtherPort(String smtpAltPort) {
        this.smtpOtherPort = smtpAltPort;
    }

    public String getSmtpTimeout() {
        return smtpTimeout;
    }

    public void setSmtpTimeout(String smtpTimeout) {
        this.smtpTimeout = smtpTimeout;
    }

    /**
     * Converts from seconds to milliseconds as users enter the timeout value in seconds
     * but SMTP expects the timeout in milliseconds.
     */
    public String getSmtpTimeoutinMillsec() {
        // Null or empty falls back to 60000, and "30" gives "30000". A non-numeric value makes
        // Integer.valueOf throw NumberFormatException, which then also escapes from
        // toPersistableProperties and doPropertiesExist.
        int timeout = StringUtils.isEmpty(smtpTimeout) ? 60 * 1000 : Integer.valueOf(smtpTimeout) * 1000;
        return Integer.toString(timeout);
    }

    public String getProvarCaseEmail() {
        return provarCaseEmail;
    }

    public boolean isSslEnabled() {
        return isSslEnabled;
    }

    public void setSslEnabled(boolean isSslEnabled) {
        this.isSslEnabled = isSslEnabled;
    }

    public boolean isStartTlsRequired() {
        return isStartTlsRequired;
    }

    public void setStartTlsRequired(boolean isStartTlsRequired) {
        this.isStartTlsRequired = isStartTlsRequired;
    }

    public boolean isStartTlsEnabled() {
        return isStartTlsEnabled;
    }

    public void setStartTlsEnabled(boolean isStartTlsEnabled) {
        this.isStartTlsEnabled = isStartTlsEnabled;
    }


    /**
     * The generated set always gets eleven keys with non-null values, so it is never empty and
     * this returns true whenever the timeout parses.
     */
    public boolean doPropertiesExist() {
        Properties props = generatePropertiesFromSmtpParameters();
        if (props != null && !props.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * The same three keys are decrypted on load and encrypted on save, so a key added here changes
     * both sides of the stored format.
     */
    private static String[] getKeysToEncrypt() {
        return new String[]{SmtpConstants.MAIL_SMTP_TO_EMAIL, SmtpConstants.MAIL_SMTP_USERNAME, SmtpConstants.MAIL_SMTP_PASSWORD};
    }

    private Properties generatePropertiesFromSmtpParameters() {
        Properties properties = new Properties();

        // Nulls become empty strings because Properties, a Hashtable, rejects null values.
        properties.put(SmtpConstants.MAIL_SMTP_USERNAME, StringUtils.defaultString(userName));
        properties.put(SmtpConstants.MAIL_SMTP_PASSWORD, StringUtils.defaultString(password));
        properties.put(SmtpConstants.MAIL_SMTP_HOST, StringUtils.defaultString(smtpHost));
        properties.put(SmtpConstants.MAIL_SMTP_PORT, StringUtils.defaultString(smtpPort));
        properties.put(SmtpConstants.MAIL_SMTP_TIMEOUT,getSmtpTimeoutinMillsec());
        properties.put(SmtpConstants.MAIL_SMTP_TO_EMAIL, StringUtils.defaultString(provarCaseEmail));
        properties.put(SmtpConstants.MAIL_SMTP_OTHER_HOST, StringUtils.defaultString(smtpOtherHost));
        properties.put(SmtpConstants.MAIL_SMTP_OTHER_PORT, StringUtils.defaultString(smtpOtherPort));
        properties.put(SmtpConstants.MAIL_SMTP_SSL, Boolean.toString(isSslEnabled));
        properties.put(SmtpConstants.MAIL_SMTP_TLS_REQUIRED, Boolean.toString(isStartTlsRequired));
        properties.put(SmtpConstants.MAIL_SMTP_TLS_ENABLE, Boolean.toString(isStartTlsEnabled));
        return properties;
    }

    private void generateParametersFromProperties(Properties props) {
        userName = props.getProperty(SmtpConstants.MAIL_SMTP_USERNAME, "");
        password = props.getProperty(SmtpConstants.MAIL_SMTP_PASSWORD, "");
        smtpHost = props.getProperty(SmtpConstants.MAIL_SMTP_HOST, "");
        smtpPort = props.getProperty(SmtpConstants.MAIL_SMTP_PORT, "");
        // A missing timeout is left empty, so the getter then yields the 60 second default.
        String timeout = props.getProperty(SmtpConstants.MAIL_SMTP_TIMEOUT, "");
        // Stored values are milliseconds, so integer division turns "30000" into "30" and
        // truncates "1500" to "1". A non-numeric value throws NumberFormatException.
        smtpTimeout = StringUtils.isEmpty(timeout) ? timeout : Integer.toString(Integer.valueOf(timeout)/1000);
        // Unlike the other strings, a missing to-email falls back to the default constant rather
        // than an empty string.
        provarCaseEmail = props.getProperty(SmtpConstants.MAIL_SMTP_TO_EMAIL, SmtpConstants.PROVAR_CASE_EMAIL_TO);
        smtpOtherHost = props.getProperty(SmtpConstants.MAIL_SMTP_OTHER_HOST, "");
        smtpOtherPort = props.getProperty(SmtpConstants.MAIL_SMTP_OTHER_PORT, "");
        // Boolean.valueOf is true only for "true" in any letter case, so any other stored text
        // reads as false.
        isSslEnabled = Boolean.valueOf(props.getProperty(SmtpConstants.MAIL_SMTP_SSL, "false"));
        isStartTlsRequired = Boolean.valueOf(props.getProperty(SmtpConstants.MAIL_SMTP_TLS_REQUIRED, "false"));
        isStartTlsEnabled = Boolean.valueOf(props.getProperty(SmtpConstants.MAIL_SMTP_TLS_ENABLE, "false"));

    }
}
