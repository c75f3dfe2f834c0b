/*
 * Extends a tag with service level settings: expected and maximum durations in milliseconds, a
 * decimal weighting factor and a list of group members. Serialization runs the tag's own fields
 * first, then adds ids 21 to 23; the group member list is neither written nor read here. The
 * object listens to each of its group members, but its propertyChange ignores their events.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.java.TagImpl;
import com.elridor.core.model.test.api.ISla;
import com.elridor.core.model.test.api.ISlaGroupMember;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SlaImpl extends TagImpl implements ISla, PropertyChangeListener {

	private long expectedDurationMs;
	private long maximumDurationMs;
	private BigDecimal weightingFactor;
	private List<ISlaGroupMember> slaGroupMembers;
	
	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		super.fromPortable(serializer);
		// Missing durations read as 0.
		this.expectedDurationMs = serializer.getLong(21, "expectedDurationMs", IPortable.FieldPlacement.AsAttribute, 0);
		this.maximumDurationMs = serializer.getLong(22, "maximumDurationMs", IPortable.FieldPlacement.AsAttribute, 0);
		this.weightingFactor = serializer.getDecimal(23, "weightingFactor", IPortable.FieldPlacement.AsAttribute, null);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);
		// The 0 default is passed as an Integer while the value is written as a Long.
		serializer.put(Long.valueOf(expectedDurationMs), 21, "expectedDurationMs", IPortable.FieldPlacement.AsAttribute, Integer.valueOf(0));
		serializer.put(Long.valueOf(maximumDurationMs), 22, "maximumDurationMs", IPortable.FieldPlacement.AsAttribute, Integer.valueOf(0));
		serializer.put(weightingFactor, 23, "weightingFactor", IPortable.FieldPlacement.AsAttribute, null);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}

	@Override
	public long getExpectedDurationMs() {
		return expectedDurationMs;
	}

	@Override
	public void setExpectedDurationMs(long value) {
		// The old value is boxed so both values can be passed as objects to firePropertyChange.
		Long other = this.expectedDurationMs;
		this.expectedDurationMs = value;
		firePropertyChange("expectedDurationMs", other, value);
	}

	@Override
	public long getMaximumDurationMs() {
		return maximumDurationMs;
	}

	@Override
	public void setMaximumDurationMs(long value) {
		Long other = this.maximumDurationMs;
		this.maximumDurationMs = value;
		firePropertyChange("maximumDurationMs", other, value);
	}

	@Override
	public BigDecimal getWeightingFactor() {
		return weightingFactor;
	}

	@Override
	public void setWeightingFactor(BigDecimal value) {
		BigDecimal other = this.weightingFactor;
		this.weightingFactor = value;
		firePropertyChange("weightingFactor", other, value);
	}

	@Override
	public List<ISlaGroupMember> getSlaGroupMembers() {
		return slaGroupMembers;
	}

	@Override
	public void setSlaGroupMembers(List<ISlaGroupMember> value) {
		// The listener is taken off every old member before the list is swapped and put on every
		// new member afterwards, so only current members are listened to.
		if(this.slaGroupMembers != null) {
			for(ISlaGroupMember m : this.slaGroupMembers) {
				m.removePropertyChangeListener(this);
			}
		}
		List<ISlaGroupMember> other = this.slaGroupMembers;
		this.slaGroupMembers = value;
		firePropertyChange("slaGroupMembers", other, value);
		if(this.slaGroupMembers != null) {
			for(ISlaGroupMember m : this.slaGroupMembers) {
				m.addPropertyChangeListener(this);
			}
		}
	}

	@Override
	public void addSlaGroupMember(ISlaGroupMember value) {
		// Created on first add, so a null list and an empty one both accept members.
		if(slaGroupMembers == null) {
			slaGroupMembers = new ArrayList<ISlaGroupMember>();
		}
		// The size before adding is the new member's index; with 2 members the event carries index
		// 2.
		int atIndex = slaGroupMembers.size();
		slaGroupMembers.add(value);
		firePropertyChange("slaGroupMembers", atIndex, null, value);
		value.addPropertyChangeListener(this);
	}

	@Override
	public void removeSlaGroupMember(ISlaGroupMember value) {
		if(slaGroupMembers == null) {
			return;
		}
		
		// The index is taken before removal so the event can report where the member was; a member
		// not in the list gives -1 and the event still fires.
		int atIndex = slaGroupMembers.indexOf(value);
		slaGroupMembers.remove(value);
		firePropertyChange("slaGroupMembers", atIndex, value, null);
		value.removePropertyChangeListener(this);
	}
}
