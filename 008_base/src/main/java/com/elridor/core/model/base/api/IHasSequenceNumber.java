package com.elridor.core.model.base.api;

/**
 * Identify interfaces that store/understand sequence numbers.
 */
public interface IHasSequenceNumber {

    /**
     * A plain int. No range is fixed at this level.
     */
    int getSequenceNumber();
    void setSequenceNumber(int seq);

}
