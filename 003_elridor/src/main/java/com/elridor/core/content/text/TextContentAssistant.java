/*
 * Supplies an empty parameterization tree for plain text, whatever the data, through a shared
 * INSTANCE.
 */
package com.elridor.core.content.text;

import com.elridor.core.content.api.IContentAssistant;
import com.elridor.core.content.api.IParameterizationTreeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Text Content Assistant: plain text offers no parameterization candidates.
 */
public class TextContentAssistant implements IContentAssistant {

	protected static final TextContentAssistant INSTANCE = new TextContentAssistant();

	/**
	 * The same list object is returned on every call, so a change made by one caller shows in
	 * every later result.
	 */
	private static final List<IParameterizationTreeItem> EMPTY = new ArrayList<IParameterizationTreeItem>();

	@Override
	public List<IParameterizationTreeItem> getParameterizationTree(String data) {
		return EMPTY;
	}
}
