/*
 * Describes a web component as a portable model object with an id. It combines name, title,
 * documentation, parameters, attributes and interactions from its super-interfaces with its own
 * element tag, model binding, owning id and two UTC-named timestamps. Each property is a plain
 * getter and setter pair.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IHasAttributes;
import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.IHasId;
import com.elridor.core.model.base.api.IHasInteractions;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasParameters;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.serialization.api.IPortable;

public interface IWebComponent extends IHasName, IHasTitle, IHasDocumentation, IHasParameters, IHasAttributes, IHasInteractions, IPortable, IHasId {

    /**
     * Fields in an interface are implicitly public static final, so every implementer shares this
     * single tag string.
     */
    static final String PORTABLE_TAG = "webComponent";

    String getElementTag();
    void setElementTag(String tag);

    String getModelBinding();
    void setModelBinding(String modelBinding);

    @Override
    String getName();
    @Override
    void setName(String name);

    IIdentifier getOwningTecId();
    void setOwningTecId(IIdentifier owningTecId);

    long getLastModifiedUtc();
    void setLastModifiedUtc(long lastModifiedUtc);

    long getLastHotSwapUtc();
    void setLastHotSwapUtc(long lastHotSwapUtc);
}
