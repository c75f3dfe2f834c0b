/*
 * Builds a page section strategy from the PageSectionLocatorStrategy annotation on its
 * implementation class. The three-argument constructor sets the strategy type to SECTION.
 * analyseImpl reads title, priority and section name, then turns the annotation's label, section
 * and expander arrays into XPath locators; each expander can also carry an applies-if condition.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.IPageSectionLocatorStrategy;
import com.elridor.core.model.base.api.FindByType;
import com.elridor.core.model.base.api.PageStrategyType;
import com.elridor.core.model.base.java.StrategyLocatorImpl;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.annotations.PageSectionLocatorStrategy;
import com.elridor.core.testapi.annotations.StrategyLocator;

public class PageSectionLocatorStrategyImpl
	extends AbstractActivableBlockLocatorStrategyImpl
	implements IPageSectionLocatorStrategy
{
	public final static String PORTABLE_TAG = "pageSectionLocatorStrategy";

	public PageSectionLocatorStrategyImpl()
	{
		super();
	}

	public PageSectionLocatorStrategyImpl(ClassLoader classLoader, Class<?> implClass, long lastModifiedUtc)
	{
		super(classLoader, implClass, lastModifiedUtc);

		this.setStrategyType(PageStrategyType.SECTION);
	}

	@Override
	protected void analyseImpl(ClassLoader classLoader)
	{
		StrategyLocator[] labelLocators = null;
		StrategyLocator[] contentLocators = null;
		StrategyLocator[] activatorLocators = null;

		PageSectionLocatorStrategy strategyAnno = this.getImplClass().getAnnotation(PageSectionLocatorStrategy.class);
		if (strategyAnno != null)
		{
			// The annotation title is used, with a display form of the strategy name as the
			// alternative.
			this.setTitle(StringSupport.firstNotNullOrEmpty(strategyAnno.title(), StringSupport.toDisplayName(this.getName())));
			this.setPriority(strategyAnno.priority());

			this.setBlockName(strategyAnno.sectionName());

			labelLocators = strategyAnno.labelLocators();
			contentLocators = strategyAnno.sectionLocators();
			activatorLocators = strategyAnno.expanders();
		}

		// Without the annotation all three arrays stay null, so no locators are added and title,
		// priority and block name are left as they were.
		if (labelLocators != null && labelLocators.length > 0)
		{
			for (StrategyLocator labelLocator : labelLocators)
			{
				// Each locator is stored as XPath from findBy().xpath() alone, so other findBy
				// fields are not read here.
				this.addLabelLocator(
					new StrategyLocatorImpl(
						labelLocator.name(),
						FindByType.XPath,
						labelLocator.findBy().xpath(),
						labelLocator.preceding()
					)
				);
			}
		}

		if (contentLocators != null && contentLocators.length > 0)
		{
			for (StrategyLocator contentLocator : contentLocators)
			{
				this.addContentLocator(
					new StrategyLocatorImpl(
						contentLocator.name(),
						FindByType.XPath,
						contentLocator.findBy().xpath(),
						contentLocator.preceding()
					)
				);
			}
		}

		if (activatorLocators != null && activatorLocators.length > 0)
		{
			for (StrategyLocator activatorLocator : activatorLocators)
			{
				// Example: an applies-if with empty xpath and linkText and css ".open" gets type
				// Css and value ".open"; later fields are not looked at.
				StrategyLocatorImpl strategy = new StrategyLocatorImpl(
					activatorLocator.name(),
					FindByType.XPath,
					activatorLocator.findBy().xpath(),
					activatorLocator.preceding()
				);
				// The first non-empty of xpath, linkText, css, id, name and tagName becomes the
				// condition. If all are empty, none is set.
				if (activatorLocator.appliesIf() != null)
				{
					if (!activatorLocator.appliesIf().xpath().isEmpty())
					{
						strategy.setAppliesIfFindByType(FindByType.XPath);
						strategy.setAppliesIfFindByValue(activatorLocator.appliesIf().xpath());
					}
					else if (!activatorLocator.appliesIf().linkText().isEmpty())
					{
						strategy.setAppliesIfFindByType(FindByType.LinkText);
						strategy.setAppliesIfFindByValue(activatorLocator.appliesIf().linkText());
					}
					else if (!activatorLocator.appliesIf().css().isEmpty())
					{
						strategy.setAppliesIfFindByType(FindByType.Css);
						strategy.setAppliesIfFindByValue(activatorLocator.appliesIf().css());
					}
					else if (!activatorLocator.appliesIf().id().isEmpty())
					{
						strategy.setAppliesIfFindByType(FindByType.Id);
						strategy.setAppliesIfFindByValue(activatorLocator.appliesIf().id());
					}
					else if (!activatorLocator.appliesIf().name().isEmpty())
					{
						strategy.setAppliesIfFindByType(FindByType.Name);
						strategy.setAppliesIfFindByValue(activatorLocator.appliesIf().name());
					}
					else if (!activatorLocator.appliesIf().tagName().isEmpty())
					{
						strategy.setAppliesIfFindByType(FindByType.TagName);
						strategy.setAppliesIfFindByValue(activatorLocator.appliesIf().tagName());
					}
				}

				// The activator is added whether or not a condition was set.
				this.addActivatorLocator(strategy);
			}
		}
	}
}
