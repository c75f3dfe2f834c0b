/*
 * Builds and holds the description of a page-wait implementation class, and moves that description
 * to and from portable form. The three-argument constructor records the class and an identifier
 * made from its canonical name, then calls analyseImpl. analyseImpl reads the @PageWait annotation
 * for the title, summary and four wait flags. It also requires a public no-argument constructor,
 * turns public @TestApiParameter fields into parameter metadata, and picks up the logger field,
 * the execution context field and a method named execute. The no-argument constructor is paired
 * with fromPortable, which restores the descriptive fields but none of the reflected ones.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.IPageWaitClass;
import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.FormattedContentImpl;
import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.PageWait;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;
import com.elridor.core.testexecution.common.exceptions.TestApiSetupError;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class PageWaitClassImpl implements IPageWaitClass {

    public static final String PORTABLE_TAG = "pageWaitClass";


    public PageWaitClassImpl() {
    }

    /**
     * implClass must be assigned before analyseImpl runs, because analysis reads it; any
     * TestApiSetupError from analysis escapes the constructor.
     */
    public PageWaitClassImpl(ClassLoader classLoader, Class<?> implClass, long lastModifiedUtc) {
        assert implClass != null;
        this.implClass = implClass;
        this.id = BaseModelFactory.makeIdentifier(implClass.getCanonicalName());
        this.lastModifiedUtc = lastModifiedUtc;

        this.analyseImpl(classLoader);
    }

    public long getLastModifiedUtc() {
        return lastModifiedUtc;
    }

    public void setLastModifiedUtc(long lastModifiedUtc) {
        this.lastModifiedUtc = lastModifiedUtc;
    }

    public boolean isInteractionBeforeWait() {
        return interactionBeforeWait;
    }

    public boolean isInteractionAfterWait() {
        return interactionAfterWait;
    }

    public boolean isScreenNavigationWait() {
        return screenNavigationWait;
    }

    public boolean isTableLoadWait() {
        return tableLoadWait;
    }

    public Class<?> getImplClass() {
        return implClass;
    }

    public Constructor getImplCtor() {
        return implCtor;
    }

    public Method getImplExecuteMethod() {
        return implExecuteMethod;
    }

    public Field getImplTestLoggerField() {
        return implTestLoggerField;
    }

    public Field getImplTestExecutionContextField() {
        return implTestExecutionContextField;
    }

    @Override
    public List<IParameter> getParameters() {
        return parameters;
    }

    /**
     * Creates the list on first use, so this works on an object whose parameters are still null.
     * It also points the parameter's parent back at this object.
     */
    public void addParameter(IParameter param) {
        if (parameters == null) {
            parameters = new ArrayList<>();
        }

        parameters.add(param);
        param.setParent(this);
    }

    /**
     * Inserts at atIndex under the List.add(int, E) contract, so an index below 0 or above the
     * current size throws IndexOutOfBoundsException.
     */
    public void addParameter(int atIndex, IParameter param) {
        if (parameters == null) {
            parameters = new ArrayList<>();
        }

        parameters.add(atIndex, param);
        param.setParent(this);
    }

    /**
     * Removes only the first entry equal to parameter; absent parameters and a null list are
     * silently ignored. The removed parameter's parent is left as it was.
     */
    public void removeParameter(IParameter parameter) {
        if (parameters == null) {
            return;
        }

        int atIndex = parameters.indexOf(parameter);
        if (atIndex < 0) {
            return;
        }

        parameters.remove(atIndex);
    }

    public IParameter getParameter(String paramName) {
        return (IParameter) CollectionSupport.findNamedEntry(parameters, paramName);
    }

    /**
     * An IdentifierImpl supplies its raw id string; any other identifier is matched by its
     * toString() text.
     */
    public IParameter getParameter(IIdentifier paramId) {
        assert paramId != null;
        String paramName;
        if (paramId instanceof IdentifierImpl) {
            IdentifierImpl paramIdImpl = (IdentifierImpl) paramId;
            paramName = paramIdImpl.getId();
        } else {
            paramName = paramId.toString();
        }
        return getParameter(paramName);
    }

    /**
     * Keeps the caller's list as given rather than a copy, and re-parents every entry so that each
     * parameter refers to this object; null leaves no parameters.
     */
    public void setParameters(List<IParameter> parameters) {
        this.parameters = parameters;

        if (this.parameters != null) {
            for (IParameter parameter : this.parameters) {
                parameter.setParent(this);
            }
        }
    }

    @Override
    public IIdentifier getId() {
        return id;
    }

    @Override
    public void setId(IIdentifier id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The name comes only from analyseImpl, as the class's simple name, or from fromPortable; this
     * setter always throws.
     */
    @Override
    public void setName(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public IFormattedContent getSummary() {
        return summary;
    }

    public void setSummary(IFormattedContent summary) {
        this.summary = summary;
    }

    @Override
    public IFormattedContent getRemarks() {
        return remarks;
    }

    public void setRemarks(IFormattedContent remarks) {
        this.remarks = remarks;
    }

    /**
     * Always reports no documentation URL, and the matching setter keeps nothing.
     */
    @Override
    public String getDocumentationUrlString() {
        return null;
    }

    @Override
    public void setDocumentationUrlString(String urlString) {
    }

    @Override
    public IIdentifier getOwningTecId() {
        return owningTecId;
    }

    @Override
    public void setOwningTecId(IIdentifier owningTecId) {
        this.owningTecId = owningTecId;
    }

    @SuppressWarnings("ManualArrayToCollectionCopy")
    protected final void analyseImpl(ClassLoader classLoader) throws TestApiSetupError {
        PageWait pageWaitAnno = implClass.getAnnotation(PageWait.class);
        assert pageWaitAnno != null;
        this.name = implClass.getSimpleName();
        // An empty or null annotation title falls back to the simple name; for example, a class
        // named LoadWait with title "" gets the title "LoadWait".
        this.title = StringSupport.firstNotNullOrEmpty(pageWaitAnno.title(), name);
        // An empty annotation summary leaves summary null instead of wrapping an empty string.
        this.summary = StringSupport.isNullOrEmpty(pageWaitAnno.summary()) ? null : new FormattedContentImpl(pageWaitAnno.summary());
        this.interactionBeforeWait = pageWaitAnno.interactionBeforeWait();
        this.interactionAfterWait = pageWaitAnno.interactionAfterWait();
        this.screenNavigationWait = pageWaitAnno.screenNavigationWait();
        this.tableLoadWait = pageWaitAnno.tableLoadWait();

        try {
            // getConstructor sees only public constructors, so a private or protected no-argument
            // constructor still fails here.
            this.implCtor = implClass.getConstructor();
        } catch (NoSuchMethodException ex) {
            throw new TestApiSetupError(ex, this, "analyseImpl",
                "The Test API implementation does not have a public constructor that takes no arguments.  Test API Name: {1}, Class Name: {2}.",
                this.getName(), implClass.getCanonicalName());
        }

        // Replaces any earlier list. getFields returns public fields, including inherited ones, in
        // no guaranteed order, so parameter order is not fixed by source order.
        parameters = new ArrayList<>();
        for (Field testApiField : implClass.getFields()) {
            TestApiParameter testApiParameter = testApiField.getAnnotation(TestApiParameter.class);
            if (testApiParameter != null) {
                TestApiParameterImpl testApiParameterMetadata;
                // A field becomes a compound parameter when isCompoundApiParameter finds nested
                // parameters or a value editor; otherwise it becomes a plain parameter.
                if (isCompoundApiParameter(classLoader, testApiField.getType(), testApiParameter)) {
                    testApiParameterMetadata = new TestApiCompoundParameterImpl(classLoader,
                            this,
                            testApiField,
                            testApiParameter,
                            testApiField.getAnnotations());
                } else {
                    testApiParameterMetadata = new TestApiParameterImpl(this,
                            testApiField,
                            testApiParameter,
                            testApiField.getAnnotations());
                }
                parameters.add(testApiParameterMetadata);
            }

            // The logger and context checks are independent of the parameter check, so one field
            // can play several roles. If several fields carry the same marker, the last one
            // visited is kept.
            if (testApiField.isAnnotationPresent(TestLogger.class)) {
                if (!testApiField.getType().equals(Logger.class)) {
                    throw new TestApiSetupError(this, "analyseImpl",
                        "The Test API's TestLogger field must be of type java.util.logging.Logger.  Test API Name: {1}, Class Name: {2}, Actual Type: {3}.",
                        this.getName(), implClass.getCanonicalName(), testApiField.getType().getCanonicalName());
                }
                implTestLoggerField = testApiField;
            }

            if (testApiField.isAnnotationPresent(TestExecutionContext.class)) {
                if (!testApiField.getType().equals(ITestExecutionContext.class)) {
                    throw new TestApiSetupError(this, "analyseImpl",
                        "The Test API's TestExecutionContext field must be of type ITestExecutionContext.  Test API Name: {1}, Class Name: {2}, Actual Type: {3}.",
                        this.getName(), implClass.getCanonicalName(), testApiField.getType().getCanonicalName());
                }
                implTestExecutionContextField = testApiField;
            }
        }


        // Matches on name only, with any parameter list, from all public methods including
        // inherited ones. With overloads, the last one returned by getMethods wins, and that order
        // is unspecified.
        Method executeMethod = null;
        for (Method testApiMethod : implClass.getMethods()) {
            if (testApiMethod.getName().equals("execute")) {
                executeMethod = testApiMethod;
            }
        }

        // An execute method is stored only when none is set yet; when none is set and none was
        // found, setup fails.
        if (implExecuteMethod == null) {
            if (executeMethod != null) {
                implExecuteMethod = executeMethod;
            } else {
                throw new TestApiSetupError(this, "analyseImpl",
                    "The Test API does not have a execute method - either define 'public void execute()' or use the @TestApiExecutor annotation.  Test API Name: {1}, Class Name: {2}.",
                    this.getName(), implClass.getCanonicalName());
            }
        }
    }

    private boolean isCompoundApiParameter(ClassLoader classLoader, Class<?> fieldType, TestApiParameter testApiParameterAnno) {
        if (fieldType == null || fieldType.isPrimitive()) {
            return false;
        }

        if (!StringSupport.isNullOrEmpty(testApiParameterAnno.valueEditor())) {
            return true;
        }

        if (!Void.class.equals(testApiParameterAnno.containedType())) {
            fieldType = testApiParameterAnno.containedType();
        }

        for (Field subField : fieldType.getFields()) {
            if (subField.isAnnotationPresent(TestApiParameter.class)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reads the same field numbers and names that toPortable writes, and the four wait flags
     * default to true when absent. The class, constructor, execute method, logger and context
     * fields, lastModifiedUtc and owningTecId are not restored, so their getters return their
     * unset values afterward.
     */
    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        this.id = (IIdentifier) serializer.getPortable(1, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
        this.name = serializer.getString(2, "name", IPortable.FieldPlacement.AsAttribute, null);
        this.title = serializer.getString(3, "title", IPortable.FieldPlacement.AsElement, null);
        this.summary = (IFormattedContent) serializer.getPortable(4, "summary",  "content", IPortable.FieldPlacement.AsElement, null);
        this.remarks = (IFormattedContent) serializer.getPortable(5, "remarks", "content", IPortable.FieldPlacement.AsElement, null);
        this.interactionBeforeWait  = serializer.getBoolean(10, "interactionBeforeWait", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
        this.interactionAfterWait  = serializer.getBoolean(11, "interactionAfterWait", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
        this.screenNavigationWait  = serializer.getBoolean(12, "screenNavigationWait", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
        this.tableLoadWait  = serializer.getBoolean(13, "tableLoadWait", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
        // Goes through setParameters so every restored parameter gets this object as its parent.
        this.setParameters((List<IParameter>) serializer.getList(21, "params", IPortable.FieldPlacement.AsElement, null));
        return this;
    }

    /**
     * Each number, name, placement and default here must match fromPortable, or a written object
     * will not read back the same.
     */
    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.id, 1, "id", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.name, 2, "name", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.title, 3, "title",  IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.summary, 4, "summary", IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.remarks, 5, "remarks", IPortable.FieldPlacement.AsElement, null);
        serializer.put(interactionBeforeWait, 10, "interactionBeforeWait", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
        serializer.put(interactionAfterWait, 11, "interactionAfterWait", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
        serializer.put(screenNavigationWait, 12, "screenNavigationWait", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
        serializer.put(tableLoadWait, 13, "tableLoadWait", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
        serializer.put(parameters, 21, "params", IPortable.FieldPlacement.AsElement, null);
    }

    // Core fields
    private String name;
    private String title;
    private IFormattedContent summary;
    private IFormattedContent remarks;
    /**
     * Set only by the constructor or the setter, and not written by toPortable.
     */
    private long lastModifiedUtc;
    private boolean interactionBeforeWait;
    private boolean interactionAfterWait;
    private boolean screenNavigationWait;
    private boolean tableLoadWait;

    /**
     * Built from the implementation class's canonical name during construction, or restored by
     * fromPortable.
     */
    private IIdentifier id;
    
    // Implementation
    private Class<?> implClass;
    /**
     * Public no-argument constructor found by analyseImpl.
     */
    private Constructor<?> implCtor;
    private Field implTestLoggerField;
    private Field implTestExecutionContextField;
    private Method implExecuteMethod;

    // Parameters
    private List<IParameter> parameters;

    /**
     * Held only in memory; not written or read by the portable methods.
     */
    private IIdentifier owningTecId;
}
