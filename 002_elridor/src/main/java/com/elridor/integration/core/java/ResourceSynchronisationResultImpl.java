/*
 * Holds the outcome and feedback text of a synchronisation in two fields with plain accessors.
 * Both are null until set.
 */
package com.elridor.integration.core.java;

import com.elridor.integration.core.api.IResourceSynchronisationResult;

/**
 * Outcome of a synchronisation, with feedback for the user.
 */
public class ResourceSynchronisationResultImpl implements IResourceSynchronisationResult
{
    private Outcome outcome;
    private String feedback;

    @Override
    public Outcome getOutcome()
    {
        return outcome;
    }

    @Override
    public void setOutcome(Outcome outcome)
    {
        this.outcome = outcome;
    }

    @Override
    public String getFeedback()
    {
        return feedback;
    }

    @Override
    public void setFeedback(String feedback)
    {
        this.feedback = feedback;
    }
}
