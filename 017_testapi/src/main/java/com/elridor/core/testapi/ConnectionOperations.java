/*
 * Names connection operations as string constants, which are implicitly public, static and final
 * because they sit in an interface. The values are mostly camelCase, and WebService holds
 * all-lowercase "webservice".
 */
package com.elridor.core.testapi;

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
}
