/*
 * Describes how to locate an element. It holds a find-by type and locator, a label type and key,
 * name-value properties and a platform name. Property change support lets listeners observe edits
 * to any of these.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.FindByLabelType;
import com.elridor.core.model.base.api.FindByType;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.model.base.java.NameAndValue;

import java.util.List;

public interface IHasFindBy extends IWithPropertyChangeSupport {
    FindByType getFindByType();

    void setFindByType(final FindByType findByType);

    String getFindByLocator();

    void setFindByLocator(final String findByLocator);

    FindByLabelType getFindByLabelType();

    void setFindByLabelType(final FindByLabelType findByLabelType);

    String getFindByLabelKey();

    void setFindByLabelKey(final String findByLabelKey);

    /**
     * Properties are held as a list of name-value pairs. The keyed getter and setter below offer
     * single-key access alongside this list form.
     */
    List<NameAndValue> getFindByProperties();

    void setFindByProperties(final List<NameAndValue> findByProperties);

    String getFindByProperty(final String key);

    void setFindByProperty(final String key, final String value);
    
    String getPlatformName();
    
    void setPlatformName(final String platformName);
}
