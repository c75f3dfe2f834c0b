package com.elridor.core.serialization.api;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Specialized {@link IPortableSerializer} for binary serialization.
 */
public interface IBinarySerializer extends
		IPortableSerializer {

	/**
	 * The length of the portable serialization header.
	 */
	public static final int PORTABLE_HEADER_LENGTH = 9;
	
	/**
	 * The offset in the packet header where the length is stored.
	 */
	public static final int PORTABLE_HEADER_LENGTH_OFFSET = 5;

	/**
	 * Send the data stored in the output buffer.
	 * 
	 * <p>
	 * Only available on serializers created for serialization. For
	 * deserialization, template method <code>fromPortable</code>.
	 * 
	 * @param receivingChannel
	 *            the channel to send the stored data to.
	 * @throws IOException
	 *             if IO error occurs.
	 */
	public void send(SocketChannel receivingChannel) throws IOException;

	/**
	 * Get currently allocated input or output buffer.
	 */
	public IoBuffer getOutputBuffer();
}
