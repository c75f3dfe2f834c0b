/*
 * Gson target for the users JSON argument; the list starts empty, and DxCommandExecuter keeps it
 * empty when the argument is "NA".
 */
package com.elridor.provardx;

import java.util.ArrayList;
import java.util.List;

public class DxUsers {
	private List<DxUserDisplayResults> dxUsers;

	public DxUsers(){
		this.dxUsers = new ArrayList<DxUserDisplayResults>();
	}
	
	public List<DxUserDisplayResults> getDxUsers() {
		return dxUsers;
	}

	public void setDxUsers(List<DxUserDisplayResults> dxUsers) {
		this.dxUsers = dxUsers;
	}
}
