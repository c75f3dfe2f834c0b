/*
 * Base node of a typed parent/child tree, where each node keeps its parent, name, title, sorting
 * prefix and a child list created on first add. addChild and removeChild fire an indexed
 * property-change event. setChildren instead re-parents every child in the given list without
 * firing. loadDetails and dispose recurse through the children depth-first, and fromPortable and
 * toPortable exchange the fields and the child list with a serializer. Static helpers read the
 * text of the first matching DOM descendant as a string, boolean, int or date, with defaults.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.BaseModelProperties;
import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HierarchicalObject<P extends HierarchicalObject<?, ?>, C extends HierarchicalObject<?, ?>> extends PropertyChangeBase {
	public static enum SortKeyType {
		Natural,
		Name,
		Title
	};
	
	///////////////////
	//
	// Members
	//
	///////////////////
	private P parent;
	protected String name;
	protected String title;
	protected List<C> children;
	private String sortingPrefix;

	
	///////////////////
	//
	// Construction
	//
	///////////////////
	protected HierarchicalObject() {
	}
	public HierarchicalObject(P parent, String name, String title){
		// This form uses an empty sorting prefix, whereas deserialization defaults a missing
		// prefix to "1-".
		this(parent, name, title, "");
	}
	public HierarchicalObject(P parent, String name, String title, String sortingPrefix){
		this.parent = parent;
		// Interning makes equal names, titles and prefixes across many nodes share one String
		// instance; null stays null.
		this.name = name == null ? null : name.intern();
		this.title = title == null ? null : title.intern();
		this.sortingPrefix = sortingPrefix == null ? null : sortingPrefix.intern();
	}
	
	///////////////////
	//
	// Properties
	//
	///////////////////
	public String getSortingPrefix(){
		return sortingPrefix;
	}
	
	public void setSortingPrefix(String value){
		 sortingPrefix = value;
	}

	public P getParent(){
		return parent;
	}

	public void setParent(HierarchicalObject<?, ?> parent){
		this.parent = (P) parent;
	}

	public boolean canHaveChildren(){
		return true;
	}
	
	public List<C> getChildren() {
		return children;
	}

	public void setChildren(List<C> value) {
		// The given list is adopted as is, and each element's parent is set to this node without
		// any change event.
		children = value;
		if (children != null){
			for (C to : children){
				to.setParent(this);
			}
		}
	}

	public void addChild(C child){
		if (children == null){
			children = new ArrayList<C>();
		}

		// The index taken before the add is the new child's position, e.g. adding to a list of
		// three children reports index 3 with a null old value.
		int index = children.size();
		children.add(child);
		firePropertyChange(BaseModelProperties.CHILDREN.propName, index, (C)null, child);
	}

	public void removeChild(C child){
		// With no list yet, there is nothing to remove and no event fires.
		if (children == null){
			return;
		}

		// The index is captured before removal. A child not in the list gives -1, and the event
		// still fires with that index.
		int existingIndex = children.indexOf(child);
		children.remove(child);
		firePropertyChange(BaseModelProperties.CHILDREN.propName, existingIndex, child, (C)null);
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	public String getTitle() {
		return title;
	}

	protected void setTitle(String value) {
		title = value;
	}

	public String getSortKey(SortKeyType forSortKeyType){
		// Natural and Name both return the name; only Title returns the title.
		if (forSortKeyType == SortKeyType.Title){
			return getTitle();
		}

		return getName();
	}
	
	///////////////////
	//
	// Utility routines
	//
	///////////////////
	public static String getFirstElementText(Element withElement, String elementTag){
		if (withElement == null) return null;

		// getElementsByTagName searches all descendants in document order, so the first match may
		// be nested deeper than a direct child.
		NodeList nl = withElement.getElementsByTagName(elementTag);
		if ((nl == null) || (nl.getLength() == 0)){
			return null;
		}
		
		return nl.item(0).getTextContent();
	}
	
	public static boolean getFirstElementBoolean(Element withElement, String elementTag, boolean defaultValue){
		String booleanText = getFirstElementText(withElement, elementTag);
		// Empty text counts as missing. Otherwise Boolean.parseBoolean yields true only for "true"
		// in any letter case, and any other text gives false.
		if ((booleanText == null) || (booleanText.isEmpty())){
			return defaultValue;
		}
		
		return Boolean.parseBoolean(booleanText);
	}

	public static int getFirstElementInt(Element withElement, String elementTag, int defaultValue){
		String intText = getFirstElementText(withElement, elementTag);
		if ((intText == null) || (intText.isEmpty())){
			return defaultValue;
		}
		
		// Only missing or empty text gets the default; non-numeric text throws
		// NumberFormatException.
		return Integer.parseInt(intText);
	}

	public static Date getFirstElementDate(Element withElement, String elementTag, Date defaultValue){
		String dateText = getFirstElementText(withElement, elementTag);
		if ((dateText == null) || (dateText.isEmpty())){
			return defaultValue;
		}
		
		try {
			// SimpleDateFormat parses in the default time zone and is lenient by default, so
			// out-of-range fields roll over instead of failing. Text that still cannot be parsed
			// returns the default.
			return new java.sql.Date(new SimpleDateFormat("yyyy-MM-dd").parse(dateText).getTime());
		} catch (ParseException e) {
			return defaultValue;
		}
	}
	
	public static Element getFirstElement(Element withElement, String elementTag){
		if (withElement == null) return null;

		NodeList nl = withElement.getElementsByTagName(elementTag);
		if ((nl == null) || (nl.getLength() == 0)){
			return null;
		}
		
		// The cast holds because getElementsByTagName only returns element nodes.
		return (Element) nl.item(0);
	}
	
	public void loadDetails(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IRuntimeConnection apexConnection, Map<String, Object> contextMap) throws Exception {
		// Each child loads itself and then recurses into its own children, so the whole subtree is
		// loaded depth-first. The first exception stops the walk.
		if (null != children) {
			for(HierarchicalObject<?,?> child : children) {
				child.loadDetails(runtimeConfiguration, executionContext, apexConnection, contextMap);
			}
		}
	}

	public void dispose() {
		if (null != children) {
			for(HierarchicalObject<?,?> child : children) {
				child.dispose();
			}
			// Children are disposed before the list is cleared; the list object itself stays,
			// empty.
			children.clear();
		}
	}

	///////////////
	//
	// Serialization
	//
	///////////////
	public Object fromPortable(IPortableSerializer serializer){
		name = serializer.getString(1, "n", IPortable.FieldPlacement.AsAttribute, null);
		// The title's default is the name read on the line above, so the name must be read first.
		title = serializer.getString(2, "t", IPortable.FieldPlacement.AsAttribute, name);	// Title defaults to the name in the deserialized representation
		sortingPrefix = serializer.getString(4, "s", IPortable.FieldPlacement.AsAttribute, "1-");
		// setChildren re-parents each deserialized child to this node.
		setChildren((List) serializer.getList(11, BaseModelProperties.CHILDREN.propName, IPortable.FieldPlacement.AsElement, null));

		return this;
	}

	public void toPortable(IPortableSerializer serializer) {
		serializer.put(name, 1, "n", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(title, 2, "t", IPortable.FieldPlacement.AsAttribute, name);	// Omit the title from the serialized representation if it matches the name
		serializer.put(sortingPrefix, 4, "s", IPortable.FieldPlacement.AsAttribute, "1-");
		serializer.put(children, 11, BaseModelProperties.CHILDREN.propName, IPortable.FieldPlacement.AsElement, null);
	}
	
	/**
	 * Loads each listed object in list order, and each one recurses into its own children; a null
	 * list does nothing.
	 */
	public void loadDetails(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IRuntimeConnection apexConnection, List<? extends HierarchicalObject<?,?>> objects, Map<String, Object> contextMap) throws Exception{
		if (objects == null){
			return;
		}
		for (int i=0; i<objects.size(); i++){
			HierarchicalObject<?,?> object = objects.get(i);
			object.loadDetails(runtimeConfiguration, executionContext, apexConnection, contextMap);
		}
	}

	/**
	 * The search starts at the parent, not at this node, and climbs until it finds a node whose
	 * class is the requested class or a subclass of it. It returns null if no ancestor matches.
	 */
	public <T extends HierarchicalObject<?,?>> T  getParentWithClass(Class<T> parentClass){
		HierarchicalObject<?,?> pw = parent;
		while(pw != null){
			if (parentClass.isAssignableFrom(pw.getClass())){
				return (T)pw;
			}
			pw = pw.getParent();
		}
		
		return null;
	}
	
	/**
	 * Returns null at this level, and setProblems ignores its argument.
	 */
	public List<Object> getProblems(){
		return null;
	}

	public void setProblems(List<Object> value){
	}
}
