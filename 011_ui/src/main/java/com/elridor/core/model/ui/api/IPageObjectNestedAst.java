/*
 * Declares no members, so it acts only as a type marker for nested page object nodes.
 */
package com.elridor.core.model.ui.api;

public interface IPageObjectNestedAst {
}
