package com.elridor.core.model.base.api;

/**
 * A Type of a feature we need to be careful about.
 * @see IFeature
 */

public interface IFeatureType extends IHasName {

    public static final String HOST_OS = "HOST_OS";
    public static final String RUNTIME = "RUNTIME";
    public static final String APPLICATION = "APPLICATION";
    /**
     * Values differ from field names here: DATABASE_CLIENT is "DB_CLIENT" and DATABASE_SERVER is
     * "DB_SERVER".
     */
    public static final String DATABASE_CLIENT = "DB_CLIENT";
    public static final String DATABASE_SERVER = "DB_SERVER";

}
