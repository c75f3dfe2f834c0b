/*
 * Models one node of a tree whose parent type P and child type C are fixed by generics, holding a
 * name, a title and a sorting prefix. Children live in a list created on first use. addChild and
 * removeChild report each change through firePropertyChange with the position, old child and new
 * child. setChildren and fromPortable replace the whole list and point every child's parent at
 * this node. loadDetails and dispose walk the children depth first, and static helpers read the
 * first matching descendant of a DOM element as text, boolean, int, date or element.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HierarchicalObject<P extends HierarchicalObject<?, ?>, C extends HierarchicalObject<?, ?>>
        extends PropertyChangeBase {
    /**
     * getSortKey only tells Title apart; Natural and Name both fall back to the name here.
     */
    public enum SortKeyType {
        /* Here we assume the caller only needs a key, and has no interest in knowing exactly what
         * is being used */
        Natural,
        Name,
        Title
    }

    private P parent; // May be null in a forest of objects
    protected String name; // Name used internally & externally, becomes API identifier
    protected String title; // Title probably originating from Sf system
    protected List<C> children; // May be null for leafs on the tree, never use setChildren() to add a child, always use addChild()
    /**
     * The three-argument constructor sets this to "", and it travels as portable field 4;
     * getSortKey does not read it.
     */
    private String sortingPrefix;

    /**
     * Leaves every field null; fromPortable can fill name, title, sortingPrefix and children
     * afterwards.
     */
    protected HierarchicalObject() {
    }

    public HierarchicalObject(P parent, String name, String title) {
        this(parent, name, title, "");
    }

    public HierarchicalObject(P parent, String name, String title, String sortingPrefix) {
        this.parent = parent;
        this.name = name;
        this.title = title;
        this.sortingPrefix = sortingPrefix;
    }

    public String getSortingPrefix() {
        return this.sortingPrefix;
    }

    public void setSortingPrefix(String sortingPrefix) {
        this.sortingPrefix = sortingPrefix;
    }

    public P getParent() {
        return this.parent;
    }

    /**
     * Takes any HierarchicalObject and casts it to P without a check, so a node of the wrong type
     * is only caught later, where getParent's result is used as P.
     */
    public void setParent(HierarchicalObject<?, ?> parent) {
        this.parent = (P) parent;
    }

    public boolean canHaveChildren() {
        return true; // May still have none
    }

    public List<C> getChildren() {
        return this.children;
    }

    /**
     * Keeps the given list itself and sets each element's parent to this node, but fires no
     * property change; null leaves the node with no children list.
     */
    public void setChildren(List<C> children) {
        this.children = children;
        if (this.children != null) {
            for (C child : this.children) {
                child.setParent(this);
            }
        }
    }

    /**
     * Appends at the end, so the reported index is the old size: with two children, the new one
     * lands at index 2 and the event carries old null and new child. The child's parent field is
     * left as it is.
     */
    public void addChild(C child) {
        if (this.children == null) {
            this.children = new ArrayList<>();
        }
        int index = this.children.size();
        this.children.add(child);
        firePropertyChange("children", index, null, child);
    }

    public void removeChild(C child) {
        if (this.children == null) {
            return;
        }
        // The index is taken before removal so the event reports where the child stood; if the
        // child is absent, indexOf gives -1, the list is unchanged and the event still fires with
        // -1.
        int existingIndex = this.children.indexOf(child);
        this.children.remove(child);
        firePropertyChange("children", existingIndex, child, null);
    }

    public String getName() {
        return this.name;
    }

    public String getTitle() {
        return this.title;
    }

    protected void setTitle(String title) {
        this.title = title;
    }

    /**
     * Only Title selects the title; every other key type, including null, gives the name.
     */
    public String getSortKey(SortKeyType forSortKeyType) {
        if (forSortKeyType == SortKeyType.Title) {
            return getTitle(); // Title is defacto title, unless overridden
        }

        // Default sorting is based upon name
        return getName();
    }

    /**
     * getElementsByTagName searches all descendants in document order, so the first match may be
     * nested deep rather than a direct child; a null element or no match gives null.
     */
    public static String getFirstElementText(Element withElement, String elementTag) {
        if (withElement == null) {
            return null;
        }
        NodeList nl = withElement.getElementsByTagName(elementTag);

        if (nl == null || nl.getLength() == 0) {
            return null;
        }

        return nl.item(0).getTextContent();
    }

    /**
     * Missing or empty text gives the default; otherwise parseBoolean is true only for "true" in
     * any letter case, so "yes" or "1" yields false.
     */
    public static boolean getFirstElementBoolean(Element withElement, String elementTag, boolean defaultValue) {
        String booleanText = getFirstElementText(withElement, elementTag);
        if (booleanText == null || booleanText.isEmpty()) {
            return defaultValue;
        }
        return Boolean.parseBoolean(booleanText);
    }

    /**
     * Only missing or empty text falls back to the default; text that is not a plain integer, such
     * as " 5" with a space, makes parseInt throw NumberFormatException.
     */
    public static int getFirstElementInt(Element withElement, String elementTag, int defaultValue) {
        String intText = getFirstElementText(withElement, elementTag);
        if (intText == null || intText.isEmpty()) {
            return defaultValue;
        }
        return Integer.parseInt(intText);
    }

    public static Date getFirstElementDate(Element withElement, String elementTag, Date defaultValue) {
        String dateText = getFirstElementText(withElement, elementTag);
        if (dateText == null || dateText.isEmpty()) {
            return defaultValue;
        }
        try {
            // The parse uses the default time zone and lenient mode, so an out-of-range month
            // rolls over instead of failing; the result is converted to java.sql.Date by its
            // millisecond value.
            return new Date(new SimpleDateFormat("yyyy-MM-dd").parse(dateText).getTime());
        } catch (ParseException e) {
            return defaultValue;
        }
    }

    /**
     * Same lookup as getFirstElementText, but returns the matching node cast to Element.
     */
    public static Element getFirstElement(Element withElement, String elementTag) {
        if (withElement == null) {
            return null;
        }
        NodeList nl = withElement.getElementsByTagName(elementTag);

        if (nl == null || nl.getLength() == 0) {
            return null;
        }

        return ((Element) nl.item(0));
    }

    /**
     * The base version loads nothing for this node and only passes the same arguments to each
     * child in list order; the first exception stops the walk and propagates.
     */
    public void loadDetails(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection apexConnection,
            Object progressMonitor) throws Exception {
        if (this.children != null) {
            for (HierarchicalObject<?, ?> child : this.children) {
                child.loadDetails(runtimeConfiguration, apexConnection, progressMonitor);
            }
        }
    }

    /**
     * Children are disposed before the list is cleared, and the list is kept, so getChildren
     * afterwards returns an empty list rather than null.
     */
    public void dispose() {
        if (this.children != null) {
            for (HierarchicalObject<?, ?> child : this.children) {
                child.dispose();
            }
            this.children.clear();
        }
    }

    public Object fromPortable(IPortableSerializer serializer) {
        this.name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
        this.title = serializer.getString(2, "title", IPortable.FieldPlacement.AsAttribute, null);
        this.sortingPrefix = serializer.getString(4, "sortingPrefix", IPortable.FieldPlacement.AsAttribute, null);
        // Going through setChildren makes each deserialized child point back at this node.
        setChildren((List<C>) serializer.getList(11, "children", IPortable.FieldPlacement.AsElement, null));

        return this;
    }

    /**
     * Field ids 1, 2, 4 and 11 and their names must stay matched with fromPortable for a round
     * trip.
     */
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.title, 2, "title", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.sortingPrefix, 4, "sortingPrefix", IPortable.FieldPlacement.AsAttribute, null);

        serializer.put(this.children, 11, "children", IPortable.FieldPlacement.AsElement, null);
    }

    /**
     * Walks only the given list and ignores this node's own children; a null list does nothing.
     */
    public void loadDetails(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection apexConnection,
            Object progressMonitor, List<? extends HierarchicalObject<?, ?>> objects)
            throws Exception {
        if (objects != null) {
            for (HierarchicalObject<?, ?> object : objects) {
                object.loadDetails(runtimeConfiguration, apexConnection, progressMonitor);
            }
        }
    }
}
