/*
 * Gives an object one ISla, which is read and replaced as a whole.
 */
package com.elridor.core.model.test.api;

public interface IHasSla {

	ISla getSla();
	
	void setSla(ISla sla);
	
}
