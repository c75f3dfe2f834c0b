package com.elridor.core.model.test.api;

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
 * A parent class for files / folders / etc that can be added to a test item tree.
 *
 */
public interface ITestItem extends IHasId, IHasName, IHasStartLineAndColumn, IHasEndLineAndColumn, IHasSla, IHasTagReferences, ITestTreeItem, IWithPropertyChangeSupport, IHasChildTestItems, IHasTestProject {

	/**
	 * The parent is typed as a container, not as any ITestItem. This is the chain that
	 * getBreakpoint falls back to when no value is set locally.
	 */
	ITestItemContainer getParentTestItem();
	
	void setParentTestItem(ITestItemContainer parentTestItem);
	
	/**
	 * @return the non-null list of tags set on the {@link ITestItem}
	 */
	List<String> getTags();
	
	/**
	 * @return the tags as a single comma separated string to aid display
	 */
	String getTagsString();
	
	/**
	 * @return true if the object has at least one tag, false otherwise
	 */
	boolean hasTags();
	
	/**
	 * @param tag the search tag
	 * @return true if the object has the tag provided
	 */
	boolean hasTag(String tag);
	
	/**
	 * getTagsString joins these tags with commas, so a tag that contains a comma cannot be told
	 * apart in that string.
	 */
	void setTags(List<String> tags);
	
	void addTag(String tag);

	void removeTag(String tag);
	
	/**
	 * See {@link ITestItem#getChildTreeItems()}. Adds step details to the test tree items name.
	 * 
	 */
	List<? extends ITestTreeItem> getChildTreeItemsWithDetails();
	
	/**
	 * The visitor receives this item's path; ITestItemVisitor.buildValuePath says whether paths
	 * are built.
	 */
	void accept(ITestItemVisitor visitor, IValuePath valuePath);
	
	/**
	 * An int id separate from the IHasId id. ITestCase.getChildTestItemWithTestItemId looks
	 * children up by it.
	 */
	int getTestItemId();
	
	void setTestItemId(int testItemId);
	
	Object findValue(IValuePath valuePath);
	
	/**
	 * @return true if the test item is disabled, false otherwise
	 */
	boolean isDisabled();
	
	/**
	 * @return true if a breakpoint should be set before this test item, false otherwise. A null value will be returned if no
	 * value is set locally and a parent test item should be checked for a setting instead (or null if none of the parent items have a setting).
	 */
	Boolean getBreakpoint();
	
	/**
	 * Sets the local value only. The two-argument overload also decides whether the cached value
	 * is cleared.
	 */
	void setBreakpoint(Boolean breakpoint);
	
	/**
	 * Set the breakpoint on the test item optionally clearing any cached value. If the breakpoint is set to null
	 * then this can be used to get a refresh of the cached value for the test item.
	 * @param breakpoint the breakpoint setting, or null if not set locally
	 * @param clearCache true to clear any cached value
	 */
	void setBreakpoint(Boolean breakpoint, boolean clearCache);
	
	/**
	 * Drops the cached breakpoint so that the next read resolves it again.
	 */
	void clearCachedBreakpoint();
	
}
