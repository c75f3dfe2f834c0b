/*
 * An empty marker interface; MessageWrapperException is one class that implements it.
 */
package com.elridor.core.model.base.api.exceptions;

public interface IMessageWrapperException {
}
