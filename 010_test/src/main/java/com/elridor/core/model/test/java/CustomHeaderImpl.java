/*
 * A single key and value pair for a custom header, saved as two attributes under fields 1 and 2,
 * whose setters announce each change to listeners.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.ICustomHeader;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class CustomHeaderImpl extends PropertyChangeBase implements ICustomHeader {
	private String key;
	private String value;
	/**
	 * Read CustomHeader from portable format
	 *
	 * @param serializer Value serializer
	 *
	 */
	public Object fromPortable(final IPortableSerializer serializer) {
		// Values are set directly while loading, so no change events fire.
		this.key = serializer.getString(1, "key", IPortable.FieldPlacement.AsAttribute, null);
		this.value = serializer.getString(2, "value", IPortable.FieldPlacement.AsAttribute, null);
		return this;
	}
	/**
	 * Save CustomHeader to portable format
	 * @param serializer Value serializer
	 */
	public void toPortable(final IPortableSerializer serializer) {
		// Field numbers and names must stay in step with fromPortable.
		serializer.put(this.key, 1, "key", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.value, 2, "value", IPortable.FieldPlacement.AsAttribute, null);
	}
	
	@Override
	public String getKey() {
		return this.key;
	}
	@Override
	public void setKey(final String key) {
		// The old key is kept so the event carries both old and new values.
		final String oldName = this.key;
		this.key = key;
		firePropertyChange("key", oldName, key);
	}
	@Override
	public String getValue() {
		return this.value;
	}
	@Override
	public void setValue(final String value) {
		final String oldValue = this.value;
		this.value = value;
		firePropertyChange("value", oldValue, value);
	}
}
