/*
 * Marker type for local-side resources; it adds nothing to IResource.
 */
package com.elridor.integration.core.api;

public interface ILocalResource extends IResource {
}
