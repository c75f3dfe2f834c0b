/*
 * Identifies a window by handle and name. toString passes the name first and the handle second to
 * BaseModelSupport.firstNotNullOrEmpty, and the constructor takes the handle first.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.model.base.java.BaseModelSupport;

public class UiWindowDetails {

    public String windowName;
    public String windowHandle;

    public UiWindowDetails(String windowHandle, String windowName) {
        this.windowHandle = windowHandle;
        this.windowName = windowName;
    }

    @Override
    public String toString() {
        return BaseModelSupport.firstNotNullOrEmpty(windowName, windowHandle);
    }

}
