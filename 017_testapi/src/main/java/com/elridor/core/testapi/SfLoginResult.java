/*
 * Builds a login result that captures browser session cookies after a successful login. When the
 * login succeeded and a driver is given, the constructor blocks until the browser holds the disco
 * cookie. It then copies the sid, disco and oid cookies into the result and uses sid's value as
 * the session id. A failed login or a null driver leaves only the success flag and feedback that
 * were passed to the parent.
 */
package com.elridor.core.testapi;

import com.elridor.core.testapi.java.LoginResultImpl;

import org.openqa.selenium.Cookie;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;

@SuppressWarnings("squid:S2039")
public class SfLoginResult extends LoginResultImpl
{
    public static final String PORTABLE_TAG = "sfLoginResult";

    public static final String COOKIE_SF_SID = "sid";
    public static final String COOKIE_SF_DISCO = "disco";
    public static final String COOKIE_SF_OID = "oid";
    public static final String COOKIE_SF_ID = "id";

    public SfLoginResult()
    {

    }

    /**
    * @param successful  true if the login was successful.
    * @param feedback feedback from the login attempt.
    * @param webDriver the selenium webdriver that instigated the login.  On success its session cookies are captured.
    */
    public SfLoginResult(boolean successful, String feedback, WebDriver webDriver)
    {
        super(successful, feedback, null);
        if (successful)
        {
            if (webDriver != null) {
                // Polls for up to 120 seconds until the disco cookie exists. Selenium's until
                // throws a TimeoutException when the time runs out, so the constructor fails
                // instead of returning a result without cookies.
                new WebDriverWait(webDriver, 120).until(new ExpectedCondition<Boolean>() {
                    @Override
                    public Boolean apply(WebDriver webDriver) {
                        Cookie discoCookie = webDriver.manage().getCookieNamed(COOKIE_SF_DISCO);
                        if (discoCookie != null) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                // Each cookie is read again after the wait and added only if present. A missing
                // sid therefore leaves the session id unset but does not stop disco and oid from
                // being added.
                Cookie sessionIdCookie = webDriver.manage().getCookieNamed(COOKIE_SF_SID);
                if (sessionIdCookie != null) {
                    this.setSessionId(sessionIdCookie.getValue());
                    this.addCookie(sessionIdCookie);
                }

                Cookie discoCookie = webDriver.manage().getCookieNamed(COOKIE_SF_DISCO);
                if (discoCookie != null) {
                    this.addCookie(discoCookie);
                }

                Cookie oidCookie = webDriver.manage().getCookieNamed(COOKIE_SF_OID);
                if (oidCookie != null) {
                    this.addCookie(oidCookie);
                }
            }
        }
    }
}
