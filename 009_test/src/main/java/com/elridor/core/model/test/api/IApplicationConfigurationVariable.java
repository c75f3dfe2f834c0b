/*
 * A configuration variable that also has a title and adds no members.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasTitle;

public interface IApplicationConfigurationVariable extends IConfigurationVariable, IHasTitle {
}
