/*
 * Static helpers used while test steps run. clone copies a portable object by having it write
 * itself through one serializer and reading a new object back through a second serializer over the
 * same buffer, both bound to the shared registry below. resolveValue prepares a resolution
 * context, resolves the value, then returns, stamps or rejects the result according to its kind;
 * setResolvedValuesToApiCall and setFunctionCallParameters both send resolvable values through it.
 * Other methods find the enclosing screen step or connection of a test item, turn parameter
 * annotations into value types with string constraints, keep an API call's generated parameters
 * and arguments in step, and fill variable values into step titles. The two public methods that
 * take an IValueManager cast it to ValueManagerImpl, so callers must pass that class.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.connection.ConnectionPortableClasses;
import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.api.api.ITestFunctionManager;
import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.ICompoundValue;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IMessage;
import com.elridor.core.model.base.api.IMimeContent;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IUiTargetValue;
import com.elridor.core.model.base.api.IUrlTargetValue;
import com.elridor.core.model.base.api.IUrlValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.IValueManager;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.api.IValueSnapshotValue;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IResolvableValue;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.model.base.java.AbstractUriBasedValue;
import com.elridor.core.model.base.java.BaseModel;
import com.elridor.core.model.base.java.BaseModelPortableClasses;
import com.elridor.core.model.base.java.BaseModelSupport;
import com.elridor.core.model.base.java.BooleanValueType;
import com.elridor.core.model.base.java.ButtonValueType;
import com.elridor.core.model.base.java.ChoiceValueType;
import com.elridor.core.model.base.java.CompoundValueImpl;
import com.elridor.core.model.base.java.ConditionValueType;
import com.elridor.core.model.base.java.ConnectionValueType;
import com.elridor.core.model.base.java.DateTimeValueType;
import com.elridor.core.model.base.java.DateValueType;
import com.elridor.core.model.base.java.DraggableValueType;
import com.elridor.core.model.base.java.FormattedContentValueType;
import com.elridor.core.model.base.java.FunctionCallImpl;
import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.model.base.java.LinkValueType;
import com.elridor.core.model.base.java.NumericValueType;
import com.elridor.core.model.base.java.PrimitiveValueImpl;
import com.elridor.core.model.base.java.RestTargetValueType;
import com.elridor.core.model.base.java.SfLookupValueType;
import com.elridor.core.model.base.java.SourcedValueType;
import com.elridor.core.model.base.java.TextValueType;
import com.elridor.core.model.base.java.UiGestureValueType;
import com.elridor.core.model.base.java.UiInteractionValueType;
import com.elridor.core.model.base.java.UiLocatorValueType;
import com.elridor.core.model.base.java.UiTargetValueType;
import com.elridor.core.model.base.java.UiWaitValueType;
import com.elridor.core.model.base.java.UrlTargetValueType;
import com.elridor.core.model.base.java.UrlValueType;
import com.elridor.core.model.base.java.ValueListValueImpl;
import com.elridor.core.model.base.java.ValueTypeConstraintImpl;
import com.elridor.core.model.base.java.VariableNameValueType;
import com.elridor.core.model.base.java.VariableValueImpl;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.model.test.java.TestItemSupport;
import com.elridor.core.model.test.java.TestItemVisitor;
import com.elridor.core.model.test.java.TestModelFactory;
import com.elridor.core.model.test.java.TestModelPortableClasses;
import com.elridor.core.model.ui.java.UiModelPortableClasses;
import com.elridor.core.model.ui.java.UiParameter;
import com.elridor.core.serialization.api.IBinarySerializer;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableClassRegistry;
import com.elridor.core.serialization.api.PortableSerializerFactory;
import com.elridor.core.support.expression.ExpressionSupport;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.IFormattedContentReader;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.ProvarSeleniumDriver;
import com.elridor.core.testapi.annotations.AngularBy;
import com.elridor.core.testapi.annotations.BooleanType;
import com.elridor.core.testapi.annotations.ButtonType;
import com.elridor.core.testapi.annotations.ChoiceListType;
import com.elridor.core.testapi.annotations.ChoiceListValue;
import com.elridor.core.testapi.annotations.ConditionType;
import com.elridor.core.testapi.annotations.ConnectionType;
import com.elridor.core.testapi.annotations.DateTimeType;
import com.elridor.core.testapi.annotations.DateType;
import com.elridor.core.testapi.annotations.DraggableType;
import com.elridor.core.testapi.annotations.FindByBlock;
import com.elridor.core.testapi.annotations.FindByLabel;
import com.elridor.core.testapi.annotations.FindBySalesforceLabel;
import com.elridor.core.testapi.annotations.FormattedContentType;
import com.elridor.core.testapi.annotations.LinkType;
import com.elridor.core.testapi.annotations.NumericType;
import com.elridor.core.testapi.annotations.RestTargetType;
import com.elridor.core.testapi.annotations.SalesforceLookupType;
import com.elridor.core.testapi.annotations.SourcedType;
import com.elridor.core.testapi.annotations.TextType;
import com.elridor.core.testapi.annotations.UiGestureType;
import com.elridor.core.testapi.annotations.UiInteractionType;
import com.elridor.core.testapi.annotations.UiLocatorType;
import com.elridor.core.testapi.annotations.UiTargetType;
import com.elridor.core.testapi.annotations.UiWaitType;
import com.elridor.core.testapi.annotations.UrlFilePattern;
import com.elridor.core.testapi.annotations.UrlTargetType;
import com.elridor.core.testapi.annotations.UrlType;
import com.elridor.core.testapi.annotations.VariableNameType;
import com.elridor.core.testapi.java.TestApiPortableClasses;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.openqa.selenium.support.FindBy;
import org.openqa.selenium.support.FindBys;

public class TestExecutionSupport {
	/**
	 * Shared UTF-8 charset, looked up once by name.
	 */
	public static Charset UTF8 = Charset.forName("UTF-8");
	
	public static final String STOP_TESTRUN_MSG = "Stopping Test Run.";
	
	/**
	 * Combines the portable class lists of six modules into one registry; clone hands it to both
	 * the writing and the reading serializer, so both sides use the same class table.
	 */
	public static final IPortableClassRegistry PORTABLE_CLASS_REGISTRY = PortableSerializerFactory.getInstance().makePortableClassRegistry(
		BaseModelPortableClasses.getPortableClasses(), 
		TestModelPortableClasses.getPortableClasses(), 
		UiModelPortableClasses.getPortableClasses(), 
		TestExecutionPortableClasses.getPortableClasses(), 
		TestApiPortableClasses.getPortableClasses(),
		ConnectionPortableClasses.getPortableClasses()
	);
	
	/**
	 * Returns a copy made by serialization, read back under portableTag; a null object gives null.
	 * With a null tag, the class's public static PORTABLE_TAG is read by reflection, and if that
	 * lookup fails for any reason the exception is dropped and the tag stays null. The result is
	 * cast to T unchecked, so a tag naming another class shows up only where the caller uses the
	 * result.
	 */
	public static <T extends IPortable> T clone(T toClone, String portableTag) {
		if (toClone == null) return null;
		if (portableTag == null) {
			try {
				// getField sees only public fields, inherited ones included, and get(null) works
				// because the field is static; a non-static or non-String field ends in the
				// dropped exception.
				Field f = toClone.getClass().getField("PORTABLE_TAG");
				portableTag = (String) f.get(null);
			} catch (Exception e) {
			}
		}
		// The first serializer only writes; its output buffer becomes the input of the second.
		IBinarySerializer serializer1 = PortableSerializerFactory.getInstance().getBinarySerializer(-1, 16000, PORTABLE_CLASS_REGISTRY);
		toClone.toPortable(serializer1);
		// The written buffer is set to the fixed offset 9 before it is handed to the reader, which
		// also takes over the writer's request id.
		serializer1.getOutputBuffer().position(9);
		IBinarySerializer serializer2 = PortableSerializerFactory.getInstance().getBinarySerializer(-1, serializer1.getRequestId(), serializer1.getOutputBuffer(), 100, PORTABLE_CLASS_REGISTRY);
		//noinspection unchecked
		return (T) serializer2.getPortable(portableTag);
	}

	/**
	 * Resolvable values are resolved with a freshly prepared context; any other value goes
	 * straight to the kind check. That check returns null, primitives, URLs, value lists, named
	 * lists, connection states, MIME content, URL targets and messages unchanged. It fills unset
	 * update sequences on URI-based values. Any other kind is logged as severe and replaced by
	 * null.
	 */
	public static IValue resolveValue(ITestExecutionContext testExecutionContext, IValueResolutionContext valueResolutionContext, IValue value, IValue contextValue, List<String> enumValues) throws InterruptedException, ValueResolutionFailure {
		if(value instanceof  IResolvableValue) {
			try {
				
				// Copied before each resolution so the context sees the run's current update
				// sequence, the same number stamped on URI-based results below.
				valueResolutionContext.setCurrentUpdatedSeq(testExecutionContext.getCurrentUpdateSeq());
				valueResolutionContext.resetContextStack();
				valueResolutionContext.setEnumValues(enumValues);
				// A null context value leaves the stack empty after the reset; a non-null one is
				// the only object pushed here.
				if(contextValue != null) {
					valueResolutionContext.pushContextObject(contextValue);
				}
				IResolvableValue resolvableValue = (IResolvableValue)value;
				value = resolvableValue.resolve(valueResolutionContext);
			} finally {
				// Runs even when resolve throws, so a context object pushed above never stays on
				// the stack for the next caller sharing this context.
				valueResolutionContext.resetContextStack();
			}
		}
		// A null result, whether passed in or produced by resolve, is returned here, so the
		// logging branch below never sees null.
		if(value == null || value instanceof IPrimitiveValue || value instanceof IUrlValue || value instanceof IValueListValue || value instanceof INamedValueListValue || value instanceof IConnectionState || value instanceof IMimeContent) {
			return value;
		} else if(value instanceof AbstractUriBasedValue) {
			AbstractUriBasedValue uriBasedValue = (AbstractUriBasedValue)value;
			// A negative sequence counts as unset and is filled with the current one; values
			// already set are kept. Example: created -1 and updated 7 at current 12 give created
			// 12 and updated 7.
			if(uriBasedValue.getCreatedUpdateSeq() < 0) {
				uriBasedValue.setCreatedUpdateSeq(testExecutionContext.getCurrentUpdateSeq());
			}
			if(uriBasedValue.getUpdatedUpdateSeq() < 0) {
				uriBasedValue.setUpdatedUpdateSeq(testExecutionContext.getCurrentUpdateSeq());
			}
			return value;
		} else if (value instanceof IUrlTargetValue) {
			IUrlTargetValue uriBasedValue = (IUrlTargetValue)value;
			// Update seqs are not set for URL target values.
			return value;
		} else if (value instanceof IMessage) {
			return value;
		} else {
			// The caller gets null rather than an exception, with only the class name in the log
			// to show why.
			testExecutionContext.getTestLogger().severe("Value does not resolve to a primitive type: " + value.getClass().getCanonicalName());
			return null;
		}
	}

	/**
	 * Registers the driver with PageObjectFileWatcher for this project path and configuration;
	 * nothing else happens here.
	 */
	public static void watchForPageObjectChanges(IRuntimeConfiguration configuration, File projectPath, ProvarSeleniumDriver provarSeleniumDriver)  {
		PageObjectFileWatcher.addListener(configuration, projectPath, provarSeleniumDriver);
	}
	
	/**
	 * Returns the URI string of the "target" argument of the nearest UiWithScreen step at or above
	 * forTestItem. The result is null for a null item, when no such step encloses it, when the
	 * step lacks a "target" argument, or when that argument's value is not an IUiTargetValue.
	 */
	public static String getCurrentUiTargetUri(ITestItem forTestItem) {
		if (forTestItem == null) return null;
		// There doesn't seem to be as direct way of accessing the current parent ui context.
		// We will need to scan up the test model to find the containing UiWithScreen, then obtain the 'target' argument value.
		IApiCall uiWithScreenApiCall = null;
		// The walk starts at forTestItem itself, so a UiWithScreen step answers with its own
		// target, and it stops at the first match, so the innermost screen wins over outer ones.
		for (ITestItem testItem = forTestItem; testItem != null; testItem = (ITestItem) testItem.getParentTestItem()) {
			if (testItem instanceof IApiCall && "com.elridor.plugins.forcedotcom.core.ui.UiWithScreen".equals(((IApiCall) testItem).getApiRegistryId().asString())) {
				uiWithScreenApiCall = (IApiCall) testItem;
				break;
			}
		}
		if (uiWithScreenApiCall == null) return null;
		IArgument targetArg = uiWithScreenApiCall.getArgument("target");
		if (targetArg == null) return null;
		if (targetArg.getValue() instanceof IUiTargetValue) {
			IUiTargetValue targetValue = (IUiTargetValue)targetArg.getValue();
			return targetValue.getUriString();
		}
		return null;
	}
	
	/**
	 * Returns the connection name in force for forTestItem. An enclosing UiWithScreen step, found
	 * by walking up the parents, is used first. Without one, the containing test case is visited
	 * in order up to forTestItem, and the last connect step or UiWithScreen seen decides. A
	 * connect step supplies its "connectionName" argument directly; a UiWithScreen step has its
	 * "uiConnectionName" argument mapped through TestItemSupport.getConnectionName. The result is
	 * null when nothing applies or a needed parameter or argument is missing.
	 */
	public static String getCurrentConnectionName(ITestItem forTestItem) {
		if (forTestItem == null) return null;
		// There doesn't seem to be as direct way of accessing the current parent ui context.
		// We will need to scan up the test model to find the containing UiWithScreen, then obtain the value of
		// its 'uiConnectionName' parameter.
		IApiCall uiWithScreenApiCall = null;
		for (ITestItem testItem = forTestItem; testItem != null; testItem = (ITestItem) testItem.getParentTestItem()) {
			if (testItem instanceof IApiCall && "com.elridor.plugins.forcedotcom.core.ui.UiWithScreen".equals(((IApiCall) testItem).getApiRegistryId().asString())) {
				uiWithScreenApiCall = (IApiCall) testItem;
				break;
			}
		}
		if (uiWithScreenApiCall == null) {
			// See if there's a ApexConnect, UiConnect or WebConnect that supersedes this.
			ITestCase containingTestCase = TestItemSupport.getContainingTestCase(forTestItem);
			// One-element arrays let the anonymous visitor write results that this method reads
			// after the walk; plain locals captured by an inner class must be effectively final.
			final IApiCall[] lastConnectStep = new IApiCall[1];
			final IApiCall[] lastWithScreen = new IApiCall[1];
			containingTestCase.accept(new TestItemVisitor() {
				// Set only when the call being visited is forTestItem itself, so when forTestItem
				// is not an API call the whole test case is visited.
				private boolean passedForTestItem = false;

				@Override
				public boolean visit(IApiCall apiCall, IValuePath testItemPath) {
					String apiRegistryIdString = apiCall.getApiRegistryId().asString();
					// Connect steps are recognised by the suffix of their registry id, so an
					// ApexConnect, UiConnect or WebConnect from any package counts, whereas
					// UiWithScreen must match the full id.
					if (apiRegistryIdString.endsWith(".ApexConnect") || apiRegistryIdString.endsWith(".UiConnect") || apiRegistryIdString.endsWith(".WebConnect")) {
						lastConnectStep[0] = apiCall;
						// Each kind clears the other, so only the later of the two survives.
						// Example: UiWithScreen, then UiConnect, then forTestItem leaves only the
						// UiConnect, whose connectionName is returned.
						lastWithScreen[0] = null;
					} else if ("com.elridor.plugins.forcedotcom.core.ui.UiWithScreen".equals(apiRegistryIdString)) {
						lastConnectStep[0] = null;
						lastWithScreen[0] = apiCall;
					}
					// The trackers are updated before this check, so when forTestItem is itself a
					// connect or screen step, it counts as the last one seen.
					if (apiCall == forTestItem) {
						passedForTestItem = true;
					}
					// Stop this walk the moment we get to the testItem we were looking for.
					// (Unless it is a testCase, in which case keep on walking.)
					if (passedForTestItem && !(forTestItem instanceof ITestCase)) {
						return false;
					}
					return true;
				}
			}, null);
			if (lastConnectStep[0] != null) {
				// The connect step's argument is read as a plain string, without the
				// API-definition lookup the screen path needs below.
				String currentConnectionName = BaseModel.getStringArgumentValue(lastConnectStep[0], "connectionName");
				return currentConnectionName;
			} else if (lastWithScreen[0] != null) {
				uiWithScreenApiCall = lastWithScreen[0];
			} else {
				return null;
			}
		}
			
		// The parameter comes from the UiWithScreen API definition and the argument from the step;
		// both are needed because TestItemSupport.getConnectionName takes the parameter together
		// with the step's primitive value. A value that is not primitive, such as a variable,
		// yields null.
		ITestApi uiWithScreenTestApi = forTestItem.getTestProject().getTestApi(uiWithScreenApiCall.getApiRegistryId());
		if (uiWithScreenTestApi == null) return null;
		IParameter connectionNameParam = uiWithScreenTestApi.getParameter("uiConnectionName");
		IArgument connectionNameArg = uiWithScreenApiCall.getArgument("uiConnectionName");
		if (connectionNameParam == null || connectionNameArg == null) return null;
		if (connectionNameArg.getValue() instanceof IPrimitiveValue) {
			String connectionName = TestItemSupport.getConnectionName(forTestItem.getTestProject(), forTestItem, connectionNameParam, (IPrimitiveValue)connectionNameArg.getValue());
			return connectionName;
		} else {
			return null;
		}
	}
	
	/**
	 * Tests the annotation's class against each supported annotation in turn, and the first match
	 * builds a new value type; an unsupported annotation gives null. Only DraggableType also uses
	 * annotatedField, whose neighbouring fields become its allowed values.
	 */
	public static IValueType valueTypeFromAnno(Annotation anno, Field annotatedField) {
		if(anno instanceof TextType) {
			return textValueTypeFromAnno((TextType)anno);
		} else if(anno instanceof NumericType) {
			return numericValueTypeFromAnno((NumericType)anno);
		} else if(anno instanceof BooleanType) {
			return booleanValueTypeFromAnno((BooleanType)anno);
		} else if(anno instanceof DateType) {
			return dateValueTypeFromAnno((DateType)anno);
		} else if(anno instanceof DateTimeType) {
			return dateTimeValueTypeFromAnno((DateTimeType)anno);
		} else if(anno instanceof ChoiceListType) {
			return choiceListValueTypeFromAnno((ChoiceListType)anno);
		} else if(anno instanceof VariableNameType) {
			return variableNameValueTypeFromAnno((VariableNameType)anno);
		} else if(anno instanceof SourcedType) {
			return sourcedValueTypeFromAnno((SourcedType)anno);
		} else if(anno instanceof RestTargetType) {
			return restTargetValueTypeFromAnno((RestTargetType)anno);
		} else if(anno instanceof UiTargetType) {
			return uiTargetValueTypeFromAnno((UiTargetType)anno);
		} else if(anno instanceof UiLocatorType) {
			return uiLocatorValueTypeFromAnno((UiLocatorType)anno);
		} else if(anno instanceof UiInteractionType) {
			return uiInteractionValueTypeFromAnno((UiInteractionType)anno);
		} else if(anno instanceof UiGestureType) {
			return uiGestureValueTypeFromAnno((UiGestureType)anno);
		} else if(anno instanceof UiWaitType) {
			return uiWaitValueTypeFromAnno((UiWaitType)anno);
		} else if(anno instanceof ConditionType) {
			return conditionValueTypeFromAnno((ConditionType)anno);
		} else if(anno instanceof ConnectionType) {
			return connectionValueTypeFromAnno((ConnectionType)anno);
		} else if (anno instanceof UrlType) {
		    return urlValueTypeFromAnno((UrlType)anno);
		} else if (anno instanceof ButtonType) {
			return buttonValueTypeFromAnno((ButtonType)anno);
		} else if (anno instanceof LinkType) {
			return linkValueTypeFromAnno((LinkType)anno);
		} else if (anno instanceof FormattedContentType) {
			return formattedContentValueTypeFromAnno((FormattedContentType)anno);
		} else if (anno instanceof SalesforceLookupType) {
			return sfLookupValueTypeFromAnno((SalesforceLookupType)anno);
		} else if (anno instanceof DraggableType) {
			return draggableValueTypeFromAnno((DraggableType)anno, annotatedField);
		} else if (anno instanceof UrlTargetType) {
			return urlTargetValueTypeFromAnno((UrlTargetType) anno);
		}
		return null;
	}


	/**
	 * Collects the other locatable fields reachable from the annotated field's class, sorts them
	 * as strings and joins them with '|' into "boundedValues". Example: siblings "ok",
	 * "frame/save" and "cancel" give "cancel|frame/save|ok". With no siblings the type is returned
	 * without that constraint.
	 */
	private static IValueType draggableValueTypeFromAnno(DraggableType anno, Field annotatedField) {
		DraggableValueType draggableValueType = new DraggableValueType();

		List<String> siblingFieldNames = getSiblingFieldsInClass(annotatedField);
		Collections.sort(siblingFieldNames);
		StringBuilder sb = new StringBuilder();
		for(String fieldName : siblingFieldNames) {
			if (sb.length() > 0) {
				sb.append('|');
			}
			sb.append(fieldName);
		}
		if (sb.length() > 0) {
			draggableValueType.addValueTypeConstraint("boundedValues", sb.toString());
		}

		return draggableValueType;
	}

	/**
	 * Scans the public fields, inherited ones included, of the class that declares field. A
	 * sibling whose type is field's type or a supertype of it is added by name. Any other sibling
	 * is searched recursively through isPageFrame, with its name as the path prefix. The find-by
	 * check is made on field, not on the sibling, so if field has none of the recognised
	 * annotations the list stays empty. A null field gives an empty list.
	 */
	private static List<String> getSiblingFieldsInClass(Field field) {
		List<String> siblingFieldNames = new ArrayList<String>();

		if (field != null) {
			Class<?> parentClass = field.getDeclaringClass();
			Class<?> fieldType = field.getType();
			for(Field siblingField: parentClass.getFields()) {
				// isAssignableFrom is asked of the sibling's type. Example: with field of type
				// Button, a sibling of type Button, or of an interface Button implements, is a
				// leaf, while one of type LoginFrame is searched.
				if (!siblingField.getType().isAssignableFrom(fieldType)) {
					isPageFrame(siblingField, field, siblingFieldNames, fieldType, siblingField.getName());
				} else if (!siblingField.equals(field)) {
					if (hasFieldGotFindByAnnotation(field)) {
						siblingFieldNames.add(siblingField.getName());
					}
				}
			}
		}
		return siblingFieldNames;
	}

	/**
	 * Recurses through every public field whose type cannot hold fieldType, building names like
	 * "frame/inner/button". Fields whose type can hold it are leaves and are added as
	 * pathName/child. A type already being searched is not searched again.
	 */
	private static void isPageFrame(Field siblingField, Field field, List<String> siblingFieldNames, Class<?> fieldType, String pathName) {
		// Each top-level sibling starts with an empty set of open types.
		isPageFrame(siblingField, field, siblingFieldNames, fieldType, pathName, new HashSet<Class<?>>());
	}

	/**
	 * Marks the sibling's type as open while it is searched. Each public field of that type is
	 * either searched deeper, with "/child" appended to the path, or listed as pathName/child. The
	 * sibling's own path is then listed too. Because the type leaves the set on the way out, only
	 * a type already on the current path is skipped; the same type reached along another branch is
	 * searched again.
	 */
	private static void isPageFrame(Field siblingField, Field field, List<String> siblingFieldNames, Class<?> fieldType, String pathName, Set<Class<?>> openTypes) {
		// A type already open means a cycle, such as a frame class holding a field of its own
		// type; returning here ends it without listing that path.
		if (!openTypes.add(siblingField.getType())) {
			return;
		}
		// For primitive or field-less types this loop does nothing, and only the path itself is
		// listed below.
		for (Field childField : siblingField.getType().getFields()) {
			if (!childField.getType().isAssignableFrom(fieldType)) {
				isPageFrame(childField, field, siblingFieldNames, fieldType,pathName+"/"+childField.getName(), openTypes);
			} else {
				if (!childField.equals(field)) {
					if (hasFieldGotFindByAnnotation(field)) {
						siblingFieldNames.add(pathName+"/"+childField.getName());
					}
				}
			}
		}
			// The searched field's path is added after its children, so a frame appears both as
			// "frame" and through its members, such as "frame/save".
			if (!siblingField.equals(field)) {
				if (hasFieldGotFindByAnnotation(field)) {
					siblingFieldNames.add(pathName);
				}
			}
		// Removal on exit restores the set for the caller's remaining branches.
		openTypes.remove(siblingField.getType());
	}

	/**
	 * True when field carries any of six locator annotations: Selenium FindBy or FindBys, or
	 * FindByLabel, AngularBy, FindBySalesforceLabel or FindByBlock.
	 */
	private static boolean hasFieldGotFindByAnnotation(Field field) {
		if(field.getAnnotation(FindBy.class) != null) {
			return true;
		} else if(field.getAnnotation(FindByLabel.class) != null) {
			return true;
		} else if(field.getAnnotation(AngularBy.class) != null) {
			return true;
		} else if(field.getAnnotation(FindBySalesforceLabel.class) != null) {
			return true;
		} else if(field.getAnnotation(FindBys.class) != null) {
			return true;
		} else if (field.getAnnotation(FindByBlock.class) != null) {
			return true;
		}
		return false;
	}


	
	/**
	 * Builds a choice type: "unrestricted" when the values are not bounded, "multiSelection" when
	 * multipleSelectionString is set, "boundedValues" from the listed values, and the
	 * values-source pair when non-empty.
	 */
	private static IValueType choiceListValueTypeFromAnno(ChoiceListType anno) {
		ChoiceValueType result = new ChoiceValueType();
		{
			if(!anno.bounded()) {
				result.addValueTypeConstraint("unrestricted", "true");
			}
			
			if(anno.multipleSelectionString()) {
				result.addValueTypeConstraint("multiSelection", "true");
			}
		}
		if(anno.values() != null && anno.values().length > 0) {
			String[] nameAndValues = new String[anno.values().length];
			int i = 0;
			// Each entry is its value and title joined with ':' by
			// BaseModelSupport.joinWithEscapes, with an empty title passed as null, and the
			// entries are then joined with '|'. Example: (A, Alpha) and (B, "") give parts [A,
			// Alpha] and [B, null]; joinWithEscapes decides how separators inside values and the
			// null part are written.
			for(ChoiceListValue choiceListValue : anno.values()) {
				String nameAndValue = BaseModelSupport.joinWithEscapes(':', new String[] {choiceListValue.value(), StringSupport.nullIfEmpty(choiceListValue.title())});
				nameAndValues[i] = nameAndValue;
				i++;
			}
			String boundedValues = BaseModelSupport.joinWithEscapes('|', nameAndValues);
			result.addValueTypeConstraint("boundedValues", boundedValues);
		}
		if(!StringUtils.isEmpty(anno.valuesSource())) {
			result.addValueTypeConstraint("valuesSource",anno.valuesSource());
		}
		if(!StringUtils.isEmpty(anno.valuesSourceDependencies())) {
			result.addValueTypeConstraint("valuesSourceDependencies",anno.valuesSourceDependencies());
		}
		return result;
	}
	

	/**
	 * Copies text limits into constraints, treating 0 for minLength, -1 for maxLength and
	 * maxLines, empty regex and mime type, and a false password flag as not set. Example:
	 * maxLength 80, with everything else at those values, gives a single maxLength constraint of
	 * 80.
	 */
	public static IValueType textValueTypeFromAnno(TextType textTypeAnno) {
		TextValueType textType = new TextValueType();
		{
			if(textTypeAnno.minLength() != 0) {
				textType.addValueTypeConstraint("minLength", textTypeAnno.minLength());
			}
		}
		{
			if(textTypeAnno.maxLength() != -1) {
				textType.addValueTypeConstraint("maxLength", textTypeAnno.maxLength());
			}
		}
		{
			if(textTypeAnno.maxLines() != -1) {
				textType.addValueTypeConstraint("maxLines", textTypeAnno.maxLines());
			}
		}
		{
			if(!StringUtils.isEmpty(textTypeAnno.regex())) {
				textType.addValueTypeConstraint("regex", textTypeAnno.regex());
			}
		}
		{
			if(!StringUtils.isEmpty(textTypeAnno.mimeType())) {
				textType.addValueTypeConstraint("mimeType", textTypeAnno.mimeType());
			}
		}
		{
			if(textTypeAnno.password()) {
				textType.addValueTypeConstraint("password", textTypeAnno.password());
			}
		}
		return textType;
	}


	/**
	 * Same scheme for numbers: a length of -1 and 0 decimal places are left out, min and max stay
	 * strings, and "unsigned" is written only when true.
	 */
	public static IValueType numericValueTypeFromAnno(NumericType numericTypeAnno) {
		NumericValueType numericType = new NumericValueType();
		if (numericTypeAnno.length() != -1) {
			numericType.addValueTypeConstraint("length", numericTypeAnno.length());
		}

		if (numericTypeAnno.decimalPlaces() != 0) {
			numericType.addValueTypeConstraint("decimalPlaces", numericTypeAnno.decimalPlaces());
		}

		if (!StringUtils.isEmpty(numericTypeAnno.minValue())) {
			numericType.addValueTypeConstraint("minValue", numericTypeAnno.minValue());
		}

		if (!StringUtils.isEmpty(numericTypeAnno.maxValue())) {
			numericType.addValueTypeConstraint("maxValue", numericTypeAnno.maxValue());
		}

		if (numericTypeAnno.unsigned()) {
			numericType.addValueTypeConstraint("unsigned", Boolean.TRUE.toString());
		}
		// Only the off state is recorded, as "showSeparator" "false"; when showDecimalSeparator is
		// true no constraint is added.
		if (!numericTypeAnno.showDecimalSeparator()) {
			numericType.addValueTypeConstraint("showSeparator", Boolean.FALSE.toString());
		}
		return numericType;
	}


	/**
	 * No annotation members are read, so every boolean parameter gets an unconstrained type; the
	 * variable-name and condition builders below do the same.
	 */
	public static IValueType booleanValueTypeFromAnno(BooleanType booleanTypeAnno) {
		BooleanValueType booleanType = new BooleanValueType();
		return booleanType;
	}


	public static IValueType variableNameValueTypeFromAnno(VariableNameType variableNameTypeAnno) {
		VariableNameValueType variableNameType = new VariableNameValueType();
		return variableNameType;
	}

	public static IValueType conditionValueTypeFromAnno(ConditionType conditionTypeAnno) {
		ConditionValueType conditionType = new ConditionValueType();
		return conditionType;
	}


	/**
	 * Adds minValue, maxValue and externalFormat as given, each only when non-empty; the strings
	 * are not parsed here.
	 */
	public static IValueType dateValueTypeFromAnno(DateType dateTypeAnno) {
	    DateValueType dateType = new DateValueType();
		
		if(!StringUtils.isEmpty(dateTypeAnno.minValue())) {
			dateType.addValueTypeConstraint("minValue", dateTypeAnno.minValue());
		}
		
		if(!StringUtils.isEmpty(dateTypeAnno.maxValue())) {
			dateType.addValueTypeConstraint("maxValue", dateTypeAnno.maxValue());
		}
		
		if(!StringUtils.isEmpty(dateTypeAnno.externalFormat())) {
			dateType.addValueTypeConstraint("externalFormat", dateTypeAnno.externalFormat());
		}
		return dateType;
	}
	
	/**
	 * Unlike the date builder, this one reads decimalPlaces, left out at 0, and has no
	 * externalFormat.
	 */
	public static IValueType dateTimeValueTypeFromAnno(DateTimeType dateTimeTypeAnno) {
	    DateTimeValueType dateTimeType = new DateTimeValueType();
		
		if (dateTimeTypeAnno.decimalPlaces() != 0) {
			dateTimeType.addValueTypeConstraint("decimalPlaces", dateTimeTypeAnno.decimalPlaces());
		}

		if(!StringUtils.isEmpty(dateTimeTypeAnno.minValue())) {
			dateTimeType.addValueTypeConstraint("minValue", dateTimeTypeAnno.minValue());
		}
		
		if(!StringUtils.isEmpty(dateTimeTypeAnno.maxValue())) {
			dateTimeType.addValueTypeConstraint("maxValue", dateTimeTypeAnno.maxValue());
		}
		return dateTimeType;
	}
	
	/**
	 * variableName is added on every call, even when empty. requiredCapabilities are comma-joined,
	 * so {"ui", "api"} becomes "ui,api", and are left out when the array is null or empty.
	 */
	public static IValueType connectionValueTypeFromAnno(ConnectionType connectionTypeAnno) {
	    ConnectionValueType connectionType = new ConnectionValueType();
		
	    connectionType.addValueTypeConstraint("variableName", connectionTypeAnno.variableName());
		
	    if (!CollectionSupport.isNullOrEmpty(connectionTypeAnno.requiredCapabilities())) {
		    StringBuilder capabilitiesBuilder = new StringBuilder();
		    for (String requiredCapability : connectionTypeAnno.requiredCapabilities()) {
		        if (capabilitiesBuilder.length() > 0) {
		            capabilitiesBuilder.append(',');
		        }
		        capabilitiesBuilder.append(requiredCapability);
            }
		    connectionType.addValueTypeConstraint("requiredCapabilities", capabilitiesBuilder.toString());
		}
	    
		return connectionType;
	}

	/**
	 * permittedSchemes are comma-joined. Each file-pattern group is written as its description,
	 * then ':' before its first pattern and ';' before each later one, with groups separated by
	 * '|'. Example: "Images" with *.png and *.jpg plus "All" with * gives
	 * "Images:*.png;*.jpg|All:*". A group with no patterns contributes its description alone.
	 */
	public static IValueType urlValueTypeFromAnno(UrlType urlTypeAnno) {
		UrlValueType urlType = new UrlValueType();

		if (!CollectionSupport.isNullOrEmpty(urlTypeAnno.permittedSchemes())) {
			urlType.addValueTypeConstraint("permittedSchemes", CollectionSupport.toString(urlTypeAnno.permittedSchemes(), ",", null));
		}
		if (!CollectionSupport.isNullOrEmpty(urlTypeAnno.filePatterns())) {
			StringBuilder patternsBuilder = new StringBuilder();
			for (UrlFilePattern filePattern : urlTypeAnno.filePatterns()) {
				if (patternsBuilder.length() > 0) {
					patternsBuilder.append('|');
				}
				patternsBuilder.append(filePattern.description());
				boolean first = true;
				for (String pattern : filePattern.patterns()) {
					patternsBuilder.append(first ? ':' : ';');
					first = false;
					patternsBuilder.append(pattern);
				}
			}
			urlType.addValueTypeConstraint("fileMatchPatterns", patternsBuilder.toString());
		}
		return urlType;
	}

	/**
	 * target and modelBinding are copied when non-empty, and fileButton is added as boolean true
	 * only when file is set.
	 */
	public static IValueType buttonValueTypeFromAnno(ButtonType buttonTypeAnno) {
		ButtonValueType buttonType = new ButtonValueType();

		if (!StringUtils.isEmpty(buttonTypeAnno.target())) {
			buttonType.addValueTypeConstraint("target", buttonTypeAnno.target().toString());
		}

		if (!StringUtils.isEmpty(buttonTypeAnno.modelBinding())) {
			buttonType.addValueTypeConstraint("modelBinding", buttonTypeAnno.modelBinding().toString());
		}
		if(buttonTypeAnno.file()) {
		  buttonType.addValueTypeConstraint("fileButton", Boolean.TRUE.booleanValue());
		}
		return buttonType;
	}

	/**
	 * Only a non-empty target is recorded.
	 */
	public static IValueType linkValueTypeFromAnno(LinkType linkTypeAnno) {
		LinkValueType linkType = new LinkValueType();

		if (!StringUtils.isEmpty(linkTypeAnno.target())) {
			linkType.addValueTypeConstraint("target", linkTypeAnno.target().toString());
		}

		return linkType;
	}
	
	/**
	 * The annotation's mimetype becomes "mimeType". A reader class is recorded by its fully
	 * qualified name unless it is the IFormattedContentReader interface itself, which this code
	 * treats as no reader.
	 */
	public static IValueType formattedContentValueTypeFromAnno(FormattedContentType formattedContentTypeAnno) {
		FormattedContentValueType formattedContentType = new FormattedContentValueType();
		
		if (!StringUtils.isEmpty(formattedContentTypeAnno.mimetype())) {
			formattedContentType.addValueTypeConstraint("mimeType", formattedContentTypeAnno.mimetype());
		}
		if(formattedContentTypeAnno.reader() != null && !IFormattedContentReader.class.equals(formattedContentTypeAnno.reader())) {
			formattedContentType.addValueTypeConstraint("reader", formattedContentTypeAnno.reader().getName());
		}
		
		return formattedContentType;
	}

	/**
	 * objectNames is passed through as one string, not split.
	 */
	public static IValueType sfLookupValueTypeFromAnno(SalesforceLookupType sfLookupTypeAnno) {
		SfLookupValueType sfLookupType = new SfLookupValueType();
		
		if(!StringUtils.isEmpty(sfLookupTypeAnno.objectNames())) {
			sfLookupType.addValueTypeConstraint("objectNames", sfLookupTypeAnno.objectNames());
		}
		
		return sfLookupType;
	}
	
	/**
	 * The sourced, REST target, UI target and UI gesture builders read nothing from their
	 * annotations and return bare types.
	 */
	public static IValueType sourcedValueTypeFromAnno(SourcedType sourcedTypeAnno) {
		SourcedValueType sourcedType = new SourcedValueType();
		
		return sourcedType;
	}

	public static IValueType restTargetValueTypeFromAnno(RestTargetType sourcedTypeAnno) {
		RestTargetValueType restTargetType = new RestTargetValueType();

		return restTargetType;
	}

	public static IValueType uiTargetValueTypeFromAnno(UiTargetType sourcedTypeAnno) {
		UiTargetValueType uiTargetType = new UiTargetValueType();

		return uiTargetType;
	}

	/**
	 * Operations are comma-joined into one "operations" constraint, and a null or empty array adds
	 * none; the interaction builder below does the same.
	 */
	public static IValueType uiLocatorValueTypeFromAnno(UiLocatorType sourcedTypeAnno) {
		UiLocatorValueType uiLocatorType = new UiLocatorValueType();
		
		if (!CollectionSupport.isNullOrEmpty(sourcedTypeAnno.operations())) {
			String operationsString = CollectionSupport.toString(sourcedTypeAnno.operations(), ",", null);
		    uiLocatorType.addValueTypeConstraint("operations", operationsString);
		}
		
		return uiLocatorType;
	}

	public static IValueType uiInteractionValueTypeFromAnno(UiInteractionType sourcedTypeAnno) {
		UiInteractionValueType uiInteractionType = new UiInteractionValueType();
		
		if (!CollectionSupport.isNullOrEmpty(sourcedTypeAnno.operations())) {
			String operationsString = CollectionSupport.toString(sourcedTypeAnno.operations(), ",", null);
			uiInteractionType.addValueTypeConstraint("operations", operationsString);
		}
		
		return uiInteractionType;
	}

	public static IValueType uiGestureValueTypeFromAnno(UiGestureType sourcedTypeAnno) {
		UiGestureValueType uiGestureType = new UiGestureValueType();
		
		return uiGestureType;
	}

	/**
	 * The mode's getUiWaitType string becomes "waitMode", and an empty string adds nothing; this
	 * builder passes a ValueTypeConstraintImpl object rather than a name and value.
	 */
	public static IValueType uiWaitValueTypeFromAnno(UiWaitType sourcedTypeAnno) {
		UiWaitValueType uiWaitType = new UiWaitValueType();
		if (!StringUtils.isEmpty(sourcedTypeAnno.mode().getUiWaitType())) {
			String waitsString = sourcedTypeAnno.mode().getUiWaitType();
			uiWaitType.addValueTypeConstraint(new ValueTypeConstraintImpl("waitMode", waitsString));
		}
		return uiWaitType;
	}

	/**
	 * A non-empty mode becomes the "fileMode" constraint.
	 */
	public static IValueType urlTargetValueTypeFromAnno(UrlTargetType sourcedTypeAnno) {
		UrlTargetValueType urlTargetType = new UrlTargetValueType();
		if (!StringUtils.isEmpty(sourcedTypeAnno.mode())) {
			urlTargetType.addValueTypeConstraint("fileMode", sourcedTypeAnno.mode());
		}
		return urlTargetType;
	}
	

	/**
	 * Ensures toApiCall has a generated parameter and an argument named after uiParameter. A
	 * parameter is populated from uiParameter and added only when none of that name exists; an
	 * existing one is kept as is, not refreshed. The argument value is replaced every time.
	 * Returns whichever parameter is now present.
	 */
	public static IParameter addOrUpdateGeneratedParameterAndArgument(IApiCall toApiCall, UiParameter uiParameter, IValue argumentValue) {
		IParameter parameter = toApiCall.getGeneratedParameter(uiParameter.getName());
		if(parameter == null) {
			parameter = uiParameter.populateParameter(TestExecutionFactory.makeTestApiParameter());
			toApiCall.addGeneratedParameter(parameter);
		}
		addOrUpdateArgument(toApiCall, uiParameter, argumentValue);
		return parameter;
	}

	/**
	 * Removes the generated parameter of uiParameter's name if present and, when removeArgument is
	 * set, the argument of that name too. Returns the removed parameter, or null when there was
	 * none; a missing argument is ignored.
	 */
	public static IParameter removeGeneratedParameterAndArgument(IApiCall toApiCall, UiParameter uiParameter, boolean removeArgument) {
		IParameter parameter = toApiCall.getGeneratedParameter(uiParameter.getName());
		if(parameter != null) {
			toApiCall.removeGeneratedParameter(parameter);
		}
		if (removeArgument) {
			final IArgument arg = toApiCall.getArgument(uiParameter.getName());
			if (arg != null)
				toApiCall.removeArgument(arg);
		}
		return parameter;
	}
	
	/**
	 * Arguments are keyed by the UI parameter's name. A new argument is created and attached when
	 * none exists, and then the value, null included, overwrites whatever was there.
	 */
	public static void addOrUpdateArgument(IApiCall toApiCall, UiParameter uiParameter, IValue argumentValue) {
		IArgument argument = toApiCall.getArgument(uiParameter.getName());

		if (argument == null) {
			argument = TestModelFactory.makeArgument(uiParameter.getName());
			toApiCall.addArgument(argument);
		}

		argument.setValue(argumentValue);
	}

	/**
	 * Returns a little-endian buffer that grows on demand, so length is only the starting
	 * capacity.
	 */
	public static IoBuffer allocate(int length) {
		IoBuffer result = IoBuffer.allocate(length);
		result.order(ByteOrder.LITTLE_ENDIAN);
		result.setAutoExpand(true);
		return result;
	}

	/**
	 * Sets the values of the arguments to the apiCall title.
	 */
	public static void setResolvedValuesToApiCall(ITestExecutionContext testExecutionContext, IValueResolutionContext valueResolutionContext, IValueManager valueManagerImpl, IApiCall apiCall, IValue contextValue, List<String> enumValues) throws ValueResolutionFailure, InterruptedException {
		// Calls whose registry id starts with the ForEach control id are skipped until their title
		// is marked updated. Calls with no registry id, and all other APIs, always proceed. A null
		// apiCall does nothing.
		if (apiCall != null && (apiCall.getApiRegistryId() == null || !apiCall.getApiRegistryId().asString().startsWith("com.elridor.plugins.bundled.apis.control.ForEach") || apiCall.isTitleUpdated())) {
			// Without a supplied context, a new ValueResolutionContextImpl is built from the value
			// manager, the call's project and the project path.
			if (valueResolutionContext == null) {
				valueResolutionContext = new ValueResolutionContextImpl(null, valueManagerImpl, apiCall.getTestProject(), null, testExecutionContext.getProjectPath(), false, null);
			}
			// Keys are variable names from a fresh snapshot of the value manager; a later entry
			// with the same name overwrites an earlier one.
			Map<Object,IValue> variableMap = new HashMap<Object,IValue>();
			Map<String, IValue> parameterValues =((ValueManagerImpl)valueManagerImpl).getParameterValues();
			List<IValueSnapshotValue> variableValues = valueManagerImpl.takeValueSnapshot(false, null).getVariableValues();
			IValue argumentValue = null;
			String title = apiCall.getTitle();
			for (IValueSnapshotValue valueSnapshotValue : CollectionSupport.safeIterable(variableValues)) {
				variableMap.put(valueSnapshotValue.getValueName(), valueSnapshotValue.getValue());
			}

			// With no variables at all, this first stage is skipped and only the argument-based
			// stage below can change the title.
			if (!CollectionSupport.isNullOrEmpty(variableMap)) {
				String resolvedTitle = title;

				if (!StringUtils.isEmpty(title)) {
					// Titles with both '{' and '$' use "$name" references: first those followed by
					// a space, then those followed by '}'. Example: "Check {$user}" with user =
					// Bob matches nothing on the first pass and "user" on the second, giving
					// "Check {Bob}"; the braces remain.
					if (title.contains("{") && title.contains("$")) {
						Pattern pattern = Pattern.compile("\\$(.*?)\\ ");
						resolvedTitle = resolveTitleForPattern(variableMap, resolvedTitle, pattern);
						Pattern patternForLast = Pattern.compile("\\$(.*?)\\}");
						resolvedTitle = resolveTitleForPattern(variableMap, resolvedTitle, patternForLast);
					} else if (title.contains("{")) {
						// Titles with '{' but no '$' use "{name}" references, and the braces are
						// replaced along with the name. Example: "Set {x}" with x holding 5 gives
						// "Set 5". Unknown names and list values stay as written.
						List<String> matchList = new ArrayList<String>();
						Pattern pattern = Pattern.compile("\\{(.*?)\\}");
						matchList = getMatchList(title, pattern);
						for(String titleValue : matchList) {
							Object result = variableMap.get(titleValue);
							if (result != null && !(result instanceof INamedValueListValue) && !(result instanceof ValueListValueImpl)) {
								String variableTitleValue = BaseModelSupport.getStringValue((IValue) result);
								if (variableTitleValue != null) {
									// replaceFirst treats '$' and '\' in the replacement
									// specially, so values are quoted to be inserted
									// literally.
									variableTitleValue = Matcher.quoteReplacement(variableTitleValue);
									// replaceFirst runs once per match, so a name listed twice
									// replaces two occurrences in turn.
									resolvedTitle = resolvedTitle.replaceFirst("\\{" + titleValue + "\\}", variableTitleValue);
								}
							}
						}
					}
				    // The title is written back even when nothing matched.
				    apiCall.setTitle(resolvedTitle);
				} else {
					 argumentValue = variableMap.get("");
				}
			}
			
			// Read again because the first stage may have changed it; if braces survive, the
			// step's own argument is tried next.
			title = apiCall.getTitle();
			if(argumentValue == null && !StringUtils.isEmpty(title) && title.contains("{")) {
				boolean isValue = true;
				// "value" takes priority over "description", and a step with neither keeps its
				// title. isValue records which one was found and later decides between partial and
				// whole-title replacement.
				IArgument argument = apiCall.getArgument("value");
					if(argument == null) {
						argument = apiCall.getArgument("description");
						isValue = false;
						if(argument == null) {
							return;
						}
				}
				// For a compound "value", literal parts are cut from the title first and the value
				// comes from the function-call parameters; for a compound "description", it comes
				// from the "description" parameter.
				if (argument.getValue() instanceof CompoundValueImpl) {
					if (isValue) {
						title = avoidDuplicacyInTitle(title, argument);
						argumentValue = getFunctionCallParameterValueForApiCall(valueManagerImpl, apiCall, parameterValues);
					} else {
						argumentValue = parameterValues.get("description");
					}
				} else if(argument.getValue() instanceof VariableValueImpl) {
					// A variable argument is resolved like any other value, with contextValue and
					// enumValues passed through.
					argumentValue = resolveValue(testExecutionContext, valueResolutionContext, argument.getValue(), contextValue, enumValues);
				} else if (argument.getValue() instanceof FunctionCallImpl) {
					argumentValue = getFunctionCallParameterValueForApiCall(valueManagerImpl, apiCall, parameterValues);
				}
				
				// List-valued results have no single string form to insert, so the title is left
				// as it is.
				if (argumentValue instanceof INamedValueListValue || argumentValue instanceof ValueListValueImpl) {
					return;
				}
				
				if(argumentValue != null) {
					String resolvedTitle = title;
					if(isValue) {
						// Everything from the first '{' to the last '}' is replaced in one go.
						// Example: "Type {x} now" with value hello gives "Type hello now". When no
						// '}' follows the first '{', the step's current title is kept, discarding
						// any trimming done above.
						if (title.lastIndexOf("}") > title.indexOf("{")) {
							resolvedTitle = title.replace(title.substring(title.indexOf("{"), title.lastIndexOf("}")+1), BaseModelSupport.getStringValue(argumentValue));
						} else {
							resolvedTitle = apiCall.getTitle();
						}
					} else {
						// For a description, the resolved value becomes the whole title.
						resolvedTitle = BaseModelSupport.getStringValue(argumentValue);
					}
										
					apiCall.setTitle(resolvedTitle);
				}
			}
		}
	}

	/**
	 * Prefers the "value" function-call parameter. Otherwise it asks the value manager for the
	 * value recorded for this step, keyed by the containing test case's absolute file path and the
	 * step's item id. Without a containing test case the result is null.
	 */
	private static IValue getFunctionCallParameterValueForApiCall(IValueManager valueManagerImpl, IApiCall apiCall, Map<String, IValue> parameterValues) {
		IValue argumentValue;
		argumentValue = parameterValues.get("value");
		if (argumentValue != null) {
			return argumentValue;
		}else {
			ITestCase containingTestCase = TestItemSupport.getContainingTestCase(apiCall);
			if (containingTestCase!=null) {
				argumentValue = valueManagerImpl.getFunctionCallParameterValueForTestItem(containingTestCase.getAbsoluteFilePath(), apiCall.getTestItemId());		
		}
	}
		return argumentValue;
	}

	/**
	 * Removes from title every occurrence of the formatted text of each primitive part of the
	 * argument's compound value. Example: if a part formats as "abc", "abc{v}abc" becomes "{v}".
	 * Non-primitive parts leave the title untouched.
	 */
	protected static String avoidDuplicacyInTitle(String title, IArgument argument) {
		ICompoundValue compoundVal = (ICompoundValue)argument.getValue();
		StringBuilder stringInTitle = new StringBuilder();
		for(IValue vaPart : compoundVal.getParts()) {
			if (vaPart instanceof PrimitiveValueImpl) {
                ExpressionSupport.format(stringInTitle, vaPart);
				if(title.contains(stringInTitle)) {
					title = title.replace(stringInTitle, "");
				}	
				// The buffer is cleared after each part, so each removal uses only that part's
				// text.
				stringInTitle.setLength(0);
			}
		}
		return title;
	}

	/**
	 * Collects the names the pattern captures and replaces their "$name" forms in the title.
	 */
	private static String resolveTitleForPattern(Map<Object, IValue> variableMap, String resolvedTitle, Pattern pattern) {
		List<String> matchList = new ArrayList<String>();
		matchList = getMatchList(resolvedTitle, pattern);
		resolvedTitle = resolveTitle(variableMap, matchList, resolvedTitle);
		return resolvedTitle;
	}

	/**
	 * For each listed name, replaces the first remaining "$name" with the variable's string value;
	 * names without a variable, or whose string value is null, stay as written. Matches can
	 * repeat: "$a and $a " with a = 1 lists "a" twice, and both become 1.
	 */
	private static String resolveTitle(Map<Object, IValue> variableMap, List<String> matchList, String resolvedTitle) {
		for(String titleValue : matchList) {
			IValue variableValue = variableMap.get(titleValue);
			if (variableValue != null) {
				String variableTitleValue = BaseModelSupport.getStringValue(variableValue);
				if (variableTitleValue != null) {
					// quoteReplacement keeps '$' and '\' in values literal, as in the brace branch
					// above.
					variableTitleValue = Matcher.quoteReplacement(variableTitleValue);
					resolvedTitle = resolvedTitle.replaceFirst("\\$" + titleValue, variableTitleValue);
				}
			}
		}
		return resolvedTitle;
	}

	/**
	 * Returns group 1 of every match in order, duplicates kept; no match gives an empty list.
	 */
	private static List<String> getMatchList(String title, Pattern pattern) {
		List<String> matchList = new ArrayList<String>();
		Matcher regexMatcher = pattern.matcher(title);
		while (regexMatcher.find()) {
		    matchList.add(regexMatcher.group(1));
		}
		return matchList;
	}
	
	/**
	 * Stores each argument's value in the value manager under the parameter id's string. Primitive
	 * arguments are unwrapped to their raw value and value lists are stored as they are.
	 * Resolvable ones are resolved with the test function manager set on the context, and anything
	 * else is stored as null. A null or empty argument list does nothing.
	 */
	public static void setFunctionCallParameters(ITestExecutionContext testExecutionContext,ITestFunctionManager testFunctionManager, IValueManager valueManager, ITestFunction testFunction, IValueResolutionContext vrc, List<IArgument> arguments) throws InterruptedException, ValueResolutionFailure {
		ValueManagerImpl valueManagerImpl = (ValueManagerImpl) valueManager;
		
		if (!CollectionSupport.isNullOrEmpty(arguments)) {
			for (IArgument argument : arguments) {
				Object argumentValue;
				List<String> enumValues=null;
				IParameter parameter = testFunction.getParameter(argument.getParameterId());
				// When the parameter exists and its first value type is a choice type, that type's
				// values are passed to resolution as enum values; otherwise none are passed.
				IValueType firstValueType = parameter == null ? null : CollectionSupport.first(parameter.getValueTypes());
				if (firstValueType instanceof ChoiceValueType) {
					ChoiceValueType choiceValueType = (ChoiceValueType) firstValueType;
					enumValues = new ArrayList<String>();
					for(String internalValue : choiceValueType.getValues()) {
						enumValues.add(internalValue);
					}
				}
				if (argument.getValue() instanceof PrimitiveValueImpl) {
					argumentValue = ((PrimitiveValueImpl) argument.getValue()).getValue(); 
				} else if (argument.getValue() instanceof ValueListValueImpl) {
					argumentValue = argument.getValue();
				}else {
					argumentValue = null;
					if (argument.getValue() instanceof IResolvableValue) {
						argumentValue = resolveValue(testExecutionContext, testFunctionManager, vrc, argument.getValue(), enumValues);
					}
				}
				// The cast to IdentifierImpl requires parameter ids to be of that class.
				valueManagerImpl.setParameter(((IdentifierImpl)argument.getParameterId()).getId(), argumentValue);
			}
		}
	}

	/**
	 * Sets testFunctionManager on vrc and then resolves with no context value; the manager stays
	 * set on vrc after the call returns.
	 */
	private static IValue resolveValue(ITestExecutionContext testExecutionContext, ITestFunctionManager testFunctionManager, IValueResolutionContext vrc, IValue value, List<String> enumValues)
			throws InterruptedException, ValueResolutionFailure {
		IValue argumentValue;
		vrc.setTestFunctionManager(testFunctionManager);
		argumentValue = resolveValue(testExecutionContext, vrc, value, null, enumValues);
		return argumentValue;
	}

}
