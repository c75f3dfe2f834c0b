/*
 * Models one argument of a test item: it binds a parameter identifier to a value and also holds
 * its own identifier, a line-ending type, a parent and transient validation markers. Changes are
 * reported as property change events. setValue moves this object's listener registration from the
 * old value to the new one, so edits inside a value are re-fired as a "value" change on the
 * argument. fromPortable and toPortable read and write the same four numbered fields, so their
 * numbers and names must stay in step. findValue and accept pass value-path lookups and visitor
 * traversals down to the held value.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IHasArguments;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.ITestTreeItem;
import com.elridor.core.model.base.api.IValidationMarker;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.api.IValuePathElement;
import com.elridor.core.model.base.api.IValueVisitor;
import com.elridor.core.model.base.api.LineEndingType;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ArgumentImpl extends PropertyChangeBase implements IArgument, IPortable, PropertyChangeListener {

	@Override
	public IIdentifier getParameterId() {
		return parameterId;
	}

	@Override
	public IValue getValue() {
		return value;
	}

	@Override
	public void setValue(IValue argumentValue) {
		if (argumentValue == null && value == null) {
			return;
		}
		// Skips the change when both values are primitives with equal payloads: both null, or the
		// new one equal to the old by equals. No event fires and the listener stays put. For
		// example, replacing a primitive holding "5" with another primitive holding "5" returns
		// here.
		if (value instanceof IPrimitiveValue && argumentValue instanceof IPrimitiveValue) {
			IPrimitiveValue existingPv = (IPrimitiveValue) value;
			IPrimitiveValue newPv = (IPrimitiveValue) argumentValue;
			if (newPv.getValue() == null && existingPv.getValue() == null) {
				return;
			}
			if (newPv.getValue() != null && newPv.getValue().equals(existingPv.getValue())) {
				return;
			}
		}
		// The listener comes off the old value before the swap, so later edits to a detached value
		// no longer raise events on this argument.
		if (value != null) value.removePropertyChangeListener(this);
		// Keeps the previous value for the event; the local name shadows the field, hence the
		// explicit this below.
		final IValue value = this.value;
		this.value = argumentValue;
		firePropertyChange("value", value, argumentValue);
		// The listener is attached only after the event has fired, and only to a non-null value.
		if (this.value != null) this.value.addPropertyChangeListener(this);
	}

	@Override
	public LineEndingType getLineEndingType() {
		return lineEndingType;
	}

	@Override
	public void setLineEndingType(LineEndingType lineEndingType) {
		final LineEndingType lineEndingType_ = this.lineEndingType;
		this.lineEndingType = lineEndingType;
		firePropertyChange("lineEndingType", lineEndingType_, lineEndingType);
	}

	protected ArgumentImpl() {
	}

	/**
	 * The parameter identifier is built from the parameter's name, so two parameters with the same
	 * name give equal identifiers.
	 */
	protected ArgumentImpl(IValue argumentValue, IParameter parameter) {
		this(argumentValue, BaseModelFactory.makeIdentifier(parameter.getName()));
	}

	protected ArgumentImpl(IValue argumentValue, IIdentifier parameterId) {
		// Runs before parameterId is set. With no value yet, a null argument returns early, while
		// a non-null one fires a "value" event and registers this object as its listener.
		setValue(argumentValue);
		this.parameterId = parameterId;
	}

	public void setParameter(IParameter parameter) {
		parameterId = BaseModelFactory.makeIdentifier(parameter.getName());
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// Field numbers 1 to 4 and their names must match toPortable. The value goes through
		// setValue, so the listener gets attached.
		this.argumentId = (IIdentifier) serializer.getPortable(1, "argId", "id", FieldPlacement.AsAttribute, null);
		this.parameterId = (IIdentifier) serializer.getPortable(2, "id", "id", FieldPlacement.AsAttribute, null);
		setValue((IValue) serializer.get(3, "value", FieldPlacement.AsElement, null, "class"));
		String lineEndingString = serializer.getString(4, "lineEndingType", FieldPlacement.AsAttribute, LineEndingType.Default.name());
		// An absent attribute falls back to Default. A stored name that matches no constant makes
		// valueOf throw IllegalArgumentException.
		this.lineEndingType = lineEndingString == null ? LineEndingType.Default : LineEndingType.valueOf(lineEndingString);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(argumentId, 1, "argId", "id", FieldPlacement.AsAttribute, null);
		serializer.put(parameterId, 2, "id", "id", FieldPlacement.AsAttribute, null);
		serializer.put(value, 3, "value", FieldPlacement.AsElement, null, "class");
		serializer.put(lineEndingType == null ? null : lineEndingType.name(), 4, "lineEndingType", FieldPlacement.AsAttribute, LineEndingType.Default.name());
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// An event from a value source is re-fired as a "value" change with a null old value.
		// Events from any other source are ignored.
		if (evt.getSource() instanceof IValue) {
			firePropertyChange("value", null, (Object) evt.getSource());
		}
	}

	@Override
	public ITestTreeItem getTreeParent() {
		if (parent instanceof ITestTreeItem) {
			return (ITestTreeItem) parent;
		}
		return null;
	}

	@Override
	public List<? extends ITestTreeItem> getChildTreeItems() {
		return null;
	}

	@Override
	public List<? extends ITestTreeItem> getChildTreeItemsWithParameters() {
		return null;
	}

	@Override
	public String getTreeTitle() {
		// Prefers the title of the parameter found through the parent's test project. When the
		// parent is not a test item or no parameter matches, it falls back to the identifier's
		// string form, which needs parameterId to be set.
		if (parent instanceof ITestItem) {
			ITestItem testItem = (ITestItem) parent;
			IParameter parameter = testItem.getTestProject().getParameter(parent, this);
			if (parameter != null) {
				return parameter.getTitle();
			}
		}
		return parameterId.asString();
	}

	@Override
	public IHasArguments getParent() {
		return parent;
	}

	@Override
	public void setParent(IHasArguments parent) {
		this.parent = parent;
	}

	@Override
	public IIdentifier getId() {
		return argumentId;
	}

	@Override
	public void setId(IIdentifier id) {
		final IIdentifier argumentId = this.argumentId;
		this.argumentId = id;
		firePropertyChange("id", argumentId, id);
	}

	@Override
	public int hashCode() {
		// Combines the same four fields that equals compares, so equal arguments hash alike.
		// lineEndingType and the markers take no part. Since value and parent are mutable, the
		// hash shifts whenever they change.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((argumentId == null) ? 0 : argumentId.hashCode());
		result = prime * result + ((parameterId == null) ? 0 : parameterId.hashCode());
		result = prime * result + ((parent == null) ? 0 : parent.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact class, so an instance of a subclass never equals an ArgumentImpl.
		if (getClass() != obj.getClass())
			return false;
		ArgumentImpl other = (ArgumentImpl) obj;
		if (argumentId == null) {
			if (other.argumentId != null)
				return false;
		} else if (!argumentId.equals(other.argumentId))
			return false;
		if (parameterId == null) {
			if (other.parameterId != null)
				return false;
		} else if (!parameterId.equals(other.parameterId))
			return false;
		if (parent == null) {
			if (other.parent != null)
				return false;
		} else if (!parent.equals(other.parent))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	@Override
	public boolean hasValidationMarkers() {
		if (validationMarkers == null || validationMarkers.isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public List<IValidationMarker> getValidationMarkers() {
		return validationMarkers;
	}

	@Override
	public synchronized void setValidationMarkers(List<IValidationMarker> validationMarkers) {
		final List<IValidationMarker> existingMarkers = this.validationMarkers;
		this.validationMarkers = validationMarkers;
		firePropertyChange("validationMarkers", existingMarkers, validationMarkers);
	}

	@Override
	public synchronized void addValidationMarker(IValidationMarker problemMarker) {
		if (validationMarkers == null) {
			validationMarkers = new ArrayList<IValidationMarker>();
		}
		int atIndex = validationMarkers.size();
		validationMarkers.add(problemMarker);
		// The indexed event reports the marker's position, which is the list size before the add.
		firePropertyChange("validationMarkers", atIndex, null, problemMarker);
	}

	@Override
	public void removeValidationMarker(IValidationMarker problemMarker) {
		int atIndex;
		// The lock covers only the lookup and the removal, and the event fires after it is
		// released. indexOf means only the first equal marker is removed; an absent marker or an
		// empty list returns without an event.
		synchronized (this) {
			if (validationMarkers == null) {
				return;
			}
			atIndex = validationMarkers.indexOf(problemMarker);
			if (atIndex < 0) {
				return;
			}
			validationMarkers.remove(atIndex);
		}
		firePropertyChange("validationMarkers", atIndex, problemMarker, null);
	}

	@Override
	public Object findValue(IValuePath valuePath) {
		// Returns the argument itself when the path has no first element, or has exactly one
		// element with a negative index. Otherwise the whole path goes to the value, and the
		// result is null when no value is set. For example, a one-element path with index 2 is
		// handed to the value, but with index -1 it stops here.
		IValuePathElement element = valuePath.getElement(0);
		if (element != null && (valuePath.size() != 1 || element.getElementIndex() >= 0)) {
			if (value == null) {
				return null;
			}
			return value.findValue(valuePath);
		}
		return this;
	}

	@Override
	public void accept(IValueVisitor visitor, IValuePath valuePath) {
		// A false visit result stops the descent. The value is visited with the same path only
		// when the visitor asks for values and one is set.
		if (!visitor.visit(this, valuePath)) {
			return;
		}
		if (visitor.visitValues()) {
			if (value != null) value.accept(visitor, valuePath);
		}
	}

	private IIdentifier argumentId;
	private IIdentifier parameterId;
	private IValue value;
	private IHasArguments parent;
	private LineEndingType lineEndingType = LineEndingType.Default;

	/**
	 * Transient: markers are left out of the portable form and of equals.
	 */
	private transient List<IValidationMarker> validationMarkers;

	public static final String PORTABLE_TAG = "argument";

}
