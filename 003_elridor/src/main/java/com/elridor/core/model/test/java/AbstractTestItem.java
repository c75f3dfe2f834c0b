/*
 * Base class for nodes in the test item tree. It holds identity, tags, an SLA, tag references and
 * associations, and fires property change events when tags, the SLA, tag references or
 * associations change. It registers itself as a listener on the SLA, each tag reference and each
 * association it holds, and detaches before replacing them. toPortable writes the persistent
 * fields under fixed numbers, and fromPortable reads them back under the same numbers and
 * defaults. Parent, project, source positions and the breakpoint flag are transient, so a freshly
 * deserialized item has none of them until a caller sets them.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IAssociation;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.ITagReference;
import com.elridor.core.model.base.api.ITestTreeItem;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.java.BaseModelSupport;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.ISla;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.model.test.api.ITestItemContainer;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTestItem
	extends
		PropertyChangeBase
	implements
		ITestItem,
		IPortable,
		PropertyChangeListener {

	/**
	 * Written as attribute field 1; fromPortable assigns it directly, without firing an event.
	 */
	protected IIdentifier id;
	protected String name;
	/**
	 * Created lazily on the first addChildTestItem, so it stays null for a leaf; neither
	 * toPortable nor fromPortable touches it.
	 */
	private List<ITestItem> childTestItems;
	/**
	 * Null and empty both mean no tags; hasTag and hasTags treat both as false, and isDisabled
	 * reads this list.
	 */
	private List<String> tags;
	/**
	 * Defaults to 0 in both fromPortable and toPortable.
	 */
	protected int testItemId;
	protected boolean disabled;
	protected ISla sla;

	// elements
	private List<ITagReference> tagReferences;
	private List<IAssociation> associations;

	// not persistent
	private transient ITestItemContainer parentTestItem;
	protected transient ITestProject testProject;
	/**
	 * Source position fields, kept only in memory.
	 */
	private transient int startLine;
	private transient int startColumn;
	private transient int endLine;
	private transient int endColumn;
	/**
	 * Boxed so null can mean no cached value; clearCachedBreakpoint resets it to null.
	 */
	private transient Boolean breakpoint;

	public AbstractTestItem() {
	}

	@Override
	public ITestItemContainer getParentTestItem() {
		return parentTestItem;
	}

	@Override
	public void setParentTestItem(ITestItemContainer value) {
		parentTestItem = value;
	}

	@Override
	public ITestProject getTestProject() {
		return testProject;
	}

	@Override
	public void setTestProject(ITestProject testProject) {
		this.testProject = testProject;
	}

	@Override
	public boolean hasChildTestItems() {
		// A null list and an empty list both report no children.
		return !CollectionSupport.isNullOrEmpty(childTestItems);
	}

	@Override
	public List<? extends ITestItem> getChildTestItems() {
		return childTestItems;
	}

	@Override
	public void addChildTestItem(ITestItem childItem) {
		// The cast below needs the child to be an AbstractTestItem and this item to be an
		// ITestItemContainer; the child is appended at 678 before that cast runs.
		assert childItem instanceof AbstractTestItem;

		if (childTestItems == null) {
			childTestItems = new ArrayList<>();
		}
		childTestItems.add(childItem);
		((AbstractTestItem) childItem)
			.setParentTestItem((ITestItemContainer) this);
	}

	@Override
	public boolean hasTags() {
		return !CollectionSupport.isNullOrEmpty(tags);
	}

	@Override
	public List<String> getTags() {
		return this.tags;
	}

	@Override
	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	@Override
	public boolean hasTag(String withName) {
		if (this.tags == null) {
			return false;
		}
		return this.tags.contains(withName);
	}

	@Override
	public void addTag(String tag) {
		assert tag != null;

		if (this.tags == null) {
			this.tags = new ArrayList<>();
		}
		// Captured before the add, so it equals the new tag's position; with two tags already
		// present the event carries index 2.
		int index = this.tags.size();
		this.tags.add(tag);

		firePropertyChange("tags", index, null, tag);
		// A second event so anything bound to the joined tag string refreshes too.
		firePropertyChange("tagsString", null, tag);
	}

	@Override
	public void removeTag(String tag) {
		assert tag != null;

		if (this.tags == null) {
			return;
		}
		// addTag does not reject duplicates, so only the first matching entry is removed and its
		// index reported.
		int i = this.tags.indexOf(tag);
		if (i < 0) {
			return;
		}
		this.tags.remove(i);

		firePropertyChange("tags", i, tag, null);
		firePropertyChange("tagsString", tag, null);
	}

	@Override
	public String getTagsString() {
		// Joins the tags with commas, for example a and b give "a,b".
		return CollectionSupport.toString(this.tags, ",", null);
	}

	/**
	 * Get the identifier of the test item
	 */
	@Override
	public IIdentifier getId() {
		return id;
	}

	/**
	 * Set the id of the test item
	 */
	@Override
	public void setId(IIdentifier value) {
		id = value;
	}

	/**
	 * Is the test item disabled
	 */
	@Override
	public boolean isDisabled() {
		// Derived from the "disabled" tag rather than from the disabled field that is serialized
		// as field 3.
		return hasTag("disabled");
	}

	/**
	 * Deserialise the item
	 */
	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// Numbers 1 to 3 are read as attributes and 10 to 13 as elements; each must match the
		// number and name used in toPortable or the value is lost on reload.
		id = (IIdentifier) serializer.getPortable(
			1,
			"id",
			"id",
			IPortable.FieldPlacement.AsAttribute,
			null);
		testItemId = serializer.getInt(
			2,
			"testItemId",
			IPortable.FieldPlacement.AsAttribute,
			0);
		disabled = serializer.getBoolean(
			3,
			"disabled",
			IPortable.FieldPlacement.AsAttribute,
			false);

		// The setters, unlike the direct assignments above, re-register this item as a listener on
		// the loaded SLA, tag references and associations.
		setTags((List<String>) serializer.getList(
			10,
			"tags",
			IPortable.FieldPlacement.AsElement,
			null));
		setSla((ISla) serializer.getPortable(
			11,
			"sla",
			"sla",
			IPortable.FieldPlacement.AsElement,
			null));
		setTagReferences((List<ITagReference>) serializer.getList(
			12,
			"tagReferences",
			IPortable.FieldPlacement.AsElement,
			null));
		setAssociations((List<IAssociation>) serializer.getList(
			13,
			"associations",
			IPortable.FieldPlacement.AsElement,
			null));
		return this;
	}

	/**
	 * Serialise the item
	 */
	@Override
	public void toPortable(IPortableSerializer serializer) {
		// Each default argument here matches the one fromPortable uses for the same field.
		serializer.put(
			(IIdentifier) id,
			1,
			"id",
			"id",
			IPortable.FieldPlacement.AsAttribute,
			null);
		serializer.put(
			testItemId,
			2,
			"testItemId",
			IPortable.FieldPlacement.AsAttribute,
			0);
		serializer.put(
			disabled,
			3,
			"disabled",
			IPortable.FieldPlacement.AsAttribute,
			false);

		serializer.put(
			tags,
			10,
			"tags",
			IPortable.FieldPlacement.AsElement,
			null);
		serializer.put(
			sla,
			11,
			"sla",
			"sla",
			IPortable.FieldPlacement.AsElement,
			null);
		serializer.put(
			tagReferences,
			12,
			"tagReferences",
			IPortable.FieldPlacement.AsElement,
			null);
		serializer.put(
			associations,
			13,
			"associations",
			IPortable.FieldPlacement.AsElement,
			null);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String value) {
		name = value;
	}

	@Override
	public ITestTreeItem getTreeParent() {
		return parentTestItem;
	}

	@Override
	public List<? extends ITestTreeItem> getChildTreeItems() {
		return null;
	}

	@Override
	public List<? extends ITestTreeItem> getChildTreeItemsWithParameters() {
		// Delegates, so a subclass that overrides getChildTreeItems changes both results.
		return getChildTreeItems();
	}

	@Override
	public String getTreeTitle() {
		return name;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getStartLine() {
		return startLine;
	}

	@Override
	public void setStartLine(int startLine) {
		this.startLine = startLine;
	}

	@Override
	public int getStartColumn() {
		return startColumn;
	}

	@Override
	public void setStartColumn(int startColumn) {
		this.startColumn = startColumn;
	}

	@Override
	public int getEndLine() {
		return endLine;
	}

	@Override
	public void setEndLine(int endLine) {
		this.endLine = endLine;
	}

	@Override
	public int getEndColumn() {
		return endColumn;
	}

	@Override
	public void setEndColumn(int endColumn) {
		this.endColumn = endColumn;
	}

	/**
	 * Get the service level agreement for the test case
	 */
	@Override
	public ISla getSla() {
		return sla;
	}

	/**
	 * Set the service level agreement for the test case
	 */
	@Override
	public void setSla(ISla value) {
		// Detaches from the old SLA first so it stops notifying this item, fires the change with
		// old and new values, then attaches to the new one.
		if (sla != null) {
			sla.removePropertyChangeListener(this);
		}
		final ISla Was = sla;
		sla = value;
		firePropertyChange("sla", Was, sla);
		if (sla != null) {
			sla.addPropertyChangeListener(this);
		}
	}

	@Override
	public List<? extends ITestTreeItem> getChildTreeItemsWithDetails() {
		return getChildTestItems();
	}

	/***************************************************************************
	 * Implementation of ITestItem
	 */

	@Override
	public int getTestItemId() {
		return testItemId;
	}

	@Override
	public void setTestItemId(int value) {
		testItemId = value;
	}

	@Override
	public Object findValue(IValuePath testItemPath) {
		return this;
	}

	/**
	 * Get the breakpoint for the test item
	 */
	@Override
	public Boolean getBreakpoint() {
		return breakpoint;
	}

	/**
	 * Set or clear the breakpoint for the test item
	 */
	@Override
	public void setBreakpoint(Boolean value) {
		setBreakpoint(value, true);
	}

	/**
	 * Set or clear the breakpoint for the test item
	 */
	@Override
	public void setBreakpoint(
		Boolean value,
		boolean firePropertyChangeEvents) {
		// Passing false updates the value without notifying listeners; setBreakpoint(Boolean)
		// always passes true.
		if (firePropertyChangeEvents) {
			Boolean Was = breakpoint;
			breakpoint = value;
			firePropertyChange("breakpoint", Was, value);
		} else {
			breakpoint = value;
		}
	}

	/**
	 * Clear any cached breakpoint information
	 */
	@Override
	public void clearCachedBreakpoint() {
		// Fires with the previous value so listeners see the cached flag drop to null.
		Boolean Was = breakpoint;
		breakpoint = null;
		firePropertyChange("breakpoint", Was, null);
	}

	/**
	 * Get the tag references in the test item
	 */
	@Override
	public List<ITagReference> getTagReferences() {
		return tagReferences;
	}

	/**
	 * Set the tag references in the test item
	 */
	@Override
	public void setTagReferences(List<ITagReference> value) {
		// Unlike addTagReference, this swaps listener registration between the lists but fires no
		// property change, and stores the given list itself.
		if (tagReferences != null) {
			for (ITagReference tagReference : tagReferences) {
				tagReference.removePropertyChangeListener(this);
			}
		}
		tagReferences = value;
		if (tagReferences != null) {
			for (ITagReference tagReference : tagReferences) {
				tagReference.addPropertyChangeListener(this);
			}
		}
	}

	/**
	 * Add a tag reference within the test item
	 */
	@Override
	public void addTagReference(ITagReference value) {
		if (tagReferences == null) {
			tagReferences = new ArrayList<>();
		}
		int index = tagReferences.size();
		tagReferences.add(value);
		value.addPropertyChangeListener(this);

		firePropertyChange("tagReferences", index, null, value);
	}

	/**
	 * Add a tag reference at the given index within the test item
	 */
	@Override
	public void addTagReference(int index, ITagReference value) {
		if (tagReferences == null) {
			tagReferences = new ArrayList<>();
		}
		// List.add throws IndexOutOfBoundsException when index is negative or greater than the
		// current size.
		tagReferences.add(index, value);
		value.addPropertyChangeListener(this);

		firePropertyChange("tagReferences", index, null, value);
	}

	/**
	 * Remove a tag reference within the test item
	 */
	@Override
	public void removeTagReference(ITagReference value) {
		if (tagReferences == null) {
			return;
		}
		// Located with indexOf, so removal depends on the tag reference's equals and removes only
		// the first match.
		int index = tagReferences.indexOf(value);
		if (index < 0) {
			return;
		}
		tagReferences.remove(index);
		value.removePropertyChangeListener(this);

		firePropertyChange("tagReferences", index, value, null);
	}

	@Override
	public List<IAssociation> getAssociations() {
		return associations;
	}

	@Override
	public IAssociation getAssociation(
		String withAssociationType,
		IIdentifier withConnectionId,
		String withTestEnvironmentName) {
		// A null list or a null type yields null; otherwise the first association whose type,
		// connection id and environment name all match is returned.
		if (associations == null) {
			return null;
		}
		if (withAssociationType == null) {
			return null;
		}
		for (IAssociation association : associations) {
			if (withAssociationType
				.equals(association.getAssociationType())) {
				if (BaseModelSupport.equals(
					withConnectionId,
					association.getConnectionId())) {
					if (StringSupport.equals(
						withTestEnvironmentName,
						association.getTestEnvironmentName())) {
						return association;
					}
				}
			}
		}
		return null;
	}

	@Override
	public void setAssociations(List<IAssociation> value) {
		if (value != null) {
			// Copied first because value may be the associations list itself;
			// setAssociations(getAssociations()) would otherwise empty that list in the loop below
			// and re-add nothing.
			value = new ArrayList<>(value);
		}
		if (associations != null) {
			// Walks backwards so each removal leaves the remaining indices valid, and each removal
			// detaches the listener and fires its own event.
			for (int i = associations.size() - 1; i >= 0; i--) {
				this.removeAssociation(associations.get(i));
			}
		}
		if (value != null) {
			// Each add goes through addAssociation, so listeners are attached and one indexed
			// event fires per association.
			for (IAssociation association : value) {
				this.addAssociation(association);
			}
		}
	}

	@Override
	public void addAssociation(IAssociation value) {
		// Appends at the current end; the index overload creates the list when it is still null.
		int index = CollectionSupport.size(associations);
		addAssociation(index, value);
	}

	@Override
	public void addAssociation(int index, IAssociation value) {
		if (associations == null) {
			associations = new ArrayList<>();
		}
		associations.add(index, value);
		value.addPropertyChangeListener(this);
		firePropertyChange("associations", index, null, value);
	}

	@Override
	public void removeAssociation(IAssociation value) {
		if (associations == null) {
			return;
		}
		// Found by equals; an association not in the list is ignored without an event.
		int index = associations.indexOf(value);
		if (index < 0) {
			return;
		}
		associations.remove(index);
		value.removePropertyChangeListener(this);

		firePropertyChange("associations", index, value, null);
	}
}
