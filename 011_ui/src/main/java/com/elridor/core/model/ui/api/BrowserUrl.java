/*
 * Mutable pair of a browser URL and a login URL. The constructor sets both, and each setter
 * replaces one field without checks.
 */
package com.elridor.core.model.ui.api;

public class BrowserUrl {
    private String browserUrl;
    private String loginUrl;

    public BrowserUrl(final String browserUrl, final String loginUrl) {
        this.browserUrl = browserUrl;
        this.loginUrl = loginUrl;
    }

    public String getBrowserUrl() {
        return browserUrl;
    }

    /**
     * The parameter is named targetUrl, but it replaces the browser URL field.
     */
    public void setBrowserUrl(final String targetUrl) {
        this.browserUrl = targetUrl;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(final String loginUrl) {
        this.loginUrl = loginUrl;
    }
}
