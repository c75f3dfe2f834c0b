/*
 * Describes a page wait class, built either by reflecting over an implementation class that
 * carries the PageWait annotation or by reading back a serialized form. The reflective constructor
 * records the class and an id taken from its canonical name. It then runs analyseImpl, which reads
 * the annotation's title, summary and four wait flags, and finds the public no-argument
 * constructor. analyseImpl also collects annotated public fields as parameters, picks up the
 * logger and execution-context injection fields, and selects an execute method. fromPortable and
 * toPortable move only the descriptive fields, flags and parameters, so the reflective handles
 * exist only after analyseImpl.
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

import org.apache.commons.lang3.StringUtils;

/**
 * The model implementation for a page wait class, built from its annotated implementation class
 */
public class PageWaitClassImpl implements IPageWaitClass {
    public static final String PORTABLE_TAG ="pageWaitClass";

    /** Name of an object representing a class that is to be used during execution to wait before a Page Object action */
    private String name;
    /** The title of the class */
    private String title;
    /** A summary description of what the page wait class does */
    private IFormattedContent summary;
    /** The remarks for the class */
    private IFormattedContent remarks;
    /** When class was last modified */
    private long lastModifiedUtc;

    /** Should an initial interaction wait be carried out */
    private boolean interactionBeforeWait;
    /** Should an interaction wait be carried out at the end of an interaction */
    private boolean interactionAfterWait;
    /** Should a screen navigation wait be carried out at the end of an interaction */
    private boolean screenNavigationWait;
    /** Should a table load wait be carried out at the end of an interaction */
    private boolean tableLoadWait;

    // Calculated items ...
    /** The Id for the class */
    private IIdentifier id;
    /**
     * The reflective handles below are filled only by analyseImpl and are not written by
     * toPortable, so an instance rebuilt by fromPortable holds null in each.
     */
    private Class<?> implClass;
    private Constructor<?> implCtor;
    private Field implTestLoggerField;
    private Field implTestExecutionContextField;
    private Method implExecuteMethod;
    /**
     * analyseImpl, setParameters and both addParameter forms make this object the parent of each
     * entry; analyseImpl does so through the parameter constructors.
     */
    private List<IParameter> parameters;
    /** The id of the Owning Test Environment Connection */
    private IIdentifier owningTecId;

    /**
     * Empty constructor for rebuilding through fromPortable; every field keeps its default,
     * including a null parameter list.
     */
    public PageWaitClassImpl() {
    }

    /**
     * The id comes from the canonical class name, so for a nested class it uses dots, e.g.
     * a.b.Outer.Inner. A TestApiSetupError from analyseImpl escapes this constructor.
     */
    public PageWaitClassImpl(ClassLoader classLoader, Class<?> implClass, long lastModifiedUtc) {
        // Checked only when assertions are enabled; otherwise a null class fails with
        // NullPointerException at getCanonicalName.
        assert(implClass != null);

        this.implClass = implClass;
        this.id = BaseModelFactory.makeIdentifier(implClass.getCanonicalName());
        this.lastModifiedUtc = lastModifiedUtc;

        // Must run after implClass is set, since analyseImpl reads every detail from it.
        analyseImpl(classLoader);
    }

    @Override
    public long getLastModifiedUtc() {
        return lastModifiedUtc;
    }

    @Override
    public void setLastModifiedUtc(long lastModifiedUtc) {
        this.lastModifiedUtc = lastModifiedUtc;
    }

    @Override
    public boolean isInteractionBeforeWait() {
        return interactionBeforeWait;
    }

    @Override
    public boolean isInteractionAfterWait() {
        return interactionAfterWait;
    }

    @Override
    public boolean isScreenNavigationWait() {
        return screenNavigationWait;
    }

    @Override
    public boolean isTableLoadWait() {
        return tableLoadWait;
    }

    /**
     * These getters return the handles found by analyseImpl; each is null on an instance built by
     * fromPortable.
     */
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

    @Override
    public void addParameter(IParameter param) {
        // The list is created lazily, so adding works on an instance whose list was never set or
        // was set to null.
        if (parameters == null) parameters = new ArrayList<>();
        parameters.add(param);
        param.setParent(this);
    }

    @Override
    public void addParameter(int atIndex, IParameter param) {
        if (parameters == null) parameters = new ArrayList<>();
        // atIndex must lie between 0 and the current size, else ArrayList throws
        // IndexOutOfBoundsException.
        parameters.add(atIndex, param);
        param.setParent(this);
    }

    @Override
    public void removeParameter(IParameter parameter) {
        // Removes the first entry equal to the parameter, found by indexOf; a null list or an
        // absent parameter is ignored, and the removed parameter's parent link is left as it was.
        if (parameters == null) return;
        int atIndex = parameters.indexOf(parameter);
        if (atIndex < 0) return;
        parameters.remove(atIndex);
    }

    @Override
    public IParameter getParameter(String paramName) {
        // Name lookup is delegated to CollectionSupport.findNamedEntry over the current list.
        return CollectionSupport.findNamedEntry(parameters, paramName);
    }

    @Override
    public IParameter getParameter(IIdentifier paramId) {
        assert(paramId != null);

        String paramName;
        // IdentifierImpl instances are matched by their raw id string, any other identifier by its
        // toString, and the result goes to the name lookup.
        if (paramId instanceof IdentifierImpl) {
            // handle alternate id types
            paramName = ((IdentifierImpl)paramId).getId();
        } else {
            paramName  = paramId.toString();
        }

        return getParameter(paramName);
    }

    @Override
    public void setParameters(List<IParameter> parameters) {
        // The given list is kept as is, not copied, so later changes by the caller show here; each
        // entry is re-parented to this object, and null clears the parameters.
        this.parameters = parameters;
        if (this.parameters != null) {
            for(IParameter parameter : this.parameters) {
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

    /**
     * Name of an object representing a class that is to be used during execution to wait before a Page Object action
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        // Name changes are refused; name is set only from the class's simple name in analyseImpl
        // or by fromPortable.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The title of the class
     * @return the title
     */
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title of the class
     * @param title the title
     */
    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A summary description of what the page wait class does
     * @return the summary
     */
    @Override
    public IFormattedContent getSummary() {
        return summary;
    }

    /**
     * Sets the summary description of what the page wait class does
     * @param summary the summary
     */
    @Override
    public void setSummary(IFormattedContent summary) {
        this.summary = summary;
    }

    /**
     * The remarks for the class
     * @return the remarks
     */
    @Override
    public IFormattedContent getRemarks() {
        return remarks;
    }

    /**
     * Sets the remarks for the class
     * @param remarks the remarks
     */
    @Override
    public void setRemarks(IFormattedContent remarks) {
        this.remarks = remarks;
    }

    @Override
    public String getDocumentationUrlString() {
        // No documentation link is kept; the setter below discards its argument.
        return null;
    }

    @Override
    public void setDocumentationUrlString(String urlString) {
        // not used
    }

    /**
     * The id of the Owning Test Environment Connection
     */
    @Override
    public IIdentifier getOwningTecId() {
        return owningTecId;
    }

    /**
     * Sets the id of the Owning Test Environment Connection
     */
    @Override
    public void setOwningTecId(IIdentifier owningTecId) {
        this.owningTecId = owningTecId;
    }

    /**
     * Fills the model from the PageWait annotation and the public members of implClass, so
     * implClass must already be set. The annotation is asserted present; with assertions off, a
     * missing annotation ends in NullPointerException at the first read.
     */
    protected final void analyseImpl(ClassLoader classLoader) 
            throws TestApiSetupError {
        PageWait pageWaitAnno = implClass.getAnnotation(PageWait.class);
        assert(pageWaitAnno != null);

        // name is set before any check below because each error message reads it through
        // getName().
        name = implClass.getSimpleName();
        // An empty title falls back to the simple name, e.g. a class AjaxWait with no title gets
        // the title AjaxWait.
        title = StringSupport.firstNotNullOrEmpty(pageWaitAnno.title(), name);
        // An empty summary is stored as null rather than as empty content.
        summary = StringUtils.isEmpty(pageWaitAnno.summary()) ? null : new FormattedContentImpl(pageWaitAnno.summary());

        interactionBeforeWait = pageWaitAnno.interactionBeforeWait();
        interactionAfterWait = pageWaitAnno.interactionAfterWait();
        screenNavigationWait = pageWaitAnno.screenNavigationWait();
        tableLoadWait = pageWaitAnno.tableLoadWait();
        
        try {
            // getConstructor finds only a public constructor with no parameters; without one,
            // TestApiSetupError wraps the NoSuchMethodException.
            implCtor = implClass.getConstructor();
        } catch (NoSuchMethodException ex) {
            throw new TestApiSetupError(ex, this, "analyseImpl", 
            "The Test API implementation does not have a public constructor that takes no arguments.  Test API Name: {1}, Class Name: {2}.", 
            getName(), implClass.getCanonicalName());
        }

        // Any earlier parameter list is replaced. getFields returns public fields only, inherited
        // ones included, so an annotated private field is not seen; one field can carry several of
        // the annotations checked below and is handled for each.
        parameters = new ArrayList<>();
        for (Field testApiField: implClass.getFields()) {
            TestApiParameter testApiParameter = testApiField.getAnnotation(TestApiParameter.class);
            if (testApiParameter != null) {
                TestApiParameterImpl testApiParameterMetadata;
                // A field becomes a compound parameter, built with the class loader, when
                // isCompoundApiParameter accepts it; other fields become plain parameters.
                if (isCompoundApiParameter(classLoader, testApiField.getType(), testApiParameter)) {
                    testApiParameterMetadata = new TestApiCompoundParameterImpl(classLoader, this, testApiField, testApiParameter, testApiField.getAnnotations());
                } else {
                    testApiParameterMetadata = new TestApiParameterImpl(this, testApiField, testApiParameter, testApiField.getAnnotations());
                }
                parameters.add(testApiParameterMetadata);
            }

            // The logger field must be exactly java.util.logging.Logger, so a subclass or other
            // type raises TestApiSetupError; if several fields qualify, the last one in getFields
            // order is kept.
            if (testApiField.isAnnotationPresent(TestLogger.class)) {
                if (!testApiField.getType().equals(Logger.class)) {
                    throw new TestApiSetupError(this, "analyseImpl", 
                    "The Test API's TestLogger field must be of type java.util.logging.Logger.  Test API Name: {1}, Class Name: {2}, Actual Type: {3}.", 
                    getName(), implClass.getCanonicalName(), testApiField.getType().getCanonicalName());
                }
                implTestLoggerField = testApiField;
            }

            // The same exact-type rule holds for the execution context field, which must be
            // declared as ITestExecutionContext itself.
            if (testApiField.isAnnotationPresent(TestExecutionContext.class)) {
                if (!testApiField.getType().equals(ITestExecutionContext.class)) {
                    throw new TestApiSetupError(this, "analyseImpl", 
                    "The Test API's TestExecutionContext field must be of type ITestExecutionContext.  Test API Name: {1}, Class Name: {2}, Actual Type: {3}.", 
                    getName(), implClass.getCanonicalName(), testApiField.getType().getCanonicalName());
                }
                implTestExecutionContextField = testApiField;
            }
        }

        Method executeMethod = null;
        // Public methods, inherited ones included, are matched by name only, with parameters and
        // return type unchecked; when several are named execute, the one seen last in getMethods
        // order wins.
        for (Method testApiMethod : implClass.getMethods()) {
            if (testApiMethod.getName().equals("execute")) {
                executeMethod = testApiMethod;
            }
        }

        if (implExecuteMethod == null) {
            // With no public method named execute, setup fails with TestApiSetupError.
            if (executeMethod == null) {
                throw new TestApiSetupError(this, "analyseImpl", 
                "The Test API does not have a execute method - either define 'public void execute()' or use the @TestApiExecutor annotation.  Test API Name: {1}, Class Name: {2}.", 
                getName(), implClass.getCanonicalName());
            }
            implExecuteMethod = executeMethod;
        }
    }

    /**
     * Primitive types are never compound, and a non-empty valueEditor always makes a field
     * compound. Otherwise the type checked is the annotation's containedType, or the field type
     * when containedType is Void.class. It is compound if that type has any public field annotated
     * with TestApiParameter. Example: a List field with containedType Address, where Address has
     * an annotated public field street, is compound.
     */
    private boolean isCompoundApiParameter(ClassLoader classLoader, Class<?> fieldType, TestApiParameter testApiParameterAnno) {
        if (fieldType == null || (fieldType.isPrimitive())) return false;
        if(!StringUtils.isEmpty(testApiParameterAnno.valueEditor())) {
            return true;
        }

        // a containedType of Void.class means unspecified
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

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Each value is read with the same index, name and placement that toPortable writes, so
        // changing either side alone stops stored data from mapping back.
        id = (IIdentifier)serializer.getPortable(1, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
        name = serializer.getString(2, "name", IPortable.FieldPlacement.AsAttribute, null);
        title = serializer.getString(3, "title", IPortable.FieldPlacement.AsElement, null);
        summary = (IFormattedContent)serializer.getPortable(4, "summary", "content", IPortable.FieldPlacement.AsElement, null);
        remarks = (IFormattedContent)serializer.getPortable(5, "remarks", "content", IPortable.FieldPlacement.AsElement, null);

        // Each wait flag is read with Boolean.TRUE as its final argument, the same value passed
        // when writing.
        interactionBeforeWait = serializer.getBoolean(10, "interactionBeforeWait", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
        interactionAfterWait = serializer.getBoolean(11, "interactionAfterWait", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
        screenNavigationWait = serializer.getBoolean(12, "screenNavigationWait", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
        tableLoadWait = serializer.getBoolean(13, "tableLoadWait", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);

        // Going through setParameters gives every parameter read back this object as its parent.
        setParameters(serializer.getList(21, "params", IPortable.FieldPlacement.AsElement, null));
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        // Writes indices 1 to 5, 10 to 13 and 21 in the order fromPortable reads them;
        // lastModifiedUtc, owningTecId and the reflective handles are not written, so a round trip
        // does not carry them.
        serializer.put(this.id, 1, "id", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.name, 2, "name", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.title, 3, "title", IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.summary, 4, "summary", IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.remarks, 5, "remarks", IPortable.FieldPlacement.AsElement, null);

        // Flags are boxed to Boolean so the serializer receives objects, each with Boolean.TRUE as
        // the trailing value also used when reading.
        serializer.put(Boolean.valueOf(this.interactionBeforeWait), 10, "interactionBeforeWait", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
        serializer.put(Boolean.valueOf(this.interactionAfterWait), 11, "interactionAfterWait", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
        serializer.put(Boolean.valueOf(this.screenNavigationWait), 12, "screenNavigationWait", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
        serializer.put(Boolean.valueOf(this.tableLoadWait), 13, "tableLoadWait", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);

        serializer.put(this.parameters, 21, "params", IPortable.FieldPlacement.AsElement, null);
    }
}
