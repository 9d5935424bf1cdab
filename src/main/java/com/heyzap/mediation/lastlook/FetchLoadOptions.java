package com.heyzap.mediation.lastlook;

import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.internal.Constants;

import java.util.List;

/**
 * A set of options for how to dispatch fetches for all {@link DisplayOptions} that match the rules specified.
 */
class FetchLoadOptions {
    /**
     * Length of the auction window of a fetch, in seconds.
     */
    final int ttaSeconds;
    /**
     * Number of fetches wanted for matching DisplayOptions.
     */
    final int fetchCount;
    /**
     * Number of showable fetches wanted for matching DisplayOptions.
     */
    final int showableCount;

    /**
     * Null means this rule matches every fetch.
     */
    private final Matcher matcher;

    FetchLoadOptions(int ttaSeconds, int fetchCount, int showableCount, Matcher matcher) {
        this.ttaSeconds = ttaSeconds;
        this.fetchCount = fetchCount;
        this.showableCount = showableCount;
        this.matcher = matcher;
    }

    public boolean match(DisplayOptions fetch, int displayOrdinal){
        // The matcher receives the display ordinal from AdUnitOrdinalTracker, so a rule can
        // target, for example, only the first display (ordinal 0).
        return null == matcher || matcher.matches(fetch, displayOrdinal);
    }

    static class Matcher {
        private final List<String> tags;
        private final List<Constants.AdUnit> adUnits;
        private final List<Integer> ordinals;

        Matcher(List<String> tags, List<Constants.AdUnit> adUnits, List<Integer> ordinals){
            this.tags = tags;
            this.adUnits = adUnits;
            this.ordinals = ordinals;
        }

        /**
         * Each criterion is skipped when its list is null, and all present criteria must hold; an
         * empty list is not null and matches nothing.
         */
        boolean matches(DisplayOptions fetch, int displayOrdinal){
            return (null == adUnits || adUnits.contains(fetch.getAdUnit())) &&
                    (null == tags || tags.contains(fetch.getTag())) &&
                    (null == ordinals || ordinals.contains(displayOrdinal));
        }
    }
}
