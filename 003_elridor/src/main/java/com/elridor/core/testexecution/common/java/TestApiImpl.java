/*
 * Builds and holds the metadata model of one test API, either by reflecting over an annotated
 * implementation class or by reading it back through a portable serializer. The reflecting
 * constructor stores the class, derives an identifier from its canonical name and runs
 * analyseImpl. That method reads the TestApi annotation for descriptive settings and wraps
 * parameter group, clause and exception annotations in child model objects that get this instance
 * as parent. It also resolves the public no-arg constructor, the injectable fields and the
 * lifecycle methods, throwing TestApiSetupError on any misconfiguration. The resolved reflective
 * handles are exposed through getters for callers that instantiate and run the implementation, but
 * toPortable does not write them, so an instance rebuilt by fromPortable carries only descriptive
 * metadata and the setup and teardown flags. toPortable and fromPortable pair each value with the
 * same field number, name, placement and default.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestApiClause;
import com.elridor.core.model.api.api.ITestApiException;
import com.elridor.core.model.api.api.ITestApiParameter;
import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IParameterGroup;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.FormattedContentImpl;
import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.serialization.api.IPortable.FieldPlacement;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.ICapturesFailureArtifacts;
import com.elridor.core.testapi.ITestApiExecutionResult;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.DynamicTestApiParameterSetter;
import com.elridor.core.testapi.annotations.DynamicTestApiParametersGetter;
import com.elridor.core.testapi.annotations.GeneratedArgumentMap;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiClause;
import com.elridor.core.testapi.annotations.TestApiClauses;
import com.elridor.core.testapi.annotations.TestApiException;
import com.elridor.core.testapi.annotations.TestApiExceptionAnalyser;
import com.elridor.core.testapi.annotations.TestApiExceptions;
import com.elridor.core.testapi.annotations.TestApiExecutionResult;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;
import com.elridor.core.testapi.annotations.TestApiParameterGroups;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;
import com.elridor.core.testexecution.common.exceptions.TestApiSetupError;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Before;

/**
 * Metadata holder for one test API; the impl* fields are populated only by the reflecting
 * constructor, while the descriptive fields come either from annotations or from serialized data.
 */
public class TestApiImpl implements ITestApi {
    public static final String PORTABLE_TAG = "api";
    /**
     * Exact parameter signature a dynamic parameter setter must have; it is used to find a
     * conventionally named setDynamicParameter, to check the parameter count of an annotated
     * setter, and to check that setter's parameter types in order.
     */
    private static final Class<?>[] DYNAM_PARAM_SETTER_PARAM_TYPES = new Class<?>[]{ITestApiParameter.class, Object.class};
    /**
     * The analysed implementation class; set only by the reflecting constructor, so it is null on
     * instances filled by fromPortable.
     */
    private Class<?> implClass;
    private Constructor<?> implCtor;
    /**
     * The implTestLoggerField, implTestExecutionContextField, implTestApiExecutionResultField and
     * implGeneratedArgumentMapField handles are public fields of the implementation whose declared
     * type analyseImpl has checked exactly; each stays null if no field carries the matching
     * annotation.
     */
    private Field implTestLoggerField;
    private Field implTestExecutionContextField;
    private Field implTestApiExecutionResultField;
    private Field implGeneratedArgumentMapField;
    private Method implExecuteMethod;
    /**
     * The dynamic parameter getter and setter are only guaranteed non-null when the TestApi
     * annotation declares dynamic parameters; otherwise they hold only annotated methods, if any.
     */
    private Method implDynParamsGetterMethod;
    private Method implDynParamSetterMethod;
    private Method implExceptionAnalyserMethod;
    private Method implSetupMethod;
    private Method implTeardownMethod;
    private String name;
    private String title;
    private IFormattedContent summary;
    private IFormattedContent remarks;
    private String documentationUrl;
    private boolean hasDynamicParameters;
    private String iconBase;
    private boolean userSelectable;
    private boolean iterative;
    private String iterationTitle;
    private String apiCallTitleExpression;
    private String parameterGeneratorClassName;
    /**
     * hasSetupMethod and hasTeardownMethod are kept separately from implSetupMethod and
     * implTeardownMethod because these booleans are serialized while the Method handles are not.
     */
    private boolean hasSetupMethod;
    private boolean hasTeardownMethod;
    private boolean capturesFailureArtifacts;
    /**
     * Stored as null rather than empty when the annotation gives no creation command.
     */
    public String creationCommand;
    private boolean isDeprecated;
    private IIdentifier id;
    private List<String> testApiGroups;
    private List<IParameter> parameters;
    private List<IParameterGroup> parameterGroups;
    private List<ITestApiClause> testApiClauses;
    private List<ITestApiException> testApiExceptions;
    private List<String> aliases;
    /**
     * Assigned only by fromPortable; the reflecting path leaves it null.
     */
    private List<String> contextCommands;
    private TestApiReferenceImpl testApiReference;

    /**
     * Creates an empty instance with every reference null and every flag false, meant to be filled
     * by fromPortable.
     */
    public TestApiImpl() {
    }

    /**
     * The constructor declares no checked exceptions, so the TestApiSetupError that analyseImpl
     * may throw must be unchecked and propagates to the caller, leaving no usable instance. The
     * assert only guards when assertions are enabled.
     */
    public TestApiImpl(ClassLoader classLoader, Class<?> implClass) {
        assert implClass != null;

        this.implClass = implClass;
        this.id = BaseModelFactory.makeIdentifier(implClass.getCanonicalName());
        this.analyseImpl(classLoader);
    }

    public Class<?> getImplClass() {
        return this.implClass;
    }

    /**
     * Public no-arg constructor of the implementation, found by analyseImpl; null on deserialized
     * instances.
     */
    public Constructor getImplCtor() {
        return this.implCtor;
    }

    /**
     * Returns the executor resolved by analyseImpl, which preferred an annotated method over the
     * name-based fallback; null on deserialized instances.
     */
    public Method getImplExecuteMethod() {
        return this.implExecuteMethod;
    }

    public Field getImplTestApiExecutionResultField() {
        return this.implTestApiExecutionResultField;
    }

    public Field getImplTestLoggerField() {
        return this.implTestLoggerField;
    }

    public Field getImplTestExecutionContextField() {
        return this.implTestExecutionContextField;
    }

    public Field getImplGeneratedArgumentMapField() {
        return this.implGeneratedArgumentMapField;
    }

    public Method getImplExceptionAnalyserMethod() {
        return this.implExceptionAnalyserMethod;
    }

    /**
     * Set from a method carrying JUnit's Before annotation; when several public methods carry it,
     * the last one returned by getMethods wins.
     */
    public Method getImplSetupMethod() {
        return this.implSetupMethod;
    }

    /**
     * Set from a method carrying JUnit's After annotation, with the same last-one-wins rule as the
     * setup method.
     */
    public Method getImplTeardownMethod() {
        return this.implTeardownMethod;
    }

    public List<IParameter> getParameters() {
        return this.parameters;
    }

    /**
     * Creates the list on first use, so this works on an instance built by the empty constructor,
     * and registers this API as the parameter's parent.
     */
    public void addParameter(IParameter param) {
        if (this.parameters == null) {
            this.parameters = new ArrayList<>();
        }

        this.parameters.add(param);
        param.setParent(this);
    }

    /**
     * atIndex must lie between 0 and the current size, as ArrayList.add requires; on a list
     * created here that means only index 0 is accepted, and anything else throws
     * IndexOutOfBoundsException.
     */
    public void addParameter(int atIndex, IParameter param) {
        if (this.parameters == null) {
            this.parameters = new ArrayList<>();
        }

        this.parameters.add(atIndex, param);
        param.setParent(this);
    }


    /**
     * Removes only the first entry equal to the given parameter, as found by indexOf; a null list
     * or an absent parameter leaves everything unchanged.
     */
    public void removeParameter(IParameter parameter) {
        if (this.parameters == null) {
            return;
        }

        int atIndex = this.parameters.indexOf(parameter);
        if (atIndex < 0) {
            return;
        }

        this.parameters.remove(atIndex);
    }

    /**
     * Name lookup is delegated to CollectionSupport.findNamedEntry over the current parameter
     * list.
     */
    public IParameter getParameter(String paramName) {
        return CollectionSupport.findNamedEntry(this.parameters, paramName);
    }

    /**
     * The lookup key depends on the identifier's class: an IdentifierImpl contributes its getId
     * value, any other implementation its toString. For example, an IdentifierImpl whose id is
     * "timeout" is resolved by looking up the parameter named "timeout".
     */
    public IParameter getParameter(IIdentifier paramId) {
        assert paramId != null;

        String paramName;
        if (paramId instanceof IdentifierImpl) {
            paramName = ((IdentifierImpl) paramId).getId();
        } else {
            paramName = paramId.toString();
        }

        return this.getParameter(paramName);
    }

    /**
     * Keeps the given list instance itself and re-parents every entry to this API; fromPortable
     * goes through here so deserialized parameters point back at their owner. A null list simply
     * clears the parameters.
     */
    public void setParameters(List<IParameter> parameters) {
        this.parameters = parameters;
        if (this.parameters != null) {
            Iterator iterator = this.parameters.iterator();

            while (iterator.hasNext()) {
                IParameter parameter = (IParameter) iterator.next();
                parameter.setParent(this);
            }
        }

    }

    /**
     * The tree view children are the clause list itself, so setChildTreeItems also replaces what
     * getTestApiClauses and getTestApiClause see.
     */
    public List<ITestApiClause> getChildTreeItems() {
        return this.testApiClauses;
    }

    public void setChildTreeItems(List<ITestApiClause> items) {
        this.testApiClauses = items;
    }

    public List<ITestApiClause> getTestApiClauses() {
        return this.testApiClauses;
    }

    public ITestApiClause getTestApiClause(String clauseName) {
        return CollectionSupport.findNamedEntry(this.testApiClauses, clauseName);
    }

    public IIdentifier getId() {
        return this.id;
    }

    public void setId(IIdentifier id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The name cannot be changed after construction; it comes only from the annotation in
     * analyseImpl or from fromPortable.
     */
    public void setName(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public IFormattedContent getSummary() {
        return this.summary;
    }

    public void setSummary(IFormattedContent summary) {
        this.summary = summary;
    }

    public IFormattedContent getRemarks() {
        return this.remarks;
    }

    public void setRemarks(IFormattedContent remarks) {
        this.remarks = remarks;
    }

    public String getDocumentationUrlString() {
        return this.documentationUrl;
    }

    public void setDocumentationUrlString(String urlString) {
        this.documentationUrl = urlString;
    }

    public String getCreationCommand() {
        return this.creationCommand;
    }

    public List<IParameterGroup> getParameterGroups() {
        return this.parameterGroups;
    }

    /**
     * Linear scan that returns the first group whose name equals withName. For groups named
     * "Login" and "Advanced", asking for "Advanced" fails the loop test on "Login", then stops and
     * returns the second group. A null list or no match yields null.
     */
    public IParameterGroup getParameterGroup(String withName) {
        if (this.parameterGroups == null) {
            return null;
        }
        Iterator iterator = this.parameterGroups.iterator();

        IParameterGroup group;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            group = (IParameterGroup) iterator.next();
        } while (!group.getName().equals(withName));

        return group;
    }

    /**
     * Group lists are only built by analyseImpl or read by fromPortable; replacing them or adding
     * to them through these methods throws.
     */
    public void setParameterGroups(List<IParameterGroup> paramGroups) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void addParameterGroup(IParameterGroup paramGroup) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<String> getTestApiGroups() {
        return this.testApiGroups;
    }

    public void setTestApiGroups(List<String> groups) {
        this.testApiGroups = groups;
    }

    public String getIconBase() {
        return this.iconBase;
    }

    public boolean isUserSelectable() {
        return this.userSelectable;
    }

    public boolean isIterative() {
        return this.iterative;
    }

    public String getIterationTitle() {
        return this.iterationTitle;
    }

    public String getApiCallTitleExpression() {
        return this.apiCallTitleExpression;
    }

    public String getParameterGeneratorClassName() {
        return this.parameterGeneratorClassName;
    }

    public void setParameterGeneratorClassName(String className) {
        this.parameterGeneratorClassName = className;
    }

    public List<ITestApiException> getTestApiExceptions() {
        return this.testApiExceptions;
    }

    public boolean hasSetupMethod() {
        return this.hasSetupMethod;
    }

    public boolean hasTeardownMethod() {
        return this.hasTeardownMethod;
    }

    /**
     * Reads the annotations first, then the constructor, then fields, then methods, and finally
     * applies fallbacks for methods that were not annotated. Each check throws TestApiSetupError
     * at the first problem, so later members stay unset when an earlier check fails.
     */
    protected final void analyseImpl(ClassLoader classLoader) throws TestApiSetupError {
        TestApi testApiAnno = this.implClass.getAnnotation(TestApi.class);
        Deprecated testDepAnno = this.implClass.getAnnotation(Deprecated.class);
        if (testDepAnno != null) {
            this.isDeprecated = true;
        }

        // The class must carry @TestApi; with assertions disabled a missing annotation shows up as
        // a NullPointerException on the next statement instead.
        assert testApiAnno != null;

        this.name = StringSupport.firstNotNullOrEmpty(testApiAnno.apiName(), this.implClass.getSimpleName());
        // The title is derived from the already computed name, so the name must be assigned first.
        this.title = StringSupport.firstNotNullOrEmpty(testApiAnno.title(), this.name);
        // An empty summary or remarks string becomes null rather than an empty
        // FormattedContentImpl.
        this.summary = StringUtils.isEmpty(testApiAnno.summary()) ? null : new FormattedContentImpl(testApiAnno.summary());
        this.remarks = StringUtils.isEmpty(testApiAnno.remarks()) ? null : new FormattedContentImpl(testApiAnno.remarks());
        this.documentationUrl = StringSupport.nullIfEmpty(testApiAnno.documentationUrl());
        this.hasDynamicParameters = testApiAnno.hasDynamicParameters();
        this.iconBase = StringSupport.nullIfEmpty(testApiAnno.iconBase());
        this.userSelectable = testApiAnno.userSelectable();
        this.iterative = testApiAnno.iterative();
        // The iteration title is kept only for iterative APIs; a non-iterative API always has null
        // here, whatever the annotation says.
        this.iterationTitle = this.iterative ? testApiAnno.iterationTitle() : null;
        // Unlike documentationUrl and iconBase, these two values are stored exactly as given,
        // without turning an empty string into null.
        this.apiCallTitleExpression = testApiAnno.apiCallTitleExpression();
        this.parameterGeneratorClassName = testApiAnno.parameterGeneratorClassName();
        this.aliases = CollectionSupport.asList(testApiAnno.aliases(), false, true);
        this.creationCommand = StringSupport.nullIfEmpty(testApiAnno.creationCommand());
        // This flag comes from whether the class implements ICapturesFailureArtifacts, not from
        // any annotation attribute.
        this.capturesFailureArtifacts = ICapturesFailureArtifacts.class.isAssignableFrom(this.implClass);
        // Default groups are copied without duplicates, keeping first-seen order: {"ui", "db",
        // "ui"} becomes ["ui", "db"].
        this.testApiGroups = new ArrayList<>();
        String[] defaultApiGroups;
        int length = (defaultApiGroups = testApiAnno.defaultApiGroups()).length;

        String group;
        for (int i = 0; i < length; ++i) {
            group = defaultApiGroups[i];
            if (!this.testApiGroups.contains(group)) {
                this.testApiGroups.add(group);
            }
        }

        // The group, clause and exception lists are created even when their container annotation
        // is absent, so after analysis their getters return empty lists rather than null.
        this.parameterGroups = new ArrayList<>();
        TestApiParameterGroups parameterGroups = this.implClass.getAnnotation(TestApiParameterGroups.class);
        if (parameterGroups != null) {
            TestApiParameterGroup[] groups;
            length = (groups = parameterGroups.parameterGroups()).length;

            for (int i = 0; i < length; ++i) {
                TestApiParameterGroup parameterGroupAnnotation = groups[i];
                // Each child model is built with this API as owner, so getName and
                // getCanonicalName of this instance are already available to it.
                TestApiParameterGroupImpl parameterGroupMetadata = new TestApiParameterGroupImpl(this, parameterGroupAnnotation);
                this.parameterGroups.add(parameterGroupMetadata);
            }
        }

        this.testApiClauses = new ArrayList<>();
        TestApiClauses apiClauses = this.implClass.getAnnotation(TestApiClauses.class);
        if (apiClauses != null) {
            TestApiClause[] clauses;
            length = (clauses = apiClauses.clauses()).length;

            for (int i = 0; i < length; ++i) {
                TestApiClause apiClauseAnnotation = clauses[i];
                TestApiClauseImpl apiClauseImpl = new TestApiClauseImpl(this, apiClauseAnnotation);
                this.testApiClauses.add(apiClauseImpl);
            }
        }

        this.testApiExceptions = new ArrayList<>();
        TestApiExceptions apiExceptions = this.implClass.getAnnotation(TestApiExceptions.class);
        if (apiExceptions != null) {
            TestApiException[] exceptions;
            length = (exceptions = apiExceptions.exceptions()).length;

            for (int i = 0; i < length; ++i) {
                TestApiException apiExceptionAnno = exceptions[i];
                TestApiExceptionImpl apiExceptionImpl = new TestApiExceptionImpl(this, apiExceptionAnno);
                this.testApiExceptions.add(apiExceptionImpl);
            }
        }

        // getConstructor only finds public constructors, so a non-public no-arg constructor also
        // triggers this error.
        try {
            this.implCtor = this.implClass.getConstructor();
        } catch (NoSuchMethodException ex) {
            throw new TestApiSetupError(ex, this, "analyseImpl", "The Test API implementation does not have a public constructor that takes no arguments.  Test API Name: {1}, Class Name: {2}.", new Object[]{this.getName(), this.implClass.getCanonicalName()});
        }

        // getFields returns only public fields, including inherited ones, so annotations on
        // non-public fields are ignored. The checks below are independent, so one field can be
        // both a parameter and an injection target.
        this.parameters = new ArrayList<>();
        Field[] fields;
        length = (fields = this.implClass.getFields()).length;

        int i;
        for (i = 0; i < length; ++i) {
            Field testApiField = fields[i];
            TestApiParameter testApiParameter = testApiField.getAnnotation(TestApiParameter.class);
            if (testApiParameter != null) {
                TestApiParameterImpl testApiParameterMetadata;
                // A field becomes a compound parameter when isCompoundApiParameter finds a value
                // editor or annotated public sub-fields; otherwise it becomes a plain parameter.
                if (this.isCompoundApiParameter(classLoader, testApiField.getType(), testApiParameter)) {
                    testApiParameterMetadata = new TestApiCompoundParameterImpl(classLoader, this, testApiField, testApiParameter, testApiField.getAnnotations());
                } else {
                    testApiParameterMetadata = new TestApiParameterImpl(this, testApiField, testApiParameter, testApiField.getAnnotations());
                }

                this.parameters.add(testApiParameterMetadata);
            }

            if (testApiField.isAnnotationPresent(TestLogger.class)) {
                // Types are compared with equals, so subtypes are rejected as well. If several
                // fields carry the same marker, the last one in getFields order is kept.
                if (!testApiField.getType().equals(Logger.class)) {
                    throw new TestApiSetupError(this, "analyseImpl", "The Test API's TestLogger field must be of type java.util.logging.Logger.  Test API Name: {1}, Class Name: {2}, Actual Type: {3}.", new Object[]{this.getName(), this.implClass.getCanonicalName(), testApiField.getType().getCanonicalName()});
                }

                this.implTestLoggerField = testApiField;
            }

            if (testApiField.isAnnotationPresent(TestExecutionContext.class)) {
                if (!testApiField.getType().equals(ITestExecutionContext.class)) {
                    throw new TestApiSetupError(this, "analyseImpl", "The Test API's TestExecutionContext field must be of type ITestExecutionContext.  Test API Name: {1}, Class Name: {2}, Actual Type: {3}.", new Object[]{this.getName(), this.implClass.getCanonicalName(), testApiField.getType().getCanonicalName()});
                }

                this.implTestExecutionContextField = testApiField;
            }

            if (testApiField.isAnnotationPresent(TestApiExecutionResult.class)) {
                if (!testApiField.getType().equals(ITestApiExecutionResult.class)) {
                    throw new TestApiSetupError(this, "analyseImpl", "The Test API's TestApiExecutionResult field must be of type ITestApiExecutionResult.  Test API Name: {1}, Class Name: {2}, Actual Type: {3}.", new Object[]{this.getName(), this.implClass.getCanonicalName(), testApiField.getType().getCanonicalName()});
                }

                this.implTestApiExecutionResultField = testApiField;
            }

            if (testApiField.isAnnotationPresent(GeneratedArgumentMap.class)) {
                // Only a field declared exactly as Map is accepted; a field declared as HashMap or
                // another Map implementation fails this check.
                if (!testApiField.getType().equals(Map.class)) {
                    throw new TestApiSetupError(this, "analyseImpl", "The Test API's GeneratedArgumentMap field must be of type Map.  Test API Name: {1}, Class Name: {2}, Actual Type: {3}.", new Object[]{this.getName(), this.implClass.getCanonicalName(), testApiField.getType().getCanonicalName()});
                }

                this.implGeneratedArgumentMapField = testApiField;
            }
        }

        // These locals collect name-based fallback candidates and are only used if no annotated
        // method of the same role is found.
        Method executeMethod = null;
        Method getDynamicParametersMethod = null;
        Method setDynamicParameterMethod = null;
        Method[] methods;
        // getMethods returns public methods, including inherited ones, so annotated non-public
        // methods are never seen.
        length = (methods = this.implClass.getMethods()).length;

        for (i = 0; i < length; ++i) {
            Method testApiMethod = methods[i];
            // Any return type is accepted for a conventional execute method, as long as it takes
            // no parameters.
            if (testApiMethod.getName().equals("execute") && CollectionSupport.isNullOrEmpty(testApiMethod.getParameterTypes())) {
                executeMethod = testApiMethod;
            }

            if (testApiMethod.getName().equals("getDynamicParameters") && CollectionSupport.isNullOrEmpty(testApiMethod.getParameterTypes()) && List.class.isAssignableFrom(testApiMethod.getReturnType())) {
                getDynamicParametersMethod = testApiMethod;
            }

            // The conventional setter must match the parameter types exactly and in order:
            // ITestApiParameter, then Object.
            if (testApiMethod.getName().equals("setDynamicParameter") && CollectionSupport.equals(testApiMethod.getParameterTypes(), DYNAM_PARAM_SETTER_PARAM_TYPES)) {
                setDynamicParameterMethod = testApiMethod;
            }

            // An annotated executor may have any name, but it must take no parameters.
            TestApiExecutor testApiExecutor = testApiMethod.getAnnotation(TestApiExecutor.class);
            if (testApiExecutor != null) {
                if (!CollectionSupport.isNullOrEmpty(testApiMethod.getParameterTypes())) {
                    throw new TestApiSetupError(this, "analyseImpl", "The Test API's TestApiExecutor method must not take any parameters.  Test API Name: {1}, Class Name: {2}, Method Name: {3}, Parameter Count: {4}.", new Object[]{this.getName(), this.implClass.getCanonicalName(), testApiMethod.getName(), testApiMethod.getParameterTypes().length});
                }

                this.implExecuteMethod = testApiMethod;
            }

            DynamicTestApiParametersGetter dynamicTestApiParametersGetter = testApiMethod.getAnnotation(DynamicTestApiParametersGetter.class);
            if (dynamicTestApiParametersGetter != null) {
                if (!CollectionSupport.isNullOrEmpty(testApiMethod.getParameterTypes())) {
                    throw new TestApiSetupError(this, "analyseImpl", "The Test API's dynamicTestApiParametersGetter method must not take any parameters.  Test API Name: {1}, Class Name: {2}, Method Name: {3}, Parameter Count: {4}.", new Object[]{this.getName(), this.implClass.getCanonicalName(), testApiMethod.getName(), testApiMethod.getParameterTypes().length});
                }

                // Only the raw return type is checked, so any List-assignable return type passes;
                // the element type is not verified.
                if (!List.class.isAssignableFrom(testApiMethod.getReturnType())) {
                    throw new TestApiSetupError(this, "analyseImpl", "The Test API's dynamicTestApiParametersGetter method must return List<ITestApiParameter>.  Test API Name: {1}, Class Name: {2}, Method Name: {3}, Return Type: {4}.", new Object[]{this.getName(), this.implClass.getCanonicalName(), testApiMethod.getName(), testApiMethod.getReturnType().getCanonicalName()});
                }

                this.implDynParamsGetterMethod = testApiMethod;
            }

            DynamicTestApiParameterSetter dynamicTestApiParameterSetter = testApiMethod.getAnnotation(DynamicTestApiParameterSetter.class);
            if (dynamicTestApiParameterSetter != null) {
                // The count is checked before the types so the error can report the actual
                // parameter count; a setter with the right count but other types fails the next
                // check instead.
                if (testApiMethod.getParameterTypes().length != DYNAM_PARAM_SETTER_PARAM_TYPES.length) {
                    throw new TestApiSetupError(this, "analyseImpl", "The Test API's dynamicTestApiParameterSetter method must take exactly two parameters.  Test API Name: {1}, Class Name: {2}, Method Name: {3}, Parameter Count: {4}.", new Object[]{this.getName(), this.implClass.getCanonicalName(), testApiMethod.getName(), testApiMethod.getParameterTypes().length});
                }

                if (!CollectionSupport.equals(testApiMethod.getParameterTypes(), DYNAM_PARAM_SETTER_PARAM_TYPES)) {
                    Method getCanonicalNameMethod;
                    try {
                        // Class.getCanonicalName is looked up reflectively and handed to
                        // CollectionSupport.toString to render each parameter type in the error
                        // text; if the lookup fails, null is passed instead.
                        getCanonicalNameMethod = Class.class.getMethod("getCanonicalName");
                    } catch (Exception ex) {
                        getCanonicalNameMethod = null;
                    }

                    throw new TestApiSetupError(this, "analyseImpl", "The Test API's dynamicTestApiParameterSetter method must take ITestApiParameter and Object as parameters.  Test API Name: {1}, Class Name: {2}, Method Name: {3}, Parameter Types: [{4}].", new Object[]{this.getName(), this.implClass.getCanonicalName(), testApiMethod.getName(), CollectionSupport.toString(testApiMethod.getParameterTypes(), ", ", getCanonicalNameMethod)});
                }

                this.implDynParamSetterMethod = testApiMethod;
            }

            TestApiExceptionAnalyser testApiExceptionAnalyser = testApiMethod.getAnnotation(TestApiExceptionAnalyser.class);
            if (testApiExceptionAnalyser != null) {
                // The analyser must return String and take exactly one Throwable parameter; the
                // return type is checked first.
                if (!String.class.equals(testApiMethod.getReturnType())) {
                    throw new TestApiSetupError(this, "analyseImpl", "The Test API's testApiExceptionAnalyser method must return a String.  Test API Name: {1}, Class Name: {2}, Method Name: {3}, Parameter Count: {4}.", new Object[]{this.getName(), this.implClass.getCanonicalName(), testApiMethod.getName(), testApiMethod.getParameterTypes().length});
                }

                if (!CollectionSupport.equals(testApiMethod.getParameterTypes(), new Class[]{Throwable.class})) {
                    Method getCanonicalNameMethod;
                    try {
                        getCanonicalNameMethod = Class.class.getMethod("getCanonicalName");
                    } catch (Exception ex) {
                        getCanonicalNameMethod = null;
                    }

                    throw new TestApiSetupError(this, "analyseImpl", "The Test API's testApiExceptionAnalyser method must take a Throwablee as parameter.  Test API Name: {1}, Class Name: {2}, Method Name: {3}, Parameter Types: [{4}].", new Object[]{this.getName(), this.implClass.getCanonicalName(), testApiMethod.getName(), CollectionSupport.toString(testApiMethod.getParameterTypes(), ", ", getCanonicalNameMethod)});
                }

                this.implExceptionAnalyserMethod = testApiMethod;
            }

            // JUnit's Before and After annotations are reused to mark setup and teardown methods.
            // Each flag is set together with its method so the information survives serialization.
            Before before = testApiMethod.getAnnotation(Before.class);
            if (before != null) {
                if (!CollectionSupport.isNullOrEmpty(testApiMethod.getParameterTypes())) {
                    throw new TestApiSetupError(this, "analyseImpl", "The Test API's Before method must not take any parameters.  Test API Name: {1}, Class Name: {2}, Method Name: {3}, Parameter Count: {4}.", new Object[]{this.getName(), this.implClass.getCanonicalName(), testApiMethod.getName(), testApiMethod.getParameterTypes().length});
                }

                this.implSetupMethod = testApiMethod;
                this.hasSetupMethod = true;
            }

            After after = testApiMethod.getAnnotation(After.class);
            if (after != null) {
                if (!CollectionSupport.isNullOrEmpty(testApiMethod.getParameterTypes())) {
                    throw new TestApiSetupError(this, "analyseImpl", "The Test API's After method must not take any parameters.  Test API Name: {1}, Class Name: {2}, Method Name: {3}, Parameter Count: {4}.", new Object[]{this.getName(), this.implClass.getCanonicalName(), testApiMethod.getName(), testApiMethod.getParameterTypes().length});
                }

                this.implTeardownMethod = testApiMethod;
                this.hasTeardownMethod = true;
            }
        }

        // Annotated methods take precedence; conventionally named ones are the fallback.
        if (this.implExecuteMethod == null) {
            // Without an annotated executor, a public no-arg execute method is required, and its
            // absence is fatal.
            if (executeMethod == null) {
                throw new TestApiSetupError(this, "analyseImpl", "The Test API does not have a execute method - either define 'public void execute()' or use the @TestApiExecutor annotation.  Test API Name: {1}, Class Name: {2}.", new Object[]{this.getName(), this.implClass.getCanonicalName()});
            }

            this.implExecuteMethod = executeMethod;
        }

        // Dynamic parameter methods are required only when the annotation declares dynamic
        // parameters. Then each role prefers the annotated method, falls back to the
        // conventionally named one, and fails if neither exists. Getter and setter are resolved
        // independently.
        if (testApiAnno.hasDynamicParameters()) {
            if (this.implDynParamsGetterMethod == null) {
                this.implDynParamsGetterMethod = getDynamicParametersMethod;
            }

            if (this.implDynParamsGetterMethod == null) {
                throw new TestApiSetupError(this, "analyseImpl", "The Test API is marked as having Dynamic Parameters, but no public getDynamicParameters() or @DynamicTestApiParametersGetter method was found.  Test API Name: {1}, Class Name: {2}.", new Object[]{this.getName(), this.implClass.getCanonicalName()});
            }

            if (this.implDynParamSetterMethod == null) {
                this.implDynParamSetterMethod = setDynamicParameterMethod;
            }

            if (this.implDynParamSetterMethod == null) {
                throw new TestApiSetupError(this, "analyseImpl", "The Test API is marked as having Dynamic Parameters, but no public setDynamicParameter() or @DynamicTestApiParameterSetter method was found.  Test API Name: {1}, Class Name: {2}.", new Object[]{this.getName(), this.implClass.getCanonicalName()});
            }
        }

    }

    /**
     * Decides whether a parameter field contains nested parameters: primitives never do; a
     * non-empty valueEditor forces the compound form; otherwise the inspected type is
     * containedType when it is set to anything but Void, else the field's own type. The result is
     * true as soon as one public field of that type carries TestApiParameter. For example, a List
     * field with containedType Address whose public street field is annotated counts as compound.
     */
    private boolean isCompoundApiParameter(ClassLoader classLoader, Class<?> fieldType, TestApiParameter testApiParameterAnno) {
        if (fieldType == null || fieldType.isPrimitive()) {
            return false;
        } else if (!StringUtils.isEmpty(testApiParameterAnno.valueEditor())) {
            return true;
        } else {
            if (!Void.class.equals(testApiParameterAnno.containedType())) {
                fieldType = testApiParameterAnno.containedType();
            }

            Field[] fields;
            int length = (fields = fieldType.getFields()).length;

            Field subField;
            for (int i = 0; i < length; ++i) {
                subField = fields[i];
                if (subField.isAnnotationPresent(TestApiParameter.class)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Restores the state written by toPortable using the same field numbers, names and defaults;
     * absent values fall back to them, for example userSelectable to true and titleExpression to
     * "{api.title}: => {resultName}". Parameters go through setParameters so they are re-parented,
     * while the other lists are assigned as read. No reflective handles are restored, so
     * getImplClass and the impl getters return null afterwards. Returns this instance.
     */
    public Object fromPortable(IPortableSerializer serializer) {
        this.id = (IIdentifier) serializer.getPortable(1, "id", "id", FieldPlacement.AsAttribute, null);
        this.name = serializer.getString(2, "name", FieldPlacement.AsAttribute, null);
        this.iconBase = serializer.getString(3, "iconBase", FieldPlacement.AsAttribute, null);
        this.title = serializer.getString(4, "title", FieldPlacement.AsElement, null);
        this.summary = (IFormattedContent) serializer.getPortable(5, "summary", "content", FieldPlacement.AsElement, null);
        this.remarks = (IFormattedContent) serializer.getPortable(6, "remarks", "content", FieldPlacement.AsElement, null);
        this.documentationUrl = serializer.getString(7, "docUrl", FieldPlacement.AsElement, null);
        this.hasDynamicParameters = serializer.getBoolean(8, "hasDynParams", FieldPlacement.AsAttribute, Boolean.FALSE);
        this.userSelectable = serializer.getBoolean(9, "userSelectable", FieldPlacement.AsAttribute, Boolean.TRUE);
        this.apiCallTitleExpression = serializer.getString(10, "titleExpression", FieldPlacement.AsAttribute, "{api.title}: => {resultName}");
        this.parameterGeneratorClassName = serializer.getString(11, "parameterGeneratorClass", FieldPlacement.AsAttribute, null);
        this.hasSetupMethod = serializer.getBoolean(12, "setupMethod", FieldPlacement.AsAttribute, Boolean.FALSE);
        this.hasTeardownMethod = serializer.getBoolean(13, "teardownMethod", FieldPlacement.AsAttribute, Boolean.FALSE);
        this.creationCommand = serializer.getString(14, "creationCommand", FieldPlacement.AsAttribute, null);
        this.iterative = serializer.getBoolean(15, "iterative", FieldPlacement.AsAttribute, Boolean.FALSE);
        this.iterationTitle = serializer.getString(16, "iterationTitle", FieldPlacement.AsAttribute, null);
        this.capturesFailureArtifacts = serializer.getBoolean(17, "capturesFailureArtifacts", FieldPlacement.AsAttribute, Boolean.FALSE);
        this.isDeprecated = serializer.getBoolean(18, "isDeprecated", FieldPlacement.AsAttribute, Boolean.FALSE);
        this.setParameters(serializer.getList(21, "params", FieldPlacement.AsElement, null));
        this.testApiGroups = serializer.getList(22, "groups", FieldPlacement.AsElement, null);
        this.parameterGroups = serializer.getList(23, "paramGroups", FieldPlacement.AsElement, null);
        this.testApiClauses = serializer.getList(24, "clauses", FieldPlacement.AsElement, null);
        this.testApiExceptions = serializer.getList(25, "exceptions", FieldPlacement.AsElement, null);
        this.aliases = serializer.getList(26, "aliases", FieldPlacement.AsElement, null);
        this.contextCommands = serializer.getList(27, "contextCommands", FieldPlacement.AsElement, null);
        return this;
    }

    /**
     * Writes each value with the same number, name, placement and default that fromPortable reads
     * with, so changing one side requires the same change on the other. Booleans are boxed to
     * match their Boolean defaults.
     */
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.id, 1, "id", FieldPlacement.AsAttribute, null);
        serializer.put(this.name, 2, "name", FieldPlacement.AsAttribute, null);
        serializer.put(this.iconBase, 3, "iconBase", FieldPlacement.AsAttribute, null);
        serializer.put(this.title, 4, "title", FieldPlacement.AsElement, null);
        serializer.put(this.summary, 5, "summary", FieldPlacement.AsElement, null);
        serializer.put(this.remarks, 6, "remarks", FieldPlacement.AsElement, null);
        serializer.put(this.documentationUrl, 7, "docUrl", FieldPlacement.AsElement, null);
        serializer.put(Boolean.valueOf(this.hasDynamicParameters), 8, "hasDynParams", FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(Boolean.valueOf(this.userSelectable), 9, "userSelectable", FieldPlacement.AsAttribute, Boolean.TRUE);
        serializer.put(this.apiCallTitleExpression, 10, "titleExpression", FieldPlacement.AsAttribute, "{api.title}: => {resultName}");
        serializer.put(this.parameterGeneratorClassName, 11, "parameterGeneratorClass", FieldPlacement.AsAttribute, null);
        serializer.put(Boolean.valueOf(this.hasSetupMethod), 12, "setupMethod", FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(Boolean.valueOf(this.hasTeardownMethod), 13, "teardownMethod", FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(this.creationCommand, 14, "creationCommand", FieldPlacement.AsAttribute, null);
        serializer.put(Boolean.valueOf(this.iterative), 15, "iterative", FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(this.iterationTitle, 16, "iterationTitle", FieldPlacement.AsAttribute, null);
        serializer.put(Boolean.valueOf(this.capturesFailureArtifacts), 17, "capturesFailureArtifacts", FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(Boolean.valueOf(this.isDeprecated), 18, "isDeprecated", FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(this.parameters, 21, "params", FieldPlacement.AsElement, null);
        serializer.put(this.testApiGroups, 22, "groups", FieldPlacement.AsElement, null);
        serializer.put(this.parameterGroups, 23, "paramGroups", FieldPlacement.AsElement, null);
        serializer.put(this.testApiClauses, 24, "clauses", FieldPlacement.AsElement, null);
        serializer.put(this.testApiExceptions, 25, "exceptions", FieldPlacement.AsElement, null);
        serializer.put(this.aliases, 26, "aliases", FieldPlacement.AsElement, null);
        serializer.put(this.contextCommands, 27, "contextCommands", FieldPlacement.AsElement, null);
    }

    /**
     * Aliases are built in analyseImpl from the annotation through CollectionSupport.asList, or
     * read from serialized data.
     */
    public List<String> getAliases() {
        return this.aliases;
    }

    /**
     * Null unless the instance was filled by fromPortable with context commands present.
     */
    public List<String> getContextCommands() {
        return this.contextCommands;
    }

    /**
     * Reflects whether the implementation class implements ICapturesFailureArtifacts, or the
     * serialized value, which defaults to false.
     */
    public boolean capturesFailureArtifacts() {
        return this.capturesFailureArtifacts;
    }

    /**
     * True when the implementation class carries Deprecated, or when the serialized isDeprecated
     * flag is set.
     */
    public boolean isDeprecated() {
        return this.isDeprecated;
    }
}
