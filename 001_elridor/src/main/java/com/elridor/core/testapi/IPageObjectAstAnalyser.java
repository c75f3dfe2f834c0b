package com.elridor.core.testapi;

import com.elridor.core.model.ui.api.IPageObjectAst;

/**
 * Consumes an instance of IPageObjectAst generated
 * by IApiHandler and uses reflection to add annotations to the page object class of for
 * each field that is present in the PageObjectAst. If the PageObjectAst is null then a new
 * one is created with its value set to the classes binding.
 */
public interface IPageObjectAstAnalyser
{
	/**
	 * Uses reflection to add matching per-field @PageBinding annoations.
	 * If the PageObjectAst is null then a new one is created. The calling code is expected
	 * to close the reflection reference when done
	 *
	 * @param pageObjectClass The class that is to be completed with annotations
	 * @param pageObjectAst The page object ast that describes the page object and its fields
	 * @return The created or updated page object ast
	 */
	IPageObjectAst makeOrUpdateAst(Object pageObjectClass, IPageObjectAst pageObjectAst);
}
