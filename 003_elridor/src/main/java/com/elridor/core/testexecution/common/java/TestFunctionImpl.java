/*
 * Describes one test function, either by reflecting over an annotated implementation class or by
 * being rebuilt from a serializer. The reflecting constructor sets the id from the class's
 * canonical name and runs analyseImpl. That method reads the TestFunction annotation for the
 * descriptive fields, then scans public fields for parameters, logger and execution context.
 * Finally it scans public methods to choose the execute method and any exception analyser. The
 * reflective members (class, constructor, fields, methods) are set only on that path; fromPortable
 * restores just the descriptive data, so after deserialization the implementation getters return
 * null.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.FormattedContentImpl;
import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestApiExceptionAnalyser;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestFunction;
import com.elridor.core.testapi.annotations.TestLogger;
import com.elridor.core.testexecution.common.exceptions.TestApiSetupError;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class TestFunctionImpl implements ITestFunction {
	
	public static final String PORTABLE_TAG = "func";
    private Class<?> implClass;
    private Constructor implCtor;

    private Field implTestLoggerField;
    private Field implTestExecutionContextField;
    private Method implExecuteMethod;
    private Method implExceptionAnalyserMethod;
    
    private String name;
    private String title;
    private IFormattedContent summary;
    private IFormattedContent remarks;
    private String documentationUrl;
    private String iconBase;
    private IIdentifier id;
    private List<String> testFunctionGroups;
    private List<IParameter> parameters; 
    private List<String> aliases;
    private TestApiReferenceImpl testApiReference;
    
    /** Serialization constructor */
    public TestFunctionImpl() {
    }
    
    /**
     * The assert is checked only when assertions are enabled. Without them, a null class fails
     * with a NullPointerException on the next lines instead.
     */
    public TestFunctionImpl(ClassLoader classLoader, Class<?> implClass) {
        assert implClass != null;
        this.implClass = implClass;
        // The identifier comes from getCanonicalName, which in Java is null for anonymous and
        // local classes.
        this.id = BaseModelFactory.makeIdentifier(implClass.getCanonicalName());
        this.analyseImpl(classLoader);
    }

    public Class<?> getImplClass() {
        return this.implClass;
    }

    public Constructor getImplCtor() {
        return this.implCtor;
    }

    public Method getImplExecuteMethod() {
        return this.implExecuteMethod;
    }

    public Field getImplTestLoggerField() {
        return this.implTestLoggerField;
    }

    public Field getImplTestExecutionContextField() {
        return this.implTestExecutionContextField;
    }

    public Method getImplExceptionAnalyserMethod() {
        return this.implExceptionAnalyserMethod;
    }
    
    
    //region ITestFunction Implementation

    /** 
     * Returns the parameter definitions as an ordered list.
     */
    @Override
    public List<IParameter> getParameters() {
        return parameters;
    }
    
    /** 
     * Adds a parameter definition to this test function.
     */
    @Override
    public void addParameter(IParameter param) {
    	// The list is created lazily because the serialization constructor leaves it null.
    	if (this.parameters == null) {
    		this.parameters = new ArrayList<IParameter>();
    	}
        this.parameters.add(param);
        // Each added parameter gets this function as its parent, so it can navigate back to its
        // owner.
        param.setParent(this);
    }

    /** 
     * Inserts a parameter definition to this test function.
     */
    @Override
    public void addParameter(int atIndex, IParameter param) {
    	if (this.parameters == null) {
    		this.parameters = new ArrayList<IParameter>();
    	}
        // atIndex must lie between 0 and the current size inclusive, as List.add(int, E) requires,
        // or an IndexOutOfBoundsException is thrown.
        this.parameters.add(atIndex, param);
        param.setParent(this);
    }

    /** 
     * Removes a parameter definition from this test function
     */
	@Override
	public void removeParameter(IParameter parameter) {
    	
		if (this.parameters == null) {
    		return;
    	}
    	
    	// indexOf compares with equals, so only the first equal entry is removed; the removed
    	// parameter's parent is left unchanged.
    	int atIndex = this.parameters.indexOf(parameter);
    	if (atIndex < 0) {
    		return;
    	}
    	
    	this.parameters.remove(atIndex);
	}
	
    /** 
     * Returns the parameter definition with the specified name - or null if no such definition exists.
     */
    @Override
    public IParameter getParameter(String paramName) {
        return CollectionSupport.findNamedEntry(parameters, paramName);
    }

    /** 
     * Returns the parameter definition with the specified id - or null if no such definition exists.
     */
    @Override
    public IParameter getParameter(IIdentifier paramId) {
        assert paramId != null;
        
        String paramName;
        // For IdentifierImpl the raw id string is used as the lookup name; any other identifier
        // type is converted with toString.
        if (paramId instanceof IdentifierImpl) {
            paramName = ((IdentifierImpl)paramId).getId();
        }
        else {
            paramName = paramId.toString();
        }
        
        return getParameter(paramName);
    }

    /** 
     * Sets the parameter definitions for this test function as a whole 
     */
    @Override
    public void setParameters(List<IParameter> parameters) {
    	
        // The given list is stored as is, not copied, so later changes to it by the caller show
        // through here. A null list is accepted.
        this.parameters = parameters;
        
        if (this.parameters != null) {
            for (IParameter parameter : this.parameters) {
                // Re-parents every parameter, which is also how fromPortable restores the parent
                // links of deserialized parameters.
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
		// The id is fixed by the reflecting constructor or by fromPortable, so it is never
		// reassigned through this setter.
		throw new UnsupportedOperationException("Can only be set via ctor.");
	}

	@Override
	public String getName() {
        return this.name;
    }

	@Override
	public void setName(String name) {
        this.name = name;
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
	public List<String> getTestFunctionGroups() {
        return this.testFunctionGroups;
    }

	@Override
	public void setTestFunctionGroups(List<String> groups) {
        this.testFunctionGroups = groups;
    }

	//endregion
    //region Analysis
    
    protected final void analyseImpl(final ClassLoader classLoader) throws TestApiSetupError {
        
    	// Get TestFunction annotation
    	final TestFunction testFunctionAnno = this.implClass.getAnnotation(TestFunction.class);
        // Without assertions enabled, a class lacking the annotation fails with a
        // NullPointerException on the next line.
        assert testFunctionAnno != null;
        
        // The name comes from functionName or else the class's simple name, and the title falls
        // back to that name. For example, a class ClickButton with empty functionName and title
        // gets both name and title "ClickButton".
        this.name = StringSupport.firstNotNullOrEmpty(testFunctionAnno.functionName(), this.implClass.getSimpleName());
        this.title = StringSupport.firstNotNullOrEmpty(testFunctionAnno.title(), this.name);
        // StringUtils.isEmpty is true for null or "", so an empty summary or remarks is stored as
        // null rather than as empty content.
        this.summary = StringUtils.isEmpty(testFunctionAnno.summary()) ? null : new FormattedContentImpl(testFunctionAnno.summary());
        this.remarks = StringUtils.isEmpty(testFunctionAnno.remarks()) ? null : new FormattedContentImpl(testFunctionAnno.remarks());
        this.documentationUrl = StringSupport.nullIfEmpty(testFunctionAnno.documentationUrl());
        
        this.aliases = CollectionSupport.asList(testFunctionAnno.aliases(), false, true);
        
        // Take TestFunction supplied function group - and ensure contained once
        this.testFunctionGroups = new ArrayList<String>();
        // Duplicate groups are dropped while the first occurrence keeps its place. For example,
        // {"ui","web","ui"} becomes [ui, web].
        for(String group : testFunctionAnno.defaultFunctionGroups()) {
        	if (!this.testFunctionGroups.contains(group)) {
        		this.testFunctionGroups.add(group);
        	}
        }
        
        // Get public ctor
        try {
            // getConstructor() with no arguments finds only a public no-argument constructor; a
            // missing one is turned into a TestApiSetupError.
            this.implCtor = this.implClass.getConstructor();
        }
        catch (final NoSuchMethodException ex) {
            throw new TestApiSetupError(ex, this, "analyseImpl", "The Test Function implementation does not have a public constructor that takes no arguments.  Test Function Name: {1}, Class Name: {2}.", this.getName(), this.implClass.getCanonicalName());
        }
        
        // The parameter list is rebuilt from scratch on each analysis.
        this.parameters = new ArrayList<IParameter>();

        // Get all exposed fields - taking parameters, logger and test execution context
        for(final Field testApiField : this.implClass.getFields()) {
        	
        	 // Get TestApiParameter annotation
            final TestApiParameter testApiParameter = testApiField.getAnnotation(TestApiParameter.class);
            // getFields returns public fields only, inherited ones included. A field can carry
            // several of the annotations checked here, and each check runs on its own.
            if (testApiParameter != null) {
                // Create parameter definition metadata
                final TestApiParameterImpl testApiParameterMetadata = new TestApiParameterImpl(this, testApiField, testApiParameter, testApiField.getAnnotations());
                this.parameters.add(testApiParameterMetadata);
            }
            
            if (testApiField.isAnnotationPresent(TestLogger.class)) {
                
            	// The type must be exactly Logger, so a subclass or a supertype such as Object is
            	// rejected.
            	if (!testApiField.getType().equals(Logger.class)) {
                    throw new TestApiSetupError(this, "analyseImpl", "The Test API's TestLogger field must be of type java.util.logging.Logger.  Test API Name: {1}, Class Name: {2}, Actual Type: {3}.", this.getName(), this.implClass.getCanonicalName(), testApiField.getType().getCanonicalName());
                }

                // If several fields are annotated, the last one visited wins, and getFields gives
                // no guaranteed order.
                this.implTestLoggerField = testApiField;
            }
            
            if (testApiField.isAnnotationPresent(TestExecutionContext.class)) {
                // This is an exact type match, as with the logger field.
                if (!testApiField.getType().equals(ITestExecutionContext.class)) {
                    throw new TestApiSetupError(this, "analyseImpl", "The Test API's TestExecutionContext field must be of type ITestExecutionContext.  Test API Name: {1}, Class Name: {2}, Actual Type: {3}.", this.getName(), this.implClass.getCanonicalName(), testApiField.getType().getCanonicalName());
                }
                this.implTestExecutionContextField = testApiField;
            }
        }
        
        // Process test function methods - taking default executor then custom executor / exception analyser methods
        Method executeMethod = null;
        // getMethods also returns inherited public methods, so an evaluate() or an annotated
        // method declared in a superclass is found as well.
        for(final Method testApiMethod : this.implClass.getMethods()) {
        	
        	if (testApiMethod.getName().equals("evaluate")) {
        		 // Default: evaluate() without parameters
        		if (CollectionSupport.isNullOrEmpty(testApiMethod.getParameterTypes())) {
        			executeMethod = testApiMethod;
        		}
        	}
        	
        	// Custom method execution
        	{
	        	// Get TestApiExecutor annotation
	            final TestApiExecutor testApiExecutor = testApiMethod.getAnnotation(TestApiExecutor.class);
	            if (testApiExecutor != null) {
	                // Validate signature
	                if (!CollectionSupport.isNullOrEmpty(testApiMethod.getParameterTypes())) {
	                    throw new TestApiSetupError(this, "analyseImpl", "invalidSignature", "The Test Function's TestApiExecutor method must not take any parameters.  Test API Name: {1}, Class Name: {2}, Method Name: {3}, Parameter Count: {4}.", this.getName(), this.implClass.getCanonicalName(),testApiMethod.getName(), testApiMethod.getParameterTypes().length);
	                }
	                if (void.class.equals(testApiMethod.getReturnType())) {
	                    throw new TestApiSetupError(this, "analyseImpl", "invalidReturnVoid", "The Test Function's TestApiExecutor method must not return void.  Test API Name: {1}, Class Name: {2}, Method Name: {3}, Parameter Count: {4}.", this.getName(), this.implClass.getCanonicalName(),testApiMethod.getName(), testApiMethod.getParameterTypes().length);
	                }
	
	                // An annotated executor is recorded in the field directly, so it takes
	                // precedence over evaluate() regardless of method order.
	                this.implExecuteMethod = testApiMethod;
	            }
        	}
        	
        	// Custom method exception analysis
        	{
	            // Get TestApiExceptionAnalyser annotation
	            final TestApiExceptionAnalyser testApiExceptionAnalyser = testApiMethod.getAnnotation(TestApiExceptionAnalyser.class);
	            if (testApiExceptionAnalyser != null) {
	                // Validate signature
	                if (!String.class.equals(testApiMethod.getReturnType())) {
	                    throw new TestApiSetupError(this, "analyseImpl", "The Test Function's testApiExceptionAnalyser method must return a String.  Test API Name: {1}, Class Name: {2}, Method Name: {3}, Parameter Count: {4}.", this.getName(), this.implClass.getCanonicalName(),testApiMethod.getName(), testApiMethod.getParameterTypes().length);
	                }
	                if (!CollectionSupport.equals(testApiMethod.getParameterTypes(), new Class<?>[] {Throwable.class})) {
	                    Method getCanonicalNameMethod;
	                    try {
	                        // This Method is handed to CollectionSupport.toString to format the
	                        // parameter types in the error message. If the lookup fails it falls
	                        // back to null and the error is still thrown.
	                        getCanonicalNameMethod = Class.class.getMethod("getCanonicalName");
	                    }
	                    catch(final Exception ex) {
	                        getCanonicalNameMethod = null;
	                    }
	                    throw new TestApiSetupError(this, "analyseImpl", "invalidSignature", "The Test Function's testApiExceptionAnalyser method must take a Throwable as parameter.  Test API Name: {1}, Class Name: {2}, Method Name: {3}, Parameter Types: [{4}].", this.getName(), this.implClass.getCanonicalName(),testApiMethod.getName(), CollectionSupport.toString(testApiMethod.getParameterTypes(), ", ", getCanonicalNameMethod));
	                }
	
	                this.implExceptionAnalyserMethod = testApiMethod;
            	}
            }
        }
        // Resolution order is: the annotated executor if present, else the no-argument evaluate,
        // else a setup error.
        if (this.implExecuteMethod == null) {
        	if (executeMethod == null) {
	        	throw new TestApiSetupError(this, "analyseImpl", "noEvaluator", "The Test Function does not have a evaluate method - either define 'public void execute()' or use the @TestFunctionEvaluator annotation.  Test Function Name: {1}, Class Name: {2}.",  this.getName(), this.implClass.getCanonicalName());
        	}
        	this.implExecuteMethod = executeMethod;
        }

                
    }

    @SuppressWarnings("rawtypes")
	private boolean isCompoundApiParameter(final ClassLoader classLoader, final Class<?> fieldType, final TestApiParameter testApiParameterAnno) {
        // Null and primitive types cannot hold annotated sub-fields, so they are never compound.
        if ((fieldType == null) || fieldType.isPrimitive()) {
            return false;
        }
        // Void in containedType acts as the "not set" marker. In that case the field's own type is
        // inspected; otherwise the annotated contained type is.
        final Class<?> containedType = Void.class.equals(testApiParameterAnno.containedType()) ? fieldType : testApiParameterAnno.containedType();
        for(final Field subField : containedType.getFields()) {
            // Check if there is a TestApiParameter annotation
            final TestApiParameter subFieldAnno = subField.getAnnotation(TestApiParameter.class);
            if (subFieldAnno != null) {
                // A single public field carrying TestApiParameter on the inspected type is enough
                // to report the parameter as compound.
                return true;
            }
        }
        
        return false;
    }
    

	//endregion
    
    //region IPortable Implementation

	@Override
	public Object fromPortable(final IPortableSerializer serializer) {
		
        // Field numbers and names (1 to 7, 21, 22, 26) and their attribute or element placement
        // must match toPortable. The implementation class and reflective members are not part of
        // the serialized form.
        this.id = (IIdentifier)serializer.getPortable(1, "id", "id", FieldPlacement.AsAttribute, null);
        this.name = serializer.getString(2, "name", FieldPlacement.AsAttribute, null);
        this.iconBase = serializer.getString(3, "iconBase", FieldPlacement.AsAttribute, null);
        this.title = serializer.getString(4, "title", FieldPlacement.AsElement, null);
        this.summary = (IFormattedContent)serializer.getPortable(5, "summary", "content", FieldPlacement.AsElement, null);
        this.remarks = (IFormattedContent)serializer.getPortable(6, "remarks", "content", FieldPlacement.AsElement, null);
        this.documentationUrl = serializer.getString(7, "docUrl", FieldPlacement.AsElement, null);

        // Going through setParameters rather than assigning the field directly restores each
        // parameter's parent link to this function.
        this.setParameters((List<IParameter>)serializer.getList(21, "params", FieldPlacement.AsElement, null));
        
        this.testFunctionGroups = (List<String>)serializer.getList(22, "groups", FieldPlacement.AsElement, null);
        
        // Aliases are restored only here and in analyseImpl; no setter for them is present on this
        // type.
        this.aliases = (List<String>)serializer.getList(26, "aliases", FieldPlacement.AsElement, null);

	        
        return this;
	}
    
	@Override
	public void toPortable(final IPortableSerializer serializer) {
		
        // iconBase is written even though analyseImpl never sets it, so it carries only a value
        // restored earlier by fromPortable.
        serializer.put(this.id, 1, "id", FieldPlacement.AsAttribute, null);
        serializer.put(this.name, 2, "name", FieldPlacement.AsAttribute, null);
        serializer.put(this.iconBase, 3, "iconBase", FieldPlacement.AsAttribute, null);
        serializer.put(this.title, 4, "title", FieldPlacement.AsElement, null);
        serializer.put(this.summary, 5, "summary", FieldPlacement.AsElement, null);
        serializer.put(this.remarks, 6, "remarks", FieldPlacement.AsElement, null);
        serializer.put(this.documentationUrl, 7, "docUrl", FieldPlacement.AsElement, null);
        
        serializer.put(this.parameters, 21, "params", FieldPlacement.AsElement, null);
        
        serializer.put(this.testFunctionGroups, 22, "groups", FieldPlacement.AsElement, null);
        
        serializer.put(this.aliases, 26, "aliases", FieldPlacement.AsElement, null);
	}
	
	//endregion

    @Override
    public List<String> getAliases() {

        // Returns the stored list itself, which may be null after deserializing data that has no
        // aliases element.
        return this.aliases;
    }
}
