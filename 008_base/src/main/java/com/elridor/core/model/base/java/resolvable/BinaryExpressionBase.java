/*
 * Shared base for two-operand expressions: holds a left and a right operand, writes and reads them
 * as portable fields, and turns each into a plain Java value before handing both to a subclass.
 * resolve resolves the left operand and then the right through the context, unwraps primitive
 * results to their raw value and renders any other result as a string. It then calls the abstract
 * three-argument resolve that each operator implements. The toBigDecimal and toNumericTypeName
 * helpers give subclasses one numeric conversion and a type label for error messages.
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IBinaryOperation;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.model.base.java.AbstractValue;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public abstract class BinaryExpressionBase extends AbstractValue implements IBinaryOperation {

    /**
     * Left operand as built, still unresolved; fromPortable replaces it, and resolve only reads
     * it.
     */
    private IValue lhsValue;

    private IValue rhsValue;

    public BinaryExpressionBase() {
    }

    public BinaryExpressionBase(final IValue lhs, final IValue rhs) {
        // Operands built this way carry -1 for both update sequence numbers and are marked
        // immutable.
        this(lhs, rhs, -1, -1, ValueMutability.Immutable);
    }

    public BinaryExpressionBase(final IValue lhs, final IValue rhs,
            final int createdUpdateSeq, final int updatedUpdateSeq,
            final ValueMutability valueMutability) {

        this.lhsValue = lhs;
        this.rhsValue = rhs;
        setCreatedUpdateSeq(createdUpdateSeq);
        setUpdatedUpdateSeq(updatedUpdateSeq);
        setValueMutability(valueMutability);
    }

    /**
     * An expression is computed from its operands, so it reports itself as neither anchored nor a
     * reference.
     */
    @Override
    public boolean isAnchored() {
        return false;
    }

    @Override
    public boolean isReference() {
        return false;
    }

    @Override
    public Object fromPortable(final IPortableSerializer serializer) {

        // Base fields are read first, matching the order toPortable writes them, then the operands
        // under field ids 20 and 21.
        super.fromPortable(serializer);

        this.lhsValue = (IValue) serializer.get(20, "lhs",
                IPortable.FieldPlacement.AsElement, null, "class");
        this.rhsValue = (IValue) serializer.get(21, "rhs",
                IPortable.FieldPlacement.AsElement, null, "class");

        return this;
    }

    @Override
    public void toPortable(final IPortableSerializer serializer) {

        super.toPortable(serializer);

        serializer.put(this.lhsValue, 20, "lhs",
                IPortable.FieldPlacement.AsElement, null, "class");
        serializer.put(this.rhsValue, 21, "rhs",
                IPortable.FieldPlacement.AsElement, null, "class");
    }

    @Override
    public IValue getLhsValue() {
        return this.lhsValue;
    }

    @Override
    public IValue getRhsValue() {
        return this.rhsValue;
    }

    @Override
    public IValue resolve(final IValueResolutionContext context)
            throws ValueResolutionFailure, InterruptedException {

        // Left is resolved before right, so a failure on the left stops before the right operand
        // is touched; the subclass only runs once both have resolved.
        final Serializable lhsSerializable = getSerializableValue(context, this.lhsValue);
        final Serializable rhsSerializable = getSerializableValue(context, this.rhsValue);

        return resolve(context, lhsSerializable, rhsSerializable);
    }

    /**
     * @param context
     *            current value resolution context
     * @param lhsValue
     *            lhs value to resolve
     * @param rhsValue
     *            rhs value to resolve
     * @return resolved value
     */
    protected abstract IValue resolve(IValueResolutionContext context,
            Serializable lhsValue, Serializable rhsValue)
            throws ValueResolutionFailure;

    /**
     * Converts a raw operand to BigDecimal, or returns null when it is not numeric: null, Boolean
     * and any unlisted type give null, a Date gives its epoch milliseconds, and a Float or Double
     * keeps its exact binary value, so 0.1f becomes 0.100000001490116119384765625.
     */
    protected BigDecimal toBigDecimal(final Serializable value) {

        if (value instanceof BigDecimal)
            return (BigDecimal) value;

        if (value instanceof Integer)
            return new BigDecimal(((Integer) value).intValue());

        if (value instanceof Long)
            return new BigDecimal(((Long) value).longValue());

        if (value instanceof Float)
            return new BigDecimal(((Float) value).floatValue());

        if (value instanceof Double)
            return new BigDecimal(((Double) value).doubleValue());

        if (value instanceof Date)
            return new BigDecimal(((Date) value).getTime());

        if (value instanceof String) {
            try {
                // Accepts text such as "12.5" or "-3E2", the latter giving -300.
                return new BigDecimal((String) value);
            } catch (final NumberFormatException e) {
                // not numeric, treated as no value
            }
        }

        return null;
    }

    /**
     * Label used in error messages: "numeric" when the conversion succeeded, the context's null
     * display text for null, otherwise the simple class name, so Boolean.TRUE yields "Boolean".
     */
    protected String toNumericTypeName(final IValueResolutionContext context,
            final Serializable value, final BigDecimal bd_val) {

        if (bd_val != null)
            return "numeric";

        if (value == null)
            return context.getNullDisplayString();

        return value.getClass().getSimpleName();
    }

    private Serializable getSerializableValue(final IValueResolutionContext context,
            final IValue value) throws ValueResolutionFailure, InterruptedException {
            
        // The context performs the actual resolution; a null result is passed on as a null
        // operand.
        final IValue resolved = context.resolveValue(value);

        if (resolved == null)
            return null;

        // Primitive values are unwrapped to their raw Java object; any other resolved value
        // reaches subclasses only as the context's string form.
        if (resolved instanceof IPrimitiveValue)
            return ((IPrimitiveValue) resolved).getValue();

        return context.asString(resolved);
    }
}
