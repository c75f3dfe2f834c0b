package com.elridor.core.connection.api;

import com.elridor.core.testapi.ILoginResult;

import java.util.Map;

/**
 * API for connection providers that perform an SSO login.
 * 
 */
public interface ISsoLoginProvider
{
	ILoginResult doSsoLogin(String connectionProviderName, Map<String, String> options) throws Exception;
}
