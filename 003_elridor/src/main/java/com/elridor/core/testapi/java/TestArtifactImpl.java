/*
 * Holds one test artifact: its type, MIME content type, name, title, timestamp and raw bytes, with
 * getters, setters and portable serialization. The type is written by its enum constant name and
 * read back with valueOf, and the byte data goes as an element while every other field is an
 * attribute. The field numbers 1 to 6 and names in toPortable and fromPortable must stay paired.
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
     * The array reference is stored and returned as given, so changes a caller makes to it show up
     * in this artifact.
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

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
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

    @Override
	public Object fromPortable(IPortableSerializer serializer) {
    	// The stored string must exactly equal a TestArtifactType constant name: valueOf throws
    	// IllegalArgumentException for an unknown name and NullPointerException for a missing one.
    	this.type = TestArtifactType.valueOf(serializer.getString(1, "type", IPortable.FieldPlacement.AsAttribute, null));
    	this.mimeContentType = serializer.getString(2, "mimeContentType", IPortable.FieldPlacement.AsAttribute, null);
    	this.name = serializer.getString(3, "name", IPortable.FieldPlacement.AsAttribute, null);
    	this.title = serializer.getString(4, "title", IPortable.FieldPlacement.AsAttribute, null);
    	// A missing timestamp is read as 0.
    	this.timestamp = serializer.getLong(5, "timestamp", IPortable.FieldPlacement.AsAttribute, 0);
		this.data = serializer.getBytes(6, "data", IPortable.FieldPlacement.AsElement, null);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
    	// The type must be set before serializing, because type.name() throws NullPointerException
    	// on an instance whose type is still null.
    	serializer.put(type.name(), 1, "type", IPortable.FieldPlacement.AsAttribute, null);
    	serializer.put(mimeContentType, 2, "mimeContentType", IPortable.FieldPlacement.AsAttribute, null);
    	serializer.put(name, 3, "name", IPortable.FieldPlacement.AsAttribute, null);
    	serializer.put(title, 4, "title", IPortable.FieldPlacement.AsAttribute, null);
    	serializer.put(timestamp, 5, "timestamp", IPortable.FieldPlacement.AsAttribute, null);
		// The bytes are written as an element, matching the AsElement placement fromPortable reads
		// back.
		serializer.put(data, 6, "data", IPortable.FieldPlacement.AsElement, null);
	}

}
