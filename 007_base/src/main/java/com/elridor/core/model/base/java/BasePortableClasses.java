/*
 * Builds the registry that links integer codes and short tags to model classes. It covers plain
 * and reference values, identifiers, function calls, variables and their paths, value types, and
 * comparison and arithmetic expressions. It also covers UI gesture, wait, target, locator and
 * interaction values, connection and message types, and URL values. The class keeps no state. Its
 * one static method allocates a fresh array and fresh entries on every call, so callers never
 * share or change a common copy of the table.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IPortableClass;
import com.elridor.core.model.base.java.resolvable.AddOperation;
import com.elridor.core.model.base.java.resolvable.AndExpression;
import com.elridor.core.model.base.java.resolvable.ConcatenateOperation;
import com.elridor.core.model.base.java.resolvable.DivideOperation;
import com.elridor.core.model.base.java.resolvable.EqualToExpression;
import com.elridor.core.model.base.java.resolvable.GreaterThanExpression;
import com.elridor.core.model.base.java.resolvable.GreaterThanOrEqualToExpression;
import com.elridor.core.model.base.java.resolvable.LessThanExpression;
import com.elridor.core.model.base.java.resolvable.LessThanOrEqualToExpression;
import com.elridor.core.model.base.java.resolvable.ModulusOperation;
import com.elridor.core.model.base.java.resolvable.MultiplyOperation;
import com.elridor.core.model.base.java.resolvable.NotEqualToExpression;
import com.elridor.core.model.base.java.resolvable.OrExpression;
import com.elridor.core.model.base.java.resolvable.SubtractOperation;

/**
 * Has no fields and only a static method, so nothing has to be constructed or set up before
 * getPortableClasses is called.
 */
public class BasePortableClasses {
	/**
	 * Returns one PortableClassImpl per entry, each built from an integer code, a tag string and
	 * the implementation class, listed in ascending order of code. The codes run from 1 to 67 with
	 * 8 and 39 left out, and no code, tag or class appears twice in the table. A new entry keeps
	 * that property only if its number and tag are not yet taken.
	 */
	public static IPortableClass[] getPortableClasses() {
		// Tags for the value types shown here equal their classes' PORTABLE_TAG constants, for
		// example "booleanType", "buttonType" and "choiceType", so renaming one side without the
		// other leaves them out of step. The comment lines inside the array only group entries for
		// reading; the codes alone tell the entries apart, and the array order follows them.
		return new IPortableClass[] {
				new PortableClassImpl(1, "value", PrimitiveValueImpl.class),
				new PortableClassImpl(2, "valueRef", PortableValueReferenceImpl.class),
				new PortableClassImpl(3, "id", IdentifierImpl.class),
				new PortableClassImpl(4, "content", FormattedContent.class),
				new PortableClassImpl(5, "valueConstraint", ValueTypeConstraintImpl.class),
				new PortableClassImpl(6, "funcCall", FunctionCallImpl.class),
				new PortableClassImpl(7, "param", ParameterImpl.class),
				new PortableClassImpl(9, "template", TemplateValueImpl.class),
				new PortableClassImpl(10, "variable", VariableValueImpl.class),
				new PortableClassImpl(11, "idRef", IdBasedReference.class),
				new PortableClassImpl(12, "path", VariableValuePathImpl.class),
				new PortableClassImpl(13, "index", VariableValueIndex.class),
				new PortableClassImpl(14, "conditionFilter", VariableValueCondition.class),
				new PortableClassImpl(15, "valueList", ValueListValueImpl.class),
				new PortableClassImpl(16, "namedValue", NamedValueImpl.class),
				new PortableClassImpl(17, "namedValues", NamedValueListValueImpl.class),
				new PortableClassImpl(18, "jdbcDriverType", JdbcDriverValueType.class),
				new PortableClassImpl(19, "sourced", SourcedValueImpl.class),
				
				// Value Types
				new PortableClassImpl(20, "textType", TextValueType.class),
				new PortableClassImpl(21, "booleanType", BooleanValueType.class),
				new PortableClassImpl(22, "choiceType", ChoiceValueType.class),
				new PortableClassImpl(23, "numericType", NumericValueType.class),
				new PortableClassImpl(24, "dateType", DateValueType.class),
				new PortableClassImpl(25, "dateTimeType", DateTimeValueType.class),
				new PortableClassImpl(26, "variableNameType", VariableNameValueType.class),
				new PortableClassImpl(27, "sourcedType", SourcedValueType.class),
				new PortableClassImpl(28, "conditionType", ConditionValueType.class),
				new PortableClassImpl(29, "connectionType", ConnectionValueType.class),
				
				new PortableClassImpl(30, "compound", CompoundValueImpl.class),
				
				// Resolvable Expression Operations
				new PortableClassImpl(31, "eq", EqualToExpression.class),
				new PortableClassImpl(32, "ne", NotEqualToExpression.class),
				new PortableClassImpl(33, "gt", GreaterThanExpression.class),
				new PortableClassImpl(34, "ge", GreaterThanOrEqualToExpression.class),
				new PortableClassImpl(35, "lt", LessThanExpression.class),
				new PortableClassImpl(36, "le", LessThanOrEqualToExpression.class),
				new PortableClassImpl(37, "and", AndExpression.class),
				new PortableClassImpl(38, "or", OrExpression.class),
				new PortableClassImpl(40, "add", AddOperation.class),
				new PortableClassImpl(41, "sub", SubtractOperation.class),
				new PortableClassImpl(42, "mult", MultiplyOperation.class),
				new PortableClassImpl(43, "div", DivideOperation.class),
				new PortableClassImpl(44, "mod", ModulusOperation.class),
				new PortableClassImpl(45, "concat", ConcatenateOperation.class),
				
				// UI Gestures
				new PortableClassImpl(46, "uiGestureType", UiGestureValueType.class),
				new PortableClassImpl(47, "uiGesture", UiGestureValueImpl.class),
				
				// UiWait
				new PortableClassImpl(48, "uiWaitType", UiWaitValueType.class),
				new PortableClassImpl(49, "uiWait", UiWaitValueImpl.class),
				
				new PortableClassImpl(50, "connectionDetails", ConnectionDetailsImpl.class),
				new PortableClassImpl(51, "connectionState", ConnectionStateImpl.class),
				new PortableClassImpl(52, "message", MessageImpl.class),
				new PortableClassImpl(53, "messagePart", MessagePartImpl.class),
				
				new PortableClassImpl(54, "uiTargetType", UiTargetValueType.class),
				new PortableClassImpl(55, "uiTarget", UiTargetValueImpl.class),
				new PortableClassImpl(56, "uiLocatorType", UiLocatorValueType.class),
				new PortableClassImpl(57, "uiLocator", UiLocatorValueImpl.class),
				new PortableClassImpl(58, "uiInteractionType", UiInteractionValueType.class),
				new PortableClassImpl(59, "uiInteraction", UiInteractionValueImpl.class),
				
				new PortableClassImpl(60, "frameType", UiFrameValueType.class),
				new PortableClassImpl(61, "rowType", UiRowValueType.class),
				new PortableClassImpl(62, "property", VariableValueProperty.class),
				
				//URL Value/Type
				new PortableClassImpl(63, "urlType", UrlValueType.class),
				new PortableClassImpl(64, "url", UrlValueImpl.class),

				//Invalid Expression Value Impl
				new PortableClassImpl(65, "invalid", InvalidExpressionValueImpl.class),
				
				new PortableClassImpl(66, "buttonType", ButtonValueType.class),	
				new PortableClassImpl(67, "linkType", LinkValueType.class)
		};
	}
}
