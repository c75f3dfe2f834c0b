package com.elridor.core.model.base.api;

import java.util.List;

/**
 * Interface to uniquely identify an item that contains interaction entries
 */
public interface IHasInteractions {

    void addInteraction(IInteraction interaction);
    /**
     * Lookup by the interaction's IHasName name.
     */
    IInteraction getInteraction(String interactionName);
    List<IInteraction> getInteractions();
    void setInteractions(List<IInteraction> interactions);

}
