/*
 * Supplies an empty parameterization tree for PDF content, whatever the data, through a shared
 * INSTANCE.
 */
package com.elridor.core.content.pdf;

import com.elridor.core.content.api.IContentAssistant;
import com.elridor.core.content.api.IParameterizationTreeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * PDF Content Assistant: PDF content offers no parameterization candidates.
 */
public class PdfContentAssistant implements IContentAssistant {

	protected static final PdfContentAssistant INSTANCE = new PdfContentAssistant();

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
