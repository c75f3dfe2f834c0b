package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.ITestTreeItem;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.test.api.ITestFolder;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.model.test.api.ITestItemVisitor;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;

/**
 * Test folder backed by a File; its children are the test items held by AbstractTestItem.
 */
public class TestFolderImpl extends AbstractTestItem implements ITestFolder, PropertyChangeListener, ITestTreeItem
{

	private File file;
	
	/**
	 * A null file throws here. The name is the absolute path, while the tree title is only the
	 * last path segment.
	 */
	public TestFolderImpl(File file) {
		this.file = file;
		setName(file.getAbsolutePath());
	}
	
	@Override
	public String getTreeTitle()
	{
		return file.getName();
	}
	
	@Override
	public List<? extends ITestTreeItem> getChildTreeItems()
	{
		return super.getChildTestItems();
	}

	@Override
	public void accept(ITestItemVisitor visitor, IValuePath testItemPath) {
		if(visitor.visit(this, testItemPath)) {
			
			if (getChildTestItems() != null) {
				int testStepIndex = 0;
				for (ITestItem testStep : getChildTestItems()) {
					testStep.accept(visitor, testItemPath==null?null:testItemPath.extend("testSteps", testStepIndex++));
					
				}
		}
	
	
		}	
		
	}
	
	
	
	/**
	 * The File that this Test Folder represents.
	 * @return The File of this Test Folder.
	 */
	@Override
	public File getFile() {
		return file;
	}
	
	@Override
	public void setFile(File file) {
		this.file = file;
	}
	
	/**
	 * Get all of the test items of this test Folder.
	 * Note that this returns a reference to the live list, not a copy.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<? extends ITestItem> getTestItems() {
		return getChildTestItems();
	}

	/**
	 * Appends the given test items to this test Folder's test items.
	 * @param testItems
	 */
	@Override
	public void setTestItems(List<? extends ITestItem> testItems) {
		if (testItems != null) {
			for(ITestItem child : testItems) {
				addChildTestItem(child);
			}
		}
	}



	/**
	 * Appends a test item to this test Folder.
	 * @param testItem
	 */
	@Override
	public void addTestItem(ITestItem testItem) {
		addChildTestItem(testItem);
	}

	@Override
	public void addTestItem(int atIndex, ITestItem testItem) {
		
	}

	@Override
	public void removeTestItem(ITestItem testItem) {	
		
	}

	
}
