/*
 * Models one action on a page block, built either from a Java method carrying a PageInteraction
 * annotation or from portable serialized data. populateFromAnnotation reads the method's name,
 * title, default flag and priority, and turns each method argument into an In parameter. For a
 * non-void return it also adds two Out parameters that name and scope the stored result.
 * Parameters live in a lazily created list, and every add or bulk set points each parameter's
 * parent back to this interaction. fromPortable and toPortable use the same field numbers and
 * names, so a saved interaction reads back into the same fields.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IHasInteractions;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IInteraction;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.annotations.PageInteraction;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.thoughtworks.paranamer.BytecodeReadingParanamer;
import com.thoughtworks.paranamer.Paranamer;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents an action which can be performed on the portion of the page that the
 * block represents.
 */
public class InteractionImpl extends PropertyChangeBase implements IInteraction {

    private String    name;
    private String    title;
    private boolean   defaultInteraction;
    private int       priority;

    /**
     * If there is more than one way that the interaction can be used
     * (for example, searching in a box with various parameters), then information
     * can be included that tells the user how to choose the form to be used.
     */
    private IFormattedContent summary;
    private IFormattedContent remarks;

    private List<IParameter> parameters;

    public InteractionImpl() {
    }

    /**
     * Fills the fields from the method through populateFromAnnotation; a method without
     * PageInteraction yields only a name.
     */
    public InteractionImpl(final IHasInteractions parent, final Method method) {
        populateFromAnnotation(method);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(final String name) {
        // The previous value is kept so the change event carries both the old and the new name.
        final String oldName = this.name;
        this.name = name;
        firePropertyChange("name", oldName, name);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(final String title) {
        this.title = title;
    }

    public boolean isDefaultInteraction() {
        return defaultInteraction;
    }

    public void setDefaultInteraction(final boolean defaultInteraction) {
        this.defaultInteraction = defaultInteraction;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(final int priority) {
        this.priority = priority;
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
        // As with the name, the old remarks are captured before assignment so the fired change
        // reports both values.
        final IFormattedContent oldRemarks = this.remarks;
        this.remarks = remarks;
        firePropertyChange("remarks", oldRemarks, remarks);
    }

    /**
     * Some interactions will have published API documentation.
     * This is the URL String that can be used to access that.
     */
    @Override
    public String getDocumentationUrlString() {
        return null;
    }

    @Override
    public void setDocumentationUrlString(final String urlString) {
    }

    @Override
    public List<IParameter> getParameters() {
        // Returns null, not an empty list, until a parameter is added or a list is set.
        return parameters;
    }

    @Override
    public void addParameter(final IParameter param) {
        // The list is created on first add, so interactions without parameters keep a null list.
        if (parameters == null) {
            parameters = new ArrayList<>();
        }
        parameters.add(param);
        // The parent is set after insertion so the parameter can navigate back to this
        // interaction.
        param.setParent(this);
    }

    @Override
    public void addParameter(final int atIndex, final IParameter param) {
        if (parameters == null) {
            parameters = new ArrayList<>();
        }
        // atIndex must lie between 0 and the current size; on a freshly created list only 0 is
        // accepted, as ArrayList.add throws IndexOutOfBoundsException otherwise.
        parameters.add(atIndex, param);
        param.setParent(this);
    }

    @Override
    public void removeParameter(final IParameter parameter) {
        if (parameters == null) {
            return;
        }
        // indexOf matches with equals, so only the first equal entry is removed; a parameter not
        // in the list is ignored.
        final int atIndex = parameters.indexOf(parameter);
        if (atIndex < 0) {
            return;
        }
        parameters.remove(atIndex);
    }

    @Override
    public IParameter getParameter(final String paramName) {
        // Lookup by name is delegated to CollectionSupport.findNamedEntry, which receives the list
        // even while it is still null.
        return CollectionSupport.findNamedEntry(parameters, paramName);
    }

    @Override
    public IParameter getParameter(final IIdentifier paramId) {
        // The assert only runs when assertions are enabled; otherwise a null id fails at
        // toString().
        assert (paramId != null);
        String paramName = null;
        // An IdentifierImpl is matched by its id string, and any other identifier by its
        // toString() text.
        if (paramId instanceof IdentifierImpl) {
            paramName = ((IdentifierImpl) paramId).getId();
        } else {
            paramName = paramId.toString();
        }
        return getParameter(paramName);
    }

    @Override
    public void setParameters(final List<IParameter> parameters) {
        // The given list is kept by reference, so later changes by the caller show here; each
        // entry is re-parented to this interaction.
        this.parameters = parameters;
        if (this.parameters != null) {
            for (final IParameter parameter : this.parameters) {
                parameter.setParent(this);
            }
        }
    }

    private void populateFromAnnotation(final Method method) {
        // The name is set before the annotation check, so unannotated methods still get a name and
        // the title fallback below can use it.
        name = method.getName();
        final PageInteraction pageInteractionAnno = method.getAnnotation(PageInteraction.class);
        if (pageInteractionAnno == null) {
            return;
        }

        // An empty annotation title falls back to a display name built from the method name.
        title = StringSupport.firstNotNullOrEmpty(pageInteractionAnno.title(), StringSupport.toDisplayName(getName()));
        defaultInteraction = pageInteractionAnno.defaultInteraction();
        priority = pageInteractionAnno.priority();

        final Annotation[] methodAnnos = method.getAnnotations();
        final Class<?> paramTypes[] = method.getParameterTypes();
        final Annotation[][] paramAnnotations = method.getParameterAnnotations();

        // Argument names come from Paranamer; when it yields null or too few names, the loop falls
        // back to arg0, arg1 and so on by position.
        final Paranamer paranamer = new BytecodeReadingParanamer();
        final String[] parameterNames = paranamer.lookupParameterNames(method, false);
        int position = 0;
        for (final Class<?> paramType : paramTypes) {
            final Annotation[] paramAnnos = paramAnnotations[position];
            TestApiParameter testApiParamAnno = null;
            // Only the first TestApiParameter on each argument counts; safeIterable lets a null
            // annotation array pass as empty.
            for (final Annotation paramAnno : CollectionSupport.safeIterable(paramAnnos)) {
                if (paramAnno instanceof TestApiParameter) {
                    testApiParamAnno = (TestApiParameter) paramAnno;
                    break;
                }
            }
            String parameterName;
            if (parameterNames != null && parameterNames.length > position) {
                parameterName = parameterNames[position];
            } else {
                parameterName = "arg" + position;
            }
            String parameterTitle;
            // A missing annotation, or one with an empty title, gives a title derived from the
            // argument name.
            if (testApiParamAnno == null || StringUtils.isEmpty(testApiParamAnno.title())) {
                parameterTitle = StringSupport.toDisplayName(parameterName);
            } else {
                parameterTitle = testApiParamAnno.title();
            }
            final TestApiParameterImpl inputParam = new TestApiParameterImpl(this, paramType, parameterName, parameterTitle, testApiParamAnno, paramAnnos, IParameter.ParameterDirection.In);
            // Sequence numbers follow argument order from 0, keeping inputs ahead of the result
            // parameters numbered 1001 and 1002.
            inputParam.setSequenceNumber(position);
            addParameter(inputParam);
            ++position;
        }

        final Class<?> returnType = method.getReturnType();
        // void.class is itself primitive, so it needs its own check before the primitive test;
        // every other return type goes on to add result parameters.
        if (returnType == null || void.class.equals(returnType) || (!returnType.isPrimitive() && !Object.class.isAssignableFrom(returnType))) {
            return;
        }

        // There is an implied return value for all primitive types, strings, and anything else other than void methods
        TestApiParameter testApiParamAnno = null;
        // The result parameters take their TestApiParameter from the method's own annotations, not
        // from any argument's.
        if (methodAnnos != null) {
            for (final Annotation paramAnno : methodAnnos) {
                if (paramAnno instanceof TestApiParameter) {
                    testApiParamAnno = (TestApiParameter) paramAnno;
                    break;
                }
            }
        }

        final TestApiParameterImpl resultNameParam = new TestApiParameterImpl(this, returnType, "resultName", "Result Name", testApiParamAnno, methodAnnos, IParameter.ParameterDirection.Out);
        resultNameParam.setSequenceNumber(1001);
        resultNameParam.setParameterDirection(IParameter.ParameterDirection.Out);
        // For example, a method search(String term, int count) returning String gets inputs term
        // and count at sequence numbers 0 and 1, and a result name defaulting to "SearchResult".
        resultNameParam.setDefaultValue(StringSupport.firstToUpper(getName()) + "Result");
        resultNameParam.setResultNameParameter(true);
        addParameter(resultNameParam);

        final TestApiParameterImpl resultScopeParam = new TestApiParameterImpl(this, ValueScope.class, "resultScope", "Result Scope", testApiParamAnno, methodAnnos, IParameter.ParameterDirection.Out);
        resultScopeParam.setSequenceNumber(1002);
        resultScopeParam.setParameterDirection(IParameter.ParameterDirection.Out);
        // Results default to the Test scope unless another ValueScope is chosen.
        resultScopeParam.setDefaultValue(ValueScope.Test.name());
        resultScopeParam.setResultScopeParameter(true);
        addParameter(resultScopeParam);
    }

    @Override
    public Object fromPortable(final IPortableSerializer serializer) {
        // Field numbers 1 to 6 and 21 with these names mirror toPortable; priority defaults to -1
        // and defaultInteraction to false when absent.
        name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
        title = serializer.getString(2, "title", IPortable.FieldPlacement.AsAttribute, null);
        defaultInteraction = serializer.getBoolean(3, "defaultInteraction", IPortable.FieldPlacement.AsAttribute, false);
        priority = serializer.getInt(4, "priority", IPortable.FieldPlacement.AsAttribute, -1);
        summary = (IFormattedContent) serializer.getPortable(5, "summary", "content", IPortable.FieldPlacement.AsElement, null);
        remarks = (IFormattedContent) serializer.getPortable(6, "remarks", "content", IPortable.FieldPlacement.AsElement, null);
        // Going through setParameters re-parents every deserialized parameter to this interaction.
        setParameters(serializer.getList(21, "params", IPortable.FieldPlacement.AsElement, null));

        return this;
    }

    @Override
    public void toPortable(final IPortableSerializer serializer) {
        serializer.put(name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(title, 2, "title", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(defaultInteraction, 3, "defaultInteraction", IPortable.FieldPlacement.AsAttribute, false);
        serializer.put(priority, 4, "priority", IPortable.FieldPlacement.AsAttribute, -1);
        // Summary and remarks are written as nested elements, while the scalar fields above are
        // written as attributes.
        serializer.put(summary, 5, "summary", IPortable.FieldPlacement.AsElement, null);
        serializer.put(remarks, 6, "remarks", IPortable.FieldPlacement.AsElement, null);
        serializer.put(parameters, 21, "params", IPortable.FieldPlacement.AsElement, null);
    }
}
