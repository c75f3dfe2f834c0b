/*
 * Holds a reporting connection's name, server type and settings URL, which have no setters and are
 * filled only by fromPortable from a portable serializer; toPortable writes the same three values
 * back as attributes. Each getter returns whatever was last read, or null before any read.
 */
package com.elridor.core.model.test.java.testplan;

import com.elridor.core.model.test.api.testplan.IReportingConnection;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class ReportingConnectionImpl implements IReportingConnection {

	private String connectionName;
	private String serverType;
	private String settingsUrl;

	@Override
	public String getConnectionName() {
		return this.connectionName;
	}

	@Override
	public String getServerType() {
		return this.serverType;
	}

	@Override
	public String getSettingsUrl() {
		return this.settingsUrl;
	}

	/**
	 * Ids 1 to 3 and the attribute names pair each field with the matching getString call in
	 * fromPortable, so the two methods must change together.
	 */
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(this.connectionName, 1, "connectionName", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.serverType, 2, "serverType", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.settingsUrl, 3, "settingsUrl", IPortable.FieldPlacement.AsAttribute, null);
	}

	public Object fromPortable(IPortableSerializer serializer) {
		this.connectionName = serializer.getString(1, "connectionName", IPortable.FieldPlacement.AsAttribute, null);
		this.serverType = serializer.getString(2, "serverType", IPortable.FieldPlacement.AsAttribute, null);
		this.settingsUrl = serializer.getString(3, "settingsUrl", IPortable.FieldPlacement.AsAttribute, true);
		return this;
	}

}
