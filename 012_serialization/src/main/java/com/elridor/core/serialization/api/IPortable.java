package com.elridor.core.serialization.api;

/**
 * Lightweight portable serialization interface.
 */
public interface IPortable {

	/**
	 * The placement of a field in the portable.
	 */
	public enum FieldPlacement {
		/**
		 * Every get and put on IPortableSerializer takes a placement next to the key, so a field
		 * should be read back with the key and placement it was written with.
		 */
		AsElement, AsAttribute, AsContent, AsListItem
	};

	/**
	 * Create this object from a portable data source.
	 * 
	 * @param portableSerializer
	 *            the serializer providing the data.
	 */
	public Object fromPortable(IPortableSerializer portableSerializer);

	/**
	 * Put this portable into a portable data sink.
	 * 
	 * @param portableSerializer
	 *            the serializer to send the data.
	 */
	public void toPortable(IPortableSerializer portableSerializer);
}
