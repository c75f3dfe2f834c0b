/*
 * Declares a test step only by combining interfaces, with no members of its own: identity, name,
 * title, tree placement, property change support, test application name, arguments, expected
 * exceptions, result assertions and parameter value sources.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasArguments;
import com.elridor.core.model.base.api.IHasId;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.ITestTreeItem;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;

public interface ITestStep extends IHasId, IHasName, IHasTitle, ITestItem, IWithPropertyChangeSupport, ITestTreeItem, IHasTestApplicationName, IHasArguments, IHasExpectedExceptions, IHasResultAssertions, IHasParameterValueSources {
}
