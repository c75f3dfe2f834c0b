/*
 * Names one resource as a domain plus a slash-separated path relative to that domain's root, where
 * the empty path is the root itself. isChildOf and isParentOf compare paths as strings on whole
 * segments, and subResource builds deeper paths from this one. The path is written as an attribute
 * and the domain as a nested portable element.
 */
package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.model.base.lockmanager.api.ILockableResource;
import com.elridor.core.model.base.lockmanager.api.ILockingDomain;
import com.elridor.core.serialization.api.IPortableSerializer;

/**
 * Specification of a locking domain and a resource within that domain.
 * The resource path is a path relative to the root of the domain.
 *
 */
public class LockableResourceImpl implements ILockableResource {

	private ILockingDomain domain;
	private String resourcePath;

	private LockableResourceImpl() {}
	
	public LockableResourceImpl(ILockingDomain domain, String resourcePath) {
		this.domain = domain;
		this.resourcePath = resourcePath;
	}

	@Override
	public ILockingDomain getDomain() {
		return domain;
	}

	@Override
	public String getResourcePath() {
		return resourcePath;
	}

    @Override
	public boolean isChildOf(String parentPath) {
    	// An empty parent is the root, so every non-empty path is its child. Otherwise the
    	// appended slash keeps a/b a child of a but not of ab, and matches at any depth below.
    	return parentPath.isEmpty() ? !resourcePath.isEmpty() : resourcePath.startsWith(parentPath + '/');
	}
    
    @Override
	public boolean isParentOf(String childPath) {
    	return resourcePath.isEmpty() ? !childPath.isEmpty() : childPath.startsWith(resourcePath + '/');
	}
    
	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		resourcePath = serializer.getString(1, "path", FieldPlacement.AsAttribute, null);
		domain = (ILockingDomain) serializer.getPortable(10, "domain", "domain", FieldPlacement.AsElement, null);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(resourcePath, 1, "path", FieldPlacement.AsAttribute, null);
		serializer.put(domain, 10, "domain", FieldPlacement.AsElement, null);
	}

	@Override
	public String toString() {
		return "LockableResourceImpl [resourcePath=" + resourcePath + "]";
	}

	@Override
	public ILockableResource subResource(String... subPaths) {
		StringBuilder builder = new StringBuilder(resourcePath);
		if (subPaths != null) {
			for (String subPath : subPaths) {
				// No slash is added before the first segment of an empty path: the root plus b, c
				// gives b/c, while a plus b gives a/b.
				if (builder.length() > 0) builder.append('/');
				builder.append(subPath);
			}
		}
		return new LockableResourceImpl(domain, builder.toString());
	}
}
