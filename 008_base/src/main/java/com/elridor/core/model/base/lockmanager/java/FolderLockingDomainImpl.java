/*
 * Maps files or path strings onto lockable resources whose paths are relative to one root folder,
 * and turns such resources back into files under that root. The root is the only state. It is set
 * by the constructor or read back by fromPortable. Equality and hash code depend on it alone, so
 * two domains with the same root string are equal.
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

	private String rootPath;

	@SuppressWarnings("unused")
	protected FolderLockingDomainImpl() {

	}

	public FolderLockingDomainImpl(String folderPath) {

		rootPath = folderPath;

	}

	@Override
	public String getLocation() {

		return rootPath;

	}

	@Override
	public ILockableResource getResource(Object forObject) throws IOException {

		// The root is made canonical like the resolved file, so both sides of the check below and
		// of relativize have the same form.
		File rootFile = new File(rootPath).getCanonicalFile();
		// Example with root /data: a File a/b.txt resolves to /data/a/b.txt and yields resource
		// path a/b.txt. An absolute file is only made canonical.
		if (forObject instanceof File) {

			File forFile = (File)forObject;
			if (!forFile.isAbsolute()) {

				forFile = new File(rootFile, forFile.getPath()).getCanonicalFile();

			} else {

				forFile = forFile.getCanonicalFile();

			}

			// Path.startsWith compares whole name elements, so /data2/x is rejected for root /data
			// instead of passing as a text prefix.
			if (!forFile.toPath().startsWith(rootFile.toPath())) {
				throw new IllegalArgumentException("The resource is outside the domain.");
			}

			Path relativePath = rootFile.toPath().relativize(forFile.toPath());
			return new LockableResourceImpl(this, relativePath.toString());

		} else if (forObject instanceof String) {

			// Strings are taken as the resource path unchanged, without being resolved or checked
			// against the root.
			return new LockableResourceImpl(this, (String)forObject);

		} else {
			throw new IllegalArgumentException("Unsupported object type.");
		}

	}

	@Override
	public ILockableResource getResource(String forObject) {

		return new LockableResourceImpl(this, forObject);

	}

	@Override
	public File toFile(ILockableResource resource) {

		// Joins the stored root as given, not its canonical form, with the resource's relative
		// path.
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
		FolderLockingDomainImpl other = (FolderLockingDomainImpl)obj;
		if (rootPath == null) {
			if (other.rootPath != null)
				return false;
		} else if (!rootPath.equals(other.rootPath))
			return false;
		return true;

	}

	@Override
	public String toString() {

		return new StringBuilder("FolderLockingDomainImpl [rootPath=").append(rootPath).append("]").toString();

	}

}
