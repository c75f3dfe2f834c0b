package com.elridor.core.model.base.java.resolvable;

import java.io.Serializable;

/**
 * Marker value indicating a non-empty value that cannot be further deconstructed
 * when evaluating binary expressions; any operation involving it yields this value again.
 */
public class AnyValue implements Serializable {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 1443642873273762929L;

    /**
     * The runtime Any value
     */
    public static final AnyValue INSTANCE = new AnyValue();

}
