/*
 * Defines one constant, PreUpdateObjectProxy, and no fields or methods.
 */
package com.elridor.core.support.java;

public enum PropertyChangeProxy
{
	PreUpdateObjectProxy;
}
