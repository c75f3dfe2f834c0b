/*
 * Saves base-model portable objects and loads them back through both serializers, which come from
 * one PortableSerializerFactory and one registry of the base model's portable classes. A
 * connection carries an identifier, names, a URL string and value, secure properties and extra
 * parameters of mixed types. It is round-tripped through an XML file and through a binary message,
 * with assertSameConnection deciding what counts as a faithful copy. Smaller tests round-trip MIME
 * content and an id reference through an in-memory DOM. The binary tests find the data block
 * themselves, by parsing the message header or by skipping it.
 */
package com.elridor.core.serialization.java;

import static org.junit.Assert.assertEquals;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IMimeContent;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.BaseModelPortableClasses;
import com.elridor.core.model.base.java.ConnectionDetailsImpl;
import com.elridor.core.model.base.java.IdBasedReference;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.serialization.api.IBinarySerializer;
import com.elridor.core.serialization.api.IPortable.FieldPlacement;
import com.elridor.core.serialization.api.IPortableClassRegistry;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.serialization.api.PortableSerializerFactory;
import com.elridor.core.testexecution.common.java.PortableClass;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * A connection of a test project saved and loaded again through the XML serializer (as test
 * assets are kept on disk) and through the binary serializer (as the controller and the
 * test-execution container exchange them).
 */
public class PortableSerializerRoundTripTest {

	/**
	 * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so the fixed
	 * file name used when saving never collides between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PortableSerializerFactory factory = PortableSerializerFactory.getInstance();
	/**
	 * Built per test instance from the base model's classes only, and every object saved below is
	 * a base-model type.
	 */
	private final IPortableClassRegistry registry = factory.makePortableClassRegistry(BaseModelPortableClasses.getPortableClasses());

	/**
	 * Fills every field that assertSameConnection compares. The extra-parameter map mixes a String
	 * and an Integer, so both value types must survive the trip.
	 */
	private static ConnectionDetailsImpl makeConnection() {
		ConnectionDetailsImpl connection = new ConnectionDetailsImpl();
		connection.setId(BaseModelFactory.makeIdentifier("c0ffee"));
		connection.setName("OrdersDb");
		connection.setTestEnvironmentName("QA");
		connection.setUrlString("jdbc:postgresql://localhost/orders");
		// The URL is set twice, once as a plain string and once as a value made from the same
		// text, and the loaded copy is checked on both.
		connection.setUrlValue(ValueFactory.makeValue("jdbc:postgresql://localhost/orders"));
		Map<String, String> secure = new HashMap<>();
		secure.put("password", "s3cret");
		connection.setSecureProperties(secure);
		Map<String, Object> additional = new HashMap<>();
		additional.put("schema", "sales");
		additional.put("fetchSize", Integer.valueOf(500));
		connection.setAdditionalParams(additional);
		return connection;
	}

	private static void assertSameConnection(IConnectionDetails expected, IConnectionDetails actual) {
		assertEquals(expected.getId(), actual.getId());
		assertEquals(expected.getName(), actual.getName());
		assertEquals(expected.getTestEnvironmentName(), actual.getTestEnvironmentName());
		assertEquals(expected.getUrlString(), actual.getUrlString());
		// The URL values are unwrapped as primitive values and their contents compared, rather
		// than the value objects themselves.
		assertEquals(((IPrimitiveValue) expected.getUrlValue()).getValue(), ((IPrimitiveValue) actual.getUrlValue()).getValue());
		// Map equality ignores entry order but not value types: an Integer 500 read back as a Long
		// 500 is not equal and fails here.
		assertEquals(expected.getSecureProperties(), actual.getSecureProperties());
		assertEquals(expected.getAdditionalParams(), actual.getAdditionalParams());
	}

	/**
	 * Writes the file to disk, parses it with a plain DOM builder and asks for the root by the
	 * connection's portable tag, so the result is built only from what the file holds.
	 */
	private ConnectionDetailsImpl saveToXmlFileAndLoad(ConnectionDetailsImpl connection) throws Exception {
		File file = folder.newFile("OrdersDb.connection.xml");
		factory.getXmlSerializer(connection, registry).toFile(file);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		return factory.getXmlSerializer(doc, registry).getPortable(ConnectionDetailsImpl.PORTABLE_TAG);
	}

	@Test
	public void connectionSavedToXmlFileLoadsBack() throws Exception {
		ConnectionDetailsImpl connection = makeConnection();

		assertSameConnection(connection, saveToXmlFileAndLoad(connection));
	}

	@Test
	public void connectionSentAsBinaryMessageReadsBack() {
		ConnectionDetailsImpl connection = makeConnection();
		// The arguments 7 and 256 become the header's method id and request id, and the reader
		// below takes the method id from the parsed header.
		IPortableSerializer writer = factory.getBinarySerializer(7, 256, registry);
		// Field number 1, the name "connection" and the portable tag locate the value, and the
		// reader passes the same three to find it again.
		writer.put(connection, 1, "connection", ConnectionDetailsImpl.PORTABLE_TAG, FieldPlacement.AsElement, null);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		writer.send(stream);

		// Read the message as the container does: a 9-byte header, then the data block.
		IoBuffer message = IoBuffer.wrap(stream.toByteArray());
		// The header integers are read little-endian; reading them in the buffer's default
		// big-endian order would give a wrong request id and data length.
		message.order(ByteOrder.LITTLE_ENDIAN);
		// One byte of method id is followed by two 4-byte ints, the request id and the data
		// length, which together make the 9 header bytes.
		int methodId = message.get();
		int requestId = message.getInt();
		int dataLength = message.getInt();
		// The length field counts only the data block, so it must equal what remains after the
		// header.
		assertEquals(message.remaining(), dataLength);
		// The data block is copied into its own little-endian buffer, and flip makes the copied
		// bytes readable from the start, matching the offset 0 passed to the reader.
		IoBuffer data = IoBuffer.allocate(dataLength);
		data.order(ByteOrder.LITTLE_ENDIAN);
		data.put(message).flip();

		// The reader gets the method id and request id decoded from the header, not the writer's
		// arguments.
		IPortableSerializer reader = factory.getBinarySerializer(methodId, requestId, data, 0, registry);
		ConnectionDetailsImpl loaded = reader.getPortable(1, "connection", ConnectionDetailsImpl.PORTABLE_TAG, FieldPlacement.AsElement, null);

		assertEquals(7, methodId);
		assertSameConnection(connection, loaded);
	}

	@Test
	public void htmlContentSavedToXmlKeepsItsMimeType() {
		IMimeContent content = BaseModelFactory.makeMimeContent("text/html");
		content.setContentText("<p>Order placed</p>");

		// getOutputDom hands over the written DOM directly, so this round trip involves no file
		// and no text.
		Document doc = factory.getXmlSerializer(content, registry).getOutputDom();
		IMimeContent loaded = factory.getXmlSerializer(doc, registry).getPortable("mimeContent");

		assertEquals("text/html", loaded.getMimeContentType());
		assertEquals("<p>Order placed</p>", loaded.getContentText());
	}

	@Test
	public void idReferenceSavedToXmlKeepsItsId() {
		IdBasedReference reference = new IdBasedReference(BaseModelFactory.makeIdentifier("run:42"));

		Document doc = factory.getXmlSerializer(reference, registry).getOutputDom();
		IdBasedReference loaded = factory.getXmlSerializer(doc, registry).getPortable(IdBasedReference.PORTABLE_TAG);

		assertEquals(reference.getId(), loaded.getId());
	}

	@Test
	public void connectionWithLongParamSavedToXmlFileLoadsBack() throws Exception {
		ConnectionDetailsImpl connection = makeConnection();
		// 5000000000 is above Integer.MAX_VALUE (2147483647), so it needs a Long. Map equality in
		// assertSameConnection fails if it comes back as any other type.
		connection.getAdditionalParams().put("maxRows", Long.valueOf(5000000000L));

		assertSameConnection(connection, saveToXmlFileAndLoad(connection));
	}

	@Test
	public void connectionWithByteAndShortParamsSentAsBinaryReadsBack() {
		ConnectionDetailsImpl connection = makeConnection();
		// Short and Byte values join the String and Integer already in the map, so each narrow
		// type must come back as itself for map equality to hold.
		connection.getAdditionalParams().put("retries", Short.valueOf((short) 3));
		connection.getAdditionalParams().put("priority", Byte.valueOf((byte) 1));
		IBinarySerializer writer = factory.getBinarySerializer(7, 256, registry);
		writer.put(connection, 1, "connection", ConnectionDetailsImpl.PORTABLE_TAG, FieldPlacement.AsElement, null);

		// The data block starts after the 9-byte header.
		IoBuffer data = writer.getOutputBuffer().flip().position(9);
		// The buffer arrives at position 9, just past the skipped header. Because the header is
		// never parsed, the ids are given directly, with request id 0 instead of the writer's 256.
		IPortableSerializer reader = factory.getBinarySerializer(7, 0, data, 0, registry);
		ConnectionDetailsImpl loaded = reader.getPortable(1, "connection", ConnectionDetailsImpl.PORTABLE_TAG, FieldPlacement.AsElement, null);

		assertSameConnection(connection, loaded);
	}

	@Test
	public void portableTypeIsFoundByItsId() {
		// Portable types are looked up by numeric id through PortableClass.idMap, and id 16 must
		// map to the Identifier entry.
		assertEquals(PortableClass.Identifier, PortableClass.idMap.get(16));
	}
}
