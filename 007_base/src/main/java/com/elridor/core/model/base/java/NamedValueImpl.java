/*
 * Pairs a name, which also serves as its key, with one child value, and hands path lookup,
 * visiting and update-sequence checks on to that child. When a value manager is attached, it is
 * passed down to the child and the child is referenced with it. Name and value changes are then
 * reported to the manager as updates; without one, they only fire property events. Serialization
 * writes the id, name and child after the base class's fields, and refreshing swaps the child for
 * the manager's updated version.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IHasChildValues;
import com.elridor.core.model.base.api.IHasValueManager;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.IRefreshable;
import com.elridor.core.model.base.api.IValidationMarker;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueManager;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.api.IValuePathElement;
import com.elridor.core.model.base.api.IValueVisitor;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

import java.util.ArrayList;
import java.util.List;

public class NamedValueImpl extends AbstractValue implements INamedValue, IHasValueManager, IHasChildValues, IRefreshable {

	private static final long serialVersionUID = 7477974886971182382L;

	public static final String PORTABLE_TAG = "namedValue";

	private IIdentifier id;

	private String valueName;
	private IValue value;

	private IValueManager valueManager;

	/**
	 * Being transient, the list starts out null after Java deserialization; hasValidationMarkers
	 * and removeValidationMarker treat null as empty, and addValidationMarker creates the list on
	 * demand.
	 */
	private transient List<IValidationMarker> validationMarkers;

	/**
	 * Guards against re-entrant calls to refreshValue.
	 */
	private boolean refreshing;

	public NamedValueImpl() {

	}

	public NamedValueImpl(String name, IValue value) {
		// Both update sequences default to -1 and the value is marked immutable.
		this(name, value, -1, -1, ValueMutability.Immutable);
	}

	public NamedValueImpl(String name, IValue value, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability) {
		this.valueName = name;
		this.value = value;
		this.setCreatedUpdateSeq(createdUpdateSeq);
		this.setUpdatedUpdateSeq(updatedUpdateSeq);
		this.setValueMutability(valueMutability);
	}

	@Override
	public IValueManager getValueManager() {
		return this.valueManager;
	}

	@Override
	public void setValueManager(IValueManager valueManager) {
		this.valueManager = valueManager;
		if (this.value != null) {
			if(this.value instanceof IHasValueManager) {
				IHasValueManager hasValueManager = (IHasValueManager) this.value;
				hasValueManager.setValueManager(valueManager);
			}
			this.valueManager.referenceValue(this.value);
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
	public Object fromPortable(IPortableSerializer serializer) {
		super.fromPortable(serializer);
		this.id = (IIdentifier) serializer.getPortable(20, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
		this.valueName = serializer.getString(21, "name", IPortable.FieldPlacement.AsAttribute, null);
		this.setValue((IValue) serializer.get(22, "value", IPortable.FieldPlacement.AsElement, null, "class"));
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);
		serializer.put(this.id, 20, "id", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.valueName, 21, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.value, 22, "value", IPortable.FieldPlacement.AsElement, null, "class");
	}

	@Override
	public String getValueName() {
		return this.valueName;
	}

	@Override
	public void setValueName(String name) {
		String oldName = this.valueName;
		this.valueName = name;
		firePropertyChange("valueName", oldName, name);
		setUpdated();
	}

	@Override
	public IValue getValue() {
		return this.value;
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
		IValue resolvedValue = context.resolveValue(this.value);
		if (resolvedValue == this.value) {
			return this;
		} else {
			return new NamedValueImpl(this.valueName, resolvedValue, getCreatedUpdateSeq(), getUpdatedUpdateSeq(),
					getValueMutability());
		}
	}

	@Override
	public IIdentifier getId() {
		return this.id;
	}

	@Override
	public void setId(IIdentifier id) {
		IIdentifier oldId = this.id;
		this.id = id;
		firePropertyChange("id", oldId, id);
	}

	@Override
	public Object getKey() {
		return this.valueName;
	}

	@Override
	public Object setValue(Object newValue) {
		IValue iValue;
		if (this.valueManager != null) {
			iValue = this.valueManager.makeValue(newValue);
			this.valueManager.referenceValue(iValue);
		} else {
			iValue = ValueFactory.makeValue(newValue);
		}
		this.value = iValue;
		setUpdated();
		return newValue;
	}

	@Override
	public void dispose() {
		if (this.value != null && this.valueManager != null) {
			this.valueManager.releaseValue(this.value);
			this.value = null;
		}
	}

	private void setUpdated() {
		if (this.valueManager != null) {
			this.valueManager.setUpdated(this);
		}
	}

	@Override
	public void refreshValue(IValueManager valueManager) {
		if (!refreshing && this.value != null) {
			this.refreshing = true;
			try {
				IValue updatedValue = valueManager.getUpdatedValue(this.value);
				if (updatedValue instanceof IRefreshable) {
					IRefreshable refreshable = (IRefreshable) updatedValue;
					refreshable.refreshValue(valueManager);
				}
				this.value = updatedValue;
			} finally {
				this.refreshing = false;
			}
		}

	}

	public String toString() {
		// The value id is printed in hex, so 255 shows as ff.
		return new StringBuilder().append("NamedValueImpl [ valueName: ").append(this.valueName).append(", value: ")
				.append(this.value).append(", valueId=")
				.append(getValueId() == null ? "null" : Long.toHexString(getValueId().longValue()))
				.append(", createdUpdateSeq=").append(getCreatedUpdateSeq()).append(", updatedUpdateSeq=")
				.append(getUpdatedUpdateSeq()).append("]").toString();
	}

	@Override
	public void storeChildValues(IValueManager vm) {
		vm.storeValue(this.value);
	}

	@Override
	public int getEffectiveUpdateSeq() {
		int result = super.getEffectiveUpdateSeq();
		if (this.value != null) {
			int valueUpdateSeq = this.value.getEffectiveUpdateSeq();
			if (valueUpdateSeq > result) {
				result = valueUpdateSeq;
			}
		}
		return result;
	}

	@Override
	public boolean hasValidationMarkers() {
		if (this.validationMarkers == null || this.validationMarkers.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public List<IValidationMarker> getValidationMarkers() {
		return this.validationMarkers;
	}

	@Override
	public synchronized void setValidationMarkers(List<IValidationMarker> markers) {
		List validationMarkers = this.validationMarkers;
		this.validationMarkers = markers;
		// Listeners receive the whole old list and the whole new list.
		firePropertyChange("validationMarkers", validationMarkers, markers);
	}

	@Override
	public synchronized void addValidationMarker(IValidationMarker marker) {
		if (this.validationMarkers == null) {
			this.validationMarkers = new ArrayList<>();
		}
		// Size before adding equals the new marker's index, so with two markers the event reports
		// index 2.
		int atIndex = this.validationMarkers.size();
		this.validationMarkers.add(marker);
		firePropertyChange("validationMarkers", atIndex, null, marker);
	}

	@Override
	public synchronized void removeValidationMarker(IValidationMarker marker) {
		if (this.validationMarkers == null) {
			return;
		}
		// Only the first equal marker is removed.
		int atIndex = this.validationMarkers.indexOf(marker);
		if (atIndex < 0) {
			return;
		}
		this.validationMarkers.remove(atIndex);
		firePropertyChange("validationMarkers", atIndex, marker, null);
	}

	@Override
	public Object findValue(IValuePath valuePath) {
		IValuePathElement firstElement = valuePath.getElement(0);
		if (firstElement == null) {
			return this;
		} else if (this.value == null) {
			if (valuePath.size() == 1) {
				return this;
			} else {
				return null;
			}
		} else {
			return this.value.findValue(valuePath);
		}
	}

	@Override
	public void accept(IValueVisitor visitor, IValuePath valuePath) {
		if (!visitor.visit(this, valuePath)) {
			return;
		}
		if (this.value != null) {
			this.value.accept(visitor, valuePath);
		}
	}
}
