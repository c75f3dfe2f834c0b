/*
 * Refers to an SLA group by its name and carries its own maximum duration in milliseconds and
 * weighting factor, with change notification.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IWithPropertyChangeSupport;

import java.math.BigDecimal;

public interface ISlaGroupMember extends IWithPropertyChangeSupport {
	
	String getSlaGroupName();
	
	void setSlaGroupName(String slaGroupName);

	long getMaximumDurationMs();

	void setMaximumDurationMs(long maximumDurationMs);
	
	BigDecimal getWeightingFactor();
	
	void setWeightingFactor(BigDecimal weightingFactor);
	
}
