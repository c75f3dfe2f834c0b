/*
 * Holds an ordered list of child values and also acts as a java.util.List, converting plain
 * objects on the way in (toIValue) and on the way out (fromIValue). When a value manager is
 * attached, it gets a reference for each child added and a release for each child dropped, and
 * setUpdated tells it after add, remove and set. Before a read, getValues and getValue replace
 * each child with the manager's updated version. The list listens to its children and fires their
 * named-list changes again as "values" changes. A null list means isNull, and most methods treat
 * it as empty.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IHasChildValues;
import com.elridor.core.model.base.api.IHasValueManager;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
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

@XmlRootElement(name = "value")
@XmlAccessorType(XmlAccessType.NONE)
public class ValueListValueImpl extends AbstractValue implements IValueListValue, PropertyChangeListener, IHasValueManager, IHasChildValues, IRefreshable {
	public static final String PORTABLE_TAG = "valueList";

	/**
	 * May be null. It is created on demand by add and set, and it goes back to null on clear and
	 * dispose.
	 */
	private List<IValue> values;
	
	private IValueManager valueManager = null;
	/**
	 * Guards refreshValue against re-entry, for example when refreshing a child leads back into
	 * this list.
	 */
	private boolean refreshing = false;
	
	public ValueListValueImpl() {
		this(null, -1, -1, ValueMutability.Immutable);
	}

	public ValueListValueImpl(List<IValue> values) {
		this(values, -1, -1, ValueMutability.Immutable);
	}

	/**
	 * The list is stored without copying, so a caller that keeps it shares it.
	 */
	public ValueListValueImpl(List<IValue> values, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability) {
		this.values = values;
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
		// Each child that can hold a manager gets the new one, and each child is referenced with
		// it; passing null only clears the managers.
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
		if (valueManager != null) {
			refreshValue(valueManager);
		}
		// Returns the internal list itself, so changes made through it reach neither the listeners
		// nor the manager.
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
		// Old children lose this listener and are released before the swap, so they stop reporting
		// into this list.
		if (this.values != null) {
			for (IValue value : this.values) {
				value.removePropertyChangeListener(this);

				if (valueManager != null) {
					valueManager.releaseValue(value);
				}
			}
		}

		Object oldValues = this.values;
		this.values = values;
		
		// The event fires before the new children get listeners and references; setValues does not
		// call setUpdated.
		firePropertyChange("values", oldValues, this.values);
		
		this.values = values;

		if (this.values != null) {
			for (IValue value : this.values) {
				value.addPropertyChangeListener(this);

				if (valueManager != null) {
					valueManager.referenceValue(value);
				}
			}
		}
}

	@Override
	public void addValue(IValue value) {
		assert(value != null);

		if (values == null) {
			values = new ArrayList<IValue>();
		}
			
		values.add(value);

		if (valueManager != null) {
			valueManager.referenceValue(value);
		}

		// The new last index, e.g. 3 after adding to a list of three items.
		int atIndex = values.size() - 1;
		firePropertyChange("values", atIndex, null, values);

		value.addPropertyChangeListener(this);
		// Each add is reported to the manager as an update of this list, as set is.
		setUpdated();
	}

	@Override
	public void addValue(int index, IValue value) {
		assert(value != null);

		if (values == null) {
			values = new ArrayList<IValue>();
		}
			
		// An index outside 0..size throws here, before the manager or listeners are touched.
		values.add(index, value);

		if (valueManager != null) {
			valueManager.referenceValue(value);
		}

		firePropertyChange("values", index, null, values);

		value.addPropertyChangeListener(this);
		setUpdated();
	}

	@Override
	public boolean removeValue(IValue value) {
		assert(value != null);
		
		if (values == null) {
			return false;
		}
		
		// The position is taken before removal so the event can report where the item was; both
		// indexOf and remove use equals and act on the first match.
		int atIndex = values.indexOf(value);
		if (atIndex < 0) {
			return false;
		}
		
		boolean removed = values.remove(value);
		if (removed && valueManager != null) {
			valueManager.releaseValue(value);
		}

		firePropertyChange("values", atIndex, null, values);

		value.removePropertyChangeListener(this);
		setUpdated();

		return removed;
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		super.fromPortable(serializer);
		
		// Goes through setValues so the loaded children get listeners and manager references.
		setValues((List)serializer.getList(20, "values", IPortable.FieldPlacement.AsContent, null));
		
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);
		
		// Uses the same id 20 and name that fromPortable reads.
		serializer.put(values, 20, "values", IPortable.FieldPlacement.AsContent, null);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only children that are named-value lists are passed on, with their position; changes
		// from other children stop here.
		if (evt.getSource() instanceof INamedValueListValue) {
			firePropertyChange("values", values.indexOf(evt.getSource()), null, evt.getSource());
		}
	}

	@Override
	public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure, InterruptedException {

		if (values == null || values.isEmpty()) {
			// An empty or null list resolves to itself.
			return this;
		}

		List<IValue> resolvedValues = new ArrayList<>();
		
		for (IValue value : values) {
			IValue resolvedValue = context.resolveValue(value);
			
			resolvedValues.add(resolvedValue);
		}


		// The resolved children go into a new list with the same sequences and mutability and no
		// manager; this list is unchanged.
		return new ValueListValueImpl(resolvedValues, getCreatedUpdateSeq(), getUpdatedUpdateSeq(), getValueMutability());
	}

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

	private IValue toIValue(Object object) {
		// An attached manager does the conversion; otherwise the factory defaults apply (sequences
		// -1, Immutable).
		if (valueManager != null) {
			return valueManager.makeValue(object);
		} else {
			return ValueFactory.makeValue(object);
		}
	}
	
	private Object fromIValue(IValue value) {
		if (valueManager != null) {
			// The reverse of toIValue, using the same manager-or-default choice.
			return valueManager.getObject(value);
		} else {
			return TypeSupport.toJavaValue(value);
		}
	}
	

	@Override
	public boolean addAll(Collection elements) {
		if (elements == null) {
			return false;
		}
		
		for (Object o : elements) {
			add(o);
		}
		return true;
	}

	@Override
	public boolean addAll(int index, Collection elements) {
		if (elements == null) {
			return false;
		}
		
		for (Object o : elements) {
			// The rising index keeps the order: inserting [a, b] at 1 into [x, y] gives [x, a, b,
			// y].
			add(index++, o);
		}
		return true;
	}

	@Override
	public void clear() {
		if (values == null) {
			return;
		}

		// Goes through setValues so the children are released and a change fires; values ends
		// null, not empty.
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
			// With no values, only an empty collection is fully contained.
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
		if (values == null) {
			return null;
		}
		
		IValue value = values.get(index);
		
		// Returns the converted Java object, not the stored IValue.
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
			return Collections.emptyIterator();
		}
		return values.iterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		if (values == null) {
			return -1;
		}
		// Matches as indexOf does but scans from the end: in [1, 2, 1], lastIndexOf(1) is 2.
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
			// An empty list accepts only index 0; any other index throws.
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
		// removeValue runs only when a match exists, so a miss leaves the list and the manager
		// untouched.
		return atIndex >= 0 && removeValue(values.get(atIndex));
	}

	@Override
	public Object remove(int index) {
		if (values == null) {
			// With no values, every index is out of range, 0 included.
			throw new IndexOutOfBoundsException();
		}
		
		// Goes through removeValue so the item is released and the manager told, as remove(Object)
		// does. The stored IValue is returned.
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
		// The element is converted first; on a newly created empty list, set then throws for every
		// index.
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
		
		// Unlike add and remove, set fires no property change; only the manager is told.
		setUpdated();
		
		return old;
	}

	private void setUpdated() {
		// Without a manager, no one is told of the update.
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
			// Follows the toArray contract for an empty list, so the given array comes back with
			// element 0 set to null if it has room.
			return new ArrayList<IValue>().toArray(array);
		}
		
		return values.toArray(array);
	}

	@Override
	public void dispose() {
		if (values == null) {
			return;
		}
		
		// Without a manager, dispose leaves the children and their listeners as they are.
		if (valueManager == null) {
			return;
		}
		
		for (IValue value : values) {
			value.removePropertyChangeListener(this);
			valueManager.releaseValue(value);
		}

		// Afterwards the list reads as null through isNull.
		values = null;
	}

	@Override
	public void refreshValue(IValueManager valueManager) {
		if (refreshing || values == null) {
			return;
		}
		refreshing = true;
		
		try {
			for (int i = 0; i < values.size(); ++i) {
				// Each slot is replaced by the manager's current version, and refreshable items
				// are refreshed first so nested lists catch up; listeners and references are not
				// moved.
				IValue updatedValue = getValueManager().getUpdatedValue(values.get(i));
				if (updatedValue instanceof IRefreshable) {
					IRefreshable refreshable = (IRefreshable)updatedValue;
					refreshable.refreshValue(valueManager);
				}
				values.set(i, updatedValue);
			}
		} finally {
			// The flag is cleared even if a lookup throws, so later refreshes still run.
			refreshing = false;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder valuesBuilder = new StringBuilder("[");
		if (values != null) {
			for (IValue value : values) {
				// A length above 1 means an id follows the "[", so a comma is needed.
				if (valuesBuilder.length() > 1) {
					valuesBuilder.append(',');
				}
				// Ids are written in hex, so 255 shows as ff; unset ids show as null.
				valuesBuilder.append((value.getValueId() == null ? "null" : Long.toHexString(value.getValueId())));
			}
		}
		valuesBuilder.append(']');
			
		return new StringBuilder()
			.append("ValueListValueImpl [ valueCount: ")
			.append((values == null ? "null" : Integer.toString(values.size())))
			.append(", valueId=")
			.append((getValueId() == null ? "null" : Long.toHexString(getValueId())))
			.append(", createdUpdateSeq=")
			.append(getCreatedUpdateSeq())
			.append(", updatedUpdateSeq=")
			.append(getUpdatedUpdateSeq())
			.append(", valueIds: ")
			.append(valuesBuilder)
			.append("]")
			.toString();
	}

	@Override
	public void storeChildValues(IValueManager vm) {
		if (values == null) {
			return;
		}

		for (IValue value : values) {
			// Each direct child is handed to the manager to store.
			vm.storeValue(value);
		}
	}

	@Override
	public int getEffectiveUpdateSeq() {
		// The result is the highest of this list's own sequence and every child's effective one,
		// recursively: own 5 and children 3 and 9 give 9.
		int result = super.getEffectiveUpdateSeq();

		if (values == null) {
			return result;
		}
		
		for (IValue value : values) {
			int valueUpdateSeq = value.getEffectiveUpdateSeq();
			
			if (valueUpdateSeq > result) {
				result = valueUpdateSeq;
			}
		}
		
		return result;
	}

	@Override
	public boolean isNull() {
		if (values == null) {
			return true;
		}
		
		// An empty but non-null list is not null.
		return false;
	}

	@Override
	public Object findValue(IValuePath valuePath) {
		
		IValuePathElement firstElement = valuePath.getElement(0);
		// A missing first element or a negative index addresses the list itself.
		if (firstElement == null || firstElement.getElementIndex() < 0) {
			return this;
		}
		
		// An out-of-range index gives null rather than an exception.
		if (firstElement.getElementIndex() >= size()) {
			return null;
		}

		IValue item = getValue(firstElement.getElementIndex());
		if (item == null) {
			return null;
		}
		
		// The child resolves the rest of the path.
		return item.findValue(valuePath.getSubPath(1));
	}

	@Override
	public void accept(IValueVisitor visitor, IValuePath valuePath) {
		// A visitor that returns false skips the children.
		if (!visitor.visit(this, valuePath)) {
			return;
		}
		
		if (values == null) {
			return;
		}
		
		int i = 0;
		for (IValue value : values) {
			IValuePath itemPath = null;
			if (valuePath != null) {
				// Each child's path reuses the list's path with the last index replaced by the
				// child's position.
				itemPath = valuePath.adjustLastIndex(i++);
			}
			
			value.accept(visitor, itemPath);
		}
	}
}
