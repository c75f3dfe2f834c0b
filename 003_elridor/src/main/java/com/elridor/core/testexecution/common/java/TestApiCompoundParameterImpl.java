/*
 * Describes a test API parameter whose value is itself a structured type, holding an ordered list
 * of child parameters that point back to it as parent. The reflective constructor picks a type to
 * inspect: the field's declared type, or the class named by containedType, or a page-object
 * table's row class. It turns that type's public fields into child parameters, recursing through
 * new compound instances for nested structured types. Children can later be added, inserted,
 * removed or replaced, and each of those paths updates the parent link. getParameter resolves
 * dotted names by walking down this tree. fromPortable and toPortable carry containedType and the
 * children on top of the base parameter's fields.
 */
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
import com.elridor.core.testapi.annotations.WebComponent;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class TestApiCompoundParameterImpl extends TestApiParameterImpl implements ITestApiCompoundParameter {
    public static final String PORTABLE_TAG = "compoundApiParam";

    /**
     * Fully qualified class name of the type whose fields became the children. It stays null when
     * neither containedType nor a table row supplied a type.
     */
    private String containedType;
    private List<IParameter> childParameters;

    public TestApiCompoundParameterImpl() { 
    }
    
    public TestApiCompoundParameterImpl(ClassLoader classLoader, IHasParameters testApiImpl, Field field, TestApiParameter testApiParameterAnno, Annotation[] annotation) {
        super(testApiImpl, field, testApiParameterAnno, annotation);

        populateFromAnnotation(classLoader, field, field.getType(), testApiParameterAnno, annotation);
    }

    /**
     * Unlike the field constructor, this one does not call populateFromAnnotation. The instance
     * therefore starts with no children and no containedType until setParameters or addParameter
     * fills them.
     */
    public TestApiCompoundParameterImpl(ClassLoader classLoader, IHasParameters testApiImpl, Class<?> parameterType, String name, TestApiParameter testApiParameterAnno, Annotation[] annotation) {
        super(testApiImpl, parameterType, name, testApiParameterAnno, annotation);
    }

    @Override
    public String getContainedType() {
        return containedType;
    }

    @Override
    public void setContainedType(String containedType) {
        this.containedType = containedType;
    }
    
    @Override
    public List<IParameter> getParameters() {
        return childParameters;
    }
    
    /**
     * Keeps the given list itself as the child list and points each entry's parent at this
     * parameter. A null list leaves the parameter with no children.
     */
    @Override
    public void setParameters(List<IParameter> params) {
        this.childParameters = params;
        if (childParameters != null) {
            for (IParameter childParameter : childParameters) {
                childParameter.setParent(this);
            }
        }
    }
    
    /**
     * Creates the list on first use, so a parameter that never had children may hold null rather
     * than an empty list.
     */
    @Override
    public void addParameter(IParameter param) {
        if (childParameters == null) {
            childParameters = new ArrayList<IParameter>();
        }
        this.childParameters.add(param);
        param.setParent(this);
    }
    
    /**
     * atIndex follows List.add rules: it must run from 0 up to the current size. Any other index
     * throws IndexOutOfBoundsException before the parent is changed.
     */
    @Override
    public void addParameter(int atIndex, IParameter param) {
        if (childParameters == null) {
            this.childParameters = new ArrayList<IParameter>();
        }
        this.childParameters.add(atIndex, param);
        param.setParent(this);
    }

    /**
     * Does nothing when there is no list or the parameter is not in it. Otherwise it removes the
     * first equal entry and clears its parent. It then fires a "childParameters" change with the
     * former index, the removed parameter and null.
     */
    @Override
    public void removeParameter(IParameter parameter) {
        if (childParameters == null) {
            return;
        }

        int atIndex = childParameters.indexOf(parameter);
        if (atIndex < 0) {
            return;
        }

        this.childParameters.remove(atIndex);
        parameter.setParent(null);
        this.firePropertyChange("childParameters", atIndex, parameter, null);
    }

    
    /**
     * Works out the type whose fields become children in three steps. First, an explicit
     * containedType replaces the field type. Then an annotation on the field that is marked with
     * PageObjectTable supplies its row class, which replaces the type again. Finally, the chosen
     * type's own annotations are checked for frame, block and web-component markers. For example,
     * a List field whose TestApiParameter names containedType Address gets its children from
     * Address's public fields.
     */
    private void populateFromAnnotation(ClassLoader classLoader, Field field, Class<?> fieldType, TestApiParameter testApiParameterAnno, Annotation[] annotations) {
        
        if (testApiParameterAnno != null && !Void.class.equals(testApiParameterAnno.containedType())) {
            containedType = testApiParameterAnno.containedType().getName();
            fieldType = testApiParameterAnno.containedType();
        }
        
        boolean isPageObjectRow = false;
        // PageObjectTable is a meta-annotation, so the concrete annotation type is not known here
        // and its row() member is looked up by name. The first annotation that yields a row class
        // wins. A failing lookup is printed and the loop moves on to the next annotation.
        if (annotations != null) {
            for (Annotation fieldAnno : annotations) {
                if (fieldAnno.annotationType().isAnnotationPresent(PageObjectTable.class)) {
                    // Process rows in table

                    // TODO Determine if this the only way to determine row object type?
                    try {
                        Method rowMethod = fieldAnno.annotationType().getMethod("row");
                        // If row() does not return a Class, the cast throws and control lands in
                        // the catch block.
                        fieldType = (Class<?>)rowMethod.invoke(fieldAnno);
                        containedType = ((Class<?>)fieldType).getName();
                        isPageObjectRow = true;
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        boolean isPageObjectFrame = false;
        boolean isPageObjectBlock = false;
        boolean isWebComponent = false;
        // isPageObjectFrame and isPageObjectBlock are set when an annotation on the type carries
        // that marker as a meta-annotation. isWebComponent instead requires the annotation type to
        // be WebComponent or a subtype of it.
        for (Annotation typeAnno : fieldType.getAnnotations()) {
            if (typeAnno.annotationType().isAnnotationPresent(PageObjectFrame.class)) {
                isPageObjectFrame = true;
            }
            if (typeAnno.annotationType().isAnnotationPresent(PageObjectBlock.class)) {
                isPageObjectBlock = true;
            }
            if (WebComponent.class.isAssignableFrom(typeAnno.annotationType())) {
                isWebComponent = true;
            }
        }
        
        // Row and frame types add a matching value type to this parameter. Block and web-component
        // types only widen which fields are taken below.
        if (isPageObjectRow) {
            this.addValueType(new UiRowValueType());
        }

        if (isPageObjectFrame) {
            this.addValueType(new UiFrameValueType());
        }
        
        // Take the annotations on the fields of the class type
        
        for (Field testApiField : fieldType.getFields()) {
            
            // getFields returns public fields only, including inherited ones.
            TestApiParameter testApiParameter = testApiField.getAnnotation(TestApiParameter.class);
            
            // For row, frame, block and web-component types, every public field becomes a child.
            // For any other type, only fields carrying TestApiParameter do.
            if (     isPageObjectRow 
                  || isPageObjectFrame 
                  || isPageObjectBlock 
                  || isWebComponent 
                  || testApiParameter != null) {

        		TestApiParameterImpl testApiParameterMetadata;
                // The checks run in this order, so a type that counts as compound and is also a
                // PageControl or SalesforcePage becomes a compound child. Compound children are
                // built by the same constructor, which repeats this process for their own types.
                if (isCompoundApiParameter(classLoader, testApiField, testApiField.getType(), testApiParameter)) {
        			testApiParameterMetadata = new TestApiCompoundParameterImpl(classLoader, parent, testApiField, testApiParameter, testApiField.getAnnotations());
        		} else if (isPageControl(classLoader, testApiField, testApiField.getType(), testApiParameter)) {
                    testApiParameterMetadata = new TestApiParameterImpl(parent, testApiField, testApiParameter, testApiField.getAnnotations());
                	IValueType valueType = new UiPageControlType();
                    // The control's class is stored under the pageControlSource constraint by
                    // canonical name. For a nested class that name uses a dot, e.g. Outer.Button
                    // rather than Outer$Button.
                    valueType.addValueTypeConstraint("pageControlSource", testApiField.getType().getCanonicalName()); 
                    List<IValueType> valueTypes = new ArrayList<IValueType>(); valueTypes.add(valueType);
                    ((TestApiParameterImpl)testApiParameterMetadata).setValueTypes(valueTypes);
                } else if (isPageObject(classLoader, testApiField, testApiField.getType(), testApiParameter)) {
                    testApiParameterMetadata = new TestApiParameterImpl(parent, testApiField, testApiParameter, testApiField.getAnnotations());
                	IValueType valueType = new UiPageObjectType();
                    List<IValueType> valueTypes = new ArrayList<IValueType>(); valueTypes.add(valueType);
                    ((TestApiParameterImpl)testApiParameterMetadata).setValueTypes(valueTypes);
                } else {
                    testApiParameterMetadata = new TestApiParameterImpl(parent, testApiField, testApiParameter, testApiField.getAnnotations());
                }
        		// addParameter sets this compound as the child's parent after the child has been
        		// constructed.
        		addParameter(testApiParameterMetadata);
            }
        }
    }

    /**
     * A field counts as compound when its type is not primitive and any one of these holds. The
     * field carries a PageObjectTable-marked annotation. Its type, or its containedType, carries a
     * row, frame, block or web-component marker. Or that type has a public field annotated with
     * TestApiParameter. The table test reads the field's own annotations before containedType is
     * applied, matching the order used in populateFromAnnotation.
     */
    private boolean isCompoundApiParameter(ClassLoader classLoader, Field field, Class<?> fieldType, TestApiParameter testApiParameterAnno) {
        if (fieldType == null || fieldType.isPrimitive()) {
            return false;
        }
        
        for (Annotation fieldAnno : field.getAnnotations()) {
            if (fieldAnno.annotationType().isAnnotationPresent(PageObjectTable.class)) {
                return true;
            }
        }
        
        if (testApiParameterAnno != null && !Void.class.equals(testApiParameterAnno.containedType())) {
            fieldType = testApiParameterAnno.containedType();
        }
        
        for (Annotation anno : fieldType.getAnnotations()) {
            if (anno.annotationType().isAnnotationPresent(PageObjectRow.class)) {
                return true;
            }
            if (anno.annotationType().isAnnotationPresent(PageObjectFrame.class)) {
                return true;
            }
            if (anno.annotationType().isAnnotationPresent(PageObjectBlock.class)) {
                return true;
            }
            if (anno.annotationType().isAnnotationPresent(PageObjectBlock.class)) {
                return true;
            }
            if (WebComponent.class.isAssignableFrom(anno.annotationType())) {
                return true;
            }
        }
        for (Field subField : fieldType.getFields()) {        
            if (subField.isAnnotationPresent(TestApiParameter.class)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Looks for PageControl on the type itself through Class.isAnnotationPresent, not as a
     * meta-annotation as the structured-type checks do.
     */
    private boolean isPageControl(ClassLoader classLoader, Field field, Class<?> fieldType, TestApiParameter testApiParameterAnno) {
        if (fieldType == null || fieldType.isPrimitive()) {
            return false;
        }
        return fieldType.isAnnotationPresent(PageControl.class);
    }

    /**
     * Same test as isPageControl, but for the SalesforcePage annotation.
     */
    private boolean isPageObject(ClassLoader classLoader, Field field, Class<?> fieldType, TestApiParameter testApiParameterAnno) {
        if (fieldType == null || fieldType.isPrimitive()) {
            return false;
        }
        return fieldType.isAnnotationPresent(SalesforcePage.class);
    }
        
    /**
     * Reads the base fields first, then containedType under id 20 and the children under id 21.
     * Going through setParameters makes each restored child point back to this parameter.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object fromPortable(IPortableSerializer serializer) {
        super.fromPortable(serializer);
        // Attributes
        containedType = serializer.getString(20, "containedType", IPortable.FieldPlacement.AsAttribute, null);
        // Elements
        setParameters((List<IParameter>)serializer.getList(21, "childParams", IPortable.FieldPlacement.AsElement, null));   

        return this;
    }

    /**
     * Mirrors fromPortable: base fields first, then ids 20 and 21. The child list is passed as
     * held, so it is null when there are no children.
     */
    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);
        // Attributes
        serializer.put(containedType, 20, "containedType", IPortable.FieldPlacement.AsAttribute, null);

        // Elements
        serializer.put(childParameters, 21, "childParams", IPortable.FieldPlacement.AsElement, null);
    }

    /**
     * A compound parameter never reports itself as the result-name parameter.
     */
    @Override
    public boolean isResultNameParameter() {
        return false;
    }
    
    /**
     * Get the parameter with the specified name.
     * 
     * Compound parameter names are formed from a hierarchy of parameter names with the parameter name <br/>
     * segments separated by dots, e.g. "parent.child"
     * 
     * @param paramId The parameter to find (normal or compound)
     * @return The child paramater
     */
    @Override
    public IParameter getParameter(IIdentifier paramId) {
        // The assert only runs when assertions are enabled. An IdentifierImpl contributes its id
        // and any other identifier its toString text; that text is then looked up as a name.
        assert(paramId != null);

    	String paramName;
        if (paramId instanceof IdentifierImpl) {
        	paramName = ((IdentifierImpl)paramId).getId();
        } else {
        	paramName = paramId.toString();
        }
    	return getParameter(paramName);
    }

    /**
     * Returns null whenever there are no children, dotted names included.
     */
    @Override
    public IParameter getParameter(String paramName) {
        if (CollectionSupport.isNullOrEmpty(childParameters)) {
            return null;
        }
    
        // The dot is escaped because split takes a regular expression. Trailing empty parts are
        // dropped, so "a." gives one part and is looked up whole as "a.".
        final String[] compoundNameParts = paramName.split("\\.");
        if (compoundNameParts.length <= 1) {
        	return CollectionSupport.findNamedEntry(childParameters, paramName);
        } else if (compoundNameParts.length > 1) {
        	// Find the child object and delegate the request to this child object
        	String parentParamName = compoundNameParts[0];
    	    // Example: "address.city.zip" takes "address" and finds the first child with that name
    	    // that also has parameters. It then asks that child for "city.zip", recursing one
    	    // level per segment. Same-named children without parameters are skipped, and null is
    	    // returned if nothing matches.
    	    for (IParameter item : childParameters) {
    	        if (item instanceof IHasParameters) {
    	            
    	        	if (item.getName().equals(parentParamName)) {
    	                IHasParameters compoundParam = (IHasParameters)item;
    	                
    	                return compoundParam.getParameter(paramName.substring(parentParamName.length() + 1));
    	            }
    	        }
    	    }
            
            // Not found
            return null;
        } else {
            // Not found
            return null;
        }
    }
    
}
