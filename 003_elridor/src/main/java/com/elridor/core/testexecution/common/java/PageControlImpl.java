/*
 * Describes a web page control by reflecting over a Java class that carries the PageControl
 * annotation. The reflecting constructor reads the annotation's text and accessor settings and
 * loads optional HTML and JavaScript resources from the class's package. It then picks one of two
 * public constructor signatures and registers a TestMethodImpl for each public, non-static
 * PageOperation method. Parameters can be looked up by plain or compound names, and the whole
 * description round-trips through IPortableSerializer by numbered fields. The reflected class and
 * constructor are not serialized.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.IPageControl;
import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IHasParameters;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.ITestMethod;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.FormattedContentImpl;
import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.ProvarSeleniumDriver;
import com.elridor.core.testapi.annotations.PageControl;
import com.elridor.core.testapi.annotations.PageOperation;
import com.elridor.core.testexecution.common.exceptions.TestApiSetupError;

import java.io.IOException;
import java.io.InputStream;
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
 * Has two ways to get its state: the no-argument constructor leaves it empty for setters or
 * fromPortable, and the reflecting constructor fills it from an annotated class.
 */
public class PageControlImpl implements IPageControl {

    private String name;
    private String title;
    private IFormattedContent summary;
    private IFormattedContent remarks;
    private String documentationUrl;
    private String html;
    private String javascript;
    private String matchXPath;
    private String webElementValueAccessorName;
    private String webElementAttributeAccessorName;

    /**
     * Built from the implementation class's canonical name, and setId refuses any later change, so
     * only the constructors and fromPortable assign it.
     */
    private IIdentifier id;

    private long lastModifiedUtc;

    //transient
    private Class<?> implClass;
    /**
     * Holds whichever public constructor analyseImpl found first, either (WebDriver, WebElement)
     * or (IRuntimeConfiguration, ProvarSeleniumDriver, WebElement).
     */
    private Constructor<?> implCtor;
    private Field implTestLoggerField;
    private Field implTestExecutionContextField;

    /**
     * Stays null until the first addParameter or setParameters call, so callers of getParameters
     * must handle null.
     */
    private List<IParameter> parameters;
    /**
     * Filled by analyseImpl with one entry per qualifying annotated method. Like parameters, it is
     * null while empty.
     */
    private List<ITestMethod> testMethods;

    private IIdentifier owningTecId;

    /**
     * Every field stays null or zero until setters or fromPortable assign it.
     */
    public PageControlImpl() {
        super();
    }

    public PageControlImpl(ClassLoader classLoader, Class<?> implClass, long lastModifiedUtc) {
        super();
        // The assert is checked only when assertions are enabled. Otherwise a null class fails
        // with a NullPointerException on the next statements.
        assert implClass != null;
        this.implClass = implClass;
        this.lastModifiedUtc = lastModifiedUtc;
        this.id = BaseModelFactory.makeIdentifier(implClass.getCanonicalName());
        // Runs last because analyseImpl reads implClass and passes this to each TestMethodImpl.
        analyseImpl(classLoader);
    }

    private void analyseImpl(ClassLoader classLoader) {
        // getAnnotation returns null when the class lacks PageControl, and the next line would
        // then throw, so the class must carry the annotation.
        PageControl pageControlAnno = implClass.getAnnotation(PageControl.class);
        // An empty summary or remarks string is stored as null, not as empty formatted content.
        this.summary = StringUtils.isEmpty(pageControlAnno.summary()) ? null : new FormattedContentImpl(pageControlAnno.summary());
        this.remarks = StringUtils.isEmpty(pageControlAnno.remarks()) ? null : new FormattedContentImpl(pageControlAnno.remarks());
        this.name = implClass.getSimpleName();
        this.title = pageControlAnno.title();
        this.matchXPath = StringSupport.nullIfEmpty(pageControlAnno.matchXPath());
        // The accessor classes are kept only as canonical names, so these two fields are plain
        // strings that serialize like the rest.
        this.webElementValueAccessorName = pageControlAnno.valueAccessor() == null ? null : pageControlAnno.valueAccessor().getCanonicalName();
        this.webElementAttributeAccessorName = pageControlAnno.attributeAccessor() == null ? null : pageControlAnno.attributeAccessor().getCanonicalName();

        String htmlFile = pageControlAnno.htmlFile();
        String javascriptFile = pageControlAnno.javascriptFile();
        // html and javascript stay null when the annotation names no file or when loadFile finds
        // nothing.
        if (!StringUtils.isEmpty(htmlFile)) {
            this.html = loadFile(htmlFile);

        }
        if (!StringUtils.isEmpty(javascriptFile)) {
            this.javascript = loadFile(javascriptFile);
        }

        // getConstructor finds only public constructors. The two-argument form wins when both
        // exist, and the three-argument form is tried only after it is missing.
        try {
            implCtor = implClass.getConstructor(WebDriver.class, WebElement.class);
        } catch (NoSuchMethodException ex) {
            try {
                implCtor = implClass.getConstructor(IRuntimeConfiguration.class, ProvarSeleniumDriver.class, WebElement.class);
            } catch (NoSuchMethodException ex1) {
                // Placeholders {1} and {2} take the control name and class name. The name is
                // already set above, so getName is not null here.
                throw new TestApiSetupError(ex1, this, "analyseImpl",
                        "The PageControl implementation does not have a public constructor with WebDriver and WebElement or IRuntimeConfiguration, ProvarSeleniumDriver and WebElement arguments . " +
                                "Page Control Name: {1}, Class Name: {2}.",
                        getName(), implClass.getCanonicalName());
            }
        }

        // getMethods returns public methods, inherited ones included, which is why the filter
        // below is needed.
        for (Method testApiMethod : implClass.getMethods()) {
            PageOperation pageOperationAnno = testApiMethod.getAnnotation(PageOperation.class);
            // Skips methods declared by Object, static methods and methods without PageOperation,
            // so only annotated instance operations become test methods.
            if (Object.class.equals(testApiMethod.getDeclaringClass()) ||
                    Modifier.isStatic(testApiMethod.getModifiers()) ||
                    pageOperationAnno == null)
                continue;
            ITestMethod testMethod = new TestMethodImpl(this, testApiMethod);
            this.addTestMethod(testMethod);
        }
    }

    /**
     * Resolves the file relative to the implementation class's package through that class's
     * loader. For example, package com.example.ui and file "grid.html" give the resource
     * "com/example/ui/grid.html".
     */
    private String loadFile(String fileName) {
        String resourceName = implClass.getPackage().getName();
        resourceName = resourceName.replace('.', '/');
        resourceName = resourceName + '/' + fileName;
        InputStream is = implClass.getClassLoader().getResourceAsStream(resourceName);
        // A missing resource is not an error. The caller just leaves the content null.
        if (is == null) {
            return null;
        }
        try {
            return FileSupport.readStreamAsString(is, FileSupport.UTF8);
        } catch (IOException e) {
            // A read failure is printed to standard error and also yields null, so construction
            // goes on without the content.
            e.printStackTrace();
            return null;
        }
    }

    public Class<?> getImplClass() {
        return this.implClass;
    }

    public Constructor<?> getImplCtor() {
        return this.implCtor;
    }

    public Field getImplTestLoggerField() {
        return this.implTestLoggerField;
    }

    public Field getImplTestExecutionContextField() {
        return this.implTestExecutionContextField;
    }

    @Override
    public List<IParameter> getParameters() {
        return this.parameters;
    }

    /**
     * Creates the list on first use and points the parameter's parent back at this control.
     */
    @Override
    public void addParameter(IParameter param) {
        if (this.parameters == null)
            this.parameters = new ArrayList<IParameter>();
        this.parameters.add(param);
        param.setParent(this);
    }

    /**
     * List.add(int, E) throws IndexOutOfBoundsException when atIndex is outside 0..size. An index
     * equal to size appends.
     */
    @Override
    public void addParameter(int atIndex, IParameter param) {
        if (this.parameters == null)
            this.parameters = new ArrayList<IParameter>();
        this.parameters.add(atIndex, param);
        param.setParent(this);
    }

    @Override
    public void removeParameter(IParameter parameter) {
        // Removing from an absent list, or removing a parameter not in it, does nothing and leaves
        // that parameter's parent as it was.
        if (this.parameters == null)
            return;
        // indexOf compares with equals, so the first equal entry is removed and only then is its
        // parent cleared.
        int atIndex = parameters.indexOf(parameter);
        if (atIndex < 0)
            return;
        this.parameters.remove(atIndex);
        parameter.setParent(null);
    }

    /**
     * Resolves plain or compound names. For example, "grid/row.cell" becomes "grid.row.cell" and
     * splits into grid, row and cell. The first parameter named grid that is an IHasParameters
     * then resolves "row.cell" itself.
     */
    @Override
    public IParameter getParameter(String paramName) {
        if (CollectionSupport.isNullOrEmpty(parameters))
            return null;

        // Slashes count as separators, so "a/b" and "a.b" resolve the same way.
        if (paramName.contains("/"))
            paramName = paramName.replaceAll("/", ".");

        String[] compoundNameParts = paramName.split("\\.");

        // A name with no dot is looked up directly in this control's own list.
        if (compoundNameParts.length <= 1)
            return CollectionSupport.findNamedEntry(parameters, paramName);

        else if (compoundNameParts.length > 1) {
            String parentParamName = compoundNameParts[0];
            for (IParameter item : parameters) {
                // A plain parameter that happens to share the parent name is passed over. The
                // search continues for a container with that name.
                if (!(item instanceof IHasParameters)) {
                    continue;
                }
                if (!item.getName().equals(parentParamName))
                    continue;
                IHasParameters compoundParam = (IHasParameters) item;
                // Returns as soon as the first matching container is found, even when that
                // container does not hold the rest of the name.
                return compoundParam.getParameter(paramName.substring(parentParamName.length() + 1)); //+1 to remove the . as well.
            }
        }
        // Reached when no container matches the first part of the name.
        return null;

    }

    /**
     * Turns the identifier into a name, using getId for IdentifierImpl and toString for any other
     * type, and then uses the name-based lookup.
     */
    @Override
    public IParameter getParameter(IIdentifier paramId) {
        assert paramId != null;
        String paramName;
        if (paramId instanceof IdentifierImpl)
            paramName = ((IdentifierImpl) paramId).getId();
        else
            paramName = paramId.toString();
        return getParameter(paramName);
    }

    /**
     * Stores the given list itself, not a copy, so later addParameter calls also change the
     * caller's list. Each entry's parent is set to this control.
     */
    @Override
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
        return this.id;
    }

    @Override
    public void setId(IIdentifier id) {
        // The id comes only from the class name in the constructor or from fromPortable.
        throw new UnsupportedOperationException("Can only be set via ctor.");
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        // The name always comes from the class's simple name or from deserialization.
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
    public IFormattedContent getSummary() {
        return this.summary;
    }

    @Override
    public void setSummary(IFormattedContent summary) {
        this.summary = summary;
    }

    @Override
    public IFormattedContent getRemarks() {
        return this.remarks;
    }

    @Override
    public void setRemarks(IFormattedContent remarks) {
        this.remarks = remarks;
    }

    @Override
    public String getDocumentationUrlString() {
        return this.documentationUrl;
    }

    @Override
    public void setDocumentationUrlString(String urlString) {
        this.documentationUrl = urlString;
    }

    @Override
    public String getHtml() {
        return this.html;
    }

    @Override
    public void setHtml(final String html) {
        this.html = html;
    }

    @Override
    public String getJavascript() {
        return this.javascript;
    }

    @Override
    public void setJavascript(final String javascript) {
        this.javascript = javascript;
    }

    @Override
    public String getMatchXPath() {
        return this.matchXPath;
    }

    @Override
    public void setMatchXPath(String matchXPath) {
        this.matchXPath = matchXPath;
    }

    @Override
    public String getWebElementValueAccessorName() {
        return this.webElementValueAccessorName;
    }

    @Override
    public void setWebElementValueAccessorName(final String webElementValueAccessorName) {
        this.webElementValueAccessorName = webElementValueAccessorName;
    }

    @Override
    public String getWebElementAttributeAccessorName() {
        return this.webElementAttributeAccessorName;
    }

    @Override
    public void setWebElementAttributeAccessorName(final String webElementAttributeAccessorName) {
        this.webElementAttributeAccessorName = webElementAttributeAccessorName;
    }

    @Override
    public IIdentifier getOwningTecId() {
        return owningTecId;
    }

    @Override
    public void setOwningTecId(IIdentifier owningTecId) {
        this.owningTecId = owningTecId;
    }

    @Override
    public long getLastModifiedUtc() {
        return lastModifiedUtc;
    }

    @Override
    public void setLastModifiedUtc(long lastModifiedUtc) {
        this.lastModifiedUtc = lastModifiedUtc;
    }

    /**
     * Reads fields by the same numbers, names and placements that toPortable writes. Renumbering
     * one side without the other breaks the round trip.
     */
    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Numbers 1 to 12 hold scalar fields and content, and 21 and 22 hold the lists. The gap
        // leaves room for more scalar fields without renumbering.
        id = (IIdentifier) serializer.getPortable(1, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
        name = serializer.getString(2, "name", IPortable.FieldPlacement.AsAttribute, null);
        title = serializer.getString(3, "title", IPortable.FieldPlacement.AsAttribute, null);
        summary = (IFormattedContent) serializer.getPortable(4, "summary", "content", IPortable.FieldPlacement.AsElement, null);
        remarks = (IFormattedContent) serializer.getPortable(5, "remarks", "content", IPortable.FieldPlacement.AsElement, null);
        documentationUrl = serializer.getString(6, "docUrl", IPortable.FieldPlacement.AsAttribute, null);
        lastModifiedUtc = serializer.getLong(7, "lastModifiedUtc", IPortable.FieldPlacement.AsAttribute, null);
        matchXPath = serializer.getString(8, "matchXPath", IPortable.FieldPlacement.AsAttribute, null);
        html = serializer.getString(9, "html", IPortable.FieldPlacement.AsElement, null);
        javascript = serializer.getString(10, "javascript", IPortable.FieldPlacement.AsElement, null);
        webElementValueAccessorName = serializer.getString(11, "webElementValueAccessorName", IPortable.FieldPlacement.AsElement, null);
        webElementAttributeAccessorName = serializer.getString(12, "webElementAttributeAccessorName", IPortable.FieldPlacement.AsElement, null);
        // Going through setParameters, instead of assigning directly, re-links each deserialized
        // parameter's parent to this instance.
        this.setParameters((List<IParameter>) serializer.getList(21, "params", IPortable.FieldPlacement.AsElement, null));
        // implClass and implCtor are not part of the portable form, so getImplClass and
        // getImplCtor return null on a deserialized instance.
        this.setTestMethods((List<ITestMethod>) serializer.getList(22, "testMethods", IPortable.FieldPlacement.AsElement, null));
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(id, 1, "id", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(name, 2, "name", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(title, 3, "title", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(summary, 4, "summary", IPortable.FieldPlacement.AsElement, null);
        serializer.put(remarks, 5, "remarks", IPortable.FieldPlacement.AsElement, null);
        serializer.put(documentationUrl, 6, "docUrl", IPortable.FieldPlacement.AsAttribute, null);
        // The primitive timestamp is boxed so it passes through the same put overload as the other
        // values.
        serializer.put(Long.valueOf(lastModifiedUtc), 7, "lastModifiedUtc", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(matchXPath, 8, "matchXPath", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(html, 9, "html", IPortable.FieldPlacement.AsElement, null);
        serializer.put(javascript, 10, "javascript", IPortable.FieldPlacement.AsElement, null);
        serializer.put(webElementValueAccessorName, 11, "webElementValueAccessorName", IPortable.FieldPlacement.AsElement, null);
        serializer.put(webElementAttributeAccessorName, 12, "webElementAttributeAccessorName", IPortable.FieldPlacement.AsElement, null);
        serializer.put(parameters, 21, "params", IPortable.FieldPlacement.AsElement, null);
        serializer.put(testMethods, 22, "testMethods", IPortable.FieldPlacement.AsElement, null);
    }

    @Override
    public List<ITestMethod> getTestMethods() {
        return this.testMethods;
    }

    /**
     * Unlike addParameter, this sets no parent on the method. It creates the list only on first
     * use.
     */
    @Override
    public void addTestMethod(ITestMethod method) {
        if (this.testMethods == null)
            this.testMethods = new ArrayList<ITestMethod>();
        this.testMethods.add(method);
    }

    @Override
    public void addTestMethod(int atIndex, ITestMethod method) {
        if (this.testMethods == null)
            this.testMethods = new ArrayList<ITestMethod>();
        this.testMethods.add(atIndex, method);
    }

    @Override
    public ITestMethod getTestMethod(String methodName) {
        return CollectionSupport.findNamedEntry(testMethods, methodName);
    }

    /**
     * Mirrors getParameter(IIdentifier): an IdentifierImpl contributes getId, any other type its
     * toString, and the name lookup does the rest.
     */
    public ITestMethod getTestMethod(IIdentifier methodId) {
        assert methodId != null;
        String methodName;
        if (methodId instanceof IdentifierImpl)
            methodName = ((IdentifierImpl) methodId).getId();
        else
            methodName = methodId.toString();
        return getTestMethod(methodName);
    }

    /**
     * Stores the given list itself, so later addTestMethod calls also change the caller's list.
     */
    @Override
    public void setTestMethods(List<ITestMethod> methods) {
        this.testMethods = methods;
        if (this.testMethods != null) {
            for (ITestMethod method : this.testMethods) {
            }
        }
    }
}
