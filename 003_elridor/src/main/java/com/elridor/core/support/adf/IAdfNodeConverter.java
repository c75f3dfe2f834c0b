/*
 * Declares two conversions: an IValue into an ADF JSON node, and an ADF node into HTML text.
 */
package com.elridor.core.support.adf;

import com.google.gson.JsonObject;
import com.elridor.core.model.base.api.IValue;

public interface IAdfNodeConverter {

	JsonObject convertToAdfNode(IValue value);
	String convertToHtml(JsonObject adfNode);
}
