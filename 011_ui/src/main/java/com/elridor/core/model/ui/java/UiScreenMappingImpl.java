/*
 * Holds four screen-level string settings (default mode, basedOn, default before-actions and
 * default after-actions) on top of the common component mapping. It also moves them to and from a
 * portable serializer. Plain getters and setters hold the values. fromPortable and toPortable
 * first hand off to the superclass so the inherited fields are handled, then read or write these
 * four as attributes numbered 31 to 34 with a null default. Both methods must keep the same
 * numbers, names and placement so that a written screen reads back intact.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.ui.api.IUiScreenMapping;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class UiScreenMappingImpl extends AbstractUiComponentMapping implements IUiScreenMapping {

    private String defaultMode;
    private String basedOn;
    private String defaultBeforeActions;
    private String defaultAfterActions;

    /* (non-Javadoc)
     * @see com.elridor.core.model.ui.api.IUiScreenMapping#getDefaultMode()
     */
    @Override
    public String getDefaultMode() {
        return defaultMode;
    }

    /* (non-Javadoc)
     * @see com.elridor.core.model.ui.api.IUiScreenMapping#setDefaultMode(java.lang.String)
     */
    @Override
    public void setDefaultMode(String defaultMode) {
        this.defaultMode = defaultMode;
    }

    /* (non-Javadoc)
     * @see com.elridor.core.model.ui.api.IUiScreenMapping#getBasedOn()
     */
    @Override
    public String getBasedOn() {
        return basedOn;
    }

    /* (non-Javadoc)
     * @see com.elridor.core.model.ui.api.IUiScreenMapping#setBasedOn(java.lang.String)
     */
    @Override
    public void setBasedOn(String relatedTo) {
        // The parameter name differs from the field, but the value is stored as basedOn and
        // serialized under that name.
        this.basedOn = relatedTo;
    }

    /* (non-Javadoc)
     * @see com.elridor.core.model.ui.api.IUiScreenMapping#getDefaultBeforeActions()
     */
    @Override
    public String getDefaultBeforeActions() {
        return defaultBeforeActions;
    }

    /* (non-Javadoc)
     * @see com.elridor.core.model.ui.api.IUiScreenMapping#setDefaultBeforeActions(java.lang.String)
     */
    @Override
    public void setDefaultBeforeActions(String defaultSetupActions) {
        this.defaultBeforeActions = defaultSetupActions;
    }

    /* (non-Javadoc)
     * @see com.elridor.core.model.ui.api.IUiScreenMapping#getDefaultAfterActions()
     */
    @Override
    public String getDefaultAfterActions() {
        return defaultAfterActions;
    }

    /* (non-Javadoc)
     * @see com.elridor.core.model.ui.api.IUiScreenMapping#setDefaultAfterActions(java.lang.String)
     */
    @Override
    public void setDefaultAfterActions(String defaultCloseActions) {
        this.defaultAfterActions = defaultCloseActions;
    }

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// The inherited fields are read before this class's own, which matches the order in which
		// toPortable writes them.
		super.fromPortable(serializer);
		// Each field is looked up by its number and name. A missing attribute yields the null
		// default, so an absent defaultMode reads back as null.
		defaultMode = serializer.getString(31, "defaultMode", IPortable.FieldPlacement.AsAttribute, null);
		basedOn = serializer.getString(32, "basedOn", IPortable.FieldPlacement.AsAttribute, null);
		defaultBeforeActions = serializer.getString(33, "defaultBeforeActions", IPortable.FieldPlacement.AsAttribute, null);
		defaultAfterActions = serializer.getString(34, "defaultAfterActions", IPortable.FieldPlacement.AsAttribute, null);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);
		// These numbers, names and placements must stay in step with the ones fromPortable reads,
		// or the values will not round-trip.
		serializer.put(defaultMode, 31, "defaultMode", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(basedOn, 32, "basedOn", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(defaultBeforeActions, 33, "defaultBeforeActions", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(defaultAfterActions, 34, "defaultAfterActions", IPortable.FieldPlacement.AsAttribute, null);
	}

}
