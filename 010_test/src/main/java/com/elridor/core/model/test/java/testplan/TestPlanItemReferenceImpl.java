/*
 * Points to a plan item by file path and project, loading the item only when asked.
 */
package com.elridor.core.model.test.java.testplan;

import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.testplan.ITestPlanItem;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class TestPlanItemReferenceImpl implements ITestPlanItem.ITestPlanItemReference{

	private String itemPath = null;
	private ITestProject testProject = null;
	
	public TestPlanItemReferenceImpl(ITestProject testProject, String itemPath) {
		this.testProject = testProject;
		this.itemPath = itemPath;
	}
	
	@Override
	public ITestPlanItem getInstance() {

		// Returns null for an empty path or a file that does not exist; otherwise the project
		// resolves the item from the file.
		if(StringUtils.isEmpty(this.itemPath))
			return null;
		final File resource = new File(this.itemPath);
		if(!resource.exists()) {
			return null;
		}
		
		return this.testProject.getTestPlanItem(resource);
	}

	@Override
	public String getPath() {
		return this.itemPath;
	}

}
