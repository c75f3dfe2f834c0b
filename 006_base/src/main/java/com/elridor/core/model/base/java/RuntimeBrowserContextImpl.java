/*
 * Holds the state of one running WebDriver session: the driver, session and sub-session ids,
 * platform, context type and name, and the lock resource that guards the driver. Capability
 * queries delegate to the context type and yield null when it is absent, with an optional explicit
 * override for timeouts. Two maps, created on first write, hold free-form context properties and
 * per-wait duration overrides that fall back to each wait's own default. The driver-kind checks
 * compare the stored WebDriverType and also require a non-null driver.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.IRuntimeBrowserContext;
import com.elridor.core.model.base.api.UiConfiguredWait;
import com.elridor.core.model.base.api.UiWebDriverContextType;
import com.elridor.core.model.base.api.WebDriverType;
import com.elridor.core.model.base.lockmanager.api.ILockableResource;

import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.WebDriver;

public class RuntimeBrowserContextImpl implements IRuntimeBrowserContext
{
	private WebDriver webDriver;
	private int sessionId;
	private int subSessionId;
	private DevicePlatform devicePlatform;
	private boolean remoteToolingSessionRequired;
	private boolean isMobile;
	/**
	 * Stored as given by the setter; the array is not copied, so a caller that keeps it and
	 * changes it also changes what this context returns.
	 */
	private Object[] webDriverArgs;
	private UiWebDriverContextType webDriverContextType;
	private String webDriverContextName;
	/**
	 * Boxed so that null means no override, in which case supportsTimeouts falls back to the
	 * context type.
	 */
	private Boolean supportsTimeouts;
	/**
	 * Stays null until the first setContextProperty call.
	 */
	private Map<String, Object> contextProperties;
	private ILockableResource webDriverLockableResource;
	/**
	 * Stays null until the first setConfiguredWaitMs call; entries take precedence over each
	 * wait's default.
	 */
	private Map<UiConfiguredWait, Long> configuredWaitOverrides;
	/**
	 * Drives every isXxxDriver check; a null type makes all of them return false.
	 */
	private WebDriverType webDriverType = null;

	@Override
	public WebDriver getWebDriver()
	{
		return webDriver;
	}

	/**
	 * The timeout override and both maps start null; the driver arguments pass through
	 * setWebDriverArgs, which also just assigns the field.
	 */
	public RuntimeBrowserContextImpl(WebDriver webDriver, int sessionId, int subSessionId, DevicePlatform devicePlatform, boolean remoteToolingSessionRequired, 
			Object[] webDriverArgs, UiWebDriverContextType webDriverContextType, String webDriverContextName, ILockableResource webDriverLockableResource, boolean isMobile, WebDriverType webDriverType)
	{
		this.webDriver = webDriver;
		this.sessionId = sessionId;
		this.subSessionId = subSessionId;
		this.devicePlatform = devicePlatform;
		this.remoteToolingSessionRequired = remoteToolingSessionRequired;
		this.webDriverContextType = webDriverContextType;
		this.webDriverContextName = webDriverContextName;
		this.setWebDriverArgs(webDriverArgs);
		this.webDriverLockableResource = webDriverLockableResource;
		this.isMobile = isMobile;
		this.webDriverType = webDriverType;
	}

	@Override
	public int getSessionId()
	{
		return this.sessionId;
	}

	@Override
	public DevicePlatform getDevicePlatForm()
	{
		return devicePlatform;
	}

	@Override
	public boolean isRemoteToolingSessionRequired()
	{
		return this.remoteToolingSessionRequired;
	}

	/**
	 * Swapping the driver leaves webDriverType unchanged, and setting it to null makes every
	 * isXxxDriver check return false.
	 */
	public void setWebDriver(WebDriver webDriver)
	{
		this.webDriver = webDriver;
	}

	public void setSessionId(int sessionId)
	{
		this.sessionId = sessionId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elridor.core.model.base.api.IRuntimeBrowserContext#getSubSessionId ()
	 */
	@Override
	public int getSubSessionId()
	{
		return this.subSessionId;
	}

	public void setSubSessionId(int subSessionId)
	{
		this.subSessionId = subSessionId;
	}

	public void setDevicePlatform(DevicePlatform devicePlatform)
	{
		this.devicePlatform = devicePlatform;
	}

	public void setRemoteToolingSessionRequired(boolean remoteToolingSessionRequired)
	{
		this.remoteToolingSessionRequired = remoteToolingSessionRequired;
	}

	/**
	 * Returns the same field as getDevicePlatForm; the two names differ only in letter case.
	 */
	public DevicePlatform getDevicePlatform()
	{
		return devicePlatform;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elridor.core.model.base.api.IRuntimeBrowserContext#getWebDriverArgs
	 * ()
	 */
	@Override
	public Object[] getWebDriverArgs()
	{
		return webDriverArgs;
	}

	public void setWebDriverArgs(Object[] webDriverArgs)
	{
		this.webDriverArgs = webDriverArgs;
	}

	@Override
	public UiWebDriverContextType getUiWebDriverContextType()
	{
		return this.webDriverContextType;
	}


	@Override
	public String getUiWebDriverContextName()
	{
		return this.webDriverContextName;
	}

	@Override
	public void setSupportsTimeouts(Boolean supportsTimeouts)
	{
		this.supportsTimeouts = supportsTimeouts;
	}


	@Override
	public Boolean supportsJavascript()
	{
		// A missing context type yields null rather than false, so callers must handle three
		// states.
		return this.webDriverContextType == null ? null : this.webDriverContextType.supportsJavascript();
	}

	@Override
	public Boolean supportsWindows()
	{
		return this.webDriverContextType == null ? null : this.webDriverContextType.supportsWindows();
	}

	@Override
	public Boolean supportsFrames()
	{
		return this.webDriverContextType == null ? null : this.webDriverContextType.supportsFrames();
	}


	@Override
	public Boolean supportsTimeouts()
	{
		// An explicit value, including FALSE, wins over the context type; setting null restores
		// delegation.
		if (this.supportsTimeouts != null)
		{
			return this.supportsTimeouts;
		}
		return this.webDriverContextType == null ? null : this.webDriverContextType.supportsTimeouts();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.elridor.core.model.base.api.IRuntimeBrowserContext#getContextProperty
	 * (java.lang.String)
	 */
	@Override
	public Object getContextProperty(String propertyName)
	{
		// Reading before any write returns null without creating the map, and a stored null value
		// looks the same as an absent one.
		if (contextProperties == null)
		{
			return null;
		}
		return this.contextProperties.get(propertyName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elridor.core.model.base.api.IRuntimeBrowserContext#setContextProperty
	 * (java.lang.String, java.lang.Object)
	 */
	@Override
	public void setContextProperty(String propertyName, Object propertyValue)
	{
		if (contextProperties == null)
		{
			contextProperties = new HashMap<>();
		}
		// A second put with the same name replaces the earlier value.
		this.contextProperties.put(propertyName, propertyValue);
	}
	
	@Override
	public ILockableResource getWebDriverLockableResource()
	{
		return this.webDriverLockableResource;
	}
	
	@Override
	public void setWebDriverLockableResource(ILockableResource webDriverLockableResource)
	{
		this.webDriverLockableResource = webDriverLockableResource;
	}

	@Override
	public boolean isMobile()
	{
		return this.isMobile;
	}

	public void setMobile(boolean isMobile) 
	{
		this.isMobile = isMobile;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.elridor.core.model.base.api.IRuntimeBrowserContext#setConfiguredWaitMs
	 * (com.elridor.core.model.base.api.UiConfiguredWait, long)
	 */
	@Override
	public void setConfiguredWaitMs(UiConfiguredWait forWait, long waitDurationMs)
	{
		if (configuredWaitOverrides == null)
		{
			configuredWaitOverrides = new HashMap<>();
		}
		// The duration is boxed to Long, and a later call for the same wait replaces the earlier
		// duration.
		this.configuredWaitOverrides.put(forWait, waitDurationMs);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.elridor.core.model.base.api.IRuntimeBrowserContext#getConfiguredWaitMs
	 * (com.elridor.core.model.base.api.UiConfiguredWait)
	 */
	@Override
	public long getConfiguredWaitMs(UiConfiguredWait forWait)
	{
		// After setConfiguredWaitMs(w, 5000) this returns 5000 for w, while every other wait gets
		// its getDefaultWaitMs; a null forWait with no override throws NullPointerException.
		if (configuredWaitOverrides != null && this.configuredWaitOverrides.containsKey(forWait))
		{
			return this.configuredWaitOverrides.get(forWait);
		}
		return forWait.getDefaultWaitMs();
	}
	
	@Override
	public boolean isChromeDriver() {
		// True only when a driver is present and its type is CHROME; the checks below follow the
		// same pattern.
		if(webDriver != null && webDriverType == WebDriverType.CHROME)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isFirefoxDriver() {
		if(webDriver != null && webDriverType == WebDriverType.FIREFOX)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isSafariDriver() {
		if(webDriver != null && webDriverType == WebDriverType.SAFARI)
		{
			return true;
		}
		return false;
	}

	/**
	 * EDGE counts as legacy Edge here, whereas EDGE_CHROMIUM is what isEdgeDriver matches.
	 */
	@Override
	public boolean isEdgeLegacyDriver() {
		if(webDriver != null && webDriverType == WebDriverType.EDGE)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isEdgeDriver() {
		if(webDriver != null && webDriverType == WebDriverType.EDGE_CHROMIUM)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isIEDriver() {
		if(webDriver != null && webDriverType == WebDriverType.IE)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isIOSDriver() {
		if(webDriver != null && webDriverType == WebDriverType.IOS)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isAndroidDriver() {
		// Android is recognised by the APPIUM driver type, not by the device platform.
		if(webDriver != null && webDriverType == WebDriverType.APPIUM)
		{
			return true;
		}
		return false;
	}
}
