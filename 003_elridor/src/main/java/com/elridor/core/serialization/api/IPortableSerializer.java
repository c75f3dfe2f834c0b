/*
 * Declares the contract a portable object uses to read its fields from a serializer and write them
 * to one. Each typed get returns one field value and each typed put records one. Both address a
 * field by a numeric id, a name, a FieldPlacement and the object that owns the field. Beyond the
 * fields, the interface exposes a request id, an id for an object already serialised, a send
 * method that takes an OutputStream, and two boolean exclusion flags.
 */
package com.elridor.core.serialization.api;

import com.elridor.core.serialization.api.IPortable.FieldPlacement;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 
 * publically available serialization API to be used by Object / 3rd parties.
 *
 */
public interface IPortableSerializer {

	int getRequestId();
	int getAlreadySerialisedId(Object objectToBeSerialized);

	Object get(int id, String name, FieldPlacement body, Object objectContainingField);
	/**
	 * This overload adds a stringifiedField argument, which pairs with the stringifyField argument
	 * of the put overloads for IPortable and Object.
	 */
	Object get(int id, String name, FieldPlacement body, Object objectContainingField, String stringifiedField);

	byte[] getBytes(int id, String name, FieldPlacement body, Object owner);

	/**
	 * These return boxed types, so an implementation may return null, and a caller that unboxes
	 * the result needs to check for it first.
	 */
	Boolean getBoolean(int id, String name, FieldPlacement body, Object objectContainingField);
	Integer getInt(int id, String name, FieldPlacement body, Object objectContainingField);
	Long getLong(int id, String name, FieldPlacement body, Object objectContainingField);
	BigDecimal getDecimal(int id, String name, FieldPlacement body, Object objectContainingField);

	/**
	 * List and Map are raw types here, and Collection in put, so element types are not checked.
	 */
	List getList(int id, String name, FieldPlacement body, Object owner);
	Map getMap(int id, String name, FieldPlacement body, Object owner);
	
	<T extends IPortable> T getPortable(String classType);
	<T extends IPortable> T getPortable(int id,	String name, String objectType, FieldPlacement body, Object objectContainingField);

	String getString(int id, String name, FieldPlacement body, Object objectContainingField);
	/**
	 * Date here is java.sql.Date, from the import, while the put overload for dates takes
	 * java.util.Date.
	 */
	Date getDate(int id, String name, FieldPlacement body, Object objectContainingField);
	
	/**
	 * Java picks the put overload from the static type of the first argument. An Integer held in
	 * an Object variable therefore goes to put(Object ...), and a bare null literal is ambiguous
	 * and does not compile.
	 */
	void put(BigDecimal bigDecimal, 			int id, String name, FieldPlacement body, Object owner);
	void put(BigInteger bigInteger, 			int id, String name, FieldPlacement body, Object owner);
	void put(Boolean boolean1, 				 	int id, String name, FieldPlacement body, Object owner);
	void put(Byte byte1, 						int id, String name, FieldPlacement body, Object owner);
	void put(Character character, 				int id, String name, FieldPlacement body, Object owner);
	void put(Collection collection, 	 		int id, String name, FieldPlacement body, Object owner);
	void put(Map<?,?> map, 			 			int id, String name, FieldPlacement body, Object owner);
	void put(java.util.Date date, 	 			int id, String name, FieldPlacement body, Object owner);
	/**
	 * Timestamp extends java.util.Date, so an argument typed as Timestamp selects this more
	 * specific overload rather than the java.util.Date one.
	 */
	void put(Timestamp date, 	 	 			int id, String name, FieldPlacement body, Object owner);
	void put(Double double1, 					int id, String name, FieldPlacement body, Object owner);
	void put(Float float1, 						int id, String name, FieldPlacement body, Object owner);
	/**
	 * The IPortable overloads take an extra objectType string, matching the objectType argument of
	 * getPortable.
	 */
	void put(IPortable portable, 				int id, String name, String objectType, FieldPlacement body, Object owner);
	void put(IPortable portable, 				int id, String name, String objectType, FieldPlacement body, Object owner, String stringifyField);
	void put(Integer integer, 					int id, String name, FieldPlacement body, Object owner);
	void put(Long long1, 						int id, String name, FieldPlacement body, Object owner);
	void put(Object object, 					int id, String name, FieldPlacement body, Object owner);
	void put(Object object, 					int id, String name, FieldPlacement body, Object owner, String stringifyField);
	void put(Short short1, 						int id, String name, FieldPlacement body, Object owner);
	void put(String string, 					int id, String name, FieldPlacement body, Object owner);

	void send(OutputStream stream);

	boolean isExcludeSecrets();

	boolean isExcludeTestExecutionStateParams();
}
