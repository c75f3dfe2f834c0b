/*
 * Models a tag type that owns an ordered list of tags and a list of target descriptors, and acts
 * as a node in a tag tree whose children are those tags. Setters fire property-change events, and
 * adding or removing a tag also fires an indexed "tagTreeChildren" event for tree views. The type
 * listens to each of its tags and to its summary and remarks, and any event from a tag is re-fired
 * as a "tags" change. Each tag is linked back through setTagType, which is updated on every attach
 * and detach. fromPortable and toPortable use the same field ids and must stay in step.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IHasTagTypes;
import com.elridor.core.model.base.api.ITag;
import com.elridor.core.model.base.api.ITagTreeItem;
import com.elridor.core.model.base.api.ITagType;
import com.elridor.core.model.base.api.ITagTypeTarget;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the listener on owned tags and formatted content, so propertyChange receives
 * their events.
 */
public class TagTypeImpl extends PropertyChangeBase implements ITagType, PropertyChangeListener {
	
	/**
	 * Not written by toPortable, so after fromPortable it stays null until setParent is called.
	 */
	private IHasTagTypes parent;

	private String tagClass;
	private String name;
	private String title;
	private IFormattedContent summary;
	private IFormattedContent remarks;
	/**
	 * Null until the first addTag or setTags; every method that reads it checks for null rather
	 * than assuming an empty list.
	 */
	private List<ITag> tags;
	/**
	 * Kept without listeners, back-links or events, unlike tags.
	 */
	private List<ITagTypeTarget> tagTypeTargets;
	
	@Override
	public IHasTagTypes getParent() {
		return this.parent;
	}
	@Override
	public void setParent(IHasTagTypes value) {
		this.parent = value;
	}
	
	@Override
	public String getTagClass() {
		return this.tagClass;
	}
	@Override
	public void setTagClass(String value) {
		String oldValue = this.tagClass;
		this.tagClass = value;
		this.firePropertyChange("tagClass", oldValue, this.tagClass);
	}

	@Override
	public String getName() {
		return this.name;
	}
	@Override
	public void setName(String value) {
		String oldValue = this.name;
		this.name = value;
		this.firePropertyChange("name", oldValue, this.name);
	}

	@Override
	public String getTitle() {
		return this.title;
	}
	@Override
	public void setTitle(String value) {
		String oldValue = this.title;
		this.title = value;
		this.firePropertyChange("title", oldValue, this.title);
		// getTagTreeName returns the title, so a title change is also announced as a tree-name
		// change with the same old and new values.
		this.firePropertyChange("tagTreeName", oldValue, this.title);
	}

	@Override
	public IFormattedContent getSummary() {
		return this.summary;
	}
	@Override
	public void setSummary(IFormattedContent value) {
		// The old content is detached first and the listener is re-added below to whichever value
		// ends up stored, so setting the same object twice does not register twice.
		if (this.summary != null) {
			this.summary.removePropertyChangeListener(this);
		}
		// Events fire only when the content is judged changed; otherwise the new object is stored
		// without any event.
		if (BaseModel.hasFormattedContentChanged(this.summary, value)) {
			IFormattedContent oldValue = this.summary;
			this.summary = (FormattedContentImpl)value;
			this.firePropertyChange("summary", oldValue, this.summary);
			// getTagTreeDescription is derived from the summary, so tree views are told too; the
			// old value is passed as null.
			this.firePropertyChange("tagTreeDescription", null, this.summary);
		}
		else {
			this.summary = (FormattedContentImpl)value;
		}
		if (this.summary != null) {
			this.summary.addPropertyChangeListener(this);
		}
	}

	@Override
	public IFormattedContent getRemarks() {
		return this.remarks;
	}
	@Override
	public void setRemarks(IFormattedContent value) {
		if (this.remarks != null) {
			this.remarks.removePropertyChangeListener(this);
		}
		// Same listener and change-check pattern as setSummary, but with no tree event, because
		// the tree description never reads remarks.
		if (BaseModel.hasFormattedContentChanged(this.remarks, value)) {
			IFormattedContent oldValue = this.remarks;
			this.remarks = (FormattedContentImpl)value;
			this.firePropertyChange("remarks", oldValue, this.remarks);
		}
		else {
			this.remarks = (FormattedContentImpl)value;
		}
		if (this.remarks != null) {
			this.remarks.addPropertyChangeListener(this);
		}
	}

	@Override
	public String getDocumentationUrlString() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setDocumentationUrlString(String urlString) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	
	@Override
	public List<ITag> getTags() {
		return this.tags;
	}
	@Override
	public ITag getTag(String withName) {
		// Returns null for a missing list or a null name; otherwise the first tag in list order
		// whose name equals withName, so a later duplicate is never returned.
		if (this.tags == null || withName == null) {
			return null;
		}
		for (ITag tag : this.tags) {
			if (withName.equals(tag.getName())) {
				return tag;
			}
		}
		return null;
	}
	@Override
	public void setTags(List<ITag> value) {
		// Old tags are unhooked before the swap, losing both the listener and the back-link, so
		// they stop reporting to this type.
		if (this.tags != null) {
			for (ITag tag : this.tags) {
				tag.removePropertyChangeListener(this);
				tag.setTagType(null);
			}
		}
		// The list is adopted as given, not copied, and no "tags" event fires here.
		this.tags = value;
		if (this.tags == null) {
			return;
		}
		for (ITag tag : this.tags) {
			tag.addPropertyChangeListener(this);
			tag.setTagType(this);
		}
	}
	@Override
	public void addTag(ITag value) {
		// Creating the list is announced as a whole-list change with a null old value, before the
		// indexed insert event.
		if (this.tags == null) {
			this.tags = new ArrayList<>();
			this.firePropertyChange("tags", null, this.tags);
		}
		// Appending places the tag at the old size: a list of 3 gets the new tag at index 3, which
		// both indexed events carry.
		int atIndex = this.tags.size();
		this.tags.add(value);
		value.setTagType(this);
		value.addPropertyChangeListener(this);
		this.firePropertyChange("tags", atIndex, null, value);
		this.firePropertyChange("tagTreeChildren", atIndex, null, value);
	}
	@Override
	public void addTag(int atIndex, ITag value) {
		if (this.tags == null) {
			this.tags = new ArrayList<>();
			this.firePropertyChange("tags", null, this.tags);
		}
		// atIndex must lie between 0 and size inclusive or List.add throws
		// IndexOutOfBoundsException, possibly after the empty list was already created and
		// announced.
		this.tags.add(atIndex, value);
		value.setTagType(this);
		value.addPropertyChangeListener(this);
		this.firePropertyChange("tags", atIndex, null, value);
		this.firePropertyChange("tagTreeChildren", atIndex, null, value);
	}
	@Override
	public void removeTag(ITag value) {
		// The listener is removed even when the tag is not in this list, so a stray tag is still
		// unhooked.
		value.removePropertyChangeListener(this);
		if (this.tags == null) {
			return;
		}
		// indexOf uses equals, and only the first match is removed; its index is reported in both
		// events.
		int atIndex = this.tags.indexOf(value);
		if (atIndex < 0) {
			return;
		}
		this.tags.remove(atIndex);
		value.setTagType(null);
		this.firePropertyChange("tags", atIndex, value, null);
		this.firePropertyChange("tagTreeChildren", atIndex, value, null);
	}

	public Object fromPortable(IPortableSerializer serializer) {
		// Plain strings are assigned directly and fire no events; summary, remarks and tags go
		// through their setters so listeners and back-links are wired as if set by hand.
		this.tagClass = serializer.getString(1, "tagClass", IPortable.FieldPlacement.AsAttribute, null);
		this.name = serializer.getString(2, "name", IPortable.FieldPlacement.AsAttribute, null);
		this.title = serializer.getString(3, "title", IPortable.FieldPlacement.AsAttribute, null);
		this.setSummary((IFormattedContent)serializer.getPortable(4, "summary", "content", IPortable.FieldPlacement.AsElement, null));
		this.setRemarks((IFormattedContent)serializer.getPortable(5, "remarks", "content", IPortable.FieldPlacement.AsElement, null));
		List<ITag> _tags = (List<ITag>)serializer.getList(10, "tags", IPortable.FieldPlacement.AsElement, null);
		this.setTags(_tags);
		List<ITagTypeTarget> _tagTargets = (List<ITagTypeTarget>)serializer.getList(11, "tagTypeTargets", IPortable.FieldPlacement.AsElement, null);
		this.setTagTypeTargets(_tagTargets);
		return this;
	}

	public void toPortable(IPortableSerializer serializer) {
		serializer.put(this.tagClass, 1, "tagClass", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.name, 2, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.title, 3, "title", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.summary, 4, "summary", "content", IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.remarks, 5, "remarks", "content", IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.tags, 10, "tags", IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.tagTypeTargets, 11, "tagTypeTargets", IPortable.FieldPlacement.AsElement, null);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only tag events are forwarded; events from summary or remarks reach this method but
		// cause no re-fire.
		if (evt.getSource() instanceof ITag) {
			this.firePropertyChange("tags", null, this.tags);
		}
	}

	@Override
	public ITagTreeItem getTagTreeParent() {
		// A parent that is not itself a tree item yields null, making this type a root of the
		// tree.
		return this.parent instanceof ITagTreeItem ? (ITagTreeItem)this.parent : null;
	}

	@Override
	public List<? extends ITagTreeItem> getTagTreeChildren() {
		return this.tags;
	}

	@Override
	public boolean hasTagTreeChildren() {
		return this.tags != null && !this.tags.isEmpty();
	}

	@Override
	public String getTagTreeName() {
		return this.title;
	}

	@Override
	public String getTagTreeDescription() {
		// Prefers the summary text and falls back to the title: with no summary and title "Alpha"
		// the result is "Alpha", while summary content "Short" gives "Short".
		return this.summary != null && this.summary.getContent() != null ? this.summary.getContent() : this.title;
	}
	
	@Override
	public List<ITagTypeTarget> getTagTypeTargets() {
		return this.tagTypeTargets;
	}
	@Override
	public void setTagTypeTargets(List<ITagTypeTarget> value) {
		// Assigned as given, with no listener, back-link or event.
		this.tagTypeTargets = value;
	}
	/**
	 * A match needs the same enum constant and an equal name; a target with the right name under
	 * another type is skipped.
	 */
	@Override
	public boolean hasTagTypeTarget(ITagTypeTarget.TargetType targetType, String targetName) {
		if (this.tagTypeTargets == null) {
			return false;
		}
		for (ITagTypeTarget target : this.tagTypeTargets) {
			if (targetType != target.getTargetType()) {
				continue;
			}
			if (targetName.equals(target.getTargetName())) {
				return true;
			}
		}
		return false;
	}
	@Override
	public void addTagTypeTarget(ITagTypeTarget value) {
		if (this.tagTypeTargets == null) {
			this.tagTypeTargets = new ArrayList<>();
		}
		this.tagTypeTargets.add(value);
	}
	@Override
	public void addTagTypeTarget(int atIndex, ITagTypeTarget value) {
		if (this.tagTypeTargets == null) {
			this.tagTypeTargets = new ArrayList<>();
		}
		this.tagTypeTargets.add(atIndex, value);
	}
	@Override
	public void removeTagTypeTarget(ITagTypeTarget value) {
		if (this.tagTypeTargets == null) {
			return;
		}
		this.tagTypeTargets.remove(value);
	}

}
