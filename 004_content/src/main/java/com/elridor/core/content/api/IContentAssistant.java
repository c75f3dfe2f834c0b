/*
 * Contract for building a list of parameterization tree items from a data string.
 */
package com.elridor.core.content.api;

import java.util.List;

public interface IContentAssistant {

	public List<IParameterizationTreeItem> getParameterizationTree(String data);
}
