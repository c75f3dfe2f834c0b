package com.elridor.core.model.ui.java;

/**
 * Derives the attributes available at one level of a page object. Named by the
 * PageAttributeAccessor annotation; the code here declares no member of it.
 */
public interface IPageAttributeAccessor {
}
