package com.elridor.core.serialization.java;

import com.elridor.core.serialization.api.IBinarySerializer;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortable.FieldPlacement;
import com.elridor.core.serialization.api.IPortableClassDetails;
import com.elridor.core.serialization.api.IPortableClassRegistry;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Serializes and deserializes message values using strongly typed methods. Each value is written as an unsigned field
 * id byte followed by a type byte and the data for that type.
 * <p>
 * Each output message is prefixed by the following
 * <ol>
 * <li>A single byte id for the method.</li>
 * <li>A four byte id for the request (used to correlate asynchronous requests and responses).</li>
 * <li>A four byte length of the message data, set when the message is sent.</li>
 * </ol>
 */
public class BinarySerializerImpl extends AbstractSerializer implements IBinarySerializer {
    
    /**
     * Only the receiving constructor sets inputBuffer. The get methods and the debug stack read
     * its position, so they need a serializer built with that constructor.
     */
    public IoBuffer inputBuffer;
    public IoBuffer outputBuffer;
    /**
     * CharSet used for serialising strings.
     */
    public static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");

    /**
     * The request id. 
     */
    public int requestId;
    
    /* Field id used where no field id applies. */
    public static final byte FIELD_ID_NOT_APPLICABLE = (byte)0;
    
    /* Type byte, 1 byte. */
    public static final byte TYPE_NULL = (byte)0;
    /**
     * Indicates that the value equals the default value for the field.
     */
    public static final byte TYPE_DEFAULT_VALUE = (byte) 1;
    
    /**
     * The object to be serialsied has already been serialised.
     */
    public static final byte TYPE_ALREADY_SERIALISED = (byte) 2;
    
    /**
     * A Portable instance.  The data is prefixed with a 1 byte id (the id of the portable class) and a four byte length of the data (excluding the length 4 bytes).
     */
    public static final byte TYPE_PORTABLE = (byte) 3;
    
    /**
     * A serialisable object.
     */
    public static final byte TYPE_SERIALISABLE = (byte) 4;
    
    /**
     * A Map data representation.
     */
    public static final byte TYPE_MAPPED = (byte) 5;
    
    /**
     * A byte value.
     */
    public static final byte TYPE_BYTE = (byte) 11;
    
    /**
     * A char value.  The value is stored as 2 bytes.
     */
    public static final byte TYPE_CHAR = (byte) 12;

    /**
     * Boolean with a value of false.
     */
    public static final byte TYPE_BOOL_FALSE = (byte) 13;
    
    /**
     * Boolean with a value of true.
     */
    public static final byte TYPE_BOOL_TRUE = (byte) 14;

    /**
     * Byte array. The length of the data is held as a 32 bit value prefixed on the data
     */
    public static final byte TYPE_BYTE_ARRAY = (byte) 15;

    /**
     * An empty String.  No additional data is added.
     */
    public static final byte TYPE_EMPTY_STRING = (byte) 21;
    
    /**
     * String value with the length of the encoded bytes less than 256. The string is prefixed with a 8 bit length
     * value.
     */
    public static final byte TYPE_SHORT_STRING = (byte) 22;
    
    /**
     * String value with the length of the encoded bytes less than 32K. The string is prefixed with a 16 bit length
     * value.
     */
    public static final byte TYPE_STRING = (byte) 23;
    
    /**
     * String value with the length of the encoded bytes of 32K or more. The string is prefixed with a 32 bit length
     * value.
     */
    public static final byte TYPE_LONG_STRING = (byte) 24;
    
    /**
     * A Short value. Length is fixed (2 bytes) and length is not needed.
     */
    public static final byte TYPE_SHORT = (byte) 31;
    
    /**
     * An Integer value.  Length is fixed (4 bytes) and length is not needed.
     */
    public static final byte TYPE_INT = (byte) 32;
    
    /**
     * An Long value.  Length is fixed (8 bytes) and length is not needed.
     */
    public static final byte TYPE_LONG = (byte) 33;
    
    /**
     * An Float value.  Length is fixed (4 bytes) and length is not needed.
     */
    public static final byte TYPE_FLOAT = (byte) 34;
    
    /**
     * An Double value.  Length is fixed (8 bytes) and length is not needed.
     */
    public static final byte TYPE_DOUBLE = (byte) 35;
    
    /**
     * A BigInteger value.
     */
    public static final byte TYPE_BIGINT = (byte) 36;
    
    /**
     * An Decimal value.  The byte length is present before the characters (encoded as UTF-8 bytes).
     */
    public static final byte TYPE_DECIMAL = (byte) 37;
    
    /**
     * A Date value.  The value is stored as a long milliseconds since Epoch but is not prefixed with its length.  
     */
    public static final byte TYPE_DATE = (byte) 41;

    /**
     * A DateTime value.  The value is stored as a long milliseconds since Epoch but is not prefixed with its length.  
     */
    public static final byte TYPE_DATETIME = (byte) 42;

    /**
     * An empty Collection or List object.  No element count is included.
     */
    public static final byte TYPE_EMPTY_COLLECTION = (byte) 51;

    /**
     * A Collection or List object.  The data starts with the element count as an unsigned byte value.
     */
    public static final byte TYPE_SHORT_COLLECTION = (byte) 52;

    /**
     * A Collection or List object. The data starts with the element count as a unsigned short value.  
     */
    public static final byte TYPE_COLLECTION = (byte) 53;
    
    /**
     * A Collection or List object. The data starts with the element count as a 32 bit value.
     */
    public static final byte TYPE_LONG_COLLECTION = (byte) 54;
    
    /**
     * An empty Map object.
     */
    public static final byte TYPE_EMPTY_MAP = (byte) 61;

    /**
     * A Map object.
     */
    public static final byte TYPE_SHORT_MAP = (byte) 62;

    /**
     * A Map object.
     */
    public static final byte TYPE_MAP = (byte) 63;
    
    /**
     * A Map object.
     */
    public static final byte TYPE_LONG_MAP = (byte) 64;

    /**
     * An empty byte array object.  For the other byte array types, the data starts with the size of the array as an unsigned byte, unsigned short or 4-byte value.
     * If the array is empty, only the type is stored.
     */
    public static final byte TYPE_EMPTY_BYTES = (byte) 71;

    /**
     * A byte array object.  The data starts with the size of the array as an unsigned byte value.
     */
    public static final byte TYPE_SHORT_BYTES = (byte) 72;

    /**
     * A byte array object.  The data starts with the size of the array as an unsigned short value.
     */
    public static final byte TYPE_BYTES = (byte) 73;

    /**
     * A byte array object.  The data starts with the size of the array as an 4-byte value.
     */
    public static final byte TYPE_LONG_BYTES = (byte) 74;

    /**
     * @see IBinarySerializer#getRequestId()
     */
    @Override
    public int getRequestId() {
        return requestId;
    }

    public boolean isPortableClassTagRegistered(String tag) {
        return this.portableClassRegistry.containsTag(tag);
    }
    
    /**
     * The Method Id.
     */
    public int methodId;

    private static int nextRequestId = 0;
    
    /**
     * Constructor to create a serializer for sending a message to another application. A new request id is
     * allocated for the message.
     * 
     * @param methodId The method being called.
     * @param bufferSize The estimated length of the message.
     * @param portableClassRegistry The portable class registry for this connection.
     */
    public BinarySerializerImpl(int methodId, int bufferSize, IPortableClassRegistry portableClassRegistry) {
        super(portableClassRegistry);
        
        // nextRequestId is static and shared by every instance, so the increment is locked on the
        // class. The first id handed out is 1; after Integer.MAX_VALUE it wraps to negative.
        synchronized (BinarySerializerImpl.class) {
            this.requestId = ++nextRequestId;
        }
        
        // 9 = 1 method id byte + 4 request id bytes + 4 length bytes. Auto-expand lets the message
        // grow past the estimate.
        this.outputBuffer = IoBuffer.allocate(bufferSize + PORTABLE_HEADER_LENGTH); // Include space for methodId and requestId and response length.
        this.outputBuffer.setAutoExpand(true);
        this.outputBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.outputBuffer.put((byte) methodId);   // Methodid byte.
        this.outputBuffer.putInt(this.requestId);	// Requestid.
        this.outputBuffer.putInt(0); // Reserve space for response length.
    }

    /**
     * Constructor to create a MessageSerializer to deserialise a message. It will also be used to create the response
     * message.
     * 
     * @param methodId The method being called.
     * @param requestId The request if for this request.
     * @param requestBuffer The buffer containing the request data.  This is in LITLLE_ENDIAN format.
     * @param responseLength The estimated length of the response message.
     * @param portableClassRegistry The portable class registry for this connection.
     */
    public BinarySerializerImpl(int methodId, int requestId, IoBuffer requestBuffer, int responseLength, IPortableClassRegistry portableClassRegistry) {
        super(portableClassRegistry);
        
        this.methodId = methodId;
        this.requestId = requestId;
        
        assert requestBuffer.order() == ByteOrder.LITTLE_ENDIAN;
        this.inputBuffer = requestBuffer;
        
        this.outputBuffer = IoBuffer.allocate(responseLength + PORTABLE_HEADER_LENGTH);  // Include space for methodId and requestId and response length.
        this.outputBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.outputBuffer.setAutoExpand(true);
        this.outputBuffer.put((byte) methodId);   // Methodid byte.
        this.outputBuffer.putInt(this.requestId);	// Requestid.
        this.outputBuffer.putInt(0); // Reserve space for response length.
        
        // Data writing starts right after the 9-byte header, which send relies on when it computes
        // the length.
        assert this.outputBuffer.position() == PORTABLE_HEADER_LENGTH;
    }
    
    /**
     * @see IAbstractSerializer#getOutputBuffer()
     */
    @Override
    public IoBuffer getOutputBuffer() {
        return this.outputBuffer;
    }
    
    /**
     * @see AbtractSerializer#getPortable(String)
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends IPortable> T getPortable(String className) {
        T result;
        
        String portableClassName = className;
        
        IPortableClassDetails pc = this.portableClassRegistry.getPortableClassWithTag(portableClassName);
        if (pc == null) {
            throw new TestError(this, "getPortable", "classNotRegistered", "Portable class name not registered., Class Name: {1}.",  portableClassName);
        }
        
        try {
            Constructor<?> noargCtor = pc.getImplementingClass().getDeclaredConstructor();
            // setAccessible lets a portable class keep its no-argument constructor non-public.
            noargCtor.setAccessible(true);
            result = (T) noargCtor.newInstance();
        } catch (Exception ex) {
            throw new TestError(ex, this, "getPortable", "Error creating portable instance., Class Name: {1}, ImplClass: {2}, Messages: {3}.", portableClassName, pc.getImplementingClass().getCanonicalName(), SerializationSupport.getExceptionMessages(ex));
        }
        
        // fromPortable runs outside the try, so its failures propagate as thrown rather than being
        // wrapped with the creation message.
        result.fromPortable(this);
        return result;
    }
    
    /**
     * @see AbstractSerializer#put(Object, int, String, FieldPlacement, Object)
     */
    @Override
    public void put(Object value, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        // "class" is passed on as the value class attribute name when the caller gives none.
        put(value, fieldId, fieldName, fieldPlacement, defaultValue, "class");
    }
    
    /**
     * @see AbstractSerializer#put(Object, int, String, FieldPlacement, Object, String)
     */
    @Override
    public void put(Object value, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue, String valueClassAttributeName) {
        
        if (value == null) {
            putUnsignedByte(fieldId);
            this.outputBuffer.put(TYPE_NULL);
            return;
        }
        
        // IPortable is checked first, so a portable class that also extends one of the types below
        // is written as a portable.
        if (value instanceof IPortable) {
            put((IPortable)value, fieldId, fieldName, null, fieldPlacement, defaultValue);
            return;
        }
        
        if (value instanceof Boolean) {
            put((Boolean)value, fieldId, fieldName, fieldPlacement, defaultValue);
            return;
        }
        
        if (value instanceof Character) {
            put((Character)value, fieldId, fieldName, fieldPlacement, defaultValue);
            return;
        }
        
        if (value instanceof String) {
            put((String)value, fieldId, fieldName, fieldPlacement, defaultValue);
            return;
        }
        
        if (value instanceof byte[]) {
            put((byte[])value, fieldId, fieldName, fieldPlacement, defaultValue);
            return;
        }
        
        if (value instanceof Number) {
            
            if (value instanceof Byte) {
                put((Byte)value, fieldId, fieldName, fieldPlacement, defaultValue);
                return;
            }
            
            if (value instanceof Short) {
                put((Short)value, fieldId, fieldName, fieldPlacement, defaultValue);
                return;
            }
            
            if (value instanceof Integer) {
                put((Integer)value, fieldId, fieldName, fieldPlacement, defaultValue);
                return;
            }
            
            if (value instanceof Long) {
                put((Long)value, fieldId, fieldName, fieldPlacement, defaultValue);
                return;
            }
            
            if (value instanceof Float) {
                put((Float)value, fieldId, fieldName, fieldPlacement, defaultValue);
                return;
            }
            
            if (value instanceof Double) {
                put((Double)value, fieldId, fieldName, fieldPlacement, defaultValue);
                return;
            }
            
            if (value instanceof BigDecimal) {
                put((BigDecimal)value, fieldId, fieldName, fieldPlacement, defaultValue);
                return;
            }
            
            if (value instanceof BigInteger) {
                put((BigInteger)value, fieldId, fieldName, fieldPlacement, defaultValue);
                return;
            }
        }
        
        // Timestamp extends Date, so it must be tested before Date. Otherwise a Timestamp would be
        // written as TYPE_DATE and read back as java.sql.Date.
        if (value instanceof Timestamp) {
            put((Timestamp)value, fieldId, fieldName, fieldPlacement, defaultValue);
            return;
        }
        
        if (value instanceof Date) {
            put((Date)value, fieldId, fieldName, fieldPlacement, defaultValue);
            return;
        }
        
        if (value instanceof byte[]) {
            put((byte[])value, fieldId, fieldName, fieldPlacement, defaultValue);
            return;
        }
        
        if (value instanceof Collection) {
            put((Collection)value, fieldId, fieldName, fieldPlacement, defaultValue);
            return;
        }
        
        if (value instanceof Map) {
            put((Map<?, ?>)value, fieldId, fieldName, fieldPlacement, defaultValue);
            return;
        }
        
        throw new TestError(this, "put", "unsupportedType", "Unsupported value type.  Field Name: {1}, Value Type: {2}.", fieldName, value.getClass().getCanonicalName());
    }
    
    /**
     * @see AbstractSerializer#put(Collection, int, String, FieldPlacement, Object)
     */
    @Override
    public void put(@SuppressWarnings("rawtypes") Collection value, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        putUnsignedByte(fieldId);
        if (value == null) {
            this.outputBuffer.put(TYPE_NULL);
            return;
        }
        
        putCount(value.size(), TYPE_EMPTY_COLLECTION, TYPE_SHORT_COLLECTION, TYPE_COLLECTION, TYPE_LONG_COLLECTION);
        
        // Items are written with field id 0 and no default, so an item is never written as
        // TYPE_DEFAULT_VALUE. getList reads them back with field id 0. Each item takes the types
        // that put(Object) dispatches, nested collections and maps included.
        for (Object item : value) {
            this.put(item, 0, null, FieldPlacement.AsListItem, null);
        }
    }

    /**
     * Writes the type of a collection or map and its count: the empty type alone, or the short,
     * normal or long type followed by the count in one, two or four bytes.
     */
    private void putCount(int size, byte emptyType, byte shortType, byte type, byte longType) {
        if (size == 0) {
            this.outputBuffer.put(emptyType);
        } else if (size < 255) {
            this.outputBuffer.put(shortType);
            putUnsignedByte(size);
        } else if (size >= 65534) {
            this.outputBuffer.put(longType);
            this.outputBuffer.putInt(size);
        } else {
            this.outputBuffer.put(type);
            putUnsignedShort(size);
        }
    }
    
    /**
     * @see IBinarySerializer#put(IPortable, int, String, String, Object)
     */
    @Override
    public void put(final IPortable portableValue, int fieldId, String fieldName, String defaultClassName, FieldPlacement fieldPlacement, Object defaultValue) {
        put(portableValue, fieldId, fieldName, defaultClassName, fieldPlacement, defaultValue, null);
    }
    
    /**
     * @see IBinarySerializer#put(IPortable, int, String, String, Object)
     */
    @Override
    public void put(final IPortable portableValue, int fieldId, String fieldName, String defaultClassName, FieldPlacement fieldPlacement, Object defaultValue, String classNameAttribute) {
        putUnsignedByte(fieldId);
        if (portableValue == null) {
            this.outputBuffer.put(TYPE_NULL);
            return;
        }
        
        if (portableValue.equals(defaultValue)) {
            this.outputBuffer.put(TYPE_DEFAULT_VALUE);
            return;
        }
        
        int alreadySerialisedId = getAlreadySerialisedId(portableValue);
        if (alreadySerialisedId != 0) {
            this.outputBuffer.put(TYPE_ALREADY_SERIALISED);
            this.outputBuffer.putInt(alreadySerialisedId);
        }
        
        IPortableClassDetails portableClass = this.portableClassRegistry.getPortableClassWithClass(portableValue.getClass());
        // A negative class id also counts as unregistered.
        if (portableClass == null || portableClass.getPortableClassId() < 0) {
            throw new TestError(this, "put", "unregisteredClass", "Unregistered portable class.  Class: {1}.", portableValue.getClass().getCanonicalName());
        }
        
        this.outputBuffer.put(TYPE_PORTABLE);
        // The class id goes through putUnsignedByte, so class ids must lie in 0..255.
        putUnsignedByte(portableClass.getPortableClassId());  // Send the class id.
        // Remembers where the four-byte length slot starts so that it can be filled in once
        // toPortable has written the fields.
        int objLengthOffset = this.outputBuffer.position();
        this.outputBuffer.putInt(0);  // Allow four bytes for the length of data.
        
        portableValue.toPortable(this);
        
        // The absolute putInt fills the reserved slot without moving the position. The length
        // counts only the field data after the slot. With the slot at 20 and the position at 54
        // after toPortable, 54 - 20 - 4 = 30 is stored.
        this.outputBuffer.putInt(objLengthOffset, this.outputBuffer.position() - objLengthOffset - 4);  // Write the length of the data.
    }
    
    /**
     * @see AbstractSerializer#put(Byte, int, String, FieldPlacement, Object)
     */
    @Override
    public void put(Byte byteValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        putUnsignedByte(fieldId);
        if (byteValue == null) {
            this.outputBuffer.put(TYPE_NULL);
            return;
        }
        
        this.outputBuffer.put(TYPE_BYTE);
        this.outputBuffer.put(byteValue);
    }
    
    /**
     * @see AbstractSerializer#put(Boolean, int, String, FieldPlacement, Object)
     */
    @Override
    public void put(Boolean boolValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        putUnsignedByte(fieldId);
        if (boolValue == null) {
            this.outputBuffer.put(TYPE_NULL);
            return;
        }

        if (boolValue.equals(defaultValue)) {
            this.outputBuffer.put(TYPE_DEFAULT_VALUE);
            return;
        }

        this.outputBuffer.put((boolValue == true) ? TYPE_BOOL_TRUE : TYPE_BOOL_FALSE);
    }
    
    /**
     * @see AbstractSerializer#put(Character, int, String, FieldPlacement, Object)
     */
    @Override
    public void put(Character charValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        putUnsignedByte(fieldId);
        if (charValue == null) {
            this.outputBuffer.put(TYPE_NULL);
            return;
        }

        this.outputBuffer.put(TYPE_CHAR);
        this.outputBuffer.putChar(charValue);
    }
    
    /**
     * @see AbstractSerializer#put(String, int, String, FieldPlacement, Object)
     */
    @Override
    public void put(String stringValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        putUnsignedByte(fieldId);

        if (stringValue == null) {
            this.outputBuffer.put(TYPE_NULL);
            return;
        }

        // The default test comes before the empty test. An empty string whose default is "" is
        // written as TYPE_DEFAULT_VALUE, and the reader hands back its own default.
        if (stringValue.equals(defaultValue)) {
            this.outputBuffer.put(TYPE_DEFAULT_VALUE);
            return;
        }

        if (stringValue.isEmpty()) {
            this.outputBuffer.put(TYPE_EMPTY_STRING);
            return;
        }

        // Lengths are counted in UTF-8 bytes, not chars. "é" is one char but two bytes.
        byte[] stringBytes = stringValue.getBytes(CHARSET_UTF8);
        // One-byte length below 256, two-byte length below 32767, otherwise a four-byte length. A
        // 300-byte string is TYPE_STRING with length bytes 2C 01.
        if (stringBytes.length < 256) {
            this.outputBuffer.put(TYPE_SHORT_STRING);
            putUnsignedByte(stringBytes.length);
        } else if (stringBytes.length < 32767) {
            this.outputBuffer.put(TYPE_STRING);
            putUnsignedShort(stringBytes.length);  // Put as unsigned short.
        } else {
            this.outputBuffer.put(TYPE_LONG_STRING);
            this.outputBuffer.putInt(stringBytes.length);
        }

        this.outputBuffer.put(stringBytes);
    }
    
    public void put(byte[] bytes, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        putUnsignedByte(fieldId);

        if (bytes== null) {
            this.outputBuffer.put(TYPE_NULL);
            return;
        }

        // Array equals compares references. Only the very same array instance passed as
        // defaultValue is written as a default.
        if (bytes.equals(defaultValue)) {
            this.outputBuffer.put(TYPE_DEFAULT_VALUE);
            return;
        }

        if (bytes.length == 0) {
            this.outputBuffer.put(TYPE_EMPTY_BYTES);
            return;
        }

        // Same size bands as strings: one-byte length below 256, two-byte below 32767, otherwise
        // four bytes.
        if (bytes.length < 256) {
            this.outputBuffer.put(TYPE_SHORT_BYTES);
            putUnsignedByte(bytes.length);
        } else if (bytes.length < 32767) {
            this.outputBuffer.put(TYPE_BYTES);
            putUnsignedShort(bytes.length);  // Put as unsigned short.
        } else {
            this.outputBuffer.put(TYPE_LONG_BYTES);
            this.outputBuffer.putInt(bytes.length);
        }

        this.outputBuffer.put(bytes);
    }
    
    /**
     * @see AbstractSerializer#put(Short, int, String, FieldPlacement, Object)
     */
    @Override
    public void put(Short shortValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        putUnsignedByte(fieldId);
        if (shortValue == null) {
            this.outputBuffer.put(TYPE_NULL);
            return;
        }

        if (shortValue.equals(defaultValue)) {
            this.outputBuffer.put(TYPE_DEFAULT_VALUE);
            return;
        }

        this.outputBuffer.put(TYPE_SHORT);
        this.outputBuffer.putShort(shortValue);
    }

    /**
     * @see AbstractSerializer#put(Integer, int, String, FieldPlacement, Object)
     */
    @Override
    public void put(Integer intValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        putUnsignedByte(fieldId);
        if (intValue == null) {
            this.outputBuffer.put(TYPE_NULL);
            return;
        }

        if (intValue.equals(defaultValue)) {
            this.outputBuffer.put(TYPE_DEFAULT_VALUE);
            return;
        }

        this.outputBuffer.put(TYPE_INT);
        this.outputBuffer.putInt(intValue);
    }

    /**
     * @see AbstractSerializer#put(Long, int, String, FieldPlacement, Object)
     */
    @Override
    public void put(Long longValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        putUnsignedByte(fieldId);
        if (longValue == null) {
            this.outputBuffer.put(TYPE_NULL);
            return;
        }

        if (longValue.equals(defaultValue)) {
            this.outputBuffer.put(TYPE_DEFAULT_VALUE);
            return;
        }

        this.outputBuffer.put(TYPE_LONG);
        this.outputBuffer.putLong(longValue);
    }

    /**
     * @see AbstractSerializer#put(Float, int, String, FieldPlacement, Object)
     */
    @Override
    public void put(Float floatValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        putUnsignedByte(fieldId);
        if (floatValue == null) {
            this.outputBuffer.put(TYPE_NULL);
            return;
        }

        if (floatValue.equals(defaultValue)) {
            this.outputBuffer.put(TYPE_DEFAULT_VALUE);
            return;
        }

        this.outputBuffer.put(TYPE_FLOAT);
        this.outputBuffer.putFloat(floatValue);
    }

    /**
     * @see AbstractSerializer#put(Double, int, String, FieldPlacement, Object)
     */
    @Override
    public void put(Double doubleValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        putUnsignedByte(fieldId);
        if (doubleValue == null) {
            this.outputBuffer.put(TYPE_NULL);
            return;
        }

        if (doubleValue.equals(defaultValue)) {
            this.outputBuffer.put(TYPE_DEFAULT_VALUE);
            return;
        }

        this.outputBuffer.put(TYPE_DOUBLE);
        this.outputBuffer.putDouble(doubleValue);
    }
    
    /**
     * @see AbstractSerializer#put(BigDecimal, int, String, FieldPlacement, Object)
     */
    @Override
    public void put(BigDecimal bdValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        putUnsignedByte(fieldId);
        if (bdValue == null) {
            this.outputBuffer.put(TYPE_NULL);
            return;
        }

        if (bdValue.equals(defaultValue)) {
            this.outputBuffer.put(TYPE_DEFAULT_VALUE);
            return;
        }

        this.outputBuffer.put(TYPE_DECIMAL);
        // toPlainString avoids exponent notation, so 1E+3 is sent as "1000" and the reader can
        // parse it with the BigDecimal string constructor.
        String bdString = bdValue.toPlainString();
        byte[] bdBytes = bdString.getBytes(CHARSET_UTF8);
        // The reader (getDecimal) takes this as a one-byte length, so the plain form must be at
        // most 255 bytes.
        putUnsignedByte(bdBytes.length);
        this.outputBuffer.put(bdBytes);
    }
    
    /**
     * @see AbstractSerializer#put(BigInteger, int, String, FieldPlacement, Object)
     */
    @Override
    public void put(BigInteger biValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        putUnsignedByte(fieldId);
        if (biValue == null) {
            this.outputBuffer.put(TYPE_NULL);
            return;
        }

        if (biValue.equals(defaultValue)) {
            this.outputBuffer.put(TYPE_DEFAULT_VALUE);
            return;
        }

        this.outputBuffer.put(TYPE_DECIMAL);
        String biString = biValue.toString();
        byte[] biBytes = biString.getBytes(CHARSET_UTF8);
        putUnsignedByte(biBytes.length); // One-byte length, as getDecimal reads it.
        this.outputBuffer.put(biBytes);
    }
    
    /**
     * @see AbstractSerializer#put(Date, int, String, FieldPlacement, Object)
     */
    @Override
    public void put(Date dateValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        putUnsignedByte(fieldId);
        if (dateValue == null) {
            this.outputBuffer.put(TYPE_NULL);
            return;
        }

        if (dateValue.equals(defaultValue)) {
            this.outputBuffer.put(TYPE_DEFAULT_VALUE);
            return;
        }

        this.outputBuffer.put(TYPE_DATE);
        // Milliseconds since the epoch, written as 8 little-endian bytes with no length prefix.
        this.outputBuffer.putLong(dateValue.getTime());
    }
    
    /**
     * @see AbstractSerializer#put(Timestamp, int, String, FieldPlacement, Object)
     */
    @Override
    public void put(Timestamp dateValue, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        putUnsignedByte(fieldId);
        if (dateValue == null) {
            this.outputBuffer.put(TYPE_NULL);
            return;
        }

        if (dateValue.equals(defaultValue)) {
            this.outputBuffer.put(TYPE_DEFAULT_VALUE);
            return;
        }

        this.outputBuffer.put(TYPE_DATETIME);
        // Timestamp.getTime includes whole milliseconds only; any finer nanosecond part is not
        // sent.
        this.outputBuffer.putLong(dateValue.getTime());
    }
    
    /**
     * @see IAbstractSerializer#get(int, String, FieldPlacement, Object)
     */
    @Override
    public Object get(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        return get(fieldId, fieldName, fieldPlacement, defaultValue, null);
    }
    
    /**
     * @see IAbstractSerializer#get(int, String, FieldPlacement, Object)
     */
    @Override
    public Object get(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue, String valueClassAttributeName) {
        
        openDebugStackEntry("get", fieldId, fieldName, fieldPlacement, -1);
        
        try {
            if (!getAndTestFieldId(fieldId))
                return (String) defaultValue;
            
            byte valueType = this.inputBuffer.get();
            
            if (valueType == TYPE_NULL)
                return null;
            
            if (valueType == TYPE_DEFAULT_VALUE)
                return defaultValue;
            
            if (valueType == TYPE_EMPTY_COLLECTION || valueType == TYPE_SHORT_COLLECTION || valueType == TYPE_COLLECTION || valueType == TYPE_LONG_COLLECTION)
                return getList(valueType);
            
            if (valueType == TYPE_EMPTY_MAP || valueType == TYPE_SHORT_MAP || valueType == TYPE_MAP || valueType == TYPE_LONG_MAP)
                return getMap(valueType);
            
            if (valueType == TYPE_EMPTY_BYTES || valueType == TYPE_SHORT_BYTES || valueType == TYPE_BYTES || valueType == TYPE_LONG_BYTES)
                return getBytes(valueType);
            
            if (valueType == TYPE_BYTE)
                return this.inputBuffer.get();
            
            if (valueType == TYPE_SHORT)
                return this.inputBuffer.getShort();
            
            if (valueType == TYPE_CHAR)
                return this.inputBuffer.getChar();
            
            if (valueType == TYPE_INT)
                return getInt(valueType);
            
            if (valueType == TYPE_LONG)
                return getLong(valueType);
            
            if (valueType == TYPE_FLOAT)
                return getFloat(valueType);
            
            if (valueType == TYPE_DOUBLE)
                return getDouble(valueType);
            
            if (valueType == TYPE_DECIMAL)
                return getDecimal(valueType);
            
            if (valueType == TYPE_DATE)
                return getDate(valueType);
            
            if (valueType == TYPE_DATETIME)
                return getDateTime(valueType);
            
            if (valueType == TYPE_EMPTY_STRING || valueType == TYPE_SHORT_STRING || valueType == TYPE_STRING || valueType == TYPE_LONG_STRING)
                return getString(valueType);
            
            if (valueType == TYPE_PORTABLE)
                return getPortable(valueType);

            if (valueType == TYPE_BOOL_TRUE)
                return Boolean.TRUE;
            
            if (valueType == TYPE_BOOL_FALSE)
                return Boolean.FALSE;
            
            if (valueType == TYPE_BYTE_ARRAY) {
                return getByteArray(valueType);
            }
                    
            throw new TestError(this, "get", "invalidValueType", "The type is not supported.  Type: {1}.", valueType);

        } catch (Exception ex) {
            // Each enclosing get also catches the wrapped error and prints again. By then the
            // inner entries have been popped, so every outer level prints a shorter stack.
            printDebugStack();
            throw new TestError(ex, this, "get", "Error deserializing message.");
        } finally {
            closeDebugStackEntry();
        }
    }

    /**
     * Records where a read started (the input position at the field id byte) and what was being
     * read, for printing when deserialisation fails.
     */
    private static class DebugStackEntry {

        public int offset;
        public String method;
        public int fieldId;
        public String fieldName;
        public FieldPlacement fieldPlacement;
        public int index;
        public String className;

        public DebugStackEntry(int offset, String method, int fieldId, String fieldName, FieldPlacement fieldPlacement) {
            this(offset, method, fieldId, fieldName, fieldPlacement, -1, null);
        }

        public DebugStackEntry(int offset, String method, int fieldId, String fieldName, FieldPlacement fieldPlacement, int index, String className) {
            this.offset = offset;
            this.method = method;
            this.fieldId = fieldId;
            this.fieldName = fieldName;
            this.fieldPlacement = fieldPlacement;
            this.index = index;
            this.className = className;
        }
        
    }
    
    
    /**
     * Each public get call pushes one entry and its finally pops it. While reading, the stack
     * mirrors the nesting of list items and portables down to the failing field.
     */
    private Stack<DebugStackEntry> debugStack = new Stack<>();

    private void openDebugStackEntry(String method, int fieldId, String fieldName, FieldPlacement fieldPlacement, int index) {
        DebugStackEntry entry = new DebugStackEntry(this.inputBuffer.position(), method, fieldId, fieldName, fieldPlacement, index, null);
        this.debugStack.push(entry);
    }

    private void openDebugStackEntry(String method, int fieldId, String fieldName, FieldPlacement fieldPlacement, int index, String className) {
        DebugStackEntry entry = new DebugStackEntry(this.inputBuffer.position(), method, fieldId, fieldName, fieldPlacement, index, className);
        this.debugStack.push(entry);
    }

    private void closeDebugStackEntry() {
        this.debugStack.pop();
    }
    
    /**
     * @see IAbstractSerializer#getBytes(int, String, FieldPlacement, Object)
     */
    @Override
    public byte[] getBytes(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        
        openDebugStackEntry("getBytes", fieldId, fieldName, fieldPlacement, -1);

        try {
            if (!getAndTestFieldId(fieldId))
                return (byte[]) defaultValue;
            
            byte valueType = this.inputBuffer.get();
            
            if (valueType == TYPE_NULL)
                return null;
            
            if (valueType == TYPE_DEFAULT_VALUE)
                return (byte[]) defaultValue;
            
            return getBytes(valueType);
        } catch (Exception ex) {
            printDebugStack();
            throw new TestError(ex, this, "getString", "Error deserializing message.");
        } finally {
            closeDebugStackEntry();
        }
    }

    private byte[] getBytes(byte valueType) {
        if (valueType == TYPE_EMPTY_BYTES)
            return new byte[0];
        
        int dataLength;
        if (valueType == TYPE_SHORT_BYTES)
            dataLength = getUnsignedByte();
        else if (valueType == TYPE_BYTES)
            dataLength = getUnsignedShort();
        else if (valueType == TYPE_LONG_BYTES)
            dataLength = this.inputBuffer.getInt();
        else
            throw new TestError(this, "getBytes", "invalidValueType", "The type is not a Bytes type.  Type: {1}.", valueType);            
        
        // The length is checked before the array is allocated, so a corrupt length fails without
        // allocating.
        checkLength(dataLength, "getBytes");
        byte[] bytes = new byte[dataLength];
        this.inputBuffer.get(bytes, 0, dataLength);
        
        return bytes;
    }

    /**
     * @see IAbstractSerializer#getString(int, String, FieldPlacement, Object)
     */
    @Override
    public String getString(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        openDebugStackEntry("getString", fieldId, fieldName, fieldPlacement, -1);

        try {
            if (!getAndTestFieldId(fieldId))
                return (String) defaultValue;
            
            byte valueType = this.inputBuffer.get();
            
            if (valueType == TYPE_NULL)
                return null;
            
            if (valueType == TYPE_DEFAULT_VALUE)
                return (String) defaultValue;
            
            return getString(valueType);
        } catch (Exception ex) {
            printDebugStack();
            throw new TestError(ex, this, "getString", "Error deserializing message.");
        } finally {
            closeDebugStackEntry();
        }
    }

    private String getString(byte valueType) {
        if (valueType == TYPE_EMPTY_STRING)
            return "";
        
        int dataLength;
        if (valueType == TYPE_SHORT_STRING)
            dataLength = getUnsignedByte();
        else if (valueType == TYPE_STRING)
            dataLength = getUnsignedShort();
        else if (valueType == TYPE_LONG_STRING)
            dataLength = this.inputBuffer.getInt();
        else
            throw new TestError(this, "getString", "invalidValueType", "The type is not a String type.  Type: {1}.", valueType);            
        
        checkLength(dataLength, "getString");
        byte[] stringBytes = new byte[dataLength];
        this.inputBuffer.get(stringBytes, 0, dataLength);
        return new String(stringBytes, CHARSET_UTF8);
    }
    
    private byte[] getByteArray(byte valueType) {
        // TYPE_BYTE_ARRAY always carries a four-byte length, unlike the banded TYPE_*_BYTES forms.
        int dataLength = this.inputBuffer.getInt();
        checkLength(dataLength, "getByteArray");
        byte[] bytes = new byte[dataLength];
        this.inputBuffer.get(bytes, 0, dataLength);
        return bytes;
    }

    /**
     * @see IAbstractSerializer#getBoolean(int, String, FieldPlacement, Object)
     */
    @Override
    public Boolean getBoolean(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        
        openDebugStackEntry("getBoolean", fieldId, fieldName, fieldPlacement, -1);

        try {
            if (!getAndTestFieldId(fieldId))
                return (Boolean) defaultValue;
            
            byte valueType = this.inputBuffer.get();
            
            if (valueType == TYPE_NULL)
                return null;
            
            if (valueType == TYPE_DEFAULT_VALUE)
                return (Boolean) defaultValue;
            
            return getBoolean(valueType);
        } catch (Exception ex) {
            printDebugStack();
            throw new TestError(ex, this, "getBoolean", "Error deserializing message.");
        } finally {
            closeDebugStackEntry();
        }
    }

    private void printDebugStack() {
        
        System.err.println("Start of binary serializer stack.");
        int i = 1;
        // Stack iterates from the bottom, so the outermost read is printed first and the innermost
        // last.
        for (DebugStackEntry entry : debugStack) {
            System.err.println(
                i++ + "." + "  " + "Offset: " + entry.offset +
                ", Method: " + entry.method +
                ", FieldId: " + entry.fieldId +
                ", FieldName: " + entry.fieldName +
                ", FieldPlacement: " + entry.fieldPlacement +
                ", Index: " + entry.index +
                ", ClassName: " + entry.className
            );
        }
        System.err.println("End of binary serializer stack.");
    }

    private Boolean getBoolean(byte valueType) {
        if (valueType == TYPE_BOOL_TRUE)
            return true;
        
        if (valueType == TYPE_BOOL_FALSE)
            return false;
        
        throw new TestError(this, "getBoolean", "invalidValueType", "The type is not a String type.  Type: {1}.", valueType);
    }

    /**
     * @see IAbstractSerializer#getInt(int, String, FieldPlacement, Object)
     */
    @Override
    public Integer getInt(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        openDebugStackEntry("getInt", fieldId, fieldName, fieldPlacement, -1);

        try {
            if (!getAndTestFieldId(fieldId))
                return (Integer) defaultValue;
            
            byte valueType = this.inputBuffer.get();
            
            // A null int is returned as 0, not null, so callers cannot tell a null from a zero.
            if (valueType == TYPE_NULL)
                return 0;
            
            if (valueType == TYPE_DEFAULT_VALUE)
                return (Integer) defaultValue;
            
            return getInt(valueType);
        } catch (Exception ex) {
            printDebugStack();
            throw new TestError(ex, this, "getInt", "Error deserializing message.");
        } finally {
            closeDebugStackEntry();
        }
    }
    
    
    
    /**
     * @see IAbstractSerializer#getDecimal(int, String, FieldPlacement, Object)
     */
    @Override
    public BigDecimal getDecimal(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        openDebugStackEntry("getDecimal", fieldId, fieldName, fieldPlacement, -1);

        try {
            if (!getAndTestFieldId(fieldId))
                return (BigDecimal) defaultValue;
            
            byte valueType = this.inputBuffer.get();
            
            if (valueType == TYPE_NULL)
                return null;
            
            if (valueType == TYPE_DEFAULT_VALUE)
                return (BigDecimal) defaultValue;
            
            return getDecimal(valueType);
        } catch (Exception ex) {
            printDebugStack();
            throw new TestError(ex, this, "getDecimal", "Error deserializing message.");
        } finally {
            closeDebugStackEntry();
        }
    }

    private Integer getInt(byte valueType) {
        if (valueType == TYPE_INT)
            return this.inputBuffer.getInt();
        
        throw new TestError(this, "getInt", "invalidValueType", "The type is not an Int type.  Type: {1}.", valueType);            
    }
    
    /**
     * @see IAbstractSerializer#getLong(int, String, FieldPlacement, Object)
     */
    @Override
    public Long getLong(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        openDebugStackEntry("getLong", fieldId, fieldName, fieldPlacement, -1);

        try {
            if (!getAndTestFieldId(fieldId))
                return (Long) defaultValue;
            
            byte valueType = this.inputBuffer.get();
            
            // A null long is returned as 0L, not null.
            if (valueType == TYPE_NULL)
                return 0L;
            
            if (valueType == TYPE_DEFAULT_VALUE)
                return (Long) defaultValue;
            
            return getLong(valueType);
        } catch (Exception ex) {
            printDebugStack();
            throw new TestError(ex, this, "getLong", "Error deserializing message.");
        } finally {
            closeDebugStackEntry();
        }
    }

    private Long getLong(byte valueType) {
        if (valueType == TYPE_LONG)
            return this.inputBuffer.getLong();
        
        throw new TestError(this, "getLong", "invalidValueType", "The type is not a Long type.  Type: {1}.", valueType);            
    }
    
    /**
     * @see IAbstractSerializer#getDate(int, String, FieldPlacement, Object)
     */
    @Override
    public java.sql.Date getDate(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        openDebugStackEntry("getDate", fieldId, fieldName, fieldPlacement, -1);

        try {
            if (!getAndTestFieldId(fieldId))
                return (java.sql.Date) defaultValue;
            
            byte valueType = this.inputBuffer.get();
            
            if (valueType == TYPE_NULL)
                return null;
            
            if (valueType == TYPE_DEFAULT_VALUE)
                return (java.sql.Date) defaultValue;
            
            return getDate(valueType);
        } catch (Exception ex) {
            printDebugStack();
            throw new TestError(ex, this, "getDate", "Error deserializing message.");
        } finally {
            closeDebugStackEntry();
        }
    }
    
    private Float getFloat(byte valueType) {
        if (valueType == TYPE_FLOAT)
            return this.inputBuffer.getFloat();
        
        throw new TestError(this, "getFloat", "invalidValueType", "The type is not a Float type.  Type: {1}.", valueType);            
    }

    private Double getDouble(byte valueType) {
        if (valueType == TYPE_DOUBLE)
            return this.inputBuffer.getDouble();
        
        throw new TestError(this, "getDouble", "invalidValueType", "The type is not a Double type.  Type: {1}.", valueType);            
    }

    private BigDecimal getDecimal(byte valueType) {
        if (valueType == TYPE_DECIMAL) {
            // A decimal is read back as a string with a one-byte length, matching put(BigDecimal).
            String valueString = getString(TYPE_SHORT_STRING);
            return new BigDecimal(valueString);
        }
        
        throw new TestError(this, "getDecimal", "invalidValueType", "The type is not a Decimal type.  Type: {1}.", valueType);            
    }

    /**
     * A TYPE_DATE value is always returned as java.sql.Date, even when a java.util.Date was
     * written.
     */
    private java.sql.Date getDate(byte valueType) {
        if (valueType == TYPE_DATE)
            return new java.sql.Date(this.inputBuffer.getLong());
        
        throw new TestError(this, "getDate", "invalidValueType", "The type is not a Date type.  Type: {1}.", valueType);            
    }

    private Date getDateTime(byte valueType) {
        // A TYPE_DATETIME value is returned as a Timestamp built from the milliseconds.
        if (valueType == TYPE_DATETIME)
            return new Timestamp(this.inputBuffer.getLong());
        
        throw new TestError(this, "getDateTime", "invalidValueType", "The type is not a DateTime type.  Type: {1}.", valueType);            
    }

    /**
     * @see IAbstractSerializer#getList(int, String, FieldPlacement, Object)
     */
    @Override
    public List getList(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {

        openDebugStackEntry("getList", fieldId, fieldName, fieldPlacement, -1);

        try {
            if (!getAndTestFieldId(fieldId))
                return (List) defaultValue;
            
            byte valueType = this.inputBuffer.get();
            
            if (valueType == TYPE_NULL)
                return null;
            
            if (valueType == TYPE_DEFAULT_VALUE)
                return (List) defaultValue;
            
            return getList(valueType);
        } catch (Exception ex) {
            printDebugStack();
            throw new TestError(ex, this, "getList", "Error deserializing message.");
        } finally {
            closeDebugStackEntry();
        }
    }
    
    private List getList(byte valueType) {
        // An empty collection carries no count and is returned as a new empty ArrayList.
        if (valueType == TYPE_EMPTY_COLLECTION)
            return new ArrayList(0);
        
        int size = getCount(valueType, TYPE_SHORT_COLLECTION, TYPE_COLLECTION, TYPE_LONG_COLLECTION, "getList",
                "The type is not an Collection type.  Type: {1}.");
        List result = new ArrayList(size);
        
        for(int i = 0; i < size; i++) {
            result.add(get(0, null, FieldPlacement.AsListItem, null));
        }
        
        return result;
    }

    /**
     * Reads the count that follows the short, normal or long type of a collection or map.
     */
    private int getCount(byte valueType, byte shortType, byte type, byte longType, String method, String invalidTypeMessage) {
        int size;
        if (valueType == shortType)
            size = getUnsignedByte();  // Get as unsigned byte.
        else if (valueType == type)
            size = getUnsignedShort();  // Get as unsigned short.
        else if (valueType == longType)
            size = this.inputBuffer.getInt();
        else 
            throw new TestError(this, method, "invalidValueType", invalidTypeMessage, valueType);        
        
        // Each item needs at least a field id byte and a type byte, so a count above the remaining
        // bytes cannot be valid. The check also bounds the capacity of the result.
        checkLength(size, method);
        return size;
    }
    
    /**
     * @see IAbstractSerializer#getPortable(int, String, FieldPlacement, Object)
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends IPortable> T getPortable(int fieldId, String fieldName, String className, FieldPlacement fieldPlacement, Object defaultValue) {

        openDebugStackEntry("getPortable", fieldId, fieldName, fieldPlacement, -1, className);

        try {
            if (!getAndTestFieldId(fieldId))
                return (T) defaultValue;
            
            byte valueType = this.inputBuffer.get();
            
            if (valueType == TYPE_NULL)
                return null;
            
            if (valueType == TYPE_DEFAULT_VALUE)
                return (T) defaultValue;
            
            if (valueType != TYPE_PORTABLE) {
                throw new TestError(this, "getPortable", "valueTypeMismatch", "Actual type does not match expected.  Expected: {1}, Actual: {2}.", TYPE_PORTABLE, valueType);
            }
            
            T result = (T) getPortable(valueType);
            return result;
        } catch (Exception ex) {
            printDebugStack();
            throw new TestError(ex, this, "getPortable", "Error deserializing message.");
        } finally {
            closeDebugStackEntry();
        }
    }

    private IPortable getPortable(byte valueType) {
        if (valueType == TYPE_PORTABLE) {
            int classId = getUnsignedByte();  // Get the class id as an unsigned byte.
            int length = this.inputBuffer.getInt();
            int startPosition = this.inputBuffer.position();

            IPortable instance;
            IPortableClassDetails portableClass = this.portableClassRegistry.getPortableClassWithId(classId);
            if (portableClass == null) {
                throw new TestError(this, "getPortable", "unregisteredClassId", "Unregistered portable class Id received.  ClassId: {1}.", classId);
            }
            
            try {
                // A no-argument constructor is required on every registered implementing class;
                // its absence is reported as an error getting the portable value.
                Constructor<?> noargCtor = portableClass.getImplementingClass().getDeclaredConstructor();
                noargCtor.setAccessible(true);
                instance = (IPortable) noargCtor.newInstance();
                instance.fromPortable(this);
            } catch (Exception ex) {
                throw new TestError(ex, this, "getPortable", "Error getting Portable value.  Messages: {1}", ex.getMessage());
            }
            
            // The reader must consume exactly the length the writer recorded. With start 40 and
            // length 30 the position must be 70 after fromPortable. Any difference means
            // fromPortable read more or fewer fields than toPortable wrote.
            if (this.inputBuffer.position() != startPosition + length) {
                throw new TestError(this, "getPortable", "positionError", "The actual buffer position differs from the expected.  Expected: {1}, Actual: {2}.", startPosition + length, this.inputBuffer.position());
            }
            
            return instance;
        }
        
        throw new TestError(this, "getPortable", "invalidValueType", "The type is not IPortable type.  Type: {1}.", valueType);        
    }
    
    /**
     * @see IBinarySerializer#send(OutputStream)
     */
    @Override
    public void send(OutputStream outputStream) {
        // The message length excludes the 9-byte header (method id, request id, length) and is
        // written at offset 5, just after the method id and request id. A position of 29 stores
        // 20.
        this.outputBuffer.putInt(PORTABLE_HEADER_LENGTH_OFFSET, this.outputBuffer.position() - PORTABLE_HEADER_LENGTH); // Set response (this) length.
        
        // Locking the stream keeps messages from several serializers that share one stream from
        // interleaving their bytes.
        synchronized (outputStream) {
            try {
                outputStream.write(this.outputBuffer.array(), 0, this.outputBuffer.position());
                outputStream.flush();
            } catch (IOException ex) {
                throw new TestError(ex, this, "send", "Error sending message.  Messages: {1}", ex.getMessage());
            }
        }        
    }
    
    /**
     * @see IBinarySerializer#send(SocketChannel)
     */
    @Override
    public void send(SocketChannel channel) {
        // Same header patch as the stream variant: offset 5 holds position - 9.
        outputBuffer.putInt(PORTABLE_HEADER_LENGTH_OFFSET, outputBuffer.position() - PORTABLE_HEADER_LENGTH); // Set response (this) length.
        // Locking the channel keeps messages from several serializers that share one channel from
        // interleaving.
        synchronized (channel) {
            try {
                ByteBuffer byteBuffer = outputBuffer.buf();
                int limit = outputBuffer.position();
                // The underlying ByteBuffer is rewound to 0 and limited to the written length, so
                // the header and all data up to the current position are written.
                byteBuffer.position(0);
                byteBuffer.limit(limit);
                channel.write(byteBuffer);
            } catch (IOException ex) {
                throw new TestError(ex, this, "send", "Error sending message.  Messages: {1}", ex.getMessage());
            }
        }
    }
    
    /**
     * Maps 0..255 onto a signed byte by subtracting 128, so 0 is stored as 0x80 and 255 as 0x7F.
     * getUnsignedByte reverses this. Field ids, portable class ids and one-byte lengths all use
     * this offset form, so both sides must go through these two helpers. Values outside 0..255
     * wrap.
     */
    private void putUnsignedByte(int value) {
        this.outputBuffer.put((byte) (value - 128)); 
    }
    
    /**
     * Reverses putUnsignedByte: the signed byte plus 128. A stored 0x80 (-128) gives 0 and 0x7F
     * (127) gives 255, so the result is always in 0..255.
     */
    private int getUnsignedByte() {
        int value = this.inputBuffer.get();
        return value + 128;
    }
    
    /**
     * Writes four little-endian bytes and then steps back two, so only the low two bytes stay in
     * the message; the next write overwrites the other two. For 300 (0x012C) the bytes 2C 01 00 00
     * are written and 2C 01 remain. This only works because the buffer is little-endian, which
     * puts the low bytes first.
     */
    private void putUnsignedShort(int value) {
        // The short cast keeps the low 16 bits. Values of 32768 and above become negative here,
        // but only the two sign-extension bytes change, and those are dropped.
        this.outputBuffer.putInt((short) value);
        this.outputBuffer.position(this.outputBuffer.position() - 2);
    }
    
    /**
     * Reads four bytes, steps back two and masks to 16 bits, so only two bytes are consumed. The
     * getInt call needs four readable bytes at this point. For strings, byte arrays and
     * collections the length is always followed by at least that much data.
     */
    private int getUnsignedShort() {
        int value = this.inputBuffer.getInt();
        this.inputBuffer.position(this.inputBuffer.position() - 2);
        // The mask removes the two following bytes that getInt also picked up. 2C 01 followed by
        // anything decodes to 300.
        return value & 0xffff;
    }
    
    /**
     * Four-byte lengths are read as signed ints, so a stored value of 2^31 or more arrives
     * negative. Rejecting negatives, and lengths beyond the unread bytes, raises invalidLength
     * instead of a huge allocation or a buffer underflow.
     */
    private void checkLength(int length, String method) {
        if (length < 0 || length > this.inputBuffer.remaining()) {
            throw new TestError(this, method, "invalidLength", "The length exceeds the remaining message data.  Length: {1}, Remaining: {2}.", length, this.inputBuffer.remaining());
        }
    }
    
    
    /**
     * Create a buffer which uses little endian.
     * 
     * @param length The length of the buffer
     * @return The buffer.
     */
    public static IoBuffer allocate(int length) {
        // Same settings as the constructors use: little-endian and auto-expanding.
        IoBuffer result = IoBuffer.allocate(length);
        result.order(ByteOrder.LITTLE_ENDIAN);
        result.setAutoExpand(true);
        return result;
    }
    
    /**
     * @see IAbstractSerializer#getAlreadySerialisedId(Object)
     */
    @Override
    public int getAlreadySerialisedId(Object object) {
        return 0;
    }

    private boolean getAndTestFieldId(int fieldId) {
        // Field ids are stored in the offset form written by putUnsignedByte, so they are read
        // with getUnsignedByte.
        int id = getUnsignedByte();
        if (id == fieldId) {
            return true;
        }
        
        // Steps back over the field id byte, so the position and the error both refer to the start
        // of the field that did not match.
        this.inputBuffer.position(this.inputBuffer.position() - 1);
        TestError error = new TestError(this, "getAndTestFieldId", "mismatch", "The actual and expected field ids differ.  Expected: {1}, actual: {2}", fieldId, id);
        error.printStackTrace();
        throw error;
    }
    
    /**
     * @see AbstractSerializer#getMap(int, String, FieldPlacement, Object)
     */
    @Override
    public Map getMap(int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {

        openDebugStackEntry("getMap", fieldId, fieldName, fieldPlacement, -1);

        try {
            if (!getAndTestFieldId(fieldId))
                return (Map) defaultValue;
            
            byte valueType = this.inputBuffer.get();
            
            if (valueType == TYPE_NULL)
                return null;
            
            if (valueType == TYPE_DEFAULT_VALUE)
                return (Map) defaultValue;
            
            return getMap(valueType);
        } catch (Exception ex) {
            printDebugStack();
            throw new TestError(ex, this, "getMap", "Error deserializing message.");
        } finally {
            closeDebugStackEntry();
        }
    }
    
    private Map getMap(byte valueType) {
        if (valueType == TYPE_EMPTY_MAP)
            return new HashMap(0);
        
        int size = getCount(valueType, TYPE_SHORT_MAP, TYPE_MAP, TYPE_LONG_MAP, "getMap", "The type is not a Map type.  Type: {1}.");
        Map result = new HashMap(size);
        
        // Each entry is its key then its value, both read like list items.
        for(int i = 0; i < size; i++) {
            Object key = get(0, null, FieldPlacement.AsListItem, null);
            result.put(key, get(0, null, FieldPlacement.AsListItem, null));
        }
        
        return result;
    }
    
    /**
     * @see AbstractSerializer#put(Map<?, ?> value, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue)
     */
    @Override
    public void put(Map<?, ?> value, int fieldId, String fieldName, FieldPlacement fieldPlacement, Object defaultValue) {
        putUnsignedByte(fieldId);
        if (value == null) {
            this.outputBuffer.put(TYPE_NULL);
            return;
        }
        
        putCount(value.size(), TYPE_EMPTY_MAP, TYPE_SHORT_MAP, TYPE_MAP, TYPE_LONG_MAP);
        
        // Keys and values are written like collection items, so they take the types that
        // put(Object) dispatches.
        for (Map.Entry<?, ?> entry : value.entrySet()) {
            this.put(entry.getKey(), 0, null, FieldPlacement.AsListItem, null);
            this.put(entry.getValue(), 0, null, FieldPlacement.AsListItem, null);
        }
    }
    
}
