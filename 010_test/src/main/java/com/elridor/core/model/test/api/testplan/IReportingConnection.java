/*
 * Declares a portable reporting connection exposing only getters for its connection name, server
 * type and settings URL, all as strings.
 */
package com.elridor.core.model.test.api.testplan;

import com.elridor.core.serialization.api.IPortable;

public interface IReportingConnection extends IPortable {

	public String getConnectionName();

	public String getServerType();

	public String getSettingsUrl();

}
