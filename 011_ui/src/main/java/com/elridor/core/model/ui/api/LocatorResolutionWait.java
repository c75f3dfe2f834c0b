/*
 * Pairs a UI wait value, set by the constructor, with public slots for source and wait
 * annotations, a page object, a reflected Field and an element.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.IUiWaitValue;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public class LocatorResolutionWait {
	public IUiWaitValue uiWaitValue;
	public Annotation sourceAnno;
	public Annotation waitAnno;
	public Object pageObject;
	public Field field;
	public Object webElement;

	public LocatorResolutionWait(IUiWaitValue wait) {
		uiWaitValue = wait;
	}
}
