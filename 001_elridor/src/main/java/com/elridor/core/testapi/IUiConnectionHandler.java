package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IUiInteractionValue;
import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiTargetValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.ui.api.IUiComponentMapping;
import com.elridor.core.model.ui.api.IUiScreenMapping;
import com.elridor.core.model.ui.java.UiInteraction;

import java.util.List;

/**
 * Methods that must be implemented by UI connection handlers
 */
public interface IUiConnectionHandler
{
    /**
     * @param uiTarget Information to identify the connection
     * @return The screen mapping to use with the specified connection
     */
    IUiScreenMapping getScreenMappingForTarget(
            IRuntimeConfiguration runtimeConfiguration,
            IRuntimeConnection runtimeConnection,
            IUiTargetValue uiTarget
    );

    /**
     * Resolves a nested component mapping based on the specified locator
     * Preconditions: locator is not null
     *
     * @return The resolved component mapping (null if a matching component mapping couldn't be found)
     */
    IUiComponentMapping getComponentMapping(
            IRuntimeConfiguration runtimeConfiguration,
            IRuntimeConnection runtimeConnection,
            IUiComponentMapping parentComponentMapping,
            IUiLocatorValue locator
    );

    /**
     * Returns a list of possible interactions for the specific locator binding and current target within the connected application
     * The returned list should be the actual interactions (i.e. not Get* but rather IsDisplayed)
     *
     * @param componentMapping The component mapping of the connected application
     * @param locator A binding for a page object
     * @return a list of possible Interactions
     */
    List<UiInteraction> getInteractionsForBinding(
            IRuntimeConfiguration runtimeConfiguration,
            IRuntimeConnection runtimeConnection,
            IUiComponentMapping componentMapping,
            String bindingFieldName,
            IUiLocatorValue locator
    );

    /**
     * Returns a locator label for the specific locator binding and current target within the connected application
     *
     * @param bindingFieldName binding expression for the field
     * @param locator A binding for a page object
     * @param operation is the UI interaction to perform (e.g., GET/SET)
     * @return the field name with the type of the interaction
     */
    String getLabelForBindingAndInteraction(
            IRuntimeConfiguration runtimeConfiguration,
            IRuntimeConnection runtimeConnection,
            String bindingFieldName,
            IUiLocatorValue locator,
            UiInteraction operation
    );

    /**
     * Returns the value type for the specific locator binding and current target within the connected application
     *
     * @param bindingFieldName binding expression for the field
     * @param locator A binding for a page object
     * @param interactionValue is the UI interaction owner value to perform
     * @return the value type of the interaction
     */
    IValueType getValueTypeForBindingAndInteraction(
            IRuntimeConfiguration runtimeConfiguration,
            IRuntimeConnection runtimeConnection,
            String bindingFieldName,
            IUiLocatorValue locator,
            IUiInteractionValue interactionValue);

    /**
     * Convert external string representations to internal values
     *
     * @param bindingFieldName binding expression for the field
     */
    IValue toInternalValue(
            IRuntimeConfiguration runtimeConfiguration,
            IRuntimeConnection runtimeConnection,
            String bindingFieldName,
            IUiLocatorValue locator,
            IUiInteractionValue interactionValue,
            String str);

    /**
     * Returns control type label for the specific default component and
     * current screen within the connected application
     *
     * @param bindingFieldName A binding name for a page object
     * @param locator A locator to find the component
     * @param interactionValue is the UI Interaction owner value to perform
     * @return Control type label for the specific default component and current screen
     */
    String getControlTypeLabelForBindingAndInteraction(
            IRuntimeConfiguration runtimeConfiguration,
            IRuntimeConnection runtimeConnection,
            String bindingFieldName,
            IUiLocatorValue locator,
            UiInteraction interactionValue);

    /**
     * Returns possible fields for the specific locator binding and current target within the connected application
     *
     * @param target A reference to the connected component
     * @param locator A locator to find the component
     * @return a list of possible fields for the Row
     */
    List<IParameter> getFieldsForRowLocator(
            IRuntimeConfiguration runtimeConfiguration,
            IRuntimeConnection runtimeConnection,
            IUiTargetValue target,
            IUiLocatorValue locator
    );
}
