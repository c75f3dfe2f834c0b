/*
 * Describes one test artifact file: its name, title, path relative to the artifacts folder,
 * artifact type, MIME type and creation time. Every field has a plain getter and setter.
 * fromPortable and toPortable move all six values through an IPortableSerializer as attributes
 * numbered 1 to 6, so a read restores what a write stored.
 */
package com.elridor.testrunner.java;

import com.elridor.core.model.base.api.TestArtifactType;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.testrunner.api.ITestArtifactFile;

public class TestArtifactFileImpl implements ITestArtifactFile {
	
	/**
	 * Leaves all fields null or 0; callers fill them through the setters or fromPortable.
	 */
	public TestArtifactFileImpl() {
		
	}

	/**
	 * Protected, so outside its package only subclasses can build a fully populated instance in
	 * one call.
	 */
	protected TestArtifactFileImpl(String name, String title, String artifactsRelativePath,
			TestArtifactType testArtifactType, String mimeContentType, long createdTimestamp) {
		this.name = name;
		this.title = title;
		this.artifactsRelativePath = artifactsRelativePath;
		this.testArtifactType = testArtifactType;
		this.mimeContentType = mimeContentType;
		this.createdTimestamp = createdTimestamp;	
	}
	
	private String name;
	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(String value) {
		this.name = value;
	}

	private String title;
	@Override
	public String getTitle() {
		return this.title;
	}

	
	@Override
	public void setTitle(String value) {
		this.title = value;
	}

	private String artifactsRelativePath;
	@Override
	public String getArtifactsRelativePath() {
		return this.artifactsRelativePath;
	}
	@Override
	public void setArtifactsRelativePath(String value) {
		this.artifactsRelativePath = value;
	}

	private TestArtifactType testArtifactType;
	@Override
	public TestArtifactType getTestArtifactType() {
		return this.testArtifactType;
	}
	@Override
	public void setTestArtifactType(TestArtifactType value) {
		this.testArtifactType = value;
	}

	private String mimeContentType;
	@Override
	public String getMimeContentType() {
		return this.mimeContentType;
	}
	@Override
	public void setMimeContentType(String value) {
		this.mimeContentType = value;
	}

	private long createdTimestamp;
	@Override
	public long getCreatedTimestamp() {
		return this.createdTimestamp;
	}
	@Override
	public void setCreatedTimestamp(long value) {
		this.createdTimestamp = value;
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		this.name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
		this.title = serializer.getString(2, "title", IPortable.FieldPlacement.AsAttribute, null);
		this.artifactsRelativePath = serializer.getString(3, "artifactsRelativePath", IPortable.FieldPlacement.AsAttribute, null);
		// A missing type defaults to ScreenShot; a stored name that matches no TestArtifactType
		// constant makes valueOf throw IllegalArgumentException.
		this.testArtifactType = TestArtifactType.valueOf(serializer.getString(4, "testArtifactType", IPortable.FieldPlacement.AsAttribute, TestArtifactType.ScreenShot.name()));
		this.mimeContentType = serializer.getString(5, "mimeContentType", IPortable.FieldPlacement.AsAttribute, null);
		// An absent timestamp reads back as 0, the same value the public constructor leaves.
		this.createdTimestamp = serializer.getLong(6, "createdTimestamp", IPortable.FieldPlacement.AsAttribute, 0);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(this.name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.title, 2, "title", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.artifactsRelativePath, 3, "artifactsRelativePath", IPortable.FieldPlacement.AsAttribute, null);
		// The type is written by enum name, which fromPortable maps back through valueOf; both
		// sides use ScreenShot as the default.
		serializer.put(this.testArtifactType.name(), 4, "testArtifactType", IPortable.FieldPlacement.AsAttribute, TestArtifactType.ScreenShot.name());
		serializer.put(this.mimeContentType, 5, "mimeContentType", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(Long.valueOf(this.createdTimestamp), 6, "createdTimestamp", IPortable.FieldPlacement.AsAttribute, 0);
	}

}
