package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.TestArtifactType;
import com.elridor.core.serialization.api.IPortable;

/**
 * Interface supporting the serialization and deserialization of test artifacts such as screenshots and other
 * supporting files of binary data.
 */
public interface ITestArtifact extends IPortable, IHasName, IHasTitle {
 	
	/**
	 * Tag that identifies a test artifact in portable serialized form.
	 */
	public static final String PORTABLE_TAG = "testArtifact";
	
	/**
	 * @return the type of the test artifact; e.g. Screenshot
	 */
	TestArtifactType getType();
	/**
	 * set the type of the test artifact; e.g. Screenshot
	 */
	void setType(TestArtifactType type);
	/**
	 * @return the MIME type of the test artifact; e.g. image/png
	 */
	String getMimeContentType();
	/**
	 * set the MIME type of the test artifact; e.g. image/png
	 */
	void setMimeContentType(String mimeType);
	/**
	 * @return the timestamp (ms since Epoch) of when the test artifact was created.
	 */
	long getTimestamp();
	/**
	 * set the timestamp (ms since Epoch) of when the test artifact was created.
	 */
	void setTimestamp(long timestamp);
	/**
	 * @return the content of the test artifact byte data
	 */
	byte[] getData();
	/**
	 * set the content of the test artifact byte data
	 */
	void setData(byte[] data);
}
