package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

/**
 * <pre>
 * An interaction belonging to a testable page
 * </pre>
 *
 */
public interface IInteraction extends IHasName, IHasTitle, IHasDocumentation, IHasParameters, IPortable {

    /**
     * Tag for page interactions, distinct from IAttribute's "pageAttribute".
     */
    String PORTABLE_TAG = "pageInteraction";

}
