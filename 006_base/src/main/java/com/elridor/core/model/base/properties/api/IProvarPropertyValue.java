/*
 * A portable property value carrying the property name, a variable name, a provider title that can
 * be reset, and the value itself.
 */
package com.elridor.core.model.base.properties.api;

import com.elridor.core.serialization.api.IPortable;

public interface IProvarPropertyValue extends IPortable {

	public static final String PORTABLE_TAG = "provarPropertyValue";
	
	public String getPropName();

	public String getPropVariableName();

	public String getPropProviderTitle();

	public void setPropProviderTitle(String propProviderTitle);

	public String getValue();

}
