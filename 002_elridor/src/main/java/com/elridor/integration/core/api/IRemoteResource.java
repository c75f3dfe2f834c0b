/*
 * Marker type for remote-side resources; it adds nothing to IResource.
 */
package com.elridor.integration.core.api;

public interface IRemoteResource extends IResource {
}
