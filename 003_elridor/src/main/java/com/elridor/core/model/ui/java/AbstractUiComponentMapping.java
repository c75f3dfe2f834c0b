/*
 * Base model for one node in a tree of UI component mappings. Each node holds locator, label,
 * binding, layout, wait and URL settings, per-facet locators, free-form string properties, and
 * lists of supported attribute and interaction names. Adding children sets their parent to this
 * node, so upward walks (getXpath's search for a target URL) and downward walks (accept, the
 * counting methods, the Field builders) cover the same tree. fromPortable and toPortable read and
 * write the same numbered fields in the same order; 'selected' is never persisted. Subclasses that
 * build Field lists use getChildPowFields, which keeps the shared parentBlocks stack balanced
 * around the child calls.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.FindByType;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IUiInteractionValue;
import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiTargetValue;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.ui.api.IUiComponentMapping;
import com.elridor.core.model.ui.api.IUiComponentMappingVisitor;
import com.elridor.core.model.ui.api.IUiConnectionHandler;
import com.elridor.core.model.ui.api.LocatorResolution;
import com.elridor.core.model.ui.api.UiFacet;
import com.elridor.core.serialization.api.IPortable.FieldPlacement;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.StringSupport;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Concrete subclasses can supply a public static PORTABLE_TAG to name themselves in portable form,
 * and can override supportsChildComponentMappings to turn off child handling.
 */
public abstract class AbstractUiComponentMapping extends PropertyChangeBase implements IUiComponentMapping {

	private String name;
	private String nameAlias;
	private String label;
	private String alternateLabel;
	private String locator;
	private FindByType locatorType;
	private String locatorExtension;
	private String type;
	private String binding;
	private String alternateBinding;
	private String condition;
	private String modes;
	private String beforeWait;
	private String afterWait;
	private IUiComponentMapping parent;
	private boolean selected;
	private String sourceLocator;
	private String layout;
	private String layoutData;
	private String uiTargetUrl;
	private String uiLocatorUrl;

	/**
	 * Free-form string properties; null until setProperty creates the map or fromPortable loads
	 * one.
	 */
	private Map<String, String> properties;
	/**
	 * Locators keyed by UiFacet name, created lazily by setFacetLocator; the base locator is
	 * stored separately in 'locator'.
	 */
	private Map<String, String> facetLocators;
	/**
	 * Names are kept unique by addSupportedAttribute, but a list passed to the setter or read by
	 * fromPortable is stored as given.
	 */
	List<String> supportedAttributes;
	List<String> supportedInteractions;

	/**
	 * Null and empty both mean "no children" to every method here; the list object is shared with
	 * callers, not copied.
	 */
	private List<IUiComponentMapping> childComponentMappings;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getNameAlias() {
		return nameAlias;
	}

	@Override
	public void setNameAlias(String nameAlias) {
		this.nameAlias = nameAlias;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String getAlternateLabel() {
		return alternateLabel;
	}

	@Override
	public void setAlternateLabel(String alternateLabel) {
		this.alternateLabel = alternateLabel;
	}

	@Override
	public FindByType getLocatorType() {
		return locatorType;
	}

	@Override
	public void setLocatorType(FindByType locatorType) {
		this.locatorType = locatorType;
	}

	@Override
	public String getLocator() {
		return locator;
	}

	@Override
	public void setLocator(String locator) {
		this.locator = locator;
	}

	@Override
	public String getLocatorExtension() {
		return locatorExtension;
	}

	@Override
	public void setLocatorExtension(String locatorExtension) {
		this.locatorExtension = locatorExtension;
	}

	@Override
	public String getBinding() {
		return binding;
	}

	@Override
	public void setBinding(String binding) {
		this.binding = binding;
	}

	@Override
	public String getAlternateBinding() {
		return this.alternateBinding;
	}

	@Override
	public void setAlternateBinding(String binding) {
		this.alternateBinding = binding;
	}

	@Override
	public String getBeforeWait() {
		return beforeWait;
	}

	@Override
	public void setBeforeWait(String beforeWait) {
		this.beforeWait = beforeWait;
	}

	@Override
	public String getAfterWait() {
		return afterWait;
	}

	@Override
	public void setAfterWait(String afterWait) {
		this.afterWait = afterWait;
	}

	@Override
	public String getModes() {
		return modes;
	}

	@Override
	public void setModes(String modes) {
		this.modes = modes;
	}

	/**
	 * The check is a substring search over the whole modes string, for example modes "edit,view"
	 * with mode "view" gives indexOf 5 and returns true, while mode "run" gives -1 and returns
	 * false.
	 */
	@Override
	public boolean matchesMode(String mode) {
		// if no mode, then return true - nothing to exclude
		// if no modes, then return true - no restrictions
		// if modes do not contain this mode, then return false
		if (mode != null && modes != null) {
			if (modes.indexOf(mode) < 0) {
				return false;
			}
		}
		return true;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	@Override
	public IUiComponentMapping getParent() {
		return parent;
	}

	@Override
	public void setParent(IUiComponentMapping parent) {
		this.parent = parent;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String getLayout() {
		return this.layout;
	}

	@Override
	public void setLayout(String layout) {
		this.layout = layout;
	}

	@Override
	public String getLayoutData() {
		return this.layoutData;
	}

	@Override
	public void setLayoutData(String layoutData) {
		this.layoutData = layoutData;
	}

	@Override
	public String getUiTargetUrl() {
		return uiTargetUrl;
	}

	@Override
	public void setUiTargetUrl(String uiTargetUrl) {
		this.uiTargetUrl = uiTargetUrl;
	}

	@Override
	public String getUiLocatorUrl() {
		return uiLocatorUrl;
	}

	@Override
	public void setUiLocatorUrl(String uiLocatorUrl) {
		this.uiLocatorUrl = uiLocatorUrl;
	}

	@Override
	public void setFacetLocator(UiFacet facet, String locator) {
		if (facet == null) {
			this.setLocator(locator);
			return;
		}
		if (facetLocators == null) {
			facetLocators = new HashMap<String, String>();
		}
		facetLocators.put(facet.getName(), locator);
	}

	@Override
	public String getFacetLocator(UiFacet facet) {
		if (facet == null) {
			return this.getLocator();
		}
		if (facetLocators == null) {
			return null;
		}
		return facetLocators.get(facet.getName());
	}

	@Override
	public List<IUiComponentMapping> getChildComponentMappings() {
		return childComponentMappings;
	}

	@Override
	public IUiComponentMapping getChildComponentMapping(String withName) {
		if (childComponentMappings == null) {
			return null;
		}
		for (IUiComponentMapping componentMapping : childComponentMappings) {
			if (StringSupport.equals(componentMapping.getName(), withName)) {
				return componentMapping;
			}
		}
		return null;
	}

	@Override
	public void setChildComponentMappings(List<IUiComponentMapping> components) {
		childComponentMappings = components;
		if (childComponentMappings != null) {
			for (IUiComponentMapping componentMapping : childComponentMappings) {
				componentMapping.setParent(this);
			}
		}
	}

	@Override
	public void addChildComponentMapping(IUiComponentMapping component) {
		if (childComponentMappings == null) {
			childComponentMappings = new ArrayList<IUiComponentMapping>();
		}
		childComponentMappings.add(component);
		component.setParent(this);
	}

	@Override
	public void removeChildComponentMapping(IUiComponentMapping component) {
		if (childComponentMappings == null) {
			return;
		}
		// The parent link is cleared before removal, whether or not the component is actually in
		// the list.
		component.setParent(null);
		childComponentMappings.remove(component);
	}

	@Override
	public boolean hasChildComponentMappings() {
		if (childComponentMappings == null || childComponentMappings.isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean supportsChildComponentMappings() {
		// Returning false here makes both fromPortable and toPortable skip field 20, so children
		// are neither read nor written.
		return true;
	}

	@Override
	public String getSourceLocator() {
		return sourceLocator;
	}

	@Override
	public void setSourceLocator(String locator) {
		this.sourceLocator = locator;
	}

	@Override
	public String getGeneratedLabelSuffix() {
		return "";
	}

	/**
	 * Class.getField finds only public fields, inherited ones included; field.get(null) reads the
	 * static value, and any failure, such as no such field, falls back to the simple class name.
	 */
	@Override
	public String getPortableTag() {
		try {
			Field field = this.getClass().getField("PORTABLE_TAG");
			return (String) field.get(null);
		} catch (Exception e) {
			return this.getClass().getSimpleName();
		}
	}

	@Override
	public int countPreceedingSiblingsWithSameType(IUiComponentMapping componentMapping) {
		int count = 0;
		if (childComponentMappings != null) {
			for (IUiComponentMapping child : childComponentMappings) {
				if (child == componentMapping) {
					return count;
				}
				if (child.getClass().equals(componentMapping.getClass())) {
					count++;
				}
			}
		}
		return count;
	}

	@Override
	public int countChildrenWithClass(Class<?> childClass, int recurseToDepth) {
		if (childComponentMappings == null) {
			return 0;
		}
		int count = 0;
		for (IUiComponentMapping child : childComponentMappings) {
			if (childClass.isAssignableFrom(child.getClass())) {
				count++;
			}
			if (recurseToDepth > 1) {
				count += child.countChildrenWithClass(childClass, recurseToDepth-1);
			}
		}
		return count;
	}

	@Override
	public boolean isExcludeFromComponentPath() {
		return false;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public void setType(com.elridor.core.model.ui.api.IUiControlMapping.UiControlType type) {
		this.type = (type == null ? null : type.name());
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// IMPORTANT NOTE that the original order of field definitions is maintained but that additional fields MUST NOT be added unless their id is greater than the highest previous id.
		name = serializer.getString(1, "name", FieldPlacement.AsAttribute, null);
		label = serializer.getString(2, "label", FieldPlacement.AsAttribute, null);
		locator = serializer.getString(3, "locator", FieldPlacement.AsAttribute, null);
		binding = serializer.getString(4, "binding", FieldPlacement.AsAttribute, null);
		modes = serializer.getString(5, "modes", FieldPlacement.AsAttribute, null);
		beforeWait = serializer.getString(6, "beforeWait", FieldPlacement.AsAttribute, null);
		afterWait = serializer.getString(7, "afterWait", FieldPlacement.AsAttribute, null);
		condition = serializer.getString(8, "condition", FieldPlacement.AsAttribute, null);
		sourceLocator = serializer.getString(9, "source", FieldPlacement.AsAttribute, null);
		layout = serializer.getString(10, "layout", FieldPlacement.AsAttribute, null);
		layoutData = serializer.getString(11, "layoutData", FieldPlacement.AsAttribute, null);
		type = serializer.getString(12, "type", FieldPlacement.AsAttribute, null);
		locatorExtension = serializer.getString(13, "locatorExtension", FieldPlacement.AsAttribute, null);
		nameAlias = serializer.getString(14, "nameAlias", FieldPlacement.AsAttribute, null);
		uiTargetUrl = serializer.getString(15, "uiTargetUrl", FieldPlacement.AsAttribute, null);
		uiLocatorUrl = serializer.getString(16, "uiLocatorUrl", FieldPlacement.AsAttribute, null);
		alternateLabel = serializer.getString(17, "alternateLabel", FieldPlacement.AsAttribute, null);
		// locatorType is only assigned when a value is present, so an absent value leaves the
		// current one in place; FindByType.valueOf throws IllegalArgumentException for a name that
		// is not a constant.
		String locatorTypeString = serializer.getString(18, "locatorType", FieldPlacement.AsAttribute, null);
		if (locatorTypeString != null) {
			locatorType = FindByType.valueOf(locatorTypeString);
		}

		properties = serializer.getMap(19, "properties", FieldPlacement.AsElement, null);

		// Children
		if (supportsChildComponentMappings()) {
			// Going through the setter, not a plain assignment, restores each loaded child's
			// parent link to this node.
			setChildComponentMappings(serializer.getList(20, "childComponentMappings", FieldPlacement.AsContent, null));
		}

		facetLocators = serializer.getMap(21, "facetLocators", FieldPlacement.AsElement, null);
		supportedAttributes = serializer.getList(22, "supportedAttributes", FieldPlacement.AsElement, null);
		supportedInteractions = serializer.getList(23, "supportedInteractions", FieldPlacement.AsElement, null);

		alternateBinding = serializer.getString(24, "alternateBinding", FieldPlacement.AsAttribute, null);
		// NOTE that 'selected' is excluded.
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		// IMPORTANT NOTE that the original order of field definitions is maintained but that additional fields MUST NOT be added unless their id is greater than the highest previous id.
		serializer.put(name, 1, "name", FieldPlacement.AsAttribute, null);
		serializer.put(label, 2, "label", FieldPlacement.AsAttribute, null);
		serializer.put(locator, 3, "locator", FieldPlacement.AsAttribute, null);
		serializer.put(binding, 4, "binding", FieldPlacement.AsAttribute, null);
		serializer.put(modes, 5, "modes", FieldPlacement.AsAttribute, null);
		serializer.put(beforeWait, 6, "beforeWait", FieldPlacement.AsAttribute, null);
		serializer.put(afterWait, 7, "afterWait", FieldPlacement.AsAttribute, null);
		serializer.put(condition, 8, "condition", FieldPlacement.AsAttribute, null);
		serializer.put(sourceLocator, 9, "source", FieldPlacement.AsAttribute, null);
		serializer.put(layout, 10, "layout", FieldPlacement.AsAttribute, null);
		serializer.put(layoutData, 11, "layoutData", FieldPlacement.AsAttribute, null);
		serializer.put(type, 12, "type", FieldPlacement.AsAttribute, null);
		serializer.put(locatorExtension, 13, "locatorExtension", FieldPlacement.AsAttribute, null);
		serializer.put(nameAlias, 14, "nameAlias", FieldPlacement.AsAttribute, null);
		serializer.put(uiTargetUrl, 15, "uiTargetUrl", FieldPlacement.AsAttribute, null);
		serializer.put(uiLocatorUrl, 16, "uiLocatorUrl", FieldPlacement.AsAttribute, null);
		serializer.put(alternateLabel, 17, "alternateLabel", FieldPlacement.AsAttribute, null);
		// The enum is written by name so that FindByType.valueOf in fromPortable can read it back.
		serializer.put(locatorType == null ? null : locatorType.name(), 18, "locatorType", FieldPlacement.AsAttribute, null);

		serializer.put(properties, 19, "properties", FieldPlacement.AsElement, null);

		// Children
		if (supportsChildComponentMappings()) {
			serializer.put(childComponentMappings, 20, "childComponentMappings", FieldPlacement.AsContent, null);
		}

		serializer.put(facetLocators, 21, "facetLocators", FieldPlacement.AsElement, null);
		serializer.put(supportedAttributes, 22, "supportedAttributes", FieldPlacement.AsElement, null);
		serializer.put(supportedInteractions, 23, "supportedInteractions", FieldPlacement.AsElement, null);

		serializer.put(alternateBinding, 24, "alternateBinding", FieldPlacement.AsAttribute, null);
		// NOTE that 'selected' is excluded.
	}

	@Override
	public List<com.elridor.eclipse.chrome.ide.model.Field> getPowField(Object testProject, IRuntimeConfiguration runtimeConfiguration, IConnectionDetails connectionDetails, IRuntimeConnection runtimeConnection, IUiConnectionHandler uiConnectionHandler, List<IUiComponentMapping> parentBlocks, Class<?> pageObjectClass) {
		// Default implementation - override when required
		return null;
	}

	/**
	 * Returns an empty list, never null. When there are no children, parentBlocks is left
	 * untouched. Otherwise this node is pushed onto the caller's mutable parentBlocks list while
	 * each child builds its Fields, so children see their ancestors in order. Children are called
	 * with a null pageObjectClass.
	 */
	protected List<com.elridor.eclipse.chrome.ide.model.Field> getChildPowFields(Object testProject, IRuntimeConfiguration runtimeConfiguration, IConnectionDetails connectionDetails, IRuntimeConnection runtimeConnection, IUiConnectionHandler uiConnectionHandler, List<IUiComponentMapping> parentBlocks) {
		List<com.elridor.eclipse.chrome.ide.model.Field> result = new ArrayList<>();
		if (this.getChildComponentMappings() == null) {
			return result;
		}
		parentBlocks.add(this);
		try {
			for (IUiComponentMapping child : this.getChildComponentMappings()) {
				List<com.elridor.eclipse.chrome.ide.model.Field> childPowFields = child.getPowField(testProject, runtimeConfiguration, connectionDetails, runtimeConnection, uiConnectionHandler, parentBlocks, null);
				if (childPowFields != null) {
					result.addAll(childPowFields);
				}
			}
		} finally {
			// Removing the last entry in finally pops exactly what was pushed above, even if a
			// child throws, so the caller's stack stays balanced.
			parentBlocks.remove(parentBlocks.size() -1);
		}
		return result;
	}

	protected void addChildPowFields(Object testProject, IRuntimeConfiguration runtimeConfiguration, IConnectionDetails connectionDetails, IRuntimeConnection runtimeConnection, 
			IUiConnectionHandler uiConnectionHandler, List<IUiComponentMapping> parentBlocks, com.elridor.eclipse.chrome.ide.model.Field powField) {
		// Collects the Fields built by this node's children and attaches them as child fields of
		// the given powField.
		List<com.elridor.eclipse.chrome.ide.model.Field> childPowFields = getChildPowFields(testProject, runtimeConfiguration, connectionDetails, runtimeConnection, uiConnectionHandler, parentBlocks);
		if (childPowFields != null) {
			powField.addChildFields(childPowFields);
		}
	}

	/**
	 * An explicit locator wins. Otherwise an XPath is resolved through the connection handler from
	 * the nearest target URL and this node's own locator URL; null is returned when either URL is
	 * missing or the handler resolves nothing.
	 */
	protected String getXpath(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails, IUiConnectionHandler uiConnectionHandler) {
		// Use the base locator when one is set
		String xpath = this.getLocator();
		if (!StringUtils.isEmpty(xpath)) {
			return xpath;
		} 

		// Try to generate an xpath
		String uiTargetUrl = null;
		IUiComponentMapping parent = this;
		// The walk starts at this node and climbs parents until it meets a non-null target URL. An
		// empty string stops the climb too, and the check below then returns null instead of using
		// an ancestor's URL.
		while (true) {
			if (uiTargetUrl != null || parent == null) {
				break;
			}
			uiTargetUrl = parent.getUiTargetUrl();
			parent = parent.getParent();
		}
		if (StringUtils.isEmpty(uiTargetUrl)) {
			return null;
		}
		
		// The locator URL is taken only from this node, never from an ancestor.
		String uiLocatorUrl = this.getUiLocatorUrl();
		if (StringUtils.isEmpty(uiLocatorUrl)) {
			return null;
		}
		
		IUiTargetValue target = BaseModelFactory.makeUiTargetValue(uiTargetUrl);
		IUiLocatorValue locator = BaseModelFactory.makeUiLocatorValue(uiLocatorUrl);
		
		// Create an 'assert' interaction
		UiInteractionUrl interactionUrl = new UiInteractionUrl();
		interactionUrl.setName(UiInteraction.ASSERT.getName());
		IUiInteractionValue interaction = BaseModelFactory.makeUiInteractionValue(UiInteractionSupport.encodeUriString(interactionUrl));
		LocatorResolution locatorResolution = uiConnectionHandler.resolveLocator(runtimeConfiguration, UiInteraction.ASSERT.getName(), runtimeConnection, connectionDetails, null, target, locator, null, interaction, null);
		// The seleniumSelector of the resolution is used as the XPath.
		return (locatorResolution == null ? null : locatorResolution.seleniumSelector);
	}

	@Override
	public void setProperty(String propName, String propValue) {
		if (properties == null) {
			properties = new HashMap<String, String>();
		}
		properties.put(propName, propValue);
	}

	@Override
	public String getProperty(String propName) {
		if (properties == null) {
			return null;
		}
		return properties.get(propName);
	}

	@Override
	public Map<String, String> getProperties() {
		// Returns the live map, or null when no property has been set or loaded.
		return properties;
	}

	@Override
	public List<String> getSupportedAttributes() {
		return this.supportedAttributes;
	}

	@Override
	public void setSupportedAttributes(List<String> assertableAttributes) {
		this.supportedAttributes = assertableAttributes;
	}

	@Override
	public void addSupportedAttribute(String name) {
		if (this.supportedAttributes == null) {
			this.supportedAttributes = new ArrayList<>();
		}
		if (!this.supportedAttributes.contains(name)) {
			this.supportedAttributes.add(name);
		}
	}

	@Override
	public List<String> getSupportedInteractions() {
		return this.supportedInteractions;
	}

	@Override
	public void setSupportedInteractions(List<String> supportedInteractions) {
		this.supportedInteractions = supportedInteractions;
	}

	@Override
	public void addSupportedInteraction(String name) {
		if (this.supportedInteractions == null) {
			this.supportedInteractions = new ArrayList<>();
		}
		if (!this.supportedInteractions.contains(name)) {
			this.supportedInteractions.add(name);
		}		
	}

	@Override
	public void accept(IUiComponentMappingVisitor visitor) {
		if (!visitor.visit(this)) {
			return;
		}
		if (this.getChildComponentMappings() != null) {
			for (IUiComponentMapping childMapping : this.getChildComponentMappings()) {
				childMapping.accept(visitor);
			}
		}
	}
}
