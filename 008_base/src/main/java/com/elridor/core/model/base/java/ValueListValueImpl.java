/*
 * Keeps an ordered list of child IValues and exposes it both through the IValueListValue methods
 * and as a raw java List whose elements are converted to and from IValues. When a value manager is
 * set, children are referenced when added and released when removed or replaced; addValue,
 * removeValue and set also report this list as updated, and getValues and getValue first refresh
 * the children from the manager. The list listens to its children and re-fires their changes as
 * indexed "values" events. A null backing list means a null value: reads return empty results,
 * isNull is true, and the first add creates an ArrayList.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IHasChildValues;
import com.elridor.core.model.base.api.IHasValueManager;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IRefreshable;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.IValueManager;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.api.IValuePathElement;
import com.elridor.core.model.base.api.IValueVisitor;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Implementation of a value that is a list of other values.
 */
@XmlRootElement(name="value")
@XmlAccessorType (XmlAccessType.NONE)
public class ValueListValueImpl extends com.elridor.core.model.base.java.AbstractValue implements IValueListValue, PropertyChangeListener, IHasValueManager, IHasChildValues, IRefreshable {
	/**
	 * Portable tag value to use to store the value in the portable document.
	 */
	public static final String PORTABLE_TAG = "valueList";

	// Backing list, possibly null. The list given to a constructor or to setValues is kept as is,
	// not copied, so ValueFactory can fill its list after constructing this value and the items
	// still show here.
	private List<IValue> values;

	/*
	 * Value manager that tracks the child values, if any.
	 */
	private IValueManager valueManager = null;

	/**
	 * Default constructor.
	 */
	protected ValueListValueImpl() {
		// Starts with a null list, so isNull stays true until a value is added or setValues is
		// called.
		this(null, -1, -1);
	}

	/**
	 * Create a value from the specified list of values.
	 * @param values list of values.
	 */
	protected ValueListValueImpl(List<IValue> values) {
		this(values, -1, -1);
	}

	/**
	 * Create a value with the specified list of values and the specified updated and created update sequences
	 * @param values list of values.
	 * @param createUpdateSeq creation update sequence.
	 * @param updateUpdateSeq update update sequence.
	 */
	protected ValueListValueImpl(List<IValue> values, int createUpdateSeq, int updateUpdateSeq) {
		// Items given here get no change listener; only setValues and the add methods attach one.
		this.values = values;
		setCreatedUpdateSeq(createUpdateSeq);
		setUpdatedUpdateSeq(updateUpdateSeq);
		// A list is always mutable, whatever mutability a ValueFactory caller passed; only the
		// items receive that argument.
		setValueMutability(ValueMutability.Mutable);
	}

	@Override
	public IValueManager getValueManager() {
		return valueManager;
	}

	@Override
	public void setValueManager(IValueManager valueManager) {
		// The manager is passed down to children that can hold one, so nested lists share it, and
		// every current child is referenced with it; a null manager is passed down and nothing is
		// referenced.
		this.valueManager = valueManager;
		if (values != null) {
			for (IValue value : values) {
				if (value instanceof IHasValueManager) {
					IHasValueManager hasValueManager = (IHasValueManager)value;
					hasValueManager.setValueManager(valueManager);
				}
				if (this.valueManager != null) {
					this.valueManager.referenceValue(value);
				}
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
	public List<IValue> getValues() {
		// Refreshing first swaps in items the manager has replaced, before the caller sees the
		// live backing list.
		if (valueManager != null) {
			refreshValue(valueManager);
		}
		return values;
	}

	@Override
	public IValue getValue(int atIndex) {
		if (valueManager != null) {
			refreshValue(valueManager);
		}
		return values.get(atIndex);
	}

	@Override
	public void setValues(List<IValue> values) {
		// Old children lose this listener and are released before the swap; new non-null children
		// gain it and are referenced after the event fires. A null list clears, which clear relies
		// on.
		IValue value;
		if (this.values != null) {
			for (int i = 0; i < this.values.size(); i++) {
				value = this.values.get(i);
				if (value != null) {
					value.removePropertyChangeListener(this);
					if (valueManager != null) {
						valueManager.releaseValue(value);
					}
				}
			}
		}

		// The old list is kept so the event carries both the old and the new list.
		Object oldValues = this.values;
		this.values = values;
		firePropertyChange("values", oldValues, this.values);
		this.values = values;

		if (this.values != null) {
			Iterator<IValue> it = this.values.iterator();
			while (it.hasNext()) {
				value = it.next();
				if (value != null) {
					value.addPropertyChangeListener(this);
					if (valueManager != null) {
						valueManager.referenceValue(value);
					}
				}
			}
		}
	}

	@Override
	public void addValue(IValue value) {
		assert (value != null);
		if (values == null) {
			values = new ArrayList<IValue>();
		}
		values.add(value);
		if (valueManager != null) {
			valueManager.referenceValue(value);			
		}
		// The event index is the new item's position: adding to a list of 2 items reports index 2.
		int atIndex = values.size()-1;
		firePropertyChange("values", atIndex, null, values);
		if (value != null) {
			value.addPropertyChangeListener(this);
		}
		// Each add is reported to the manager as an update of this list, as set is.
		setUpdated();
	}

	@Override
	public void addValue(int index, IValue value) {
		assert (value != null);
		if (values == null) {
			values = new ArrayList<IValue>();
		}
		// Later items shift right; the backing list rejects an index outside 0..size.
		values.add(index, value);
		if (valueManager != null) {
			valueManager.referenceValue(value);			
		}
		firePropertyChange("values", index, null, values);
		if (value != null) {
			value.addPropertyChangeListener(this);
		}
		setUpdated();
	}

	@Override
	public boolean removeValue(IValue value) {
		assert (value != null);
		if (values == null) {
			return false;
		}
		// This is the backing list's indexOf, comparing IValues with their equals, not this
		// class's converting indexOf; it is taken before removal so the event reports the old
		// position.
		int atIndex = values.indexOf(value);
		if (atIndex < 0) {
			return false;
		}

		boolean removed = values.remove(value);
		if (removed && valueManager != null) {
			valueManager.releaseValue(value);
		}

		firePropertyChange("values", atIndex, null, values);

		if (value != null) {
			value.removePropertyChangeListener(this);
		}
		setUpdated();

		return removed;
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		super.fromPortable(serializer);
		// Going through setValues gives the deserialized items the listener and manager
		// references.
		setValues((List<IValue>)serializer.getList(20, "values", IPortable.FieldPlacement.AsContent, null));
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);
		// Uses the same field number, name and placement that fromPortable reads.
		serializer.put(values, 20, "values", IPortable.FieldPlacement.AsContent, null);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() instanceof INamedValueListValue || evt.getSource() instanceof IValue)  {
			// The index comes from the backing list's indexOf of the source, so it is -1 when the
			// source is not an item.
			firePropertyChange("values", values.indexOf(evt.getSource()), null, evt.getSource());
		}
	}

	@Override
	public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure, InterruptedException {
		// A null or empty list resolves to itself. Otherwise each item is resolved in order into a
		// new list with the same update sequences; the new list has no manager and this one is
		// left unchanged.
		if (values == null || values.isEmpty()) {
			return this;
		} else {
			List<IValue> resolvedValues = new ArrayList<IValue>();
			for (IValue value : values) {
				IValue resolvedValue = context.resolveValue(value);
				resolvedValues.add(resolvedValue);
			}
			return new ValueListValueImpl(resolvedValues, getCreatedUpdateSeq(), getUpdatedUpdateSeq());
		}
	}

	// List implementation
	@Override
	public boolean add(Object element) {
		IValue value = toIValue(element);
		addValue(value);
		return true;
	}

	@Override
	public void add(int index, Object element) {
		IValue value = toIValue(element);
		addValue(index, value);
	}

	// With a manager the conversion goes through it; otherwise ValueFactory passes an IValue
	// through, turns Integer 3 into a BigDecimal 3 primitive, and turns null into null.
	private IValue toIValue(Object object) {
		IValue value;
		if (valueManager != null) {
			value = valueManager.makeValue(object);
		} else {
			value = ValueFactory.makeValue(object);
		}
		return value;
	}

	// Inverse of toIValue: with a manager the manager supplies the Java object, otherwise
	// TypeSupport converts the value.
	private Object fromIValue(IValue value) {
		Object item;
		if (valueManager != null) {
			item = valueManager.getObject(value);
		} else {
			item = TypeSupport.toJavaValue(value);
		}
		return item;
	}

	@Override
	public boolean addAll(Collection elements) {
		if (elements == null) {
			return false;
		}
		Iterator it = elements.iterator();
		while(it.hasNext()) {
			add(it.next());
		}
		return true;
	}

	@Override
	public boolean addAll(int index, Collection elements) {
		if (elements == null) {
			return false;
		}
		Iterator it = elements.iterator();
		// The insert position advances, so inserting [a, b] at 1 into [x, y] gives [x, a, b, y].
		int count = index;
		while(it.hasNext()) {
			add(count++, it.next());
		}
		return true;
	}

	@Override
	public void clear() {
		if (values == null) {
			return;
		}
		// Clearing goes through setValues(null), so children are released and the list becomes
		// null, making isNull true.
		setValues(null);
	}

	@Override
	public boolean contains(Object object) {
		if (values == null) {
			return false;
		}
		// Found as indexOf finds it, so a plain object that was added is found.
		return indexOf(object) >= 0;
	}

	@Override
	public boolean containsAll(Collection collection) {
		if (values == null) {
			// With no list only an empty collection is contained.
			return collection.isEmpty();
		}
		for (Object object : collection) {
			if (!contains(object)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Object get(int index) {
		// Returns null when there is no list; otherwise the item is converted back to a Java
		// value.
		if (values == null) {
			return null;
		}
		
		IValue value = values.get(index);
		return fromIValue(value);
	}

	@Override
	public int indexOf(Object object) {
		if (values == null) {
			return -1;
		}
		// The object is converted as add converts it and compared with each item as get(int)
		// returns it, so after add(3), indexOf(3) finds the BigDecimal 3 stored. A stored IValue
		// is also found by itself.
		Object wanted = TypeSupport.toJavaValue(ValueFactory.makeValue(object));
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) == object || Objects.equals(wanted, fromIValue(values.get(i)))) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean isEmpty() {
		if (values == null) {
			return true;
		}
		return values.isEmpty();
	}

	@Override
	public Iterator iterator() {
		if (values == null) {
			// The iterators walk the stored IValues, not the converted values get returns, and
			// changes made through them fire no events and touch no manager.
			return Collections.emptyIterator();
		}
		return values.iterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		if (values == null) {
			return -1;
		}
		// Matches as indexOf does but scans from the end, so in [3, 5, 3] lastIndexOf(3) is 2.
		Object wanted = TypeSupport.toJavaValue(ValueFactory.makeValue(object));
		for (int i = values.size() - 1; i >= 0; i--) {
			if (values.get(i) == object || Objects.equals(wanted, fromIValue(values.get(i)))) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public ListIterator listIterator() {
		if (values == null) {
			return Collections.emptyListIterator();
		}
		return values.listIterator();
	}

	@Override
	public ListIterator listIterator(int index) {
		if (values == null) {
			// On an empty list only index 0 is accepted; any other index throws.
			return Collections.emptyList().listIterator(index);
		}
		return values.listIterator(index);
	}

	@Override
	public boolean remove(Object object) {
		if (values == null) {
			return false;
		}
		// The item is found as indexOf finds it, and that stored IValue is removed.
		int atIndex = indexOf(object);
		return atIndex >= 0 && removeValue(values.get(atIndex));
	}

	@Override
	public Object remove(int index) {
		if (values == null) {
			// With no list any index is out of range. The stored IValue is returned, not the
			// converted value get returns.
			throw new IndexOutOfBoundsException();
		}
		IValue item = values.get(index);
		removeValue(item);
		return item;
	}

	@Override
	public boolean removeAll(Collection collection) {
		return false;
	}

	@Override
	public boolean retainAll(Collection collection) {
		return false;
	}

	@Override
	public Object set(int index, Object element) {

		// The index must already exist, even in a freshly created list, or the backing list's set
		// throws. No "values" event is fired; only the manager is told of the update.
		IValue value = toIValue(element);

		if (values == null) {
			values = new ArrayList<IValue>();
		}

		IValue old = values.set(index, value);
		if (old != null) {
			old.removePropertyChangeListener(this);
		}
		// The new item is referenced before the old one is released, so setting an item again in
		// its own slot does not dispose it.
		if (value != null) {
			value.addPropertyChangeListener(this);
			if (valueManager != null) {
				valueManager.referenceValue(value);
			}
		}
		if (old != null && valueManager != null) {
			valueManager.releaseValue(old);
		}

		setUpdated();

		return old;
	}

	// Does nothing when no manager is set.
	private void setUpdated() {
		if (valueManager != null) {
			valueManager.setUpdated(this);
		}
	}

	@Override
	public int size() {
		return values == null ? 0 : values.size();
	}

	@Override
	public List subList(int fromIndex, int toIndex) {
		return null;
	}

	@Override
	public Object[] toArray() {
		if (values == null) {
			return new Object[0];
		}
		return values.toArray();
	}

	@Override
	public Object[] toArray(Object[] array) {
		if (values == null) {
			return new ArrayList<IValue>().toArray(array);
		}
		return values.toArray(array);
	}

	@Override
	public void dispose() {
		// Only acts when a manager is set: each item, null ones included, is released and the list
		// dropped; without a manager the list is kept.
		if (values != null && valueManager != null) {
			for (IValue value : values) {
				if (value != null) {
					value.removePropertyChangeListener(this);
				}
				valueManager.releaseValue(value);
			}
			values = null;
		}
	}

	// Guards refreshValue against re-entry when a child's refresh reaches this list again; reset
	// in a finally block so an exception cannot leave it set.
	private boolean refreshing = false;

	@Override
	public void refreshValue(IValueManager valueManager) {
		if (refreshing || values == null) return;
		refreshing = true;
		try {
			IValue updatedValue;
			IRefreshable refreshable;
			for (int i = 0; i < values.size(); i++) {	
				// The value retrieved here may not be the 
				// same as [values.get(i)] if another 
				// execution context has updated the value.
				updatedValue = getValueManager().getUpdatedValue(values.get(i));

				// Lookup uses this list's own manager while the children are refreshed with the
				// manager passed in.
				if (updatedValue instanceof IRefreshable) {
					refreshable = (IRefreshable)updatedValue;
					refreshable.refreshValue(valueManager);
				}
				// The replacement is written straight into the backing list, without events,
				// listeners or reference changes.
				values.set(i, updatedValue);
			}
		} finally {
			refreshing = false;
		}
	}

	@Override
	public String toString() {
		StringBuilder valuesBuilder = new StringBuilder("[");

		if (values != null) {
			for (IValue value : values) {
				// A comma goes before every entry but the first; child ids 255 and 16 give
				// [ff,10].
				if (valuesBuilder.length() > 1) {
					valuesBuilder.append(',');
				}
				valuesBuilder.append(value.getValueId() == null ? "null" : Long.toHexString(value.getValueId().longValue()));
			}
		}
		valuesBuilder.append(']');

		StringBuilder rv = new StringBuilder();
		rv.append("ValueListValueImpl [ valueCount: ");
		rv.append(values == null ? "null" : Integer.toString(values.size()));	
		rv.append(", valueId=");
		rv.append(getValueId() == null ? "null" : Long.toHexString(getValueId().longValue()));
		rv.append(", createdUpdateSeq=");
		rv.append(getCreatedUpdateSeq());
		rv.append(", updatedUpdateSeq=");
		rv.append(getUpdatedUpdateSeq());
		rv.append(", valueIds: ");
		rv.append(valuesBuilder);
		rv.append("]");
		return rv.toString();
	}

	@Override
	public void storeChildValues(IValueManager vm) {
		// Stores only the direct children; nested values are not visited here.
		if (values != null) {
			for (IValue v : values) {
				vm.storeValue(v);
			}
		}
	}

	@Override
	public int getEffectiveUpdateSeq() {
		// The result is the largest effective sequence of this list and its children, taken
		// recursively: own 4 with children 2 and 7 gives 7.
		int result = super.getEffectiveUpdateSeq();
		if (values != null) {
			for (IValue v : values) {
				int valueUpdateSeq = v.getEffectiveUpdateSeq();
				if (valueUpdateSeq > result) {
					result = valueUpdateSeq;
				}
			}
		}
		return result;
	}

	@Override
	public boolean isNull() {
		// Only a missing list counts as null; an empty list does not.
		if (values == null) {
			return true;
		}
		return false;
	}

	@Override
	public Object findValue(IValuePath valuePath) {
		IValuePathElement firstElement = valuePath.getElement(0);
		// A missing or negative first index means the path ends at this list; an index at or past
		// size gives null. Path [1, 0] takes item 1, then asks it for its item 0.
		if (firstElement == null || firstElement.getElementIndex() < 0) return this;
		if (firstElement.getElementIndex() >= size()) return null;
		IValue item = getValue(firstElement.getElementIndex());
		if (item == null) return null;

		return item.findValue(valuePath.getSubPath(1));
	}

	@Override
	public void accept(IValueVisitor visitor, IValuePath valuePath) {
		// A visitor returning false skips the children; each child gets the path with its position
		// as the last index, or null when no path was given.
		if (!visitor.visit(this, valuePath)) return;

		if (values != null) {
			int i = 0;
			IValuePath itemPath;
			for (IValue value : values) {
				itemPath = null;
				if (valuePath != null) {
					itemPath = valuePath.setLastIndex(i++);
				}
				value.accept(visitor, itemPath);
			}
		}
	}
}
