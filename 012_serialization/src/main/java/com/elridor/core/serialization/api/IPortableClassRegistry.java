package com.elridor.core.serialization.api;

/**
 * A registry of the relationships between {@link IPortable}s and their
 * implementation {@link Class}s.
 * 
 * <p>
 * The relationship can be located using the tag, class implementation
 * reference or id.
 */
public interface IPortableClassRegistry {

	public void registerPortableClasses(IPortableClassDetails... classDetails);

	/**
	 * replaceExisting decides whether a clash on id or tag overwrites the earlier entry or is
	 * refused; the single-argument form above takes no such flag.
	 */
	public void registerPortableClasses(boolean replaceExisting, IPortableClassDetails... classDetails);
	
	public IPortableClassDetails getPortableClassWithId(int id);

	public IPortableClassDetails getPortableClassWithTag(String tag);

	public IPortableClassDetails getPortableClassWithClass(Class<? extends IPortable> portableClass);
	
	public boolean containsTag(String tag);
}
