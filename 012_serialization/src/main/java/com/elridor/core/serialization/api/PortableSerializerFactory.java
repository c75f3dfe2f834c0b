/*
 * Creates class-detail records, class registries and XML or binary serializers through one shared
 * factory object; each make or get call builds a new implementation instance from its arguments.
 * Every serializer method needs a registry, so registries are built first, from details made by
 * makePortableClassDetails.
 */
package com.elridor.core.serialization.api;

import com.elridor.core.serialization.java.BinarySerializerImpl;
import com.elridor.core.serialization.java.PortableClassDetailsImpl;
import com.elridor.core.serialization.java.PortableClassRegistryImpl;
import com.elridor.core.serialization.java.XmlSerializerImpl;

import org.apache.mina.core.buffer.IoBuffer;
import org.w3c.dom.Document;

public class PortableSerializerFactory {

	/**
	 * The instance is created on the first call and the same object is returned on every later
	 * call.
	 */
	public static PortableSerializerFactory getInstance() {
		if(instance == null) {
			instance = new PortableSerializerFactory();
		}
		
		return instance;
	}
	
	/**
	 * Each array is registered in turn without replacement. An id or tag repeated within or across
	 * the arrays therefore throws TestError from the registry constructor, and no registry is
	 * returned.
	 */
	public IPortableClassRegistry makePortableClassRegistry(IPortableClassDetails[]... portableClassArrays) {
		return new PortableClassRegistryImpl(portableClassArrays);
	}
	
	/**
	 * The tag is stored exactly as given. The details class also has a constructor that takes the
	 * tag from the implementing class's simple name, but this factory does not use it.
	 */
	public IPortableClassDetails makePortableClassDetails(int portableClassId, String portableClassTag, Class<? extends IPortable> implementingClass) {
		return new PortableClassDetailsImpl(portableClassId, portableClassTag, implementingClass);
	}
	
	/**
	 * The XML overloads differ in what the serializer starts from: a portable, a portable plus an
	 * explicit class, a root element name with a request id, an object with a root element name,
	 * or an existing DOM Document.
	 */
	public IXmlSerializer getXmlSerializer(IPortable forPortable, IPortableClassRegistry portableClassRegistry) {
		return new XmlSerializerImpl(forPortable, portableClassRegistry);
	}
	
	public IXmlSerializer getXmlSerializer(IPortable forPortable, Class<? extends IPortable> portableClass, IPortableClassRegistry portableClassRegistry) {
		return new XmlSerializerImpl(forPortable, portableClass, portableClassRegistry);
	}
	
	public IXmlSerializer getXmlSerializer(String topLevelElementName, int requestId, IPortableClassRegistry portableClassRegistry) {
		return new XmlSerializerImpl(topLevelElementName, requestId, portableClassRegistry);
	}
	
	public IXmlSerializer getXmlSerializer(Object forObject, String topLevelElementName, IPortableClassRegistry portableClassRegistry) {
		return new XmlSerializerImpl(forObject, topLevelElementName, portableClassRegistry);
	}
	
	public IXmlSerializer getXmlSerializer(Document doc, IPortableClassRegistry portableClassRegistry) {
		return new XmlSerializerImpl(doc, portableClassRegistry);
	} 

	/**
	 * One binary overload takes a buffer size; the other takes an existing request buffer together
	 * with a request id and a response length.
	 */
	public IBinarySerializer getBinarySerializer(int methodId, int bufferSize, IPortableClassRegistry portableClassRegistry) {
		return new BinarySerializerImpl(methodId, bufferSize, portableClassRegistry);
	}
	
	public IBinarySerializer getBinarySerializer(int methodId, int requestId, IoBuffer requestBuffer, int responseLength, IPortableClassRegistry portableClassRegistry) {
		return new BinarySerializerImpl(methodId, requestId, requestBuffer, responseLength, portableClassRegistry);
	}
	
	/**
	 * Singleton instance.
	 */
	private static PortableSerializerFactory instance;
}
