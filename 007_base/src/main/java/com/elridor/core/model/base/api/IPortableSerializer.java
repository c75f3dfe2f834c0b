/*
 * Reads and writes the named fields of IPortable objects. A field is addressed by the owning class
 * id, a field name, a FieldPlacement and an array index, so the get calls when reading mirror the
 * put calls when writing. put is overloaded for each value type, send writes the result to a
 * stream, and getAlreadySerialisedId maps an object to an int id.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.IPortable.FieldPlacement;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

/**
 * Provides a mechanism for serialising IPortable fields in a 'named' fashion.
 */
public interface IPortableSerializer {
	/**
	 * Untyped read, so the caller must cast the result. arrayIndex is an Object, so any index or
	 * key type can be passed.
	 */
	public Object get(int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	/**
	 * Same as the untyped read, but also names the element used for list items.
	 */
	public Object get(int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex, String listElementName);

	public byte[] getBytes(int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	public Collection getList(int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	public Boolean getBoolean(int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	/**
	 * Returns java.sql.Date because of the import, while the put side takes java.util.Date.
	 */
	public Date getDate(int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	public Integer getInt(int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	public Long getLong(int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	public Map<?, ?> getMap(int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	<T extends IPortable> T getPortable(int classId, String fieldName, String portableTag, FieldPlacement asElement, Object arrayIndex);

	public String getString(int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	public int getRequestId();

	int getAlreadySerialisedId(Object object);

	/**
	 * Writes the serialized form to the given stream.
	 */
	public void send(OutputStream outputStream);

	/**
	 * Java picks an overload at compile time from the value's static type, so an Integer typed as
	 * Object goes to the Object overload. A bare null literal is ambiguous among these overloads
	 * and does not compile unless it is cast.
	 */
	public void put(BigDecimal value, int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	public void put(BigInteger value, int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	public void put(Boolean value, int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	public void put(Byte value, int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	public void put(Character value, int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	/**
	 * Raw Collection and Map overloads, so element types are not checked at compile time.
	 */
	public void put(Collection value, int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	public void put(Map<?, ?> value, int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	public void put(java.util.Date value, int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	/**
	 * Timestamp extends java.util.Date, so a value statically typed as Timestamp selects this more
	 * specific overload.
	 */
	public void put(java.sql.Timestamp value, int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	public void put(Double value, int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	public void put(Float value, int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	/**
	 * Writes a nested portable under portableTag. The placement parameter is named asListElement
	 * but accepts any FieldPlacement.
	 */
	public void put(IPortable value, int classId, String fieldName, String portableTag, FieldPlacement asListElement, Object arrayIndex);

	/**
	 * List-item variant: itemName takes the place of arrayIndex, and listElementName is added.
	 */
	public void put(IPortable value, int classId, String fieldName, String portableTag, FieldPlacement asListElement, Object itemName, String listElementName);

	public void put(Integer value, int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	public void put(Long value, int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

    /**
     * Catch-all for values whose static type matches no more specific overload.
     */
    public void put(Object value, int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

    public void put(Object value, int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex, String listElementName);

	public void put(Short value, int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);

	public void put(String value, int classId, String fieldName, FieldPlacement fieldPlacement, Object arrayIndex);
}
