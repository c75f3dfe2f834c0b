/*
 * Represents one part of a message as a content type, optional name and IValue content, with
 * optional child parts that form a tree. addSubPart and setSubParts keep each child's parent link
 * in step, and isAttachment uses that link to tell the top-level text part from attached content.
 * addAttachments walks the tree to collect every part that counts as an attachment.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IMessagePart;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.MimeType;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.ArrayList;
import java.util.List;

public class MessagePartImpl extends AbstractValue implements IMessagePart {
	
	private static final long serialVersionUID = 8356179485300707718L;

	public static final String PORTABLE_TAG = "messagePart";

	private String name;
	
	private String contentType;
	
	private IValue content;
	
	/**
	 * Set by the containing part; null at the top of the tree, which isAttachment relies on.
	 */
	private IMessagePart parent;
	
	private List<IMessagePart> subParts;
	
	public MessagePartImpl() {
	}
	
	public MessagePartImpl(String contentType, IValue contents) {
		// Parts built this way start with sequence numbers -1 and are mutable.
		setCreatedUpdateSeq(-1);
		setUpdatedUpdateSeq(-1);
		setValueMutability(ValueMutability.Mutable);
		this.contentType = contentType;
		this.content = contents;
	}
	
	@Override
	public String getName(){
		return this.name;
	}
	
	@Override
	public void setName(String partName){
		this.name = partName;
	}
	
	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	@Override
	public IValue getContent() {
		return content;
	}

	@Override
	public void setContent(IValue value) {
		this.content = value;
	}

	@Override
	public IMessagePart getParent() {
		return parent;
	}

	@Override
	public void setParent(IMessagePart parent) {
		this.parent = parent;
	}

	@Override
	public List<IMessagePart> getSubParts() {
		return subParts;
	}
	
	@Override
	public IMessagePart addSubPart(IMessagePart subPart) {
		if(this.subParts == null) {
			this.subParts = new ArrayList<IMessagePart>();
		}
		// Links the child back to this part, so isAttachment on the child knows it is nested.
		subPart.setParent(this);
		this.subParts.add(subPart);
		return subPart;		
	}

	@Override
	public IMessagePart addSubPart(String contentType, Object object) {
		// Turns any object into an IValue through ValueFactory before wrapping it in a new part.
		return addSubPart(new MessagePartImpl(contentType, ValueFactory.makeValue(object)));
	}

	@Override
	public void setSubParts(List<IMessagePart> subParts) {
		// Detaches the old children first so they no longer point here, then points each new child
		// at this part; passing null just clears the children.
		if(this.subParts != null) {
			for(IMessagePart subPart : this.subParts) {
				subPart.setParent(null);
			}
		}
		this.subParts = subParts;
		if(this.subParts != null) {
			for(IMessagePart subPart : this.subParts) {
				subPart.setParent(this);
			}
		}
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		super.fromPortable(serializer);
		name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
		// A missing content type falls back to the text MIME type on read, the same default
		// toPortable uses.
		contentType = serializer.getString(2, "contentType", IPortable.FieldPlacement.AsAttribute, MimeType.Text.getContentType());
		content = (IValue) serializer.get(3, "content", IPortable.FieldPlacement.AsElement, null, "class");
		// Goes through setSubParts so the restored children get their parent link, which
		// toPortable does not write.
		setSubParts((List<IMessagePart>)serializer.getList(4, "subParts", IPortable.FieldPlacement.AsElement, null));
		return this;
	}
	
	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);
		serializer.put(this.name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.contentType, 2, "contentType", IPortable.FieldPlacement.AsAttribute, MimeType.Text.getContentType());
		serializer.put(this.content, 3, "content", IPortable.FieldPlacement.AsElement, null, "class");
		serializer.put(this.subParts, 4, "subParts", IPortable.FieldPlacement.AsElement, null);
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
	public void addAttachments(List<IMessagePart> attachments) {
		// This part is checked before its children, so a parent attachment is listed ahead of its
		// own nested attachments.
		if(isAttachment()) {
			attachments.add(this);
		}
		if(subParts != null) {
			for(IMessagePart subPart : this.subParts) {
				subPart.addAttachments(attachments);
			}
		}
	}

    public boolean isAttachment() {
        // A part without a content type is not an attachment
        if(contentType == null) {
            return false;
        }
        // The root text is not an attachment
        if(contentType.equals(MimeType.Text.getContentType()) && parent == null) {
            return false;
        }
        // HTML is not an attachment
        if(contentType.equals(MimeType.Html.getContentType())) {
            return false;
        }
        // Any other non-null content type, such as an image, counts, whether it is top-level or
        // nested.
        return true;
    }
}
