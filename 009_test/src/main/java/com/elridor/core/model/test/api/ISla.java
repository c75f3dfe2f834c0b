/*
 * Holds an expected and a maximum duration as long millisecond counts, a decimal weighting factor,
 * and an editable list of group members. It is titled, portable under the "sla" tag, and reports
 * changes through property-change support.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.serialization.api.IPortable;

import java.math.BigDecimal;
import java.util.List;

public interface ISla extends IHasTitle, IPortable, IWithPropertyChangeSupport {
	
	String PORTABLE_TAG = "sla";

	long getExpectedDurationMs();

	void setExpectedDurationMs(long expectedDurationMs);

	long getMaximumDurationMs();
	
	void setMaximumDurationMs(long maximumDurationMs);
	
	BigDecimal getWeightingFactor();
	
	void setWeightingFactor(BigDecimal weightingFactor);

	List<ISlaGroupMember> getSlaGroupMembers();
	
	void setSlaGroupMembers(List<ISlaGroupMember> slaGroupMembers);
	
	void addSlaGroupMember(ISlaGroupMember slaGroupMember);
	
	void removeSlaGroupMember(ISlaGroupMember slaGroupMember);
	
}
