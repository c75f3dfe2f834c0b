/*
 * Returns test items associated under a given name with an identifier, narrowed by a field and
 * value filter and by optional item classes.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IIdentifier;

import java.util.List;

public interface ITestItemAssociationRegistry {

	public List<ITestItem> getTestItemAssociations(String associationName, IIdentifier forId, String filterField,
			String filterValue, Class<? extends ITestItem>... filterClasses);
}
