/*
 * Activable block locator strategy for page sections, declaring no members of its own.
 */
package com.elridor.core.model.api.api;

public interface IPageSectionLocatorStrategy extends IActivableBlockLocatorStrategy
{	
}
