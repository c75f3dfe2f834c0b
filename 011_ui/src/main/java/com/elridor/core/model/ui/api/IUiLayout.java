/*
 * A layout that can render itself as a URL string.
 */
package com.elridor.core.model.ui.api;

public interface IUiLayout {

	String toUrlString();
}
