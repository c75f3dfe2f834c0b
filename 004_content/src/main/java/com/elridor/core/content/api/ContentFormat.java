/*
 * Enumerates four content formats: Auto, Text, XML and JSON.
 */
package com.elridor.core.content.api;

public enum ContentFormat {
	Auto,
	Text,
	XML,
	JSON;
}
