/*
 * Wraps either a reflected Java field or a given type and name as a test API parameter, filling
 * its metadata from a TestApiParameter annotation and any other annotations supplied with it. Each
 * constructor first sets parent, type, name and direction and then calls populateFromAnnotation,
 * which reads the parent to find the implementation class used for localised title, summary and
 * remarks lookups. Value types come from annotations, or otherwise a default derived from the
 * type, and the resulting nullability is applied to every one of them. fromPortable and toPortable
 * read and write the same fields under the same ids 52 to 72, each after the superclass handles
 * its own fields.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.ITestApiParameter;
import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IHasParameters;
import com.elridor.core.model.base.api.ITestTreeItem;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.java.BaseModelSupport;
import com.elridor.core.model.base.java.FormattedContentImpl;
import com.elridor.core.model.base.java.ParameterImpl;
import com.elridor.core.model.base.java.ValueTypeBase;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.I18nSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.annotations.SalesforceField;
import com.elridor.core.testapi.annotations.SalesforcePage;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiResultName;
import com.elridor.core.testapi.annotations.TestApiResultScope;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for test API reflection parameter wrappers.
 */
public class TestApiParameterImpl extends ParameterImpl implements ITestApiParameter{
	public static final String PORTABLE_TAG = "apiParam";
	
	/**
	 * Set from the annotation's disabledIf; an empty string is stored as null.
	 */
	private String disabledIfExpression;
	/**
	 * True when the declared type is List or any subtype; also restored from serialized form or
	 * set through setList.
	 */
	private boolean list;

	/**
	 * Set by a TestApiResultName annotation, or by the name-based fallback at the end of
	 * populateFromAnnotation for a parameter named "resultName".
	 */
	private boolean resultNameParameter;
	private boolean resultIsList;
	private boolean resultStoresGeneratedParameters;
	private List<String> resultValueClasses;
	/**
	 * True for a TestApiResultScope annotation, or for a ValueScope-typed parameter named
	 * "resultScope".
	 */
	private boolean resultScopeParameter;
	private String resultScopeResultName;
	private String resultFieldAnalyserClass;
	private String resultFieldAnalyserParams;
	private String generatedParameterPrefix;
	private boolean resultIsMessageSubscription;
	/**
	 * Within this class, beforeWait and afterWait are only assigned through their setters or by
	 * deserialization.
	 */
	private String beforeWait;
	private String afterWait;

	private String contextParameter;
	private String valueEditor;
	/**
	 * Copied from a SalesforceField annotation; null means no interaction is disabled.
	 */
	private List<String> disabledInteractions;
	/**
	 * Built by splitting the annotation's comma-separated helpers string without trimming, so "a,
	 * b" yields "a" and " b".
	 */
	private List<String> parameterHelpers;
	private List<String> valueClasses;


	public TestApiParameterImpl() {
		// no-arg constructor for deserialisation
	}
	
	/**
	 * Used to initialise a parameter created from an annotated field.
	 * @param testApiImpl
	 * The test API implementation to which this top-level parameter belongs.
	 * @param field
	 * The field is being wrapped by this parameter object.
	 */
	public TestApiParameterImpl(final IHasParameters testApiImpl, final Field field,
			final TestApiParameter testApiParameterAnno,
			final Annotation[] annotations) {
		// The asserts only run when assertions are enabled; parameters built from a field are
		// always given direction In.
		assert testApiImpl != null;
		assert field != null;
		this.parent = testApiImpl;
		this.parameterType = field.getType();
		this.name = field.getName();
		this.parameterDirection = ParameterDirection.In;
		// Called last because it reads parent, name and parameterType, which must already be
		// assigned.
		this.populateFromAnnotation(field.getType(), testApiParameterAnno, annotations, field);
	}

	/**
	 * Used to initialise a parameter which is not based on an annotated field.  Usually
	 * used to create parameters which are generated, rather than handled via the interface 
	 * and implementation classes.  But not always!
	 * 
	 * @param testApiImpl
	 * The test API implementation to which this top-level parameter belongs.
	 * @param parameterType
	 * The parameter type to be wrapped by this parameter.
	 * @param name
	 * The parameter name.
	 * @param testApiParameterAnno
	 * The TestApiParameter annotation to be used.
	 * @param annotations
	 * Other annotations to be used.
	 */
	public TestApiParameterImpl(final IHasParameters testApiImpl, final Class<?> parameterType,
			final String name, final TestApiParameter testApiParameterAnno,
			final Annotation[] annotations) {
		// Passes a null title, so populateFromAnnotation derives the title itself.
		this(testApiImpl, parameterType, name, null, testApiParameterAnno, annotations, ParameterDirection.In);
	}
	
	
	/**
	 * Used to initialise a parameter which is not based on an annotated field.  Usually
	 * used to create parameters which are generated, rather than handled via the interface 
	 * and implementation classes.  But not always!
	 * 
	 * @param testApiImpl
	 * The test API implementation to which this top-level parameter belongs.
	 * @param parameterType
	 * The parameter type to be wrapped by this parameter.
	 * @param name
	 * The parameter name.
	 * @param title
	 * The parameter title.
	 * @param testApiParameterAnno
	 * The TestApiParameter annotation to be used.
	 * @param annotations
	 * Other annotations to be used.
	 */
	public TestApiParameterImpl(final IHasParameters testApiImpl, final Class<?> parameterType,
			final String name, final String title, final TestApiParameter testApiParameterAnno,
			final Annotation[] annotations, final ParameterDirection parameterDirection) {
		assert testApiImpl != null;
		assert parameterType != null;
		assert name != null;
		this.parent = testApiImpl;
		this.parameterType = parameterType;
		this.name = name;
		// A non-empty title given here is kept; populateFromAnnotation only derives one when it is
		// empty.
		this.title = title;
		this.parameterDirection = parameterDirection;
		// With no field, the SalesforceField fallbacks to the declaring class and field name
		// cannot apply, and the notNullable error reports a null class name.
		this.populateFromAnnotation(parameterType, testApiParameterAnno, annotations, null);
	}
	
	/**
	 * Used internally to set the primary TestApiParameter annotation during construction.
	 * @param testApiParameter
	 * The annotation to be used.
	 */
	protected void setTestApiParameter(final TestApiParameter testApiParameter) {
		// Passes the parameter's own type but no field or extra annotations, so value types are
		// rebuilt from that type.
		this.populateFromAnnotation(this.parameterType, testApiParameter, null, null);
	}
	
	@Override
	public String getTitle() {
		return this.title;
	}
	
	@Override
	public IFormattedContent getSummary() {
		return this.summary;
	}

	@Override
	public IFormattedContent getRemarks() {
		return this.remarks;
	}

	@Override
	public boolean isMandatory() {
		return this.mandatory;
	}

	@Override
	public String getDefaultValue() {
		return this.defaultValue;
	}

	/**
	 * Returns the list that populateFromAnnotation built, not a copy, so changes by callers affect
	 * this parameter.
	 */
	@Override
	public List<IValueType> getValueTypes() {
		return this.valueTypes;
	}
	@Override
	public String getDisabledIfExpression() {
		return disabledIfExpression;
	}

	@Override
	public String getResultFieldAnalyserClass() {
		return resultFieldAnalyserClass;
	}

	@Override
	public String getResultFieldAnalyserParams() {
		return resultFieldAnalyserParams;
	}

	@Override
	public String getGeneratedParameterPrefix() {
		return generatedParameterPrefix;
	}

	/**
	 * Overrides any prefix taken from a TestApiResultName annotation.
	 */
	public void setGeneratedParameterPrefix(String generatedParameterPrefix) {
		this.generatedParameterPrefix = generatedParameterPrefix;
	}

	/**
	 * Fills this parameter from the annotations and may throw TestError, either when no value type
	 * can be found or when Nullable is placed on a primitive; field and annotations may be null.
	 */
	private void populateFromAnnotation(final Class<?> fieldType, final TestApiParameter testApiParameterAnno,
			final Annotation[] annotations, final Field field) {
		
		// Stays null for any other parent type, and the localised lookups below then receive a
		// null class.
		Class<?> implClass = null;
		if(parent instanceof TestApiImpl) {
			implClass = ((TestApiImpl)parent).getImplClass();
		}
		else if(parent instanceof TestFunctionImpl) {
			implClass = ((TestFunctionImpl)parent).getImplClass();
		}
		else if(parent instanceof PageObjectImpl) {
			implClass = ((PageObjectImpl)parent).getImplClass();
		}
		else if(parent instanceof PageControlImpl) {
			implClass = ((PageControlImpl)parent).getImplClass();
		}
		else if(parent instanceof PageWaitClassImpl) {
			implClass = ((PageWaitClassImpl)parent).getImplClass();
		}
		else if(parent instanceof LabelLocatorStrategyImpl) {
			implClass = ((LabelLocatorStrategyImpl)parent).getImplClass();
		}
		else if(parent instanceof WebComponentImpl) {
			implClass = ((WebComponentImpl)parent).getImplClass();
		}

		// The lookup key is the name plus ".title", for example "accountName.title"; the
		// annotation title and the display form of the name are the other values passed.
		if(StringUtils.isEmpty(this.title)) {
			this.title = I18nSupport.getLocalized(implClass, this.name + ".title", 
					testApiParameterAnno == null ? null : testApiParameterAnno.title(), 
					StringSupport.toDisplayName(this.name));
		}

		// Without an annotation, summary, remarks, mandatory, password and the other
		// annotation-driven fields keep whatever values they already had.
		if(testApiParameterAnno != null) {
			this.setSequenceNumber(testApiParameterAnno.seq());
			this.summary = I18nSupport.getLocalized(implClass, this.name + ".summary", 
					FormattedContentImpl.forHtml(testApiParameterAnno.summary()));
			this.remarks = I18nSupport.getLocalized(implClass, this.name  + ".remarks", 
					FormattedContentImpl.forHtml(testApiParameterAnno.remarks()));
			this.internal = testApiParameterAnno.internal();
			this.mandatory = testApiParameterAnno.mandatory();
			this.password = testApiParameterAnno.password();
			this.defaultValue = StringSupport.nullIfEmpty(testApiParameterAnno.defaultValue());
			this.disabledIfExpression = StringSupport.nullIfEmpty(testApiParameterAnno.disabledIf());
			this.valueClasses = CollectionSupport.asList(testApiParameterAnno.valueClasses(), false, true);
			this.setParameterGroupName(StringSupport.nullIfEmpty(testApiParameterAnno.parameterGroup()));
			this.contextParameter = StringSupport.nullIfEmpty(testApiParameterAnno.contextParameter());
			this.setManuallyResolved(testApiParameterAnno.manuallyResolved());
			this.valueEditor = StringSupport.nullIfEmpty(testApiParameterAnno.valueEditor());
			// An empty helpers string leaves parameterHelpers unchanged, since the list is only
			// replaced when there is something to split.
			if(!StringUtils.isEmpty(testApiParameterAnno.helpers())) {
				String[] helpers = testApiParameterAnno.helpers().split(",");
				this.parameterHelpers = new ArrayList<String>();
				for(String helper : helpers) {
					this.parameterHelpers.add(helper);
				}
			}
		}

		// For example, an ArrayList type gives true, while a null type gives false.
		this.list = fieldType != null && List.class.isAssignableFrom(fieldType);

		// Lets a plain ValueScope parameter named "resultScope" act as a result scope without a
		// TestApiResultScope annotation.
		if(ValueScope.class.equals(fieldType) && "resultScope".equals(this.name)) {
			this.resultScopeParameter = true;
		}

		// Starts a fresh list on every call, so calling setTestApiParameter again discards earlier
		// value types.
		this.valueTypes = new ArrayList<>();
		// Primitives cannot hold null so we assume they are not nullable.
		boolean nullable = fieldType != null ? !fieldType.isPrimitive() : true; 
		// For reference types, nullable is already true, so a Nullable annotation only changes the
		// outcome for primitives, where it leads to the notNullable error below.
		if(annotations != null) {
			for(Annotation annotation : annotations) {
				// This check is separate from the else-if chain below, so a SalesforceField
				// annotation also falls through to valueTypeFromAnno at the end of that chain.
				if(annotation instanceof SalesforceField) {
					SalesforceField salesforceFieldAnno = (SalesforceField) annotation;
					String objectName = salesforceFieldAnno.object();
					// If the object name hasn't been set, look for the annotation on the declaring class.
					if(StringUtils.isEmpty(objectName) && field != null) {
						SalesforcePage salesforcePageAnno = field.getDeclaringClass().getAnnotation(SalesforcePage.class);
						if(salesforcePageAnno != null) {
							objectName = salesforcePageAnno.object();
						}
					}
					// Uses the Java field name when the annotation gives none; for example, object
					// "Contact" and field "phone" give
					// "sf:ui:binding:object?object=Contact&field=phone".
					String fieldName = StringUtils.isEmpty(salesforceFieldAnno.name()) && field != null ? field.getName() : salesforceFieldAnno.name();
					this.setModelBinding("sf:ui:binding:object?object=" + objectName + "&field="+ fieldName);

					// When the annotation lists no disabled interactions, any earlier list is left
					// in place.
					if(!CollectionSupport.isNullOrEmpty(salesforceFieldAnno.disabledInteractions())){
						disabledInteractions = new ArrayList<String>();
						for(String disabledInteraction : salesforceFieldAnno.disabledInteractions()){
							disabledInteractions.add(disabledInteraction);
						}
					}
				}
				if(annotation instanceof Nullable) {
					nullable = true;
				}
				else if(annotation instanceof TestApiResultName) {
					// Copies all result metadata from the annotation; empty strings become null,
					// matching the other string fields.
					this.resultNameParameter = true;
					TestApiResultName resultNameAnno = (TestApiResultName) annotation;
					this.resultValueClasses = CollectionSupport.asList(resultNameAnno.valueClasses(), false, true);
					this.resultIsList = resultNameAnno.isList();
					this.resultIsMessageSubscription = resultNameAnno.messageSubscription();
					this.resultStoresGeneratedParameters = resultNameAnno.storesGeneratedParameters();
					this.resultFieldAnalyserClass = StringSupport.nullIfEmpty(resultNameAnno.fieldAnalyserClass());
					this.resultFieldAnalyserParams = StringSupport.nullIfEmpty(resultNameAnno.fieldAnalyserParams());
					this.generatedParameterPrefix = StringSupport.nullIfEmpty(resultNameAnno.generatedParameterPrefix());
				}
				else if(annotation instanceof TestApiResultScope) {
					this.resultScopeParameter = true;
					TestApiResultScope resultScopeAnno = (TestApiResultScope) annotation;
					// Stores the result name only when it is non-empty, so an earlier value
					// survives an empty annotation attribute.
					if(!StringUtils.isEmpty(resultScopeAnno.resultName())) {
						this.resultScopeResultName = resultScopeAnno.resultName();
					}
				}
				else {
					// Any other annotation is offered to valueTypeFromAnno, and those giving no
					// value type are ignored.
					IValueType valueType = TestExecutionSupport.valueTypeFromAnno(annotation, field);
					if(valueType != null) { 
						this.valueTypes.add(valueType);
					}
				}
			}
		}
		// The default value type depends on the type and on the password flag, which the
		// annotation block above has already set.
		if(this.valueTypes.isEmpty()) {
			if(fieldType == null) {
				// With neither a value-type annotation nor a type, there is nothing to infer a
				// value type from.
				throw new TestError(this, "populateFromAnnotation", "valueTypeRequired",
						"A ValueType attribute is required.");
			}
			this.valueTypes.add(BaseModelSupport.getDefaultValueType(fieldType, this.isPassword()));
		}
		// Reached only when a Nullable annotation was seen on a primitive type, because primitives
		// otherwise start as not nullable.
		if(nullable && fieldType != null && fieldType.isPrimitive()) {
			// Primitive types can't be nullable...
			throw new TestError(this, "populateFromAnnotation", "notNullable", "You have specified Nullable on a primitive type (which can't hold null).  Class: {1}, Field {2}.", 
					field != null ? field.getDeclaringClass().getCanonicalName() : null, fieldType.getName());
		}
		// Every value type must extend ValueTypeBase, or this cast fails with ClassCastException.
		for(IValueType valueType : this.valueTypes) {
			((ValueTypeBase) valueType).setNullable(nullable);
		}

		// Name-based fallback, used only when no TestApiResultName annotation has already marked
		// this as a result name.
		if(!this.resultNameParameter && "resultName".equals(this.name)) {
			this.resultNameParameter = true;
			this.resultIsList = List.class.isAssignableFrom(fieldType);
		}
	}

	
	@Override
	public String getContextParameter() {
		return contextParameter;
	}
	
	/**
	 * Replaces the value taken from the annotation's contextParameter.
	 */
	@Override
	public void setContextParameter(String contextParameter) {
		this.contextParameter = contextParameter;
	}

	@Override
	public String getValueEditor() {
		return valueEditor;
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// Reads the superclass fields first, so the order matches toPortable; absent booleans read
		// as false, and absent strings and lists read as null.
		super.fromPortable(serializer);
		this.disabledIfExpression = serializer.getString(52, "disabledIf", FieldPlacement.AsElement, null);
		this.valueClasses = serializer.getList(53, "valueClasses", FieldPlacement.AsElement, null);
		this.list = serializer.getBoolean(54, "list", FieldPlacement.AsAttribute, Boolean.FALSE);
		this.resultNameParameter = serializer.getBoolean(55, "resultNameParameter", FieldPlacement.AsAttribute, Boolean.FALSE);
		this.resultIsList = serializer.getBoolean(56, "resultIsList", FieldPlacement.AsAttribute, Boolean.FALSE);
		this.resultValueClasses = serializer.getList(57, "resultValueClasses", FieldPlacement.AsElement, null);
		this.resultFieldAnalyserClass = serializer.getString(58, "resultFieldAnalyserClass", FieldPlacement.AsAttribute, null);
		this.resultFieldAnalyserParams = serializer.getString(59, "resultFieldAnalyserParams", FieldPlacement.AsAttribute, null);
		this.resultStoresGeneratedParameters = serializer.getBoolean(60, "resultStoresGeneratedParameters", FieldPlacement.AsAttribute, Boolean.FALSE);
		this.resultIsMessageSubscription = serializer.getBoolean(61, "resultIsMessageSubscription", FieldPlacement.AsAttribute, Boolean.FALSE);
		this.generatedParameterPrefix = serializer.getString(62, "generatedParameterPrefix", FieldPlacement.AsAttribute, null);
		this.contextParameter = serializer.getString(65, "contextParameter", FieldPlacement.AsAttribute, null);
		this.disabledInteractions = serializer.getList(66, "disabledInteractions", FieldPlacement.AsElement, null);
		this.resultScopeParameter = serializer.getBoolean(67, "resultScopeParameter", FieldPlacement.AsAttribute, Boolean.FALSE);
		this.resultScopeResultName = serializer.getString(68, "resultScopeResultName", FieldPlacement.AsAttribute, null);
		this.beforeWait = serializer.getString(69, "beforeWait", FieldPlacement.AsAttribute, null);
		this.afterWait = serializer.getString(70, "afterWait", FieldPlacement.AsAttribute, null);
		this.parameterHelpers = serializer.getList(71, "parameterHelpers", FieldPlacement.AsElement, null);
		this.valueEditor = serializer.getString(72, "valueEditor", FieldPlacement.AsAttribute, null);

		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		// Each field must keep the same id, name and placement as in fromPortable, or values will
		// not be restored; ids 63 and 64 are not used here.
		super.toPortable(serializer);
		serializer.put(this.disabledIfExpression, 52, "disabledIf", FieldPlacement.AsElement, null);
		serializer.put(this.valueClasses, 53, "valueClasses", FieldPlacement.AsElement, null);
		serializer.put(this.list, 54, "list", FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(this.resultNameParameter, 55, "resultNameParameter", FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(this.resultIsList, 56, "resultIsList", FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(this.resultValueClasses, 57, "resultValueClasses", FieldPlacement.AsElement, null);
		serializer.put(this.resultFieldAnalyserClass, 58, "resultFieldAnalyserClass", FieldPlacement.AsAttribute, null);
		serializer.put(this.resultFieldAnalyserParams, 59, "resultFieldAnalyserParams", FieldPlacement.AsAttribute, null);
		serializer.put(this.resultStoresGeneratedParameters, 60, "resultStoresGeneratedParameters", FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(this.resultIsMessageSubscription, 61, "resultIsMessageSubscription", FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(this.generatedParameterPrefix, 62, "generatedParameterPrefix", FieldPlacement.AsAttribute, null);
		serializer.put(this.contextParameter, 65, "contextParameter", FieldPlacement.AsAttribute, null);
		serializer.put(this.disabledInteractions, 66, "disabledInteractions", FieldPlacement.AsElement, null);
		serializer.put(this.resultScopeParameter, 67, "resultScopeParameter", FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(this.resultScopeResultName, 68, "resultScopeResultName", FieldPlacement.AsAttribute, null);
		serializer.put(this.beforeWait, 69, "beforeWait", FieldPlacement.AsAttribute, null);
		serializer.put(this.afterWait, 70, "afterWait", FieldPlacement.AsAttribute, null);
		serializer.put(this.parameterHelpers, 71, "parameterHelpers", FieldPlacement.AsElement, null);
		serializer.put(this.valueEditor, 72, "valueEditor", FieldPlacement.AsAttribute, null);
	}

	@Override
	public boolean isResultNameParameter() {
		return resultNameParameter;
	}

	@Override
	public void setResultNameParameter(boolean value) {
		this.resultNameParameter = value;
	}

	@Override
	public boolean isResultScopeParameter() {
		return resultScopeParameter;
	}

	@Override
	public String getResultScopeResultName() {
		return resultScopeResultName;
	}

	@Override
	public List<String> getValueClasses() {
		return valueClasses;
	}

	@Override
	public List<String> getResultValueClasses() {
		return resultValueClasses;
	}

	public void setResultValueClasses(List<String> value) {
		this.resultValueClasses = value;
	}

	@Override
	public List<String> getDisabledInteractions(){
		return disabledInteractions;
	}

	public void setDisabledInteractions(List<String> disabledInteractions){
		this.disabledInteractions = disabledInteractions;
	}

	@Override
	public boolean isInteractionDisabled(String interactionName) {
		// A null list, the case when no SalesforceField annotation listed any, means that no
		// interaction is disabled.
		if(disabledInteractions == null){
			return false;
		}

		return disabledInteractions.contains(interactionName);
	}

	@Override
	public boolean isList() {
		return list;
	}

	public void setList(boolean value){
		this.list = value;
	}


	/**
	 * Reflects the messageSubscription setting of a TestApiResultName annotation, or the
	 * deserialized value.
	 */
	@Override
	public boolean isMessageSubscription() {
		return resultIsMessageSubscription;
	}

	@Override
	public ITestTreeItem getTreeParent() {
		// Returns null when the parent is not a tree item.
		if(this.getParent() instanceof ITestTreeItem){
			return (ITestTreeItem)this.getParent();
		}
		return null;
	}

	/**
	 * Parameters are leaves of the tree and return null rather than an empty list.
	 */
	@Override
	public List<? extends ITestTreeItem> getChildTreeItems() {
		return null;
	}

	@Override
	public List<? extends ITestTreeItem> getChildTreeItemsWithParameters() {
		return null;
	}

	@Override
	public String getTreeTitle() {
		return this.getTitle();
	}

	@Override
	public boolean isStoresGeneratedParameters() {
		return resultStoresGeneratedParameters;
	}

	public String getBeforeWait() {
		return beforeWait;
	}

	public void setBeforeWait(String beforeWait) {
		this.beforeWait = beforeWait;
	}

	public String getAfterWait() {
		return afterWait;
	}

	public void setAfterWait(String afterWait) {
		this.afterWait = afterWait;
	}

	@Override
	public List<String> getParameterHelpers() {
		return parameterHelpers;
	}
	
	public void setParameterHelpers(List<String> parameterHelpers) {
		this.parameterHelpers = parameterHelpers;
	}
	

	@Override
	public void setResultScopeParameter(boolean value){
		this.resultScopeParameter = value;
	}
}
