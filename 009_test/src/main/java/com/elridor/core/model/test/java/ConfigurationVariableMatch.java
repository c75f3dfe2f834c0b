/*
 * Pairs one candidate configuration variable with its nesting level and its application and
 * environment scores, and turns the two scores into a single combined score for ranking.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.test.api.IConfigurationVariable;

class ConfigurationVariableMatch {
    public int level;
    public int applicationScore;
    public int environmentScore;
    public IConfigurationVariable configurationVariable;

    public ConfigurationVariableMatch(final int level,
            final int applicationScore, final int environmentScore,
            final IConfigurationVariable configurationVariable) {
        this.level = level;
        this.applicationScore = applicationScore;
        this.environmentScore = environmentScore;
        this.configurationVariable = configurationVariable;
    }

    // The application score is weighted above the environment score.
    public int getCombinedScore() {
        // Shifting left by 2 multiplies by four: application 1 and environment 3 give 4 + 3 = 7,
        // and application 0 and environment 3 give 3, so one application point beats any
        // environment score up to 3.
        return (this.applicationScore << 2) + this.environmentScore;
    }
}
