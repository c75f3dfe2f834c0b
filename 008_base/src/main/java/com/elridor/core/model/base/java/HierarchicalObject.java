/*
 * Base for tree nodes that keep a typed parent link, a name, a title, a sorting prefix and a list
 * of children. addChild and removeChild fire indexed property events. setChildren and fromPortable
 * replace the whole list and reparent each child without an event. loadDetails and dispose walk
 * the tree depth first. Static helpers read the first matching descendant of a DOM element as
 * text, boolean, int or date, with defaults for missing elements.
 */
package com.elridor.core.model.base.java;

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

public class HierarchicalObject<P extends HierarchicalObject<?,?>, C extends HierarchicalObject<?,?>> extends PropertyChangeBase
{
	public enum SortKeyType
	{
		Natural,
		Name,
		Title
	}
	
	/**
	 * setParent stores its argument through an unchecked cast to P.
	 */
	private P parent;
	protected String name;
	protected String title;
	protected List<C> children;
	private String sortingPrefix;

	/**
	 * Default constructor for use in portable framework.
	 */
	protected HierarchicalObject()
	{
	}
	
	public HierarchicalObject(P parent, String name, String title)
	{
		this(parent, name, title, "");
	}

	public HierarchicalObject(P parent, String name, String title, String sortingPrefix)
	{
		this.parent = parent;
		// Interned here so equal strings share one instance; setName, setTitle and
		// setSortingPrefix store their values without interning.
		this.name = name == null ? null : name.intern();
		this.title = title == null ? null : title.intern();
		this.sortingPrefix = sortingPrefix == null ? null : sortingPrefix.intern();
	}

	public String getSortingPrefix()
	{
		return sortingPrefix;
	}

	public void setSortingPrefix(String sortingPrefix)
	{
		this.sortingPrefix = sortingPrefix;
	}

	public P getParent()
	{
		return this.parent;
	}
	
	public void setParent(HierarchicalObject<?,?> parent)
	{
		this.parent = (P)parent;
	}
	
	public boolean canHaveChildren()
	{
		return true;
	}

	public List<C> getChildren()
	{
		return this.children;
	}
	
	public void setChildren(List<C> children)
	{
		this.children = children;
		if (this.children != null)
		{
			for (C child : children)
			{
				// Each child's parent is pointed at this node; no property change is fired for the
				// replacement.
				child.setParent(this);
			}
		}
	}
	
	public void addChild(C child)
	{
		if (this.children == null)
		{
			this.children = new ArrayList<>();
		}
		// The new child's index is the list size before adding; for example, 3 when three children
		// already exist.
		int index = this.children.size(); 
		this.children.add(child);
		firePropertyChange("children", index, null, child);
	}
	
	public void removeChild(C child)
	{
		if (this.children == null)
		{
			return;
		}
		// The index is taken before removal for the event; if the child is absent, indexOf gives
		// -1 and the event is still fired.
		int existingIndex = this.children.indexOf(child);
		this.children.remove(child);
		firePropertyChange("children", existingIndex, child, null);
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTitle()
	{
		return this.title;
	}

	protected void setTitle(String title)
	{
		this.title = title;
	}

	public String getSortKey(SortKeyType forSortKeyType)
	{
		// Natural and Name both use the name; only Title uses the title.
		if (forSortKeyType == SortKeyType.Title)
		{
			return getTitle();
		}
		return getName();
	}
	
	public static String getFirstElementText(Element withElement, String elementTag)
	{
		if (withElement == null)
		{
			return null;
		}
		// getElementsByTagName searches all descendants in document order, so the first match may
		// be nested below another child element.
		NodeList nl = withElement.getElementsByTagName(elementTag);
		if (nl == null || nl.getLength() == 0)
		{
			return null;
		}
		return nl.item(0).getTextContent();
	}
	
	public static boolean getFirstElementBoolean(Element withElement, String elementTag, boolean defaultValue)
	{
		String booleanText = getFirstElementText(withElement, elementTag);
		if (booleanText == null || booleanText.isEmpty())
		{
			return defaultValue;
		}
		// Boolean.parseBoolean yields true only for true in any letter case; any other non-empty
		// text gives false, not the default.
		return Boolean.parseBoolean(booleanText);
	}
	
	public static int getFirstElementInt(Element withElement, String elementTag, int defaultValue)
	{
		String intText = getFirstElementText(withElement, elementTag);
		if (intText == null || intText.isEmpty())
		{
			return defaultValue;
		}
		// Non-numeric text throws NumberFormatException instead of returning the default.
		return Integer.parseInt(intText);
	}
	
	public static Date getFirstElementDate(Element withElement, String elementTag, Date defaultValue)
	{
		String dateText = getFirstElementText(withElement, elementTag);
		if (dateText == null || dateText.isEmpty())
		{
			return defaultValue;
		}
		try
		{
			// Parsed as year-month-day in the default time zone and wrapped as a java.sql.Date;
			// SimpleDateFormat is lenient by default and ignores any text after the date.
			return new Date(new SimpleDateFormat("yyyy-MM-dd").parse(dateText).getTime());
		}
		catch (ParseException e)
		{
			// unparseable dates fall back to the default value
		}
		return defaultValue;
	}
	
	public static Element getFirstElement(Element withElement, String elementTag)
	{
		if (withElement == null)
		{
			return null;
		}
		NodeList nl = withElement.getElementsByTagName(elementTag);
		if (nl == null || nl.getLength() == 0)
		{
			return null;
		}
		return (Element) nl.item(0);
	}
	
	public void loadDetails(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IRuntimeConnection apexConnection, Map<String, Object> contextMap) throws Exception
	{
		if (this.children != null)
		{
			for (HierarchicalObject<?,?> child : this.children)
			{
				child.loadDetails(runtimeConfiguration, executionContext, apexConnection, contextMap);
			}
		}
	}
	
	public void dispose()
	{
		if (this.children != null)
		{
			for (HierarchicalObject<?,?> child : this.children)
			{
				child.dispose();
			}
			
			// Children are disposed first and then the list is emptied; the children keep their
			// parent links.
			this.children.clear();
		}
	}

	public Object fromPortable(IPortableSerializer serializer)
	{
		this.name = serializer.getString(1, "n", IPortable.FieldPlacement.AsAttribute, null);
		// A missing title defaults to the name just read, and a missing sorting prefix defaults to
		// 1-, unlike the empty prefix that the three-argument constructor uses.
		this.title = serializer.getString(2, "t", IPortable.FieldPlacement.AsAttribute, this.name);
		this.sortingPrefix = serializer.getString(4, "s", IPortable.FieldPlacement.AsAttribute, "1-");
		// Going through setChildren points each deserialized child back at this node.
		this.setChildren((List<C>)serializer.getList(11, "children", IPortable.FieldPlacement.AsElement, null));
		return this;
	}

	public void toPortable(IPortableSerializer serializer)
	{
		serializer.put(this.name, 1, "n", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.title, 2, "t", IPortable.FieldPlacement.AsAttribute, this.name);
		serializer.put(this.sortingPrefix, 4, "s", IPortable.FieldPlacement.AsAttribute, "1-");
		serializer.put(this.children, 11, "children", IPortable.FieldPlacement.AsElement, null);
	}
	
	/**
	 * Loads each listed object in list order; unlike the other overload, it does not visit this
	 * node's own children.
	 */
	public void loadDetails(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IRuntimeConnection apexConnection, List<? extends HierarchicalObject<?,?>> objects, Map<String, Object> contextMap) throws Exception
	{
		if (objects == null)
		{
			return;
		}
		for (int i = 0; i < objects.size(); i++)
		{
			HierarchicalObject<?,?> object = objects.get(i);
			object.loadDetails(runtimeConfiguration, executionContext, apexConnection, contextMap);
		}
	}

	/**
	 * Get an object's parent that matches or extends a specified parent class.
	 *  
	 * @param parentClass the parent class expected.
	 * @return a parent object that extends or is of the expected parent class or null.
	 */
	public <T extends HierarchicalObject<?,?>> T getParentWithClass(Class<T> parentClass)
	{
		P parent = this.parent;
		// The walk starts from the parent, so this object itself is never returned even if it
		// matches; the nearest matching ancestor wins.
		while (parent != null)
		{
			if (parentClass.isAssignableFrom(parent.getClass()))
			{
				return (T)parent;
			}
			parent = (P)parent.getParent();
		}
		return null;
	}

	/**
	 * Return validation problems list.
	 */
	public List<Object> getProblems()
	{
		// Always null here; setProblems below ignores its argument.
		return null;
	}

	/**
	 * Set validation problems list.
	 */
	public void setProblems(List<Object> value)
	{
	}
	
}
