/*
 * Holds one artifact produced by a test run: its type, MIME content type, name, title, timestamp
 * and raw bytes, with a setter for each field. fromPortable and toPortable move these fields
 * through the portable serializer. The type travels as its enum constant name, and the byte data
 * travels as an element rather than an attribute. Ids 1 to 6 must line up between the two methods.
 */
package com.elridor.core.testapi.java;

import com.elridor.core.model.base.api.TestArtifactType;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.testapi.ITestArtifact;

public class TestArtifactImpl implements ITestArtifact {
	
	private TestArtifactType type;

	private String mimeContentType;

	private String name;

	private String title;

	private long timestamp;

	/**
	 * The array is stored and handed out by reference, so changing it after setData or getData
	 * changes this artifact's content.
	 */
	private byte[] data;
	
	public TestArtifactImpl() {
		super();
	}

	public TestArtifactImpl(TestArtifactType type, String mimeContentType, String name, String title, long timestamp, byte[] data) {
		super();
		
		this.type = type;
		this.mimeContentType = mimeContentType;
		this.name = name;
		this.title = title;
		this.timestamp = timestamp;
		this.data = data;
	}
	
	// ***************************************************************
	// * Getters and setters
	// ***************************************************************

	@Override
	public TestArtifactType getType() {
		return type;
	}

	@Override
	public void setType(TestArtifactType type) {
		this.type = type;
	}

	@Override
	public String getMimeContentType() {
		return mimeContentType;
	}

	@Override
	public void setMimeContentType(String mimeContentType) {
		this.mimeContentType = mimeContentType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public byte[] getData() {
		return data;
	}
	
	@Override
	public void setData(byte[] data) {
		this.data = data;
	}

	// ***************************************************************
	// * Portable support 
	// ***************************************************************

	public Object fromPortable(IPortableSerializer serializer) {
		// The type is stored as text and turned back into the enum with valueOf, so the text must
		// exactly match a TestArtifactType constant name or an IllegalArgumentException is thrown.
		type = TestArtifactType.valueOf(serializer.getString(1, "type", IPortable.FieldPlacement.AsAttribute, null));
		mimeContentType = serializer.getString(2, "mimeContentType", IPortable.FieldPlacement.AsAttribute, null);
		name = serializer.getString(3, "name", IPortable.FieldPlacement.AsAttribute, null);
		title = serializer.getString(4, "title", IPortable.FieldPlacement.AsAttribute, null);
		// A missing timestamp reads as 0.
		timestamp = serializer.getLong(5, "timestamp", IPortable.FieldPlacement.AsAttribute, 0);
		// The data is read from a nested element, unlike the other fields, matching how toPortable
		// writes it.
		data = serializer.getBytes(6, "data", IPortable.FieldPlacement.AsElement, null);
		
		return this;
	}
	
	public void toPortable(IPortableSerializer serializer) {
		// Writes the enum's name() so that valueOf in fromPortable restores the same constant.
		serializer.put(type.name(), 1, "type", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(mimeContentType, 2, "mimeContentType", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(name, 3, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(title, 4, "title", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(Long.valueOf(timestamp), 5, "timestamp", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(data, 6, "data", IPortable.FieldPlacement.AsElement, null);
	}
}
