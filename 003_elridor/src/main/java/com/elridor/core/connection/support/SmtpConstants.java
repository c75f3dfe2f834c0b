/*
 * Collects the property keys, defaults, folder and file names, and messages shared by SmtpConfig
 * and SmtpSupport, so the stored file and the mail session use the same key names.
 */
package com.elridor.core.connection.support;

public class SmtpConstants {
    public static final String MAIL_SMTP_TO_EMAIL = "mail.smtp.toEmail";
    public static final String MAIL_SMTP_TIMEOUT = "mail.smtp.timeout";
    public static final String MAIL_SMTP_PORT = "mail.smtp.port";
    public static final String MAIL_SMTP_OTHER_PORT = "mail.smtp.other.port";
    public static final String MAIL_SMTP_TLS_REQUIRED = "mail.smtp.starttls.required";
    public static final String MAIL_SMTP_HOST = "mail.smtp.host";
    public static final String MAIL_SMTP_OTHER_HOST = "mail.smtp.other.host";
    public static final String MAIL_SMTP_PASSWORD = "mail.smtp.password";
    public static final String MAIL_SMTP_USERNAME = "mail.smtp.username";
    public static final String MAIL_SMTP_SSL = "mail.smtp.ssl.enable";
    public static final String MAIL_SMTP_TLS_ENABLE = "mail.smtp.starttls.enable";

    /**
     * In seconds, matching the 60000 millisecond fallback in SmtpConfig.getSmtpTimeoutinMillsec.
     */
    public static final String SMTP_DEFAULT_TIMEOUT = "60";
    public static final String SMTP_DEFAULT_PORT = "587";
    public static final String SMTP_DEFAULT_HOST = "smtp.gmail.com";
    public static final String PROVAR_CASE_EMAIL_TO = "casedesk@vendor.example";

    /**
     * A system property name that SmtpSupport reads for the fallback home folder, which it joins
     * with PROVAR_FOLDER_PATH and then the settings folder name.
     */
    public static final String USER_HOME = "user.home";
    public static final String PROVAR_FOLDER_PATH = "Provar";

    public static final String DEFAULT_SMTP_FOLDER_PATH = ".smtp";
    public static final String DEFAULT_SMTP_FILENAME = "smtp1.config";

    public static final String SMTP_CONFIGURATION = "SMTP Configuration";
    public static final String NO_SNMP_CONFIG_PROPERTIES_FOUND = "No Properties found in SNMP Configuration File";



    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private SmtpConstants() {
        throw new IllegalStateException("This is a utility class and cannot be instantiated");
    }

}
