/*
 * A value that gives its target as a plain URL string.
 */
package com.elridor.core.model.base.api;

public interface IUrlValue extends IValue {

	String getUrl();

}
