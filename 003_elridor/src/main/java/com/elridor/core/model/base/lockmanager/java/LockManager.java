/*
 * Describes one participant process of the locking services by name, guid, IP address and port,
 * and carries its live socket channel at runtime. The four descriptive fields are persisted
 * through toPortable and fromPortable, while the channel is transient and is only set and read by
 * callers. Equality and hashing depend only on the guid, so two instances with the same guid but
 * different addresses count as the same manager in lists such as those in LockManagerState.
 */
package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.nio.channels.SocketChannel;

/**
 * Representation of a process that uses the locking services.
 *
 */
public class LockManager implements IPortable {

	public static final String PORTABLE_TAG = "mananger";

	private String name;
	private String guid;
	private String ipAddress;
	private int port;

	/**
	 * Not written by toPortable, so it stays null after fromPortable until setSocketChannel is
	 * called.
	 */
	private transient SocketChannel socketChannel;
	
	public LockManager(String name, String guid, String ipAddress, int port) {
		this.name = name;
		this.guid = guid;
		this.ipAddress = ipAddress;
		this.port = port;
	}

	protected LockManager() {}
	
	public String getName() {
		return name;
	}

	public String getGuid() {
		return guid;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	public SocketChannel getSocketChannel() {
		return socketChannel;
	}

	public void setSocketChannel(SocketChannel socketChannel) {
		this.socketChannel = socketChannel;
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		name = serializer.getString(1, "name", FieldPlacement.AsAttribute, null);
		guid = serializer.getString(2, "guid", FieldPlacement.AsAttribute, null);
		ipAddress = serializer.getString(3, "ip", FieldPlacement.AsAttribute, null);
		// A missing port attribute reads as 0.
		port = serializer.getInt(4, "port", FieldPlacement.AsAttribute, 0);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(name, 1, "name", FieldPlacement.AsAttribute, null);
		serializer.put(guid, 2, "guid", FieldPlacement.AsAttribute, null);
		serializer.put(ipAddress, 3, "ip", FieldPlacement.AsAttribute, null);
		serializer.put(port, 4, "port", FieldPlacement.AsAttribute, 0);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only guid is hashed, which keeps the hash consistent with equals.
		result = prime * result + ((guid == null) ? 0 : guid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LockManager other = (LockManager) obj;
		if (guid == null) {
			if (other.guid != null)
				return false;
		} else if (!guid.equals(other.guid))
			return false;
		return true;
	}
	
}
