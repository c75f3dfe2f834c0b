/*
 * A node in a tree of UI component mappings. Each node carries a name and labels; a locator with
 * type, extension, source and per-facet variants; bindings; layout; wait strings; modes; and
 * free-form string properties. It links to a parent and to an ordered list of children. Callers
 * walk the tree through the parent and child accessors or through accept with a visitor. Mappings
 * are portable and can produce generated fields for a syntax tree.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.FindByType;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.eclipse.chrome.ide.model.Field;

import java.util.List;
import java.util.Map;

public interface IUiComponentMapping extends IHasName, IPortable {

    public String getLabel();
    
    public void setLabel(final String label);

    public String getAlternateLabel();

    public void setAlternateLabel(final String alternateLabel);
    
    public FindByType getLocatorType();

    public void setLocatorType(final FindByType locatorType);
    
    public String getLocator();

    public void setLocator(final String locator);
    
    public String getLocatorExtension();

    public void setLocatorExtension(final String locatorExtension);

    public String getType();

    public void setType(String type);
    
    /**
     * An overload that takes a control type constant. How it maps to the string returned by
     * getType is up to implementations.
     */
    public void setType(final IUiControlMapping.UiControlType type);
    
    public String getNameAlias();

    public void setNameAlias(final String nameAlias);
    
    public String getUiTargetUrl();

    public void setUiTargetUrl(final String uiTargetUrl);
    
    public String getUiLocatorUrl();

    public void setUiLocatorUrl(final String uiLocatorUrl);
    
    /**
     * Facet locators are keyed by UiFacet and are stored apart from the main locator returned by
     * getLocator.
     */
    public void setFacetLocator(final UiFacet uiFacet, final String locator);

    public String getFacetLocator(final UiFacet uiFacet);
    
    public String getSourceLocator();

    public void setSourceLocator(final String sourceLocator);
    
    public String getBinding();

    public void setBinding(final String binding);

    public String getAlternateBinding();

    public void setAlternateBinding(final String alternateBinding);
    
    public String getLayout();

    public void setLayout(final String layout);
    
    public String getLayoutData();
    
    public void setLayoutData(final String layoutData);

    /**
     * Modes are held as one string, and matchesMode tests a single mode name against it.
     */
    public String getModes();

    public void setModes(final String modes);

    public boolean matchesMode(final String name);

    public IUiComponentMapping getParent();

    public void setParent(final IUiComponentMapping parent);

    public List<IUiComponentMapping> getChildComponentMappings();

    /**
     * Finds a child by name. The result when no child has that name is left to implementations.
     */
    public IUiComponentMapping getChildComponentMapping(final String childComponentMappingName);

    /**
     * This pair answers two different questions: whether this kind of mapping supports children,
     * and whether it currently has any.
     */
    public boolean supportsChildComponentMappings();

    public boolean hasChildComponentMappings();

    public void setChildComponentMappings(final List<IUiComponentMapping> childComponentMappings);

    public void addChildComponentMapping(final IUiComponentMapping childComponentMapping);

    public void removeChildComponentMapping(final IUiComponentMapping childComponentMapping);

    /**
     * Waits are plain strings here, unlike the structured settings in IHasBeforeWait and
     * IHasAfterWait.
     */
    public String getBeforeWait();

    public void setBeforeWait(final String beforeWait);

    public String getAfterWait();

    public void setAfterWait(final String afterWait);

    public String getGeneratedLabelSuffix();
    
    public String getPortableTag();

    /**
     * Counts the siblings before the given mapping that share its type, which can number repeated
     * controls. For example, the third button under a parent has two preceding siblings of the
     * same type.
     */
    public int countPreceedingSiblingsWithSameType(final IUiComponentMapping uiComponentMapping);

    /**
     * Counts children matching childClass from startAtIndex onward. For example, a start index of
     * 2 skips the first two children.
     */
    public int countChildrenWithClass(final Class<?> childClass, final int startAtIndex);

    public boolean isExcludeFromComponentPath();
    
    /**
     * Builds generated fields for an AST from this mapping and the given children. It uses the
     * runtime configuration, connection details, runtime connection and a connection handler.
     */
    public List<Field> getPowField(Object ast, IRuntimeConfiguration configuration, IConnectionDetails connection,
            IRuntimeConnection runtimeConnection, IUiConnectionHandler connectionHandler,
            List<IUiComponentMapping> children, Class<?> klass);
    
    /**
     * Free-form string properties, read one key at a time or as the whole map.
     */
    void setProperty(final String key, final String value);

    String getProperty(final String key);

    Map<String, String> getProperties();

    
    /**
     * Supported attributes and supported interactions are string lists that can be replaced whole
     * or extended one entry at a time.
     */
    public List<String> getSupportedAttributes();
    
    public void setSupportedAttributes(final List<String> supportedAttributes);
    
    public void addSupportedAttribute(final String supportedAttribute);
    
    public List<String> getSupportedInteractions();
    
    public void setSupportedInteractions(final List<String> supportedInteractions);
    
    public void addSupportedInteraction(final String supportedInteraction);

	/**
	 * Entry point for a traversal with IUiComponentMappingVisitor.
	 */
	void accept(IUiComponentMappingVisitor visitor);
}
