/*
 * Holds the identity, display and timing data of a page strategy built from a Java implementation
 * class. The reflective constructor derives the id from the canonical class name and the name from
 * the simple name, defaults the priority, requires a public no-arg constructor, and then hands the
 * class loader to the subclass's analyseImpl. The no-arg constructor leaves everything unset for
 * fromPortable, which restores only ids 1 to 11; the class, constructor and Field handles are not
 * part of the portable form. Subclasses extend that form by calling super first and using higher
 * ids.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.IPageStrategy;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IStrategyLocator;
import com.elridor.core.model.base.api.PageStrategyType;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.testexecution.common.exceptions.TestApiSetupError;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for a PageStrategy.
 *
 */
public abstract class AbstractPageStrategyImpl implements IPageStrategy {

    /**
     * Fixed once built: only the constructor and fromPortable assign it, because setId throws.
     */
    private IIdentifier id;
    private String name;
    private String title;
    private PageStrategyType strategyType;
    private List<IStrategyLocator> labelLocators;

    /**
     * Defaults to Integer.MAX_VALUE both in the constructor and when the portable field is absent.
     */
    private int priority;
    private long lastModifiedUtc;
    private long lastHotSwapUtc;

    /**
     * The class implementation of the Java class being interrogated.
     */
    private Class<?> implClass;
    /**
     * A no arg constructor for the implementation of the Page Object.
     */
    private Constructor<?> implCtor;
    /**
     * The field in the interface class which has the TestLogger type.
     */
    private Field implTestLoggerField;
    /**
     * The field in the interface class which has the TestExecutionContext type.
     */
    private Field implTestExecutionContextField;

    /**
     * Plain settable value; neither toPortable nor fromPortable includes it.
     */
    private IIdentifier owningTecId;

    public AbstractPageStrategyImpl() {
    }

    public AbstractPageStrategyImpl(ClassLoader classLoader, Class<?> implClass, long lastModifiedUtc) {
        // Only checked when assertions are enabled; otherwise a null class fails with a
        // NullPointerException at getCanonicalName below.
        assert implClass != null;
        this.implClass = implClass;
        this.lastModifiedUtc = lastModifiedUtc;
        // For a class com.x.LoginPage, the id is made from "com.x.LoginPage" and the name is
        // "LoginPage".
        this.id = BaseModelFactory.makeIdentifier(implClass.getCanonicalName());
        this.name = implClass.getSimpleName();
        this.priority = Integer.MAX_VALUE;

        try {
            // getConstructor() finds only a public no-arg constructor. If there is none,
            // construction stops with TestApiSetupError and analyseImpl never runs.
            this.implCtor = implClass.getConstructor();
        } catch (NoSuchMethodException | SecurityException ex) {
            throw new TestApiSetupError(ex, this, "analyseImpl",
                    "The PageStrategy does not have a public constructor: {1}, Class Name: {2}.", this.getName(),
                    implClass.getCanonicalName());
        }

        // Called from inside the constructor, so field initialisers and constructor bodies in
        // subclasses have not run yet when analyseImpl executes.
        this.analyseImpl(classLoader);
    }

    /**
     * Invoked exactly once, from the reflective constructor, after implClass, lastModifiedUtc, id,
     * name, priority and implCtor are set.
     */
    protected abstract void analyseImpl(ClassLoader classLoader);

    /**
     * @return the implClass
     */
    public Class<?> getImplClass() {
        return implClass;
    }

    /**
     * @return the implCtor
     */
    public Constructor<?> getImplCtor() {
        return implCtor;
    }

    /**
     * @return the implTestLoggerField
     */
    public Field getImplTestLoggerField() {
        return implTestLoggerField;
    }

    /**
     * @return the implTestExecutionContextField
     */
    public Field getImplTestExecutionContextField() {
        return implTestExecutionContextField;
    }

    @Override
    public IIdentifier getOwningTecId() {
        return this.owningTecId;
    }

    @Override
    public void setOwningTecId(IIdentifier tecId) {
        this.owningTecId = tecId;
    }

    @Override
    public IIdentifier getId() {
        return this.id;

    }

    @Override
    public void setId(IIdentifier id) {
        // Always throws; the id comes only from the class name or deserialization.
        throw new UnsupportedOperationException("Can only be set via ctor.");
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        // Always throws, so the name stays the one derived from the class or read by fromPortable.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public PageStrategyType getStrategyType() {
        return this.strategyType;
    }

    @Override
    public void setStrategyType(PageStrategyType type) {
        this.strategyType = type;
    }

    @Override
    public long getLastModifiedUtc() {
        return this.lastModifiedUtc;
    }

    @Override
    public void setLastModifiedUtc(long lastModifiedUtc) {
        this.lastModifiedUtc = lastModifiedUtc;
    }

    @Override
    public long getLastHotSwapUtc() {
        return this.lastHotSwapUtc;
    }

    @Override
    public void setLastHotSwapUtc(long lastPageObjectRefreshUtc) {
        this.lastHotSwapUtc = lastPageObjectRefreshUtc;
    }

    @Override
    public int getPriority() {
        return this.priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public List<IStrategyLocator> getLabelLocators() {
        // Returns the live list, which may be null.
        return this.labelLocators;
    }

    @Override
    public void setLabelLocators(List<IStrategyLocator> locators) {
        this.labelLocators = locators;
    }

    @Override
    public IStrategyLocator getLabelLocator(String withName) {
        // A null or empty list, or a null or empty name, returns null without scanning.
        if (CollectionSupport.isNullOrEmpty(labelLocators) || StringUtils.isEmpty(withName))
            return null;
        for (IStrategyLocator findBy : labelLocators) {
            // Case-sensitive match; with duplicate names the earliest locator wins.
            if (withName.equals(findBy.getName()))
                return findBy;
        }
        return null;
    }

    @Override
    public void addLabelLocator(IStrategyLocator locator) {
        // Created lazily so that adding works on an instance built by either constructor.
        if (labelLocators == null)
            labelLocators = new ArrayList<>();
        labelLocators.add(locator);
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Reads in the same id order toPortable writes; "id" is passed as both the field name and
        // the element name of the portable identifier.
        this.id = (IIdentifier) serializer.getPortable(1, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
        this.name = serializer.getString(2, "name", IPortable.FieldPlacement.AsAttribute, null);
        this.title = serializer.getString(3, "title", IPortable.FieldPlacement.AsAttribute, null);
        String typeStr = serializer.getString(4, "strategyType", IPortable.FieldPlacement.AsAttribute, null);
        // When the attribute is absent the type is left unchanged, which is null on a fresh
        // instance; getTypeFromId reverses the getId call used in toPortable.
        if (typeStr != null)
            this.strategyType = PageStrategyType.getTypeFromId(typeStr);
        // The missing-value default matches the constructor default, so an untouched priority
        // survives a round trip.
        this.priority = serializer.getInt(5, "priority", IPortable.FieldPlacement.AsAttribute, Integer.MAX_VALUE);
        this.lastModifiedUtc = serializer.getLong(6, "lastModifiedUtc", IPortable.FieldPlacement.AsAttribute, null);
        this.lastHotSwapUtc = serializer.getLong(7, "lastHotSwapUtc", IPortable.FieldPlacement.AsAttribute, null);
        // Goes through the setter, which stores the list directly.
        this.setLabelLocators(serializer.getList(11, "labelLocators", IPortable.FieldPlacement.AsElement, null));
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.id, 1, "id", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.name, 2, "name", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.title, 3, "title", IPortable.FieldPlacement.AsAttribute, null);
        // A null type is written as a null id instead of failing on getId.
        serializer.put(this.strategyType == null ? null : this.strategyType.getId(), 4, "strategyType",
                IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.priority, 5, "priority", IPortable.FieldPlacement.AsAttribute, Integer.MAX_VALUE);
        serializer.put(this.lastModifiedUtc, 6, "lastModifiedUtc", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.lastHotSwapUtc, 7, "lastHotSwapUtc", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.labelLocators, 11, "labelLocators", IPortable.FieldPlacement.AsElement, null);
    }
}
