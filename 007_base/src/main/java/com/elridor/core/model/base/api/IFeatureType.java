/*
 * Named feature type with string constants for the standard type keys. Interface fields are
 * implicitly public static final.
 */
package com.elridor.core.model.base.api;

public interface IFeatureType extends INamed {

	public String HOST_OS = "HOST_OS";

	public String RUNTIME = "RUNTIME";

	public String APPLICATION = "APPLICATION";

	public String DATABASE_CLIENT = "DB_CLIENT";

	public String DATABASE_SERVER = "DB_SERVER";

}
