/*
 * Maps objects to lockable resources named by a path relative to one root folder, and maps those
 * resources back to files under that folder. getResource turns a File, whether relative or
 * absolute, or a String into a LockableResourceImpl that keeps this domain and the relative path.
 * toFile joins that path onto the root again. The root path is the only state: it is written and
 * read through the portable serializer and is the sole basis of equality and hashing, so two
 * domains with the same root string are equal.
 */
package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.model.base.lockmanager.api.ILockableResource;
import com.elridor.core.model.base.lockmanager.api.ILockingDomain;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

public class FolderLockingDomainImpl implements ILockingDomain {

	/**
	 * Root folder exactly as given, not canonicalized; set by the public constructor or by
	 * fromPortable.
	 */
	private String rootPath;

	/**
	 * No-argument constructor for deserialization; rootPath stays null until fromPortable runs.
	 */
	protected FolderLockingDomainImpl() {
	}

	public FolderLockingDomainImpl(String folderPath) {
		this.rootPath = folderPath;
	}

	@Override
	public String getLocation() {
		return this.rootPath;
	}

	@Override
	public ILockableResource getResource(Object forObject) throws IOException {
		// Canonicalizing the root resolves ".", ".." and symbolic links, so the containment check
		// below compares like with like.
		File rootFile = new File(this.rootPath).getCanonicalFile();
		if (forObject instanceof File) {
			File forFile = (File)forObject;
			if (!forFile.isAbsolute()) {
				// A relative file is resolved against the canonical root, e.g. root /data with
				// "a/../b.txt" gives /data/b.txt.
				forFile = new File(rootFile, forFile.getPath()).getCanonicalFile();
			}else {
				forFile = forFile.getCanonicalFile();
			}
			// Path.startsWith compares whole name elements, so /data2/x is not inside /data even
			// though the strings share a prefix.
			if (!forFile.toPath().startsWith(rootFile.toPath())) {
				throw new IllegalArgumentException("The resource is outside the domain.");
			}
			// Example: root /data and file /data/sub/x.txt give the resource path "sub/x.txt",
			// written with the platform separator.
			Path relativePath = rootFile.toPath().relativize(forFile.toPath());
			return new LockableResourceImpl(this, relativePath.toString());
		}else if (forObject instanceof String) {
			// A String is taken as the resource path unchanged, with no containment check.
			return new LockableResourceImpl(this, (String)forObject);
		}
		throw new IllegalArgumentException("Unsupported object type.");
	}
	
	@Override
	public ILockableResource getResource(String forObject) {
		return new LockableResourceImpl(this, forObject);
	}

	@Override
	public File toFile(ILockableResource resource) {
		// Resolves the resource path against the stored root string, not the canonical form used
		// in getResource.
		return new File(rootPath, resource.getResourcePath());
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		rootPath = serializer.getString(1, "rootPath", IPortable.FieldPlacement.AsAttribute, null);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(rootPath, 1, "rootPath", IPortable.FieldPlacement.AsAttribute, null);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((rootPath == null) ? 0 : rootPath.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FolderLockingDomainImpl other = (FolderLockingDomainImpl) obj;
		if (rootPath == null) {
			if (other.rootPath != null)
				return false;
		} else if (!rootPath.equals(other.rootPath))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append("FolderLockingDomainImpl [rootPath=")
				.append(rootPath)
				.append("]")
				.toString();
	}
}
