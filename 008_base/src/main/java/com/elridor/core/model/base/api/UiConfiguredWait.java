/*
 * Names waits with a default duration in milliseconds; CLOSE_SCREEN_POST_WAIT defaults to 2000 ms.
 */
package com.elridor.core.model.base.api;

public enum UiConfiguredWait {
    CLOSE_SCREEN_POST_WAIT(2000),
    ;
    
    private long defaultWaitMs;
    
    UiConfiguredWait(long defaultWaitMs){
        this.defaultWaitMs = defaultWaitMs;
    }

    public long getDefaultWaitMs() {
        return defaultWaitMs;
    }
}
