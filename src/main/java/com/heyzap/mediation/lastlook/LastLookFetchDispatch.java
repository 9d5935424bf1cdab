package com.heyzap.mediation.lastlook;

import com.heyzap.common.concurrency.PausableRunnable;
import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;
import com.heyzap.internal.SwappableProvider;
import com.heyzap.mediation.AdUnitOrdinalTracker;
import com.heyzap.mediation.abstr.NetworkAdapter;
import com.heyzap.mediation.adapter.AdapterPool;
import com.heyzap.mediation.display.DisplayConfigLoader;
import com.heyzap.mediation.filters.InterstitialVideoTracker;
import com.heyzap.sdk.segmentation.SegmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The LastLookFetchDispatch decides which LastLookFetchAgent should be dispatching fetches for each DisplayOptions.
 * <p/>
 * When fetches are registered for a DisplayOptions that has no active agent, a new agent is created and started,
 * configured by the first matching {@link com.heyzap.mediation.lastlook.FetchLoadOptions} rule, or by a default
 * when no rule matches.
 */
public class LastLookFetchDispatch {

    /**
     * The pool's unavailability events drive agent retirement, and from there redispatch.
     */
    private final AdapterPool adapterPool;
    private final SwappableProvider<SegmentManager> segmentManager;
    private final DisplayConfigLoader displayConfigLoader;

    /**
     * Maps Tag, AdUnit to current {@link com.heyzap.mediation.lastlook.LastLookFetchAgent} performing/performed fetches.
     * <p/>
     * An {@link com.heyzap.mediation.abstr.NetworkAdapter.AvailabilityChangeListener} retires agents that rely on a
     * network which becomes unavailable, after which new agents are dispatched.
     */
    private Map<DisplayOptions, LastLookFetchAgent> fetchAgentMap = new HashMap<DisplayOptions, LastLookFetchAgent>();

    /**
     * Maps Tag, AdUnit to intended fetch counts.
     */
    private Map<DisplayOptions, AtomicInteger> fetchMap = new HashMap<DisplayOptions, AtomicInteger>();
    private List<FetchLoadOptions> fetchLoadOptions = new ArrayList<FetchLoadOptions>();
    /**
     * Applies when no configured rule matches: tta 60 s, 2 fetches, 1 showable, match everything.
     */
    private FetchLoadOptions defaultFetchLoadOptions = new FetchLoadOptions(60, 2, 1, null);

    private final ScheduledExecutorService scheduledExecutorService;
    private final PausableRunnable.PauseSignal pauseSignal;
    private final InterstitialVideoTracker interstitialVideoTracker;
    private final AdUnitOrdinalTracker adUnitOrdinalTracker;

    public LastLookFetchDispatch(AdapterPool adapterPool, SwappableProvider<SegmentManager> segmentManager, DisplayConfigLoader displayConfigLoader, ScheduledExecutorService scheduledExecutorService, PausableRunnable.PauseSignal pauseSignal, InterstitialVideoTracker interstitialVideoTracker, AdUnitOrdinalTracker adUnitOrdinalTracker) {

        this.adapterPool = adapterPool;
        this.segmentManager = segmentManager;
        this.displayConfigLoader = displayConfigLoader;
        this.scheduledExecutorService = scheduledExecutorService;
        this.pauseSignal = pauseSignal;
        this.interstitialVideoTracker = interstitialVideoTracker;
        this.adUnitOrdinalTracker = adUnitOrdinalTracker;

        adapterPool.addUnavailableListener(new AvailabilityChangeListener());
    }

    /**
     * Returns the future fetch of the agent for these DisplayOptions, adding a fetch first if there is no agent yet.
     */
    public synchronized SettableFuture<LastLookFetch> consumeFetch(DisplayOptions displayOptions) {
        // The map is read under the lock that dispatchFetches holds.
        LastLookFetchAgent agent = fetchAgentMap.get(displayOptions);
        if (agent == null) {
            // Lazily registers a fetch so a consumer arriving before any addFetch still gets an
            // agent.
            addFetch(displayOptions);
            agent = fetchAgentMap.get(displayOptions);
        }

        final SettableFuture<LastLookFetch> future;
        // The agent stays null for banners, and when the only entry has a zero count.
        if(null == agent) {
            Logger.debug("LastLookFetchDispatch - agent could not be created - returning indefinite future");
            //so the Agent could not be created, so let's send back an indefinite future
            future = SettableFuture.create();
        } else {
            // The future completes when the agent has a fetch with its waterfall.
            future = agent.getFetchWithWaterfallFuture();
        }

        return future;
    }

    /**
     * Registers a wanted fetch for the DisplayOptions and dispatches agents where needed.
     */
    public synchronized void addFetch(DisplayOptions displayOptions) {

        // banners are not fetched here
        if (displayOptions.getAdUnit() != Constants.AdUnit.BANNER) {
            Logger.debug("LastLookFetchDispatch - addFetch: " + displayOptions.getAdUnit() + ", " + displayOptions.getTag());
            // Counts only ever go up here; nothing in this class decrements them.
            AtomicInteger fetches = fetchMap.get(displayOptions);
            if (fetches == null) {
                fetches = new AtomicInteger();
            }
            fetches.incrementAndGet();
            // Put again on every call so a newly created counter is stored; for an existing one it
            // only replaces the same object.
            fetchMap.put(displayOptions, fetches);

            Logger.debug("LastLookFetchDispatch - addFetch agent map size " + fetchMap.size() + " placed a new entry for " + displayOptions);

            // Runs a dispatch pass over every entry, not only this one.
            dispatchFetches();
        }
    }

    /**
     * Creates and starts a new agent for every DisplayOptions with wanted fetches that has no agent or only a retired one.
     */
    private synchronized void dispatchFetches() {
        // Synchronized so the agent-retired and availability callbacks cannot create duplicate
        // agents for one key.
        for (Map.Entry<DisplayOptions, AtomicInteger> entry : fetchMap.entrySet()) {
            final LastLookFetchAgent activeAgent = fetchAgentMap.get(entry.getKey());

            Logger.debug("LastLookFetchDispatch - dispatchFetches (" + entry.getKey() + ") activeAgent - " + activeAgent + " retired? " + (null == activeAgent ? "null!" : activeAgent.isRetired()));

            // A retired agent is replaced by a new one while wanted fetches remain, so retirement
            // leads straight to refetching.
            if(null == activeAgent || activeAgent.isRetired()){
                if(entry.getValue().get() > 0) {
                    DisplayOptions displayOptions = entry.getKey();
                    final LastLookFetch nextFetch =
                            new LastLookFetch(entry.getKey(), getLoadOptionsForFetch(displayOptions, adUnitOrdinalTracker.getDisplayOrdinal(displayOptions.getAdUnit())), System.currentTimeMillis());
                    final LastLookFetchAgent newAgent = new LastLookFetchAgent(nextFetch,
                            interstitialVideoTracker,
                            segmentManager,
                            adapterPool,
                            displayConfigLoader,
                            pauseSignal,
                            new AgentRetiredListener(),
                            scheduledExecutorService);
                    Logger.debug("LastLookFetchDispatch - dispatchFetches created agent (" + newAgent + ") for DisplayOptions - " + displayOptions);

                    // Started before it is placed in the map; if go() calls back into dispatch on
                    // this thread, the old map entry is still seen, and the reentrant lock lets
                    // that second pass run.
                    newAgent.go();
                    fetchAgentMap.put(nextFetch.displayOptions, newAgent);
                }
            }
        }
    }

    private FetchLoadOptions getLoadOptionsForFetch(DisplayOptions fetch, int displayOrdinal) {
        Logger.debug("LastLookFetchDispatch - getLoadOptionsForFetch: " + fetch.getAdUnit() + ", " + fetch.getTag());

        FetchLoadOptions trialOptions = null;
        // Rules are tried in the order they were added; the first match wins, so specific rules
        // must come before broad ones.
        for (FetchLoadOptions options : fetchLoadOptions) {
            if (options.match(fetch, displayOrdinal)) {
                trialOptions = options;
                break;
            }
        }

        if (null == trialOptions) {
            // With no configured rules every fetch gets the default.
            trialOptions = defaultFetchLoadOptions;
        }
        return trialOptions;
    }

    /**
     * Adds a FetchLoadOptions rule for every entry of the array; entries that cannot be parsed are skipped.
     *
     * @throws JSONException
     */
    public void configureFromJson(JSONArray fetchOptions) throws JSONException {
        Logger.debug("LastLookFetchDispatch - configureFromJson");
        for (int i = 0; i < fetchOptions.length(); i++) {
            // A non-object entry throws outside the try and aborts the rest of the array, with
            // earlier rules already added.
            final JSONObject fetchOptionsJson = fetchOptions.getJSONObject(i);
            try {
                // The defaults match defaultFetchLoadOptions.
                int ttaSeconds = fetchOptionsJson.optInt("tta", 60);
                int fetchCount = fetchOptionsJson.optInt("fetch_count", 2);
                int showableCount = fetchOptionsJson.optInt("showable_fetch_count", 1);
                JSONObject filter = fetchOptionsJson.optJSONObject("filter");
                List<Integer> ordinals = null;
                List<String> tags = null;
                List<Constants.AdUnit> adUnits = null;


                if(null != filter) {
                    JSONArray jsonOrdinals = filter.optJSONArray("ordinals");
                    JSONArray jsonTags = filter.optJSONArray("tags");
                    JSONArray jsonAdUnits = filter.optJSONArray("ad_units");

                    if (null != jsonOrdinals) {
                        ordinals = new ArrayList<Integer>();
                        for (int idx = 0; idx < jsonOrdinals.length(); idx++) {
                            ordinals.add(jsonOrdinals.getInt(idx));
                        }
                    }

                    if (null != jsonTags) {
                        tags = new ArrayList<String>();
                        for (int idx = 0; idx < jsonTags.length(); idx++) {
                            tags.add(jsonTags.getString(idx));
                        }
                    }

                    if (null != jsonAdUnits) {
                        adUnits = new ArrayList<Constants.AdUnit>();
                        for (int idx = 0; idx < jsonAdUnits.length(); idx++) {
                            final String adUnitString = jsonAdUnits.getString(idx);
                            // An unknown ad unit name throws IllegalArgumentException, which drops
                            // this rule as a JSONException does.
                            final Constants.AdUnit adUnit = Constants.AdUnit.valueOf(adUnitString.toUpperCase(Locale.US));
                            adUnits.add(adUnit);
                        }
                    }
                }

                // A rule without a filter gets a matcher with all lists null, which matches every
                // fetch.
                FetchLoadOptions fetchLoadOption = new FetchLoadOptions(ttaSeconds, fetchCount, showableCount,
                        new FetchLoadOptions.Matcher(tags, adUnits, ordinals));
                // Rules are appended; calling this again adds to the earlier rules rather than
                // replacing them.
                fetchLoadOptions.add(fetchLoadOption);

            } catch (JSONException | IllegalArgumentException e) {
                // A bad element, for example a non-integer ordinal or an unknown ad unit, drops
                // only this rule.
                Logger.warn("LastLookFetchDispatch - could not parse rule, skipping: " + fetchOptionsJson.toString());
            }
        }
    }

    /**
     * Retires agents that depend on a network that has become unavailable.
     */
    private class AvailabilityChangeListener implements NetworkAdapter.AvailabilityChangeListener {
        @Override
        public void onAvailabilityChange(String tag, String network, Constants.CreativeType creativeType, boolean isAvailable) {

            Logger.debug("LastLookFetchDispatch - availability changed - " + network + ": " + creativeType + " a = " + isAvailable);

            if (!isAvailable) {
                // The loop reads the map under the dispatch lock.
                synchronized (LastLookFetchDispatch.this) {
                    for (LastLookFetchAgent agent : fetchAgentMap.values()) {
                        if (agent.relyingOn(network, creativeType)) {
                            // Agents for the reporting tag are kept, so a network unavailable for one
                            // tag does not retire that tag's own agent; a null tag retires every
                            // relying agent.
                            if(tag == null || !tag.equals(agent.fetch.displayOptions.getTag())) {
                                Logger.debug("[created agent] tag " + tag + " is retiring agent " + agent + " because it relies on " + network + " ct=" + creativeType);
                                agent.retire();
                            }
                        }
                    }
                }
                // Run even if nothing was retired; it starts replacements for the agents that
                // were.
                dispatchFetches();
            }
        }
    }

    /**
     * Called when an agent retires itself, so a replacement is dispatched.
     */
    private class AgentRetiredListener implements Runnable {
        @Override
        public void run() {
            dispatchFetches();
        }
    }

}
