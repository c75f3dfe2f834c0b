package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IRuntimeConfiguration;

import java.util.Map;

import org.openqa.selenium.WebDriver;

/**
 * Interface supporting the access to login page implementations.
 */
public interface ILoginPage {
    /**
     * The name of the credential that should contain the username to be
     * used during login.
     */
    public static final String CREDENTIAL_USER = "user";
    /**
     * The name of the credential that should contain the password to be
     * used during login.
     */
    public static final String CREDENTIAL_PASSWORD = "password";
    /**
     * The name of the configuration property that should contain any required
     * proxy host.
     */
    public static final String CONFIG_PROXY_HOST = "proxyHost";
    /**
     * The name of the configuration property that should contain any required
     * proxy port.
     */
    public static final String CONFIG_PROXY_PORT = "proxyPort";
    /**
     * The name of the configuration property that should contain any required
     * proxy username.
     */
    public static final String CONFIG_PROXY_USERNAME = "proxyUsername";
    /**
     * The name of the configuration property that should contain any required
     * proxy password.
     */
    public static final String CONFIG_PROXY_PASSWORD = "proxyPassword";

    /**
     * Performs the login on the given driver. Credentials are keyed by CREDENTIAL_USER and
     * CREDENTIAL_PASSWORD. Proxy settings come from configuration properties named by the
     * CONFIG_PROXY constants. The returned result reports success, feedback and the session id.
     */
    ILoginResult doLogin(IRuntimeConfiguration runtimeConfiguration, WebDriver webDriver, Map<String, String> credentials);
}
