/*
 * Lists the two kinds of page strategy wait, Activator and Expander.
 */
package com.elridor.core.testapi;

public enum PageStrategyWaitType {
	Activator,
	Expander
}
