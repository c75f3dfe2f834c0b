/*
 * Outcome of a synchronisation run (successful, failed or cancelled) plus feedback text.
 */
package com.elridor.integration.core.api;

public interface IResourceSynchronisationResult {
    Outcome getOutcome();

    void setOutcome(Outcome outcome);

    String getFeedback();

    void setFeedback(String feedback);

    enum Outcome {
        SUCCESSFUL, FAILED, CANCELLED
    }
}
