package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasAssociations;
import com.elridor.core.model.base.api.IHasId;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTagReferences;
import com.elridor.core.model.base.api.ITestTreeItem;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.serialization.api.IHasEndLineAndColumn;
import com.elridor.core.serialization.api.IHasStartLineAndColumn;

import java.util.List;

/**
 * Represents a test case, a step within a test case or a test site.
 *
 */
public interface ITestItem extends IHasId,

IHasName,

IHasStartLineAndColumn,

IHasEndLineAndColumn,

IHasSla,

IHasTagReferences,

ITestTreeItem,

IWithPropertyChangeSupport,

IHasChildTestItems,

IHasTestProject,

IHasAssociations
{

	/**
	 * Return the parent node of this item.
	 * @return Null if this node has not yet be added to a child test item list.
	 */
	public ITestItemContainer getParentTestItem();


	/**
	 * Set the parent node of this item.
	 *
	 * @param parentTestItem Must not be null.
	 */
	public void setParentTestItem(ITestItemContainer parentTestItem);


	/**
	 * Return a copy of the list of tags associated with this test item.
	 */
	public List<String> getTags();


	/**
	 * Return the tag names as a comma separated string.
	 */
	public String getTagsString();


	/**
	 * Return true if any tags associated with this test item.
	 */
	public boolean hasTags();


	/**
	 * Determine if this test item has a given tag in its list of tags.
	 */
	public boolean hasTag(String tagName);


	/**
	 * Sets the tags associated with this test item.
	 */
	public void setTags(List<String> tags);


	/**
	 * Adds a tag associated with this test item - if it is a duplicate is ignored.
	 * @param tagName Must not be null.
	 */
	public void addTag(String tagName);


	/**
	 * Removes a tag associated with this test item.
	 * @param tagName Must not be null.
	 */
	public void removeTag(String tagName);


	/**
	 * Return a list of this node's details as child tree nodes in order of display.
	 * @return Empty list if none - must not be null.
	 */
	public List<? extends ITestTreeItem> getChildTreeItemsWithDetails();


	/**
	 * Accept the visitor representing this test item.
	 */
	public void accept(ITestItemVisitor visitor, IValuePath path);


	/**
	 * Gets the test item id
	 */
	public int getTestItemId();


	/**
	 * Sets the test item id
	 */
	public void setTestItemId(int testItemId);


	/**
	 * Find the value for a value given by path.
	 */
	public Object findValue(IValuePath path);


	/**
	 * Returns true if the item is disabled.
	 */
	public boolean isDisabled();

	/**
	 * Returns true if the item should be paused at.
	 */
	public Boolean getBreakpoint();

	/**
	 * Set the breakpoint to break at this item.
	 */
	public void setBreakpoint(Boolean breakpoint);

	/**
	 * Set the breakpoint to break at this item, optionally only for the current session.
	 */
	void setBreakpoint(Boolean breakpoint, boolean cache);

	/**
	 * Clear any cached value of the breakpoint setting for this item.
	 */
	public void clearCachedBreakpoint();

}
