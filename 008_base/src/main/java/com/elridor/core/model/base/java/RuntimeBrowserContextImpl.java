/*
 * Mutable holder for one browser automation session: the Selenium WebDriver, the session and
 * sub-session ids, the device platform, the mobile flag, the connection arguments, and the context
 * type and name. The JavaScript, window and frame capability queries delegate to the
 * UiWebDriverContextType and yield null when no type is set. Timeout support does the same unless
 * an explicit per-instance override has been set. Two lazily created maps hold free-form named
 * properties and per-wait millisecond overrides; a wait with no override falls back to its
 * UiConfiguredWait default.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.IRuntimeBrowserContext;
import com.elridor.core.model.base.api.UiConfiguredWait;
import com.elridor.core.model.base.api.UiWebDriverContextType;
import com.elridor.core.model.base.lockmanager.api.ILockableResource;

import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.WebDriver;

@SuppressWarnings("restriction")
public class RuntimeBrowserContextImpl implements IRuntimeBrowserContext
{
	private WebDriver webDriver;
	private int sessionId;
	private int subSessionId;
	private DevicePlatform devicePlatform;
	private boolean remoteToolingSessionRequired;
	private boolean isMobile;
	private Object[] webDriverArgs;
	private UiWebDriverContextType webDriverContextType;
	private String webDriverContextName;
	private Boolean supportsTimeouts; /** Overrides the timeout support of the context type when set. Default=null  */
	/**
	 * Created on the first setContextProperty call; until then every lookup returns null.
	 */
	private Map<String, Object> contextProperties;
	private ILockableResource webDriverLockableResource;
	/**
	 * Created on the first setConfiguredWaitMs call; a wait absent from the map uses its own
	 * default duration.
	 */
	private Map<UiConfiguredWait, Long> configuredWaitOverrides;

	@Override
	public WebDriver getWebDriver()
	{
		return webDriver;
	}

	/**
	 * webDriverArgs goes through setWebDriverArgs, so any logic later added to that setter also
	 * applies at construction.
	 */
	public RuntimeBrowserContextImpl(
		  WebDriver webDriver
		, int sessionId
		, int subSessionId
		, DevicePlatform devicePlatform
		, boolean remoteToolingSessionRequired
		, Object[] webDriverArgs
		, UiWebDriverContextType webDriverContextType
		, String webDriverContextName
		, ILockableResource webDriverLockableResource
		, boolean isMobile)
	{
		this.webDriver = webDriver;
		this.sessionId = sessionId;
		this.subSessionId = subSessionId;
		this.devicePlatform = devicePlatform;
		this.remoteToolingSessionRequired = remoteToolingSessionRequired;
		this.webDriverContextType = webDriverContextType;
		this.webDriverContextName = webDriverContextName;
		setWebDriverArgs(webDriverArgs);
		this.webDriverLockableResource = webDriverLockableResource;
		this.isMobile = isMobile;
	}
	
	@Override
	public int getSessionId() {
		return sessionId;
	}

	/**
	 * Returns the same field as getDevicePlatform.
	 */
	@Override
	public DevicePlatform getDevicePlatForm() {
		return devicePlatform;
	}

	@Override
	public boolean isRemoteToolingSessionRequired() {
		return remoteToolingSessionRequired;
	}

	public void setWebDriver( WebDriver webDriver )
	{
		this.webDriver = webDriver;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
	
	@Override
	public int getSubSessionId()
	{
		return subSessionId;
	}
	
	public void setSubSessionId(int subSessionId) {
		this.subSessionId = subSessionId;
	}

	public void setDevicePlatform(DevicePlatform devicePlatform) {
		this.devicePlatform = devicePlatform;
	}

	public void setRemoteToolingSessionRequired(boolean remoteToolingSessionRequired) {
		this.remoteToolingSessionRequired = remoteToolingSessionRequired;
	}

	public DevicePlatform getDevicePlatform() {
		return devicePlatform;
	}

	@Override
	public Object[] getWebDriverArgs() {
		return webDriverArgs;
	}
	
	/** Sets the list of arguments that were used to connect to the WebDriver.  If contents of array need to be changed then new array should be set. */
	public void setWebDriverArgs(Object[] webDriverArgs) {
		this.webDriverArgs = webDriverArgs;
	}

	/**
	 * @return the webDriverContextType
	 */
	@Override
	public UiWebDriverContextType getUiWebDriverContextType()
	{
		return webDriverContextType;
	}

	/**
	 * @return the webDriverContextName
	 */
	@Override
	public String getUiWebDriverContextName()
	{
		return webDriverContextName;
	}
	
	@Override
	public void setSupportsTimeouts(Boolean value) { supportsTimeouts = value; }
	
	@Override
	public Boolean supportsJavascript()
	{
		// Null means no context type is known, which callers can tell apart from an explicit
		// false.
		return webDriverContextType == null ? null : webDriverContextType.supportsJavascript();
	}
	
	@Override
	public Boolean supportsWindows()
	{
		return webDriverContextType == null ? null : webDriverContextType.supportsWindows();
	}
	
	@Override
	public Boolean supportsFrames()
	{
		return webDriverContextType == null ? null : webDriverContextType.supportsFrames();
	}
	
	@Override
	public Boolean supportsTimeouts()
	{
		// For example, setSupportsTimeouts(false) makes this return false even if the context type
		// reports true; setSupportsTimeouts(null) restores the delegation.
		if (supportsTimeouts != null)
			return supportsTimeouts;		// Explicit override takes precedence over the context type
		
		return webDriverContextType == null ? null : webDriverContextType.supportsTimeouts();
	}

	@Override
	public Object getContextProperty(String name)
	{
		// Avoids creating the map only to read from it; any name returns null before the first
		// put.
		if (contextProperties == null)
			return null;
		
		return contextProperties.get(name);
	}

	@Override
	public void setContextProperty(String name, Object value)
	{
		if (contextProperties == null)
			contextProperties = new HashMap<String, Object>();
		
		contextProperties.put(name, value);
	}

	@Override
	public ILockableResource getWebDriverLockableResource() { return webDriverLockableResource; }

	@Override
	public void setWebDriverLockableResource(ILockableResource webDriverLockableResource)
	{
		this.webDriverLockableResource = webDriverLockableResource;
	}

	@Override
	public boolean isMobile() {
		return isMobile;
	}

	public void setMobile(boolean isMobile) {
		this.isMobile = isMobile;
	}

	@Override
	public void setConfiguredWaitMs(UiConfiguredWait forWait, long waitDurationMs)
	{
		if (configuredWaitOverrides == null)
			configuredWaitOverrides = new HashMap<>();
		
		configuredWaitOverrides.put(forWait, waitDurationMs);
	}

	@Override
	public long getConfiguredWaitMs(UiConfiguredWait forWait)
	{
		// The stored values come from a primitive long, so get cannot return null here and
		// unboxing cannot fail. For example, after setConfiguredWaitMs(w, 5000) this returns 5000
		// instead of w.getDefaultWaitMs().
		if (configuredWaitOverrides != null && configuredWaitOverrides.containsKey(forWait))
			return configuredWaitOverrides.get(forWait);
		
		return forWait.getDefaultWaitMs();
	}

}
