/*
 * Base for block locator strategies: it adds a list of named content locators and a block name to
 * the page strategy data. Both are persisted after the inherited fields, the list as element 21
 * and the name as attribute 22. Lookup and add follow the label locator pattern of the base class:
 * the first exact name match wins, and the list is created on the first add.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.IBlockLocatorStrategy;
import com.elridor.core.model.base.api.IStrategyLocator;
import com.elridor.core.model.base.api.PageStrategyType;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for a block locator strategy.
 *
 */
public abstract class AbstractBlockLocatorStrategyImpl extends AbstractPageStrategyImpl implements IBlockLocatorStrategy {

    private List<IStrategyLocator> contentLocators;
    private String blockName;

    public AbstractBlockLocatorStrategyImpl() {
    }

    public AbstractBlockLocatorStrategyImpl(ClassLoader classLoader, Class<?> interfaceClass, long lastModifiedUtc) {
        super(classLoader, interfaceClass, lastModifiedUtc);
        // Set after the base constructor has already run analyseImpl, so the subclass analysis
        // sees no type yet but the finished object is always BLOCK.
        setStrategyType(PageStrategyType.BLOCK);
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Base fields are read first, then ids 21 and 22, matching the write order in toPortable.
        super.fromPortable(serializer);
        this.setContentLocators(serializer.getList(21, "contentLocators", IPortable.FieldPlacement.AsElement,
                null));
        blockName = serializer.getString(22, "blockName", IPortable.FieldPlacement.AsAttribute, null);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);
        serializer.put(this.contentLocators, 21, "contentLocators", IPortable.FieldPlacement.AsElement, null);
        serializer.put(blockName, 22, "blockName", IPortable.FieldPlacement.AsAttribute, null);
    }

    @Override
    public List<IStrategyLocator> getContentLocators() {
        // Returns the live list, not a copy; it may be null.
        return this.contentLocators;
    }

    @Override
    public void setContentLocators(List<IStrategyLocator> locators) {
        this.contentLocators = locators;
    }

    @Override
    public IStrategyLocator getContentLocator(String withName) {
        // Returns null without scanning for a null or empty list, or for a null or empty name.
        if (CollectionSupport.isNullOrEmpty(contentLocators) || StringUtils.isEmpty(withName))
            return null;
        for (IStrategyLocator findBy : contentLocators) {
            // The comparison is case-sensitive; with duplicate names the earliest entry is
            // returned.
            if (withName.equals(findBy.getName()))
                return findBy;
        }
        return null;

    }

    @Override
    public void addContentLocator(IStrategyLocator locator) {
        // Lazy creation lets additions work on instances built by the no-arg constructor.
        if (contentLocators == null)
            contentLocators = new ArrayList<>();
        contentLocators.add(locator);
    }

    @Override
    public String getBlockName() {
        return this.blockName;
    }

    @Override
    public void setBlockName(String dialogName) {
        this.blockName = dialogName;
    }

}
