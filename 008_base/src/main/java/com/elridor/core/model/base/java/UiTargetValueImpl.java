/*
 * Model value that refers to a UI screen by URI, built on AbstractUriBasedValue and bound to XML
 * as a value element.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IUiTargetValue;
import com.elridor.core.model.base.api.ValueMutability;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A reference to a UI screen
 *
 */
@XmlRootElement(name = "value")
@XmlAccessorType(XmlAccessType.NONE)
public class UiTargetValueImpl extends AbstractUriBasedValue implements IUiTargetValue {

    /**
     * JAXB needs this constructor to create instances when reading XML; with access type NONE,
     * only explicitly annotated members are bound.
     */
    public UiTargetValueImpl() {
    }

    public UiTargetValueImpl(String uri) {
        this(uri, -1, -1, ValueMutability.Immutable);
    }

    public UiTargetValueImpl(String uri, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability) {
        super(uri, createdUpdateSeq, updatedUpdateSeq, valueMutability);
    }

}
