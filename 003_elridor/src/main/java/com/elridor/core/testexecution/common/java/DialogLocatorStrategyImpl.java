/*
 * Describes a dialog block on a page, reading its settings from the DialogLocatorStrategy
 * annotation on a supplied implementation class. The class-loading constructor marks the strategy
 * type as DIALOG. analyseImpl turns the annotation's title, priority, dialog name and two locator
 * arrays into label and content locators, which are held by the base class.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.FindByType;
import com.elridor.core.model.base.api.PageStrategyType;
import com.elridor.core.model.base.java.StrategyLocatorImpl;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.annotations.DialogLocatorStrategy;
import com.elridor.core.testapi.annotations.StrategyLocator;

public class DialogLocatorStrategyImpl extends AbstractBlockLocatorStrategyImpl {
    public static final String PORTABLE_TAG = "dialogLocatorStrategy";

    public DialogLocatorStrategyImpl() {
        super();
    }

    public DialogLocatorStrategyImpl(ClassLoader classLoader, Class<?> implClass, long lastModifiedUtc) {
        super(classLoader, implClass, lastModifiedUtc);
        setStrategyType(PageStrategyType.DIALOG);
    }

    @Override
    protected void analyseImpl(final ClassLoader classLoader) {
        // Both arrays stay null when the class lacks the annotation, so the checks below add no
        // locators in that case.
        StrategyLocator[] labelLocators = null;
        StrategyLocator[] contentLocators = null;

        DialogLocatorStrategy strategyAnno = getImplClass().getAnnotation(DialogLocatorStrategy.class);
        if (strategyAnno != null) {
            // An empty annotation title falls back to a display name derived from getName().
            setTitle(StringSupport.firstNotNullOrEmpty(strategyAnno.title(), StringSupport.toDisplayName(getName())));
            setPriority(strategyAnno.priority());
            setBlockName(strategyAnno.dialogName());
            labelLocators = strategyAnno.labelLocators();
            contentLocators = strategyAnno.dialogLocators();
        }

        if(labelLocators != null && labelLocators.length > 0) {
            for(StrategyLocator labelLocator : labelLocators) {
                // Every label locator is stored as an XPath lookup built from findBy().xpath(),
                // keeping the annotation's name and preceding flag.
                addLabelLocator(new StrategyLocatorImpl(labelLocator.name(), FindByType.XPath, labelLocator.findBy().xpath(), labelLocator.preceding()));
            }
        }

        // An absent or empty dialogLocators array ends analysis with only label locators recorded.
        if(contentLocators == null || contentLocators.length == 0) {
            return;
        }
        for(StrategyLocator contentLocator : contentLocators) {
            addContentLocator(new StrategyLocatorImpl(contentLocator.name(), FindByType.XPath, contentLocator.findBy().xpath(), contentLocator.preceding()));
        }
    }
}
