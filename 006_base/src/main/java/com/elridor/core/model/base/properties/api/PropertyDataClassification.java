/*
 * Classifies property data as CLEAR or SECRET, as each ConnectionPropertyOverride entry declares.
 */
package com.elridor.core.model.base.properties.api;

public enum PropertyDataClassification {
	CLEAR(),
	SECRET();
}
