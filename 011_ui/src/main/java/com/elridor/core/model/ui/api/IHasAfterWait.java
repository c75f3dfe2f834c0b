/*
 * Settings for a wait applied after an action. They cover the wait type, the field name or find-by
 * locator being watched, the timeout, polling interval and duration, and a silent flag. Property
 * change support lets listeners follow edits to these settings.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.FindByType;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;

public interface IHasAfterWait extends IWithPropertyChangeSupport {
    PageObjectWaitType getAfterWaitType();

    void setAfterWaitType(PageObjectWaitType afterWaitType);

    String getAfterWaitFieldName();

    void setAfterWaitFieldName(final String afterWaitFieldName);

    FindByType getAfterWaitFindByType();

    void setAfterWaitFindByType(final FindByType afterWaitFindByType);

    String getAfterWaitFindByLocator();

    void setAfterWaitFindByLocator(final String afterWaitFindByLocator);

    /**
     * The three integer settings are separate values, and this interface fixes no unit for any of
     * them.
     */
    int getAfterWaitTimeout();

    void setAfterWaitTimeout(final int timeout);

    int getAfterWaitInterval();

    void setAfterWaitInterval(final int interval);

    int getAfterWaitDuration();

    void setAfterWaitDuration(final int duration);
    
    boolean isAfterWaitSilent();

    void setAfterWaitSilent(final boolean afterWaitSilent);
}
