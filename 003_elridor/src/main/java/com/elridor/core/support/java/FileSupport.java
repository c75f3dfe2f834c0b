package com.elridor.core.support.java;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Static file and stream helpers. A null charset means UTF-8.
 */
public class FileSupport
{
	public static final Charset UTF8 = StandardCharsets.UTF_8;
	public static final Charset UTF16 = StandardCharsets.UTF_16;
	public static final Charset UTF16BE = StandardCharsets.UTF_16BE;
	public static final Charset UTF16LE = StandardCharsets.UTF_16LE;
	public static final Charset ASCII = StandardCharsets.US_ASCII;
	public static final Charset ISO_8859_1 = StandardCharsets.ISO_8859_1;

	private static final String JAR_EXTENSION = "jar";

	/**
	 * Reads the rest of the stream as text. The stream is left open; a null stream gives null.
	 */
	public static String readStreamAsString(InputStream inputStream, Charset charset) throws IOException {
		if (inputStream == null) {
			return null;
		}
		return new String(readFileAsBytes(inputStream), charset == null ? UTF8 : charset);
	}

	public static String readFileAsString(String filePath, Charset charset) throws IOException {
		return new String(readFileAsBytes(filePath), charset == null ? UTF8 : charset);
	}

	/**
	 * Reads the rest of the stream. The stream is left open.
	 */
	public static byte[] readFileAsBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = inputStream.read(buffer)) >= 0) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	/**
	 * A file that does not exist throws FileNotFoundException.
	 */
	public static byte[] readFileAsBytes(String filePath) throws IOException {
		return readFileBytes(new File(filePath));
	}

	/**
	 * A file that does not exist gives null.
	 */
	public static byte[] readFileAsBytes(File file) throws IOException {
		if (file == null || !file.exists()) {
			return null;
		}
		return readFileBytes(file);
	}

	public static byte[] readFileBytes(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return readFileAsBytes(in);
		}
	}

	/**
	 * Writes the bytes, replacing the file, and creates missing parent folders.
	 */
	public static void writeFileBytes(File file, byte[] bytes) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		Files.write(file.toPath(), bytes);
	}

	/**
	 * The files under the folder, at any depth, whose extension is one of those given (with or
	 * without the leading dot, case ignored).
	 */
	public static List<File> findAllFilesWithExtension(File folder, String... extensions) {
		List<File> result = new ArrayList<File>();
		addFilesWithExtension(folder, extensions, result);
		return result;
	}

	private static void addFilesWithExtension(File folder, String[] extensions, List<File> result) {
		File[] files = folder == null ? null : folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				addFilesWithExtension(file, extensions, result);
			} else if (hasExtension(file.getName(), extensions)) {
				result.add(file);
			}
		}
	}

	private static boolean hasExtension(String fileName, String... extensions) {
		String fileExtension = getFileExtension(fileName);
		for (String extension : extensions) {
			String wanted = extension.startsWith(".") ? extension.substring(1) : extension;
			if (wanted.equalsIgnoreCase(fileExtension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The text after the last dot of the name, without the dot; "" when there is none.
	 */
	public static String getFileExtension(String fileName) {
		int dotPos = fileName.lastIndexOf('.');
		int separatorPos = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		if (dotPos < 0 || dotPos < separatorPos) {
			return StringSupport.EMPTY;
		}
		return fileName.substring(dotPos + 1);
	}

	public static boolean isJarFile(File file) {
		return file.isFile() && hasExtension(file.getName(), JAR_EXTENSION);
	}

	/**
	 * An absolute path is returned as it is; a relative one is resolved against the base path.
	 */
	public static String getAbsolutePath(String basePath, String path) {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		if (file.isAbsolute() || basePath == null) {
			return file.getAbsolutePath();
		}
		return new File(basePath, path).getAbsolutePath();
	}

	/**
	 * True for a path written relative to the working folder ("./x", "../x").
	 */
	public static boolean doesGivenFilePathNeedResolution(String path) {
		if (StringSupport.isNullOrEmpty(path)) {
			return false;
		}
		return path.startsWith("./") || path.startsWith(".\\") || path.startsWith("../") || path.startsWith("..\\");
	}

	/**
	 * Deletes the file, or the folder and all it holds.
	 */
	public static void deleteAll(File file) throws IOException {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		Files.deleteIfExists(file.toPath());
	}

	/**
	 * A view of the stream whose close() does nothing, so that a reader that closes its input
	 * leaves the underlying stream (e.g. a ZipInputStream) open.
	 */
	public static InputStream nonClosingWrapper(InputStream inputStream) {
		return new FilterInputStream(inputStream) {
			@Override
			public void close() {
				// Left open on purpose.
			}
		};
	}
}
