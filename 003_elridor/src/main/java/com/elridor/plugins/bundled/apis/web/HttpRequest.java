/*
 * Sends one HTTP request described by the public fields and stores the response as a named value
 * in the test execution context. execute first looks up the named session in the context and makes
 * it current, or clears any current session. buildUrl then joins the session base URL with the
 * address and, for Get, adds the encoded parameters as a query string. The connection is opened
 * through a proxy if one is configured, and it gets the method, headers and cookies; for Post the
 * parameters are appended to the body after the data. The response is decoded, then parsed as JSON
 * or read as text, and saved under resultName with resultScope.
 */
package com.elridor.plugins.bundled.apis.web;

import com.elridor.core.connection.support.ConnectionSupport;
import com.elridor.core.content.api.ContentFormat;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.HttpSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.proxy.ProxyFactory;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.ChoiceListType;
import com.elridor.core.testapi.annotations.ChoiceListValue;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;
import com.elridor.core.testapi.annotations.TestApiParameterGroups;
import com.elridor.core.testapi.annotations.TestApiResultName;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;
import com.elridor.core.testapi.annotations.TextType;
import com.elridor.core.testapi.annotations.VariableNameType;
import com.elridor.core.testapi.exceptions.TestFailure;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * The annotations describe this API to the test framework: each field's parameterGroup refers to
 * one of the groups declared here, and the call title expression shows the address and resultName
 * fields.
 */
@Deprecated
/** An HTTP request
 */
@TestApi(
  title = "Adhoc Web Request",
  summary="Submits a HTTP request to a website and stores the result.",
  remarks="",
  apiCallTitleExpression="Adhoc Web Request: {address}⇒{resultName}",
  defaultApiGroups="Data",
  aliases="com.otgsolutions.testbench.apis.bundled.web.HttpRequest"
  )
@TestApiParameterGroups(
    parameterGroups = {
      @TestApiParameterGroup(
        groupName = "request",title = "Request"
      ),
      @TestApiParameterGroup(
        groupName = "parameters",title = "Request Parameter"
      ),
      @TestApiParameterGroup(
        groupName = "result",title = "Result"
      ),
      @TestApiParameterGroup(
        groupName = "options",title = "Options"
      ),
      @TestApiParameterGroup(
        groupName = "cookies",title = "Cookie",
        imagePath = "icons/itemtypes/cookie_16x16.png",
        newItemImagePath = "icons/actions/addcookie_16x16.png"
      )
    }
)
public class HttpRequest {

  // Either a full URL or, when the session has a base URL, a path relative to it. An address
  // starting with http: or https: is used as it is, even when the session has a base URL (see
  // buildUrl).
  @TestApiParameter(
      seq = 1, parameterGroup = "request",
      title = "Website Address",
      summary = "The protocol, host name, port number (optional) and path (optional) to be posted to.  For example: http://example.com:80/page1.html.",
      mandatory = true
      )
  @TextType(
      maxLines = -1
      )
  public String address;

  // The constant name is upper-cased to become the HTTP method, so Delete is sent as "DELETE".
  // Patch is sent as POST with an X-HTTP-Method-Override header of "PATCH".
  public enum RequestType { Get, Post, Put, Patch, Delete, Head };
  
  // One name/value pair; appendParameters URL-encodes the name and the value separately before
  // joining them with '='.
  public static class Parameter {
    @TestApiParameter(
      seq=1, 
          title="Name",
          summary="The parameter name.",
          mandatory=true
          )
    @TextType(
      maxLines=1
      )
      public String name;
  
    @TestApiParameter(
      seq=2,
      title="Value",
      summary="The paramater value.",
      mandatory=true
      )
      public String value;
      }

  // Chooses both the HTTP method and where parameters go: Get puts them in the query string, Post
  // puts them in the body, and Put, Patch, Delete and Head do not send them at all.
  @TestApiParameter(
      seq = 2, parameterGroup = "request",
      title = "Request Type",
      summary = "How the request should be sent.",
      mandatory = true,
      defaultValue="Post"
      )
  public RequestType requestType = RequestType.Post;
  
  // Raw body text, written before any Post parameters; non-empty data makes the request send a
  // body whatever the request type.
  @TestApiParameter(
      seq = 3, parameterGroup = "request",
      title = "Data",
      summary = "The data to be sent."
      )
  public String data;
  
  // A null or empty list adds nothing to the URL or the body.
  @TestApiParameter(
      seq = 10,
      title = "Parameter",
      summary = "Parameters to be added to the request.  The are encoded"
          + " and added to the Address (if Request Type is Get) or body (Post).",
      remarks="",
      parameterGroup="parameters",
      containedType=Parameter.class
      )
  public List<Parameter> parameters;

  // The key used to look up the session in the test execution context. An empty name, a missing
  // value or a value of another type all lead to a request without a session.
  @TestApiParameter(
    seq = 20, parameterGroup = "options",
    title="Session Name", 
    summary="The name of a previously created web session."
            + "<p/>"
            + "This provides authentication, cookie and session management."
            + "<p/>"
            + "Use the Create Web Session API to create a web session.",
    defaultValue="WebSession",
    valueClasses=HttpSession.SESSIONNAME_CLASS
    )
  @VariableNameType()
  public String sessionName="WebSession";

  // Sent as the Accept header only when non-empty.
  @TestApiParameter(
      seq = 40, parameterGroup = "options",
      title = "Accept",
      summary = "Semi colon-separated list of content-types"
              + " that should be advertised as supported.",
      defaultValue = "*/*"
          )
    @ChoiceListType(
      bounded=false, 
          multipleSelectionString=true, 
      multipleSelectionSeparator="; ", 
      values={
          @ChoiceListValue(value="*/*",title="Any (*/*)"),
          @ChoiceListValue(value="text/plain",title="Text (text/plain)"),
          @ChoiceListValue(value="text/html",title="HTML (text/html)"),
          @ChoiceListValue(value="application/json",title="JSON (application/json)"),
          @ChoiceListValue(value="application/xhtml+xml",title="XHTML(application/xhtml+xml)"),
          @ChoiceListValue(value="text/xml",title="XML (text/xml)"),
          @ChoiceListValue(value="application/xml",title="XML (application/xml)")
          }
      )
  public String accept;
  
  // Sent as the Accept-Encoding header only when non-empty.
  @TestApiParameter(
      seq = 41, parameterGroup = "options",
      title = "Accept Encoding",
      summary = "Comma-separated list of content-codings"
        + " that should be advertised as supported.",
      defaultValue = "gzip, deflate"
        )
    @ChoiceListType(
      bounded=false, 
          multipleSelectionString=true, 
      values={
          @ChoiceListValue("gzip"),
          @ChoiceListValue("deflate")
          }
      )
  public String acceptEncoding;
  
  // Only each cookie's name and value are used here; they are joined into a single Cookie header.
  @TestApiParameter(
      seq = 50,
      title = "Cookies",
      summary = "Additional cookies to be added to the request.",
      remarks="",
      parameterGroup="cookies",
      containedType=Cookie.class
      )
  public List<Cookie> requestCookies;

  // When this is empty the response is still read, but it is not stored.
  @TestApiParameter(
      seq = 100, parameterGroup = "result",
      title = "Response Result Name",
      summary = "The name that the response will be stored under.",
      defaultValue="WebResponse"
      )
  @TestApiResultName()
  public String resultName;

  // Passed unchanged to setValue as the lifetime of the stored response.
  @TestApiParameter(
      seq = 101, parameterGroup = "result",
          title = "Response Scope",
          summary = "The life-time of the stored response.",
          defaultValue="Test"
          )
  public ValueScope resultScope = ValueScope.Test;

  // Only Auto changes how the response is read: with Auto, a content type starting with
  // application/json is parsed as JSON, and every other case, including every other format value,
  // is stored as text.
  @TestApiParameter(
      seq = 102, parameterGroup = "result",
      title = "Response Format",
      summary = "The format that you'd like the response to be stored as.",
      defaultValue="Auto"
      )
  public ContentFormat resultFormat = ContentFormat.Auto;
  
  // Supplies the session object and receives the stored result.
  @TestExecutionContext
  public ITestExecutionContext testExecutionContext;
  
  // Receives progress messages and is also passed to the session and decoding helpers.
  @TestLogger
  public Logger testLogger;
  
  /** Submit the request
   */
  
  @TestApiExecutor
  public void execute() {
    HttpURLConnection connection = null;
    // Declared outside the try so the outer finally can close it on every exit path.
    OutputStreamWriter requestWriter = null;
    // Set by the response step; if reading fails, a TestFailure is thrown before this value is
    // stored.
    Object responseObject = null;

    try {
      
      //------------------
      // Send the request
      //------------------
      
      // Establish session
      HttpSession httpSession=null;
      if (!StringUtils.isEmpty(sessionName)) {
        Object httpSessionObj=testExecutionContext.getValue(sessionName, null); 
        if (httpSessionObj==null) {
          testLogger.warning(new StringBuilder()
                  .append("Web Session not found - no session will be used.  Session Name: ")
                  .append(sessionName)
                  .toString()
                  );
          // Clearing resets the default cookie handler, so cookies from a session made current by
          // an earlier call are not applied to this request.
          HttpSession.clearCurrent();
        } else if (!(httpSessionObj instanceof HttpSession)) {
          testLogger.warning(new StringBuilder()
                  .append("The Web Session is not of the expected type - no session will be used.  Session Name: ")
                  .append(sessionName)
                  .append(", expected type: ")
                  .append(HttpSession.class.getCanonicalName())
                  .append(", actual type: ")
                  .append(httpSessionObj.getClass().getCanonicalName())
                  .toString()
                  );
          HttpSession.clearCurrent();
        } else {
          httpSession=(HttpSession)httpSessionObj;
          // Installs this session's cookie manager as the JVM-wide default CookieHandler, which
          // HttpURLConnection consults to add stored cookies to requests and to keep the cookies
          // that responses set.
          httpSession.setCurrent();
        }
      } else {
        HttpSession.clearCurrent();
      }
      
      // This must come after the session is resolved, because the session's base URL can prefix
      // the address.
      String urlString=buildUrl(httpSession, address, requestType, parameters);

      testLogger.info(new StringBuilder()
        .append("Connecting to website.  Address: ").append(urlString)
        .toString()
        );

      try {
        URL url = new URL(urlString);
          // The proxy is chosen per URL. A null proxy, or one with no address (Proxy.NO_PROXY
          // reports a null address), means a direct connection.
          Proxy proxy=ProxyFactory.getInstance().getProxy(null, urlString);
          if (proxy==null || proxy.address()==null) {
            connection = (HttpURLConnection) url.openConnection();
          } else {
            connection = (HttpURLConnection) url.openConnection(proxy);
          }
        // Without a session, redirects are followed.
        connection.setInstanceFollowRedirects(httpSession==null?true:httpSession.isFollowRedirects());
        if (requestType == RequestType.Patch) {
          // HttpURLConnection has no PATCH; the override header carries it over POST.
          connection.setRequestMethod("POST");
          connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        } else {
          connection.setRequestMethod(requestType.name().toUpperCase());
        }
        if (httpSession!=null) {
          // This runs after the method is set and before the body is written. For OAuth2 sessions
          // it may fetch a token on first use and adds an Authorization header.
          httpSession.configureConnection(testLogger, connection);
        }
        } catch (MalformedURLException ex) {
        // Both failures report the configured address, not the URL built from it.
        throw new TestFailure(new StringBuilder()
                .append("The address is invalid.  Address: ")
                .append(address)
                .append(", Reason: ").append(ex.getLocalizedMessage()
                        ).toString()
                );
      } catch (IOException ex) {
        throw new TestFailure(new StringBuilder()
                .append("The address could not be opened.  Address: ")
                .append(address)
                .append(", Reason: ").append(ex.getLocalizedMessage()
                        ).toString()
            );
        }
      
      if (!StringUtils.isEmpty(accept)) {
        connection.setRequestProperty("Accept", accept);
      }
      if (!StringUtils.isEmpty(acceptEncoding)) {
        connection.setRequestProperty("Accept-Encoding", acceptEncoding);
      }
      // The additional cookies go in one Cookie header, to which a session's own cookies are joined
      // when the request is sent.
      StringBuilder cookieBuilder = new StringBuilder();
      // Two cookies a=1 and b=2 produce the header value "a=1; b=2".
      if (!CollectionSupport.isNullOrEmpty(requestCookies)) {
        for (Cookie cookie : requestCookies) {
          if (cookieBuilder.length()>0) {
            cookieBuilder.append("; ");
          }
          cookieBuilder.append(cookie.cookieName).append('=').append(cookie.value);
        }
      }
      if (cookieBuilder.length()>0) {
        connection.setRequestProperty("Cookie", cookieBuilder.toString());
      }
      StringBuilder payloadBuilder = new StringBuilder();
      if (!StringUtils.isEmpty(data)) {
        payloadBuilder.append(data);
      }
      // Parameters follow the data directly. Data "x=1" and parameter y=2 give the body "x=1&y=2",
      // because appendParameters adds '&' when the builder already has content.
      if (requestType == RequestType.Post) {
        appendParameters(payloadBuilder, parameters, false);
      }
      
      // A body is written only when there is something to send. getOutputStream connects the
      // request, so every header must already be set by this point, and setDoOutput has to be
      // called before it.
      if (payloadBuilder.length()>0 ) {
        try {
          testLogger.info(new StringBuilder()
                    .append("Sending payload.  Length: ")
                    .append(payloadBuilder.length())
                    .toString()
                    );
          connection.setDoOutput(true);
          // The payload is encoded as UTF-8.
          requestWriter = new OutputStreamWriter(connection.getOutputStream(), HttpSupport.UTF8);
          requestWriter.write(payloadBuilder.toString());
          requestWriter.flush();
        } catch (Exception ex) {
          throw new TestFailure(new StringBuilder()
                  .append("The data could not be sent.  Address: ")
                  .append(address)
                  .append(", Cause: ")
                  .append(MessageSupport.getExceptionClassesAndMessages(ex))
                  .toString()
                  );
        }
      }
    
      //--------------------
      // Get the response
      //--------------------

      InputStream responseStream=null;
      StringBuilder responseBuilder=new StringBuilder();
      try {
          // getContentType connects if needed and reads the response headers, so a request without
          // a body is actually sent here.
          String contentType = connection.getContentType();
          String encoding=connection.getContentEncoding();
          testLogger.info(new StringBuilder()
                    .append("Reading response.  Content Type: ")
                    .append(contentType)
                    .append(", Encoding: ")
                    .append(encoding)
                    .toString()
                    );
          responseStream=ConnectionSupport.getDecodedInputStream(testLogger, connection);

          if (resultFormat==ContentFormat.Auto) {
            if (contentType==null) {
              testLogger.info("Reading response as text.");
              responseObject=HttpSupport.readAsText(responseStream);
            } else if (contentType.startsWith("application/json")) {
              testLogger.info("Parsing JSON response.");
              // The charset is taken from the content type string and passed to the JSON parser.
              String charset = ConnectionSupport.getCharSet(contentType);
              responseObject = ConnectionSupport.parseJson(responseStream, charset);
            } else {
              testLogger.info("Reading response as text.");
              responseObject=HttpSupport.readAsText(responseStream);
            }
          } else {
            testLogger.info("Reading response as text.");
            responseObject=HttpSupport.readAsText(responseStream);
          }
          
      } catch (Exception ex) {
        // Any exception while reading or parsing becomes a TestFailure; the finally below still
        // closes the stream.
        throw new TestFailure(new StringBuilder()
                .append("The response could not be read.  Address: ")
                .append(address)
                .append(", Reason: ")
                .append(ex.getLocalizedMessage())
                .toString()
            );
      } finally {
        // Errors while closing are ignored, so they cannot replace a TestFailure that is already
        // being thrown.
        try {
          if (responseStream!=null) {
            responseStream.close();
          }
        } catch (Exception e) {}
      }
      
      
      
      //-------------------------------
      // Save the response
      //-------------------------------
      
      if (!StringUtils.isEmpty(resultName)) {
        
        // Stores the parsed object or the text under resultName, with the chosen scope.
        testExecutionContext.setValue(resultName, responseObject, resultScope);
        
        // FIXME - how do we know if it was successful
        testLogger.info(new StringBuilder()
          .append("Web Response stored successfully.  Name: ")
          .append(resultName)
          .append(", length: ").append(responseBuilder.length())
          .toString()
          );
      } else {
        testLogger.info("Result not stored because no responseName was given.");
      }

    } finally {
      // Closes the request writer on every exit, including when one of the TestFailures above is
      // thrown.
      try {
        if (requestWriter!=null) {
          requestWriter.close();
        }
      } catch (Exception e) {}
      
    }

  }

  private String buildUrl(HttpSession httpSession, String address, RequestType requestType, List<Parameter> parameters) {
    StringBuilder urlBuilder=new StringBuilder();
    if (httpSession!=null && !StringUtils.isEmpty(httpSession.getBaseUrl())
      && !address.startsWith("http:") && !address.startsWith("https:")
    ) {
      urlBuilder.append(httpSession.getBaseUrl());
      if (StringUtils.isEmpty(address) && !httpSession.getBaseUrl().endsWith("/") && !address.startsWith("/")) {
        urlBuilder.append('/');
      }
    }
    
    if (!StringUtils.isEmpty(address)) {
      if (urlBuilder.length()>0 
              && urlBuilder.charAt(urlBuilder.length()-1)!='/' && address.charAt(0)!='/') {
        urlBuilder.append('/');
      }
      urlBuilder.append(address);
    }
    
    if (requestType==RequestType.Get) {
      appendParameters(urlBuilder, parameters, true);
    }
    
    return urlBuilder.toString();
  }

  // Appends name=value pairs separated by '&'. When addQuerySeparator is set and the builder has
  // no '?' yet, the first pair gets a '?' in front. Otherwise a pair gets '&' in front only if the
  // builder already has content, so a body with no data starts without a leading '&'.
  private void appendParameters(StringBuilder toBuilder, List<Parameter> parameters, boolean addQuerySeparator) {
    if (CollectionSupport.isNullOrEmpty(parameters)) {
      return;
    }
    boolean needsQuerySeparator=addQuerySeparator && toBuilder.toString().indexOf('?')<0;
    for (Parameter parameter : parameters) {
      if (needsQuerySeparator) {
        toBuilder.append('?');
        needsQuerySeparator=false;
      } else if (toBuilder.length()>0) {
        toBuilder.append('&');
      }
      toBuilder.append(HttpSupport.urlEncode(parameter.name))
        .append('=')
        .append(HttpSupport.urlEncode(parameter.value));
    }
  }

}
