/*
 * Models one page object field for the editor: its identity and first locator are fixed at
 * construction, descriptive details are filled in through setters, and nested fields and further
 * platform locators are appended afterwards. Locators are kept in insertion order and looked up by
 * device platform name.
 */
package com.elridor.eclipse.chrome.ide.model;

import com.elridor.core.model.base.api.DevicePlatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A field of a page object as the page object editor shows it, built from the UI mappings
 * (IUiComponentMapping.getPowField). Fields nest: tables hold columns, columns hold their cells.
 */
public class Field {

	public enum FieldType {
		WebElement, PageControl, Table, Column
	}

	private final String id;
	private final FieldType fieldType;
	private final String name;
	private final String label;
	private final String binding;
	private String alternateLabel;
	private String defaultInteraction;
	private String type;
	private ValueType valueType;
	/**
	 * properties, childFields and platformElementLocators are final and created empty, so they are
	 * never null; they only grow, through setPropertiesFromMap, addChildFields and
	 * addPlatformElementLocator.
	 */
	private final Map<String, String> properties = new HashMap<>();
	private List<String> supportedAttributes;
	private List<String> supportedInteractions;
	private final List<Field> childFields = new ArrayList<>();
	private final List<PlatformElementLocator> platformElementLocators = new ArrayList<>();

	/**
	 * A non-empty findByLocator becomes the field's DESKTOP locator.
	 */
	public Field(String id, FieldType fieldType, String name, String label, String binding, String findByType, String findByLocator) {
		this.id = id;
		this.fieldType = fieldType;
		this.name = name;
		this.label = label;
		this.binding = binding;
		// An empty or null findByLocator adds no locator, so
		// getPlatformElementLocatorForDevice("DESKTOP") then returns null; findByType is stored as
		// given, even when null.
		if (!StringUtils.isEmpty(findByLocator)) {
			addPlatformElementLocator(new PlatformElementLocator(DevicePlatform.DESKTOP.name(), new ElementLocator(findByType, findByLocator)));
		}
	}

	public void setAlternateLabel(String alternateLabel) {
		this.alternateLabel = alternateLabel;
	}

	public void setDefaultInteraction(String defaultInteraction) {
		this.defaultInteraction = defaultInteraction;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setValueType(ValueType valueType) {
		this.valueType = valueType;
	}

	public void setPropertiesFromMap(Map<String, String> fromMap) {
		// Merges rather than replaces: keys already present stay, and a key in both maps takes
		// fromMap's value.
		properties.putAll(fromMap);
	}

	public void setSupportedAttributes(List<String> supportedAttributes) {
		this.supportedAttributes = supportedAttributes;
	}

	public void setSupportedInteractions(List<String> supportedInteractions) {
		this.supportedInteractions = supportedInteractions;
	}

	public void addChildFields(List<Field> fields) {
		childFields.addAll(fields);
	}

	public void addPlatformElementLocator(PlatformElementLocator platformElementLocator) {
		platformElementLocators.add(platformElementLocator);
	}

	/**
	 * The locator for the given DevicePlatform name, or null when the field has none for it.
	 */
	public PlatformElementLocator getPlatformElementLocatorForDevice(String devicePlatform) {
		for (PlatformElementLocator platformElementLocator : platformElementLocators) {
			// The first match in insertion order wins; if the constructor added a DESKTOP locator,
			// a DESKTOP locator added later is never returned.
			if (platformElementLocator.getDevicePlatform().equals(devicePlatform)) {
				return platformElementLocator;
			}
		}
		return null;
	}
}
