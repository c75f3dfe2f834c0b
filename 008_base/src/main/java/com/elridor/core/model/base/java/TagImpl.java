/*
 * A named tag with a title and formatted summary and remarks that raises property-change events
 * and sits as a leaf in a tag tree under its tag type. The summary and remarks setters move this
 * object's listener from the old content to the new. Edits inside the summary content are then
 * re-announced as tagTreeDescription. The tree description prefers the summary text and falls back
 * to the title. The portable form uses indices 1 to 4 and leaves out the tag type.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.ITag;
import com.elridor.core.model.base.api.ITagTreeItem;
import com.elridor.core.model.base.api.ITagType;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Tag Element used to store values that are directly associated with a tag.
 */
public class TagImpl extends PropertyChangeBase implements ITag, PropertyChangeListener {

	/**
	 * Transient and absent from the portable form, so after loading it must be restored through
	 * setTagType.
	 */
	private transient ITagType tagType;

	private String name;
	private String title;
	private IFormattedContent summary;
	private IFormattedContent remarks;

	@Override
	public ITagType getTagType() {
		return tagType;
	}

	@Override
	public void setTagType(ITagType tagType) {
		this.tagType = tagType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String value) {
		final String old = name;
		name = value;
		firePropertyChange("name", old, value);
		// The tree label follows the name, so it is announced with a null old value alongside the
		// name change.
		firePropertyChange("tagTreeName", null, name); 
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String value) {
		String old = title;
		title = value;
		firePropertyChange("title", old, value);
	}

	@Override
	public IFormattedContent getSummary() {
		return summary;
	}

	@Override
	public void setSummary(IFormattedContent value) {
		// Detaching first stops the replaced content from notifying this tag.
		if (summary!=null) {
			summary.removePropertyChangeListener(this);
		}

		// Events fire only when the content differs by BaseModel's test; otherwise the new
		// instance is still stored so the listener attaches to it.
		if (BaseModel.hasFormattedContentChanged(summary, value)) {
			IFormattedContent old = summary;
			// The cast means any IFormattedContent other than FormattedContentImpl fails with
			// ClassCastException.
			summary = (FormattedContentImpl) value;
			firePropertyChange("summary", old, summary);
			firePropertyChange("tagTreeDescription", null, summary); 
		}
		else {
			summary = (FormattedContentImpl) value;
		}

		if (summary!=null) {
			summary.addPropertyChangeListener(this);
		}
	}

	@Override
	public IFormattedContent getRemarks() {
		return remarks;
	}

	@Override
	public void setRemarks(IFormattedContent value) {
		if (remarks!=null) {
			remarks.removePropertyChangeListener(this);
		}

		if (BaseModel.hasFormattedContentChanged(remarks, value)) {
			IFormattedContent old = remarks;
			remarks = (FormattedContentImpl) value;
			firePropertyChange("remarks", old, remarks);
		}
		else {
			remarks = (FormattedContentImpl) value;
		}

		if (remarks!=null) {
			remarks.addPropertyChangeListener(this);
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

	public Object fromPortable(IPortableSerializer serializer) {
		// Name and title are assigned without events. Summary and remarks go through the setters,
		// so this tag listens to the loaded content and may fire their events.
		name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
		title = serializer.getString(2, "title", IPortable.FieldPlacement.AsAttribute, null);
		setSummary((IFormattedContent)serializer.getPortable(3, "summary", "content", IPortable.FieldPlacement.AsElement, null));
		setRemarks((IFormattedContent)serializer.getPortable(4, "remarks", "content", IPortable.FieldPlacement.AsElement, null));
		return this;
	}

	public void toPortable(IPortableSerializer serializer) {
		serializer.put(name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(title, 2, "title", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(summary, 3, "summary", "content", IPortable.FieldPlacement.AsElement, null);
		serializer.put(remarks, 4, "remarks", "content", IPortable.FieldPlacement.AsElement, null);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() == summary) {
			// Only a change reported by the summary content is passed on, as tagTreeDescription;
			// remarks changes are ignored.
			firePropertyChange("tagTreeDescription", null, summary);
		}
	}

	@Override
	public ITagTreeItem getTagTreeParent() {
		// The tag type is the parent; with null children and hasTagTreeChildren false, a tag is
		// always a leaf.
		return tagType;
	}

	@Override
	public List<? extends ITagTreeItem> getTagTreeChildren() {
		return null;
	}

	@Override
	public boolean hasTagTreeChildren() {
		return false;
	}

	@Override
	public String getTagTreeName() {
		return name;
	}

	@Override
	public String getTagTreeDescription() {
		// Example: a summary whose content is null, with title "Colour", yields "Colour"; no
		// summary at all gives the same result.
		return summary!=null&&summary.getContent()!=null?summary.getContent(): title;
	}

}
