/*
 * A portable tag for service levels, with an expected and a maximum duration in milliseconds and a
 * decimal weighting factor.
 */
package com.elridor.core.model.base.api;

import java.math.BigDecimal;

/**
 * Interface for SLA Tags
 */
public interface ISlaTag extends ITag {

    String PORTABLE_TAG="slaTag";

    long getExpectedDurationMs();

    void setExpectedDurationMs(long value);

    long getMaximumDurationMs();

    void setMaximumDurationMs(long value);

    BigDecimal getWeightingFactor();

    void setWeightingFactor(BigDecimal value);

}
