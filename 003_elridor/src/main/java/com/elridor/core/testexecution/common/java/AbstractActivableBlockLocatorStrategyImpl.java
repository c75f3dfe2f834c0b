/*
 * Adds a second list of named "activator" locators to a block locator strategy and persists it as
 * portable field 31, after everything the parent classes read and write. Lookup by name walks that
 * list in order and returns the first exact match. Adding creates the list on first use, so an
 * instance made by the no-arg constructor, or deserialized without the field, still accepts
 * locators.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.IActivableBlockLocatorStrategy;
import com.elridor.core.model.base.api.IStrategyLocator;
import com.elridor.core.model.base.api.PageStrategyType;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractActivableBlockLocatorStrategyImpl extends AbstractBlockLocatorStrategyImpl
        implements IActivableBlockLocatorStrategy {

    private List<IStrategyLocator> activatorLocators;

    public AbstractActivableBlockLocatorStrategyImpl() {
    }

    public AbstractActivableBlockLocatorStrategyImpl(ClassLoader classLoader, Class<?> interfaceClass, long lastModifiedUtc) {
        super(classLoader, interfaceClass, lastModifiedUtc);
        // Runs after the whole parent chain, including the subclass's analyseImpl call in the base
        // constructor, so the type is BLOCK once construction ends.
        setStrategyType(PageStrategyType.BLOCK);
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Inherited fields are restored first; id 31 continues after the block fields 21 and 22
        // and the base fields 1 to 11, in the same order toPortable writes them.
        super.fromPortable(serializer);
        this.setActivatorLocators(serializer.getList(31, "activatorLocators",
                IPortable.FieldPlacement.AsElement, null));
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);
        serializer.put(this.activatorLocators, 31, "activatorLocators", IPortable.FieldPlacement.AsElement,
                null);
    }

    @Override
    public List<IStrategyLocator> getActivatorLocators() {
        // Returns the stored list itself, so edits by the caller change this strategy; it is null
        // until set, added to or deserialized.
        return this.activatorLocators;
    }

    @Override
    public void setActivatorLocators(List<IStrategyLocator> locators) {
        this.activatorLocators = locators;
    }

    @Override
    public IStrategyLocator getActivatorLocator(String withName) {
        // A null or empty list, or a null or empty name, returns null without scanning.
        if (CollectionSupport.isNullOrEmpty(activatorLocators) || StringUtils.isEmpty(withName))
            return null;
        for (IStrategyLocator findBy : activatorLocators) {
            // Case-sensitive; with duplicate names the earliest added locator wins.
            if (withName.equals(findBy.getName()))
                return findBy;
        }
        return null;
    }

    @Override
    public void addActivatorLocator(IStrategyLocator locator) {
        // The list is created lazily; the locator is appended with no null or duplicate check.
        if (activatorLocators == null)
            activatorLocators = new ArrayList<>();
        activatorLocators.add(locator);
    }

}
