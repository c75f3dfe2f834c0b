package com.elridor.core.serialization.api;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.w3c.dom.Document;

/**
 * The key names are compile-time constants, so Java copies their values into the classes that use
 * them; after changing one, those classes must be recompiled as well.
 */
public interface IXmlSerializer extends
		IPortableSerializer {

	/** Key name to use for property source indicating the source start line */
	public static final String START_LINE_KEY_NAME = "startLine";
	
	/** Key name to use for property source indicating the source start column */
	public static final String START_COLUMN_KEY_NAME = "startColumn";
	
	/** Key name to use for property source indicating the source end line */
	public static final String END_LINE_KEY_NAME = "endLine";
	
	/** Key name to use for property source indicating the source end column */
	public static final String END_COLUMN_KEY_NAME = "endColumn";
	
	void toFile(File file) throws IOException;
	
	void toFile(RandomAccessFile randomAccessFile) throws IOException;
	
	String asString();
	
	String asString(boolean omitXmlDeclaration);
	
	public Document getOutputDom();
	
	public void dispose();
}
