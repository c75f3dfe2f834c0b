package com.elridor.core.testapi;

import com.elridor.core.model.ui.api.IPageObjectFieldAst;

/**
 * Consumes an instance of IPageObjectFieldAst generated
 * by IApiHandler and uses reflection to add annotations to the page object field for
 * the field that is present in the PageObjectAstField. If the PageObjectAstField is null then a
 * new one is created
 */
public interface IPageObjectFieldAstAnalyser
{
	/**
	 * Uses reflection to add matching PageObjectField annotation. If the PageObjectAstField has not been provided
	 * then a new one is created. The calling code is expected to close the reflection reference when done
	 *
	 * @param pageObjectField    The page object field that is to be completed with annotations
	 * @param pageObjectFieldAst The page object field ast that describes the page object field
	 * @return The created or updated page object field ast
	 */
	IPageObjectFieldAst makeOrUpdateAst(Object pageObjectField, IPageObjectFieldAst pageObjectFieldAst);
}
