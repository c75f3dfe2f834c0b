/*
 * Holds the settings and state that one web session shares across requests: a CookieManager built
 * from the cookie policy, the credentials, and a cached OAuth2 access token. A request first calls
 * setCurrent, which installs the cookie manager as the JVM-wide default cookie handler and, for
 * Auto or unset authentication, sets or clears network credentials. clearCurrent undoes both for
 * requests that have no session. configureConnection is then called on each opened connection; for
 * OAuth2UsernameAndPassword it fetches a token once and adds it as an Authorization header.
 */
package com.elridor.plugins.bundled.apis.web;

import com.elridor.core.connection.support.OAuthSupport;
import com.elridor.core.support.java.MessagingSupport;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/** Create a web session to be used with other web APIs
 *
 */
public class HttpSession {

  /**
   * HttpRequest's sessionName parameter names this value class to link it to session values.
   */
  public static final String SESSIONNAME_CLASS="HttpSessionName";

  public enum AuthenticationMethod { Auto, OAuth2UsernameAndPassword }

  
  //--------------------------------
  // Instance variables
  //--------------------------------
  
  private String name;
  private String baseUrl;
  private String userId;
  private String password;
  private String domain;
  private AuthenticationMethod authenticationMethod;
  private String authenticationServer;
  private String clientId;
  private String clientSecret;
  private CookiePolicy cookiePolicy;
  private boolean followRedirects;
  
  /**
   * Filled on the first OAuth2 configureConnection call and reused after that; changing userId or
   * password does not reset it.
   */
  private String oauthAccessToken; // Cached access token for OAuth2
  
  private CookieManager cookieManager;
  
  
  //--------------------------------
  // Constructor
  //--------------------------------

  public HttpSession(String name, String baseUrl, AuthenticationMethod authMethod, String userId
    , String password, String domain, String authServer, String clientId, String clientSecret
    , boolean followRedirects, CookiePolicy cookiePolicy
  ) {
    super();
    this.name=name;
    this.baseUrl=baseUrl;
    this.userId=userId;
    this.password=password;
    this.domain=domain;
    this.cookiePolicy=cookiePolicy;
    this.followRedirects=followRedirects;
    this.authenticationMethod=authMethod;
    this.authenticationServer=authServer;
    this.clientId=clientId;
    this.clientSecret=clientSecret;
    // A null store makes CookieManager use its default in-memory store. setCookiePolicy updates
    // both this manager and the field, so the two stay the same.
    this.cookieManager=new CookieManager(null, cookiePolicy);
    
  }

  
  //--------------------------------
  // API
  //--------------------------------
  
  public CookieHandler getCookieHandler() {
    return cookieManager;
  }


  public CookiePolicy getCookiePolicy() {
    return cookiePolicy;
  }


  public void setCookiePolicy(CookiePolicy cookiePolicy) {
    this.cookiePolicy=cookiePolicy;
    this.cookieManager.setCookiePolicy(cookiePolicy);
  }


  public String getDomain() {
    return domain;
  }


  public void setDomain(String domain) {
    this.domain=domain;
  }

  
  public boolean isFollowRedirects() {
    return followRedirects;
  }


  public void setFollowRedirects(boolean followRedirects) {
    this.followRedirects=followRedirects;
  }


  public String getName() {
    return name;
  }


  public void setName(String name) {
    this.name = name;
  }


  public String getBaseUrl() {
    return baseUrl;
  }


  public String getPassword() {
    return password;
  }


  public void setPassword(String password) {
    this.password = password;
  }


  public String getUserId() {
    return userId;
  }


  public void setUserId(String userId) {
    this.userId = userId;
  }


  /**
   * Only the name, value, secure flag and path are copied. The cookie is stored against the given
   * URI in the session's own cookie store.
   */
  public void addCookie(URI uri, Cookie testCookie) {
    HttpCookie httpCookie=new HttpCookie(testCookie.cookieName, testCookie.value);
    httpCookie.setSecure(testCookie.secure);
    httpCookie.setPath(testCookie.path);
    cookieManager.getCookieStore().add(uri, httpCookie);
  }


  public void setCurrent() {
    CookieHandler.setDefault(cookieManager);
    // With OAuth2, the network credentials are left untouched; the token is added to each
    // connection instead.
    if (this.authenticationMethod==null || this.authenticationMethod==AuthenticationMethod.Auto) {
      if (StringUtils.isEmpty(userId)) {
        MessagingSupport.clearNetworkCredentials();
      } else {
        MessagingSupport.setNetworkCredentials(userId, password, domain);
      }
    }
  }


  public static void clearCurrent() {
    MessagingSupport.clearNetworkCredentials();
    CookieHandler.setDefault(null);
  }


  public void configureConnection(Logger testLogger, HttpURLConnection connection) {
    if (authenticationMethod==AuthenticationMethod.OAuth2UsernameAndPassword) {
      if (oauthAccessToken==null) {
        OAuthSupport.OAuthLogonResult oauthLogonResult = OAuthSupport
          .doUsernameAndPasswordFlow(testLogger, authenticationServer, clientId
            , clientSecret, userId, password
          );
        this.oauthAccessToken=oauthLogonResult.getAccessToken();
      }
      // The header value is "OAuth " followed by the token. addRequestProperty adds rather than
      // replaces, so each call adds another header value.
      connection.addRequestProperty("Authorization", new StringBuilder()
        .append("OAuth ")
        .append(oauthAccessToken)
        .toString());
    }
    
  }

}
