/*
 * A named, titled group with its own decimal weighting factor, which members refer to by name.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTitle;

import java.math.BigDecimal;

public interface ISlaGroup extends IHasName, IHasTitle {

	BigDecimal getWeightingFactor();
	
	void setWeightingFactor(BigDecimal weightingFactor);
	
}
