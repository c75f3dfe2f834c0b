package com.elridor.core.serialization.api;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

import com.elridor.core.serialization.api.IPortable.FieldPlacement;

public interface IPortableSerializer {

	/**
	 * Get the request id.
	 * 
	 * @return id.
	 */
	public int getRequestId();
	
	/**
	 * Check to see if a given object has already been serialised by the serializer.
	 * 
	 * @param object	the object that we are checking against the serialization output to see if has already been serialized.
	 * @return	the ID of the previously serialised object if it has already been serialised
	 */
	public int getAlreadySerialisedId(Object object);
	
	/**
	 * Get a field from the portable data source.
	 * 
	 * @param key
	 *            the key of the required field in the portable data source.
	 * @param fieldPlacement
	 *            the placement of the field in the portable data source.
	 * @param clazz
	 *            the class of the required field.
	 * @return the field value.
	 */
	public Object get(int requestId, String key,
			IPortable.FieldPlacement fieldPlacement, Object clazz);

	/**
	 * Get a field from the portable data source.
	 * 
	 * @param key
	 *            the key of the required field in the portable data source.
	 * @param fieldPlacement
	 *            the placement of the field in the portable data source.
	 * @param clazz
	 *            the class of the required field.
	 * @param tag
	 *            the tag of the required field.
	 * @return the field value.
	 */
	public Object get(int requestId, String key,
			FieldPlacement fieldPlacement, Object clazz, String tag);

	/**
	 * Get a byte array from the portable data source.
	 * 
	 * @param key
	 *            the key of the required field in the portable data source.
	 * @param fieldPlacement
	 *            the placement of the field in the portable data source.
	 * @param clazz
	 *            the class of the object represented by the byte array.
	 * @return a byte array.
	 */
	public byte[] getBytes(int requestId, String key,
			FieldPlacement fieldPlacement, Object clazz);

	/**
	 * Get a boolean field from the portable data source.
	 * 
	 * @param key
	 *            the key of the required field in the portable data source.
	 * @param fieldPlacement
	 *            the placement of the field in the portable data source.
	 * @param clazz
	 *            the class of the required field.
	 * @return boolean
	 */
	public Boolean getBoolean(int requestId, String key,
			FieldPlacement fieldPlacement, Object clazz);

	/**
	 * Get an integer field from the portable data source.
	 * 
	 * @param key
	 *            the key of the required field in the portable data source.
	 * @param fieldPlacement
	 *            the placement of the field in the portable data source.
	 * @param clazz
	 *            the class of the required field.
	 * @return an integer.
	 */
	public Integer getInt(int requestId, String key,
			FieldPlacement fieldPlacement, Object clazz);

	/**
	 * Get a long field from the portable data source.
	 * 
	 * @param key
	 *            the key of the required field in the portable data source.
	 * @param fieldPlacement
	 *            the placement of the field in the portable data source.
	 * @param clazz
	 *            the class of the required field.
	 * @return a long.
	 */
	public Long getLong(int requestId, String key,
			FieldPlacement fieldPlacement, Object clazz);

	/**
	 * Get a BigDecimal field from the portable data source.
	 * 
	 * @param key
	 *            the key of the required field in the portable data source.
	 * @param fieldPlacement
	 *            the placement of the field in the portable data source.
	 * @param clazz
	 *            the class of the required field.
	 * @return a BigDecimal.
	 */
	public BigDecimal getDecimal(int requestId, String key,
			FieldPlacement fieldPlacement, Object clazz);

	/**
	 * Get an array from the portable data source.
	 * 
	 * @param key
	 *            the key of the required field in the portable data source.
	 * @param fieldPlacement
	 *            the placement of the field in the portable data source.
	 * @param clazz
	 *            the class of the required field - which must support the
	 *            stored array.
	 * @return a Collection of items, which can be converted to any type of
	 *         array.
	 */
	public Collection getList(int requestId, String key,
			FieldPlacement fieldPlacement, Object clazz);

	/**
	 * Get a map from the portable data source.
	 * 
	 * @param key
	 *            the key of the required field in the portable data source.
	 * @param fieldPlacement
	 *            the placement of the field in the portable data source.
	 * @param clazz
	 *            the class of the required field - which must support the
	 *            stored named Map.
	 * @return the required Map.
	 */
	public Map<?, ?> getMap(int requestId, String key,
			FieldPlacement fieldPlacement, Object clazz);

	/**
	 * Get a portable object from the portable data source.
	 * 
	 * @param key
	 *            the key of the required field in the portable data source.
	 * @return a portable object with associated implementation <class>.
	 */
	public <T extends IPortable> T getPortable(String key);

	/**
	 * Get a portable object from the portable data source.
	 * 
	 * @param key
	 *            the key of the required field in the portable data source.
	 * @param portableClassTag
	 *            the tag that identifies the required portable.
	 * @return a portable object with associated implementation <class>.
	 */
	public <T extends IPortable> T getPortable(int requestId, String key,
			String portableClassTag, FieldPlacement fieldPlacement,
			Object clazz);

	/**
	 * Get a string from the portable data source.
	 * 
	 * @param key
	 *            the key of the required field in the portable data source.
	 * @return string value.
	 */
	public String getString(int requestId, String key,
			FieldPlacement fieldPlacement, Object clazz);

	/**
	 * Get a date from the portable data source.
	 * 
	 * @param key
	 *            the key of the required field in the portable data source.
	 * @param fieldPlacement
	 *            the placement of the field in the portable data source.
	 * @param clazz
	 *            the class of the required field.
	 * @return a date.
	 */
	public Date getDate(int requestId, String key,
			FieldPlacement fieldPlacement, Object clazz);

	/**
	 * Put the supplied BigDecimal into the portable.
	 * 
	 * @param bigDecimalValue
	 *            the value.
	 * 
	 * @param fieldPlacement
	 *            the field placement in the object.
	 */
	public void put(BigDecimal bigDecimalValue, int requestId, String key,
			FieldPlacement fieldPlacement, Object setting);

	/**
	 * Put the supplied BigInteger into the portable.
	 * 
	 * @param bigIntegerValue
	 *            the value.
	 * 
	 * @param fieldPlacement
	 *            the field placement in the object.
	 */
	public void put(BigInteger bigIntegerValue, int requestId, String key,
			FieldPlacement fieldPlacement, Object setting);

	/**
	 * Put the supplied boolean into the portable.
	 * 
	 * @param booleanValue
	 *            the value.
	 * 
	 * @param fieldPlacement
	 *            the field placement in the object.
	 */
	public void put(Boolean booleanValue, int requestId, String key,
			FieldPlacement fieldPlacement, Object setting);

	/**
	 * Put the supplied byte into the portable.
	 * 
	 * @param byteValue
	 *            the value.
	 * 
	 * @param fieldPlacement
	 *            the field placement in the object.
	 */
	public void put(Byte byteValue, int requestId, String key,
			FieldPlacement fieldPlacement, Object setting);

	/**
	 * Put the supplied character into the portable.
	 * 
	 * @param charValue
	 *            the value.
	 * 
	 * @param fieldPlacement
	 *            the field placement in the object.
	 */
	public void put(Character charValue, int requestId, String key,
			FieldPlacement fieldPlacement, Object setting);

	/**
	 * Put the supplied Array into the portable.
	 * 
	 * @param arrayValue
	 *            the Array record.
	 * 
	 * @param fieldPlacement
	 *            the field placement in the object.
	 */
	public void put(Collection arrayValue, int requestId, String key,
			FieldPlacement fieldPlacement, Object setting);

	/**
	 * Put the supplied Map into the portable.
	 * 
	 * @param mapValue
	 *            the Map record.
	 * 
	 * @param fieldPlacement
	 *            the field placement in the object.
	 */
	public void put(Map<?, ?> mapValue, int requestId, String key,
			FieldPlacement fieldPlacement, Object setting);

	/**
	 * Put the supplied date into the portable.
	 * 
	 * @param dateValue
	 *            the time date record.
	 * 
	 * @param fieldPlacement
	 *            the field placement in the object.
	 */
	public void put(java.util.Date dateValue, int requestId, String key,
			FieldPlacement fieldPlacement, Object setting);

	/**
	 * Put the supplied timestamp into the portable.
	 * 
	 * @param dateValue
	 *            the time date record.
	 * 
	 * @param fieldPlacement
	 *            the field placement in the object.
	 */
	public void put(Timestamp dateValue, int requestId, String key,
			FieldPlacement fieldPlacement, Object setting);

	/**
	 * Put the supplied double into the portable.
	 * 
	 * @param doubleValue
	 *            the value.
	 * 
	 * @param fieldPlacement
	 *            the field placement in the object.
	 */
	public void put(Double doubleValue, int requestId, String key,
			FieldPlacement fieldPlacement, Object setting);

	/**
	 * Put the supplied float into the portable.
	 * 
	 * @param floatValue
	 *            the value.
	 * 
	 * @param fieldPlacement
	 *            the field placement in the object.
	 */
	public void put(Float floatValue, int requestId, String key,
			FieldPlacement fieldPlacement, Object setting);

	/**
	 * Add a portable to the portable data sink.
	 * 
	 * @param object
	 *            the object to be added - implements IPortable.
	 * @param key
	 *            the key of the object in the portable data sink.
	 * @param portableClassTag
	 *            the tag that identifies the portable.
	 */
	public void put(IPortable object, int requestId, String key,
			String portableClassTag, FieldPlacement fieldPlacement,
			Object setting);

	/**
	 * Add a portable to the portable data sink.
	 * 
	 * @param object
	 *            the object to be added - implements IPortable.
	 * @param key
	 *            the key of the object in the portable data sink.
	 * @param portableClassTag
	 *            the tag that identifies the portable.
	 */
	public void put(IPortable object, int requestId, String key,
			String portableClassTag, FieldPlacement fieldPlacement,
			Object setting, String tag);

	/**
	 * Add an integer to the portable data sink.
	 * 
	 * @param value
	 *            the object to be added.
	 * @param key
	 *            the key of the object in the portable data sink.
	 */
	public void put(Integer value, int requestId, String key,
			FieldPlacement fieldPlacement, Object setting);

	/**
	 * Add an long to the portable data sink.
	 * 
	 * @param value
	 *            the object to be added.
	 * @param key
	 *            the key of the object in the portable data sink.
	 */
	public void put(Long value, int requestId, String key,
			FieldPlacement fieldPlacement, Object setting);

	/**
	 * Add an object to the portable data sink.
	 * 
	 * @param value
	 *            the object to be added.
	 * @param key
	 *            the key of the object in the portable data sink.
	 */
	public void put(Object value, int requestId, String key,
			FieldPlacement fieldPlacement, Object setting);

	/**
	 * Add an object to the portable data sink.
	 * 
	 * @param value
	 *            the object to be added.
	 * @param key
	 *            the key of the object in the portable data sink.
	 */
	public void put(Object value, int requestId, String key,
			FieldPlacement fieldPlacement, Object setting, String tag);

	/**
	 * Add a short to the portable data sink.
	 * 
	 * @param value
	 *            the object to be added.
	 * @param key
	 *            the key of the object in the portable data sink.
	 */
	public void put(Short value, int requestId, String key,
			FieldPlacement fieldPlacement, Object setting);

	/**
	 * Add an String to the portable data sink.
	 * 
	 * @param value
	 *            the object to be added.
	 * @param key
	 *            the key of the object in the portable data sink.
	 */
	public void put(String value, int requestId, String key,
			FieldPlacement fieldPlacement, Object setting);
	
	
	/**
	 * Send the serialized message
	 * 
	 * Only available on serializers created for serialization. For
	 * deserialization, template method <code>fromPortable</code>.
	 * 
	 * @param outputStream
	 *            the underlying stream to send the message to.
	 */
	public void send(OutputStream outputStream);

}
