/*
 * Provides the shared behaviour of value types: a nullable flag, a lazily created list of named
 * constraints, default parsing of text into a primitive string value, persistence of those two
 * fields, and equality based on them. A constraint is only accepted when its name is among those
 * the subclass reports through getSupportedConstaints(). Adding, removing or replacing constraints
 * fires valueTypeConstraints property changes. The type registers itself as listener on each
 * constraint it holds, so a change inside a constraint is re-announced as a change of the whole
 * list. It unregisters when a constraint is removed or the list is replaced.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IValidationContext;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.api.IValueTypeConstraint;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public abstract class ValueTypeBase extends PropertyChangeBase implements IValueType, PropertyChangeListener {

	/**
	 * Null until the first constraint is added or a list is read from a serializer, so readers
	 * must handle null.
	 */
	private List<IValueTypeConstraint> valueTypeConstraints;

	/*
	 * -----------------------------------------------------------------------------
	 * ---------------------- Property Declarations
	 * ------------------------------
	 * -----------------------------------------------------------------------------
	 * ----------------------
	 */

	@Override
	public void setName(String name) {
	}

	/**
	 * Both this setter and setName above discard their argument.
	 */
	@Override
	public void setTitle(String title) {
	}

	/**
	 * Defaults to true, which matches the default passed to the serializer when reading and when
	 * writing.
	 */
	private boolean nullable = true;

	@Override
	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	@Override
	public boolean isGeneralPurpose() {
		return false;
	}

	/*
	 * -----------------------------------------------------------------------------
	 * ---------------------- Custom Constraint Support
	 * ---------------------------------
	 * -----------------------------------------------------------------------------
	 * ----------------------
	 */

	@Override
	public List<IValueTypeConstraint> getValueTypeConstraints() {
		// Returns the live list, or null when no constraint has been added.
		return valueTypeConstraints;
	}

	@Override
	public void addValueTypeConstraint(String name, String value) {
		addValueTypeConstraint(new ValueTypeConstraintImpl(name, value));
	}

	@Override
	public void addValueTypeConstraint(String name, int value) {
		addValueTypeConstraint(new ValueTypeConstraintImpl(name, Integer.toString(value)));
	}

	@Override
	public void addValueTypeConstraint(String name, boolean value) {
		addValueTypeConstraint(new ValueTypeConstraintImpl(name, Boolean.toString(value)));
	}

	@Override
	public void addValueTypeConstraint(IValueTypeConstraint constraint) {
		// Checked only when assertions are enabled. Otherwise a null name matches no supported
		// name and is rejected as unsupported below.
		assert constraint.getName() != null && constraint.getName().length() > 0;

		boolean supported = false;
		// A subclass that reports null for its supported names rejects every constraint.
		if (getSupportedConstaints() != null) {
			for (String supportedName : getSupportedConstaints()) {
				if (supportedName.equals(constraint.getName())) {
					supported = true;
					break;
				}
			}
		}

		if (!supported) {
			throw new TestError(this, "addValueTypeConstraint", "unsupported",
					"The supplied Constraint Name isn't supported for this type.  Name: {1}.", constraint.getName());
		}

		// Adding a name that is already present updates the existing constraint's value instead of
		// appending a duplicate, so each name occurs at most once. This method fires no
		// valueTypeConstraints event on that path.
		IValueTypeConstraint existingVTC = getValueTypeConstraint(constraint.getName());
		if (existingVTC != null) {
			existingVTC.setValue(constraint.getValue());
		} else {

			if (valueTypeConstraints == null) {
				valueTypeConstraints = new ArrayList<>();
			}

			// The index is taken before adding, so the indexed event reports the new element's
			// position, e.g. 0 for the first constraint.
			int atIndex = valueTypeConstraints.size();
			valueTypeConstraints.add(constraint);
			// Listening lets propertyChange re-announce later edits of this constraint.
			constraint.addPropertyChangeListener(this);
			firePropertyChange("valueTypeConstraints", atIndex, null, constraint);
		}
	}

	@Override
	public void removeValueTypeConstraint(String withName) {
		assert withName != null && !withName.isEmpty();

		IValueTypeConstraint constraint = getValueTypeConstraint(withName);
		// Removing an unknown name does nothing.
		if (constraint == null) {
			return;
		}
		int atIndex = valueTypeConstraints.indexOf(constraint);
		if (atIndex < 0) {
			return;
		}
		valueTypeConstraints.remove(atIndex);
		constraint.removePropertyChangeListener(this);
		// The indexed event carries the removed constraint as the old value and null as the new
		// one, mirroring the add event.
		firePropertyChange("valueTypeConstraints", atIndex, constraint, null);

	}

	@Override
	public IValueTypeConstraint getValueTypeConstraint(String name) {
		if (valueTypeConstraints == null) {
			return null;
		}
		for (IValueTypeConstraint constraint : valueTypeConstraints) {
			if (constraint.getName().equals(name)) {
				return constraint;
			}
		}
		return null;
	}

	/**
	 * Returns the existing constraint, or creates one with the default and adds it. Asking for a
	 * name the type doesn't support therefore throws TestError rather than returning the default.
	 */
	public IValueTypeConstraint getValueTypeConstraint(String constraintName, String defaultValue) {
		IValueTypeConstraint result = getValueTypeConstraint(constraintName);
		if (result == null) {
			result = new ValueTypeConstraintImpl(constraintName, defaultValue);
			addValueTypeConstraint(result);
		}
		return result;
	}

	/*
	 * -----------------------------------------------------------------------------
	 * ----------------------
	 * 
	 * 
	 * 
	 * Construction
	 * 
	 * 
	 * 
	 * -----------------------------------------------------------------------------
	 * ----------------------
	 */

	public ValueTypeBase() {
	}

	/*
	 * Default parsing: non-empty text becomes a primitive string value.
	 */
	@Override
	public IValue parse(String value) {

		// Empty text counts as no value and gives null. Any other text, including whitespace,
		// becomes a primitive holding the string unchanged.
		if (value == null || value.length() == 0) {
			return null;
		}

		return ValueFactory.makeValue(value);
	}

	/*
	 * -----------------------------------------------------------------------------
	 * ----------------------
	 * 
	 * 
	 * 
	 * Persistence
	 * 
	 * 
	 * 
	 * -----------------------------------------------------------------------------
	 * ----------------------
	 */

	public Object fromPortable(IPortableSerializer serializer) {

		// Field ids 1 and 2 and the defaults must match toPortable; a missing nullable attribute
		// reads as true.
		nullable = serializer.getBoolean(1, "nullable", IPortable.FieldPlacement.AsAttribute, true);

		// The list read from the serializer replaces the current one through the setter, so
		// listeners move to the new constraints. A missing list leaves constraints null.
		setValueTypeConstraints(serializer.getList(2, "constraints", IPortable.FieldPlacement.AsListItem, null));

		return this;
	}

	/**
	 * Unhooks this type from the old constraints before swapping, fires a whole-list change with
	 * the old and new lists, then hooks into the new ones. This order keeps the listener
	 * registered only on constraints actually held.
	 */
	private void setValueTypeConstraints(List<IValueTypeConstraint> list) {
		if (valueTypeConstraints != null) {
			for (IValueTypeConstraint constraint : valueTypeConstraints) {
				constraint.removePropertyChangeListener(this);
			}
		}
		List oldConstraints = valueTypeConstraints;
		valueTypeConstraints = list;
		firePropertyChange("valueTypeConstraints", oldConstraints, list);
		if (valueTypeConstraints != null) {
			for (IValueTypeConstraint constraint : valueTypeConstraints) {
				constraint.addPropertyChangeListener(this);
			}
		}
	}

	public void toPortable(IPortableSerializer serializer) {

		serializer.put(Boolean.valueOf(nullable), 1, "nullable", IPortable.FieldPlacement.AsAttribute,
				Boolean.TRUE);

		serializer.put(valueTypeConstraints, 2, "constraints", IPortable.FieldPlacement.AsListItem, null);
	}

	@Override
	public String toSummaryString() {
		return getTitle();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only events from constraints are forwarded. They are re-fired as a change of the whole
		// list, with null as the old value.
		if (evt.getSource() instanceof IValueTypeConstraint) {
			firePropertyChange("valueTypeConstraints", null, valueTypeConstraints);
		}
	}

	@Override
	public void appendAnnotation(StringBuilder toStringBuilder, String indent) {

	}

	@Override
	public void validate(IValidationContext validationContext, IValue argumentValue) {
	}

	@Override
	public String getValueTypeConstaint(String name, String defaultValue) {
		// A missing constraint gives the default. Otherwise the constraint's own typed getValue is
		// asked, and the same default is passed to it.
		IValueTypeConstraint vtc = getValueTypeConstraint(name);
		if (vtc == null) {
			return defaultValue;
		}
		return vtc.getValue(defaultValue);
	}

	@Override
	public int getValueTypeConstaint(String name, int defaultValue) {
		IValueTypeConstraint vtc = getValueTypeConstraint(name);
		if (vtc == null) {
			return defaultValue;
		}
		return vtc.getValue(defaultValue);
	}

	@Override
	public boolean getValueTypeConstaint(String name, boolean defaultValue) {
		IValueTypeConstraint vtc = getValueTypeConstraint(name);
		if (vtc == null) {
			return defaultValue;
		}
		return vtc.getValue(defaultValue);
	}

	@Override
	public int hashCode() {
		// Hash and equality use only nullable and the constraint list, not the name or title. 1231
		// and 1237 are the values Boolean.hashCode gives for true and false.
		final int prime = 31;
		int result = 1;
		result = prime * result + (nullable ? 1231 : 1237);
		result = prime * result + ((valueTypeConstraints == null) ? 0 : valueTypeConstraints.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison makes instances of two different subclasses unequal, even with
		// identical constraints.
		if (getClass() != obj.getClass())
			return false;
		ValueTypeBase other = (ValueTypeBase) obj;
		if (nullable != other.nullable)
			return false;
		if (valueTypeConstraints == null) {
			if (other.valueTypeConstraints != null)
				return false;
		} else if (!valueTypeConstraints.equals(other.valueTypeConstraints))
			return false;
		return true;
	}
}
