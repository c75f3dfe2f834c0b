/*
 * Settings for a wait applied before an action, matching the after-wait contract field for field.
 * They cover the wait type, the watched field or find-by locator, timeout, interval, duration and
 * a silent flag. Property change support lets listeners observe edits.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.FindByType;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;

public interface IHasBeforeWait extends IWithPropertyChangeSupport {
    PageObjectWaitType getBeforeWaitType();

    void setBeforeWaitType(PageObjectWaitType beforeWaitType);

    String getBeforeWaitFieldName();

    void setBeforeWaitFieldName(final String beforeWaitFieldName);

    FindByType getBeforeWaitFindByType();

    void setBeforeWaitFindByType(final FindByType beforeWaitFindByType);

    String getBeforeWaitFindByLocator();

    void setBeforeWaitFindByLocator(final String beforeWaitFindByLocator);

    /**
     * Timeout, interval and duration are independent integers, and no unit is fixed here.
     */
    int getBeforeWaitTimeout();

    void setBeforeWaitTimeout(final int beforeWaitTimeout);

    int getBeforeWaitInterval();

    void setBeforeWaitInterval(final int beforeWaitInterval);

    int getBeforeWaitDuration();

    void setBeforeWaitDuration(final int beforeWaitDuration);


    boolean isBeforeWaitSilent();

    void setBeforeWaitSilent(final boolean beforeWaitSilent);
}
