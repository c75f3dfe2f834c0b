/*
 * Maps a URI-based value to the XML root element named value, with all storage and behavior
 * inherited from AbstractUriBasedValue. Because access type is NONE, JAXB binds only explicitly
 * annotated members, and none are declared here.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IRestTargetValue;
import com.elridor.core.model.base.api.ValueMutability;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings("restriction")
@XmlRootElement(name="value")
@XmlAccessorType(XmlAccessType.NONE)
public class RestTargetValueImpl extends AbstractUriBasedValue implements IRestTargetValue 
{
	public RestTargetValueImpl()
	{
	}
	
	public RestTargetValueImpl (String uri)
	{
		// Both update sequence numbers are passed as -1, and the value is marked Immutable.
		this (uri, -1, -1, ValueMutability.Immutable);
	}
	
	public RestTargetValueImpl (
			  String uri
			, int createdUpdateSeq
			, int updatedUpdateSeq
			, ValueMutability valueMutability)
	{
		super (uri, createdUpdateSeq, updatedUpdateSeq, valueMutability);
	}
}
