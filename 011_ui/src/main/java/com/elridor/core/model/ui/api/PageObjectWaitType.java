/*
 * Kinds of page object wait: element, field, timed, background activity.
 */
package com.elridor.core.model.ui.api;

public enum PageObjectWaitType {
	Element,
	Field,
	Timed,
	BackgroundActivity;
}
