/*
 * Pairs a request id with a public result slot of type T for that request.
 */
package com.elridor.core.testexecution.controller.java;

class WaitingForResponse<T> {
	public WaitingForResponse(int requestId) {
		this.requestId = requestId;
	}

	public int requestId;
	public T result;
}
