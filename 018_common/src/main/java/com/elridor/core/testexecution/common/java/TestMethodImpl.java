/*
 * Describes one callable test operation, built either empty for deserialization or by reflecting
 * over a Java method. Reflection fills in the name and a display title from the PageOperation
 * annotation. It also adds one input parameter per method argument and, for simple return types,
 * two output parameters that name where the result is stored and in what scope. Parameters are
 * kept in an ordered list, and every add, bulk set or load points each parameter back at this
 * object as its parent. fromPortable and toPortable read and write the same fields under the same
 * numeric ids, so they must change together.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IHasTestMethods;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.ITestMethod;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.annotations.PageOperation;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.thoughtworks.paranamer.BytecodeReadingParanamer;
import com.thoughtworks.paranamer.Paranamer;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Property-change support comes from PropertyChangeBase, but only setRemarks fires an event; the
 * other setters assign their field silently.
 */
public class TestMethodImpl extends PropertyChangeBase implements ITestMethod {
    private String name;
    private String title;
    private IFormattedContent summary;
    private IFormattedContent remarks;
    private String defaultValue;
    private String apiCallTitleExpression;
    private String binding;
    /**
     * Stays null until the first add or a non-null setParameters; inputs follow argument order and
     * any result parameters come after them.
     */
    private List<IParameter> parameters;

    public TestMethodImpl() {
    }

    public TestMethodImpl(IHasTestMethods ownerApi, Method pageOperationMethod) {
        populateFromAnnotation(pageOperationMethod);
    }


    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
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
        IFormattedContent oldValue = this.remarks;
        this.remarks = remarks;
        // The event fires after the field is assigned, so a listener that reads the object sees
        // the new remarks, and it carries both old and new values.
        firePropertyChange("remarks", oldValue, this.remarks);
    }

    @Override
    public String getDocumentationUrlString() {
        return null;
    }

    @Override
    public void setDocumentationUrlString(String urlString) {
    }

    @Override
    public String getDefaultValue() {
        return this.defaultValue;
    }

    @Override
    public String getBinding() {
        return this.binding;
    }

    @Override
    public void setBinding(String binding) {
        this.binding = binding;
    }

    @Override
    public String getApiCallTitleExpression() {
        return this.apiCallTitleExpression;
    }

    @Override
    public void setApiCallTitleExpression(String binding) {
        this.apiCallTitleExpression = binding;
    }

    @Override
    public List<IParameter> getParameters() {
        return this.parameters;
    }

    @Override
    public void addParameter(IParameter param) {
        // Created on first use, so a method reflected from a no-argument, void Java method keeps a
        // null list.
        if (this.parameters == null)
            this.parameters = new ArrayList<>();

        this.parameters.add(param);
        // Every path that inserts a parameter also sets its parent to this method.
        param.setParent(this);
    }

    @Override
    public void addParameter(int atIndex, IParameter param) {
        if (this.parameters == null)
            this.parameters = new ArrayList<>();

        // atIndex must lie between 0 and the current size, since List.add rejects anything else;
        // on a freshly created list only 0 is accepted.
        this.parameters.add(atIndex, param);
        param.setParent(this);
    }

    @Override
    public void removeParameter(IParameter parameter) {
        if (this.parameters == null)
            return;

        // indexOf matches by equals, so only the first equal entry is removed; a null list or an
        // absent parameter leaves everything unchanged.
        int atIndex = this.parameters.indexOf(parameter);
        if (atIndex < 0)
            return;

        this.parameters.remove(atIndex);
    }

    @Override
    public IParameter getParameter(String paramName) {
        // Lookup by name is delegated; the IIdentifier overload below funnels into this one.
        return CollectionSupport.findNamedEntry(this.parameters, paramName);
    }

    @Override
    public IParameter getParameter(IIdentifier paramId) {
        // Checked only when assertions are enabled; otherwise a null id fails at toString with a
        // NullPointerException.
        assert paramId != null;

        String paramName;

        // IdentifierImpl exposes its raw id, while any other identifier is matched by its toString
        // text.
        if (paramId instanceof IdentifierImpl)
            paramName = ((IdentifierImpl) paramId).getId();
        else
            paramName = paramId.toString();

        return getParameter(paramName);
    }

    @Override
    public void setParameters(List<IParameter> parameters) {
        // Keeps the caller's list itself, not a copy, so later changes to that list show up here;
        // null clears all parameters.
        this.parameters = parameters;

        if (this.parameters != null) {
            for (IParameter parameter : this.parameters)
                parameter.setParent(this);
        }
    }

    private void populateFromAnnotation(Method method) {
        this.name = method.getName();

        PageOperation pageOperationAnno = method.getAnnotation(PageOperation.class);

        // A missing annotation or an empty title falls back to the method name, e.g. a method
        // login annotated with title "" is titled login.
        this.title = (pageOperationAnno == null || StringSupport.isNullOrEmpty(pageOperationAnno.title())) ? method.getName() : pageOperationAnno.title();
        // An empty expression is stored as null, the same as when the annotation is missing.
        this.apiCallTitleExpression = pageOperationAnno == null ? null : StringSupport.nullIfEmpty(pageOperationAnno.apiCallTitleExpression());

        // Method-level annotations are kept for the result parameters built after the argument
        // loop.
        Annotation methodAnnos[] = method.getAnnotations();

        Class<?> paramTypes[] = method.getParameterTypes();
        Annotation paramAnnotations[][] = method.getParameterAnnotations();

        Paranamer paranamer = new BytecodeReadingParanamer();

        // With false, Paranamer returns no names instead of throwing when the class carries no
        // parameter-name debug data; the name fallback in the loop covers that case.
        String parameterNames[] = paranamer.lookupParameterNames(method, false);

        int paramIndex = 0;
        for (Class<?> paramType : paramTypes) {
            // getParameterAnnotations is indexed in step with getParameterTypes, so paramIndex
            // picks this argument's annotations.
            Annotation paramAnnos[] = paramAnnotations[paramIndex];

            TestApiParameter testApiParamAnno = null;
            // Only the first TestApiParameter on the argument is used.
            for (Annotation paramAnno : CollectionSupport.safeIterable(paramAnnos)) {
                if (paramAnno instanceof TestApiParameter) {
                    testApiParamAnno = (TestApiParameter) paramAnno;
                    break;
                }

            }

            // Falls back to argN when names are missing or too few, e.g. the third argument with
            // no names found becomes arg2.
            String parameterName = (parameterNames == null || parameterNames.length <= paramIndex) ? "arg" + paramIndex : parameterNames[paramIndex];
            // An empty or absent annotation title falls back to the parameter name just chosen.
            String parameterTitle = (testApiParamAnno == null || StringSupport.isNullOrEmpty(testApiParamAnno.title())) ? parameterName : testApiParamAnno.title();

            TestApiParameterImpl inputParam = new TestApiParameterImpl(this, paramType,
                    parameterName, parameterTitle, testApiParamAnno, paramAnnos, IParameter.ParameterDirection.In);

            // Input sequence numbers follow argument position starting at 0.
            inputParam.setSequenceNumber(paramIndex);

            this.addParameter(inputParam);

            paramIndex++;
        }

        // Add the output parameter:
        Class<?> returnType = method.getReturnType();
        // void.class counts as primitive, so void must be ruled out here before the type test
        // below.
        if (returnType != null && !void.class.equals(returnType)) {
            // Only scalar-like results get output parameters: an int, Integer, String, Date or
            // ArrayList return qualifies, while a return of any other class adds none.
            if (String.class.equals(returnType)
                    || returnType.isPrimitive()
                    || Number.class.isAssignableFrom(returnType)
                    || Date.class.isAssignableFrom(returnType)
                    || Boolean.class.isAssignableFrom(returnType)
                    || List.class.isAssignableFrom(returnType)) {

                // The annotation shared by both result parameters comes from the method itself,
                // not from an argument.
                TestApiParameter testApiParamAnno = null;
                if (methodAnnos != null) {
                    for (Annotation paramAnno : methodAnnos) {
                        if (paramAnno instanceof TestApiParameter) {
                            testApiParamAnno = (TestApiParameter) paramAnno;
                            break;
                        }
                    }
                }

                // Create the parameter for the Result Name:
                TestApiParameterImpl resultNameParam = new TestApiParameterImpl(this, returnType,
                        "resultName", "Result Name", testApiParamAnno, methodAnnos, IParameter.ParameterDirection.Out);
                // 1001 and 1002 lie above the input range of 0 to argument count minus one, so no
                // input shares their sequence numbers unless the method has more than 1001
                // arguments.
                resultNameParam.setSequenceNumber(1001);
                resultNameParam.setParameterDirection(IParameter.ParameterDirection.Out);
                resultNameParam.setResultNameParameter(true);

                this.addParameter(resultNameParam);

                // And the result scope, declared as a ValueScope output parameter:
                TestApiParameterImpl resultScopeParam = new TestApiParameterImpl(this, ValueScope.class,
                        "resultScope", "Result Scope", testApiParamAnno, methodAnnos, IParameter.ParameterDirection.Out);
                resultScopeParam.setSequenceNumber(1002);
                resultScopeParam.setParameterDirection(IParameter.ParameterDirection.Out);
                // The result goes to Test scope unless another scope is chosen for it.
                resultScopeParam.setDefaultValue(ValueScope.Test.name());
                resultScopeParam.setResultScopeParameter(true);

                this.addParameter(resultScopeParam);
            }
        }

    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Ids 1 to 6 and 21 must match those written in toPortable; the last argument is the
        // default passed for each field.
        this.name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
        this.title = serializer.getString(2, "title", IPortable.FieldPlacement.AsAttribute, null);
        this.summary = serializer.getPortable(3, "summary", "content", IPortable.FieldPlacement.AsElement, null);
        this.remarks = serializer.getPortable(4, "remarks", "content", IPortable.FieldPlacement.AsElement, null);
        this.binding = serializer.getString(5, "binding", IPortable.FieldPlacement.AsAttribute, null);
        this.apiCallTitleExpression = serializer.getString(6, "apiCallTitleExpression", IPortable.FieldPlacement.AsAttribute, null);

        // Routed through setParameters so each loaded parameter gets this method as its parent;
        // the cast to List<IParameter> is unchecked.
        this.setParameters((List<IParameter>) serializer.getList(21, "params", IPortable.FieldPlacement.AsElement, null));

        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.title, 2, "title", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.summary, 3, "summary", IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.remarks, 4, "remarks", IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.binding, 5, "binding", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.apiCallTitleExpression, 6, "apiCallTitleExpression", IPortable.FieldPlacement.AsAttribute, null);

        serializer.put(this.parameters, 21, "params", IPortable.FieldPlacement.AsElement, null);
    }
}
