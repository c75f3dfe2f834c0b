package com.elridor.core.model.base.api;

import java.util.List;

/**
 * Interface to uniquely identify an item that contains attribute entries
 */
public interface IHasAttributes {

    void addAttribute(IAttribute attribute);
    /**
     * Lookup by the attribute's IHasName name.
     */
    IAttribute getAttribute(String attributeName);
    List<IAttribute> getAttributes();
    void setAttributes(List<IAttribute> attributes);


}
