/*
 * Models a message value with a receive time, message and correlation ids, two named-value lists
 * for headers and properties, and a list of body parts, all carried through the portable
 * serializer. Headers, properties and the body list start as null and the add methods create them
 * on first use, so every reader checks for null before scanning. Lookups match by exact name or
 * content type, and attachments are gathered by walking each body part's tree.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IMessage;
import com.elridor.core.model.base.api.IMessagePart;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.ArrayList;
import java.util.List;

public class MessageImpl extends AbstractValue implements IMessage {
	
	public static final String PORTABLE_TAG = "message";
	
	/**
	 * Stays 0 until set; 0 is also the default passed to the serializer on both read and write.
	 */
	private long receivedUtc;

	private String messageId;

	private String correlationId;
	
	private INamedValueListValue headers;

	private INamedValueListValue properties;

	private List<IMessagePart> bodyParts;

	public MessageImpl() {
	}
	
	public MessageImpl(int createdUpdatedSeq) {
		// Gives both sequence numbers the same value, e.g. 7 and 7, and makes the message mutable,
		// whereas the no-argument constructor leaves them to AbstractValue.
		setCreatedUpdateSeq(createdUpdatedSeq);
		setUpdatedUpdateSeq(createdUpdatedSeq);
		setValueMutability(ValueMutability.Mutable);
	}
	
	@Override
	public long getReceivedUtc() {
		return receivedUtc;
	}

	@Override
	public void setReceivedUtc(long utc) {
		receivedUtc = utc;
	}
	
	@Override
	public String getMessageId() {
		return messageId;
	}

	@Override
	public void setMessageId(String id) {
		this.messageId = id;
	}

	@Override
	public String getCorrelationId() {
		return correlationId;
	}

	@Override
	public void setCorrelationId(String id) {
		this.correlationId = id;
	}

	@Override
	public List<IMessagePart> getBodyParts() {
		// Returns the held list itself, so changes by callers affect this message; it is null
		// until a part is added or a list is set.
		return bodyParts;
	}

	@Override
	public void setBodyParts(List<IMessagePart> value) {
		bodyParts = value;
	}
	
	@Override
	public IMessagePart getBodyPart(String withContentType) {
		// No list yet means no match, which avoids a NullPointerException on the list created only
		// by addBodyPart.
		if(bodyParts == null) {
			return null;
		}
		for(IMessagePart bodyPart : bodyParts) {
			// The search key is on the left, so a null withContentType throws, while parts with a
			// null content type simply do not match; the first match in list order wins.
			if(withContentType.equals(bodyPart.getContentType())) {
				return bodyPart;
			}
		}
		return null;
	}

	@Override
	public IMessagePart addBodyPart(IMessagePart bodyPart) {
		if(bodyParts == null) {
			// The first add creates the list; a list given through setBodyParts is appended to
			// directly.
			bodyParts = new ArrayList<IMessagePart>();
		}
		bodyParts.add(bodyPart);
		return bodyPart;
	}

	@Override
	public IMessagePart addBodyPart(String contentType, IValue body) {
		// Wraps the pair in a new MessagePartImpl, which starts mutable with sequence numbers -1.
		return addBodyPart(new MessagePartImpl(contentType, body));
	}

	@Override
	public INamedValueListValue getHeaders() {
		return headers;
	}

	@Override
	public INamedValue getHeader(String withName) {
		// Unlike getBodyPart, a null name gives null instead of throwing; only the first header
		// with that name is returned, so repeated names need getHeaders(String).
		if(headers == null || headers.getNamedValues() == null || withName == null) {
			return null;
		}
		for(INamedValue header : headers.getNamedValues()) {
			if(withName.equals(header.getValueName())) {
				return header;
			}
		}
		return null;
	}

	@Override
	public List<INamedValue> getHeaders(String withName) {
		// Always returns a list, empty when nothing matches, so callers need no null check;
		// repeated headers keep their list order.
		List<INamedValue> result = new ArrayList<INamedValue>();
		if(headers == null || headers.getNamedValues() == null || withName == null) {
			return result;
		}
		for(INamedValue header : headers.getNamedValues()) {
			if(withName.equals(header.getValueName())) {
				result.add(header);
			}
		}
		return result;
	}
	
	@Override
	public void setHeaders(INamedValueListValue headers) {
		this.headers = headers;
	}
	
	@Override
	public void addHeader(INamedValue header) {
		if(headers == null) {
			// The first header creates the list through ValueFactory, and later headers go into
			// that same list.
			headers = ValueFactory.makeNamedValueListValue();
		}
		headers.addNamedValue(header);
	}
	
	@Override
	public void removeHeader(INamedValue header) {
		// Removing from a message that has no headers does nothing.
		if(headers == null) {
			return;
		}
		headers.removeNamedValue(header);
	}

	@Override
	public INamedValueListValue getProperties() {
		return properties;
	}
	
	@Override
	public INamedValue getProperty(String withName) {
		// Same rules as getHeader: a missing list or null name gives null, and the first match
		// wins.
		if(properties == null || properties.getNamedValues() == null || withName == null) {
			return null;
		}
		for(INamedValue property : properties.getNamedValues()) {
			if(withName.equals(property.getValueName())) {
				return property;
			}
		}
		return null;
	}

	@Override
	public List<INamedValue> getProperties(String withName) {
		// Same rules as getHeaders(String): never null, empty when there is no match.
		List<INamedValue> result = new ArrayList<INamedValue>();
		if(properties == null || properties.getNamedValues() == null || withName == null) {
			return result;
		}
		for(INamedValue property : properties.getNamedValues()) {
			if(withName.equals(property.getValueName())) {
				result.add(property);
			}
		}
		return result;
	}

	@Override
	public void setProperties(INamedValueListValue properties) {
		this.properties = properties;
	}
	
	@Override
	public void addProperty(INamedValue property) {
		if(properties == null) {
			// The first property creates the list through ValueFactory, just as addHeader does for
			// headers.
			properties = ValueFactory.makeNamedValueListValue();
		}
		properties.addNamedValue(property);
	}
	
	@Override
	public void removeProperty(INamedValue property) {
		if(properties == null) {
			return;
		}
		properties.removeNamedValue(property);
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// Base fields come first; indexes 1 to 3 and 10 to 12 and their names must stay in step
		// with toPortable, or fields are lost on a round trip.
		super.fromPortable(serializer);
		receivedUtc = serializer.getLong(1, "receivedUtc", IPortable.FieldPlacement.AsAttribute, 0);
		messageId = serializer.getString(2, "messageId", IPortable.FieldPlacement.AsAttribute, null);
		correlationId = serializer.getString(3, "correlationId", IPortable.FieldPlacement.AsAttribute, null);
		headers = (INamedValueListValue) serializer.getPortable(10, "headers", "namedValues", IPortable.FieldPlacement.AsElement, null);
		properties = (INamedValueListValue) serializer.getPortable(11, "properties", "namedValues", IPortable.FieldPlacement.AsElement, null);
		// The cast is unchecked, so element types of the restored list are not verified here.
		bodyParts = (List<IMessagePart>) serializer.getList(12, "body", IPortable.FieldPlacement.AsElement, null);
		return this;
	}
	
	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);
		serializer.put(receivedUtc, 1, "receivedUtc", IPortable.FieldPlacement.AsAttribute, 0);
		serializer.put(this.messageId, 2, "messageId", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.correlationId, 3, "correlationId", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.headers, 10, "headers", "namedValues", IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.properties, 11, "properties", "namedValues", IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.bodyParts, 12, "body", IPortable.FieldPlacement.AsElement, null);
	}
	
	@Override
	public boolean isAnchored() {
		return false;
	}

	@Override
	public boolean isReference() {
		return false;
	}

	@Override
	public List<IMessagePart> getAttachments() {
		// Each part adds itself and then its nested attachments to this one list, giving a flat
		// list in depth-first order.
		List<IMessagePart> attachments = new ArrayList<IMessagePart>();
		if(this.bodyParts == null) {
			return attachments;
		}
		for(IMessagePart part : this.bodyParts) {
			part.addAttachments(attachments);
		}
		return attachments;
	}
	
}
