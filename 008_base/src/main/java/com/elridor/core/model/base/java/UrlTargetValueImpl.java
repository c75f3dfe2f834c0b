/*
 * Model value naming a connection or URL target by URI, built on AbstractUriBasedValue and bound
 * to XML as a value element. Only the no-argument constructor is public, and cloneForEdit makes a
 * fresh copy that carries just the URI.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IUrlTargetValue;
import com.elridor.core.model.base.api.ValueMutability;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A connection name or URL target value.
 *
 */
@XmlRootElement(name="value")
@XmlAccessorType(XmlAccessType.NONE)
public class UrlTargetValueImpl extends AbstractUriBasedValue implements IUrlTargetValue {

    public static final String PORTABLE_TAB = "urlTarget";

    private static final long serialVersionUID = 7387472352514251838L;


    public UrlTargetValueImpl() {
    }
    
    protected UrlTargetValueImpl(String uri) {
        this(uri, -1, -1, ValueMutability.Immutable);
    }
    
    protected UrlTargetValueImpl(String uri, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability) {
        super(uri, createdUpdateSeq, updatedUpdateSeq, valueMutability);
    }
    
    @Override
    public IUrlTargetValue cloneForEdit() {
        // The copy goes through the one-argument constructor, so it gets -1 update sequences and
        // Immutable whatever the source had.
        return new UrlTargetValueImpl(this.getUriString());
    }
}
