package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IAnchoredValue;
import com.elridor.core.model.base.api.IManagedResource;
import com.elridor.core.model.base.api.IReference;
import com.elridor.core.model.base.api.ValueMutability;

/**
 * A value which simply wraps a java object.
 * 
 */
public class AnchoredValueImpl extends AbstractValue implements IAnchoredValue {

	public static final String PORTABLE_TAG = "anchored";

	/**
	 * The wrapped value.
	 */
	private Object value;

	/**
	 * Leaves the wrapped value null; sequences are 0 and mutability is null.
	 */
	public AnchoredValueImpl() {
		super();
	}

	/**
	 * Constructs a new {@code AnchoredValueImpl} from the given java object value.
	 * <p>
	 * The created and updated update sequences are {@code -1}, the mutability is
	 * {@code ValueMutability#Immutable} and there is no managing TEC Reference.
	 * 
	 * @param value java object
	 */
	public AnchoredValueImpl(Object value) {
		this(value, -1, -1, ValueMutability.Immutable, null);
	}

	/**
	 * Constructs a new {@code AnchoredValueImpl} from the given java object.
	 * 
	 * @param value java object
	 * @param created the updateSeq when the new value was created
	 * @param updated the updateSeq when the new value was last updated
	 * @param valueMutability the mutability of the value
	 * @param managingTecRef the optional managing TEC Reference if {@code value} is a managed resource
	 */
	public AnchoredValueImpl(Object value, int created, int updated,
			ValueMutability valueMutability, IReference managingTecRef) {
		super();
		this.value = value;
		setCreatedUpdateSeq(created);
		setUpdatedUpdateSeq(updated);
		setValueMutability(valueMutability);

		// Only IManagedResource values are flagged and keep managingTecRef. For any other value,
		// including null, the passed reference is discarded.
		if (value instanceof IManagedResource) {
			setManagedResource(true);
			setManagingTestExecutionContainerReference(managingTecRef);
		}
	}

	/**
	 * Returns true because this value is anchored to a java object.
	 */
	@Override
	public boolean isAnchored() {
		return true;
	}

	/**
	 * Returns false because an anchored value is not a reference.
	 */
	@Override
	public boolean isReference() {
		return false;
	}

	@Override
	public Object getValue() {
		// Returns the wrapped object exactly as given, possibly null.
		return this.value;
	}

}
