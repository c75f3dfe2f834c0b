/*
 * Models a table in a UI mapping: a control-grouping flag that defaults to true, a lazily created
 * list of local variable declarations, and conversion of the table into a page-object Field.
 * getPowField builds one Field of type Table from the mapping's name, label, binding and resolved
 * XPath. It picks a desktop locator from that XPath, or from UiMappingSupport when there is none,
 * copies the properties, then lets addChildPowFields attach the children to that Field. Of this
 * class's own state, only controlGrouping is serialized here; the local variables are not written
 * by this class.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.FindByType;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.ui.api.IUiComponentMapping;
import com.elridor.core.model.ui.api.IUiConnectionHandler;
import com.elridor.core.model.ui.api.IUiTableMapping;
import com.elridor.core.model.ui.api.IUiVariableDeclaration;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.eclipse.chrome.ide.model.Field;
import com.elridor.eclipse.chrome.ide.model.PlatformElementLocator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UiTableMappingImpl extends AbstractUiComponentMapping implements IUiTableMapping {

	/**
	 * Defaults to true both for a new instance and when the serialized attribute is missing, so an
	 * omitted value means grouping is on.
	 */
	private boolean controlGrouping = true;
	/**
	 * Stays null until the first add or set, so readers of getDeclaredLocalVariables must expect
	 * null rather than an empty list.
	 */
	private List<IUiVariableDeclaration> declaredLocalVariables;
	
	/* (non-Javadoc)
	 * @see com.elridor.core.model.ui.api.IUiTableMapping#isControlGrouping()
	 */
	@Override
	public boolean isControlGrouping() {
		return controlGrouping;
	}

	/* (non-Javadoc)
	 * @see com.elridor.core.model.ui.api.IUiTableMapping#setControlGrouping(boolean)
	 */
	@Override
	public void setControlGrouping(boolean controlGrouping) {
		this.controlGrouping = controlGrouping;
	}

	@Override
	public List<IUiVariableDeclaration> getDeclaredLocalVariables() {
		return declaredLocalVariables;
	}

	@Override
	public void setDeclaredLocalVariables(List<IUiVariableDeclaration> vars) {
		this.declaredLocalVariables = vars;
	}

	@Override
	public void addDeclaredLocalVariable(IUiVariableDeclaration var) {
		// Creates the list on first use, so a fresh mapping needs no setup before adding.
		if (this.declaredLocalVariables == null) {
			this.declaredLocalVariables = new ArrayList<IUiVariableDeclaration>();
		}
		this.declaredLocalVariables.add(var);
	}
	
	@Override
	public void removeDeclaredLocalVariable(IUiVariableDeclaration var) {
		// With no list there is nothing to remove, and the list is not created here.
		if (this.declaredLocalVariables == null) {
			return;
		}
		// List.remove compares by equals and drops only the first matching declaration.
		this.declaredLocalVariables.remove(var);
	}
	
    @Override
    public String getGeneratedLabelSuffix() {
        // The leading space means that appending the suffix to a label such as Orders gives Orders
        // table.
        return " table";
    }

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		super.fromPortable(serializer);
		// The true default keeps an absent attribute consistent with the field initializer.
		this.controlGrouping = serializer.getBoolean(31, "controlGrouping", IPortable.FieldPlacement.AsAttribute, true);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);
		serializer.put(this.controlGrouping, 31, "controlGrouping", IPortable.FieldPlacement.AsAttribute, true);
	}

    @Override
    public List<Field> getPowField(
        Object testProject,
        IRuntimeConfiguration runtimeConfiguration,
        IConnectionDetails connectionDetails,
        IRuntimeConnection runtimeConnection,
        IUiConnectionHandler uiConnectionHandler,
        List<IUiComponentMapping> parentBlocks,
        Class<?> pageObjectClass
    ) {
        // The field id is the mapping's path built by UiMappingSupport with no parent given. The
        // XPath is resolved from the runtime configuration, connection and handler.
        String fieldId = UiMappingSupport.getPath(this, null, getName());
        String xpath = this.getXpath(
            runtimeConfiguration, 
            runtimeConnection,
            connectionDetails,
            uiConnectionHandler);
        // The XPath is passed to the constructor, and the desktop locator is adjusted below.
        Field powField = new Field(
            fieldId,
            Field.FieldType.Table,
            this.getName(),
            this.getLabel(),
            this.getBinding(),
            null, xpath);
        powField.setSupportedAttributes(getSupportedAttributes());
        powField.setSupportedInteractions(getSupportedInteractions());
        
		// Only the desktop locator is configured here; other platforms are left as the Field
		// created them.
		PlatformElementLocator platformElementLocator =
				powField.getPlatformElementLocatorForDevice(DevicePlatform.DESKTOP.name());
		
        // With a non-empty XPath and a desktop locator, the find-by type is taken from
        // getLocatorType or falls back to XPath. For example, a null locator type and an xpath of
        // //table give type XPath with locator //table. Otherwise UiMappingSupport sets the
        // locator from the page-object class and the mapping's name.
        if (!StringUtils.isEmpty(xpath) && platformElementLocator != null) {
            platformElementLocator.getElementLocator().setFindByType(
            		getLocatorType() == null ? FindByType.XPath.name() : getLocatorType().name());
            platformElementLocator.getElementLocator().setFindByLocator(xpath);
        } else {
            UiMappingSupport.setPowFieldLocator(powField, pageObjectClass, getName(), DevicePlatform.DESKTOP.name());
            
        }
        // Properties are copied only when there are some, so an empty or null map leaves the Field
        // untouched.
        if (!CollectionSupport.isNullOrEmpty(this.getProperties())) {
            powField.setPropertiesFromMap(this.getProperties());
        }
        List<Field> result = new ArrayList<Field>();
        result.add(powField);
        // Children are attached to powField itself and the list is not passed on, so the returned
        // list holds exactly one element.
        addChildPowFields(testProject,
            runtimeConfiguration,
            connectionDetails,
            runtimeConnection,
            uiConnectionHandler,
            parentBlocks,
            powField);
        return result;
    }
}
