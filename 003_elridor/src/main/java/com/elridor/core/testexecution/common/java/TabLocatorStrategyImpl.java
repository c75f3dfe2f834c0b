/*
 * Builds a tab locator strategy from the TabLocatorStrategy annotation on its implementing class.
 * It adds a list of header locators to the label, content and activator locators held by the
 * superclass. analyseImpl reads the annotation's title, priority and tab name, turns every
 * StrategyLocator entry into an XPath StrategyLocatorImpl, and routes it to the matching add
 * method; activators can also get an applies-if condition. The header list is serialized under
 * index 41, after the superclass's own fields.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.ITabLocatorStrategy;
import com.elridor.core.model.base.api.FindByType;
import com.elridor.core.model.base.api.IStrategyLocator;
import com.elridor.core.model.base.api.PageStrategyType;
import com.elridor.core.model.base.java.StrategyLocatorImpl;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.annotations.StrategyLocator;
import com.elridor.core.testapi.annotations.TabLocatorStrategy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * I implement a tab locator strategy. I add header locators to the activable block locator strategy.
 */
public class TabLocatorStrategyImpl extends AbstractActivableBlockLocatorStrategyImpl implements ITabLocatorStrategy {

	public static final String PORTABLE_TAG = "tagLocatorStrategy";
	
	//
	/// Fields
	//
	private List<IStrategyLocator> headerLocators;
	
	//
	/// Construction
	//
	
	/**
	 * Construct page strategy
	 */
	public TabLocatorStrategyImpl() {
		super();
	}
		
	/**
	 * Sets the strategy type to TAB after the superclass constructor runs; the no-argument
	 * constructor does not set it.
	 */
	public TabLocatorStrategyImpl(ClassLoader classLoader, Class<?> implClass, long lastModifiedUtc) {
		super(classLoader, implClass, lastModifiedUtc);
		setStrategyType(PageStrategyType.TAB);
	}
	
	//
	/// Overrides
	//
	
	@Override
	protected void analyseImpl(ClassLoader classLoader) {
		StrategyLocator[] labelLocators = null;
		StrategyLocator[] contentLocators = null;
		// This local array shadows the headerLocators field; the field is filled only through
		// addHeaderLocator below.
		StrategyLocator[] headerLocators = null;
		StrategyLocator[] activatorLocators = null;
	
		/**
		 * Accept page strategy annotation metadata
		 */
		TabLocatorStrategy strategyAnno = getImplClass().getAnnotation(TabLocatorStrategy.class);
		// Without the annotation all four arrays stay null, so no locators are added and the
		// title, priority and tab name are left as they were.
		if (strategyAnno != null) {
			// An empty or null annotation title falls back to a display name derived from
			// getName().
			setTitle(StringSupport.firstNotNullOrEmpty(strategyAnno.title(), StringSupport.toDisplayName(getName())));
			setPriority(strategyAnno.priority());
			setBlockName(strategyAnno.tabName());
			labelLocators = strategyAnno.labelLocators();
			contentLocators = strategyAnno.contentLocators();
			headerLocators = strategyAnno.headerLocators();
			activatorLocators = strategyAnno.activators();
		}
		
		/**
		 * Label locators
		 */
		if (labelLocators != null && labelLocators.length > 0) {
			for (StrategyLocator labelLocator: labelLocators) {
				// Every locator is built with FindByType.XPath and the findBy xpath only, whatever
				// other find fields the annotation entry carries.
				addLabelLocator(new StrategyLocatorImpl(
					labelLocator.name(), 
					FindByType.XPath,
					labelLocator.findBy().xpath(),
					labelLocator.preceding()));
			}
		}
		
		/**
		 * Content locators
		 */
		if (contentLocators != null && contentLocators.length > 0) {
			for (StrategyLocator contentLocator: contentLocators) {
				addContentLocator(new StrategyLocatorImpl(
					contentLocator.name(), 
					FindByType.XPath,
					contentLocator.findBy().xpath(),
					contentLocator.preceding()));
			}
		}
		
		/**
		 * Header locators
		 */
		if (headerLocators != null && headerLocators.length > 0) {
			for (StrategyLocator headerLocator: headerLocators) {
				addHeaderLocator(new StrategyLocatorImpl(
					headerLocator.name(), 
					FindByType.XPath,
					headerLocator.findBy().xpath(),
					headerLocator.preceding()));
			}
		}
				
		/**
		 * Activator locators
		 */
		if (activatorLocators != null && activatorLocators.length > 0) {
			for (StrategyLocator activatorLocator: activatorLocators) {				
				StrategyLocatorImpl strategy = new StrategyLocatorImpl(
						activatorLocator.name(), 
						FindByType.XPath,
						activatorLocator.findBy().xpath(),
						activatorLocator.preceding());
				
				// The condition types are checked in this order, and only the first non-empty find
				// value is used. If none is found, no applies-if condition is set.
				if (activatorLocator.appliesIf() != null) {
					if (StringUtils.isNotEmpty(activatorLocator.appliesIf().xpath())) {
						strategy.setAppliesIfFindByType(FindByType.XPath);
						strategy.setAppliesIfFindByValue(activatorLocator.appliesIf().xpath());
					} else if (StringUtils.isNotEmpty(activatorLocator.appliesIf().linkText())) {
						strategy.setAppliesIfFindByType(FindByType.LinkText);
						strategy.setAppliesIfFindByValue(activatorLocator.appliesIf().linkText());					
					} else if (StringUtils.isNotEmpty(activatorLocator.appliesIf().css())) {
						strategy.setAppliesIfFindByType(FindByType.Css);
						strategy.setAppliesIfFindByValue(activatorLocator.appliesIf().css());
					} else if (StringUtils.isNotEmpty(activatorLocator.appliesIf().id())) {
						strategy.setAppliesIfFindByType(FindByType.Id);
						strategy.setAppliesIfFindByValue(activatorLocator.appliesIf().id());
					} else if (StringUtils.isNotEmpty(activatorLocator.appliesIf().name())) {
						strategy.setAppliesIfFindByType(FindByType.Name);
						strategy.setAppliesIfFindByValue(activatorLocator.appliesIf().name());
					} else if (StringUtils.isNotEmpty(activatorLocator.appliesIf().tagName())) {
						strategy.setAppliesIfFindByType(FindByType.TagName);
						strategy.setAppliesIfFindByValue(activatorLocator.appliesIf().tagName());
					}
				}
				// The activator is added even when no applies-if field is non-empty, and in that
				// case it carries no condition.
				addActivatorLocator(strategy);
			}
		}
	}
	
	//
	/// ITabLocatorStrategy Implementation
	//
	
	@Override
	public List<IStrategyLocator> getHeaderLocators() {return this.headerLocators;}
	
	/**
	 * Stores the given list itself rather than a copy, so later changes by the caller show through
	 * here.
	 */
	@Override
	public void setHeaderLocators(List<IStrategyLocator> locators) {this.headerLocators = locators;}
	
	@Override
	public IStrategyLocator getHeaderLocator(String withName) {
		// Returns null when the list is null or empty or the name is null or empty. Otherwise it
		// returns the first locator whose name equals withName, so a duplicate name later in the
		// list is never returned.
		if (CollectionSupport.isNullOrEmpty(this.headerLocators) || StringUtils.isEmpty(withName)) return null;
		for (IStrategyLocator findBy: this.headerLocators) {
			if (withName.equals(findBy.getName())) return findBy;
		}
		return null;
	}
	
	@Override
	public void addHeaderLocator(IStrategyLocator locator) {
		// The list is created on first add, so getHeaderLocators returns null until a header
		// locator has been added or set.
		if (this.headerLocators == null) this.headerLocators = new ArrayList<IStrategyLocator>();
		this.headerLocators.add(locator);
	}
	
	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		super.fromPortable(serializer);
		// Superclass fields are read first, mirroring toPortable; the list is cast unchecked to
		// IStrategyLocator elements.
		setHeaderLocators((List<IStrategyLocator>)serializer.getList(41, "headerLocators", IPortable.FieldPlacement.AsElement, null));
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);
		// Written after the superclass fields under index 41, the same index and name that
		// fromPortable reads.
		serializer.put(this.headerLocators, 41, "headerLocators", IPortable.FieldPlacement.AsElement, null);
	}

}
