/*
 * Declares a named, portable locator description made of a find-by type and value, a preceding
 * flag, a list of name/value properties with single-key access, and a second type/value pair for
 * the applies-if condition. Only accessors are declared, so any rule about how these values
 * combine is left to implementations.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.model.base.java.NameAndValue;
import com.elridor.core.serialization.api.IPortable;

import java.util.List;

public interface IStrategyLocator extends IPortable, IHasName {
    String PORTABLE_TAG = "strategyLocator";

    FindByType getFindByType();

    void setFindByType(FindByType findByType);

    String getFindByValue();

    void setFindByValue(String newValue);

    boolean isPreceding();

    void setPreceding(boolean preceding);

    List<NameAndValue> getFindByProperties();

    void setFindByProperties(List<NameAndValue> newProperties);

    String getFindByProperty(String key);

    void setFindByProperty(String key, String newValue);

    /**
     * The applies-if type and value form a pair of their own, separate from the find-by type and
     * value above.
     */
    FindByType getAppliesIfFindByType();

    void setAppliesIfFindByType(FindByType findByType);

    String getAppliesIfFindByValue();

    void setAppliesIfFindByValue(String newValue);
}
