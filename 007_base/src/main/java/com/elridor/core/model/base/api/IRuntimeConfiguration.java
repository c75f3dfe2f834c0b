/*
 * Supplies runtime code with the test project's name, paths, logger and an untyped screen-mapping
 * object.
 */
package com.elridor.core.model.base.api;

import java.util.logging.Logger;

public interface IRuntimeConfiguration {
	
	static final String LOGPREFIX_ASSERTION_FAILED = "{ASSERTION_FAILED}";
	static final String LOGPREFIX_ASSERTION_OK = "{ASSERTION_OK}";
	
	String getTestProjectName();
	String getTestProjectPath();
	Logger getTestLogger();
	Object getIUiScreenMappingManager();
	String getTestProjectCachePath();
}
