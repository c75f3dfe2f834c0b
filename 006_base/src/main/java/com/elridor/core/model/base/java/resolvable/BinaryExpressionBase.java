/*
 * Provides the shared base for two-operand expressions. It holds the left and right operands,
 * writes and reads them through the portable serializer, and on resolve turns each operand into a
 * plain Serializable before passing both to the subclass's abstract resolve. After the subclass
 * answers, the result is marked as a password if either operand is one. It also offers helpers
 * that convert a value to BigDecimal and that name a value's type for display.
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
	private IValue lhsValue;
	private IValue rhsValue;

	public BinaryExpressionBase() {
	}

	public BinaryExpressionBase(IValue lhs, IValue rhs) {
		// Operands built this way get -1 for both update sequence numbers and are immutable.
		this(lhs, rhs, -1, -1, ValueMutability.Immutable);
	}
	
	public BinaryExpressionBase(IValue lhs, IValue rhs, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability) {
		lhsValue = lhs;
		rhsValue = rhs;
		setCreatedUpdateSeq(createdUpdateSeq);
		setUpdatedUpdateSeq(updatedUpdateSeq);
		setValueMutability(valueMutability);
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
		// The superclass state is read first, then lhs and rhs under ids 20 and 21; these ids,
		// names and placements must match toPortable exactly or the operands will not round-trip.
		super.fromPortable(serializer);
		lhsValue = (IValue) serializer.get(20, "lhs", IPortable.FieldPlacement.AsElement, null, "class");
		rhsValue = (IValue) serializer.get(21, "rhs", IPortable.FieldPlacement.AsElement, null, "class");
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);
		serializer.put(lhsValue, 20, "lhs", IPortable.FieldPlacement.AsElement, null, "class");
		serializer.put(rhsValue, 21, "rhs", IPortable.FieldPlacement.AsElement, null, "class");
	}
	
	@Override
	public IValue getLhsValue() {
		return lhsValue;
	}

	@Override
	public IValue getRhsValue() {
		return rhsValue;
	}
	
	@Override
	public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure, InterruptedException {
		// Both operands are resolved before the password check because getSerializableValue copies
		// each resolved value's password flag onto the operand, which the check below then reads.
		Serializable lhsSerializable = getSerializableValue(context,lhsValue);
		Serializable rhsSerializable = getSerializableValue(context,rhsValue);
		IValue iValue = resolve(context, lhsSerializable, rhsSerializable);
		
		/* Return the more restrictive value of the attributes - so if either is a password - password will be returned*/
		if (iValue != null) {
			iValue.setIsPassword((lhsValue != null && lhsValue.isPassword()) || (rhsValue != null && rhsValue.isPassword()));
		}
		
		return iValue;
	}
	
	protected abstract IValue resolve(IValueResolutionContext context, Serializable lhs, Serializable rhs) throws ValueResolutionFailure;
	
	/**
	 * Returns null for any type not listed and for a String that does not parse. A Date becomes
	 * its epoch milliseconds, and a Float or Double keeps its exact binary value, so 0.1f becomes
	 * 0.100000001490116119384765625 rather than 0.1.
	 */
	protected BigDecimal toBigDecimal(Serializable value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal)value;
		} else if (value instanceof Integer) {
			return new BigDecimal(((Integer)value).intValue());
		} else if (value instanceof Long) {
			return new BigDecimal(((Long)value).longValue());
		} else if (value instanceof Float) {
			return new BigDecimal(((Float)value).floatValue());
		} else if (value instanceof Double) {
			return new BigDecimal(((Double)value).doubleValue());
		} else if (value instanceof Date) {
			return new BigDecimal(((Date)value).getTime());
		} else if (value instanceof String) {
			try {
				return new BigDecimal((String)value);
			} catch (NumberFormatException nfe) {
				return null;
			}
		}
		return null;
	}
	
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
	 * A null resolution yields null, a primitive yields its raw value, and anything else is
	 * rendered to text by the context.
	 */
	private Serializable getSerializableValue(IValueResolutionContext context, IValue value) throws ValueResolutionFailure, InterruptedException {
		IValue resolved = context.resolveValue(value);
		if (resolved == null) {
			return null;
		} else if (resolved instanceof IPrimitiveValue) {
			value.setIsPassword(resolved.isPassword());
			return ((IPrimitiveValue)resolved).getValue();
		} else {
			return context.asString(resolved);
		}
	}
}
