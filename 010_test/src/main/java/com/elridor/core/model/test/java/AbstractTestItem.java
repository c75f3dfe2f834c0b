/*
 * Abstract base for nodes of a test tree: it holds identity, name, tags, an SLA, tag references
 * and associations, and links each item to its parent container and project. Mutators on tags,
 * SLA, tag references and associations change the data and then fire property change events
 * through PropertyChangeBase. The item registers itself as a listener on the SLA, tag references
 * and associations it holds, and detaches from the old ones first. fromPortable and toPortable
 * read and write the persistent fields under fixed numbers 1 to 13, and AbstractTestStep continues
 * from 50. Parent, project, source positions and breakpoint are transient and are not written.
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

public abstract class AbstractTestItem extends PropertyChangeBase implements ITestItem, IPortable, PropertyChangeListener {
    protected IIdentifier id;
    protected String name;
    private List<ITestItem> childTestItems;
    private List<String> tags;
    /**
     * Numeric id kept apart from the IIdentifier id; both are read and written by the portable
     * methods.
     */
    protected int testItemId;
    /**
     * Read and written by the portable methods; isDisabled is derived from the tags, not from this
     * flag.
     */
    protected boolean disabled;
    protected ISla sla;

    /**
     * Each entry gets this item as a property change listener while it is in the list.
     */
    private List<ITagReference> tagReferences;
    private List<IAssociation> associations;

    // Transients.

    private transient ITestItemContainer parentTestItem;
    protected transient ITestProject testProject;

    /**
     * Source position of the item; transient and not in the portable record, so it stays 0 after
     * fromPortable until the setters are called.
     */
    private transient int startLine;
    private transient int startColumn;
    private transient int endLine;
    private transient int endColumn;

    // Cached breakpoint state; null means it has not been set.
    private transient Boolean breakpoint;


    // **** begin ITestItem.

    @Override
    public ITestItemContainer getParentTestItem() {
        return parentTestItem;
    }

    @Override
    public void setParentTestItem(ITestItemContainer parent) {
        this.parentTestItem = parent;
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
        // Returns true only with at least one child; a null list and an empty one both count as
        // none.
        if( CollectionSupport.isNullOrEmpty(childTestItems) ) {
            return false;
        }
        return true;
    }

    @Override
    public List<? extends ITestItem> getChildTestItems() {
        return childTestItems;
    }

    @Override
    public void addChildTestItem(ITestItem childItem) {
        // Children must extend this class, since their parent link is set through its setter
        // below.
        assert childItem instanceof AbstractTestItem;

        // The child list is created lazily, so getChildTestItems returns null until the first
        // child is added.
        if( this.childTestItems == null ) {
            this.childTestItems = new ArrayList<>();
        }

        this.childTestItems.add(childItem);

        ( (AbstractTestItem) childItem).setParentTestItem((ITestItemContainer) this);
    }

    @Override
    public boolean hasTags() {
        return !CollectionSupport.isNullOrEmpty(tags);
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    @Override
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    @Override
    public boolean hasTag(String withName) {
        // Tags are optional; with no list, no tag matches.
        if( this.tags == null ) {
            return false;
        } else {
            return this.tags.contains(withName);
        }
    }

    @Override
    public void addTag(String tag) {
        assert tag != null;

        if( this.tags == null ) {
            this.tags = new ArrayList<>();
        }

        // Index the new tag will take, read before the add so the indexed event reports its
        // position, e.g. 2 for a list that held two tags.
        int atIndex = this.tags.size();

        this.tags.add(tag);

        firePropertyChange("tags", atIndex, null, tag);
        // getTagsString is derived from the tags, so listeners to it are notified as well.
        firePropertyChange("tagsString", null, tag);
    }

    @Override
    public void removeTag(String tag) {
        assert tag != null;

        if( this.tags == null ) {
            return;
        }

        // Removes only the first occurrence; a tag that is not present leaves the list unchanged
        // and fires nothing.
        int atIndex = this.tags.indexOf(tag);

        if( atIndex < 0 ) {
            return;
        }

        this.tags.remove(atIndex);

        firePropertyChange("tags", atIndex, tag, null);
        firePropertyChange("tagsString", tag, null);
    }

    @Override
    public String getTagsString() {
        // Joins the tags with a comma separator through CollectionSupport.
        return CollectionSupport.toString(this.tags, ",", null);
    }

    @Override
    public IIdentifier getId() {
        return id;
    }

    public void setId(IIdentifier value) {
        this.id = value;
    }

    @Override
    public boolean isDisabled() {
        // An item counts as disabled exactly when its tag list contains "disabled".
        return hasTag("disabled");
    }

    public Object fromPortable(IPortableSerializer serializer) {
        // Field numbers and names must match those in toPortable; the last argument is the default
        // used for an absent value (null, 0, false).
        this.id = (IIdentifier) serializer.getPortable(1, "id", "id", FieldPlacement.AsAttribute, null);
        this.testItemId = serializer.getInt(2, "testItemId", FieldPlacement.AsAttribute, 0);
        this.disabled = serializer.getBoolean(3, "disabled", FieldPlacement.AsAttribute, false);

        // The SLA, tag references and associations go through their setters, so the item attaches
        // itself as listener to the loaded objects; setTags only stores the list.
        setTags( (List<String>) serializer.getList(10, "tags", FieldPlacement.AsElement, null) );
        setSla( (ISla) serializer.getPortable(11, "sla", "sla", FieldPlacement.AsElement, null) );

        setTagReferences( (List<ITagReference>) serializer.getList(12, "tagReferences", FieldPlacement.AsElement, null) );
        setAssociations( (List<IAssociation>) serializer.getList(13, "associations", FieldPlacement.AsElement, null) );

        return this;
    }

    public void toPortable(IPortableSerializer serializer) {
        // The item name is not part of this record; AbstractTestStep writes its own name under
        // number 50.
        serializer.put(id, 1, "id", "id", FieldPlacement.AsAttribute, null);
        serializer.put(this.testItemId, 2, "testItemId", FieldPlacement.AsAttribute, 0);

        serializer.put(this.disabled, 3, "disabled", FieldPlacement.AsAttribute, false);

        serializer.put(this.tags, 10, "tags", FieldPlacement.AsElement, null);
        serializer.put(this.sla, 11, "sla", "sla", FieldPlacement.AsElement, null);

        serializer.put(this.tagReferences, 12, "tagReferences", FieldPlacement.AsElement, null);
        serializer.put(this.associations, 13, "associations", FieldPlacement.AsElement, null);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    // **** end ITestItem.

    // **** begin ITestTreeItem.

    public ITestTreeItem getTreeParent() {
        // The tree parent is the same link as the parent test item.
        return parentTestItem;
    }

    @Override
    public List<? extends ITestTreeItem> getChildTreeItems() {
        // Base items report no tree children; getChildTreeItemsWithDetails exposes the child test
        // items instead.
        return null;
    }

    public List<? extends ITestTreeItem> getChildTreeItemsWithParameters() {
        return getChildTreeItems();
    }

    public String getTreeTitle() {
        return this.name;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    // **** end ITestTreeItem.

    public int getStartLine() {
        return this.startLine;
    }

    public void setStartLine(int startLineNumber) {
        this.startLine = startLineNumber;
    }

    public int getStartColumn() {
        return this.startColumn;
    }

    public void setStartColumn(int startColumn) {
        this.startColumn = startColumn;
    }

    public int getEndLine() {
        return this.endLine;
    }

    public void setEndLine(int endLine) {
        this.endLine = endLine;
    }

    public int getEndColumn() {
        return this.endColumn;
    }

    public void setEndColumn(int endColumn) {
        this.endColumn = endColumn;
    }

    @Override
    public ISla getSla() {
        return sla;
    }
    @Override
    public void setSla(ISla value) {
        // Detaches from the old SLA before replacing it, so changes in an SLA that is no longer
        // used stop reaching this item.
        if( this.sla != null ) {
            this.sla.removePropertyChangeListener(this);
        }

        ISla sla = this.sla;
        this.sla = value;
        // The event goes out before listening to the new SLA starts.
        firePropertyChange("sla", sla, value);

        if( this.sla != null ) {
            this.sla.addPropertyChangeListener(this);
        }
    }

    @Override
    public List<? extends ITestTreeItem> getChildTreeItemsWithDetails() {
        return getChildTestItems();
    }


    @Override
    public int getTestItemId() {
        return this.testItemId;
    }

    @Override
    public void setTestItemId( int id ) {
        this.testItemId = id;
    }

    // Implementation of IValuePath 'properties'/accessors that just return  this (self).
    @Override
    public Object findValue(IValuePath testItemPath) {
        // Any path resolves to the item itself.
        return this;
    }

    @Override
    public Boolean getBreakpoint() {
        return this.breakpoint;
    }

    @Override
    public void setBreakpoint(final Boolean value) {
        // The single-argument setter always notifies listeners.
        setBreakpoint(value, true);
    }

    @Override
    public void setBreakpoint(final Boolean value, boolean firePropertyChangeEvents) {
        // With events off, the value is stored without notifying anyone.
        if( firePropertyChangeEvents ) {
            Boolean breakpoint = this.breakpoint;
            this.breakpoint = value;
            firePropertyChange("breakpoint", breakpoint, value);
        } else {
            this.breakpoint = value;
        }
    }

    @Override
    public void clearCachedBreakpoint() {
        // Resets to the unset state and always fires, even when the value was already null.
        Boolean breakpoint = this.breakpoint;
        this.breakpoint = null;
        firePropertyChange("breakpoint", breakpoint, null);
    }




    public List<ITagReference> getTagReferences() {
        return this.tagReferences;
    }

    public void setTagReferences(List<ITagReference> tagReferences) {
        // Same swap pattern as setSla: stop listening to every old reference, store the new list
        // as given, then listen to each new one.
        if( this.tagReferences != null ) {
            for( ITagReference ref : this.tagReferences ) {
                ref.removePropertyChangeListener(this);
            }
        }

        this.tagReferences = tagReferences;

        if( this.tagReferences != null ) {
            for( ITagReference ref : this.tagReferences ) {
                ref.addPropertyChangeListener(this);
            }
        }
    }

    public void addTagReference(ITagReference tagRef) {
        if( this.tagReferences == null ) {
            this.tagReferences = new ArrayList<>();
        }

        // The appended entry's index is the old size.
        int atIndex = this.tagReferences.size();
        this.tagReferences.add(tagRef);

        tagRef.addPropertyChangeListener(this);

        firePropertyChange("tagReferences", atIndex, null, tagRef);
    }

    public void addTagReference(int atIndex, ITagReference tagRef) {
        if( this.tagReferences == null ) {
            this.tagReferences = new ArrayList<>();
        }

        // Inserts at atIndex and shifts later entries up; atIndex must lie between 0 and the
        // current size.
        this.tagReferences.add(atIndex, tagRef);

        tagRef.addPropertyChangeListener(this);

        firePropertyChange("tagReferences", atIndex, null, tagRef);
    }

    public void removeTagReference(ITagReference tagRef) {
        if( this.tagReferences == null ) {
            return;
        }

        // Position of the first entry equal to tagRef, reported in the event.
        int atIndex = this.tagReferences.indexOf(tagRef);

        this.tagReferences.remove(atIndex);

        tagRef.removePropertyChangeListener(this);

        firePropertyChange("tagReferences", atIndex, tagRef, null);
    }

    public List<IAssociation> getAssociations() {
        return this.associations;
    }

    public IAssociation getAssociation(String withAssociationType, IIdentifier withConnectionId, String withTestEnvironmentName) {
        // With no associations or no type given, nothing matches.
        if( associations == null  ||  withAssociationType == null ) {
            return null;
        }

        for( IAssociation association : associations ) {
            // Returns the first association whose type, connection id and test environment name
            // all match the arguments.
            if(
                    withAssociationType.equals(association.getAssociationType())
                            &&
                            BaseModelSupport.equals(withConnectionId, association.getConnectionId())
                            &&
                            StringSupport.equals(withTestEnvironmentName, association.getTestEnvironmentName())
                    ) {

                return association;
            }
        }

        return null;
    }

    public void setAssociations(List<IAssociation> associations) {
        if( associations != null ) {
            // Copies the incoming list first, so passing this item's own list does not lose
            // entries when the old ones are removed below.
            associations = new ArrayList<>( associations );
        }
        if( this.associations != null ) {
            // Walks backwards, so each removal, which fires its own indexed event, leaves the
            // lower indices still to be visited valid.
            for( int i = this.associations.size() - 1; i >= 0; i-- ) {
                removeAssociation( this.associations.get(i) );
            }
        }

        if( associations != null ) {
            // Re-adds the entries one by one, so each gets the listener and an indexed event; the
            // caller's list itself is never stored.
            for( IAssociation reference : associations ) {
                addAssociation(reference);
            }
        }
    }

    public void addAssociation(IAssociation association) {
        int atIndex = CollectionSupport.size(this.associations);

        // Appends by inserting at the current size.
        addAssociation(atIndex, association);
    }

    public void addAssociation(int atIndex, IAssociation association) {
        if( this.associations == null ) {
            this.associations = new ArrayList<>();
        }

        // Inserts at atIndex, shifting later entries up; atIndex must lie between 0 and the
        // current size.
        this.associations.add(atIndex, association);

        association.addPropertyChangeListener(this);

        firePropertyChange("associations", atIndex, null, association);
    }

    public void removeAssociation(IAssociation association) {
        if( this.associations == null ) {
            return;
        }

        // The index is taken before removal, so the event can report where the entry was.
        int atIndex = this.associations.indexOf(association);

        this.associations.remove(atIndex);

        association.removePropertyChangeListener(this);

        firePropertyChange("associations", atIndex, association, null);
    }
}
