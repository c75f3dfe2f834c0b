/*
 * Portable description of a test API covering identity, title, documentation, parameters and
 * parameter groups. It adds group names, clauses, exceptions, aliases, creation and context
 * commands, and display settings such as the icon base, iteration title and call title expression.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.IHasId;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasParameterGroups;
import com.elridor.core.model.base.api.IHasParameters;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.serialization.api.IPortable;

import java.util.List;

public interface ITestApi extends IHasId, IHasName, IHasTitle, IHasDocumentation, IHasParameters,
	IHasParameterGroups, IPortable
{
	List<String> getTestApiGroups();

	void setTestApiGroups(List<String> groups);

	List<ITestApiClause> getTestApiClauses();

	/**
	 * Finds a clause by name, giving a second path to the entries returned by getTestApiClauses.
	 */
	ITestApiClause getTestApiClause(String name);

	String getIconBase();

	boolean isUserSelectable();

	boolean isIterative();

	String getIterationTitle();

	String getApiCallTitleExpression();

	String getParameterGeneratorClassName();

	void setParameterGeneratorClassName(String parameterGeneratorClassName);

	List<ITestApiException> getTestApiExceptions();

	/**
	 * These capability flags are read-only; in this interface only the groups and the parameter
	 * generator class name have setters.
	 */
	boolean hasSetupMethod();

	boolean hasTeardownMethod();

	boolean capturesFailureArtifacts();

	List<String> getAliases();

	String getCreationCommand();

	List<String> getContextCommands();

	boolean isDeprecated();
}
