/*
 * A visitor for component mappings, reached through IUiComponentMapping.accept. Its boolean result
 * is left for the traversal to act on.
 */
package com.elridor.core.model.ui.api;

public interface IUiComponentMappingVisitor {
    boolean visit(IUiComponentMapping componentMapping);
}
