/*
 * Builds the list of classes that the portable serializer may write for the base model, pairing
 * each class with a short name and a sequential integer id. The ids come only from each entry's
 * position in one array initializer, counted up from START_CLASS_ID. After the array is built, the
 * final counter is checked against END_CLASS_ID_EXCLUSIVE. The range check is the only validation
 * here: names and classes are passed to the factory without checks for duplicates.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.java.resolvable.AddOperation;
import com.elridor.core.model.base.java.resolvable.AndExpression;
import com.elridor.core.model.base.java.resolvable.ConcatenateOperation;
import com.elridor.core.model.base.java.resolvable.DivideOperation;
import com.elridor.core.model.base.java.resolvable.DoNotMatchOperation;
import com.elridor.core.model.base.java.resolvable.EqualToExpression;
import com.elridor.core.model.base.java.resolvable.GreaterThanExpression;
import com.elridor.core.model.base.java.resolvable.GreaterThanOrEqualToExpression;
import com.elridor.core.model.base.java.resolvable.LessThanExpression;
import com.elridor.core.model.base.java.resolvable.LessThanOrEqualToExpression;
import com.elridor.core.model.base.java.resolvable.MatchesOperation;
import com.elridor.core.model.base.java.resolvable.ModulusOperation;
import com.elridor.core.model.base.java.resolvable.MultiplyOperation;
import com.elridor.core.model.base.java.resolvable.NotEqualToExpression;
import com.elridor.core.model.base.java.resolvable.OrExpression;
import com.elridor.core.model.base.java.resolvable.SubtractOperation;
import com.elridor.core.serialization.api.IPortableClassDetails;
import com.elridor.core.serialization.api.PortableSerializerFactory;

/**
 * Holds no instance state; callers use its two range fields and its one static method.
 */
public class BaseModelPortableClasses
{
    /**
     * First id handed out, so the entry for PrimitiveValueImpl gets 1. The field is public and not
     * final, and it is read afresh on every call to getPortableClasses, so changing it before a
     * call shifts every id in the returned array by the same amount.
     */
    public static int START_CLASS_ID = 1;
    /**
     * Upper bound of the id range, not itself usable as an id. With a start of 1 the usable ids
     * are 1 to 93, so at most 93 entries fit. Like START_CLASS_ID, it is mutable and read on each
     * call, and only the check after the array is built uses it.
     */
    public static int END_CLASS_ID_EXCLUSIVE = 94;

    /**
     * Each call builds a fresh array and repeats the range check, so callers that need the table
     * more than once get a separate array each time. An entry's id depends on how many entries
     * come before it. Inserting, removing or reordering any line changes the id of every class
     * after it. Appending new entries at the end of the initializer leaves all existing ids as
     * they are.
     */
    public static IPortableClassDetails[] getPortableClasses()
    {
        // Local counter that each entry reads and then advances with the postfix increment. The
        // first entry therefore gets START_CLASS_ID itself. After n entries the counter holds
        // START_CLASS_ID + n, which is the next unused id rather than the last one assigned.
        int classId = START_CLASS_ID;
        // The same factory reference is used for every entry below. Each makePortableClassDetails
        // call receives the id, a short name such as "value" or "eq", and the class to register.
        PortableSerializerFactory portableSerializerFactory = PortableSerializerFactory.getInstance();
        // Java evaluates array initializer elements left to right, which is what makes ids follow
        // textual order. For example, the first Resolvable entry, EqualToExpression, comes after
        // the 29 Values entries and so gets id 30. The last entry, AssociationImpl, is the 89th
        // and gets id 89. The grouping comments inside the initializer have no effect on
        // numbering.
        IPortableClassDetails[] result = {
                // Values
                portableSerializerFactory.makePortableClassDetails(classId++, "value", PrimitiveValueImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "valueRef", PortableValueReferenceImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "id", IdentifierImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "content", FormattedContentImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "valueConstraint", ValueTypeConstraintImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "funcCall", FunctionCallImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "param", ParameterImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "template", TemplateValueImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "variable", VariableValueImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "idRef", IdBasedReference.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "path", VariableValuePathImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "index", VariableValueIndex.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "conditionFilter", VariableValueCondition.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "valueList", ValueListValueImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "namedValue", NamedValueImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "namedValues", NamedValueListValueImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "sourced", SourcedValueImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "textType", TextValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "booleanType", BooleanValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "choiceType", ChoiceValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "numericType", NumericValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "dateType", DateValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "dateTimeType", DateTimeValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "timeType", TimeValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "variableNameType", VariableNameValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "sourcedType", SourcedValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "conditionType", ConditionValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "connectionType", ConnectionValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "compound", CompoundValueImpl.class),

                // Resolvable
                portableSerializerFactory.makePortableClassDetails(classId++, "eq", EqualToExpression.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "ne", NotEqualToExpression.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "gt", GreaterThanExpression.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "ge", GreaterThanOrEqualToExpression.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "lt", LessThanExpression.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "le", LessThanOrEqualToExpression.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "and", AndExpression.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "or", OrExpression.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "add", AddOperation.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "sub", SubtractOperation.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "mult", MultiplyOperation.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "div", DivideOperation.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "mod", ModulusOperation.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "concat", ConcatenateOperation.class),

                // GUI Definition
                portableSerializerFactory.makePortableClassDetails(classId++, "uiGestureType", UiGestureValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "uiGesture", UiGestureValueImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "uiWaitType", UiWaitValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "uiWait", UiWaitValueImpl.class),

                // Connections
                portableSerializerFactory.makePortableClassDetails(classId++, "connectionDetails", ConnectionDetailsImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "connectionState", ConnectionStateImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "message", MessageImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "messagePart", MessagePartImpl.class),

                // Target Definition
                portableSerializerFactory.makePortableClassDetails(classId++, "uiTargetType", UiTargetValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "uiTarget", UiTargetValueImpl.class),

                // Locator Definition
                portableSerializerFactory.makePortableClassDetails(classId++, "uiLocatorType", UiLocatorValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "uiLocator", UiLocatorValueImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "uiInteractionType", UiInteractionValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "uiInteraction", UiInteractionValueImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "frameType", UiFrameValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "rowType", UiRowValueType.class),

                // Additional Value Types
                portableSerializerFactory.makePortableClassDetails(classId++, "property", VariableValueProperty.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "urlType", UrlValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "url", UrlValueImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "invalid", InvalidExpressionValueImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "buttonType", ButtonValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "linkType", LinkValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "sfLookupType", SfLookupValueType.class),

                // Tag Definition
                portableSerializerFactory.makePortableClassDetails(classId++, "tagType", TagTypeImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "tag", TagImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "slaTag", SlaTagImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "tagRef", TagReferenceImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "tagTypeTarget", TagTypeTargetImpl.class),

                // New Value Types
                portableSerializerFactory.makePortableClassDetails(classId++, "restTargetType", RestTargetValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "restTarget", RestTargetValueImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "draggableType", DraggableValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "urlTargetType", UrlTargetValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "urlTarget", UrlTargetValueImpl.class),

                // New Operators
                portableSerializerFactory.makePortableClassDetails(classId++, "match", MatchesOperation.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "nomatch", DoNotMatchOperation.class),

                // New Value Types
                portableSerializerFactory.makePortableClassDetails(classId++, "formattedContentType", FormattedContentValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "pageControlType", UiPageControlType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "textSearch", TextSearchImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "textReplacement", TextReplacementImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "mimeContent", MimeContentImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "sfChartType", SfChartValueType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "selectedBrowserConfiguration", SelectedBrowserConfigurationImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "nameAndValue", NameAndValue.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "pageObjectType", UiPageObjectType.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "strategyLocator", StrategyLocatorImpl.class),
                portableSerializerFactory.makePortableClassDetails(classId++, "association", AssociationImpl.class),
        };

        // Ensure that the range has not been exceeded
        if (classId > END_CLASS_ID_EXCLUSIVE)
        {
            // The test uses the next unused id, not the last one assigned. With the 89 entries
            // here classId ends at 90, so five more entries bring it to 95 and this is thrown. The
            // whole array, including the entries with out-of-range ids, is already built when this
            // runs.
            throw new IllegalArgumentException("Too many Portable Classes defined for the Base Model."
                    + "  Start Class ID: " + START_CLASS_ID
                    + ", End Class ID (exclusive): " + END_CLASS_ID_EXCLUSIVE
                    + ", classes: " + result.length);
        }

        // On success the array length equals the final counter minus START_CLASS_ID, and ids run
        // without gaps from START_CLASS_ID to one less than the final counter. That is 1 to 89 for
        // the 89 entries above.
        return result;
    }
}
