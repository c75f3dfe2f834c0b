/*
 * A configuration variable that also carries a title, adding no members.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasTitle;

public interface IEnvironmentConfigurationVariable extends IConfigurationVariable, IHasTitle {
	
}
