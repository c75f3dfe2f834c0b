/*
 * A page object syntax tree node with id, name, title and documentation. It can write itself into
 * a type declaration for a connection and refresh stored properties from a string map. It also
 * exposes its data, connection and target URL.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.IHasId;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;

import java.util.Map;

public interface IPageObjectAst extends IHasId, IHasName, IHasTitle, IHasDocumentation, IWithPropertyChangeSupport {
    
    /**
     * Both arguments are typed Object, so the concrete connection and declaration types are set by
     * implementations.
     */
    void updateTypeDeclaration(Object connection, Object typeDeclaration);

    void updatePropertyMemory(Map<String, String> sfProps);

    Object getData();
    
    String getConnection();
    
    String getTargetUrl();
}
