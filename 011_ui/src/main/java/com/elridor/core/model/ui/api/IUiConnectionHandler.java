/*
 * A connection-level service that answers questions about screens and controls. It finds the
 * screen mapping for a target and a component mapping under a parent, and lists interactions for a
 * binding. It also supplies labels, value types and generated parameters for a binding and
 * interaction, converts string input into internal values, and resolves locators. Every method
 * takes a runtime configuration and a runtime connection.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IUiInteractionValue;
import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiTargetValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.ui.java.UiInteraction;

import java.util.List;
import java.util.Map;

public interface IUiConnectionHandler {

    /**
     * Returns the screen mapping that describes the given UI target.
     */
    public IUiScreenMapping getScreenMappingForTarget(IRuntimeConfiguration runtimeConfiguration,
            IRuntimeConnection connection, IUiTargetValue uiTarget);

    /**
     * Finds the mapping that a locator points to beneath the given parent mapping.
     */
    public IUiComponentMapping getComponentMapping(IRuntimeConfiguration runtimeConfiguration,
            IRuntimeConnection connection, IUiComponentMapping parentMapping, IUiLocatorValue uiLocatorValue);
    
    /**
     * Lists the interactions for a component and binding. The locator is passed too, so the answer
     * can depend on the specific control.
     */
    public List<UiInteraction> getInteractionsForBinding(final IRuntimeConfiguration runtimeConfiguration,
			final IRuntimeConnection connection,
            final IUiComponentMapping component,
            final String binding,
            final IUiLocatorValue uiLocatorValue);

    public String getLabelForBindingAndInteraction(final IRuntimeConfiguration runtimeConfiguration, final IRuntimeConnection connection,
            final String binding, IUiLocatorValue uiLocatorValue, final UiInteraction uiInteraction);

    /**
     * Takes the same binding, locator and interaction inputs as toInternalValue, which turns a raw
     * string into an IValue.
     */
    public IValueType getValueTypeForBindingAndInteraction(final IRuntimeConfiguration runtimeConfiguration, final IRuntimeConnection connection,
            final String binding, IUiLocatorValue uiLocatorValue, final IUiInteractionValue uiInteractionValue);

    public IValue toInternalValue(final IRuntimeConfiguration runtimeConfiguration, final IRuntimeConnection connection, final String binding, IUiLocatorValue uiLocatorValue,
            final IUiInteractionValue uiInteractionValue, final String value);

    public String getControlTypeLabelForBindingAndInteraction(final IRuntimeConfiguration runtimeConfiguration,
            final IRuntimeConnection connection,
            final String binding,
            final IUiLocatorValue uiLocatorValue,
            final UiInteraction uiInteraction);

    /**
     * Returns parameters for the fields of a row found by rowLocator on the given target.
     */
    public List<IParameter> getFieldsForRowLocator(IRuntimeConfiguration runtimeConfiguration,
            IRuntimeConnection connection, IUiTargetValue targetUrl, IUiLocatorValue rowLocator);

    /**
     * The widest lookup. Besides target, locator, value and interaction, it takes connection
     * details, an opaque data object, the name of the loading method and a list of parent context
     * id maps.
     */
    public LocatorResolution resolveLocator(IRuntimeConfiguration runtimeConfiguration, String loadFromMethod, IRuntimeConnection connection,
            IConnectionDetails connectionDetails, Object data, IUiTargetValue target, IUiLocatorValue locator,
            IValue value, IUiInteractionValue interactionValue, List<Map<String, Object>> parentContextIds);

	/**
	 * Unlike the binding-based label lookups, this one takes an execution context and a locator,
	 * with no binding or interaction.
	 */
	public String getLabelForControlLocator(IRuntimeConfiguration runtimeConfiguration, IExecutionContext context,
			IRuntimeConnection connection, IUiLocatorValue uiLocatorValue);

    /**
     * Returns a single generated parameter for a binding and interaction, not a list.
     */
    public IParameter getGeneratedParametersForBindingAndInteraction(final IRuntimeConfiguration runtimeConfiguration, final IRuntimeConnection connection,
            final String binding,
            final IUiLocatorValue uiLocatorValue,
            final UiInteraction uiInteraction);
}
