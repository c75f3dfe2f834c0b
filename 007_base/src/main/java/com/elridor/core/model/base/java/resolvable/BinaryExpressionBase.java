/*
 * Shared base for two-operand expressions. It holds the left and right IValue operands and writes
 * and reads them through the portable serializer. It also drives evaluation: resolve(context)
 * resolves each operand through the context, reduces it to a Serializable and passes both to the
 * subclass's three-argument resolve. toBigDecimal and toNumericTypeName help subclasses with
 * numeric work and error text.
 */
package com.elridor.core.model.base.java.resolvable;

import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IBinaryOperation;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.model.base.java.AbstractValue;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

@SuppressWarnings("rawtypes")
public abstract class BinaryExpressionBase extends AbstractValue implements IBinaryOperation {

    /**
     * These operands are kept as built or read back, unresolved. They are resolved again on every
     * call to resolve.
     */
    private IValue lhsValue;
    private IValue rhsValue;

    /**
     * Both operands stay null until fromPortable sets them.
     */
    public BinaryExpressionBase() {
        super();
    }

    public BinaryExpressionBase(IValue lhs, IValue rhs) {
        // Defaults to -1 for both update sequence numbers and to Immutable.
        this(lhs, rhs, -1, -1, ValueMutability.Immutable);
    }

    @SuppressWarnings("unchecked")
    public BinaryExpressionBase(IValue lhs, IValue rhs, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability) {
        this.lhsValue = lhs;
        this.rhsValue = rhs;
        this.setCreatedUpdateSeq(createdUpdateSeq);
        this.setUpdatedUpdateSeq(updatedUpdateSeq);
        this.setValueMutability(valueMutability);
    }

    @Override
    public boolean isAnchored() {
        return false;
    }

    @Override
    public boolean isReference() {
        return false;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {

        super.fromPortable(serializer);

        // The field ids 20 and 21 and the names lhs and rhs must match those in toPortable, or a
        // written expression will not read back into the same operands.
        this.lhsValue = (IValue) serializer.get(20, "lhs", IPortable.FieldPlacement.AsElement, null, "class");
        this.rhsValue = (IValue) serializer.get(21, "rhs", IPortable.FieldPlacement.AsElement, null, "class");

        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {

        super.toPortable(serializer);

        serializer.put(this.lhsValue, 20, "lhs", IPortable.FieldPlacement.AsElement, null, "class");
        serializer.put(this.rhsValue, 21, "rhs", IPortable.FieldPlacement.AsElement, null, "class");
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
    public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure, InterruptedException {
        // The left operand is resolved and reduced before the right one.
        Serializable lhsSerializable = getSerializableValue(context, this.lhsValue);
        Serializable rhsSerializable = getSerializableValue(context, this.rhsValue);
        return resolve(context, lhsSerializable, rhsSerializable);
    }

    protected abstract IValue resolve(IValueResolutionContext context, Serializable lhsSerializable, Serializable rhsSerializable) throws ValueResolutionFailure;

    /**
     * Returns null rather than throwing for anything non-numeric, including null, Boolean and
     * unparsable strings, so each caller chooses between a fallback and a failure. A Date becomes
     * its epoch milliseconds. Float and Double keep their exact binary value, so 0.1f becomes
     * 0.100000001490116119384765625.
     */
    protected BigDecimal toBigDecimal(Serializable value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Integer) {
            return new BigDecimal((Integer) value);
        } else if (value instanceof Long) {
            return new BigDecimal((Long) value);
        } else if (value instanceof Float) {
            return new BigDecimal((Float) value);
        } else if (value instanceof Double) {
            return new BigDecimal((Double) value);
        } else if (value instanceof Date) {
            return new BigDecimal(((Date) value).getTime());
        } else if (value instanceof String) {
            try {
                return new BigDecimal((String) value);
            } catch (NumberFormatException nfe) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Names an operand for error text. It gives "numeric" if the operand converted, the context's
     * null display text if the operand is null, and otherwise the class's simple name, such as
     * "Boolean".
     */
    protected String toNumericTypeName(IValueResolutionContext context, Serializable lhs, BigDecimal lhsBD) {
        if (lhsBD != null) {
            return "numeric";

        } else if (lhs == null) {
            return context.getNullDisplayString();

        } else {
            return lhs.getClass().getSimpleName();
        }
    }

    /**
     * A null resolution yields null and a primitive yields its wrapped value. Any other value
     * yields the context's string form, so subclasses see raw primitive values, strings or null.
     */
    private Serializable getSerializableValue(IValueResolutionContext context, IValue value) throws ValueResolutionFailure, InterruptedException {
        IValue resolved = context.resolveValue(value);
        if (resolved == null) {
            return null;
        } else if (resolved instanceof IPrimitiveValue) {
            return ((IPrimitiveValue) resolved).getValue();

        } else {
            return context.asString(resolved);
        }
    }
}
