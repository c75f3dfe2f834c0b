package com.elridor.core.model.test.provider;

import com.elridor.core.model.test.api.IBrowserProvider;
import com.elridor.core.model.test.java.BrowserProviderImpl;

public class SeleniumLocalBrowserProvider extends BrowserProviderImpl implements IBrowserProvider {
	
	private String providerName;

	@Override
	public String getName() {
		// Returns null until setName has been called.
		return providerName;
	}
	
    /**
     * Sets the name of this provider.
     * 
     * @param name of the provider
     */
	@Override
	public void setName(String name) {
		providerName = name;		
	}
	
	
}
