/*
 * Exposes a running browser session: its WebDriver and creation arguments, session and sub-session
 * numbers, platform, the lockable resource tied to the driver, per-kind wait times in
 * milliseconds, and flags that tell which driver family is in use.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.model.base.lockmanager.api.ILockableResource;

import org.openqa.selenium.WebDriver;

public interface IRuntimeBrowserContext extends IHasUiWebDriverContext {

    public WebDriver getWebDriver();

    public int getSessionId();

    public int getSubSessionId(); // Integer representing the 'position' of the sub-session in the session

    public DevicePlatform getDevicePlatForm();

    // Indicates if a tooling session is required
    public boolean isRemoteToolingSessionRequired();


    public Object[] getWebDriverArgs();

    /**
     * Takes a boxed Boolean, so null is accepted as well as true and false.
     */
    public void setSupportsTimeouts(Boolean supportsTimeouts);

    public ILockableResource getWebDriverLockableResource();

    public void setWebDriverLockableResource(ILockableResource webDriverLockableResource);
    
    public boolean isMobile();
    
    /**
     * Waits are read and replaced per UiConfiguredWait kind, always in milliseconds.
     */
    public long getConfiguredWaitMs(UiConfiguredWait waitTimeType);
    
    public void setConfiguredWaitMs(UiConfiguredWait waitTimeType, long newWaitMs);

    public boolean isChromeDriver();
    public boolean isFirefoxDriver();
    public boolean isSafariDriver();
    public boolean isEdgeLegacyDriver(); 
    public boolean isEdgeDriver(); 
    public boolean isIEDriver();
    public boolean isIOSDriver();
    public boolean isAndroidDriver();
    

}
