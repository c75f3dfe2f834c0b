package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.BaseModelProperties;
import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base class for all items that are used to construct a hierarchy.
 *
 * @param <P> parent type
 * @param <C> child type
 */
public class HierarchicalObject<P extends HierarchicalObject<?, ?>, C extends HierarchicalObject<?, ?>> extends PropertyChangeBase {
	public static enum SortKeyType { Natural, Name, Title };

	private P parent;
	protected String name;
	protected String title;
	protected List<C> children;
	private String sortingPrefix;

	protected HierarchicalObject() {
	}

	public HierarchicalObject(P parent, String name, String title) {
		// This defaults the sorting prefix to "", while fromPortable defaults it to "1-".
		this(parent,name,title,"");
	}
	public HierarchicalObject(P parent,String name,String title,String sortingPrefix) {
		this.parent = parent;
		// Name, title and prefix are interned so that equal strings across many objects share one
		// instance. The setters store their arguments as given.
		this.name=name==null?null:name.intern();
		this.title=title==null?null:title.intern();
		this.sortingPrefix=sortingPrefix==null?null:sortingPrefix.intern();
	}


	public String getSortingPrefix() {
		return sortingPrefix;
	}

	public void setSortingPrefix(String sortingPrefix) {
		this.sortingPrefix = sortingPrefix;
	}

    public P getParent() {
		return parent;
	}

	/**
	 * The parameter is widened so setChildren can pass this. The cast to P is unchecked, so a
	 * wrong parent type is not detected here.
	 */
	public void setParent(HierarchicalObject<?,?> parent) {
		this.parent = (P)parent;
	}

	public boolean canHaveChildren() {
        return true;
    }

	public List<C> getChildren() {
        return children;
    }

    /**
     * The list is adopted as given, not copied, and each child is re-parented to this object. No
     * property change event is fired.
     */
    public void setChildren(List<C> children) {
        this.children = children;
		if (this.children != null) {
			for (C child : this.children) {
				child.setParent(this);
			}
		}
    }
    public void addChild(C child) {
    	if (children==null)
    		children=new ArrayList<>();
		// The size is taken before adding, so the event carries the new child's position.
		int index=children.size();
		children.add(child);
		firePropertyChange(BaseModelProperties.CHILDREN.propName,index,null,child);
    }
	public void removeChild(C child)	{
		if (children==null)
			return;
		// The index is taken before removal, so the event reports where the child was. A child
		// that is absent still fires an event, with index -1.
		int existingIndex=children.indexOf(child);
    	children.remove(child);
    	firePropertyChange(BaseModelProperties.CHILDREN.propName, existingIndex, child, null);
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets a substitute name (title) for presentation to the user
	 */
	public String getTitle() {
		return title;
	}
	
	protected void setTitle(String title) {
		this.title=title;
	}
	
	/**
	 * Both Natural and Name sort by name.
	 */
	public String getSortKey(SortKeyType forSortKeyType) {
		if (forSortKeyType==SortKeyType.Title)
			return getTitle();
		else 
			return getName();
	}
	
	/**
	 * Returns the text content of the first element in an element list
	 */
	public static String getFirstElementText(Element withElement, String elementTag) {
		if (withElement==null)
			return null;
		// getElementsByTagName matches all descendants in document order, not just direct
		// children. The first match may therefore be nested.
		NodeList nl=withElement.getElementsByTagName(elementTag);
		if (nl==null || nl.getLength()==0)
			return null;
		return nl.item(0).getTextContent();
	}
 
	/**
	 * Returns the boolean content of the first element in an element list.
	 * Note that since this uses Boolean.parseBoolean the only string values
	 * that will return true are (ignoring case) "true" and anything else
	 * will return false. If the element is not found the defaultValue 
	 * is returned.
	 */
	public static boolean getFirstElementBoolean(Element withElement, String elementTag, boolean defaultValue) {
		String booleanText=getFirstElementText(withElement,elementTag);
		if ((booleanText==null) || booleanText.isEmpty())
			return defaultValue;
		return Boolean.parseBoolean(booleanText);
	}
	
	/**
	 * Returns the integer content of the first element in an element list.
	 * If the element is not found or is empty the defaultValue is returned;
	 * text that is not parseable as an int causes a NumberFormatException.
	 */
	public static int getFirstElementInt(Element withElement, String elementTag,int defaultValue) {
		String intText = getFirstElementText(withElement, elementTag);
		if ((intText==null) || intText.isEmpty())
			return defaultValue;
		return Integer.parseInt(intText);
	}
	
	/**
	 * Returns the date content of the first element in an element list.
	 * If the element is not found or is not parseable as a date the 
	 * defaultValue is returned.
	 */
	public static java.sql.Date getFirstElementDate(Element withElement, String elementTag,java.sql.Date defaultValue) {
		String dateText = getFirstElementText(withElement, elementTag);
		if ((dateText==null) || dateText.isEmpty())
			return defaultValue;
		// A new formatter is created per call because SimpleDateFormat is not thread-safe. It
		// parses leniently, so an out-of-range month or day rolls over instead of failing, and
		// text after a valid date is ignored.
		SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd");
		try {
			return new java.sql.Date(sf.parse(dateText).getTime());
		} catch (ParseException e) {
			return defaultValue;
		}
	}

	
	/**
	 * Returns the first element in an element list
	 */
	public static Element getFirstElement(Element withElement, String elementTag) {
		if (withElement==null)
			return null;
			
		NodeList nl=withElement.getElementsByTagName(elementTag);
		if (nl==null || nl.getLength()==0)
			return null;
		return (Element)nl.item(0);
	}

	/**
	 * Loads children depth-first in list order. An exception from one child stops the remaining
	 * children.
	 */
	public void loadDetails(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext,
                            IRuntimeConnection apexConnection, Map<String, Object> contextMap) throws Exception {
		if (children != null) {
			for (HierarchicalObject<?, ?> o : children) {
				o.loadDetails(runtimeConfiguration, executionContext, apexConnection, contextMap);
			}
		}
	}
	
	/**
	 * Children are disposed before the list is cleared. The list is emptied, not nulled.
	 */
	public void dispose() {
		if (children != null) {
			for (HierarchicalObject<?, ?> o : children) {
				o.dispose();
			}
			children.clear();
		}
	}
	
	
	public Object fromPortable(IPortableSerializer serializer) {
		name=serializer.getString(1, "n",IPortable.FieldPlacement.AsAttribute,null);	
		// Name must be read first, because it is the default for title.
		title=serializer.getString(2, "t",IPortable.FieldPlacement.AsAttribute,name);
		sortingPrefix=serializer.getString(4, "s", IPortable.FieldPlacement.AsAttribute, "1-");
		// setChildren restores each child's parent link, which is not serialized.
		setChildren((List<C>)serializer.getList(11,BaseModelProperties.CHILDREN.propName,IPortable.FieldPlacement.AsElement,null));
		return this;
	}

	public void toPortable(IPortableSerializer serializer) {
		serializer.put(name, 1, "n",IPortable.FieldPlacement.AsAttribute,null);	
		serializer.put(title, 2, "t",IPortable.FieldPlacement.AsAttribute,name);
		serializer.put(sortingPrefix, 4, "s", IPortable.FieldPlacement.AsAttribute, "1-");
		serializer.put(children, 11, BaseModelProperties.CHILDREN.propName,IPortable.FieldPlacement.AsElement,null);
	}

	/**
	 * Invoke loadDetails() on each of the given hierarchical objects.
	 */
	public void loadDetails(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext,
                            IRuntimeConnection apexConnection, List<? extends HierarchicalObject<?,?>> objects, Map<String,Object> contextMap) throws Exception {
		if (objects == null) {
			return;
		}
		for (int i = 0; i < objects.size(); i++) {
			HierarchicalObject<?, ?> object = objects.get(i);
			object.loadDetails(runtimeConfiguration, executionContext, apexConnection, contextMap);
		}
	}
	
	/**
	 * Return the nearest ancestor of this HierarchicalObject that can be assigned to the given class.
	 */
	public <T extends HierarchicalObject<?,?>> T getParentWithClass(Class<T> parentClass) {
		// The search starts at the parent, so this object is never returned even if it matches.
		for (HierarchicalObject<?,?> searchParent=this.parent;searchParent!=null;searchParent=searchParent.getParent()) {
			if (parentClass.isAssignableFrom(searchParent.getClass())) {
				return (T)searchParent;
			}
		}
		return null;
	}
	
	/**
	 * The base class records no problems. It returns null, and setProblems discards its argument.
	 */
	public List<Object> getProblems() {
		return null;
	}
	public void setProblems(List<Object> value) {

	}

	/**
	 * Collects the non-empty text of all tagName elements beneath each element of the node list.
	 */
	public List<String> getTagValuesFromNodeList(NodeList nodeList, String tagName) {
		List<String> tagValueList = new ArrayList<String>();
		int nodeListLength = (nodeList != null) ? nodeList.getLength() : 0;
		for (int i = 0; i < nodeListLength; i++) {				
			// Every node must be an Element, or the cast throws ClassCastException.
			Element nodeListElement = (Element) nodeList.item(i);
		    NodeList subNodeList = nodeListElement.getElementsByTagName(tagName);
		    int subNodeListLength = (subNodeList != null) ? subNodeList.getLength() : 0; 
		    for (int j = 0; j < subNodeListLength; j++) {						
		    	Element subNodeListElement = (Element) subNodeList.item(j);
		    	if (subNodeListElement != null) {
			    	String tagValue = subNodeListElement.getTextContent();
		    		if (StringUtils.isNotEmpty(tagValue)) {
       				    tagValueList.add(tagValue);
		    		}
		    	}
		    }			    
		}
		return tagValueList;		    
	}

}
