/*
 * Marker interface that declares no members.
 */
package com.elridor.core.model.base.api;

public interface IReference {
}
