package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.ITestApiCompoundParameter;
import com.elridor.core.model.base.api.IHasParameters;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.model.base.java.UiFrameValueType;
import com.elridor.core.model.base.java.UiPageControlType;
import com.elridor.core.model.base.java.UiPageObjectType;
import com.elridor.core.model.base.java.UiRowValueType;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.testapi.annotations.PageControl;
import com.elridor.core.testapi.annotations.PageObjectBlock;
import com.elridor.core.testapi.annotations.PageObjectFrame;
import com.elridor.core.testapi.annotations.PageObjectRow;
import com.elridor.core.testapi.annotations.PageObjectTable;
import com.elridor.core.testapi.annotations.SalesforcePage;
import com.elridor.core.testapi.annotations.TestApiParameter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The implementation for a compound (or complex) parameter. This is a parameter with
 * a list of child parameters.
 *
 */
public class TestApiCompoundParameterImpl extends TestApiParameterImpl implements ITestApiCompoundParameter
{
    /**
     * The portable tag.
     */
    public static final String        PORTABLE_TAG      = "compoundApiParam";
    /**
     * The object type contained within the compound parameter.
     */
    private String      containedType;

    /**
     * The child parameters of this parameter.
     */
    private List<IParameter> childParameters;

    /**
     * Default constructor.
     */
    public TestApiCompoundParameterImpl()
    {
    }

    /**
     * Initialises a new instance of the TestApiCompoundParameterImpl class from an annotated java field.
     *
     * @param classLoader The class loader to use to load the parameter's underlying
     *        class.
     * @param testApiImpl The declaring TestApiImpl object.
     * @param field The field that represents the parameter.
     * @param testApiParameterAnno The TestApiParameter annotation if present; otherwise null.
     * @param annotations The annotations of the field.
     */
    public TestApiCompoundParameterImpl(final ClassLoader classLoader, final IHasParameters testApiImpl,
            final Field field, final TestApiParameter testApiParameterAnno, final Annotation[] annotations)
    {
        super(testApiImpl, field, testApiParameterAnno, annotations);
        // The super call runs first, so `this.parent` is already set when children are built from
        // the field's type.
        populateFromAnnotation(classLoader, field, field.getType(), testApiParameterAnno, annotations);
    }

    /**
     * Initialises a new instance of the TestApiCompoundParameterImpl class.
     *
     * @param classLoader The class loader.
     * @param testApiImpl The declaring object.
     * @param parameterType The type of the parameter.
     * @param name The name of the parameter.
     * @param testApiParameterAnno The TestApiParameter annotation if present; otherwise null.
     * @param annotations The annotations of the parameter.
     */
    public TestApiCompoundParameterImpl(final ClassLoader classLoader, final IHasParameters testApiImpl,
        final Class<?> parameterType, final String name, final TestApiParameter testApiParameterAnno,
        final Annotation[] annotations)
    {
        // This constructor does not read the type's fields, so `containedType` and the child list
        // stay null until they are set or deserialised.
        super(testApiImpl, parameterType, name, testApiParameterAnno, annotations);
    }

    /**
     * @return The object type contained within the compound parameter.
     */
    @Override
    public String getContainedType()
    {
        return containedType;
    }

    /**
     * @param containedType The contained type.
     */
    public void setContainedType(final String containedType)
    {
        this.containedType = containedType;
    }

    /**
     * @return The child parameters.
     */
    @Override
    public List<IParameter> getParameters()
    {
        // Returns the live list, or null if no child has been set or added yet.
        return childParameters;
    }

    /**
     * Sets the child parameters.
     *
     * @param params The child parameters.
     */
    public void setParameters(final List<IParameter> params)
    {
        // The given list is kept as is, not copied, and every child in it is re-parented to this
        // parameter. Passing null drops the children but leaves the old children's parent links
        // unchanged.
        childParameters = params;

        if (childParameters != null)
        {
            for (final IParameter childParam : childParameters)
            {
                childParam.setParent(this);
            }
        }
    }

    @Override
    public void addParameter(final IParameter param)
    {
        if (null == childParameters)
        {
            // The list is created lazily, so `getParameters` can return null until the first add.
            childParameters = new ArrayList<IParameter>();
        }
        childParameters.add(param);
        param.setParent(this);
    }

    @Override
    public void addParameter(final int atIndex, final IParameter param)
    {
        if (null == childParameters)
        {
            childParameters = new ArrayList<IParameter>();
        }
        // `atIndex` must lie in 0..size, and only 0 when the list was just created. Otherwise
        // `List.add` throws `IndexOutOfBoundsException` before the parent is set.
        childParameters.add(atIndex, param);
        param.setParent(this);
    }

    @Override
    public void removeParameter(final IParameter parameter)
    {
        if (null == childParameters)
        {
            return;
        }

        // `indexOf` matches by `equals`, and only the first match is removed. The index is taken
        // before removal so the change event can report where the child was.
        final int atIndex = childParameters.indexOf(parameter);
        if (atIndex < 0)
        {
            return;
        }

        // Clean
        childParameters.remove(atIndex);
        // Only removal fires a property change here; the add methods do not.
        parameter.setParent(null);

        // Notify
        firePropertyChange("childParameters", atIndex, parameter, null);
    }

    /**
     * Populates this instance from the fields and annotations of the fieldType parameter
     *
     * @param classLoader The class loader.
     * @param field The field from which this parameter was generated.
     * @param fieldType The type of the field.
     * @param testApiParameterAnno The TestApiParameter annotation if present; otherwise null.
     * @param annotations The annotations of the field.
     *
     */
    private void populateFromAnnotation(final ClassLoader classLoader, final Field field, Class<?> fieldType,
            final TestApiParameter testApiParameterAnno, final Annotation[] annotations)
    {
        // A `containedType` other than `Void` replaces the field's declared type. That class's
        // public fields then become the children; `Void` means "not set".
        if (testApiParameterAnno != null && !Void.class.equals(testApiParameterAnno.containedType()))
        {
            containedType = testApiParameterAnno.containedType().getName();
            fieldType = testApiParameterAnno.containedType();
        }

        boolean isPageObjectRow = false;
        boolean isPageObjectFrame = false;
        boolean isPageObjectBlock = false;

        if(null!=annotations)
        {
            // Test whether in a table among the annotations of the parameter
            for(Annotation fieldAnno: annotations)
            {
                // A field annotation that is itself annotated with `PageObjectTable` supplies its
                // row class through `row()`. That row class overrides both the declared type and
                // any `containedType` set above. Only the first such annotation that succeeds is
                // used, because of the `break`.
                if (fieldAnno.annotationType().isAnnotationPresent(PageObjectTable.class)) {
                    try {
                        // If contained in a table, overwrite the val type
                        Method rowMethod = fieldAnno.annotationType().getMethod("row");
                        // If `row()` is missing, fails, or returns something other than a `Class`,
                        // the trace is printed and the loop moves on to the next annotation with
                        // `fieldType` unchanged.
                        fieldType = (Class<?>) rowMethod.invoke(fieldAnno);
                        containedType = fieldType.getName();
                        isPageObjectRow = true;
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        // Test whether Frame or Block
        for(Annotation typeAnno: fieldType.getAnnotations())
        {
            // These flags come from meta-annotations on the resolved type, which is the row class
            // when the field is in a table.
            if(typeAnno.annotationType().isAnnotationPresent(PageObjectFrame.class))
            {
                isPageObjectFrame = true;
            }
            if(typeAnno.annotationType().isAnnotationPresent(PageObjectBlock.class))
            {
                isPageObjectBlock = true;
            }
        }

        if(isPageObjectRow)
        {
            // Rows and frames each get a value type. A block gets none; its flag only widens which
            // fields become children.
            this.addValueType(new UiRowValueType());
        }

        if(isPageObjectFrame)
        {
            this.addValueType(new UiFrameValueType());
        }

        // Test if there are sub-parameters
        for (final Field testApiField : fieldType.getFields())
        {
            // For row, frame or block types, every public field (including inherited ones) becomes
            // a child. For other types, only fields carrying `@TestApiParameter` do.
            final TestApiParameter testApiParameter = testApiField.getAnnotation(TestApiParameter.class);
            if (!(isPageObjectRow || isPageObjectFrame || isPageObjectBlock || testApiParameter != null))
            {
                continue;
            }
            final TestApiParameterImpl testApiParameterMetadata;
            // The order of these checks matters. A type that qualifies as compound is never
            // treated as a page control or page object.
            if (isCompoundApiParameter(classLoader, testApiField, testApiField.getType(), testApiParameter))
            {
                // Children are built with `this.parent` as their declaring object. `addParameter`
                // below then makes this parameter their parent.
                testApiParameterMetadata = new TestApiCompoundParameterImpl(classLoader, this.parent, testApiField,
                    testApiParameter, testApiField.getAnnotations());
            }
            else if (isPageControl(classLoader, testApiField, testApiField.getType(), testApiParameter))
            {
                testApiParameterMetadata = new TestApiParameterImpl(this.parent, testApiField,
                    testApiParameter, testApiField.getAnnotations());

                final IValueType valueType = new UiPageControlType();
                // The constraint records the control class by its canonical name.
                valueType.addValueTypeConstraint("pageControlSource",
                    testApiField.getType().getCanonicalName());
                List<IValueType> valueTypes = new ArrayList<IValueType>();
                valueTypes.add(valueType);
                testApiParameterMetadata.setValueTypes(valueTypes);
            }
            else if (isPageObject(classLoader, testApiField, testApiField.getType(), testApiParameter))
            {
                testApiParameterMetadata = new TestApiParameterImpl(this.parent, testApiField,
                    testApiParameter, testApiField.getAnnotations());

                final UiPageObjectType type = new UiPageObjectType();

                List<IValueType> valueTypes = new ArrayList<>();
                valueTypes.add(type);

                testApiParameterMetadata.setValueTypes(valueTypes);
            }
            else
            {
                testApiParameterMetadata = new TestApiParameterImpl(this.parent, testApiField,
                    testApiParameter, testApiField.getAnnotations());
            }

            addParameter(testApiParameterMetadata);
        }
    }

    /**
     * Determines if the field is a compound parameter, i.e. a non-primitive field that is
     * in a page object table, whose type is a page object row, frame or block, or whose type
     * has fields annotated with @TestApiParameter.
     *
     * @param classLoader The classloader to use to load the test method argument's type.
     * @param field The field that represents the compound parameter.
     * @param fieldType The type of the field.
     * @param testApiParameterAnno The TestApiParameter annotation if present; otherwise null.
     *
     * @return True if the field is a compound parameter; otherwise false.
     */
    private boolean isCompoundApiParameter(final ClassLoader classLoader, final Field field, Class<?> fieldType,
            final TestApiParameter testApiParameterAnno)
    {
        // Primitive and null types are never compound.
        if (fieldType == null || fieldType.isPrimitive())
        {
            return false;
        }

        final Annotation[] fieldAnnos = field.getAnnotations();

        // Test if in any of the annotations of the parameter there is a @PageObjectTable
        for(Annotation fieldAnno: fieldAnnos)
        {
            // The table check looks at the field's own annotations, before any `containedType`
            // substitution.
            if (fieldAnno.annotationType().isAnnotationPresent(PageObjectTable.class))
            {
                return true;
            }
        }
        // The remaining checks run against the contained type when the annotation names one.
        if (testApiParameterAnno != null && !Void.class.equals(testApiParameterAnno.containedType()))
        {
            fieldType = testApiParameterAnno.containedType();
        }

        // Test if there is a @PageObjectRow, @PageObjectFrame or @PageObjectBlock annotation at the class level
        for (Annotation anno : fieldType.getAnnotations())
        {
            if (anno.annotationType().isAnnotationPresent(PageObjectRow.class))
            {
                return true;
            }
            if (anno.annotationType().isAnnotationPresent(PageObjectFrame.class))
            {
                return true;
            }
            if (anno.annotationType().isAnnotationPresent(PageObjectBlock.class))
            {
                return true;
            }
        }

        // Test if there are any fields with @TestApiParameter annotation
        for (Field subField : fieldType.getFields())
        {
            if (subField.isAnnotationPresent(TestApiParameter.class))
            {
                return true;
            }
        }

        return false;
    }

    private boolean isPageControl(final ClassLoader classLoader, final Field field, Class<?> fieldType, TestApiParameter testApiParameterAnno)
    {
        if (fieldType == null || fieldType.isPrimitive())
        {
            return false;
        }

        return fieldType.isAnnotationPresent(PageControl.class);
    }

    private boolean isPageObject(final ClassLoader classLoader, final Field field, Class<?> fieldType, TestApiParameter testApiParameterAnno)
    {
        if (fieldType == null || fieldType.isPrimitive())
        {
            return false;
        }

        return fieldType.isAnnotationPresent(SalesforcePage.class);
    }

    @Override
    public Object fromPortable(final IPortableSerializer serializer)
    {
        super.fromPortable(serializer);

        // Ids 20 and 21, names and placements must match `toPortable`.
        containedType = serializer.getString(20, "containedType", IPortable.FieldPlacement.AsAttribute, null);

        // Going through `setParameters` restores each deserialised child's parent link. The raw
        // cast assumes the list holds only `IParameter` items.
        setParameters(serializer.getList(21, "childParams", IPortable.FieldPlacement.AsElement, null));

        return this;
    }

    @Override
    public void toPortable(final IPortableSerializer serializer)
    {
        super.toPortable(serializer);

        serializer.put(containedType, 20, "containedType", IPortable.FieldPlacement.AsAttribute, null);

        serializer.put(childParameters, 21, "childParams", IPortable.FieldPlacement.AsElement, null);
    }

    @Override
    public boolean isResultNameParameter()
    {
        return false;
    }

    @Override
    public IParameter getParameter(final IIdentifier paramId)
    {
        // The assert is only checked with `-ea`. Without it, a null id fails on `toString` below.
        assert paramId != null;

        String paramName;
        // `IdentifierImpl` yields its id directly; any other identifier falls back to `toString`.
        if (paramId instanceof IdentifierImpl)
        {
            paramName = ((IdentifierImpl) paramId).getId();
        }
        else
        {
            paramName = paramId.toString();
        }

        return getParameter(paramName);
    }

    @Override
    public IParameter getParameter(final String paramName)
    {
        if (CollectionSupport.isNullOrEmpty(childParameters))
        {
            return null;
        }

        // Dotted paths descend one level per segment. For example, "row.cell.value" finds child
        // "row" and asks it for "cell.value". A name without a dot, or "" (which splits to one
        // part), is looked up directly. A null name throws `NullPointerException`.
        final String[] compoundNameParts = paramName.split("\\.");

        if (compoundNameParts.length <= 1)
        {
            return CollectionSupport.findNamedEntry(childParameters, paramName);
        }

        if (compoundNameParts.length > 1)
        {
            final String parentParamName = compoundNameParts[0];
            for (final IParameter item : childParameters)
            {
                // Only the first compound child with a matching name is followed. Non-compound
                // children with that name are skipped, and null is returned if none matches.
                if ((item instanceof IHasParameters) && item.getName().equals(parentParamName))
                {
                    final IHasParameters compoundParam = (IHasParameters) item;
                    return compoundParam.getParameter(paramName.substring(parentParamName.length() + 1));
                }
            }
        }

        return null;
    }
}
