/*
 * A single key and value header for a connection URL, serialised under the customHeader tag.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.serialization.api.IPortable;

public interface ICustomHeader extends IPortable {

	String PORTABLE_TAG = "customHeader";

	String getKey();
	void setKey(String key);

	String getValue();
	void setValue(String value);
}
