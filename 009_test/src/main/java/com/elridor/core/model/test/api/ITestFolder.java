/*
 * A test item that contains other test items and is backed by a replaceable File.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasId;
import com.elridor.core.model.base.api.IHasName;

import java.io.File;

public interface ITestFolder extends IHasId, IHasName, ITestItem, ITestItemContainer {
	
	File getFile();
	
	void setFile(File file);

}
