package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IHasChildValues;
import com.elridor.core.model.base.api.IHasValueManager;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.IRefreshable;
import com.elridor.core.model.base.api.IValidationMarker;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueManager;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.api.IValuePathElement;
import com.elridor.core.model.base.api.IValueVisitor;
import com.elridor.core.model.base.api.LineEndingType;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Named value that wraps one IValue under a name. With a value manager attached, value changes are
 * reported to it, the held value is referenced and released through it, and refreshed values are
 * taken from it.
 */
public class NamedValueImpl extends AbstractValue implements INamedValue, IHasValueManager, IHasChildValues, IRefreshable {
	
	private static final long serialVersionUID = 7477974886971182382L;

	/**
	 * The name for the portable object tag
	 */
	public static final String PORTABLE_TAG = "namedValue";
	
	/**
	 * Optional identifier
	 */
	private IIdentifier id;
	
	/**
	 * The value name
	 */
	private String valueName;
	
	/**
	 * The actual referenced value.
	 */
	private IValue value;
	
	/**
	 * Line ending type for string values.
	 */
	private LineEndingType lineEndingType = LineEndingType.Default;
	
	/**
	 * If set, it is the value manager that manages the child values.
	 */
	private IValueManager valueManager;

	/**
	 * List of validation markers for the field.
	 */
	private transient List<IValidationMarker> validationMarkers;

	/**
	 * Whether the value is currently refreshing.
	 */
	private boolean refreshing;

	/**
	 * Private constructor used for object factory.
	 */
	private NamedValueImpl() {
	}

	/**
	 * Construct a NamedValueImpl with the properties specified
	 * 
	 * @param name
	 * @param value
	 */
	protected NamedValueImpl(String name, IValue value) {
		// Both update seqs start at -1 and the value starts immutable.
		this(name, value, -1, -1, ValueMutability.Immutable);
	}
	
	/**
	 * Construct a NamedValueImpl with the properties specified
	 * 
	 * @param name
	 * @param value
	 * @param createdUpdateSeq
	 * @param updatedUpdateSeq
	 * @param valueMutability
	 */
	protected NamedValueImpl(
			String name, IValue value, 
			int createdUpdateSeq, 
			int updatedUpdateSeq,
			ValueMutability valueMutability) {
		
		this.valueName = name;
		this.value = value;
		
		setCreatedUpdateSeq(createdUpdateSeq);
		setUpdatedUpdateSeq(updatedUpdateSeq);
		setValueMutability(valueMutability);
	}

	@Override
	public IValueManager getValueManager() {
		return valueManager;
	}

	@Override
	public void setValueManager(IValueManager valueManager) {
		
		this.valueManager = valueManager;
		
		if (value != null) {
			
			// Pass the value manager reference on to the underlying value.
			if (value instanceof IHasValueManager) {
				((IHasValueManager)value).setValueManager(valueManager);
			}
			
			// The manager, if not null, is told about the current value only.
			if (this.valueManager != null) {
				this.valueManager.referenceValue(this.value);
			}
		}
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
	public LineEndingType getLineEndingType() {
		return lineEndingType;
	}

	@Override
	public void setLineEndingType(LineEndingType lineEndingType) {
		LineEndingType oldLineEndingType = this.lineEndingType;
		this.lineEndingType = lineEndingType;
		firePropertyChange("lineEndingType", oldLineEndingType, lineEndingType);
	}

	/**
	 * Create a NamedValueImpl object by reading its contents from a portable serializer.
	 * @param serializer The serializer from which the contents are read.
	 */
	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		super.fromPortable(serializer);
		
		id = (IIdentifier)serializer.getPortable(20, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
		valueName = serializer.getString(21, "name", IPortable.FieldPlacement.AsAttribute, null);
		// Reading goes through setValue, so a property change fires and any attached value manager
		// is marked updated.
		setValue((IValue)serializer.get(22, "value", IPortable.FieldPlacement.AsElement, null, "class"));
		
		String lineEndingTypeString = serializer.getString(23, "lineEndingType", IPortable.FieldPlacement.AsAttribute, LineEndingType.Default.name());
		// A missing attribute gives Default. An unknown name makes valueOf throw
		// IllegalArgumentException.
		lineEndingType = (lineEndingTypeString == null) ? LineEndingType.Default : LineEndingType.valueOf(lineEndingTypeString);

		return this;
	}
	
	/**
	 * Write the NamedValueImpl object to the portable serializer.
	 * @param serializer The serializer to which the contents are written.
	 */
	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);
		
		serializer.put(id, 20, "id", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(valueName, 21, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(value, 22, "value", IPortable.FieldPlacement.AsElement, null, "class");
		
		// A null line-ending type is written as null.
		serializer.put((lineEndingType == null) ? null : lineEndingType.name(), 
				23, "lineEndingType", IPortable.FieldPlacement.AsAttribute, LineEndingType.Default.name());
	}
	
	@Override
	public String getValueName() {
		return valueName;
	}

	@Override
	public void setValueName(String valueName) {
		String oldValueName = this.valueName;
		this.valueName = valueName;
		firePropertyChange("valueName", oldValueName, valueName);
		setUpdated();
	}

	@Override
	public IValue getValue() {
		return value;
	}

	@Override
	public void setValue(IValue value) {
		IValue oldValue = this.value;
		this.value = value;
		firePropertyChange("value", oldValue, value);
		setUpdated();
	}

	@Override
	public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure, InterruptedException {

		IValue resolvedValue = context.resolveValue(value);
		
		// If the value didn't need to be resolved, just return this value
		// without making a copy.
		if (resolvedValue == this.value) {
			// Keeping the same instance when nothing resolved avoids copying unchanged named
			// values.
			return this;
		}
		
		// The copy keeps the name, both update seqs and the mutability of this value.
		return new NamedValueImpl(valueName, resolvedValue, getCreatedUpdateSeq(), getUpdatedUpdateSeq(), getValueMutability());
	}

	@Override
	public IIdentifier getId() {
		return id;
	}

	@Override
	public void setId(IIdentifier id) {
		IIdentifier oldId = this.id;
		this.id = id;
		firePropertyChange("id", oldId, id);
	}

	@Override
	public Object getKey() {
		return valueName;
	}

	@Override
	public Object setValue(Object object) {

		IValue newValue;
		
		// With a manager, the new value is built and referenced through it so the manager can
		// track it. Without one, ValueFactory builds an untracked value.
		if (valueManager != null) {
			newValue = valueManager.makeValue(object);
			valueManager.referenceValue(newValue);
			if (value != null) {
				valueManager.releaseValue(value);
			}
		} else {
			newValue = ValueFactory.makeValue(object);
		}
		
		value = newValue;
		
		setUpdated();

		// The raw object passed in is returned, not the IValue built from it.
		return object;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Tracking of Updated and Refreshable Values
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Releases the value through the value manager, if there is one.
	 */
	@Override
	public void dispose() { 
		
		// The value is released and cleared only when a manager is attached. Without one, dispose
		// leaves the value in place.
		if (value != null) {
			if (valueManager != null) {
				valueManager.releaseValue(value);
				value = null;
			}
		}
		
	}
	
	/**
	 * Notify the value manager that this named value has been updated.
	 */
	private void setUpdated() {
		if (valueManager != null) {
			valueManager.setUpdated(this);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Handling of Refreshable Values
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public void refreshValue(IValueManager valueManager) {

		// Only check for updates to the value if the value is not currently refreshing.
		// This might happen due to circular references.
		if (!refreshing && value != null) {
		
			// The flag stops endless recursion when a refreshed value leads back to this named
			// value. The finally block clears it even if the manager throws.
			refreshing = true;
			try {
				// The manager passed as a parameter is used here, not the valueManager field.
				IValue refreshedValue = valueManager.getUpdatedValue(value);

				if (refreshedValue instanceof IRefreshable) {
					((IRefreshable)refreshedValue).refreshValue(valueManager);
				}
				
				// The refreshed value replaces the held one without firing a property change or
				// marking this value updated.
				value = refreshedValue;
				
			} finally {
				refreshing = false;
			}
		}
	}
	
	@Override
	public String toString() {

		return new StringBuilder("NamedValueImpl")
			.append(" [")
				.append(" valueName: ")
				.append(valueName)
				.append(", value: ")
				.append(value)
				.append(", valueId=")
				.append((getValueId() == null) ? "null" : Long.toHexString(getValueId()))
				.append(", createdUpdateSeq=")
				.append(getCreatedUpdateSeq())
				.append(", updatedUpdateSeq=")
				.append(getUpdatedUpdateSeq())
				.append("]")
			.toString();
	}	
	
	/**
	 * Store all child values.
	 */
	@Override
	public void storeChildValues(IValueManager vm) {
		vm.storeValue(value);
	}

	/**
	 * Get the effective value update seq of this or any of its children.
	 * @return the highest updated update seq of this or any children.
	 */
	@Override
	public int getEffectiveUpdateSeq() {
		// The result is the larger of this value's seq and the wrapped value's effective seq. For
		// example, own seq 5 and value seq 8 give 8.
		int result = super.getEffectiveUpdateSeq();
		
		// This named value may not have a value, but may have validation markers.
		if (value != null) {
			int valueUpdateSeq = this.value.getEffectiveUpdateSeq();
			
			if (valueUpdateSeq > result) {
				result = valueUpdateSeq;
			}
		}
		
		return result;
	}
	
	@Override
	public boolean hasValidationMarkers() {
		return validationMarkers != null && !validationMarkers.isEmpty();
	}

	@Override
	public List<IValidationMarker> getValidationMarkers() {
		return validationMarkers;
	}

	@Override
	public synchronized void setValidationMarkers(List<IValidationMarker> validationMarkers) {
		List<IValidationMarker> oldValidationMarkers = this.validationMarkers;
		this.validationMarkers = validationMarkers;
		firePropertyChange("validationMarkers", oldValidationMarkers, validationMarkers);
	}

	@Override
	public synchronized void addValidationMarker(IValidationMarker marker) {
		
		if (this.validationMarkers == null) {
			this.validationMarkers = new ArrayList<>();
		}
		
		// The list size taken before the add is the new marker's index. For example, with two
		// markers already present the new one is at index 2.
		int index = this.validationMarkers.size();
		this.validationMarkers.add(marker);
		firePropertyChange("validationMarkers", index, null, marker);
	}

	@Override
	public synchronized void removeValidationMarker(IValidationMarker marker) {
		
		if (this.validationMarkers == null) {
			return;
		}
		
		// Only the first equal marker is removed. An absent marker leaves the list unchanged and
		// fires nothing.
		int index = this.validationMarkers.indexOf(marker);
		if (index < 0) { return; }
		
		this.validationMarkers.remove(index);
		firePropertyChange("validationMarkers", index, marker, null);
	}

	/**
	 * Find a value according to the path provided.  If the path has no first element,
	 * this named value is returned; otherwise the search is passed on to the value.
	 * @param valuePath The path to find
	 * @return the found object
	 */
	@Override
	public Object findValue(IValuePath valuePath) {
		IValuePathElement element = valuePath.getElement(0);
		
		// An empty path refers to this named value itself.
		if (element == null) {
			return this;
		}
		
		// If value is null, and there are elements remaining in the path,
		// then we can't go any further, so the path is bogus, and return null.
		if (value == null) {
			// A one-element path with no value still resolves to this named value. Longer paths
			// have nothing to descend into.
			if (valuePath.size() == 1) {
				return this;
			} else {
				return null;
			}
		}
		
		return value.findValue(valuePath);
	}

	@Override
	public void accept(IValueVisitor visitor, IValuePath path) {

		// Returning false from visit stops the walk before the wrapped value is visited.
		if (!visitor.visit(this, path)) {
			return;
		}

		
		if (value != null) {
			value.accept(visitor, path);
		}
	}	
}
