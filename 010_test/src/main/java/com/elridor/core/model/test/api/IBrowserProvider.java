package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.serialization.api.IPortable;

/**
 * Represent a Browser Provider configuration in ANT Settings of the Test Project
 *
 */
public interface IBrowserProvider extends IHasName,

IHasBrowserPlatformProperties,

IHasBrowserProviderDevices,

IHasTestProject,

IWithPropertyChangeSupport,

IPortable
{

	/**
	 * The XML identifier to use for this method in the /settings/antSettings/browserProvider element.
	 */
	String PORTABLE_TAG = "browserProvider";

	/**
	 * @return Browser Provider Type Name -- Remote or SauceLabs etc..
	 */
	public String getBrowserProviderTypeName();
	
	/**
	 * @param browserProviderTypeName Browser Provider Type Name -- Remote or SauceLabs etc..
	 */
	public void setBrowserProviderTypeName(String browserProviderTypeName);
	
	
	/**
	 * Get IBrowserPlatformProperty that match test environment, device platform and secure storage node Id.
	 * Merge in the absent secrets (ie. username/accesskey) from secure storage as required.
	 * @param testProject The Test Project
	 * @param currentEnvironmentItem The current Test Enviromment
	 * @return ISelectedBrowserConfiguration object
	 */
	public ISelectedBrowserConfiguration getSelectedBrowserConfiguration(ITestProject testProject, String currentEnvironmentItem);
	
	
	
	/**
	 *  @param secureStorageNodeId Value used for getting associated secrets from secure storage when the browserplatform property does not have credentials.
	 *  
	 */
	public void setSecureStorageNodeId(String secureStorageNodeId);

	
	
	/**
	 *  @return Value used for getting associated secrets from secure storage when the browserplatform property does not have credentials.
	 *  
	 */
	public String getSecureStorageNodeId();



}
