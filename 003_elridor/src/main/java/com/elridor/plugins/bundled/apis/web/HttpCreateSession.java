/*
 * Builds an HttpSession from connection options and credentials and stores it in the test
 * execution context under a session name. The framework fills the annotated fields before it calls
 * execute. execute logs the settings with secrets masked, then maps the chosen CookieHandling to a
 * java.net.CookiePolicy. It passes that policy and all other fields to the HttpSession
 * constructor, then stores the session only if a name is given. The class is marked deprecated.
 */
package com.elridor.plugins.bundled.apis.web;

import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;
import com.elridor.core.testapi.annotations.TestApiParameterGroups;
import com.elridor.core.testapi.annotations.TestApiResultName;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;

import java.net.CookiePolicy;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

@Deprecated
@TestApi(
        title = "Create Web Session",
        summary = "Creates a new Web Session which manages authentication and cookies, " +
                "as well web session (JSESSIONID) management.",
        remarks = "",
        apiCallTitleExpression = "Create Web Session: {resultName}",
        defaultApiGroups = "Data",
        aliases = "com.otgsolutions.testbench.apis.bundled.web.HttpCreateSession"
)
@TestApiParameterGroups(
        parameterGroups = {
                @TestApiParameterGroup(groupName = "options", title = "Options"),
                @TestApiParameterGroup(groupName = "authentication", title = "Authentication"),
                @TestApiParameterGroup(groupName = "result", title = "Result")
        }
)
public class HttpCreateSession {
    // ----------------------------------------------------------
    @TestApiParameter(seq = 1,
            parameterGroup = "options",
            title = "Base Address",
            summary = "The Web Address that will be used as the base for any relative requests made " +
                    "with this Session.",
            remarks = "For example, given a Base Address of 'http://bbc.co.uk', " +
                    "a WebRequest for 'weather' will result in 'http://bbc.co.uk/weather'.")
    public String baseUrl;

    // ----------------------------------------------------------
    public enum CookieHandling {
        /**
         * Each constant pairs a display title with a standard CookiePolicy. ACCEPT_ALL takes
         * cookies from any host, ACCEPT_NONE takes none, and ACCEPT_ORIGINAL_SERVER only takes
         * cookies whose domain matches the responding server.
         */
        ACCEPT_ALL("Accept all cookies", CookiePolicy.ACCEPT_ALL),
        ACCEPT_NONE("Don't accept cookies", CookiePolicy.ACCEPT_NONE),
        ACCEPT_ORIGINAL_SERVER("Only accept cookies from original server", CookiePolicy.ACCEPT_ORIGINAL_SERVER);

        /**
         * Both fields are set once in the constructor and have no setters, so each constant's
         * title and policy stay fixed.
         */
        private String title;
        private CookiePolicy cookiePolicy;

        CookieHandling(String title, CookiePolicy cookiePolicy) {
            this.title = title;
            this.cookiePolicy = cookiePolicy;
        }

        /**
         * execute reads this policy and passes it as the last argument of the HttpSession
         * constructor.
         */
        public CookiePolicy getCookiePolicy() {
            return cookiePolicy;
        }

        /**
         * Within this class the title is used only in the log message built by execute.
         */
        public String getTitle() {
            return title;
        }
    }

    // Defaults to true, so 3xx responses are followed unless this is turned off.
    @TestApiParameter(seq = 2,
            parameterGroup = "options",
            title = "Follow Redirects",
            summary = "Whether redirect requests (3xx) should automatically be followed." +
                    "<p/>Defaults to true.",
            defaultValue = "true")
    public boolean followRedirects = true;

    // Must not be null, because execute calls getTitle and getCookiePolicy on it without a check.
    @TestApiParameter(seq = 3,
            parameterGroup = "options",
            title = "Cookie Handling",
            summary = "How cookies returned by web servers should be handled.",
            defaultValue = "ACCEPT_ORIGINAL_SERVER")
    public CookieHandling cookieHandling = CookieHandling.ACCEPT_ORIGINAL_SERVER;

    // ----------------------------------------------------------
    @TestApiParameter(seq = 10,
            parameterGroup = "authentication",
            title = "Method",
            summary = "The type of authentication to be carried out.",
            defaultValue = "Auto")
    public HttpSession.AuthenticationMethod authenticationMethod;

    @TestApiParameter(seq = 11,
            parameterGroup = "authentication",
            title = "User Id",
            summary = "The user id to be used for authentication.")
    public String userId;

    // Only whether it is empty is logged, never the value.
    @TestApiParameter(seq = 12,
            parameterGroup = "authentication",
            title = "Password",
            summary = "The password to be used for authentication.",
            password = true)
    public String password;

    // Like the password, the domain is logged as "<empty>" or "<supplied>".
    @TestApiParameter(seq = 13,
            parameterGroup = "authentication",
            title = "Domain",
            summary = "The domain to be used for authentication.")
    public String domain;

    // This is logged in clear text along with the user id and client id.
    @TestApiParameter(seq = 14,
            parameterGroup = "authentication",
            title = "Server",
            summary = "The server to authenticate via.  Only applicable if the Method is OAuth2.")
    public String authenticationServer;

    @TestApiParameter(seq = 15,
            parameterGroup = "authentication",
            title = "Client Id",
            summary = "The Client Id for OAuth2.")
    public String clientId;

    // Masked in the log in the same way as the password.
    @TestApiParameter(seq = 16,
            parameterGroup = "authentication",
            title = "Client Secret",
            summary = "The Client Secret for OAuth2.",
            password = true)
    public String clientSecret;

    // The same name is both the context key and the first constructor argument of the session.
    @TestApiParameter(seq = 100,
            parameterGroup = "result",
            title = "Session Name",
            summary = "The name that the session will be stored under.",
            defaultValue = "WebSession")
    @TestApiResultName(valueClasses = "HttpSessionName")
    public String resultName;

    @TestApiParameter(seq = 101,
            parameterGroup = "result",
            title = "Session Scope",
            summary = "The life-span of the resulting session.",
            defaultValue = "Test")
    public ValueScope resultScope = ValueScope.Test;

    // ------------------------------------------
    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;

    @TestLogger
    public Logger testLogger;

    // ----------------------------------------------------------
    @TestApiExecutor
    public void execute() {
        // User id, base address, server and client id appear as given. Password, domain and client
        // secret are reduced to a marker: a null or "" password logs "<empty>", and any other
        // value logs "<supplied>".
        String logMsg = "Creating Web Session.  Base Address: " + baseUrl
                + ", user Id: " + userId
                + ", password: " + (StringUtils.isEmpty(password) ? "<empty>" : "<supplied>")
                + ", domain: " + (StringUtils.isEmpty(domain) ? "<empty>" : "<supplied>")
                + ", cookie Handling: " + cookieHandling.getTitle()
                + ", follow Redirects: " + followRedirects
                + ", authentication Server: " + authenticationServer
                + ", client Id: " + clientId
                + ", client Secret: " + (StringUtils.isEmpty(clientSecret) ? "<empty>" : "<supplied>");
        testLogger.info(logMsg);

        // The constructor takes 11 positional arguments, nine of them strings, so adding or
        // reordering a field means matching this order exactly. The session is built before the
        // name check.
        HttpSession session = new HttpSession(resultName, baseUrl, authenticationMethod,
                userId, password, domain,
                authenticationServer, clientId, clientSecret,
                followRedirects, cookieHandling.getCookiePolicy());
        // With no name, the session that was just built is not stored and is only reported in the
        // log.
        if (!StringUtils.isEmpty(resultName)) {
            testExecutionContext.setValue(resultName, session, resultScope);
            testLogger.info("Web Session has been created.  Name: " + resultName);
        } else
            testLogger.info("Session not stored because no Session Name was given.");
    }
}
