package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.ITestProjectConfigurationItem;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;

import java.util.List;

/**
 * Base for project configuration items: every setter except setTestProject and
 * setParentConfigurationItem fires a property change with the old and new value.
 */
public class TestProjectConfigurationItemBase extends PropertyChangeBase implements ITestProjectConfigurationItem
{
	private String name;
	private String title;
	private IFormattedContent summary;
	private IFormattedContent remarks;
	private String documentationUrl;
	private ITestProjectConfigurationItem parentConfigurationItem;

	protected ITestProject testProject;

	/**
	 * Name of the configuration item.
	 */
	@Override
	public String getName()
	{
		return name;
	}
	@Override
	public void setName(String name)
	{
		String oldName = this.name;
		this.name = name;
		firePropertyChange("name", oldName, name);
	}

	/**
	 * The title of the configuration item, reflecting its purpose in human terms.
	 */
	public String getTitle()
	{
		return title;
	}
	public void setTitle(String title)
	{
		String oldTitle = this.title;
		this.title = title;
		firePropertyChange("title", oldTitle, title);
	}

	/**
	 * The Summary is a simple progressive disclosure formatted content object.
	 * See IFormattedContent for details of what the top-level render should be.
	 *  
	 */
	public IFormattedContent getSummary()
	{
		return summary;
	}
	public void setSummary(IFormattedContent summary)
	{
		IFormattedContent oldSummary = this.summary;
		this.summary = summary;
		firePropertyChange("summary", oldSummary, summary);
	}

	/**
	 * The Remarks is a simple progressive disclosure formatted content object.
	 * See IFormattedContent for details of what the top-level render should be.
	 *  
	 */
	public IFormattedContent getRemarks()
	{
		return remarks;
	}
	public void setRemarks(IFormattedContent remarks)
	{
		IFormattedContent oldRemarks = this.remarks;
		this.remarks = remarks;
		firePropertyChange("remarks", oldRemarks, remarks);
	}

	/**
	 * The URL at which the item's documentation can be found on the web, or null if it is not published.
	 */
	public String getDocumentationUrlString()
	{
		return documentationUrl;
	}

	public void setDocumentationUrlString(String documentationUrl)
	{
		String oldDocumentationUrl = this.documentationUrl;
		this.documentationUrl = documentationUrl;
		firePropertyChange("documentationUrl", oldDocumentationUrl, documentationUrl);
	}

	/**
	 * A back link to the test project that this object is part of.
	 */
	@Override
	public ITestProject getTestProject()
	{
		return testProject;
	}
	@Override
	public void setTestProject(ITestProject testProject)
	{
		this.testProject = testProject;
	}

	/**
	 * Access the child configuration items of this object.
	 */
	@Override
	public List<? extends ITestProjectConfigurationItem> getChildConfigurationItems()
	{
		// Subclasses that have children must override this, because getHasChildConfigurationItems
		// calls it and would throw too.
		throw new UnsupportedOperationException("Not supported yet.");
	}


	/**
	 * Field ids 1 to 5 and their tags must match toPortable. Name and title go through their
	 * setters and fire change events, while summary, remarks and the documentation URL are
	 * assigned directly and fire none.
	 */
	public Object fromPortable(IPortableSerializer serializer) {
		setName(serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null));
		setTitle(serializer.getString(2, "title", IPortable.FieldPlacement.AsAttribute, null));
		this.summary = (IFormattedContent)serializer.getPortable(3, "summary", "content", IPortable.FieldPlacement.AsElement, null);
		this.remarks = (IFormattedContent)serializer.getPortable(4, "remarks", "content", IPortable.FieldPlacement.AsElement, null);
		this.documentationUrl = serializer.getString(5, "docUrl", IPortable.FieldPlacement.AsElement, null);
		return this;
	}

	/**
	 * Writes summary and remarks as nested elements and the documentation URL as an element, not
	 * an attribute.
	 */
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(this.name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.title, 2, "title", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.summary, 3, "summary",  IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.remarks, 4, "remarks", IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.documentationUrl, 5, "docUrl", IPortable.FieldPlacement.AsElement, null);
	}

	@Override
	public ITestProjectConfigurationItem getParentConfigurationItem() {
		return parentConfigurationItem;
	}

	@Override
	public void setParentConfigurationItem(ITestProjectConfigurationItem parent) {
		this.parentConfigurationItem = parent;
	}
	
	@Override
	public boolean getHasChildConfigurationItems() {
		// Null and empty child lists both count as having no children.
		return !CollectionSupport.isNullOrEmpty(getChildConfigurationItems());
	}
}
