package com.elridor.core.model.ui.api;

/**
 * Declares no members, so it only marks types that need a row locator.
 */
public interface IRequiresRowLocator {
}
