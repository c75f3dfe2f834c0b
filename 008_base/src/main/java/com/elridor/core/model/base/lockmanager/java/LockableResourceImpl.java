package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.model.base.lockmanager.api.ILockableResource;
import com.elridor.core.model.base.lockmanager.api.ILockingDomain;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

/**
 * Implementation of {@link ILockableResource}.
 */
public class LockableResourceImpl implements ILockableResource
{
	/** The <code>ILockingDomain</code> that defines the domain for the resource. */
	private ILockingDomain domain;

	/** The resource path. */
	private String resourcePath;

	/**
	 * Empty constructor.
	 */
	private LockableResourceImpl()
	{
	}

	/**
	 * Full constructor.
	 * @param domain The ILockingDomain that defines the domain for the resource.
	 * @param resourcePath The resource path.
	 */
	public LockableResourceImpl(ILockingDomain domain, String resourcePath)
	{
		this.domain = domain;
		this.resourcePath = resourcePath;
	}

	/**
	 * @return The ILockingDomain that defines the domain for the resource.
	 */
	@Override
	public ILockingDomain getDomain()
	{
		return domain;
	}

	/**
	 * @return The resource path.
	 */
	@Override
	public String getResourcePath()
	{
		return resourcePath;
	}

	/**
	 * Return true if this lockable resource is a child of the specified resource, i.e.
	 * resourcePath.startsWith(path + '/')
	 * 
	 * @param path The path of the parent resource.
	 * @return true if this lockable resource is a child of the specified resource.
	 */
	@Override
	public boolean isChildOf(String path)
	{
		// The '/' appended before the prefix test keeps siblings apart. "a/bc" is not a child of
		// "a/b", but "a/b/c" is. A path equal to this one is never its child.
		return path.isEmpty() ? !resourcePath.isEmpty() : resourcePath.startsWith(path + '/');
	}

	/**
	 * Return true if this lockable resource is a parent of the specified resource, i.e.
	 * path.startsWith(resourcePath + '/')
	 * 
	 * @param path The path of the child resource.
	 * @return true if this lockable resource is a parent of the specified resource.
	 */
	@Override
	public boolean isParentOf(String path)
	{
		// This mirrors isChildOf with the roles swapped. A resource is never the parent of its own
		// path, and "a/b" is not the parent of "a/bc".
		return resourcePath.isEmpty() ? !path.isEmpty() : path.startsWith(resourcePath + '/');
	}

	/**
	 * Load from portable.
	 * @param serializer Serialization helper.
	 * @return The object being serialized into.
	 */
	@Override
	public Object fromPortable(IPortableSerializer serializer)
	{
		// Ids and names (1 "path", 10 "domain") and placements must match toPortable. A field
		// missing from the input loads as null.
		resourcePath = serializer.getString(1, "path", IPortable.FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		domain = (ILockingDomain)serializer.getPortable(10, "domain", "domain", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$ //$NON-NLS-2$
		return this;
	}

	/**
	 * Save to portable.
	 * @param serializer Serialization helper.
	 */
	@Override
	public void toPortable(IPortableSerializer serializer)
	{
		serializer.put(resourcePath, 1, "path", IPortable.FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		serializer.put(domain, 10, "domain", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
	}

	/**
	 * @return The object as a string.
	 */
	@Override
	public String toString()
	{
		return "LockableResourceImpl [resourcePath=" + resourcePath + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param subPath the sub-path relative to this resource to create a new resource for.
	 * @return a new resource for the specified sub-path.
	 */
	@Override
	public ILockableResource subResource(String... subPath)
	{
		StringBuilder sb = new StringBuilder(resourcePath);
		// A null varargs array yields a new resource with the same path and domain.
		if (subPath != null)
		{
			for (String p : subPath)
			{
				// The separator is added only once the builder holds text. An empty resource path
				// with {"x", "y"} gives "x/y", not "/x/y". An empty element still adds a
				// separator: "a" with {""} gives "a/".
				if (sb.length() > 0)
				{
					sb.append('/');
				}
				sb.append(p);
			}
		}

		// The new resource gets the same domain reference as this one.
		return new LockableResourceImpl(domain, sb.toString());
	}
}
