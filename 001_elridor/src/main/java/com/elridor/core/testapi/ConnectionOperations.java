package com.elridor.core.testapi;

/**
 * Names of the operations that can be performed on a connection.
 */
public interface ConnectionOperations
{
	// IO Operations
	String Read = "read";
	String Write = "write";
	String Send = "send";
	String Receive = "receive";
	String Publish = "publish";
	String Subscribe = "subscribe";

	// DB ConnectionIOOperations
	String DbConnect = "dbConnect";
	String DbRead = "dbRead";
	String SqlQuery = "sqlQuery";
	String DbInsert = "dbInsert";
	String DbUpdate = "dbUpdate";
	String DbDelete = "dbDelete";
	String DbCall = "dbCall";

	// Connection Operations
	String Execute = "execute";

	// UI Connection Operations
	String UiOpen = "uiOpen";
	/**
	 * This is the same string as UiOperations.Connect, so the two constants match wherever the
	 * operation name is compared.
	 */
	String UiConnect = "uiConnect";
}
