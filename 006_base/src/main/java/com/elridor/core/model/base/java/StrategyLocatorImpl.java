/*
 * Holds one locator strategy: a find-by type and value, a name, a preceding flag, an optional
 * condition pair (the appliesIf type and value) and an optional list of named properties. Callers
 * read and set fields through plain accessors. The property list is managed by getFindByProperty
 * and setFindByProperty, which treat names as unique keys and add, update or remove entries.
 * fromPortable and toPortable move the scalar fields through an IPortableSerializer by the fixed
 * indexes 0 to 5 and matching names, carrying each find-by type as its enum constant name. The
 * property list is not part of that exchange.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.FindByType;
import com.elridor.core.model.base.api.IStrategyLocator;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds a strategy-based locator.
 */
public class StrategyLocatorImpl implements IStrategyLocator {

	private FindByType findByType;

	private String findByValue;

	/**
	 * Created lazily by setFindByProperty and stays null until a first non-null value is stored or
	 * a list is set directly.
	 */
	private List<NameAndValue> findByProperties;

	private String name;

	private boolean preceding;

	private FindByType appliesIfFindByType;

	private String appliesIfFindByValue;

	public StrategyLocatorImpl() {
	}

	/**
	 * Delegates with preceding set to false.
	 */
	public StrategyLocatorImpl(String name, FindByType findByType, String findByValue) {
		this(name, findByType, findByValue, false);
	}

	public StrategyLocatorImpl(String name, FindByType findByType, String findByValue, boolean preceding) {
		this.name = name;
		this.findByType = findByType;
		this.findByValue = findByValue;
		this.preceding = preceding;
	}

	@Override
	public FindByType getFindByType() {
		return findByType;
	}

	@Override
	public void setFindByType(FindByType findBy) {
		findByType = findBy;
	}

	@Override
	public String getFindByValue() {
		return findByValue;
	}

	@Override
	public void setFindByValue(String findByLocator) {
		this.findByValue = findByLocator;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean isPreceding() {
		return preceding;
	}

	@Override
	public void setPreceding(boolean preceding) {
		this.preceding = preceding;
	}

	@Override
	public FindByType getAppliesIfFindByType() {
		return appliesIfFindByType;
	}

	@Override
	public void setAppliesIfFindByType(FindByType appliesIfFindByType) {
		this.appliesIfFindByType = appliesIfFindByType;
	}

	@Override
	public String getAppliesIfFindByValue() {
		return appliesIfFindByValue;
	}

	@Override
	public void setAppliesIfFindByValue(String appliesIfFindByValue) {
		this.appliesIfFindByValue = appliesIfFindByValue;
	}

	@Override
	public List<NameAndValue> getFindByProperties() {
		return findByProperties;
	}

	@Override
	public void setFindByProperties(List<NameAndValue> findByProperties) {
		this.findByProperties = findByProperties;
	}

	@Override
	public String getFindByProperty(String name) {
		// A null list or null name gives null, and so does a name with no entry; when names
		// repeat, the first matching entry wins.
		if (findByProperties == null || name == null) {
			return null;
		}
		Iterator<NameAndValue> iterator = findByProperties.iterator();
		while (iterator.hasNext()) {
			NameAndValue nav = iterator.next();
			if (name.equals(nav.getName())) {
				return nav.getValue();
			}
		}
		return null;
	}

	@Override
	public void setFindByProperty(String name, String value) {
		// Only the name is checked, because a null value is meaningful and means remove.
		if (name == null) {
			throw new IllegalArgumentException("The name cannot be null");
		}
		if (findByProperties == null) {
			findByProperties = new ArrayList<>();
		}
		NameAndValue matchedNav = null;
		for (NameAndValue nav : findByProperties) {
			if (name.equals(nav.getName())) {
				matchedNav = nav;
				break;
			}
		}

		// Four outcomes: an absent name with a null value does nothing, an absent name with a
		// value appends an entry, a present name with null removes that entry, and a present name
		// with a new value is updated in place, so list order is kept; an equal value returns
		// early.
		if (matchedNav == null) {
			if (value == null) {
				return;
			}
			matchedNav = new NameAndValue(name, value);
			findByProperties.add(matchedNav);
		} else {
			if (value == null) {
				findByProperties.remove(matchedNav);
			} else {
				if (value.equals(matchedNav.getValue())) {
					return;
				}
				matchedNav.setValue(value);
			}
		}
	}

	public Object fromPortable(IPortableSerializer serializer) {
		// Indexes and names must match those used in toPortable so a round trip restores the same
		// fields.
		name = serializer.getString(0, "name", IPortable.FieldPlacement.AsAttribute, null);
		String type = serializer.getString(1, "findByType", IPortable.FieldPlacement.AsAttribute,
				FindByType.XPath.name());
		if (type != null) {
			// Enum.valueOf throws IllegalArgumentException for a stored name that no FindByType
			// constant has.
			findByType = FindByType.valueOf(type);
		}
		findByValue = serializer.getString(2, "findByValue", IPortable.FieldPlacement.AsAttribute,
				null);
		preceding = serializer.getBoolean(3, "preceding", IPortable.FieldPlacement.AsAttribute,
				false);
		type = serializer.getString(4, "appliesIfFindByType",
				IPortable.FieldPlacement.AsAttribute, null);
		if (type != null) {
			appliesIfFindByType = FindByType.valueOf(type);
		}
		appliesIfFindByValue = serializer.getString(5, "appliesIfFindByValue",
				IPortable.FieldPlacement.AsAttribute, null);
		return this;
	}

	public void toPortable(IPortableSerializer serializer) {
		serializer.put(name, 0, "name", IPortable.FieldPlacement.AsAttribute, null);
		// A null findByType is written as XPath, so after a round trip it reads back as XPath
		// rather than null.
		serializer.put((findByType == null ? FindByType.XPath.name() : findByType.name()), 1,
				"findByType", IPortable.FieldPlacement.AsAttribute, FindByType.XPath.name());
		serializer.put(findByValue, 2, "findByValue", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(Boolean.valueOf(preceding), 3, "preceding", IPortable.FieldPlacement.AsAttribute,
				Boolean.valueOf(false));
		// Unlike findByType, appliesIfFindByType has no fallback: it is written as null when unset
		// and stays null on reading.
		serializer.put((appliesIfFindByType == null ? null : appliesIfFindByType.name()), 4,
				"appliesIfFindByType", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(appliesIfFindByValue, 5, "appliesIfFindByValue",
				IPortable.FieldPlacement.AsAttribute, null);
	}

}
