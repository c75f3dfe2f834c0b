/*
 * Describes one lock manager endpoint by name, guid, IP address and port, and holds a socket
 * channel for talking to it. The four descriptive fields go through the portable serializer with
 * ids 1 to 4. The channel is transient, so it must be set again after deserialization. Identity
 * rests on the guid alone, so two records with the same guid but different addresses are equal and
 * hash alike.
 */
package com.elridor.core.model.base.lockmanager.java;

import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.nio.channels.SocketChannel;

public class LockManager implements IPortable {

	public static final String PORTABLE_TAG = "mananger"; //$NON-NLS-1$
	private String name;
	private String guid;
	private String ipAddress;
	private int port;

	/**
	 * Runtime connection only: toPortable does not write it, and it stays null after fromPortable
	 * until setSocketChannel is called.
	 */
	private transient SocketChannel socketChannel;

	public LockManager(String name, String guid, String ipAddress, int port) {
		this.name = name;
		this.guid = guid;
		this.ipAddress = ipAddress;
		this.port = port;
	}

	/**
	 * For deserialization; every field is filled in by fromPortable.
	 */
	protected LockManager() {
	}
	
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
		// The ids 1 to 4 and the names here must match those written in toPortable, or fields read
		// back as their defaults.
		name = serializer.getString(1, "name", FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		guid = serializer.getString(2, "guid", FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		ipAddress = serializer.getString(3, "ip", FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		// A missing port attribute reads as 0.
		port = serializer.getInt(4, "port", FieldPlacement.AsAttribute, 0); //$NON-NLS-1$
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(name, 1, "name", FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		serializer.put(guid, 2, "guid", FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		serializer.put(ipAddress, 3, "ip", FieldPlacement.AsAttribute, null); //$NON-NLS-1$
		serializer.put(port, 4, "port", FieldPlacement.AsAttribute, 0); //$NON-NLS-1$
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only guid feeds the hash, matching equals, so the name, address and port may change
		// without changing identity.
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
