package com.heyzap.mediation.lastlook;

import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.internal.Logger;
import com.heyzap.mediation.display.DisplayConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * LastLookFetch represents an attempt to fill some DisplayOptions using a {@link com.heyzap.mediation.lastlook.LastLookFetchAgent},
 * as well as the time at which this fetch was started.
 */
public class LastLookFetch {
    /**
     * Used as the key of the dispatch maps, so it must stay the same object identity or equality
     * for the life of the fetch.
     */
    final DisplayOptions displayOptions;
    final FetchLoadOptions fetchLoadOptions;
    private final long startedAt;
    /**
     * Networks that failed to fill; they are excluded from the waterfall only after
     * disableUnfilledNetworks is called.
     */
    private final List<DisplayConfig.Network> disabledEntries = new ArrayList<DisplayConfig.Network>();
    DisplayConfig waterfall;
    private LastLookFetchAgent agent;
    private boolean disableUnfilledNetworks;

    LastLookFetch(DisplayOptions displayOptions, FetchLoadOptions fetchLoadOptions, long startedAt) {
        this.displayOptions = displayOptions;
        this.fetchLoadOptions = fetchLoadOptions;
        this.startedAt = startedAt;
    }

    void setWaterfall(DisplayConfig waterfall) {
        this.waterfall = waterfall;
    }

    /**
     * When the auction closes presuming no cancellations
     * @return time when the auction closes in milliseconds since epoch
     */
    private long getAuctionCloseTime() {
        // Example: started at 1,000,000 ms with a tta of 60 gives a close at 1,060,000 ms.
        return startedAt + TimeUnit.SECONDS.toMillis(fetchLoadOptions.ttaSeconds);
    }

    /**
     * How long until the auction closes
     * @return duration in seconds
     */
    long getAuctionCloseIntervalSeconds() {
        // Negative once the window has passed; truncation toward zero means 0 is returned for up
        // to a second past the close as well as for the last second before it.
        return TimeUnit.MILLISECONDS.toSeconds(getAuctionCloseTime() - System.currentTimeMillis());
    }

    void markNetworkUnfilled(DisplayConfig.Network networkConfig) {
        disabledEntries.add(networkConfig);
    }

    void setAgent(LastLookFetchAgent agent) {
        this.agent = agent;
    }

    public void retireAgent(){
        Logger.debug("LastLookFetch - retireAgent");
        if(null != agent) {
            // A fetch without an agent is left unchanged.
            agent.retire();
        }
    }

    /**
     * @return the waterfall, without the networks marked unfilled if unfilled networks are disabled
     */
    public DisplayConfig getEnabledWaterfall(){
        final DisplayConfig config;
        if(disableUnfilledNetworks) {
            // Works on a copy so the shared waterfall's network list is never modified.
            ArrayList<DisplayConfig.Network> enabledEntries = new ArrayList<DisplayConfig.Network>();
            enabledEntries.addAll(waterfall.networks);
            // removeAll drops every copy equal to a disabled entry, by the Network's equals.
            enabledEntries.removeAll(disabledEntries);

            // Every waterfall setting is copied so only the network list differs.
            config = new DisplayConfig(waterfall.id,
                    waterfall.interstitialVideoEnabled,
                    waterfall.interstitialVideoInterval,
                    waterfall.displayTtl,
                    waterfall.sortNetworksOnScore,
                    enabledEntries);
        } else {
            // Until networks are disabled, the original waterfall object itself is returned.
            config = waterfall;
        }

        return config;
    }

    void disableUnfilledNetworks() {
        disableUnfilledNetworks = true;
    }
}
