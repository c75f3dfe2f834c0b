/*
 * Locates, loads, saves and applies the SMTP settings held in SmtpConfig. getSmtpConfigFolder
 * resolves the settings folder, and getSmtpConfig reads the properties file there into a
 * SmtpConfig. saveSmtpConfig writes one back to the default folder. createSmtpSession turns a
 * config into a JavaMail Session with TLS or SSL flags, timeouts, an optional HTTP proxy and
 * password authentication. loadSmtpConfig and saveSmtpConfig both pass only nulls to the folder
 * lookup, so they use the same file while the file system is unchanged.
 */
package com.elridor.core.connection.support;

import com.elridor.core.model.base.api.exceptions.MessageWrapperException;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.support.proxy.ProxyFactory;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Properties;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class SmtpSupport {

    private static Logger logger = Logger.getLogger(SmtpSupport.class.getName());

    /**
     * Returns null when no settings file has been saved yet, so callers must handle that case.
     */
    public static SmtpConfig loadSmtpConfig() throws Exception {
        return getSmtpConfig(false, null, null, null);
    }

    /**
     * With allowFile set, a smtpPath that resolves to a file is read as the settings file itself.
     * Otherwise such a path is an error, and DEFAULT_SMTP_FILENAME is looked up inside the folder.
     */
    public static SmtpConfig getSmtpConfig(final boolean allowFile, final String userHome, final String provarHome, final String smtpPath) throws Exception {
        File smtpFolder = getSmtpConfigFolder(userHome, provarHome, smtpPath);
        File smtpConfigFile = null;
        if (smtpFolder.isFile()) {
            if (allowFile) {
                smtpConfigFile = smtpFolder;

            } else {
                throw new MessageWrapperException("The SMTP folder is a file, not a directory - please remove it and try again.  Path: " + smtpFolder.getAbsolutePath());
            }
        } else {
            smtpConfigFile = new File(smtpFolder, SmtpConstants.DEFAULT_SMTP_FILENAME);
        }

        if (smtpConfigFile.exists()) {
            Properties result = new Properties();
            try (FileReader fileReader = new FileReader(smtpConfigFile)) {
                result.load(fileReader);
            }
            // An existing but empty file is an error, while a missing file returns null below.
            if (result.isEmpty()) {
                throw new MessageWrapperException(SmtpConstants.NO_SNMP_CONFIG_PROPERTIES_FOUND);
            }
            return new SmtpConfig(result);
        } else {
            return null;
        }
    }

    /**
     * Tries candidates in this order. First, an absolute path, created if missing. Next, a path
     * that FileSupport says needs resolution, used if it exists and otherwise replaced by the
     * default folder name. Then that name under provarHome, if it exists. Last, that name under
     * the home folder's PROVAR_FOLDER_PATH folder, created if missing.
     */
    public static File getSmtpConfigFolder(final String userHome, final String provarHome, final String smtpFolderPath) {
        String smtpFolderPathCopy = smtpFolderPath;
        // Is it an absolute path - and is it a folder?
        if (!StringUtils.isEmpty(smtpFolderPathCopy)) {
            File smtpFolder = new File(smtpFolderPathCopy);
            if ((smtpFolder != null) && smtpFolder.isAbsolute()) {
                if (!smtpFolder.exists()) {
                    smtpFolder.mkdirs();
                }
                return smtpFolder;
            }
        }

        // Is it relative?
        boolean needToResolvePath = FileSupport.doesGivenFilePathNeedResolution(smtpFolderPathCopy);
        if (needToResolvePath) {
            File smtpFolder = new File(smtpFolderPathCopy);
            if (smtpFolder.exists()) {
                return smtpFolder;
            } else {
                smtpFolderPathCopy = SmtpConstants.DEFAULT_SMTP_FOLDER_PATH;
            }
        }

        smtpFolderPathCopy = StringSupport.firstNotNullOrEmpty(smtpFolderPathCopy, SmtpConstants.DEFAULT_SMTP_FOLDER_PATH);

        if (!StringUtils.isEmpty(provarHome)) {
            // See if it's in the ${PROVAR_HOME} folder
            File smtpFolder = new File(provarHome, smtpFolderPathCopy);
            if (smtpFolder.exists()) {
                return smtpFolder;
            }
        }

        // Put it in the default location - creating a folder if necessary
        String configFolder = StringSupport.firstNotNullOrEmpty(userHome, System.getProperty(SmtpConstants.USER_HOME));
        File provarFolder = new File(configFolder, SmtpConstants.PROVAR_FOLDER_PATH);
        File smtpFolder = new File(provarFolder, smtpFolderPathCopy);
        if (!smtpFolder.exists()) {
            smtpFolder.mkdirs();
        }
        return smtpFolder;
    }

    public static Session createSmtpSession(final SmtpConfig smtpConfig) {
        return createSmtpSession(null, smtpConfig);
    }

    public static void saveSmtpConfig(final SmtpConfig smtpConfig) {
        // Locking on the class stops two saves from writing the file at once; getSmtpConfig does
        // not take this lock.
        synchronized (SmtpSupport.class) {
            // Always the default folder, whatever location the config was loaded from.
            File configFolder = getSmtpConfigFolder(null, null, null);
            File configFile = new File(configFolder, SmtpConstants.DEFAULT_SMTP_FILENAME);
            Properties configProp = smtpConfig.toPersistableProperties();
            try (FileWriter writer = new FileWriter(configFile)) {
                configProp.store(writer, null);
            } catch (Exception e) {
                logger.severe("Error saving user email details: " + MessageSupport.getExceptionMessages(e));
                throw new IllegalStateException("Error saving user email details: " + MessageSupport.getExceptionMessages(e), e);
            }
        }
    }

    public static Session createSmtpSession(final IProgressMonitor progressMonitor, final SmtpConfig smtpConfig) {

        // A null config, as loadSmtpConfig returns when nothing is saved, gives a null session.
        if(smtpConfig == null) {
            return null;
        }
        // The default host on port 587 forces STARTTLS on and required, whatever the config's
        // flags say. On port 465 only the config's SSL flag is applied. Any other host or port
        // takes all three flags from the config.
        final Properties props = new Properties();
        // Using TLS.
        if (SmtpConstants.SMTP_DEFAULT_HOST.equals(smtpConfig.getSmtpHost()) && SmtpConstants.SMTP_DEFAULT_PORT.equals(smtpConfig.getSmtpPort())) {

            props.put(SmtpConstants.MAIL_SMTP_TLS_ENABLE, "true");
            props.put(SmtpConstants.MAIL_SMTP_TLS_REQUIRED, "true");
        } else if (SmtpConstants.SMTP_DEFAULT_HOST.equals(smtpConfig.getSmtpHost()) && "465".equals(smtpConfig.getSmtpPort())) {
            //Using SSL
            props.put(SmtpConstants.MAIL_SMTP_SSL, smtpConfig.isSslEnabled());
        } else {
            props.put(SmtpConstants.MAIL_SMTP_TLS_ENABLE, smtpConfig.isStartTlsEnabled());
            props.put(SmtpConstants.MAIL_SMTP_TLS_REQUIRED, smtpConfig.isStartTlsRequired());
            props.put(SmtpConstants.MAIL_SMTP_SSL, smtpConfig.isSslEnabled());
        }


        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.quitwait", "false");
        // The read timeout comes from the config in milliseconds, while the connection timeout is
        // fixed at 60 seconds. Host and port must be non-null, because Properties rejects null
        // values.
        props.put(SmtpConstants.MAIL_SMTP_TIMEOUT,smtpConfig.getSmtpTimeoutinMillsec());
        props.put("mail.smtp.connectiontimeout","60000");
        props.put(SmtpConstants.MAIL_SMTP_HOST, smtpConfig.getSmtpHost());
        props.put(SmtpConstants.MAIL_SMTP_PORT, smtpConfig.getSmtpPort());

        // Need to set the proxy stuff up
        Proxy proxy = ProxyFactory.getInstance().getProxy(null, "http://smtp.googlemail.com");
        // Only an HTTP proxy with an address is applied. Its host goes under both the
        // http.proxyHost and mail.smtp.http.host keys, and its port only when it is positive.
        if (proxy.address() != null && proxy.type() == Proxy.Type.HTTP) {
            InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();
            props.put("http.proxyHost", proxyAddress.getHostName());
            props.put("mail.smtp.http.host", proxyAddress.getHostName());
            if (proxyAddress.getPort() > 0) {
                props.put("http.proxyPort", proxyAddress.getPort());
                props.put("mail.smtp.http.port", proxyAddress.getPort());
            }
        }

        if (progressMonitor != null) {
            progressMonitor.subTask("Opening mail session");
        }
        // Session.getInstance builds a new session rather than the shared default one. The
        // authenticator reads the username and password from smtpConfig only when the server asks,
        // so later changes to that object reach this session.
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(smtpConfig.getUserName(), smtpConfig.getPassword());
            }

        });
        return session;
    }

}
