/*
 * Abstract base class that holds the data shared by every UI component mapping: name, labels,
 * locators (with optional per-facet alternates), bindings, waits, modes, layout, target and
 * locator URLs, free-form properties, supported attributes and interactions, and a tree of child
 * mappings. The methods that attach children also set each child's parent link, and getXpath and
 * the tree queries follow those links. fromPortable and toPortable read and write the same fields
 * under matching numbers 1 to 24, so both must change together. getChildPowFields pushes this
 * mapping onto the shared parentBlocks list while the children build their fields, and pops it
 * again afterwards. getXpath uses the explicit locator if there is one; otherwise it inherits a
 * target URL from the nearest ancestor and asks the connection handler to resolve a selector.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IUiInteractionValue;
import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiTargetValue;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.ui.api.IHasFindBy;
import com.elridor.core.model.ui.api.IUiComponentMapping;
import com.elridor.core.model.ui.api.IUiComponentMappingVisitor;
import com.elridor.core.model.ui.api.IUiConnectionHandler;
import com.elridor.core.model.ui.api.LocatorResolution;
import com.elridor.core.model.ui.api.UiFacet;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.StringSupport;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class supporting common UI component mapping data and behaviour.
 */
public abstract class AbstractUiComponentMapping extends PropertyChangeBase implements IUiComponentMapping {

	/**
	 * Key used by getChildComponentMapping to find a child by name; serialized as field 1.
	 */
	private String name;
	private String nameAlias;

	private String label;
	private String alternateLabel;
	/**
	 * Locator used when there is no facet; getFacetLocator(null) and setFacetLocator(null, ...) go
	 * through it, and getXpath returns it directly when it is not empty.
	 */
	private String locator;
	/**
	 * Serialized as the enum constant name; fromPortable rebuilds it with valueOf, which throws
	 * IllegalArgumentException for a name that is not a constant.
	 */
	private IHasFindBy.FindByType locatorType;

	private String locatorExtension;
	
	private String type;
	private String binding;
	private String alternateBinding;
	private String condition;
	/**
	 * Tested by substring in matchesMode; null means the component matches every mode.
	 */
	private String modes;
	private String beforeWait;
	private String afterWait;
	/**
	 * Back-link kept up to date by setChildComponentMappings, addChildComponentMapping and
	 * removeChildComponentMapping; getXpath walks it upwards.
	 */
	private IUiComponentMapping parent;
	private boolean selected;
	/**
	 * Written and read under the tag "source", not "sourceLocator".
	 */
	private String sourceLocator;

	private String layout;
	private String layoutData;

	/**
	 * getXpath inherits this from the nearest ancestor that has it, so it can be set only on a
	 * container mapping.
	 */
	private String uiTargetUrl;
	private String uiLocatorUrl;

	/**
	 * Stays null until setProperty or fromPortable fills it; getProperty treats null as empty.
	 */
	private Map<String, String> properties;
	// Map with information about alternate locators for the supported facets (layouts) for this component.
	private Map<String, String> facetLocators;

	/**
	 * Package-visible and created lazily by addSupportedAttribute, which skips duplicates.
	 */
	List<String> supportedAttributes;
	List<String> supportedInteractions;

	/**
	 * Null until children are set, added or deserialized; the query and traversal methods treat
	 * null as no children.
	 */
	private List<IUiComponentMapping> childComponentMappings;

	@Override
	public String getName() {
		return this.name;
	}
	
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
		return this.label;
	}
	
	@Override
	public void setLabel(String label) {
		this.label = label;
	}
	
	@Override
	public String getAlternateLabel() {
		return this.alternateLabel;
	}
	
	@Override
	public void setAlternateLabel(String alternateLabel) {
		this.alternateLabel = alternateLabel;
	}
	
	@Override
	public IHasFindBy.FindByType getLocatorType() {
		return this.locatorType;
	}
	
	@Override
	public void setLocatorType(IHasFindBy.FindByType locatorType) {
		this.locatorType = locatorType;
	}
	
	@Override
	public String getLocator() {
		return this.locator;
	}

	@Override
	public void setLocator(String locator) {
		this.locator = locator;
	}

	@Override
	public String getLocatorExtension() {
		return this.locatorExtension;
	}

	@Override
	public void setLocatorExtension(String locatorExtension) {
		this.locatorExtension = locatorExtension;
	}

	@Override
	public String getBinding() {
		return this.binding;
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
		return this.beforeWait;
	}

	@Override
	public void setBeforeWait(String beforeWait) {
		this.beforeWait = beforeWait;
	}

	@Override
	public String getAfterWait() {
		return this.afterWait;
	}
	
	@Override
	public void setAfterWait(String afterWait) {
		this.afterWait = afterWait;		
	}
	
	@Override
	public String getModes() {
		return this.modes;
	}

	@Override
	public void setModes(String modes) {
		this.modes = modes;
	}

	@Override
	public boolean matchesMode(String mode) {
		if (mode != null && modes != null) {
			return modes.indexOf(mode) < 0 ? false : true;
		}
		return true;
	}

	public String getCondition() {
		return this.condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	@Override
	public IUiComponentMapping getParent() {
		return this.parent;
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
		return this.uiTargetUrl;
	}

	@Override
	public void setUiTargetUrl(String uiTargetUrl) {
		this.uiTargetUrl = uiTargetUrl;
	}

	@Override
	public String getUiLocatorUrl() {
		return this.uiLocatorUrl;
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

		if (this.facetLocators == null) {
			this.facetLocators = new HashMap<String, String>();
		}
		this.facetLocators.put(facet.getName(), locator);
	}

	@Override
	public String getFacetLocator(UiFacet facet) {
		if (facet == null) {
			return this.getLocator();
		}

		if (this.facetLocators == null) {
			return null;
		}
		return this.facetLocators.get(facet.getName());
	}

	@Override
	public List<IUiComponentMapping> getChildComponentMappings() {
		return this.childComponentMappings;
	}

	@Override
	public IUiComponentMapping getChildComponentMapping(String withName) {
		if (this.childComponentMappings == null) {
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
		this.childComponentMappings = components;
		if (this.childComponentMappings != null) {
			for (IUiComponentMapping componentMapping : this.childComponentMappings) {
				componentMapping.setParent(this);
			}
		}
	}
	
	@Override
	public void addChildComponentMapping(IUiComponentMapping component) {
		if (this.childComponentMappings == null) {
			this.childComponentMappings = new ArrayList<>();
		}
		this.childComponentMappings.add(component);
		component.setParent(this);
	}

	@Override
	public void removeChildComponentMapping(IUiComponentMapping component) {
		if (this.childComponentMappings == null) {
			return;
		}
		component.setParent(null);
		this.childComponentMappings.remove(component);
	}

	@Override
	public boolean hasChildComponentMappings() {
		if (this.childComponentMappings == null || this.childComponentMappings.isEmpty()) {
			return false;
		}
		return true;
	}
	
	@Override
	public boolean supportsChildComponentMappings() {
		return true;
	}

	@Override
	public String getSourceLocator() {
		return this.sourceLocator;
	}

	@Override
	public void setSourceLocator(String locator) {
		this.sourceLocator = locator;
	}

	@Override
	public String getGeneratedLabelSuffix() {
		return "";
	}

	@Override 
	public String getPortableTag() {
		try {
			Field fi = getClass().getField("PORTABLE_TAG");
			return (String)fi.get(null);
		} catch (Exception e) {
			// The PORTABLE_TAG string constant is expected in subclasses but the compiler doesn't enforce its
			// presence, so if the above fails fall back to the simple class name.
			return getClass().getSimpleName();
		}
	}

	@Override 
	public int countPreceedingSiblingsWithSameType(IUiComponentMapping componentMapping) {
		int count = 0;

		if (this.childComponentMappings != null) {
			for (IUiComponentMapping child : this.childComponentMappings) {
				if (child == componentMapping) {
					break;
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
		if (this.childComponentMappings == null) {
			return 0;
		}
		int count = 0;
		for (IUiComponentMapping child : this.childComponentMappings) {
			if (childClass.isAssignableFrom(child.getClass())) {
				count++;
			}
			if (recurseToDepth > 1) {
				count += child.countChildrenWithClass(childClass, recurseToDepth - 1);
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
		return this.type;
	}
	@Override 
	public void setType(String type) {
		this.type = type;
	}
	@Override 
	public void setType(com.elridor.core.model.ui.api.IUiControlMapping.UiControlType type) {
		this.type = type == null ? null : type.name();
	}

	/**
	 * Restores each field from the slot number and tag that toPortable writes under, and returns
	 * this instance.
	 */
	public Object fromPortable(IPortableSerializer serializer) {		
		name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
		label = serializer.getString(2, "label", IPortable.FieldPlacement.AsAttribute, null);
		locator = serializer.getString(3, "locator", IPortable.FieldPlacement.AsAttribute, null);
		binding = serializer.getString(4, "binding", IPortable.FieldPlacement.AsAttribute, null);
		modes = serializer.getString(5, "modes", IPortable.FieldPlacement.AsAttribute, null);
		beforeWait = serializer.getString(6, "beforeWait", IPortable.FieldPlacement.AsAttribute, null);
		afterWait = serializer.getString(7, "afterWait", IPortable.FieldPlacement.AsAttribute, null);
		condition = serializer.getString(8, "condition", IPortable.FieldPlacement.AsAttribute, null);
		sourceLocator = serializer.getString(9, "source", IPortable.FieldPlacement.AsAttribute, null);
		layout = serializer.getString(10, "layout", IPortable.FieldPlacement.AsAttribute, null);
		layoutData = serializer.getString(11, "layoutData", IPortable.FieldPlacement.AsAttribute, null);
		type = serializer.getString(12, "type", IPortable.FieldPlacement.AsAttribute, null);
		locatorExtension = serializer.getString(13, "locatorExtension", IPortable.FieldPlacement.AsAttribute, null);
		nameAlias = serializer.getString(14, "nameAlias", IPortable.FieldPlacement.AsAttribute, null);
		uiTargetUrl = serializer.getString(15, "uiTargetUrl", IPortable.FieldPlacement.AsAttribute, null);
		uiLocatorUrl = serializer.getString(16, "uiLocatorUrl", IPortable.FieldPlacement.AsAttribute, null);
		alternateLabel = serializer.getString(17, "alternateLabel", IPortable.FieldPlacement.AsAttribute, null);
		String locatorTypeString = serializer.getString(18, "locatorType", IPortable.FieldPlacement.AsAttribute, null);
		// locatorType is assigned only when a value is present, so an absent slot leaves the
		// current value unchanged.
		if (locatorTypeString != null) {
			locatorType = IHasFindBy.FindByType.valueOf(locatorTypeString);
		}
		properties = serializer.getMap(19, "properties", IPortable.FieldPlacement.AsElement, null);
		// Subclasses that return false from supportsChildComponentMappings skip slot 20 both here
		// and in toPortable. Going through setChildComponentMappings restores each child's parent
		// link, which is not serialized.
		if (supportsChildComponentMappings()) {
			setChildComponentMappings((List)serializer.getList(20, "childComponentMappings", IPortable.FieldPlacement.AsContent, null));
		}
		facetLocators = serializer.getMap(21, "facetLocators", IPortable.FieldPlacement.AsElement, null);
		
		// Raw casts; the list elements are taken to be Strings without checking.
		supportedAttributes = (List) serializer.getList(22, "supportedAttributes", IPortable.FieldPlacement.AsElement, null);
		supportedInteractions = (List) serializer.getList(23, "supportedInteractions", IPortable.FieldPlacement.AsElement, null);
		alternateBinding = serializer.getString(24, "alternateBinding", IPortable.FieldPlacement.AsAttribute, null);

		return this;
	}

	/**
	 * Writes fields in the same slot order that fromPortable reads; any new field needs a new
	 * number in both methods.
	 */
	public void toPortable(IPortableSerializer serializer) {	
		serializer.put(this.name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.label, 2, "label", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.locator, 3, "locator", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.binding, 4, "binding", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.modes, 5, "modes", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.beforeWait, 6, "beforeWait", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.afterWait, 7, "afterWait", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.condition, 8, "condition", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.sourceLocator, 9, "source", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.layout, 10, "layout", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.layoutData, 11, "layoutData", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.type, 12, "type", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.locatorExtension, 13, "locatorExtension", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.nameAlias, 14, "nameAlias", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.uiTargetUrl, 15, "uiTargetUrl", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.uiLocatorUrl, 16, "uiLocatorUrl", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.alternateLabel, 17, "alternateLabel", IPortable.FieldPlacement.AsAttribute, null);
		// The enum is written by name so that valueOf in fromPortable can read it back.
		serializer.put(this.locatorType == null ? null : locatorType.name(), 18, "locatorType", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.properties, 19, "properties", IPortable.FieldPlacement.AsElement, null);
		if (supportsChildComponentMappings()) {
			serializer.put(this.childComponentMappings, 20, "childComponentMappings", IPortable.FieldPlacement.AsContent, null);
		}
		serializer.put(this.facetLocators, 21, "facetLocators", IPortable.FieldPlacement.AsElement, null);
		
		serializer.put(this.supportedAttributes, 22, "supportedAttributes", IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.supportedInteractions, 23, "supportedInteractions", IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.alternateBinding, 24, "alternateBinding", IPortable.FieldPlacement.AsAttribute, null);
	}	

	/**
	 * Return the POW field details for this component.
	 * 
	 * @param testProject				The test project
	 * @param runtimeConfiguration		The runtime configuration
	 * @param connectionDetails			The connection details
	 * @param runtimeConnection			The runtime connection
	 * @param uiConnectionHandler		The connection handler to use
	 * @param parentBlocks				List of parent blocks used as building block
	 * @param pageObjectClass			The page object class (optional)
	 * @return							List of POW fields
	 */
	@Override
	public List<com.elridor.eclipse.chrome.ide.model.Field> getPowField(Object testProject, IRuntimeConfiguration runtimeConfiguration, IConnectionDetails connectionDetails, IRuntimeConnection runtimeConnection, IUiConnectionHandler uiConnectionHandler, List<IUiComponentMapping> parentBlocks, Class<?> pageObjectClass) {
		// Should be over-ridden by derived classes
		return null;
	}

  	/**
  	 * Returns an empty list, not null, when there are no children. This mapping is appended to
  	 * parentBlocks so that each child receives its ancestor chain. The finally block removes the
  	 * last entry even if a child throws, so parentBlocks must be mutable and is left as it was
  	 * found. Children are called with a null page object class, and their null results are
  	 * skipped.
  	 */
  	protected List<com.elridor.eclipse.chrome.ide.model.Field> getChildPowFields(Object testProject, IRuntimeConfiguration runtimeConfiguration, IConnectionDetails connectionDetails, IRuntimeConnection runtimeConnection, IUiConnectionHandler uiConnectionHandler, List<IUiComponentMapping> parentBlocks) {
		List<com.elridor.eclipse.chrome.ide.model.Field> result = new ArrayList<>();
		if (this.getChildComponentMappings() == null) {
			return result;
		}
		parentBlocks.add(this);
		try {
			for (IUiComponentMapping child : getChildComponentMappings()) {
				List<com.elridor.eclipse.chrome.ide.model.Field> childPowFields = child.getPowField(testProject, runtimeConfiguration, connectionDetails, runtimeConnection, uiConnectionHandler, parentBlocks, null);
				if (childPowFields != null) {
					result.addAll(childPowFields);
				}
			}	
			return result;
		} finally {
			parentBlocks.remove(parentBlocks.size()-1);
		}
	}
	
  	/**
  	 * Collects the child fields through getChildPowFields, which manages parentBlocks, and
  	 * attaches them under the given field.
  	 */
  	protected void addChildPowFields(Object testProject, IRuntimeConfiguration runtimeConfiguration, IConnectionDetails connectionDetails, IRuntimeConnection runtimeConnection, IUiConnectionHandler uiConnectionHandler, List<IUiComponentMapping> parentBlocks, com.elridor.eclipse.chrome.ide.model.Field powField) {
		List<com.elridor.eclipse.chrome.ide.model.Field> childPowFields = getChildPowFields(testProject, runtimeConfiguration, connectionDetails, runtimeConnection, uiConnectionHandler, parentBlocks);
		if (childPowFields != null) {
			powField.addChildFields(childPowFields);
		}
	}
  	
  	/**
  	 * Returns the explicit locator when one is set. Otherwise it needs a target URL from this
  	 * mapping or an ancestor, plus this mapping's own locator URL (which is not inherited), and
  	 * returns null if either is missing.
  	 */
  	protected String getXpath(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails, IUiConnectionHandler uiConnectionHandler) {
  		String xpath = getLocator();
  		if (!StringSupport.isNullOrEmpty(xpath)) {
  			return xpath;
  		}
  		String uiTargetUrl = null;
  		IUiComponentMapping parent = this;
  		// Stops at the first non-null URL, even an empty one. If this mapping has none and its
  		// parent has "", the loop ends at the parent and the check below returns null without
  		// looking at the grandparent.
  		while( uiTargetUrl == null && parent != null ) {
  			uiTargetUrl = parent.getUiTargetUrl();
  			parent = parent.getParent();
  		}
  		if (StringSupport.isNullOrEmpty(uiTargetUrl)) {
  			return null;
  		}
  		
  		if (StringSupport.isNullOrEmpty(getUiLocatorUrl())) {
  			return null;
  		}
  		
  		IUiTargetValue target = BaseModelFactory.makeUiTargetValue(uiTargetUrl);
  		IUiLocatorValue locator = BaseModelFactory.makeUiLocatorValue(getUiLocatorUrl());
  	   	// The locator is resolved as part of an assert interaction, and the interaction name is
  	   	// also passed to resolveLocator.
  	   	UiInteractionUrl interactionUrl = new UiInteractionUrl();
    	interactionUrl.setName(UiInteraction.ASSERT.getName());
  		IUiInteractionValue interaction = 	BaseModelFactory.makeUiInteractionValue(UiInteractionSupport.encodeUriString(interactionUrl));
  		LocatorResolution locatorResolution = uiConnectionHandler.resolveLocator(runtimeConfiguration, UiInteraction.ASSERT.getName(), runtimeConnection, connectionDetails, null, target, locator, null, interaction, null);
  		// The handler may return no resolution; in that case the result is null rather than an
  		// empty selector.
  		return locatorResolution == null ? null : locatorResolution.seleniumSelector;
  	}

	@Override 
	public void setProperty(String propName, String propValue) {
		if (this.properties == null) {
			this.properties = new HashMap<>();
		}
		this.properties.put(propName, propValue);
	}

	@Override 
	public String getProperty(String propName) {
		if (this.properties == null) {
			return null;
		}
		return this.properties.get(propName);
	}
	
	@Override 
	public Map<String, String> getProperties() {
		return this.properties;
	}

	@Override
	public List<String> getSupportedAttributes() {
		return supportedAttributes;
	}

	@Override
	public void setSupportedAttributes(List<String> assertableAttributes) {
		this.supportedAttributes = assertableAttributes;
	}

	@Override
	public void addSupportedAttribute(String name) {
		if (supportedAttributes == null) {
			supportedAttributes = new ArrayList<>();
		}
		if (!supportedAttributes.contains(name)) {
			supportedAttributes.add(name);
		}
	}

	@Override
	public List<String> getSupportedInteractions() {
		return supportedInteractions;
	}

	@Override
	public void setSupportedInteractions(List<String> supportedInteractions) {
		this.supportedInteractions = supportedInteractions;
	}

	@Override
	public void addSupportedInteraction(String name) {
		if (supportedInteractions == null) {
			supportedInteractions = new ArrayList<>();
		}
		if (!supportedInteractions.contains(name)) {
			supportedInteractions.add(name);
		}
	}

    /**
     * Accept a depth first traversal of the component mapping.
     * @param visitor Visitor to use
     */
    @Override
    public void accept(IUiComponentMappingVisitor visitor) {
        // Visits in pre-order. If the visitor returns false, only this node's subtree is skipped;
        // its siblings are still visited by the parent's loop.
        if (!visitor.visit(this)) {
            return;
        }

        if (getChildComponentMappings() != null) {
            for (IUiComponentMapping childMapping : getChildComponentMappings()) {
                childMapping.accept(visitor);
            }
        }
    }
}
