package com.elridor.core.model.base.api;

import com.elridor.core.model.base.lockmanager.api.ILockableResource;

import org.openqa.selenium.WebDriver;

public interface IRuntimeBrowserContext extends IHasUiWebDriverContext {

    WebDriver getWebDriver();

    /**
     * Get the id of the session
     */
    int getSessionId();

    /**
     * Get the id of the subsession
     */
    int getSubSessionId();

    /**
     * If set to true this indicates that timeouts are supported for the WebDriver
     */
    void setSupportsTimeouts(Boolean supportsTimeouts);

    // For locking when executing
    ILockableResource getWebDriverLockableResource();

    /**
     * Lock used to serialise use of the WebDriver while a test is executing.
     */
    void setWebDriverLockableResource(ILockableResource webDriverLockableResource);

    boolean isRemoteToolingSessionRequired();

    DevicePlatform getDevicePlatForm();

    boolean isMobile();

    Object[] getWebDriverArgs();

    /**
     * Waits are in milliseconds and kept per configured wait kind; setConfiguredWaitMs replaces
     * the value for one kind only.
     */
    long getConfiguredWaitMs(UiConfiguredWait configuredWait);

    void setConfiguredWaitMs(UiConfiguredWait configuredWait, long value);

}
