package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.eclipse.chrome.ide.model.Field;

import java.util.List;
import java.util.Map;

/**
 * Base type for the page control, reference, table and web element nodes. Unlike IPageObjectAst,
 * it has no id.
 */
public interface IPageObjectFieldAst extends IHasName, IHasTitle, IHasDocumentation, IWithPropertyChangeSupport {

    /**
     * This object corresponds to the AST node types.
     * - Field | Method | Parameter
     */
    Object getData();

    /**
     * Given an AST (either Field|Method|Parameter) add this entry.
     * @param typeDeclaration
     * @param fieldArg
     * @param mappingsArray
     */
    void updateTypeDeclaration(Object typeDeclaration, Object fieldArg, Object mappingsArray);
    
    /**
     * Remove this entry from the AST. Given an AST (either Field|Method|Parameter)
     * @param typeDeclaration
     * @param fieldArg
     * @param mappingsArray
     */
    public void removeFromTypeDeclaration(Object typeDeclaration, Object fieldArg, Object mappingsArray);

    /**
     * Builds Field entries from this node and its child nodes for the given type declaration and
     * connection.
     */
    List<Field> getPowField(Object typeDeclaration, List<IPageObjectFieldAst> children, IConnectionDetails connection);

    /**
     * Given a set of properties, update the known properties.
     * @param sfProps
     */
    void updatePropertyMemory(Map<String, String> sfProps);

}
