/*
 * Describes a label-based page strategy that pairs label locators with control locators, read from
 * the LabelLocatorStrategy annotation on an implementation class. The class-loading constructor
 * sets the type to LABEL and runs analyseImpl at once, which converts each annotated locator into
 * an XPath StrategyLocatorImpl. Label locators go to the base class, while control locators live
 * in this class's own list. That list is written after the base class's portable fields under
 * field number 21.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.ILabelLocatorStrategy;
import com.elridor.core.model.base.api.FindByType;
import com.elridor.core.model.base.api.IStrategyLocator;
import com.elridor.core.model.base.api.PageStrategyType;
import com.elridor.core.model.base.java.StrategyLocatorImpl;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.annotations.LabelLocatorStrategy;
import com.elridor.core.testapi.annotations.StrategyLocator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LabelLocatorStrategyImpl extends AbstractPageStrategyImpl implements ILabelLocatorStrategy {

    /**
     * Null until a locator is added or a list is set; getControlLocator treats null and empty
     * alike.
     */
    private List<IStrategyLocator>      controlLocators;

    public LabelLocatorStrategyImpl() {
        super();
    }

    public LabelLocatorStrategyImpl(final ClassLoader classLoader, final Class<?> implClass, final long lastModifiedUtc) {
        super(classLoader, implClass, lastModifiedUtc);
        setStrategyType(PageStrategyType.LABEL);
        // Analysis runs inside the constructor, so the annotation's settings are applied as soon
        // as the object exists.
        analyseImpl(classLoader);
    }

    @Override
    protected void analyseImpl(final ClassLoader classLoader) {
        StrategyLocator[] labelLocators = null;
        // This local array shadows the field of the same name; the field only changes through
        // addControlLocator below.
        StrategyLocator[] controlLocators = null;

        final LabelLocatorStrategy labelLocatorStrategyAnno = getImplClass().getAnnotation(LabelLocatorStrategy.class);
        if (labelLocatorStrategyAnno != null) {
            // An empty annotation title falls back to a display name derived from getName().
            setTitle(StringSupport.firstNotNullOrEmpty(labelLocatorStrategyAnno.title(), StringSupport.toDisplayName(getName())));
            setPriority(labelLocatorStrategyAnno.priority());
            labelLocators = labelLocatorStrategyAnno.labelLocators();
            controlLocators = labelLocatorStrategyAnno.controlLocators();
        }

        if(labelLocators != null && labelLocators.length > 0) {
            for(StrategyLocator labelLocator : labelLocators) {
                // The find type is fixed to XPath, taken from findBy().xpath(), with the
                // annotation's name and preceding flag kept.
                addLabelLocator(new StrategyLocatorImpl(labelLocator.name(), FindByType.XPath, labelLocator.findBy().xpath(), labelLocator.preceding()));
            }
        }

        // Without control locators the strategy keeps only its label locators and the field stays
        // null.
        if(controlLocators == null || controlLocators.length == 0) {
            return;
        }
        for(StrategyLocator controlLocator : controlLocators) {
            addControlLocator(new StrategyLocatorImpl(controlLocator.name(), FindByType.XPath, controlLocator.findBy().xpath(), controlLocator.preceding()));
        }
    }

    @Override
    public Object fromPortable(final IPortableSerializer serializer) {
        // Base fields are read first, then the control locators, matching the order and field
        // number 21 used by toPortable.
        super.fromPortable(serializer);
        setControlLocators(serializer.getList(21, "controlLocators", IPortable.FieldPlacement.AsElement, null));
        return this;
    }

    @Override
    public void toPortable(final IPortableSerializer serializer) {
        super.toPortable(serializer);
        serializer.put(controlLocators, 21, "controlLocators", IPortable.FieldPlacement.AsElement, null);
    }

    @Override
    public List<IStrategyLocator> getControlLocators() {
        return controlLocators;
    }

    @Override
    public void setControlLocators(final List<IStrategyLocator> locators) {
        // The list is kept by reference, not copied, and may be null.
        this.controlLocators = locators;
    }

    @Override
    public IStrategyLocator getControlLocator(final String withName) {
        // A null or empty name returns null without scanning the list.
        if (CollectionSupport.isNullOrEmpty(controlLocators) || StringUtils.isEmpty(withName)) {
            return null;
        }
        for (final IStrategyLocator locator : controlLocators) {
            // The first locator whose name equals withName exactly is returned; later duplicates
            // are never reached.
            if (withName.equals(locator.getName())) {
                return locator;
            }
        }
        return null;
    }

    @Override
    public void addControlLocator(final IStrategyLocator locator) {
        if (controlLocators == null) {
            // Created lazily on first add, so a strategy without control locators keeps a null
            // list.
            controlLocators = new ArrayList<>();
        }
        controlLocators.add(locator);
    }

}
