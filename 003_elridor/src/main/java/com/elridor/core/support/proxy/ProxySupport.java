/*
 * Keeps named proxy configurations as properties files in a folder under the user's home
 * directory, and answers which one is active and what host, port, PAC URL and credentials it
 * gives. Saving turns a ProxyConfig into Properties, encrypts the user and password keys and
 * writes the file; loading reverses those steps. The active configuration is the first stored file
 * whose active flag is set. When no file is active, one is built from environment settings, but
 * only if an active flag is set in the environment or system properties. Most file work is
 * synchronized on the class, so reads and writes of the folder don't interleave, and
 * setAuthentication installs JVM-wide credentials taken from the active configuration.
 */
package com.elridor.core.support.proxy;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.SecureStorageSupport;
import com.elridor.core.support.java.StringSupport;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class ProxySupport {

    /**
     * System property that, when "true", turns on the INFO traces of proxy user and socks details;
     * it is read again on every call to isLoggingEnabled.
     */
    private static final String PROXY_LOG_TRACE = "com.elridor.proxy.debug.trace";
    /**
     * System property used as the PAC URL when the active PAC configuration has none.
     */
    private static final String PAC_URL = "com.elridor.pac.url";
    /**
     * Suffix that marks a file in the config folder as a proxy configuration; a proxy's name is
     * its file name without it.
     */
    public static final String PROXY_FILE_EXTENSION = ".properties";
    /**
     * Cached by getDefaultProxySelector; it stays null if loading fails, so a later call tries
     * again.
     */
    private static ProxySelector defaultProxySelector = null;

    private static final Logger logger = Logger.getLogger(ProxySupport.class.getName());

    /**
     * Throws even when reached by reflection, so no instance is ever made.
     */
    private ProxySupport() {
        throw new IllegalStateException("This is a utility class and cannot be instantiated");
    }

    /**
     * With no active configuration or an empty user name nothing is installed, and any
     * authenticator set earlier stays in place. The password defaults to an empty string, so
     * toCharArray below never sees null.
     */
    public static void setAuthentication(IRuntimeConfiguration runtimeConfiguration, Proxy.Type type) {

        // getting the test logger from IRuntimeConfiguration
        java.util.logging.Logger testLogger = runtimeConfiguration != null && runtimeConfiguration.getTestLogger() != null ? runtimeConfiguration.getTestLogger() : Logger.getLogger(ProxySupport.class.getName());

        // Each getter rescans every proxy file to find the active one, so the user and the
        // password are resolved by two separate scans.
        final String systemProxyUser = getProxyUseName();
        final String systemProxyPassword = StringUtils.defaultString(getProxyPassword());

        if (!StringUtils.isEmpty(systemProxyUser)) {
            // The password is masked; only the user name reaches the log.
            if (isLoggingEnabled()) {
                testLogger.log(Level.INFO, "Setting Proxy User: " +
                        systemProxyUser + " and Password: *****");
            }

            // The authenticator and the properties below are JVM-wide, so every later connection
            // in the process gives these credentials to its proxy.
            Authenticator.setDefault(new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    // Only the proxy is answered. A SOCKS proxy asks as a server, so it is known by its protocol.
                    if (getRequestorType() != RequestorType.PROXY && !(type == Proxy.Type.SOCKS && "SOCKS5".equals(getRequestingProtocol()))) {
                        return null;
                    }
                    return new PasswordAuthentication(systemProxyUser,
                            systemProxyPassword.toCharArray());
                }
            });

            // Besides its use in the SOCKS check above, the type only picks which pair of system
            // properties to fill; any other type sets just the authenticator.
            if (type == Proxy.Type.HTTP) {
                System.setProperty("http.proxyUser", systemProxyUser);
                System.setProperty("http.proxyPassword", systemProxyPassword);
            } else if (type == Proxy.Type.SOCKS) {
                System.setProperty("java.net.socks.username", systemProxyUser);
                System.setProperty("java.net.socks.password",
                        systemProxyPassword);
            }
        }
    }



    /**
     * Writes the configuration under its current name. When oldName differs, the old file is first
     * moved to the new name and then overwritten, so a rename and a save happen together, while a
     * null oldName means a new proxy. If the old file is missing or the target already exists, the
     * move throws and nothing is written. Every failure is logged and not rethrown, so callers get
     * no signal.
     */
    public static void saveProxyConfig(ProxyConfig proxyConfig, String oldName) {

        synchronized (ProxySupport.class) {
            File configFolder = getProxyConfigFolder();
            String fileName = proxyConfig.getProxyName() + PROXY_FILE_EXTENSION;
            File configFile = new File(configFolder, fileName);
            try {
                // Blanks the fields the chosen type doesn't use before conversion, so a stored
                // file holds only the fields of its type.
                checkAndCleanInvalidEntries(proxyConfig);
                Properties configProp = proxyConfig.toProperties();
                // Only the keys from getSecurePropertyKeysToEncrypt are encrypted, in the
                // Properties about to be stored.
                SecureStorageSupport.encryptSelectiveProperties(configProp, null, getSecurePropertyKeysToEncrypt());
                // rename before the writer creates the target file
                if (oldName != null && !oldName.equals(proxyConfig.getProxyName())) {
                    String oldFileName = oldName + PROXY_FILE_EXTENSION;
                    File oldConfigFile = new File(configFolder, oldFileName);
                    Files.move(oldConfigFile.toPath(), configFile.toPath());
                }
                // FileWriter truncates an existing file, so the stored properties replace its
                // whole content.
                try (FileWriter writer = new FileWriter(configFile);) {
                    configProp.store(writer, null);
                }
            } catch (Exception e) {
                logger.severe("Error saving proxy details: " + MessageSupport.getExceptionMessages(e));
            }
        }
    }

    /**
     * Resolves the folder again on each call from user.home and creates it, with any missing
     * parents, if absent; the folder is returned whether or not creation succeeded.
     */
    public static File getProxyConfigFolder() {
        synchronized (ProxySupport.class) {
            String userHomeDir = System.getProperty("user.home");
            File proxyFolder = new File(userHomeDir, "Provar/.networking");
            if (!proxyFolder.exists()) {
                proxyFolder.mkdirs();
            }
            return proxyFolder;
        }
    }

    /**
     * Delegates to getProxyByName, which takes the same lock again; Java monitors are reentrant,
     * so this does not block.
     */
    public static ProxyConfig loadProxyConfig(String name) {
        synchronized (ProxySupport.class) {
            return getProxyByName(name);
        }
    }

    /**
     * Builds a configuration from environment settings through ProxyConfig(true), whatever the
     * active flag says; an IllegalArgumentException from that constructor is logged and turned
     * into null.
     */
    public static ProxyConfig getProxyFromEnvironmentVariables() {
        try {
            return new ProxyConfig(true);
        } catch (IllegalArgumentException ex) {
            logger.severe("Error while creating proxy instance : " + ex.getMessage());
            return null;
        }
    }

    /**
     * The name becomes the file name directly, so "corp" reads corp.properties from the config
     * folder. Returns null for a null name, a missing file, or any read or decrypt failure, and
     * logs the failure.
     */
    public static ProxyConfig getProxyByName(String name) {
        synchronized (ProxySupport.class) {
            if (name == null) {
                return null;
            }
            String fileName = name + PROXY_FILE_EXTENSION;
            File configFolder = getProxyConfigFolder();
            File configFile = new File(configFolder, fileName);
            FileReader fileReader = null;
            try {
                Properties result = new Properties();
                if (!configFile.exists() || !configFile.getName().endsWith(PROXY_FILE_EXTENSION)) {
                    return null;
                }
                fileReader = new FileReader(configFile);
                result.load(fileReader);
                // Decrypts the same two keys that saveProxyConfig encrypted, so the ProxyConfig
                // receives plain values.
                SecureStorageSupport.decryptSelectiveProperties(result, null, getSecurePropertyKeysToEncrypt());
                return new ProxyConfig(name, result);
            } catch (Exception e) {
                logger.severe("Error reading proxy details.  File:" + configFile + ", cause: " + MessageSupport.getExceptionClassesAndMessages(e));
                return null;
            } finally {
                // A close failure is only logged and does not change the value already being
                // returned.
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException e) {
                        logger.severe("Error closing proxy details file reader.  File:" + configFile + ", cause: " + MessageSupport.getExceptionMessages(e));
                    }
                }
            }
        }
    }

    /**
     * Loads every configuration in the order listFiles gives and returns the first marked active.
     * If several files are active, the winner depends on that order, which the platform does not
     * specify. Returns null when none is active.
     */
    public static String getActiveProxyName() {
        synchronized (ProxySupport.class) {
            for (String name : getProxyNameList()) {
                ProxyConfig proxyConfig = loadProxyConfig(name);
                if (proxyConfig != null && proxyConfig.isActive()) {
                    return name;
                }
            }
            return null;
        }
    }

    /**
     * Each host and port getter resolves the active configuration again and uses its value. It
     * falls back to a system property only when that value is null, so an empty string is returned
     * as is. With no active configuration the result is null even if the property is set.
     */
    public static String getHttpProxyHost() {
        ProxyConfig config = getActiveProxyConfiguration();
        if (config != null) {
            return config.getProvarHttpProxyHost() == null ? System.getProperty("com.elridor.proxy.host") : config.getProvarHttpProxyHost();
        }
        return null;
    }

    public static String getHttpProxyPort() {
        ProxyConfig config = getActiveProxyConfiguration();
        if (config != null) {
            return config.getProvarHttpProxyPort() == null ? System.getProperty("com.elridor.proxy.port") : config.getProvarHttpProxyPort();
        }
        return null;
    }

    public static String getSockProxyHost() {
        ProxyConfig config = getActiveProxyConfiguration();
        if (config != null) {
            return config.getProvarSockProxyHost() == null ? System.getProperty("com.elridor.socks.proxy.host") : config.getProvarSockProxyHost();
        }
        return null;
    }

    public static String getSockProxyPort() {
        ProxyConfig config = getActiveProxyConfiguration();
        if (config != null) {
            return config.getProvarSockProxyPort() == null ? System.getProperty("com.elridor.socks.proxy.port") : config.getProvarSockProxyPort();
        }
        return null;
    }

    /**
     * The same null-then-property fallback applies; setAuthentication relies on this value to
     * decide whether to install credentials.
     */
    public static String getProxyUseName() {
        ProxyConfig config = getActiveProxyConfiguration();
        if (config != null) {
            return config.getProxyUser() == null ? System.getProperty("com.elridor.proxy.user") : config.getProxyUser();
        }
        return null;
    }

    public static String getProxyPassword() {
        ProxyConfig config = getActiveProxyConfiguration();
        if (config != null) {
            return config.getProxyPassword() == null ? System.getProperty("com.elridor.proxy.password") : config.getProxyPassword();
        }
        return null;
    }

    /**
     * Because the property is read on each call, setting it at runtime takes effect at once; any
     * value other than "true", in any case, means off.
     */
    public static boolean isLoggingEnabled() {
        return Boolean.parseBoolean(System.getProperty(PROXY_LOG_TRACE, "false"));
    }

    /**
     * Unlike the other getters, this one also requires the active configuration to be of PAC type,
     * and returns null otherwise.
     */
    public static String getPACProxyUrl() {
        ProxyConfig config = getActiveProxyConfiguration();
        if (config != null && config.getProxyType() == ProxyConfig.ProxyType.PAC) {
            return config.getPacProxyUrl() == null ? System.getProperty(PAC_URL) : config.getPacProxyUrl();
        }
        return null;
    }

    public static String getProxyNameToLoad() {
        String proxyName = getActiveProxyName();
        return proxyName;
    }

    /**
     * Returns true whenever the file existed, whatever delete reports, and false when there was no
     * such file.
     */
    public static boolean removeProxy(String proxyName) {
        synchronized (ProxySupport.class) {
            String proxyFileName = getProxyFileWithExtension(proxyName);
            File configFolder = getProxyConfigFolder();
            File configFile = new File(configFolder, proxyFileName);
            if (configFile.exists()) {
                configFile.delete();
                return true;
            }
            return false;
        }
    }

    /**
     * Other files in the folder are skipped. A name is the file name cut at its last dot, so
     * "office.eu.properties" gives "office.eu".
     */
    public static List<String> getProxyNameList() {
        synchronized (ProxySupport.class) {
            File dir = getProxyConfigFolder();
            List<String> result = new ArrayList<String>();
            for (File file : dir.listFiles()) {
                if (file.getName().endsWith(PROXY_FILE_EXTENSION)) {
                    String proxyName = file.getName().substring(0, file.getName().lastIndexOf('.'));
                    result.add(proxyName);
                }
            }
            return result;
        }
    }

    public static String getProxyFileWithExtension(String proxyName) {
        return proxyName + PROXY_FILE_EXTENSION;
    }

    /**
     * A stored active configuration wins. Only when none exists is the environment consulted, and
     * only if getActiveProxyValueFromEnvironment is true. Each call reads every file in the folder
     * and then reads the winning file once more.
     */
    public static ProxyConfig getActiveProxyConfiguration() {
        String activeProxyName = getActiveProxyName();
        if (!StringUtils.isEmpty(activeProxyName)) {
            return getProxyByName(activeProxyName);
        } else {
            if (getActiveProxyValueFromEnvironment()) {
                try {
                    return new ProxyConfig(true);
                } catch (IllegalArgumentException ex) {
                    logger.severe("Error while creating proxy instance : " + ex.getMessage());
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Tries the name as given, then appends 1, 2 and so on until no stored proxy has that name:
     * with "corp" and "corp1" taken it returns "corp2". The loop ends because the list is finite
     * and fixed before the search starts.
     */
    public static String makeNameUnique(String name) {
        List<String> existingNames = getProxyNameList();
        for (int idx = 0;; ++idx) {
            String testName = name + (idx == 0 ? "" : Integer.toString(idx));
            boolean isUnique = true;
            for (String existingName : existingNames) {
                if (existingName.equals(testName)) {
                    isUnique = false;
                    break;
                }
            }
            if (isUnique) {
                return testName;
            }
        }
    }

    /**
     * Rewrites only the files whose active flag must change, each under its own name so no rename
     * happens. The named proxy ends up as the only active one, or none is active if the name
     * matches no stored proxy.
     */
    public static void setActiveProxy(String activeProxyName) {
        List<String> proxyNameList = ProxySupport.getProxyNameList();
        for (String proxyName : proxyNameList) {

            ProxyConfig proxyConfig = ProxySupport.getProxyByName(proxyName);
            if (proxyConfig != null && proxyConfig.isActive() != StringSupport.equals(activeProxyName, proxyName)) {
                proxyConfig.setActive(StringSupport.equals(activeProxyName, proxyName));
                ProxySupport.saveProxyConfig(proxyConfig, proxyName);
            }
        }
    }

    /**
     * Empty values for both JDK properties mean no authentication scheme, Basic included, is
     * disabled for HTTPS tunneling or plain HTTP proxying; both settings are JVM-wide.
     */
    public static void setHttpsAuthProxyTunnelingParams() {
        // https authentication - allow all schemes for proxy tunneling
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        // http proxy authentication - allow all schemes
        System.setProperty("jdk.http.auth.proxying.disabledSchemes", "");
    }

    /**
     * Loads the JDK's internal default selector by reflection and caches it. If the class is
     * absent or can't be instantiated, the exception is dropped and null is returned.
     */
    public static ProxySelector getDefaultProxySelector() {

        if (defaultProxySelector != null) {
            return defaultProxySelector;
        }

        try {

            @SuppressWarnings("rawtypes")
            Class defaultProxyClass = Class.forName("sun.net.spi.DefaultProxySelector");
            defaultProxySelector = (ProxySelector) defaultProxyClass.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
        }
        return defaultProxySelector;
    }

    /**
     * Blanks with empty strings every field the type doesn't use: HTTP keeps its host and port,
     * SOCKS keeps its host and port, PAC keeps its URL, and NoProxy keeps none. Credentials are
     * not touched, and any other type passes through unchanged.
     */
    private static void checkAndCleanInvalidEntries(ProxyConfig proxyConfig) {

        if (proxyConfig.getProxyType() == ProxyConfig.ProxyType.HTTP) {
            proxyConfig.setPacProxyUrl("");
            proxyConfig.setProvarSockProxyHost("");
            proxyConfig.setProvarSockProxyPort("");

        } else if (proxyConfig.getProxyType() == ProxyConfig.ProxyType.PAC) {
            proxyConfig.setProvarHttpProxyHost("");
            proxyConfig.setProvarHttpProxyPort("");
            proxyConfig.setProvarSockProxyHost("");
            proxyConfig.setProvarSockProxyPort("");

        } else if (proxyConfig.getProxyType() == ProxyConfig.ProxyType.SOCKS) {
            proxyConfig.setPacProxyUrl("");
            proxyConfig.setProvarHttpProxyHost("");
            proxyConfig.setProvarHttpProxyPort("");
        } else if (proxyConfig.getProxyType() == ProxyConfig.ProxyType.NoProxy) {
            proxyConfig.setPacProxyUrl("");
            proxyConfig.setProvarHttpProxyHost("");
            proxyConfig.setProvarHttpProxyPort("");
            proxyConfig.setProvarSockProxyHost("");
            proxyConfig.setProvarSockProxyPort("");
        }
    }

    /**
     * Save and load both use this list, so changing it leaves already stored values undecryptable
     * or unencrypted.
     */
    private static String[] getSecurePropertyKeysToEncrypt() {
        return new String[] { "com.elridor.proxy.user", "com.elridor.proxy.password" };
    }

    /**
     * Passes four sources to StringSupport.firstNotNullOrEmpty in this order: underscore
     * environment variable, underscore system property, dotted environment variable, dotted system
     * property. Boolean.valueOf then gives true only for "true" in any case, and false for null.
     */
    public static boolean getActiveProxyValueFromEnvironment() {
        return Boolean.valueOf(StringSupport.firstNotNullOrEmpty(System.getenv("com_elridor_proxy_active"), System.getProperty("com_elridor_proxy_active"), System.getenv("com.elridor.proxy.active"), System.getProperty("com.elridor.proxy.active")));
    }
}
