/*
 * Wraps a UI screen target URI in AbstractUriBasedValue and marks the class as a JAXB root element
 * named value.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IUiTargetValue;
import com.elridor.core.model.base.api.ValueMutability;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With XmlAccessType.NONE, JAXB binds only explicitly annotated members, and this class declares
 * none of its own.
 */
@XmlRootElement(name = "value")
@XmlAccessorType(XmlAccessType.NONE)
public class UiTargetValueImpl
  extends AbstractUriBasedValue
    implements IUiTargetValue
{
    public static final String PORTABLE_TAG = "uiTarget";

    /**
     * JAXB needs this no-argument constructor to create instances.
     */
    public UiTargetValueImpl()
    {

    }

    public UiTargetValueImpl(String uri)
    {
        this(uri, -1, -1, ValueMutability.Immutable);
    }

    public UiTargetValueImpl(String uri, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability)
    {
        super(uri, createdUpdateSeq, updatedUpdateSeq, valueMutability);

    }
}
