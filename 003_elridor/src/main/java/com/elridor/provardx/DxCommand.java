/*
 * Implementations carry out one operation using the DxCommandContext that DxCommandExecuter
 * builds.
 */
package com.elridor.provardx;

public interface DxCommand {
	
	public void doOperation(DxCommandContext context);

}
