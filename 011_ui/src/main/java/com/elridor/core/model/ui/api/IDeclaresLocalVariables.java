/*
 * Contract for objects that own a list of local variable declarations. The whole list can be read
 * or replaced, and single entries added or removed.
 */
package com.elridor.core.model.ui.api;

import java.util.List;

public interface IDeclaresLocalVariables {
    public List<IUiVariableDeclaration> getDeclaredLocalVariables();

    public void setDeclaredLocalVariables(List<IUiVariableDeclaration> declaredLocalVariables);
    
    public void addDeclaredLocalVariable(IUiVariableDeclaration declaredLocalVariable);
    
    public void removeDeclaredLocalVariable(IUiVariableDeclaration declaredLocalVariable);
}
