/*
 * String keys naming connection operations, covering reads and writes, messaging, database
 * statements, execution, UI opening and connection, SOAP, REST and HTTP requests, and SSO logon;
 * interface fields are implicitly public static final.
 */
package com.elridor.core.testapi;

/**
 * Core connection operations
 */
public interface ConnectionOperations {

	String Read = "read";
	String Write = "write";
	String Send = "send";
	String Receive = "receive";
	String Publish = "publish";
	String Subscribe = "subscribe";
	String DbConnect = "dbConnect";
	String DbRead = "dbRead";
	String SqlQuery = "sqlQuery";
	String DbInsert = "dbInsert";
	String DbUpdate = "dbUpdate";
	String DbDelete = "dbDelete";
	String DbCall = "dbCall";
	String Execute = "execute";
	String UiOpen = "uiOpen";
	String UiConnect = "uiConnect";
	String SoapRequest = "soapRequest";
	String RestRequest = "restRequest";
	String HttpRequest = "httpRequest";
	String SsoLogon = "ssoLogon";
	String WebService = "webservice";
	
	String ConnectionDetail = "ConnectionDetail";
}
