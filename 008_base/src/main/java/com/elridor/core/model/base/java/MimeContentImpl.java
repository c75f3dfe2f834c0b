package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IMimeContent;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.MimeContentType;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.Iterator;

/**
 * Content value holding a mime type plus any mix of raw bytes, text, a parsed value and named
 * metadata. The four content fields are independent: setting one never clears or derives another.
 */
public class MimeContentImpl extends AbstractValue implements IMimeContent {
	private String  mimeContentType;		// Mime Content Type code
	private byte [] data;					// Data in byte format (if supported)
	private String  contentText;			// Content in text format
	private IValue  contentParsed;			// Content in parsed format (if supported)
	private INamedValueListValue metadata;	// Metadata for the content		
	
	/**
	 * Construct a MimeContentimpl with no properties
	 */
	public MimeContentImpl() {
		
	}

	/**
	 * Construct a MimeContentimpl with the properties specified
	 * 
	 * @param mimeContentType
	 */
	protected MimeContentImpl(String mimeContentType) {
		// Both update seqs start at -1 and the value starts immutable.
		this(mimeContentType, -1, -1, ValueMutability.Immutable);
	}
	
	/**
	 * Construct a MimeContentimpl with the properties specified
	 * 
	 * @param mimeContentType
	 * @param createdUpdateSeq
	 * @param updatedUpdateSeq
	 * @param valueMutability
	 */
	protected MimeContentImpl(
			String mimeContentType,
			int createdUpdateSeq,
			int updatedUpdateSeq,
			ValueMutability valueMutability) {
		this.mimeContentType = mimeContentType;
		setCreatedUpdateSeq(createdUpdateSeq);
		setUpdatedUpdateSeq(updatedUpdateSeq);
		setValueMutability(valueMutability);
	}
	
	/**
	 * Gets the mime content type for the variant value.
	 * The value may be one of the MimeContentType names,
	 * or a custom mime content type name.
	 * @return the mime content type of the variant value.
	 */
	@Override
	public String getMimeContentType() {
		return mimeContentType;
	}
	
	/**
	 * Sets the mime content type for the variant value.
	 * @param mimeContentType The new mime content type for the variant.
	 */
	@Override
	public void setMimeContentType(String mimeContentType) {
		String oldMimeContentType = this.mimeContentType;
		this.mimeContentType = mimeContentType;
		firePropertyChange("mimeContentType", oldMimeContentType, mimeContentType);
	}
	
	/**
	 * Gets the content data bytes for this value, if any.
	 * @return the content data bytes record.
	 */
	@Override
	public byte[] getData() {
		return data;
	}
	/**
	 * Sets the content data bytes for this value.
	 * @param value The new content data bytes value.
	 */
	@Override
	public void setData(byte[] value) {
		this.data = value;
	}
	/**
	 * Gets the content text for this value, if any.
	 * @return the content text.
	 */
	@Override
	public String getContentText() {
		return contentText;
	}
	/**
	 * Sets the content text for this value.
	 * @param value The new content text value.
	 */
	@Override
	public void setContentText(String value) {
		this.contentText = value;
	}

	/**
	 * Gets the parsed content for this value, if any.
	 * @return the parsed content.
	 */
	@Override
	public IValue getContentParsed() {
		return contentParsed;
	}
	
	/**
	 * Sets the parsed content for this value.
	 * @param value The new parsed content value.
	 */
	@Override
	public void setContentParsed(IValue value) {
		this.contentParsed = value;
	}

	/**
	 * Gets the metadata collection object for this content.
	 * @return the metadata object.
	 */
	@Override
	public INamedValueListValue getMetadata() {
		return metadata;
	}

	/**
	 * Sets the metadata collection object for this content.
	 * @param value The new metadata collection object
	 */
	@Override
	public void setMetadata(INamedValueListValue value) {
		this.metadata = value;
	}

	/**
	 * Gets the metadata value from the metadata object for the specified name. 
	 * If only one value with that name is expected, the fluent result could be cast as needed.
	 * @param name The name of the value to get
	 * @return IValue The IValue for the value name in the metadata object.  Returns null if not present.
	 */
	@Override
	public IValue getMetadataValue(String name) {
		
		// Lookup returns the first entry whose name matches, so later duplicates are never seen.
		// The name must not be null, because equals is called on it.
		if ( metadata != null && metadata.getNamedValues() != null) {
			for (INamedValue nv: metadata.getNamedValues()) {
				if (name.equals(nv.getValueName())) {
					return nv.getValue(); }
			}			
		}
		return null;
		
	}
	
	/**
	 * Adds a value to the metadata object. If it doesn't exist, it will be created first.
	 * If one exists with that name, it'll be overwritten.
	 * @param name  The name of the value to set or add in the metadata object.
	 * @param value The IValue to add in the metadata object.
	 */
	@Override
	public void addMetadataValue(String name, IValue value) {
		
		// The metadata list is created lazily on the first add, so getMetadata can still return
		// null before that.
		if ( metadata == null) {
			metadata = ValueFactory.makeNamedValueListValue(); }
		
		// Only the first entry with a matching name is overwritten. A null list of named values
		// skips the search and the value is appended.
		if ( metadata.getNamedValues() != null) {
			for (INamedValue nv: metadata.getNamedValues()) {
				if (name.equals(nv.getValueName())) {
					nv.setValue(value);
					return; }
			}			
		}
		
		// A new name is appended at the end of the metadata list.
		metadata.addNamedValue(ValueFactory.makeNamedValue(name, value));
		
	}

	/**
	 * Create a MimeContentimpl object by reading its contents from a portable serializer.
	 * @param serializer The serializer from which the contents are read.
	 */
	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		
		// The superclass fields are read first, in the same order toPortable writes them.
		super.fromPortable(serializer);
		
		// A missing mime attribute reads back as text/html, the default that toPortable leaves out.
		mimeContentType = serializer.getString(	21,	"mime",			IPortable.FieldPlacement.AsAttribute,  MimeContentType.HTML.getContentTypeCode()	);
		
		data			 = serializer.getBytes( 22,	"data",			IPortable.FieldPlacement.AsElement,  (byte[]) null 	);
		contentText	 	 = serializer.getString(23,	"contentText",	IPortable.FieldPlacement.AsElement,  (String) null 	);
		// The "class" argument must match the one used in toPortable so the parsed value reads
		// back.
		contentParsed	 = (IValue) serializer.get(	24,	"contentParsed",IPortable.FieldPlacement.AsElement, null, "class"	);
		
		// Field ids, names and the "namedValues" child tag must stay identical in toPortable, or
		// stored content will not read back.
		metadata		 = (INamedValueListValue) serializer.getPortable( 30,	"metadata",	
			"namedValues", IPortable.FieldPlacement.AsElement, null	);
		
		return this;
	}
	
	/**
	 * Write the MimeContentImpl object to the portable serializer.
	 * @param serializer The serializer to which the contents are written.
	 */
	@Override
	public void toPortable(IPortableSerializer serializer) {
		
		super.toPortable(serializer);
		
		serializer.put(	mimeContentType, 21,	"mime",		IPortable.FieldPlacement.AsAttribute,	"text/html"	); 	// We should always have a mime content type, but just use the default if nothing is specified
		
		serializer.put(	data,			22, 	"data",		IPortable.FieldPlacement.AsElement,		null	);
		serializer.put(	contentText,	23,		"contentText",	IPortable.FieldPlacement.AsElement,		null	);
		serializer.put(	contentParsed,	24,		"contentParsed",IPortable.FieldPlacement.AsElement,	null, "class"		);

		serializer.put(	metadata,		30,	"metadata", "namedValues",	IPortable.FieldPlacement.AsElement,	null	);

	}
	
	@Override
	public boolean isAnchored() {
		return false;
	}

	@Override
	public boolean isReference() {
		return false;
	}

}
