/*
 * Builds a model entry for a test page object by reflecting over an annotated implementation
 * class, and can also be filled from or written to a portable serializer. The reflective
 * constructor derives the id from the canonical class name and then runs analyseImpl. analyseImpl
 * reads class-level annotations for title, bindings, entering and leaving actions, URL data,
 * connection and window, and picks a constructor. It then turns qualifying declared fields into
 * parameters, public instance methods into test methods, and `{name}` placeholders in the URL
 * query string into internal query parameters. Parameter add and set methods make this object each
 * parameter's parent, and the remove methods clear it.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.IPageObject;
import com.elridor.core.model.api.api.ITestApiClause;
import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IHasParameters;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.ITestMethod;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.FormattedContentImpl;
import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.model.base.java.UiPageControlType;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.IAnnotationBindingAnalyzer;
import com.elridor.core.testapi.annotations.BindingProvider;
import com.elridor.core.testapi.annotations.PageControl;
import com.elridor.core.testapi.annotations.PageObjectBlock;
import com.elridor.core.testapi.annotations.PageObjectFrame;
import com.elridor.core.testapi.annotations.PageObjectTable;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestPageObject;
import com.elridor.core.testapi.annotations.TitleProvider;
import com.elridor.core.testapi.annotations.UrlMatchProvider;
import com.elridor.core.testapi.annotations.WebComponent;
import com.elridor.core.testexecution.common.exceptions.TestApiSetupError;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Implementation of the class that represents a Test Page Object in the Test
 * Model. This class is used in tandem with the Annotations that define Page
 * Objects in the Test Execution Framework.
 *
 */
public class PageObjectImpl implements IPageObject {

    /**
     * Set only by analyseImpl or fromPortable, because setName throws.
     */
    private String name;
    private String title;
    private IFormattedContent summary;
    private IFormattedContent remarks;
    private String documentationUrl;
    /**
     * Holds the canonical name of the implementation class when built reflectively; setId always
     * throws, so only the constructor or fromPortable assign it.
     */
    private IIdentifier id;
    private String modelBinding;
    private String screenBinding;
    private String defaultOnEnteringAction;
    private String defaultOnLeavingAction;
    private String window;
    private String relativeUrl;
    private String urlQueryString;
    private String connectionName;
    /**
     * Passed in by the reflective constructor and written to serializer slot 16.
     */
    private long lastModifiedUtc;
    private long lastHotSwapUtc;
    /**
     * Stays null until the first addTestMethod or a setTestMethods call, so getTestMethods can
     * return null.
     */
    private List<ITestMethod> testMethods;

    /**
     * The reflective members are set only by the reflective constructor and are not part of the
     * portable form, so a deserialized instance has them null.
     */
    private Class<?> implClass;
    /**
     * Either the public no-argument constructor or, failing that, the public constructor taking a
     * single WebDriver, as chosen by analyseImpl.
     */
    private Constructor<?> implCtor;
    private Field implTestLoggerField;
    private Field implTestExecutionContextField;

    /**
     * Built from the annotated fields of the implementation class; every element added through
     * this class gets this object as its parent.
     */
    private List<IParameter> parameters;
    /**
     * Filled from the `{name}` placeholders in urlQueryString by analyseImpl, or from serializer
     * slot 24.
     */
    private List<IParameter> urlQueryParameters;

    /**
     * Copied from the urlMatch attribute of a UrlMatchProvider annotation; null when no such
     * annotation supplied one.
     */
    private List<String> urlMatchStrings;
    /**
     * Not written by toPortable, so it does not survive a serialization round trip.
     */
    private IIdentifier owningTecId;

    /**
     * Leaves every field at its default value, so fromPortable or the setters must supply the
     * state.
     */
    public PageObjectImpl() {
    }

    /**
     * Stores the class and timestamp before analysing, because analyseImpl reads implClass and
     * passes this object to the parameters and test methods it creates.
     */
    public PageObjectImpl(
                final ClassLoader classLoader,
                final Class<?> implClass,
                final long lastModifiedUtc) {
        // The assert is only checked when assertions are enabled; otherwise a null class fails
        // with a NullPointerException at getCanonicalName two lines below.
        assert(implClass != null);
        this.implClass = implClass;
        this.lastModifiedUtc = lastModifiedUtc;
        // getCanonicalName returns null for local and anonymous classes, so such classes yield an
        // identifier built from null.
        this.id = BaseModelFactory.makeIdentifier(implClass.getCanonicalName());
        // Can throw TestApiSetupError when the class has neither a public no-argument constructor
        // nor a public WebDriver constructor.
        this.analyseImpl(classLoader);
    }

    public Class<?> getImplClass() {
        return implClass;
    }

    public Constructor<?> getImplCtor() {
        return implCtor;
    }

    public Field getImplTestLoggerField() {
        return implTestLoggerField;
    }

    public Field getImplTestExecutionContextField() {
        return implTestExecutionContextField;
    }

    @Override
    public String getDefaultOnEnteringAction() {
        return defaultOnEnteringAction;
    }

    @Override
    public void setDefaultOnEnteringAction(final String defaultOnEnteringAction) {
        this.defaultOnEnteringAction = defaultOnEnteringAction;
    }

    @Override
    public String getDefaultOnLeavingAction() {
        return defaultOnLeavingAction;
    }

    @Override
    public void setDefaultOnLeavingAction(final String defaultOnLeavingAction) {
        this.defaultOnLeavingAction = defaultOnLeavingAction;
    }

    @Override
    public List<ITestMethod> getTestMethods() {
        return testMethods;
    }

    @Override
    public void addTestMethod(final ITestMethod method) {
        if (this.testMethods == null) {
            this.testMethods = new ArrayList<ITestMethod>();
        }
        this.testMethods.add(method);
    }

    @Override
    public void addTestMethod(final int atIndex, final ITestMethod method) {
        if (this.testMethods == null) {
            this.testMethods = new ArrayList<ITestMethod>();
        }
        // List.add(int, E) throws IndexOutOfBoundsException when atIndex is below zero or above
        // the current size.
        this.testMethods.add(atIndex, method);
    }

    @Override
    public ITestMethod getTestMethod(final String methodName) {
        return CollectionSupport.findNamedEntry(testMethods, methodName);
    }

    /**
     * Resolves the identifier to a plain name and then does a name lookup, so the identifier's
     * string must equal the method's name, e.g. an id "login" finds the method named "login".
     */
    public ITestMethod getTestMethod(final IIdentifier methodId) {
        assert(methodId != null);
        String methodName;
        // IdentifierImpl exposes its raw id through getId; any other identifier implementation
        // falls back to toString.
        if (methodId instanceof IdentifierImpl) {
            methodName = ((IdentifierImpl)methodId).getId();
        }
        else {
            methodName = methodId.toString();
        }
        return getTestMethod(methodName);
    }

    @Override
    public void setTestMethods(final List<ITestMethod> methods) {
        // Stores the caller's list itself, not a copy, so later changes to that list show here.
        this.testMethods = methods;
        if (this.testMethods != null) {
            for (final ITestMethod method : this.testMethods) {
            }
        }
    }

    @Override
    public List<String> getUrlMatchStrings() {
        return urlMatchStrings;
    }

    @Override
    public void setUrlMatchStrings(final List<String> urlMatchStrings) {
        // Keeps the given list by reference; a null argument clears the match strings.
        this.urlMatchStrings = urlMatchStrings;
    }


    @Override
    public List<IParameter> getParameters() {
        return parameters;
    }

    @Override
    public void addParameter(final IParameter param) {
        if (parameters == null) {
            parameters = new ArrayList<IParameter>();
        }
        parameters.add(param);
        // param must be non-null, because setParent is called on it after the list has taken it.
        param.setParent(this);
    }

    @Override
    public void addParameter(final int atIndex, final IParameter param) {
        if (parameters == null) {
            parameters = new ArrayList<IParameter>();
        }
        parameters.add(atIndex, param);
        param.setParent(this);
    }

    /**
     * Removes a parameter of the page object.
     *
     * @param parameter the parameter to be removed
     */
    @Override
    public void removeParameter(final IParameter parameter) {
        if (parameters == null) {
            return;
        }
        // indexOf matches by equals, so the first equal entry is removed; a null list or a missing
        // entry makes the call a no-op.
        final int atIndex = parameters.indexOf(parameter);
        if (atIndex < 0) {
            return;
        }
        parameters.remove(atIndex);
        // Only the removed parameter loses its parent link; parameters still in the list keep
        // theirs.
        parameter.setParent(null);
    }

    /**
     * Gets a parameter that matches the provided parameterName. Performs a deep
     * search if appropriate, treating '/' and '.' as separators of compound
     * names.
     *
     * @param paramName
     *            the name of the parameter to retrieve.
     * @return the matching parameter, or null if none is found
     */
    @Override
    public IParameter getParameter(final String paramName) {
        // A null or empty parameter list or a null name yields null before any name parsing.
        if (CollectionSupport.isNullOrEmpty(parameters)) {
            return null;
        }
        if (paramName == null) {
            return null;
        }
        String actualParamName = paramName;
        // Slashes are normalised to dots first, so "grid/row.cell" becomes "grid.row.cell" and
        // both separators split the same way.
        if (paramName.contains("/")) {
            actualParamName = paramName.replaceAll("/", ".");
        }
        // String.split drops trailing empty parts, so "a." gives one part and is looked up by its
        // full name "a.", while ".a" gives two parts with an empty first part.
        final String[] compoundNameParts = actualParamName.split("\\.");
        // A name without separators, including the empty string, is a plain lookup among the
        // top-level parameters only.
        if (compoundNameParts.length <= 1) {
            return CollectionSupport.findNamedEntry(parameters, actualParamName);
        }
        // For "grid.row.cell" the first part "grid" must name a top-level parameter that
        // implements IHasParameters; "row.cell" is then passed to that parameter, which resolves
        // the rest in turn.
        if (compoundNameParts.length > 1) {
            // we've been provided with a composite string so we can only
            // recursively interrogate compound parameter objects...
            final String parentParamName = compoundNameParts[0];
            for (final IParameter item : parameters) {
                if (item instanceof IHasParameters) {
                    // The first compound parameter with the matching name decides the result; a
                    // same-named parameter that is not IHasParameters is skipped.
                    if (item.getName().equals(parentParamName)) {
                        // only one possible match - search this one
                        final IHasParameters compoundParam = (IHasParameters) item;
                        // The remainder starts one character past the first part, which skips
                        // exactly the separator that split it off.
                        return compoundParam
                                    .getParameter(actualParamName
                                                    .substring(parentParamName.length() + 1));
                    }
                }
            }
        }
        // Reached when no compound parameter carries the first name part.
        return null;
    }

    @Override
    public IParameter getParameter(final IIdentifier paramId) {
        assert(paramId != null);
        String paramName;
        if (paramId instanceof IdentifierImpl) {
            paramName = ((IdentifierImpl)paramId).getId();
        }
        else {
            paramName = paramId.toString();
        }
        return getParameter(paramName);
    }

    @Override
    public void setParameters(final List<IParameter> params) {
        // Re-parents every element of the new list to this object; the list is kept by reference
        // and null clears all parameters.
        this.parameters = params;
        if (this.parameters != null) {
            for (final IParameter parameter : this.parameters) {
                parameter.setParent(this);
            }
        }
    }

    @Override
    public List<IParameter> getUrlQueryParameters() {
        return urlQueryParameters;
    }

    @Override
    public void addUrlQueryParameter(final IParameter param) {
        if (urlQueryParameters == null) {
            urlQueryParameters = new ArrayList<IParameter>();
        }
        urlQueryParameters.add(param);
        param.setParent(this);
    }

    /**
     * Removes a urlQueryParameter of the page object.
     *
     * @param urlQueryParameter the parameter to be removed
     */
    @Override
    public void removeUrlQueryParameter(final IParameter urlQueryParameter) {
        if (urlQueryParameters == null) {
            return;
        }
        final int atIndex = urlQueryParameters.indexOf(urlQueryParameter);
        if (atIndex < 0) {
            return;
        }
        urlQueryParameters.remove(atIndex);
        urlQueryParameter.setParent(null);
    }

    /**
     * Gets a URL query parameter that matches the provided parameterName.
     *
     * @param paramName
     *            the name of the parameter to retrieve.
     * @return the matching parameter, or null if none is found
     */
    @Override
    public IParameter getUrlQueryParameter(final String paramName) {
        // Unlike getParameter, there is no compound-name search here; the name must match a query
        // parameter directly.
        return CollectionSupport.findNamedEntry(urlQueryParameters, paramName);
    }

    @Override
    public IParameter getUrlQueryParameter(final IIdentifier paramId) {
        assert(paramId != null);
        String paramName;
        if (paramId instanceof IdentifierImpl) {
            paramName = ((IdentifierImpl)paramId).getId();
        }
        else {
            paramName = paramId.toString();
        }
        return getUrlQueryParameter(paramName);
    }

    @Override
    public void setUrlQueryParameters(final List<IParameter> urlQueryParameters) {
        // Same contract as setParameters: the list is kept by reference and each element's parent
        // becomes this object.
        this.urlQueryParameters = urlQueryParameters;
        if (this.urlQueryParameters != null) {
            for (final IParameter urlQueryParameter : this.urlQueryParameters) {
                urlQueryParameter.setParent(this);
            }
        }
    }

    /**
     * No child tree items are kept; callers get null rather than an empty list.
     */
    public List<ITestApiClause> getChildTreeItems() {
        return null;
    }

    /**
     * The given items are ignored.
     */
    @SuppressWarnings("unused")
    public void setChildTreeItems(final List<ITestApiClause> items) {
        // Do nothing
    }

    @Override
    public IIdentifier getId() {
        return id;
    }

    @Override
    public void setId(@SuppressWarnings("unused") final IIdentifier id) {
        // Always throws, so the id set by the reflective constructor or by fromPortable cannot be
        // replaced.
        throw new UnsupportedOperationException("Can only be set via ctor.");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(@SuppressWarnings("unused") final String name) {
        // Always throws UnsupportedOperationException, so name comes only from analyseImpl or
        // fromPortable.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(final String title) {
        this.title = title;
    }

    @Override
    public IFormattedContent getSummary() {
        return summary;
    }

    @Override
    public void setSummary(final IFormattedContent summary) {
        this.summary = summary;
    }

    @Override
    public IFormattedContent getRemarks() {
        return remarks;
    }

    @Override
    public void setRemarks(final IFormattedContent remarks) {
        this.remarks = remarks;
    }

    @Override
    public String getDocumentationUrlString() {
        return documentationUrl;
    }

    @Override
    public void setDocumentationUrlString(final String urlString) {
        this.documentationUrl = urlString;
    }

    @Override
    public String getModelBinding() {
        return modelBinding;
    }

    @Override
    public void setModelBinding(final String binding) {
        this.modelBinding = binding;
    }

    @Override
    public String getScreenBinding() {
        return screenBinding;
    }

    @Override
    public void setScreenBinding(final String screenBinding) {
        this.screenBinding = screenBinding;
    }

    @Override
    public String getWindow() {
        return window;
    }

    @Override
    public void setWindow(final String window) {
        this.window = window;
    }

    @Override
    public String getRelativeUrl() {
        return relativeUrl;
    }

    @Override
    public void setRelativeUrl(final String relativeUrl) {
        this.relativeUrl = relativeUrl;
    }

    @Override
    public String getUrlQueryString() {
        return urlQueryString;
    }

    @Override
    public void setUrlQueryString(final String urlQueryString) {
        this.urlQueryString = urlQueryString;
    }

    @Override
    public String getConnectionName() {
        return connectionName;
    }

    @Override
    public void setConnectionName(final String connectionName) {
        this.connectionName = connectionName;
    }

    /**
     * Fills model state from the implementation class in this order: class annotations,
     * constructor lookup, fields, methods, then query-string placeholders. Later steps rely on
     * name already being set, for the error message, and on urlQueryString, for the placeholders.
     */
    @SuppressWarnings("unused")
    protected final void analyseImpl(final ClassLoader classLoader) throws TestApiSetupError {
        // May be null; it only supplies name, summary, remarks and documentation URL, each with a
        // fallback.
        final TestPageObject testPageObjectAnno = implClass.getAnnotation(TestPageObject.class);

        // Each local keeps the first non-empty value found across the annotations; a property that
        // an earlier annotation returns as "" can still be filled by a later one.
        String title = null;
        String modelBinding = null;
        String screenBinding = null;
        String onEntering = null;
        String onLeaving = null;
        String window = null;
        String relativeUrl = null;
        String urlQueryString = null;
        String connection = null;

        // Unlike the strings, this is overwritten by every UrlMatchProvider annotation, so the
        // last one in getAnnotations order wins.
        String[] urlMatches = null;

        // getAnnotations also returns annotations inherited through @Inherited, so a superclass's
        // page annotations can feed these properties.
        for (final Annotation anno : implClass.getAnnotations()) {
            // The title is taken only from annotation types that are themselves marked with
            // TitleProvider; every other property below is probed by attribute name on any
            // annotation.
            if (StringUtils.isEmpty(title) && anno.annotationType().isAnnotationPresent(TitleProvider.class)) {
                try {
                    // An annotation without a "title" attribute throws NoSuchMethodException,
                    // which is swallowed, and so is an invocation failure; a non-String attribute
                    // is skipped by the return-type check.
                    final Method titleMethod = anno.annotationType().getMethod("title");
                    if (String.class.equals(titleMethod.getReturnType())) {
                        title = (String) titleMethod.invoke(anno);
                    }
                } catch (final Exception e) {
                    /* Unable to use reflection to get Page Title Property from TitleProvider */
                }
            }
            // Any annotation with a String attribute "onEnteringButton" can supply the default
            // entering action; no marker annotation is needed.
            if (StringUtils.isEmpty(onEntering)) {
                try {
                    final Method onEnteringMethod = anno.annotationType().getMethod("onEnteringButton");
                    if (String.class.equals(onEnteringMethod.getReturnType())) {
                        onEntering = (String) onEnteringMethod.invoke(anno);
                    }
                } catch (final Exception e) {
                    /* Unable to use reflection to get onEnteringButton from annotation */
                }
            }
            // Same probing rule as onEnteringButton, for the "onLeavingButton" attribute.
            if (StringUtils.isEmpty(onLeaving)) {
                try {
                    final Method onLeavingMethod = anno.annotationType().getMethod("onLeavingButton");
                    if (String.class.equals(onLeavingMethod.getReturnType())) {
                        onLeaving = (String) onLeavingMethod.invoke(anno);
                    }
                } catch (final Exception e) {
                    /* Unable to use reflection to get onLeavingButton from annotation */
                }
            }
            // Both bindings come from the same analyzer call, so if a provider yields an empty
            // model binding, a later provider can replace the screen binding as well.
            if (StringUtils.isEmpty(modelBinding)) {
                final BindingProvider bindingProviderAnno = anno.annotationType().getAnnotation(BindingProvider.class);
                if (bindingProviderAnno != null) {
                    try {
                        final Class<? extends IAnnotationBindingAnalyzer> analyzerClass = bindingProviderAnno.analyzer();
                        // newInstance needs an accessible no-argument constructor on the analyzer;
                        // any failure leaves both bindings as they were.
                        final IAnnotationBindingAnalyzer analyzer = analyzerClass.newInstance();
                        modelBinding = analyzer.getModelBinding(anno);
                        screenBinding = analyzer.getScreenBinding(anno);
                    } catch (final Exception e) {
                        /* Unable to create the binding analyzer or read the bindings */
                    }
                }
            }
            // Probed by name on each annotation until some annotation returns a non-empty String.
            if (StringUtils.isEmpty(relativeUrl)) {
                try {
                    final Method relativeUrlMethod = anno.annotationType().getMethod("relativeUrl");
                    if (String.class.equals(relativeUrlMethod.getReturnType())) {
                        relativeUrl = (String) relativeUrlMethod.invoke(anno);
                    }
                } catch (final Exception e) {
                    /* Unable to use reflection to get relativeUrl from annotation */
                }
            }
            // The value read here also drives the placeholder scan at the end of this method.
            if (StringUtils.isEmpty(urlQueryString)) {
                try {
                    final Method urlQueryStringMethod = anno.annotationType().getMethod(
                                "urlQueryString");
                    if (String.class.equals(urlQueryStringMethod.getReturnType())) {
                        urlQueryString = (String) urlQueryStringMethod.invoke(anno);
                    }
                } catch (final Exception e) {
                    /*
                     * Unable to use reflection to get urlQueryString from
                     * annotation
                     */
                }
            }

            // Stored as connectionName.
            if (StringUtils.isEmpty(connection)) {
                try {
                    final Method connectionMethod = anno.annotationType().getMethod("connection");
                    if (String.class.equals(connectionMethod.getReturnType())) {
                        connection = (String) connectionMethod.invoke(anno);
                    }
                } catch (final Exception e) {
                    /*
                     * Unable to use reflection to get connection from
                     * annotation
                     */
                }
            }

            // Probed the same way as the other String attributes.
            if (StringUtils.isEmpty(window)) {
                try {
                    final Method windowMethod = anno.annotationType().getMethod("window");
                    if (String.class.equals(windowMethod.getReturnType())) {
                        window = (String) windowMethod.invoke(anno);
                    }
                } catch (final Exception e) {
                    /* Unable to use reflection to get window from annotation */
                }
            }

            // Requires the UrlMatchProvider marker and an attribute "urlMatch" returning String[];
            // anything else leaves urlMatches unchanged.
            final UrlMatchProvider urlMatchProviderAnno = anno.annotationType().getAnnotation(
                        UrlMatchProvider.class);
            if (urlMatchProviderAnno != null) {
                try {
                    final Method urlMatchMethod = anno.annotationType().getMethod("urlMatch");
                    if (String[].class.equals(urlMatchMethod.getReturnType())) {
                        urlMatches = (String[]) urlMatchMethod.invoke(anno);
                    }
                } catch (final Exception e) {
                    /* Unable to use reflection to get urlMatch from annotation */
                }
            }
        }

        // An empty or absent TestPageObject name falls back to the simple class name, e.g. a class
        // LoginPage with no name attribute is named "LoginPage".
        this.name = StringSupport.firstNotNullOrEmpty(testPageObjectAnno == null ? null
                : testPageObjectAnno.name(), implClass.getSimpleName());
        // Here name is the field just assigned above, so this line must stay after it; with no
        // title from any TitleProvider, a page named "LoginPage" also gets the title "LoginPage".
        this.title = StringSupport.firstNotNullOrEmpty(title, name);
        this.modelBinding = modelBinding;
        this.screenBinding = screenBinding;
        this.defaultOnEnteringAction = onEntering;
        this.defaultOnLeavingAction = onLeaving;
        this.window = window;
        this.relativeUrl = relativeUrl;
        this.urlQueryString = urlQueryString;
        this.connectionName = connection;

        // The array's strings are copied into a new list; with no UrlMatchProvider value the field
        // stays untouched.
        if (urlMatches != null) {
            this.urlMatchStrings = new ArrayList<String>();
            for (final String urlMatch : urlMatches) {
                this.urlMatchStrings.add(urlMatch);
            }
        }

        if (testPageObjectAnno != null) {
            // Empty summary or remarks become null rather than empty formatted content.
            this.summary = StringUtils.isEmpty(testPageObjectAnno.summary()) ? null
                        : new FormattedContentImpl(testPageObjectAnno.summary());
            this.remarks = StringUtils.isEmpty(testPageObjectAnno.remarks()) ? null
                        : new FormattedContentImpl(testPageObjectAnno.remarks());
            this.documentationUrl = StringSupport.nullIfEmpty(testPageObjectAnno
                        .documentationUrl());
        }
        else {
            this.summary = null;
            this.remarks = null;
            this.documentationUrl = null;
        }

        // getConstructor finds only public constructors, so a non-public no-argument constructor
        // is not picked up here.
        try {
            implCtor = implClass.getConstructor();
        }
        catch (final NoSuchMethodException ex) {
            // fall back to the WebDriver constructor below
        }
        // The WebDriver constructor is tried only when there is no public no-argument constructor,
        // so the no-argument form takes precedence when both exist.
        if (implCtor == null) {
            try {
                implCtor = implClass.getConstructor(WebDriver.class);
            }
            catch (final NoSuchMethodException ex) {
                // Thrown after name is set, so the message can report both the page object name
                // and the canonical class name.
                throw new TestApiSetupError(ex, this, "analyseImpl",
                            "The PageObject implementation does not have a public constructor "
                                            + "that takes no arguments or one that takes a single WebDriver argument.  "
                                            + "Page Object Name: {1}, Class Name: {2}.", this.getName(),
                                            implClass.getCanonicalName());
            }
        }

        // find field annotations...
        for (final Field field : implClass.getDeclaredFields()) {

            // getDeclaredFields covers fields of any visibility declared in this class, but none
            // inherited from superclasses.
            boolean isPageRows = false;
            TestApiParameter testApiParameterAnno = null;

            final Annotation[] fieldAnnos = field.getAnnotations();
            for (final Annotation fieldAnno : fieldAnnos) {
                // PageObjectTable is checked as a meta-annotation on the field's annotations,
                // while TestApiParameter must annotate the field itself.
                if (fieldAnno.annotationType().isAnnotationPresent(PageObjectTable.class)) {
                    isPageRows = true;
                }
                if (fieldAnno instanceof TestApiParameter) {
                    testApiParameterAnno = (TestApiParameter) fieldAnno;
                }
            }

            boolean isPageFrame = false;
            boolean isPageBlock = false;
            boolean isPageControl = false;
            boolean isWebComponent = false;


            // These flags come from annotations on the field's declared type, not on the field.
            for (final Annotation typeAnno : field.getType().getAnnotations()) {
                if (typeAnno.annotationType().isAnnotationPresent(PageObjectFrame.class)) {
                    isPageFrame = true;
                }
                if (typeAnno.annotationType().isAnnotationPresent(PageObjectBlock.class)) {
                    isPageBlock = true;
                }
                // Annotation types cannot extend other interfaces, so isAssignableFrom here holds
                // only when the type annotation is PageControl itself; the same holds for
                // WebComponent.
                if (PageControl.class.isAssignableFrom(typeAnno.annotationType())) {
                    isPageControl = true;
                }
                if (WebComponent.class.isAssignableFrom(typeAnno.annotationType())) {
                    isWebComponent = true;
                }
            }
            TestApiParameterImpl param = null;
            // The compound check comes first, so a type marked both as a web component and as a
            // page control becomes a compound parameter, which also receives the class loader.
            if (isPageRows || isPageFrame || isPageBlock || isWebComponent) {
                param = new TestApiCompoundParameterImpl(classLoader, this, field,
                            testApiParameterAnno, fieldAnnos);
            }
            else {
                // A page control becomes a plain parameter with one UiPageControlType whose
                // "pageControlSource" constraint names the control's type, e.g. a field of type
                // com.x.TextBox yields pageControlSource=com.x.TextBox.
                if (isPageControl) {
                    param = new TestApiParameterImpl(this, field, testApiParameterAnno, fieldAnnos);
                    final IValueType valueType = new UiPageControlType();
                    valueType.addValueTypeConstraint(
                                "pageControlSource", field.getType()
                                                .getCanonicalName());
                    List<IValueType> valueTypes = new ArrayList<IValueType>();
                    valueTypes.add(valueType);
                    param.setValueTypes(valueTypes);
                }
                else if (WebElement.class.equals(field.getType())) {
                    param = new TestApiParameterImpl(this, field, testApiParameterAnno, fieldAnnos);
                }
            }
            if (param != null) {
                // addParameter also makes this object the parameter's parent.
                this.addParameter(param);
            }
        }

        // getMethods returns public methods including inherited ones, so every public instance
        // method becomes a test method, getters included.
        for (final Method testApiMethod : implClass.getMethods()) {
            // Only methods declared by Object are skipped; an override such as toString declared
            // in the page class is still taken.
            if (Object.class.equals(testApiMethod.getDeclaringClass())) {
                // don't make test methods of functions we get from java.lang.Object
                continue;
            }
            if (Modifier.isStatic(testApiMethod.getModifiers())) {
                // static methods are not test methods
                continue;
            }
            final ITestMethod testMethod = new TestMethodImpl(this, testApiMethod);
            this.addTestMethod(testMethod);
        }


        // Scans for `{name}` placeholders: "id={orderId}&x={}&y={tab" adds one query parameter,
        // orderId. The empty "{}" is skipped and the unclosed "{tab" ends the scan.
        if (!StringUtils.isEmpty(this.urlQueryString)) {
            int openBracePos = this.urlQueryString.indexOf('{');
            while (openBracePos >= 0) {
                // The closing brace is the first '}' after the opening one, so "{a{b}}" yields the
                // name "a{b".
                final int closeBracePos = this.urlQueryString.indexOf('}', openBracePos + 1);
                if (closeBracePos < 0) {
                    break;
                }
                // Each non-empty placeholder becomes an internal String parameter; a name repeated
                // in the query string is added once per occurrence.
                if (closeBracePos > openBracePos + 1) {
                    final String paramName = this.urlQueryString.substring(openBracePos + 1, closeBracePos);
                    final TestApiParameterImpl param = new TestApiParameterImpl(this, String.class, paramName, null, null);
                    param.setInternal(true);
                    this.addUrlQueryParameter(param);
                }
                // The next search starts after the closing brace, so braces inside an already
                // consumed placeholder are not reused.
                openBracePos = this.urlQueryString.indexOf('{', closeBracePos + 1);
            }
        }
    }

    /**
     * Reads each value by the same slot number and name that toPortable writes, so the two methods
     * must change together. The list setters re-parent the restored parameters, and the reflective
     * members and owningTecId are not restored.
     */
    @Override
    public Object fromPortable(final IPortableSerializer serializer) {
        // The id is read back as a portable value under slot 1.
        id = (IIdentifier) serializer.getPortable(1, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
        name = serializer.getString(2, "name", IPortable.FieldPlacement.AsAttribute, null);
        title = serializer.getString(4, "title", IPortable.FieldPlacement.AsAttribute, null);
        summary = (IFormattedContent) serializer.getPortable(5, "summary", "content",
                    IPortable.FieldPlacement.AsElement,
                    null);
        remarks = (IFormattedContent) serializer.getPortable(6, "remarks", "content",
                    IPortable.FieldPlacement.AsElement,
                    null);
        documentationUrl = serializer.getString(7, "docUrl", IPortable.FieldPlacement.AsAttribute, null);
        modelBinding = serializer.getString(8, "modelBinding", IPortable.FieldPlacement.AsAttribute, null);
        screenBinding = serializer.getString(9, "screenBinding", IPortable.FieldPlacement.AsAttribute, null);
        defaultOnEnteringAction = serializer.getString(10, "defaultOnEnteringAction",
                    IPortable.FieldPlacement.AsAttribute, null);
        defaultOnLeavingAction = serializer.getString(11, "defaultOnLeavingAction",
                    IPortable.FieldPlacement.AsAttribute, null);
        window = serializer.getString(12, "window", IPortable.FieldPlacement.AsAttribute, null);
        relativeUrl = serializer.getString(13, "relativeUrl", IPortable.FieldPlacement.AsAttribute, null);
        urlQueryString = serializer.getString(14, "urlQueryString", IPortable.FieldPlacement.AsAttribute, null);
        connectionName = serializer.getString(15, "connectionName", IPortable.FieldPlacement.AsAttribute, null);
        // Both timestamps are read as longs under slots 16 and 17.
        lastModifiedUtc = serializer.getLong(16, "lastModifiedUtc", IPortable.FieldPlacement.AsAttribute, null);
        lastHotSwapUtc = serializer.getLong(17, "lastHotSwapUtc", IPortable.FieldPlacement.AsAttribute, null);

        // Going through setParameters makes each restored parameter's parent this object.
        this.setParameters((List<IParameter>) serializer.getList(21, "params",
                    IPortable.FieldPlacement.AsElement, null));

        this.setTestMethods((List<ITestMethod>) serializer.getList(22, "testMethods",
                    IPortable.FieldPlacement.AsElement, null));

        this.setUrlMatchStrings((List<String>) serializer.getList(23, "urlMatchStrings",
                    IPortable.FieldPlacement.AsElement, null));
        // setUrlQueryParameters also re-parents each restored query parameter.
        this.setUrlQueryParameters((List<IParameter>) serializer.getList(24, "urlQueryParameters",
                    IPortable.FieldPlacement.AsElement, null));

        // Returns this instance, now populated, as the deserialized object.
        return this;
    }

    /**
     * Writes the serializable state with the slot numbers fromPortable reads; the primitive
     * timestamps are boxed with Long.valueOf for the put call.
     */
    @Override
    public void toPortable(final IPortableSerializer serializer) {
        serializer.put(id, 1, "id", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(name, 2, "name", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(title, 4, "title", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(summary, 5, "summary", IPortable.FieldPlacement.AsElement, null);
        serializer.put(remarks, 6, "remarks", IPortable.FieldPlacement.AsElement, null);
        serializer.put(documentationUrl, 7, "docUrl", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(modelBinding, 8, "modelBinding", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(screenBinding, 9, "screenBinding", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(defaultOnEnteringAction, 10, "defaultOnEnteringAction", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(defaultOnLeavingAction, 11, "defaultOnLeavingAction", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(window, 12, "window", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(relativeUrl, 13, "relativeUrl", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(urlQueryString, 14, "urlQueryString", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(connectionName, 15, "connectionName", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(Long.valueOf(lastModifiedUtc), 16, "lastModifiedUtc", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(Long.valueOf(lastHotSwapUtc), 17, "lastHotSwapUtc", IPortable.FieldPlacement.AsAttribute, null);
        // The four lists are written as elements, whole, and may be null when never populated.
        serializer.put(this.parameters, 21, "params", IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.testMethods, 22, "testMethods", IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.urlMatchStrings, 23, "urlMatchStrings", IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.urlQueryParameters, 24, "urlQueryParameters", IPortable.FieldPlacement.AsElement, null);
    }

    @Override
    public IIdentifier getOwningTecId() {
        return owningTecId;
    }

    /**
     * Kept only in memory, since toPortable does not write it.
     */
    @Override
    public void setOwningTecId(final IIdentifier owningTecId) {
        this.owningTecId = owningTecId;
    }

    @Override
    public long getLastModifiedUtc() {
        return lastModifiedUtc;
    }

    @Override
    public void setLastModifiedUtc(final long lastModifiedUtc) {
        this.lastModifiedUtc = lastModifiedUtc;
    }

    @Override
    public long getLastHotSwapUtc() {
        return lastHotSwapUtc;
    }

    @Override
    public void setLastHotSwapUtc(final long lastPageObjectRefreshUtc) {
        // Besides this setter, only fromPortable assigns lastHotSwapUtc.
        this.lastHotSwapUtc = lastPageObjectRefreshUtc;
    }

    /**
     * True for ids that start with the "com.elridor." prefix; since the id is the canonical class
     * name, this covers classes in that package tree. A null id counts as not internal.
     */
    @Override
    public boolean isInternal() {
        if (id != null && id.asString().startsWith("com.elridor.")) {
            return true;
        }
        return false;
    }
}
