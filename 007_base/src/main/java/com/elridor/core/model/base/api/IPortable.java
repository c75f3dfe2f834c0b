/*
 * Objects that write themselves to, and read themselves from, an IPortableSerializer.
 * FieldPlacement chooses how each field is laid out.
 */
package com.elridor.core.model.base.api;

public interface IPortable {
	void toPortable(IPortableSerializer portableSerializer);

	Object fromPortable(IPortableSerializer serializer);

	public enum FieldPlacement {
		AsElement, AsAttribute, AsContent, AsListItem
	}
}
