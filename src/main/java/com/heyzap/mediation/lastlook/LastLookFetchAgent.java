/*
 * Runs one last-look fetch. It loads the display-config waterfall if the fetch has none, walks the
 * waterfall starting ad network fetches within a load cap, and then asks the exchange to bid
 * against the best mediated result. go() is the re-entry point: the waterfall listener and each
 * finished network fetch call it again, and it picks the next entry through findNextToStart, with
 * progress kept in previouslyVisitedWaterfallIndex and currentLoad. A network found usable now, or
 * the decision that nothing is left, completes availableNowFuture, and its one-time listener runs
 * fetchExchange under a timeout set to the auction close interval. Networks the agent comes to
 * depend on are kept in requiredNetworks for relyingOn, and retire() stops further starts from
 * go() and stops the exchange step.
 */
package com.heyzap.mediation.lastlook;

import com.heyzap.common.concurrency.FutureUtils;
import com.heyzap.common.concurrency.ListenableFuture;
import com.heyzap.common.concurrency.PausableRunnable;
import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.FetchResult;
import com.heyzap.exchange.ExchangeAd;
import com.heyzap.exchange.PMNExchangeAd;
import com.heyzap.internal.Constants;
import com.heyzap.internal.LargeSet;
import com.heyzap.internal.Logger;
import com.heyzap.internal.Provider;
import com.heyzap.mediation.abstr.FetchBackedNetworkAdapter;
import com.heyzap.mediation.abstr.NetworkAdapter;
import com.heyzap.mediation.adapter.AdapterPool;
import com.heyzap.mediation.display.DisplayConfig;
import com.heyzap.mediation.display.DisplayConfigLoader;
import com.heyzap.mediation.filters.InterstitialVideoTracker;
import com.heyzap.mediation.pmn.PMNNetworkAdapter;
import com.heyzap.mediation.pmn.PMNNetworkInfo;
import com.heyzap.sdk.mediation.adapter.HeyzapExchangeAdapter;
import com.heyzap.sdk.segmentation.SegmentManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class LastLookFetchAgent {
    /**
     * Cap on the summed getLoad() of fetches in flight. go() starts a new network only while
     * currentLoad is below it, so an entry with load 1 fills the cap and the next start waits for
     * that fetch to finish.
     */
    private static final int MAX_LOAD = 1;

    /**
     * Completed with the fetch once the waterfall config has loaded. fetchWaterfall sets it only
     * for a non-null config, so a failed load leaves it pending.
     */
    private final SettableFuture<LastLookFetch> fetchWithWaterfallFuture = SettableFuture.create();
    /**
     * Completing this future triggers the exchange request through the listener added in
     * prepareExchangeFetchTrigger. It is set with a network found usable now, or with null when
     * go() finds nothing left to start or wait for.
     */
    private final SettableFuture<FetchAgentResult> availableNowFuture = SettableFuture.create();

    /**
     * Sum of getLoad() for fetches that have started and not finished. start() adds to it before
     * the work is scheduled. The result listener subtracts after calling any
     * OnStartFinishedListener.
     */
    private int currentLoad = 0;
    /**
     * Count of waterfall entries that findNextToStart has already walked past. Entries below it
     * count as already attempted and are never returned again as a new fetch.
     */
    private int previouslyVisitedWaterfallIndex = 0;
    /**
     * Set by retire() and read by isRetired(). Nothing clears it.
     */
    private boolean dead = false;

    private List<DisplayConfig.Network> requiredNetworks = new ArrayList<DisplayConfig.Network>(); // list of networks adding as a dependency
    /**
     * PMN adapters registered by startPMNNetworksIfNeeded, each held once. findNextToStart skips
     * their waterfall entries, and fetchExchange gathers their PMN info for the exchange request.
     */
    List<PMNNetworkAdapter> pmnNetworkAdapters = new ArrayList<PMNNetworkAdapter>();
    /**
     * Makes startPMNNetworksIfNeeded run only on the first go() that has a waterfall and is below
     * the load cap.
     */
    private boolean pmnNetworksStarted = false;

    /**
     * Makes sure the exchange listener and timeout are attached to availableNowFuture only once,
     * however many times go() runs.
     */
    private AtomicBoolean exchangeFetchTriggerPrepared = new AtomicBoolean(false);

     /**
      * The fetch this agent drives. The constructor links it back with setAgent. Its waterfall,
      * displayOptions and fetchLoadOptions steer every decision below.
      */
     final LastLookFetch fetch;
    private final InterstitialVideoTracker interstitialVideoTracker;
    private final Provider<SegmentManager> segmentManager;
    private final AdapterPool adapterPool;
    private final DisplayConfigLoader displayConfigLoader;
    private final PausableRunnable.PauseSignal pauseSignal;
    private final ScheduledExecutorService scheduledExecutorService;
    private final Runnable agentRetiredListener;
    private final LastLookFetchAgentLog log;

    /**
     * Wires in the collaborators and registers the agent on the fetch, so the fetch knows its
     * agent from construction on. Nothing starts until go() is called.
     */
    LastLookFetchAgent(LastLookFetch fetch,
                       InterstitialVideoTracker interstitialVideoTracker,
                       Provider<SegmentManager> segmentManagerProvider,
                       AdapterPool adapterPool,
                       DisplayConfigLoader displayConfigLoader,
                       PausableRunnable.PauseSignal pauseSignal,
                       Runnable agentRetiredListener,
                       ScheduledExecutorService executorService) {
        this.fetch = fetch;
        this.interstitialVideoTracker = interstitialVideoTracker;
        this.segmentManager = segmentManagerProvider;
        this.adapterPool = adapterPool;
        this.displayConfigLoader = displayConfigLoader;
        this.pauseSignal = pauseSignal;
        this.scheduledExecutorService = executorService;
        this.agentRetiredListener = agentRetiredListener; // let the scheduler know its okay to give our fetch to someone else.
        this.log = new LastLookFetchAgentLog(fetch.displayOptions);
        log.fetchAgent =this;
        fetch.setAgent(this);
        log.append("new agent created " + fetch.displayOptions);
    }

    public void go() {
        log.append("go");

        // Runs before the waterfall check, so the exchange trigger and its timeout exist from the
        // first go(), even while the waterfall is still loading.
        prepareExchangeFetchTrigger();

        // Without a waterfall no entry can be chosen. The config is loaded first, and its listener
        // calls go() again.
        if(fetch.waterfall == null) {
            log.append("go - fetching waterfall");
            fetchWaterfall();
        } else {
            log.append("go - waterfall available");
            // Retirement is checked only in this branch, after a waterfall exists.
            if(isRetired()) {
              log.append("go - agent retired, returning");
            } else if(currentLoad < MAX_LOAD) {
                // The now options can drop VIDEO for interstitials under cooldown, while the later
                // options keep every segment-allowed type. So an entry can be needed later but not
                // now.
                DisplayOptions availableNowOptions = this.getAvailableNowDisplayOptions();
                DisplayOptions availableLaterOptions = this.getAvailableLaterDisplayOptions();

                // PMN adapters are registered before the first search, so findNextToStart skips
                // their entries from its first pass.
                if (!pmnNetworksStarted) {
                    startPMNNetworksIfNeeded(availableLaterOptions);
                    pmnNetworksStarted = true;
                }

                log.append("go - finding next to start");

                // Null means either enough networks are ready, or no unattempted entry is still
                // needed.
                NetworkFetchRequest next = findNextToStart(availableNowOptions, availableLaterOptions);
                if(next != null) {
                    log.append("go - starting next: " + next.networkConfig.network + ", " + next.networkConfig.creativeType);
                    start(next);
                } else {
                    // With nothing in flight, no finishing fetch would call go() again. The
                    // exchange is therefore triggered here with a null result, meaning there is no
                    // mediated bid.
                    if (currentLoad == 0) {
                        //get exchange request going asap, since nothing else to wait for.
                        log.append("No more networks to start, and no more networks to wait for. Issue exchange request immediately");
                        availableNowFuture.set(null);
                    } else {
                        log.append("go - already at max load of "+ MAX_LOAD+" - wait");
                    }
                }
            } else {
                log.append("go - already at max load of "+ MAX_LOAD+" - wait");
            }
        }
    }


    /**
     * Registers and warms up the PMN adapters of each waterfall entry whose creative type the
     * given options allow. The PMN info is looked up with the exchange creative type rather than
     * the entry's own, so an entry for STATIC still needs VIDEO info. Adapters without info are
     * logged and left unregistered. initializeNetworkForPMN runs only for adapters that were not
     * started yet.
     */
    private void startPMNNetworksIfNeeded(DisplayOptions displayOptions) {
        for(int i = 0; i < fetch.waterfall.networks.size(); ++i) {
            DisplayConfig.Network networkConfig = fetch.waterfall.networks.get(i);
            // check the display options, as the waterfall may have more creative types than the display options request
            if(displayOptions.getCreativeTypes().contains(networkConfig.creativeType)) {
                NetworkAdapter adapter = adapterPool.get(networkConfig.network);
                if (adapter != null && adapter instanceof PMNNetworkAdapter) {
                    log.append("startPMNNetworksIfNeeded found a PMN network adapter: " + networkConfig.network + "["+networkConfig.creativeType+"]");
                    PMNNetworkAdapter pmnAdapter = (PMNNetworkAdapter) adapter;
                    PMNNetworkInfo pmnInfo = pmnAdapter.getPMNinfoForCreativeType(getCreativeTypeForExchange(displayOptions));
                    if (pmnInfo!= null) {
                        log.append("startPMNNetworksIfNeeded found PMN info: " + pmnInfo.toString() +" for creative/network: " + networkConfig.network + "["+networkConfig.creativeType+"]");
                        log.append("startPMNNetworksIfNeeded starting PMN adapter: " + networkConfig.network);

                        // The same adapter can appear under several creative types in the
                        // waterfall, so it is added only once.
                        if (!pmnNetworkAdapters.contains(pmnAdapter)) {
                            pmnNetworkAdapters.add(pmnAdapter);
                        }

                        if (!adapter.wasStarted()) {
                            pmnAdapter.initializeNetworkForPMN();
                        }
                    } else {
                        log.append("no PMN info for creative/network: " + networkConfig.network + "["+getCreativeTypeForExchange(displayOptions)+"]");
                    }
                }
            }
        }
    }

    /**
     * Starts the waterfall entries of one PMN network after the exchange has returned its ad.
     * STATIC maps to VIDEO, matching getCreativeTypeForExchange. Each entry with that network name
     * and type gets its own start, using the entry's auction type. A success adds the entry to
     * requiredNetworks, so relyingOn reports it. A null adapter starts nothing.
     */
    private void startPMNNetworkRequest(String network, final Constants.CreativeType creativeType){
        /*
            starts a single-shot fetch on the waterfall entries of the given PMN network.
         */
        Constants.CreativeType ct = creativeType;
        if (creativeType == Constants.CreativeType.STATIC) {
            ct = Constants.CreativeType.VIDEO;
        }

        NetworkAdapter adapter = adapterPool.get(network);

        for(int i = 0; i < fetch.waterfall.networks.size(); ++i) {

            DisplayConfig.Network networkConfig = fetch.waterfall.networks.get(i);
            if (network.equals(networkConfig.network) && ct.equals(networkConfig.creativeType)) {
                if (adapter != null) {
                    final FetchOptions fetchOptions = FetchOptions
                            .builder(adapter.getCanonicalName(), ct, networkConfig.getAuctionType())
                            .build();
                    fetchOptions.setSingleShot(true);
                    // capableNow is passed as true. A success here therefore completes
                    // availableNowFuture through start's listener instead of calling go().
                    NetworkFetchRequest request = new NetworkFetchRequest(adapter, networkConfig, fetchOptions, true);
                    start(request, new OnStartFinishedListener() {
                        @Override
                        public void onStartFinished(NetworkFetchRequest entry, boolean success) {
                            if (success) {
                                addRequiredNetwork(entry.networkConfig);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Picks the creative type sent to the exchange: the first type of the ad unit, replaced by
     * VIDEO when the set holds VIDEO or STATIC. For example, an ad unit with {STATIC} yields
     * VIDEO. An empty set makes iterator().next() throw NoSuchElementException.
     */
    private Constants.CreativeType getCreativeTypeForExchange(DisplayOptions displayOptions){
        EnumSet<Constants.CreativeType> creativeTypes = displayOptions.getAdUnit().creativeTypes();
        Constants.CreativeType ct = creativeTypes.iterator().next();
        if (creativeTypes.contains(Constants.CreativeType.VIDEO) || creativeTypes.contains(Constants.CreativeType.STATIC)){
            ct = Constants.CreativeType.VIDEO; //only call for video, we don't support banner for this
        }
        log.append("getCreativeTypeForExchange returning: " + ct);
        return ct;
    }

    /**
     * Walks the whole waterfall on each call, counting entries that are ready now and ready later,
     * and returns the first unattempted entry that is still needed. Ready entries are counted
     * whether they sit before or after previouslyVisitedWaterfallIndex. It returns null once the
     * counts meet fetchLoadOptions.showableCount and fetchCount, or at the end of the list. As a
     * side effect, ready entries join requiredNetworks, and a ready-now entry completes
     * availableNowFuture.
     */
    public NetworkFetchRequest findNextToStart(DisplayOptions availableNowOptions, DisplayOptions availableLaterOptions) {
        log.append("findNextToStart in: " + fetch.displayOptions + " now: " + availableNowOptions + " later: " + availableLaterOptions);
        int availableNowCount = 0;
        int availableCount = 0;
        for(int i = 0; i < fetch.waterfall.networks.size(); ++i) {
            DisplayConfig.Network networkConfig = fetch.waterfall.networks.get(i);
            // The index grows by one for each new entry reached. For example, a first call that
            // returns the entry at index 2 leaves it at 3, so entries 0 to 2 count as already
            // fetched on the next call.
            boolean alreadyFetched = (previouslyVisitedWaterfallIndex > i);
            if (!alreadyFetched){
                previouslyVisitedWaterfallIndex += 1;
            }
            // check the display options, as the waterfall may have more creative types than the display options request
            DisplayOptions nowNetworkOptions = DisplayOptions.builder(availableNowOptions, networkConfig).build();
            DisplayOptions laterNetworkOptions = DisplayOptions.builder(availableLaterOptions, networkConfig).build();

            log.append("findNextToStart - testing availability: " + networkConfig.network + ", " + networkConfig.creativeType + " cts: " + nowNetworkOptions.getCreativeTypes() + " -> " + laterNetworkOptions.getCreativeTypes());

            NetworkAdapter adapter = adapterPool.get(networkConfig.network);

            // contains runs before the null check, so a null adapter falls through to the else-if
            // and is skipped there. Exchange entries are left to fetchExchange.
            if(pmnNetworkAdapters.contains(adapter)){
                //don't request regular fetch if waiting for PMN fetch to return.
                log.append("findNextToStart - skipped PMN network adapter: " + networkConfig.network);
            }else if(adapter != null && !(adapter instanceof HeyzapExchangeAdapter)) {
                boolean capableNow = adapter.isCapable(nowNetworkOptions);
                boolean capableLater = adapter.isCapable(laterNetworkOptions);

                boolean readyNow = adapter.isReady(nowNetworkOptions);
                boolean readyLater = adapter.isReady(laterNetworkOptions);

                FetchOptions fetchOptions = FetchOptions
                        .builder(adapter.getCanonicalName(), networkConfig.creativeType,
                                adapter.getCanonicalName().endsWith("cross_promo") ?
                                        Constants.AuctionType.CROSS_PROMO : Constants.AuctionType.MONETIZATION)
                        .build();
                // A true isReadyForFetch sends the entry to the counting branch, where it is never
                // returned for a new fetch. Only the else branch can start a network.
                if (adapter.isReadyForFetch(fetchOptions)) {
                    if (readyLater){
                        availableCount += 1;
                        log.append("findNextToStart - +1 available soon: " + networkConfig.network + ", " + networkConfig.creativeType);
                    }
                    if (readyNow){
                        availableNowCount += 1;
                        log.append("findNextToStart - +1 available now: " + networkConfig.network + ", " + networkConfig.creativeType);
                        // Completing availableNowFuture here can fire the exchange request while
                        // this walk continues.
                        onFoundAvailableNow(networkConfig);
                    }
                    // Entries that are ready either now or later become dependencies, so relyingOn
                    // reports them while the exchange runs.
                    if (readyNow || readyLater){
                        addRequiredNetwork(networkConfig);
                    }
                } else {
                    if (!alreadyFetched){ //adapter has no fill, and has never been attempted
                        // An entry is started when it could serve a display now and too few
                        // entries are ready now, or it could serve later and too few are ready
                        // later. For example, with showableCount 1 and nothing ready now, a
                        // capable-now entry is returned even if fetchCount is already met.
                        boolean neededForNow = capableNow && availableNowCount < fetch.fetchLoadOptions.showableCount;
                        boolean laterFetchNeeded = capableLater && availableCount < fetch.fetchLoadOptions.fetchCount;

                        if(neededForNow || laterFetchNeeded) {
                            // capableNow tells start() whether a success completes
                            // availableNowFuture or only moves the walk on.
                            return new NetworkFetchRequest(adapter, networkConfig, fetchOptions, capableNow);
                        }
                    }
                }

                // Checked after each usable entry, so the walk stops early once both targets are
                // met. For example, with showableCount 1 and fetchCount 2, two entries ready later
                // (the first also ready now) give counts of 1 and 2, and the search ends after the
                // second.
                if (availableCount >= fetch.fetchLoadOptions.fetchCount &&
                        availableNowCount >= fetch.fetchLoadOptions.showableCount){
                    log.append("findNextToStart - enough networks ready for fetch");
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Adds the entry unless one with an equal network and creative type is already listed. An
     * entry or argument with a null field never counts as a match, so such entries can be added
     * more than once.
     */
    private void addRequiredNetwork(DisplayConfig.Network networkConfig){
        boolean contains = false;
        for (int ci = 0; ci < requiredNetworks.size() && !contains; ci++){
            DisplayConfig.Network n = requiredNetworks.get(ci);
            if (n == null || n.creativeType == null || n.network == null || networkConfig == null || networkConfig.creativeType == null || networkConfig.network == null ){
                contains = false;
            }else {

                contains = n.creativeType.equals(networkConfig.creativeType) && n.network.equals(networkConfig.network);
            }
        }

        if (!contains){
            Logger.debug(this + " adding relyingOn for " + networkConfig);
            requiredNetworks.add(networkConfig);
        }
    }

    /**
     * Runs once per agent. The listener runs on the scheduled executor and reads the mediated
     * winner from the result, or uses a zero score and no network when the result is null. It then
     * starts fetchExchange unless the agent has retired. The timeout added after it uses the
     * fetch's auction close interval in seconds.
     */
    private void prepareExchangeFetchTrigger() {
        if(exchangeFetchTriggerPrepared.compareAndSet(false, true)) {
            availableNowFuture.addListener(new SettableFuture.Listener<FetchAgentResult>() {
                @Override
                public void onComplete(FetchAgentResult result, Throwable error) {
                    double winningCPM = 0.0;  // the last looking info will be persisted in the fetchOptions in order for mediation to determine who wins the auction
                    String topMediatedNetwork = null;
                    Constants.CreativeType creativeType = fetch.displayOptions.getAdUnit().creativeTypes().iterator().next();
                    String networkName = null;
                    if (result != null){
                        winningCPM = result.score;
                        topMediatedNetwork = result.network;
                        creativeType = result.creativeType;
                        networkName  = result.network;
                    }
                    if(!isRetired()){
                        // The exchange creative type comes from the fetch's display options, not
                        // from the result.
                        fetchExchange(networkName, getCreativeTypeForExchange(fetch.displayOptions), winningCPM, topMediatedNetwork);
                    }
                }
            }, scheduledExecutorService);

            log.append("prepareExchangeFetchTrigger - setting timeout for " + fetch.getAuctionCloseIntervalSeconds() + " seconds");
            FutureUtils.addTimeout(availableNowFuture, scheduledExecutorService, fetch.getAuctionCloseIntervalSeconds(), TimeUnit.SECONDS);
        }
    }

    /**
     * Asks the exchange to bid once mediation has a result. It needs a heyzap_exchange waterfall
     * entry of the same creative type, and without one nothing is requested. If a PMN adapter in
     * the waterfall already holds a fill usable now, that entry becomes a dependency and the
     * exchange is not called. Otherwise a single-shot request carries the mediated winner, its
     * score and the registered PMN info.
     */
    private void fetchExchange(final String mediationWinnerAdapterName, final Constants.CreativeType creativeType, final double score, final String topMediatedNetwork) {

        log.append("fetchExchange called with winner: " + mediationWinnerAdapterName + " ct: " + creativeType + " score: " + score);

        DisplayConfig.Network exchangeConfig = null;

        for (DisplayConfig.Network networkConfig: fetch.waterfall.networks){
            if ("heyzap_exchange".equals(networkConfig.network) && creativeType == networkConfig.creativeType){
                exchangeConfig = networkConfig;
                break;
            }
        }

        if (exchangeConfig == null){
            log.append("fetchExchange - skipping, no exchange config found for " + creativeType);
        } else {
            // Grab the current pmn info from the waterfall
            // call these know to be pmn network adapters to see if there is an info set for this creative type
            ArrayList<PMNNetworkInfo> pmnNetworkInfoList = new ArrayList<>();
            for (PMNNetworkAdapter pmnAdapter : this.pmnNetworkAdapters) {
                PMNNetworkInfo pmnNetworkInfo = pmnAdapter.getPMNinfoForCreativeType(creativeType);
                if (pmnNetworkInfo != null) {
                    pmnNetworkInfoList.add(pmnNetworkInfo);
                }
            }

            //find the PMN network adapter and do not fetch if it has a cached fill
            int pmnFillIndex = -1;
            // The loop stops at the first PMN entry with a fill, because pmnFillIndex then leaves
            // -1.
            for(int i = 0; i < fetch.waterfall.networks.size() && pmnFillIndex == -1; ++i) {
                DisplayConfig.Network networkConfig = fetch.waterfall.networks.get(i);
                NetworkAdapter adapter = adapterPool.get(networkConfig.network);
                if (adapter != null  && adapter instanceof PMNNetworkAdapter) {
                    boolean hasPmnFill = ((PMNNetworkAdapter) adapter).hasPMNFill(getAvailableNowDisplayOptions());
                    log.append("fetchExchange found a PMN hasFill? (" + hasPmnFill + ") " +"network adapter: " + networkConfig.network + "["+networkConfig.creativeType+","+fetch.displayOptions.getTag()+"]");
                    if (hasPmnFill ){
                        pmnFillIndex = i;
                    }
                }
            }

            if (pmnFillIndex != -1){
                //add a dependency on the PMN network that has a cached fill
               DisplayConfig.Network networkConfig = fetch.waterfall.networks.get(pmnFillIndex);
               addRequiredNetwork(networkConfig);
            } else {
                FetchOptions fetchOptions = FetchOptions
                        .builder("heyzap_exchange", creativeType, Constants.AuctionType.MONETIZATION)
                        .setPMNInfo(mediationWinnerAdapterName, pmnNetworkInfoList)
                        .build();
                // The segment transform runs before the score, network and single-shot fields are
                // set, so those values land on the options it returns.
                fetchOptions = segmentManager.get().transform(fetchOptions);
                fetchOptions.setTopMediatedScore(score);
                fetchOptions.setTopMediatedNetwork(topMediatedNetwork);
                fetchOptions.setSingleShot(true);

                // The pool entry under heyzap_exchange is cast to HeyzapExchangeAdapter. A missing
                // adapter skips the request.
                final HeyzapExchangeAdapter adapter = (HeyzapExchangeAdapter) adapterPool.get("heyzap_exchange");
                if (adapter != null) {
                    log.append("fetchExchange calling exchangeAdapter.start");
                    adapter.start(fetchOptions);

                    SettableFuture<FetchResult> immortalFetchFuture = adapter.awaitFetchResult(fetchOptions);
                    // The adapter's own future is wrapped, so the listener is bounded by the
                    // exchange entry's ttl in milliseconds and runs on the scheduled executor.
                    final SettableFuture<FetchResult> fetchFuture = FutureUtils.wrapTimeout(immortalFetchFuture, scheduledExecutorService, exchangeConfig.getTtl(), TimeUnit.MILLISECONDS);
                    fetchFuture.addListener(new SettableFuture.Listener<FetchResult>() {
                        @Override
                        public void onComplete(FetchResult result, Throwable error) {
                            boolean success = false;

                            if (result != null && result.success) {
                                success = true;

                                // Networks stay enabled only when the exchange ad was handed on to
                                // a PMN network. Any other success, including one where no cached
                                // ad is found, disables the unfilled networks.
                                if(!processPMNExchangeAd(adapter, creativeType)){
                                    // if exchange wins, the non-filling networks are disabled.
                                    fetch.disableUnfilledNetworks();
                                }
                            }

                            log.append("fetchExchange finished: " + mediationWinnerAdapterName +
                                    " ct: " + creativeType +
                                    " score: " + score + " " +
                                    (success ? "success" : "failed: " + error));
                        }
                    }, scheduledExecutorService);
                }
            }
        }
    }

    /**
     * Looks up the ad the exchange just cached, using the later display options narrowed to the
     * exchange creative type. A PMNExchangeAd is released from the exchange adapter and passed to
     * the PMN adapter named by its pmnId. On success, that network is fetched through
     * startPMNNetworkRequest. Returns true only on that path; a non-PMN ad, no cached ad, a
     * missing PMN adapter or a failed populate all return false.
     */
    private boolean processPMNExchangeAd(HeyzapExchangeAdapter exchangeAdapter, Constants.CreativeType creativeType){
        log.append("processPMNExchangeAd called for : [" + creativeType +"]");
        //This will be called by the post exchange ad processing

        //creative Type needs to be passed in for matching.
        DisplayOptions dOpts = segmentManager.get().transformDisplayForFetch(fetch.displayOptions, false);
        dOpts = new DisplayOptions(dOpts.getAdUnit(),
                dOpts.getTag(),
                dOpts.getAuctionTypes(),
                dOpts.getNetworks(),
                LargeSet.of(getCreativeTypeForExchange(dOpts)));
        FetchBackedNetworkAdapter.CachedAd cachedAd = exchangeAdapter.getCachedAd(dOpts);

        log.append("processPMNExchangeAd cachedAd = "+cachedAd);
        if(cachedAd != null){
            HeyzapExchangeAdapter.CachedExchangeAd cachedExchangeAd = (HeyzapExchangeAdapter.CachedExchangeAd) cachedAd;
            ExchangeAd exchangeAd = cachedExchangeAd.getAd();

            if (exchangeAd instanceof PMNExchangeAd) {
                PMNExchangeAd pmnExchangeAd = (PMNExchangeAd) exchangeAd;
                // relinquish ownership of the cachedAd (this could also be done by exchangeAdapter.show)
                exchangeAdapter.resetFetchState(cachedAd);
                NetworkAdapter networkAdapter = adapterPool.get(pmnExchangeAd.pmnId);
                if (networkAdapter != null && (networkAdapter instanceof PMNNetworkAdapter)) {
                    PMNNetworkAdapter pmnNetworkAdapter = (PMNNetworkAdapter) networkAdapter;
                    if (pmnNetworkAdapter.populatePMNResponse(creativeType, pmnExchangeAd)) {
                        log.append("processPMNExchangeAd success for network: " + pmnExchangeAd.pmnId + " [" + creativeType + "]");
                        startPMNNetworkRequest(pmnExchangeAd.pmnId, creativeType);
                        return true;
                    } else {
                        log.append("fillPMNResponse failed for network: " + pmnExchangeAd.pmnId + " [" + creativeType + "]");
                    }
                } else {
                    log.append("processPMNExchangeAd cannot find PMN adapter for " + pmnExchangeAd.pmnId);
                }
            }
        }

        return false;
    }

    /**
     * Reads the current config through peek and completes fetchWithWaterfallFuture only when a
     * config comes back. go() runs again either way. With no config the waterfall is still null,
     * so go() calls fetchWaterfall once more.
     */
    private void fetchWaterfall() {
        displayConfigLoader.peek().addListener(new SettableFuture.Listener<DisplayConfig>() {
            @Override
            public void onComplete(DisplayConfig result, Throwable error) {
                if(result != null) {
                    fetch.setWaterfall(result);
                    fetchWithWaterfallFuture.set(fetch);
                }
                go();
            }
        }, scheduledExecutorService);
    }

    /**
     * Starts a request with no completion callback.
     */
    private void start(NetworkFetchRequest entry) {
        start(entry, null);
    }

    /**
     * Reserves the entry's load at once, before the work is scheduled, so a go() that runs in the
     * meantime sees the slot taken. The fetch itself runs through a PausableRunnable tied to
     * pauseSignal. When the fetch finishes, fails or passes the entry's ttl, the listener runs on
     * the scheduled executor. It calls any OnStartFinishedListener, releases the load, and then
     * either reports the network as available now or continues the waterfall.
     */
    private void start(final NetworkFetchRequest entry, final OnStartFinishedListener listener) {
        // We want to reserve a spot for this soon.
        currentLoad += entry.networkConfig.getLoad();

        log.append("start called for adapter: " + entry.adapter.getCanonicalName() + "[" + entry.fetchOptions.getCreativeType() + "]");

        new PausableRunnable(pauseSignal, scheduledExecutorService) {
            @Override
            public void runWhenUnpaused() {
                // The transform happens when the runnable's work runs, not when start() is called.
                final FetchOptions fetchOptions = segmentManager.get().transform(entry.fetchOptions);
                log.append("start calling adapter start: " + entry.adapter.getCanonicalName() + "[" + entry.fetchOptions.getCreativeType() + "] fo = "+fetchOptions);
                entry.adapter.start(fetchOptions);

                SettableFuture<FetchResult> immortalFetchFuture = entry.adapter.awaitFetchResult(fetchOptions);

                final ListenableFuture<FetchResult> fetchFuture = FutureUtils.wrapTimeout(immortalFetchFuture, scheduledExecutorService, entry.networkConfig.getTtl(), TimeUnit.MILLISECONDS);
                fetchFuture.addListener(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        FetchResult fetchResult = null;
                        // An interrupted or failed get leaves success false and fetchResult null,
                        // so the outcome is treated as a failure below.
                        try {
                            fetchResult = fetchFuture.get();
                            success = fetchResult.success;
                            if(!success && fetchResult.getFetchFailure() != null) {
                                fetchResult.getFetchFailure().toString();
                            }
                        } catch (InterruptedException | ExecutionException e) {
                            if (!(e.getCause() instanceof TimeoutException)) {
                                String s = "fetch failed: " + e;
                            }
                        }

                        log.append("start - " + entry.adapter.getCanonicalName() + " " + entry.networkConfig.creativeType + " " + (success ? "success: " : "failure: ") + fetchResult);

                        // The callback runs before the load is released and before go() is called
                        // again.
                        if(listener != null) {
                            listener.onStartFinished(entry, success);
                        }

                        currentLoad -= entry.networkConfig.getLoad();
                        // Only a success that is usable now completes the available-now future.
                        // Any other outcome moves on down the waterfall; only a failure marks the
                        // network unfilled, so a success that is only capable later stays enabled.
                        if(success && entry.capableNow) {

                            onFoundAvailableNow(entry.networkConfig);
                        } else {
                            if(!success) {
                                fetch.markNetworkUnfilled(entry.networkConfig);
                            }
                            go();
                        }
                    }
                }, scheduledExecutorService);
            }
        }.run();
    }

    /**
     * Completes availableNowFuture with the entry's creative type, network name and score. The
     * exchange listener passes these on as the top mediated bid. networkConfig.score must be
     * non-null, because doubleValue is called on it.
     */
    private void onFoundAvailableNow(DisplayConfig.Network networkConfig) {

        log.append("onFoundAvailableNow - called for "+networkConfig.network + " [" + networkConfig.creativeType + "]");
        FetchAgentResult agentResult = new FetchAgentResult(networkConfig.creativeType, networkConfig.network, networkConfig.score.doubleValue());
        availableNowFuture.set(agentResult);

    }

    /**
     * Segment-transformed options for what can be shown right away. For interstitials, VIDEO is
     * removed while the interstitial video cooldown for the waterfall's interval has not expired,
     * or when video interstitials are disabled. Video entries can then count only as available
     * later. The removal changes the creative type set of the options returned here.
     */
    private DisplayOptions getAvailableNowDisplayOptions() {
        DisplayOptions availableNowOptions = segmentManager.get().transformDisplayForFetch(fetch.displayOptions, true);
        if(fetch.displayOptions.getAdUnit() == Constants.AdUnit.INTERSTITIAL) {
            if(!interstitialVideoTracker.interstitialCooldownExpired(fetch.waterfall.interstitialVideoInterval) || !fetch.waterfall.interstitialVideoEnabled) {
                availableNowOptions.getCreativeTypes().remove(Constants.CreativeType.VIDEO);
            }
        }
        return  availableNowOptions;
    }

    /**
     * Segment-transformed options for fetches that may be shown later, with no cooldown applied.
     */
    private DisplayOptions getAvailableLaterDisplayOptions() {
        return  segmentManager.get().transformDisplayForFetch(fetch.displayOptions, false);
    }

    /**
     * Completed with the fetch once its waterfall is set. Nothing completes it while the config
     * load keeps returning null.
     */
    public SettableFuture<LastLookFetch> getFetchWithWaterfallFuture() {
        return fetchWithWaterfallFuture;
    }

    /**
     * Marks the agent dead and notifies the listener given at construction. Once a waterfall
     * exists, a retired agent starts no more networks from go(), and the trigger listener skips
     * the exchange fetch. Fetches already in flight still run their listeners.
     */
    void retire(){
        log.append("agent ("+this+") retiring");
        dead = true;
        agentRetiredListener.run();
    }

    boolean isRetired(){
        return dead;
    }

    /**
     * Matches the creative type by enum identity and the network name by equals against
     * requiredNetworks.
     */
    boolean relyingOn(String network, Constants.CreativeType type){
        /*
        returns true if the agent is relying on the given network to fill its requirement.
         */

        for (DisplayConfig.Network networkEntry: requiredNetworks){
            if (type == networkEntry.creativeType && network.equals(networkEntry.network)){
                return true;
            }
        }

        return false;
    }

    /**
     * One chosen waterfall entry with its adapter and fetch options. capableNow decides whether a
     * successful fetch completes availableNowFuture or only lets go() continue.
     */
    public static class NetworkFetchRequest {
        public final NetworkAdapter adapter;
        public final DisplayConfig.Network networkConfig;
        public final FetchOptions fetchOptions;
        public final boolean capableNow;

        public NetworkFetchRequest(NetworkAdapter adapter, DisplayConfig.Network networkConfig, FetchOptions fetchOptions, boolean capableNow) {
            this.adapter = adapter;
            this.networkConfig = networkConfig;
            this.fetchOptions = fetchOptions;
            this.capableNow = capableNow;
        }
    }

    /**
     * Receives the outcome of a started fetch before its load is released.
     */
    private interface OnStartFinishedListener {
        void onStartFinished(NetworkFetchRequest entry, boolean success);
    }

    /**
     * Mediated result passed through availableNowFuture to the exchange trigger. success() is true
     * when no error was given. The error constructor fills in UNKNOWN, "unknown" and a zero score.
     */
    private class FetchAgentResult {
        public final Constants.CreativeType creativeType;
        public final String network;
        public final double score;
        public final String error;

        private FetchAgentResult(Constants.CreativeType creativeType, String network, double score) {
            this.creativeType = creativeType;
            this.network = network;
            this.score = score;
            this.error = null;
        }

        private FetchAgentResult(String error) {
            this.creativeType = Constants.CreativeType.UNKNOWN;
            this.network = "unknown";
            this.score = 0;
            this.error = error;
        }

        public boolean success() {
            return this.error == null;
        }
    }
}
