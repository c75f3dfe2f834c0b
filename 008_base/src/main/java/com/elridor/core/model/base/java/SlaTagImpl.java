/*
 * Extends a tag with SLA figures: an expected duration and a maximum duration in milliseconds, and
 * a decimal weighting factor. Serialization first lets the parent class handle its own fields,
 * then adds ids 21 to 23 as attributes. Each setter stores the new value and then fires a property
 * change with the old and new values, using the firePropertyChange it inherits.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.ISlaTag;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeListener;
import java.math.BigDecimal;

public class SlaTagImpl extends TagImpl implements ISlaTag, PropertyChangeListener
{
	private long expectedDurationMs;
	private long maximumDurationMs;
	private BigDecimal weightingFactor;
	
	public SlaTagImpl ()
	{
		
	}

	/**
	 * The parent's fields are read first, and this class's ids 21 to 23 must not collide with ids
	 * the parent uses. Missing durations default to 0 and a missing weighting factor to null.
	 */
	@Override
	public Object fromPortable(IPortableSerializer serializer)
	{
		super.fromPortable(serializer);
		
		expectedDurationMs = serializer.getLong( 21, "expectedDurationMs", IPortable.FieldPlacement.AsAttribute, 0 );
		maximumDurationMs = serializer.getLong( 22, "maximumDurationMs", IPortable.FieldPlacement.AsAttribute, 0 );
		weightingFactor = serializer.getDecimal(23, "weightingFactor", IPortable.FieldPlacement.AsAttribute, null);
		
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) 
	{
		super.toPortable(serializer);
		
		// The defaults here must match those in fromPortable so that round-tripping keeps the
		// values.
		serializer.put( expectedDurationMs, 21, "expectedDurationMs", IPortable.FieldPlacement.AsAttribute, 0 );
		serializer.put( maximumDurationMs, 22, "maximumDurationMs", IPortable.FieldPlacement.AsAttribute, 0 );
		serializer.put( weightingFactor, 23, "weightingFactor", IPortable.FieldPlacement.AsAttribute, null );
	}
	
	@Override
	public long getExpectedDurationMs()
	{
		return expectedDurationMs;
	}

	@Override
	public void setExpectedDurationMs(long value) 
	{
		// The old value is boxed to Long before the field changes, so the event receives object
		// values; the new value is autoboxed the same way.
		Long oldValue = expectedDurationMs;
		expectedDurationMs = value;

		firePropertyChange("expectedDurationMs", oldValue, value);
	}

	@Override
	public long getMaximumDurationMs() 
	{
		return maximumDurationMs;
	}

	@Override
	public void setMaximumDurationMs(long value) 
	{
		Long oldValue = maximumDurationMs;
		maximumDurationMs = value;

		firePropertyChange("maximumDurationMs", oldValue, value);
	}
	
	@Override
	public BigDecimal getWeightingFactor()
	{
		return weightingFactor;
	}

	@Override
	public void setWeightingFactor(BigDecimal value)
	{
		// The old reference is captured before assignment so listeners see the prior factor, which
		// may be null.
		BigDecimal oldValue = this.weightingFactor;
		this.weightingFactor = value;

		firePropertyChange("weightingFactor", oldValue, value);
	}

}
