/*
 * Maps filesystem locations under one root folder to lockable resources identified by paths
 * relative to that root, and maps them back to files. getResource turns a File or String into a
 * LockableResourceImpl that points back at this domain, and toFile resolves a resource's path
 * against the root again. The root string is the only state; it is set by the constructor or by
 * fromPortable and also defines equality and the hash.
 */
package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.model.base.lockmanager.api.ILockableResource;
import com.elridor.core.model.base.lockmanager.api.ILockingDomain;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/**
 * Default Locking Domain implementation backed by a folder.
 *
 */
public class FolderLockingDomainImpl implements ILockingDomain {

	private String rootPath;
	
	protected FolderLockingDomainImpl() {}
	
	public FolderLockingDomainImpl(String folderPath) {
		this.rootPath = folderPath;
	}

	@Override
	public String getLocation() {
		return rootPath;
	}

	@Override
	public ILockableResource getResource(Object forObject) throws IOException {
		// The root is canonicalized on each call so that comparison and relativization work on
		// resolved paths; this step can throw IOException.
		File rootFile = new File(rootPath).getCanonicalFile();
		String path;
		if (forObject instanceof File) {
			File forFile = (File) forObject;
			// A relative File is taken as relative to the root; an absolute one must lie under the
			// root, compared by path elements, or IllegalArgumentException is thrown.
			if (!forFile.isAbsolute()) {
				forFile = new File(rootFile, forFile.getPath()).getCanonicalFile();
			} else {
				forFile = forFile.getCanonicalFile();
				if (!forFile.toPath().startsWith(rootFile.toPath())) {
					throw new IllegalArgumentException("The resource is outside the domain.");
				}
			}
			// For example, root /data and file /data/a/b.txt give a/b.txt, and the root itself
			// gives an empty path.
			Path relativePath = rootFile.toPath().relativize(forFile.toPath());
			path = relativePath.toString();
		} else if (forObject instanceof String) {
			// Strings are used unchanged, with no canonicalization or containment check.
			path = (String) forObject;
		} else {
			throw new IllegalArgumentException("Unsupported object type.");
		}
		return new LockableResourceImpl(this, path);
	}

	@Override
	public ILockableResource getResource(String forObject) {
		return new LockableResourceImpl(this, forObject);
	}
	
	@Override
	public File toFile(ILockableResource resource) {
		// Uses the stored root string as given, not its canonical form.
		return new File(rootPath, resource.getResourcePath());
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		rootPath = serializer.getString(1, "rootPath", FieldPlacement.AsAttribute, null);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(rootPath, 1, "rootPath", FieldPlacement.AsAttribute, null);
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
		return "FolderLockingDomainImpl [rootPath=" + rootPath + "]";
	}

}
