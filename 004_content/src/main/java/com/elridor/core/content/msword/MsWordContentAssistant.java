/*
 * Content assistant for Word content: getParameterizationTree ignores its data and returns the
 * same empty list on every call, so no parameterization items are offered. MsWordContentType hands
 * out the INSTANCE singleton.
 */
package com.elridor.core.content.msword;

import com.elridor.core.content.api.IContentAssistant;
import com.elridor.core.content.api.IParameterizationTreeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * MsWord Content Assistant
 */
public class MsWordContentAssistant implements IContentAssistant {

	protected static final MsWordContentAssistant INSTANCE = new MsWordContentAssistant();

	private static final List<IParameterizationTreeItem> EMPTY = new ArrayList<IParameterizationTreeItem>();

	@Override
	public List<IParameterizationTreeItem> getParameterizationTree(String data) {
		return EMPTY;
	}
}
