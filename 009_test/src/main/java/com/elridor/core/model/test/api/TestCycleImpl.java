/*
 * Implements a test cycle as a configuration variable with a name and a folder name. Each setter
 * fires a property change with the old and new values. The portable methods read and write both
 * fields as attributes after the base class fields.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.test.java.ConfigurationVariableBase;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeListener;

public class TestCycleImpl extends ConfigurationVariableBase implements ITestCycle, PropertyChangeListener {
	private String name;
	private String folderName;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String value) {
		String oldValue = name;
		name = value;
		firePropertyChange("name", oldValue, value);
	}

	@Override
	public String getFolderName() {
		return folderName;
	}

	@Override
	public void setFolderName(String value) {
		String oldValue = folderName;
		folderName = value;
		firePropertyChange("folderName", oldValue, value);
	}
	
	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		super.fromPortable(serializer);
		// Values are read through the setters, so loading fires property change events; keys 10
		// and 31 must match those used in toPortable.
		setName(serializer.getString(10, "name", IPortable.FieldPlacement.AsAttribute, null));
		setFolderName(serializer.getString(31, "folderName", IPortable.FieldPlacement.AsAttribute, null));
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);
		// Field numbers and names here mirror fromPortable, so changing one side alone breaks the
		// round trip.
		serializer.put(name, 10, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(folderName, 31, "folderName", IPortable.FieldPlacement.AsAttribute, null);
	}
}
