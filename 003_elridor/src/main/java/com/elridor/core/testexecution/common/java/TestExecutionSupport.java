/*
 * Static helpers used while tests run. They deep-copy portable objects by serializing them and
 * reading them back, and they resolve argument values to concrete values. They find the screen
 * step or connection that applies to a test item, and build value types with constraints from
 * field annotations. They also edit generated parameters and arguments on API calls, and
 * substitute variable values into step titles. clone depends on the registry built once in the
 * static block. setResolvedValuesToApiCall and setFunctionCallParameters cast the value manager to
 * ValueManagerImpl, so callers must pass that implementation.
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
import com.elridor.core.serialization.api.IPortableClassDetails;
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

import org.apache.mina.core.buffer.IoBuffer;
import org.openqa.selenium.support.FindBy;
import org.openqa.selenium.support.FindBys;

public class TestExecutionSupport
{

   public static Charset UTF8 = Charset.forName("UTF-8");
   
   public static final String STOP_TESTRUN_MSG = "Stopping Test Run.";

   /**
    * Builds the single registry from the portable class lists of six modules. clone passes this
    * registry to both serializers it creates.
    */
   static
   {
      PORTABLE_CLASS_REGISTRY = PortableSerializerFactory.getInstance().makePortableClassRegistry(
      //@formatter:off
         BaseModelPortableClasses.getPortableClasses(),
         TestModelPortableClasses.getPortableClasses(),
         UiModelPortableClasses.getPortableClasses(),
         TestExecutionPortableClasses.getPortableClasses(),
         TestApiPortableClasses.getPortableClasses(),
         ConnectionPortableClasses.getPortableClasses()
      //@formatter:on
      );
   }

   /**
    * This field is declared after the static block that assigns it. Java allows that because it is
    * a blank final with no initializer, so the block's assignment is its only one.
    */
   public static final IPortableClassRegistry PORTABLE_CLASS_REGISTRY;

   /**
    * Copies by round trip: toClone is written into one serializer, then read back as a new object
    * through a second serializer over the same buffer. A null input returns null. With no tag
    * given, the tag is read from a public static PORTABLE_TAG field, since getField sees only
    * public fields. If that lookup fails, the exception is dropped and the null tag is passed on
    * to getPortable.
    */
   public static <T extends IPortable> T clone(T toClone, String portableTag)
   {
      if (toClone == null)
         return null;
      if (portableTag == null)
      {
         try
         {
            Field f = toClone.getClass().getField("PORTABLE_TAG");
            portableTag = (String)f.get(null);
         }
         catch (Exception e)
         {
            // fall through
         }
      }

      // The first serializer gets -1 and 16000 as passed. Only its output buffer and request id
      // are used afterwards.
      IBinarySerializer serializer1 = PortableSerializerFactory.getInstance().getBinarySerializer(-1, 16000, PORTABLE_CLASS_REGISTRY);
      toClone.toPortable(serializer1);
      
      // Moves the written buffer to position 9 before reading, so the second serializer starts
      // there rather than at the buffer's start.
      serializer1.getOutputBuffer().position(9);
      IBinarySerializer serializer2 = PortableSerializerFactory.getInstance().getBinarySerializer(-1, serializer1.getRequestId(), serializer1.getOutputBuffer(),100, PORTABLE_CLASS_REGISTRY);
      // The cast to T is unchecked. If the object read back is not a T, the ClassCastException
      // appears where the caller assigns the result, not here.
      return (T)serializer2.getPortable(portableTag);
   }

   /**
    * A resolvable value is first resolved against the prepared context, and anything else passes
    * straight to the type check. Values of the accepted kinds are returned as they are. A null
    * result returns null without logging. Any other kind is logged as severe and yields null, so
    * callers must handle null both for "nothing" and for "unsupported".
    */
   public static IValue resolveValue(ITestExecutionContext testExecutionContext, IValueResolutionContext valueResolutionContext, IValue value, IValue contextValue, List<String> enumValues) throws InterruptedException, ValueResolutionFailure
   {
      if (value instanceof IResolvableValue)
      {
         try
         {
            valueResolutionContext.setCurrentUpdatedSeq(testExecutionContext.getCurrentUpdateSeq());
            // The stack is cleared before the optional context value is pushed, so during
            // resolution it holds at most that one object and nothing left from an earlier call.
            valueResolutionContext.resetContextStack();
            valueResolutionContext.setEnumValues(enumValues);
            if(contextValue != null)
            {
               valueResolutionContext.pushContextObject(contextValue);
            }
            IResolvableValue resolvableValue = (IResolvableValue)value;
            value = resolvableValue.resolve(valueResolutionContext);
         }
         finally
         {
            // Runs even when resolve throws or is interrupted, so a failed resolution leaves no
            // context object behind for the next caller of this shared context.
            valueResolutionContext.resetContextStack();
         }
      }
      
      if (value == null)
      {
         return null;
      }
      else if (value instanceof IPrimitiveValue)
      {
         return value;
      }
      else if (value instanceof IUrlValue)
      {
         return value;
      }
      else if (value instanceof IValueListValue)
      {
         return value;
      }
      else if (value instanceof INamedValueListValue)
      {
         return value;
      }
      else if (value instanceof IConnectionState)
      {
         return value;
      }
      else if (value instanceof IMimeContent)
      {
         return value;
      }
      else if (value instanceof AbstractUriBasedValue)
      {
         AbstractUriBasedValue uriBasedValue = (AbstractUriBasedValue) value;
         // A negative sequence counts as unset and takes the current update sequence; set values
         // are kept. Example: created 5, updated -1, current 12 gives created 5, updated 12.
         if(uriBasedValue.getCreatedUpdateSeq() < 0)
         {
            uriBasedValue.setCreatedUpdateSeq(testExecutionContext.getCurrentUpdateSeq());
         }
         if(uriBasedValue.getUpdatedUpdateSeq() < 0)
         {
            uriBasedValue.setUpdatedUpdateSeq(testExecutionContext.getCurrentUpdateSeq());
         }
         return value;
      }
      else if (value instanceof IUrlTargetValue)
      {
         IUrlTargetValue uriBasedValue = (IUrlTargetValue) value;
         return value;
      }
      else if (value instanceof IMessage)
      {
         return value;
      }
      else
      {
         testExecutionContext.getTestLogger().severe("Value does not resolve to a primitive type: " + value.getClass().getCanonicalName());
         return null;
      }
   }

   public static void watchForPageObjectChanges(IRuntimeConfiguration runtimeConfiguration, File directory, ProvarSeleniumDriver selenium)
   {
      PageObjectFileWatcher.addListener(runtimeConfiguration, directory, selenium);
   }

   /**
    * Walks from the item itself up through its parents to the nearest UiWithScreen API call,
    * matched by exact registry id string. It returns the uri of that call's "target" argument when
    * the value is a UI target. It returns null for a null item, when no such ancestor exists, or
    * when the argument is missing or of another kind.
    */
   public static String getCurrentUiTargetUri(ITestItem forTestItem)
   {
      if (forTestItem == null)
         return null;
      
      IApiCall uiWithScreenApiCall = null;
      for (ITestItem testItem = forTestItem; testItem != null; testItem = (ITestItem)testItem.getParentTestItem())
      {
         if (testItem instanceof IApiCall && "com.elridor.plugins.forcedotcom.core.ui.UiWithScreen".equals(((IApiCall)testItem).getApiRegistryId().asString()))
         {
            uiWithScreenApiCall = (IApiCall)testItem;
            break;
         }
      }
      if (uiWithScreenApiCall == null)
         return null;
      
      IArgument targetArg = uiWithScreenApiCall.getArgument("target");
      if (targetArg != null && targetArg.getValue() instanceof IUiTargetValue)
      {
         IUiTargetValue targetValue = (IUiTargetValue)targetArg.getValue();
         return targetValue.getUriString();
      }
      return null;
   }

   @SuppressWarnings("serial")
   public static String getCurrentConnectionName(final ITestItem forTestItem)
   {
      if (forTestItem == null)
         return null;
      
      IApiCall uiWithScreenApiCall = null;
      for (ITestItem testItem = forTestItem; testItem != null; testItem = (ITestItem)testItem.getParentTestItem())
      {
         if (testItem instanceof IApiCall && "com.elridor.plugins.forcedotcom.core.ui.UiWithScreen".equals(((IApiCall)testItem).getApiRegistryId().asString()))
         {
            uiWithScreenApiCall = (IApiCall)testItem;
            break;
         }
      }
      if (uiWithScreenApiCall == null)
      {
         // could be Connect APEX/WEB/UI step immediately prior
         ITestCase containingTestCase = TestItemSupport.getContainingTestCase(forTestItem);
         
         // One-element arrays let the anonymous visitor write its findings back, because locals
         // captured by an inner class must be effectively final.
         final IApiCall[] lastConnectStep = new IApiCall[1];
         final IApiCall[] lastWithScreen = new IApiCall[1];
         containingTestCase.accept(new TestItemVisitor()
         {
            private boolean passedForTestItem = false;
            
            public boolean visit(IApiCall apiCall, IValuePath testItemPath)
            {
               String apiRegistryIdString = apiCall.getApiRegistryId().asString();
               // The two trackers exclude each other: a connect step clears the last screen step
               // and the other way round. Whichever kind was seen last decides the result.
               // Example: WebConnect, then UiWithScreen, then forTestItem leaves only the screen
               // step set.
               if (apiRegistryIdString.endsWith(".ApexConnect") || apiRegistryIdString.endsWith(".UiConnect") || apiRegistryIdString.endsWith(".WebConnect"))
               {
                  lastConnectStep[0] = apiCall;
                  lastWithScreen[0] = null;
               }
               else if ("com.elridor.plugins.forcedotcom.core.ui.UiWithScreen".equals(apiRegistryIdString))
               {
                  lastConnectStep[0] = null;
                  lastWithScreen[0] = apiCall;
               }
               // The trackers are updated before this check, so if forTestItem is itself a connect
               // or screen step, it is the one recorded.
               if (apiCall == forTestItem)
               {
                  passedForTestItem = true;
               }
               // From forTestItem onward every visit returns false, unless forTestItem is a whole
               // test case. In that case all calls in the case keep returning true.
               if (passedForTestItem && !(forTestItem instanceof ITestCase))
               {
                  return false;
               }
               return true;
            }
         }, null);
         // At most one tracker is non-null here, because each branch above clears the other.
         if (lastConnectStep[0] != null)
         {
            return BaseModel.getStringArgumentValue(lastConnectStep[0], "connectionName");
         }
         else if (lastWithScreen[0] != null)
         {
            // processed below
            uiWithScreenApiCall = lastWithScreen[0];
         }
         else
         {
            return null;
         }
      }
      
      // The parameter definition comes from the test API registered under the screen step's id. If
      // the project does not know that API, null is returned.
      ITestApi uiWithScreenTestApi = forTestItem.getTestProject().getTestApi(uiWithScreenApiCall.getApiRegistryId());
      if (uiWithScreenTestApi == null)
         return null;
      
      IParameter connectionNameParam = uiWithScreenTestApi.getParameter("uiConnectionName");
      IArgument connectionNameArg = uiWithScreenApiCall.getArgument("uiConnectionName");
      // Needs both the parameter definition and a literal primitive argument. A variable or
      // expression argument gives null rather than being resolved here.
      if (connectionNameParam == null || connectionNameArg == null || !(connectionNameArg.getValue() instanceof IPrimitiveValue))
         return null;
      return TestItemSupport.getConnectionName(forTestItem.getTestProject(), forTestItem, connectionNameParam, (IPrimitiveValue)connectionNameArg.getValue());
   }

   /**
    * Maps each supported annotation to its builder. The field is passed on only for draggable
    * types, which need the declaring class. An annotation with no builder returns null.
    */
   public static IValueType valueTypeFromAnno(Annotation anno, Field field)
   {
      if (anno instanceof TextType)
      {
         return textValueTypeFromAnno((TextType)anno);
      }
      else if (anno instanceof NumericType)
      {
         return numericValueTypeFromAnno((NumericType)anno);
      }
      else if (anno instanceof BooleanType)
      {
         return booleanValueTypeFromAnno((BooleanType)anno);
      }
      else if (anno instanceof DateType)
      {
         return dateValueTypeFromAnno((DateType)anno);
      }
      else if (anno instanceof DateTimeType)
      {
         return dateTimeValueTypeFromAnno((DateTimeType)anno);
      }
      else if (anno instanceof ChoiceListType)
      {
         return choiceListValueTypeFromAnno((ChoiceListType)anno);
      }
      else if (anno instanceof VariableNameType)
      {
         return variableNameValueTypeFromAnno((VariableNameType)anno);
      }
      else if (anno instanceof SourcedType)
      {
         return sourcedValueTypeFromAnno((SourcedType)anno);
      }
      else if (anno instanceof RestTargetType)
      {
         return restTargetValueTypeFromAnno((RestTargetType)anno);
      }
      else if (anno instanceof UiTargetType)
      {
         return uiTargetValueTypeFromAnno((UiTargetType)anno);
      }
      else if (anno instanceof UiLocatorType)
      {
         return uiLocatorValueTypeFromAnno((UiLocatorType)anno);
      }
      else if (anno instanceof UiInteractionType)
      {
         return uiInteractionValueTypeFromAnno((UiInteractionType)anno);
      }
      else if (anno instanceof UiGestureType)
      {
         return uiGestureValueTypeFromAnno((UiGestureType)anno);
      }
      else if (anno instanceof UiWaitType)
      {
         return uiWaitValueTypeFromAnno((UiWaitType)anno);
      }
      else if (anno instanceof ConditionType)
      {
         return conditionValueTypeFromAnno((ConditionType)anno);
      }
      else if (anno instanceof ConnectionType)
      {
         return connectionValueTypeFromAnno((ConnectionType)anno);
      }
      else if (anno instanceof UrlType)
      {
         return urlValueTypeFromAnno((UrlType)anno);
      }
      else if (anno instanceof ButtonType)
      {
         return buttonValueTypeFromAnno((ButtonType)anno);
      }
      else if (anno instanceof LinkType)
      {
         return linkValueTypeFromAnno((LinkType)anno);
      }
      else if (anno instanceof FormattedContentType)
      {
         return formattedContentValueTypeFromAnno((FormattedContentType)anno);
      }
      else if (anno instanceof SalesforceLookupType)
      {
         return sfLookupValueTypeFromAnno((SalesforceLookupType)anno);
      }
      else if (anno instanceof DraggableType)
      {
         return draggableValueTypeFromAnno((DraggableType)anno, field);
      }
      else if (anno instanceof UrlTargetType)
      {
         return urlTargetValueTypeFromAnno((UrlTargetType)anno);
      }
      else
         return null;
   }

   /**
    * Lists the draggable field's drop targets as one '|'-separated constraint, sorted by natural
    * string order. Example: entries "target", "frame/ok" and "frame" give "frame|frame/ok|target".
    * If the list is empty, no constraint is added.
    */
   private static IValueType draggableValueTypeFromAnno(DraggableType anno, Field field)
   {
      DraggableValueType draggableValueType = new DraggableValueType();
      List<String> siblingFieldNames = getSiblingFieldsInClass(field);
      Collections.sort(siblingFieldNames);
      
      StringBuilder sb = new StringBuilder();

      for(String fieldName: siblingFieldNames)
      {
         if(sb.length() > 0)
            sb.append('|');
         sb.append(fieldName);
      }
      if(sb.length() > 0)
      {
         draggableValueType.addValueTypeConstraint("boundedValues", sb.toString());
      }
      return draggableValueType;
   }

   
   /**
    * Looks only at the public fields of the declaring class, including inherited public ones. A
    * field whose type is the dragged field's type or a supertype is listed by name, the dragged
    * field itself excepted. Every other field goes to isPageFrame as a possible container. A null
    * field gives an empty list.
    */
   private static List<String> getSiblingFieldsInClass(Field field)
   {
      List<String> siblingFieldNames = new ArrayList<String>();
      if(field  != null)
      {
         Class parentClass = field.getDeclaringClass();
         Class fieldType = field.getType();
         for (Field siblingField : parentClass.getFields())
         {
            // This branch also takes fields with no public fields of their own, such as primitives
            // or plain text fields. They end up listed under their own name by isPageFrame.
            if (!siblingField.getType().isAssignableFrom(fieldType))
            {
               isPageFrame(siblingField, field, siblingFieldNames, fieldType, siblingField.getName());
            }
            else if (!siblingField.equals(field))
            {
               // Siblings are only listed when the dragged field itself
               // carries an element-locating annotation.
               if (hasFieldGotFindByAnnotation(field))
               {
                  siblingFieldNames.add(siblingField.getName());
               }
            }
         }
      }
      return siblingFieldNames;
   }

   /**
    * Adds entries as slash-separated paths from the top sibling down. For example, sibling "frame"
    * with child "ok" gives "frame/ok", and a deeper child gives "frame/inner/ok". The container
    * path itself is also added. Children of the dragged field's type or a supertype end the
    * descent; others are searched further unless their type is already being searched.
    */
   private static void isPageFrame(Field siblingField, Field field, List<String> siblingFieldNames, Class fieldType, String pathName)
   {
      isPageFrame(siblingField, field, siblingFieldNames, fieldType, pathName, new HashSet<Class>());
   }

   /**
    * openTypes holds the types on the current descent path. It stops cycles such as a frame type
    * with a public field of its own type.
    */
   private static void isPageFrame(Field siblingField, Field field, List<String> siblingFieldNames, Class fieldType, String pathName, Set<Class> openTypes)
   {
      // A type already being searched is skipped entirely, and no path is added even for this
      // field. Example: Frame has a public Frame field "inner". Reaching "inner" while Frame is
      // open returns at once, so "frame/inner" is not listed.
      if (!openTypes.add(siblingField.getType()))
      {
         return;
      }
      Field[] childFields = siblingField.getType().getFields();
      for (Field childField : childFields)
      {
         if (!childField.getType().isAssignableFrom(fieldType))
         {
            // The child's path is passed down with its name appended, so deeper matches keep the
            // full chain, such as "frame/inner/ok".
            isPageFrame(childField, field, siblingFieldNames, fieldType, pathName + "/" + childField.getName(), openTypes);
         }
         else if (!childField.equals(field))
         {
            if (hasFieldGotFindByAnnotation(field))
            {
               siblingFieldNames.add(pathName + "/" + childField.getName());
            }
         }
      }
      // The container's own path is added after its children, so the list holds both "frame" and
      // "frame/ok".
      if (!siblingField.equals(field))
      {
         if (hasFieldGotFindByAnnotation(field))
         {
            siblingFieldNames.add(pathName);
         }
      }
      // Removed on the way out, so the same type met through another field, such as two public
      // fields of one frame type, is searched again under its own path.
      openTypes.remove(siblingField.getType());
      
      
   }

   /**
    * True when the field carries any of six locating annotations: Selenium's FindBy or FindBys, or
    * one of the project's own. The order of the checks does not change the result.
    */
   private static boolean hasFieldGotFindByAnnotation(Field field)
   {
      if (field.getAnnotation(FindBy.class) != null)
      {
         return true;
      }
      else if (field.getAnnotation(FindByLabel.class) != null)
      {
         return true;
      }
      else if (field.getAnnotation(AngularBy.class) != null)
      {
         return true;
      }
      else if (field.getAnnotation(FindBySalesforceLabel.class) != null)
      {
         return true;
      }
      else if (field.getAnnotation(FindBys.class) != null)
      {
         return true;
      }
      else if (field.getAnnotation(FindByBlock.class) != null)
      {
         return true;
      }
      return false;
   }

   /**
    * Records only what differs from a plain bounded single choice. Unbounded adds "unrestricted"
    * and multiple selection adds "multiSelection". Each listed value is paired with its title by
    * ':', with an empty title passed as null, and the pairs are joined by '|'. Both joins go
    * through BaseModelSupport.joinWithEscapes.
    */
   private static IValueType choiceListValueTypeFromAnno(ChoiceListType anno)
   {
      ChoiceValueType result = new ChoiceValueType();
      if (!anno.bounded())
      {
         result.addValueTypeConstraint("unrestricted", "true");
      }
      if (anno.multipleSelectionString())
      {
         result.addValueTypeConstraint("multiSelection", "true");
      }
      if (anno.values() != null && anno.values().length > 0)
      {
         String[] nameAndValues = new String[anno.values().length];
         int i = 0;
         for (ChoiceListValue choiceListValue : anno.values())
         {
            String nameAndValue = BaseModelSupport.joinWithEscapes(':', choiceListValue.value(), StringSupport.nullIfEmpty(choiceListValue.title()));
            nameAndValues[i] = nameAndValue;
            ++i;
         }
         String boundedValues = BaseModelSupport.joinWithEscapes('|', nameAndValues);
         result.addValueTypeConstraint("boundedValues", boundedValues);
      }
      if (!StringSupport.isNullOrEmpty(anno.valuesSource()))
      {
         result.addValueTypeConstraint("valuesSource", anno.valuesSource());
      }
      if (!StringSupport.isNullOrEmpty(anno.valuesSourceDependencies()))
      {
         result.addValueTypeConstraint("valuesSourceDependencies", anno.valuesSourceDependencies());
      }
      return result;
   }

   /**
    * Only settings that differ from the annotation's unset markers become constraints: minLength
    * 0, maxLength and maxLines -1, and an empty regex or mime type. Example: maxLength 80 with
    * everything else unset gives the single constraint maxLength=80. The password flag is recorded
    * only when true.
    */
   public static IValueType textValueTypeFromAnno(TextType textTypeAnno)
   {
      TextValueType textType = new TextValueType();
      if (textTypeAnno.minLength() != 0)
      {
         textType.addValueTypeConstraint("minLength", textTypeAnno.minLength());
      }
      if (textTypeAnno.maxLength() != -1)
      {
         textType.addValueTypeConstraint("maxLength", textTypeAnno.maxLength());
      }
      if(textTypeAnno.maxLines() != -1)
      {
         textType.addValueTypeConstraint("maxLines", textTypeAnno.maxLines());
      }
      if (!StringSupport.isNullOrEmpty(textTypeAnno.regex()))
      {
         textType.addValueTypeConstraint("regex", textTypeAnno.regex());
      }
      if (!StringSupport.isNullOrEmpty(textTypeAnno.mimeType()))
      {
         textType.addValueTypeConstraint("mimeType", textTypeAnno.mimeType());
      }
      if(textTypeAnno.password()) {
    	  textType.addValueTypeConstraint("password", textTypeAnno.password());
      }
      return textType;
   }

   /**
    * A length of -1 and 0 decimal places mean unset. unsigned is recorded only when true.
    * showSeparator is recorded only as "false", so a missing constraint means the separator is
    * shown.
    */
   public static IValueType numericValueTypeFromAnno(NumericType numericTypeAnno)
   {
      NumericValueType numericType = new NumericValueType();
      if (numericTypeAnno.length() != -1)
      {
         numericType.addValueTypeConstraint("length", numericTypeAnno.length());
      }
      if (numericTypeAnno.decimalPlaces() != 0)
      {
         numericType.addValueTypeConstraint("decimalPlaces", numericTypeAnno.decimalPlaces());
      }
      if (!StringSupport.isNullOrEmpty(numericTypeAnno.minValue()))
      {
         numericType.addValueTypeConstraint("minValue", numericTypeAnno.minValue());
      }
      if (!StringSupport.isNullOrEmpty(numericTypeAnno.maxValue()))
      {
         numericType.addValueTypeConstraint("maxValue", numericTypeAnno.maxValue());
      }
      if (numericTypeAnno.unsigned())
      {
         numericType.addValueTypeConstraint("unsigned", Boolean.TRUE.toString());
      }
      if (!numericTypeAnno.showDecimalSeparator())
      {
         numericType.addValueTypeConstraint("showSeparator", Boolean.FALSE.toString());
      }
      return numericType;
   }

  
   /**
    * The annotation's attributes are not read; the result is a plain boolean type with no
    * constraints.
    */
   public static IValueType booleanValueTypeFromAnno(BooleanType booleanTypeAnno)
   {
      BooleanValueType booleanType = new BooleanValueType();
      return booleanType;
   }

   /**
    * Like the boolean builder, this returns a fresh type and adds no constraints from the
    * annotation.
    */
   public static IValueType variableNameValueTypeFromAnno(
		VariableNameType variableNameTypeAnno) {
		VariableNameValueType variableNameType = new VariableNameValueType();
		return variableNameType;
}
   
   public static IValueType conditionValueTypeFromAnno(
    		  ConditionType conditionTypeAnno) {
    	  ConditionValueType conditionType = new ConditionValueType();
    	  return conditionType;
      }

   /**
    * Each of the minimum, maximum and external format strings becomes a constraint only when
    * non-empty. Their text is passed on unparsed.
    */
   public static IValueType dateValueTypeFromAnno(DateType dateTypeAnno)
   {
      DateValueType dateType = new DateValueType();
      if (!StringSupport.isNullOrEmpty(dateTypeAnno.minValue()))
      {
         dateType.addValueTypeConstraint("minValue", dateTypeAnno.minValue());
      }
      if (!StringSupport.isNullOrEmpty(dateTypeAnno.maxValue()))
      {
         dateType.addValueTypeConstraint("maxValue", dateTypeAnno.maxValue());
      }
      if (!StringSupport.isNullOrEmpty(dateTypeAnno.externalFormat()))
      {
         dateType.addValueTypeConstraint("externalFormat", dateTypeAnno.externalFormat());
      }
      return dateType;
   }

   /**
    * Zero decimal places counts as unset. The minimum and maximum are passed through as strings
    * when non-empty.
    */
   public static IValueType dateTimeValueTypeFromAnno(DateTimeType dateTimeTypeAnno)
   {
      DateTimeValueType dateTimeType = new DateTimeValueType();
      if (dateTimeTypeAnno.decimalPlaces() != 0)
      {
         dateTimeType.addValueTypeConstraint("decimalPlaces", dateTimeTypeAnno.decimalPlaces());
      }
      if (!StringSupport.isNullOrEmpty(dateTimeTypeAnno.minValue()))
      {
         dateTimeType.addValueTypeConstraint("minValue", dateTimeTypeAnno.minValue());
      }
      if (!StringSupport.isNullOrEmpty(dateTimeTypeAnno.maxValue()))
      {
         dateTimeType.addValueTypeConstraint("maxValue", dateTimeTypeAnno.maxValue());
      }
      return dateTimeType;
   }
   
   /**
    * The variable name is always added, even when empty. Required capabilities are joined with
    * commas, so {"a","b"} gives "a,b". An empty array adds no capabilities constraint.
    */
   public static IValueType connectionValueTypeFromAnno(ConnectionType connectionTypeAnno)
   {
      ConnectionValueType connectionType = new ConnectionValueType();
      connectionType.addValueTypeConstraint("variableName", connectionTypeAnno.variableName());
      if (!CollectionSupport.isNullOrEmpty(connectionTypeAnno.requiredCapabilities()))
      {
         StringBuilder capabilitiesBuilder = new StringBuilder();
         for (String requiredCapability: connectionTypeAnno.requiredCapabilities())
         {
            if (capabilitiesBuilder.length() > 0)
                           {
               capabilitiesBuilder.append(',');
                           }
            capabilitiesBuilder.append(requiredCapability);
         }
         connectionType.addValueTypeConstraint("requiredCapabilities", capabilitiesBuilder.toString());
      }
      return connectionType;
   }
   
   /**
    * Permitted schemes are joined with commas. Each file pattern group is written as its
    * description, then ':' before the first pattern and ';' before each later one, with groups
    * joined by '|'. Example: Images with *.png and *.jpg, then Text with *.txt, gives
    * "Images:*.png;*.jpg|Text:*.txt". A group with no patterns contributes only its description.
    */
   public static IValueType urlValueTypeFromAnno(UrlType urlTypeAnno)
   {
      UrlValueType urlType = new UrlValueType();
      if (!CollectionSupport.isNullOrEmpty(urlTypeAnno.permittedSchemes()))
      {
         urlType.addValueTypeConstraint("permittedSchemes", CollectionSupport.toString(urlTypeAnno.permittedSchemes(), ",", null));
      }
      if (!CollectionSupport.isNullOrEmpty(urlTypeAnno.filePatterns()))
      {
         StringBuilder patternsBuilder = new StringBuilder();
         for (UrlFilePattern filePattern: urlTypeAnno.filePatterns())
         {
            if (patternsBuilder.length() > 0)
                           {
               patternsBuilder.append('|');
                           }
            patternsBuilder.append(filePattern.description());
            boolean first = true;
            for (String pattern: filePattern.patterns())
            {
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
    * Target and model binding are added when non-empty. fileButton is added as boolean true only
    * when file is set, so its absence means a normal button.
    */
   public static IValueType buttonValueTypeFromAnno(ButtonType buttonTypeAnno)
   {
      ButtonValueType buttonType = new ButtonValueType();
      if (!StringSupport.isNullOrEmpty(buttonTypeAnno.target()))
      {
         buttonType.addValueTypeConstraint("target", buttonTypeAnno.target().toString());
      }
      if (!StringSupport.isNullOrEmpty(buttonTypeAnno.modelBinding()))
      {
         buttonType.addValueTypeConstraint("modelBinding", buttonTypeAnno.modelBinding().toString());
      }
      if (buttonTypeAnno.file())
      {
         buttonType.addValueTypeConstraint("fileButton", Boolean.TRUE.booleanValue());
      }
      return buttonType;
   }
   
   /**
    * Only a non-empty target becomes a constraint.
    */
   public static IValueType linkValueTypeFromAnno(LinkType linkTypeAnno)
   {
      LinkValueType linkType = new LinkValueType();
      if (!StringSupport.isNullOrEmpty(linkTypeAnno.target()))
      {
         linkType.addValueTypeConstraint("target", linkTypeAnno.target().toString());
      }
      return linkType;
   }
   
   /**
    * A reader attribute equal to the IFormattedContentReader interface itself is treated as not
    * set. Any other reader class is recorded by its Class.getName.
    */
   public static IValueType formattedContentValueTypeFromAnno(FormattedContentType formattedContentTypeAnno)
   {
      FormattedContentValueType formattedContentType = new FormattedContentValueType();
      if (!StringSupport.isNullOrEmpty(formattedContentTypeAnno.mimetype()))
      {
         formattedContentType.addValueTypeConstraint("mimeType", formattedContentTypeAnno.mimetype());
      }
      if (formattedContentTypeAnno.reader() != null && !IFormattedContentReader.class.equals(formattedContentTypeAnno.reader()))
      {
          formattedContentType.addValueTypeConstraint("reader", formattedContentTypeAnno.reader().getName());
      }
      return formattedContentType;
   }
   
   /**
    * The object names string is copied as given when non-empty. It is not split or checked here.
    */
   public static IValueType sfLookupValueTypeFromAnno(SalesforceLookupType sfLookupTypeAnno)
   {
      SfLookupValueType sfLookupType = new SfLookupValueType();
      if (!StringSupport.isNullOrEmpty(sfLookupTypeAnno.objectNames()))
      {
          sfLookupType.addValueTypeConstraint("objectNames", sfLookupTypeAnno.objectNames());
      }
      return sfLookupType;
   }
   
   /**
    * This and the rest target, UI target and gesture builders below ignore their annotation and
    * return a type with no constraints.
    */
   public static IValueType sourcedValueTypeFromAnno(SourcedType sourcedTypeAnno)
   {
      SourcedValueType sourcedType = new SourcedValueType();
      return sourcedType;
   }
   
   public static IValueType restTargetValueTypeFromAnno(RestTargetType sourcedTypeAnno)
   {
      RestTargetValueType restTargetType = new RestTargetValueType();
      return restTargetType;
   }
   
   public static IValueType uiTargetValueTypeFromAnno(UiTargetType sourcedTypeAnno)
   {
      UiTargetValueType uiTargetType = new UiTargetValueType();
      return uiTargetType;
   }
   
   /**
    * Operations are joined with commas into one constraint. An empty operations array adds none.
    */
   public static IValueType uiLocatorValueTypeFromAnno(UiLocatorType sourcedTypeAnno)
   {
      UiLocatorValueType uiLocatorType = new UiLocatorValueType();
      if (!CollectionSupport.isNullOrEmpty(sourcedTypeAnno.operations()))
      {
         String operationsString = CollectionSupport.toString(sourcedTypeAnno.operations(), ",", null);
         uiLocatorType.addValueTypeConstraint("operations", operationsString );
      }
      return uiLocatorType;
   }
   
   /**
    * Uses the same comma-joined operations encoding as the locator builder above.
    */
   public static IValueType uiInteractionValueTypeFromAnno(UiInteractionType sourcedTypeAnno)
   {
      UiInteractionValueType uiInteractionType = new UiInteractionValueType();
      if (!CollectionSupport.isNullOrEmpty(sourcedTypeAnno.operations()))
      {
         String operationsString = CollectionSupport.toString(sourcedTypeAnno.operations(), ",", null);
         uiInteractionType.addValueTypeConstraint("operations", operationsString);
      }
      return uiInteractionType;
   }
   
   public static IValueType uiGestureValueTypeFromAnno(UiGestureType sourcedTypeAnno)
   {
      UiGestureValueType uiGestureType = new UiGestureValueType();
      return uiGestureType;
   }
   
   /**
    * The wait mode's string form becomes the waitMode constraint, built here as an explicit
    * constraint object. An empty string adds none.
    */
   public static IValueType uiWaitValueTypeFromAnno(UiWaitType sourcedTypeAnno)
   {
      UiWaitValueType uiWaitType = new UiWaitValueType();
      if (!StringSupport.isNullOrEmpty(sourcedTypeAnno.mode().getUiWaitType()))
      {
         String waitsString = sourcedTypeAnno.mode().getUiWaitType();
         uiWaitType.addValueTypeConstraint(new ValueTypeConstraintImpl("waitMode", waitsString));
      }
      return uiWaitType;
   }
   
   /**
    * A non-empty mode string becomes the fileMode constraint.
    */
   public static IValueType urlTargetValueTypeFromAnno(UrlTargetType sourcedTypeAnno)
   {
      UrlTargetValueType urlTargetType = new UrlTargetValueType();
      if (!StringSupport.isNullOrEmpty(sourcedTypeAnno.mode()))
      {
         urlTargetType.addValueTypeConstraint("fileMode", sourcedTypeAnno.mode());
      }
      return urlTargetType;
   }

   /**
    * Reuses a generated parameter already on the call under the same name. It does not refresh
    * that parameter from uiParameter. Otherwise it builds one from uiParameter and attaches it.
    * Either way the argument of that name is then created or overwritten with argumentValue. The
    * returned parameter is the one now attached to the call.
    */
   public static IParameter addOrUpdateGeneratedParameterAndArgument(IApiCall toApiCall, UiParameter uiParameter, IValue argumentValue)
   {
      IParameter parameter = toApiCall.getGeneratedParameter(uiParameter.getName());
      if (parameter == null)
      {
         parameter = uiParameter.populateParameter(TestExecutionFactory.makeTestApiParameter());
         toApiCall.addGeneratedParameter(parameter);
      }
      addOrUpdateArgument(toApiCall, uiParameter, argumentValue);
      return parameter;
   }

   /**
    * Removes the generated parameter of that name if present. It also removes the argument only
    * when removeArgument is true, so the step's value can be kept. It returns the removed
    * parameter, or null if there was none.
    */
   public static IParameter removeGeneratedParameterAndArgument(IApiCall toApiCall, UiParameter uiParameter, boolean removeArgument)
   {
      IParameter parameter = toApiCall.getGeneratedParameter(uiParameter.getName());
      if (parameter != null)
      {
         toApiCall.removeGeneratedParameter(parameter);
      }
      if (removeArgument)
      {
         IArgument arg = toApiCall.getArgument(uiParameter.getName());
         if(arg != null)
         {
            toApiCall.removeArgument(arg);
         }
      }
      return parameter;
   }

   /**
    * Arguments are matched by the UI parameter's name. A missing one is created and added before
    * the value is set, so a repeated call replaces the value rather than adding a duplicate.
    */
   public static void addOrUpdateArgument(IApiCall toApiCall, UiParameter uiParameter, IValue argumentValue)
   {
      IArgument argument = toApiCall.getArgument(uiParameter.getName());
      if (argument == null)
      {
         argument = TestModelFactory.makeArgument(uiParameter.getName());
         toApiCall.addArgument(argument);
      }
      argument.setValue(argumentValue);
   }

   /**
    * Little-endian order and auto-expand are set on every buffer this returns. Writes beyond the
    * initial length grow the buffer instead of overflowing.
    */
   public static IoBuffer allocate(int length)
   {
      IoBuffer result = IoBuffer.allocate(length);
      result.order(ByteOrder.LITTLE_ENDIAN);
      result.setAutoExpand(true);
      return result;
   }
   
   /**
    * Rewrites the call's title with current values in two passes. The first replaces $name and
    * {name} placeholders with variables from a fresh value snapshot. The second runs while a '{'
    * remains and fills it from the call's "value" or "description" argument. List-valued results
    * are never written into the title, and the matching placeholder stays.
    */
   public static void setResolvedValuesToApiCall(ITestExecutionContext testExecutionContext, IValueResolutionContext valueResolutionContext, IValueManager valueManagerImpl, IApiCall apiCall, IValue contextValue, List<String> enumValues) throws ValueResolutionFailure, InterruptedException
   {
      if(apiCall == null ||(apiCall.getApiRegistryId() != null && apiCall.getApiRegistryId().asString().startsWith("com.elridor.plugins.bundled.apis.control.ForEach") && !apiCall.isTitleUpdated()))
      {
         // ForEach steps are only resolved once their title has been updated.
         return;
      }
      if(valueResolutionContext == null)
      {
         // With no context passed in, a new one is built from the value manager, the call's
         // project and the project path.
         valueResolutionContext = new ValueResolutionContextImpl(null, valueManagerImpl, apiCall.getTestProject(), null, testExecutionContext.getProjectPath(), false, null);
      }
      Map<Object, IValue> variableMap = new HashMap<Object, IValue>();
      // The parameter values come from the concrete manager, so a value manager of any other class
      // fails here with ClassCastException.
      Map<String, IValue> parameterValues = ((ValueManagerImpl) valueManagerImpl).getParameterValues();
      List<IValueSnapshotValue> variableValues = valueManagerImpl.takeValueSnapshot(false, null).getVariableValues();
      String title = apiCall.getTitle();
      String variableName ="";
      IValue argumentValue = null;
      for (IValueSnapshotValue valueSnapshotValue : CollectionSupport.safeIterable(variableValues))
      {
         variableMap.put(valueSnapshotValue.getValueName(), valueSnapshotValue.getValue());
      }

      if (!CollectionSupport.isNullOrEmpty(variableMap))
      {
         String resolvedTitle = title;
         
         if(!StringSupport.isNullOrEmpty(title))
         {
            // With both '{' and '$' present, only the $name form is substituted. A name ends at
            // the next space in the first pattern and at the next '}' in the second. Example:
            // "Open $page for {user}" with page=Home becomes "Open Home for {user}". The second
            // pattern then finds no '$'.
            if(title.contains("{") && title.contains("$"))
            {
               Pattern pattern = Pattern.compile("\\$(.*?)\\ ");
               resolvedTitle = resolveTitleForPattern(variableMap, resolvedTitle, pattern);
               Pattern patternForLast = Pattern.compile("\\$(.*?)\\}");
               resolvedTitle = resolveTitleForPattern(variableMap, resolvedTitle, patternForLast);
            }
            else if(title.contains("{"))
            {
               List<String> matchList = new ArrayList<>();
               Pattern pattern = Pattern.compile("\\{(.*?)\\}");
               matchList = getMatchList(title, pattern);
               for (String titleValue:matchList)
               {
                  Object result = variableMap.get(titleValue);
                  if(result != null && !(result instanceof INamedValueListValue) && !(result instanceof ValueListValueImpl))
                  { 
                     resolvedTitle = resolvedTitle.replaceFirst("\\{" + titleValue + "\\}", Matcher.quoteReplacement(BaseModelSupport.getStringValue(variableMap.get(titleValue))));
                  }
               }
            }
            // The title is written back even when nothing matched, because setTitle is called
            // whenever the title is non-empty.
            apiCall.setTitle(resolvedTitle);
         }
         else
         {
            argumentValue = variableMap.get(variableName);
         }
      }
      // Re-read so the second pass sees the first pass's result and runs only if a '{' is still
      // left.
      title = apiCall.getTitle();
      if(argumentValue == null && !StringSupport.isNullOrEmpty(title) && title.contains("{"))
      {
         boolean isValue = true;
         // Prefers the "value" argument and falls back to "description". isValue records which one
         // was used, because the two are written into the title differently below. With neither
         // argument the title stays as the first pass left it.
         IArgument argument = apiCall.getArgument("value");
         if(argument == null)
         {
             argument = apiCall.getArgument("description");
             isValue = false;
             if(argument == null)
            {
               return;
            }
         }

         // A compound value for "value" first has its literal parts removed from the title. The
         // resolved parameter value then stands for the whole expression. For "description" the
         // resolved parameter value is used directly.
         if (argument.getValue() instanceof CompoundValueImpl)
         {
            if(isValue)
            {
                title = avoidDuplicacyInTitle(title, argument);
                argumentValue = parameterValues.get("value");
            }
            else
            {
               argumentValue = parameterValues.get("description");
            }
         }
         else if (argument.getValue() instanceof VariableValueImpl)
         {
            argumentValue = resolveValue(testExecutionContext, valueResolutionContext, argument.getValue(), contextValue, enumValues);
         }
         else if (argument.getValue() instanceof FunctionCallImpl)
         {
            argumentValue = parameterValues.get("value");
         }

         if(argumentValue instanceof INamedValueListValue || argumentValue instanceof ValueListValueImpl)
         {
            return ;
         }
         
         if (argumentValue != null)
         {
            String resolvedTitle = title;
            if(isValue)
            {
               // Replaces everything from the first '{' to the last '}' inclusive with the value's
               // string. Example: "Set {a} to {b} now" with value 7 becomes "Set 7 now".
               int openIndex = title.indexOf("{");
               int closeIndex = title.lastIndexOf("}");
               if (openIndex >= 0 && closeIndex > openIndex)
               {
                  resolvedTitle = title.replace(title.substring(openIndex, closeIndex + 1), BaseModelSupport.getStringValue(argumentValue));
               }
            }
            else
            {
               // For a description argument the whole title becomes the value's string, with no
               // placeholder matching.
               resolvedTitle = BaseModelSupport.getStringValue(argumentValue);
            }
            apiCall.setTitle(resolvedTitle);
         }
      }
   }
   /**
    * Formats each literal primitive part of the compound value and removes every occurrence of
    * that text from the title. Example: if a part formats as "Total: ", then "Total: {x}" becomes
    * "{x}". The builder is emptied after each part, so each check uses only that part's text.
    */
   protected static String avoidDuplicacyInTitle(String title, IArgument argument)
   {
      ICompoundValue compoundVal = (ICompoundValue) argument.getValue();
      StringBuilder stringInTitle = new StringBuilder(); 
      for(IValue vaPart: compoundVal.getParts())
      {
         if(vaPart instanceof PrimitiveValueImpl)
         {
            ExpressionSupport.format(stringInTitle,vaPart);
            if(title.contains(stringInTitle))
            {
               title = title.replace(stringInTitle, "");
            }
            stringInTitle.setLength(0);
         }
      }
      return title;
   }
   /**
    * The matches are gathered from the title as it stands when called. In the caller, the second
    * pattern therefore sees what the first one already substituted.
    */
   private static String resolveTitleForPattern(Map<Object, IValue> variableMap, String resolvedTitle, Pattern pattern)
   {
      List<String> matchList;
      matchList = new ArrayList<>();
      matchList = getMatchList(resolvedTitle, pattern);
      resolvedTitle = resolveTitle(variableMap, matchList, resolvedTitle);
      return resolvedTitle;
   }
   /**
    * Names with no non-null variable are skipped and left as written. Each match replaces only the
    * first remaining "$name", so a name found twice replaces two occurrences in turn.
    * quoteReplacement keeps '$' or '\' in a value from being read as a group reference.
    */
   private static String resolveTitle(Map<Object, IValue> variableMap, List<String> matchList, String resolvedTitle)
   {
      for (String titleValue:matchList)
      {
         if(variableMap.get(titleValue) != null)
         {
            resolvedTitle = resolvedTitle.replaceFirst("\\$"+titleValue, Matcher.quoteReplacement(BaseModelSupport.getStringValue(variableMap.get(titleValue))));
         }
      }
      return resolvedTitle;
   }
   /**
    * Returns the first capture group of each non-overlapping match, in order of appearance,
    * duplicates included. No match gives an empty list.
    */
   private static List<String> getMatchList(String title, Pattern pattern)
   {
      List<String> matchList = new ArrayList<>();
      Matcher regexMatcher = pattern.matcher(title);
      while (regexMatcher.find())
      { 
         matchList.add(regexMatcher.group(1));
      }
      return matchList;
   }
   /**
    * Stores one value per argument under the parameter's identifier id. A literal primitive stores
    * its raw inner value and a value list stores the list object itself. A resolvable value stores
    * its resolved value, and any other kind stores null. When the parameter's first value type is
    * a choice type, its values are passed to resolution as enum values. A null or empty argument
    * list changes nothing.
    */
   public static void setFunctionCallParameters(ITestExecutionContext testExecutionContext, ITestFunctionManager testFunctionManager, IValueManager valueManager, ITestFunction testFunction, IValueResolutionContext vrc, List<IArgument> arguments) throws InterruptedException, ValueResolutionFailure
   {
      ValueManagerImpl valueManagerImpl = (ValueManagerImpl) valueManager;
      if (CollectionSupport.isNullOrEmpty(arguments))
         return;
      for (IArgument argument :arguments)
      {
         List<String> enumValues = null;
         IParameter parameter = testFunction.getParameter(argument.getParameterId());
         IValueType firstValueType = parameter == null ? null : (IValueType)CollectionSupport.first(parameter.getValueTypes());
         if (firstValueType instanceof ChoiceValueType)
         {
            ChoiceValueType choiceValueType = (ChoiceValueType)firstValueType;
            enumValues = new ArrayList<>();
            for (String internalValue : choiceValueType.getValues())
            {
               enumValues.add(internalValue);
            }
         }
         Object argumentValue = null;
         // The primitive check comes before the resolvable one, so a primitive that is also
         // resolvable is stored as its raw value without being resolved.
         if (argument.getValue() instanceof PrimitiveValueImpl)
         {
            argumentValue = ((PrimitiveValueImpl)argument.getValue()).getValue();
         }
         else if (argument.getValue() instanceof ValueListValueImpl)
         {
            argumentValue = argument.getValue();
         }
         else if (argument.getValue() instanceof IResolvableValue)
         {
            argumentValue = resolveValue(testExecutionContext, testFunctionManager, vrc, argument.getValue(), enumValues);
         }
         // Requires the argument's parameter id to be an IdentifierImpl; any other identifier
         // class throws ClassCastException here.
         valueManagerImpl.setParameter(((IdentifierImpl) argument.getParameterId()).getId(), argumentValue);
      }
   }

   /**
    * Sets the function manager on the context before delegating. No context value is pushed, so
    * resolution runs with an empty context stack.
    */
   private static IValue resolveValue(ITestExecutionContext testExecutionContext, ITestFunctionManager testFunctionManager, IValueResolutionContext vrc, IValue value, List<String> enumValues)
         throws InterruptedException, ValueResolutionFailure
   {
      vrc.setTestFunctionManager(testFunctionManager);
      return resolveValue(testExecutionContext, vrc, value, null, enumValues);
   }
}
