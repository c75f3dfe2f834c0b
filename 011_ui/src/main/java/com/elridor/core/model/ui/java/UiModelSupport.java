package com.elridor.core.model.ui.java;

/**
 * Support class for using the UI Model classes
 */
public class UiModelSupport {	
}
