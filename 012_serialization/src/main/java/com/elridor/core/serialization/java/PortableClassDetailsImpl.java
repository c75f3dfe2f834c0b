package com.elridor.core.serialization.java;

import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableClassDetails;

/**
 * Simple class to hold information about a portable class implementation.
 */
public class PortableClassDetailsImpl implements IPortableClassDetails {

	/** Integer identifier to transfer classes in binary format. */
	private int classId;

	/** String tag for XML tag/class mapping. */
	private String classTag;

	/** The implementing class. */
	private Class<? extends IPortable> implClass;

	/**
	 * Create implementation; the tag is the simple name of the implementing
	 * class.
	 * 
	 * @param classId
	 *            the classId to use.
	 * @param implClass
	 *            the implementing class.
	 */
	public PortableClassDetailsImpl(int classId,
			Class<? extends IPortable> implClass) {
		this.classId = classId;
		this.implClass = implClass;
		// implClass must not be null here, because getSimpleName is called on it. A simple name
		// drops the package, so two classes named alike in different packages get the same tag and
		// clash when registered.
		this.classTag = implClass.getSimpleName();
	}

	/**
	 * Create implementation.
	 * 
	 * @param classId
	 *            the classId to use.
	 * @param classTag
	 *            the classTag to use.
	 * @param implClass
	 *            the implementing class.
	 */
	public PortableClassDetailsImpl(int classId, String classTag,
			Class<? extends IPortable> implClass) {
		this.classId = classId;
		// The tag is kept as given, with no null or blank check.
		this.classTag = classTag;
		this.implClass = implClass;
	}

	@Override
	public int getPortableClassId() {
		return classId;
	}

	@Override
	public Class<? extends IPortable> getImplementingClass() {
		return implClass;
	}

	@Override
	public String getPortableClassTag() {
		return classTag;
	}
}
