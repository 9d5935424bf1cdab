/*
 * Lets a mediated ad network serve programmatic (PMN) placements from exchange responses stored
 * per creative type. populatePMNResponse records a response only for a programmatic placement, and
 * fetchWithRetries then lets a programmatic fetch proceed only once such a response is stored.
 * Otherwise the fetch is failed as skipped. The stored map is the state these methods share, and
 * subclasses supply placement lookup and fill checks. Helper methods start the network once for
 * PMN use and fire impression and click tracking GETs.
 */
package com.heyzap.mediation.pmn;

import android.text.TextUtils;

import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.FetchResult;
import com.heyzap.common.net.APIClient;
import com.heyzap.exchange.PMNExchangeAd;
import com.heyzap.http.RequestParams;
import com.heyzap.http.SyncJsonHttpResponseHandler;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;
import com.heyzap.mediation.abstr.FetchBackedNetworkAdapter;

import java.util.HashMap;
import java.util.Map;

public abstract class PMNNetworkAdapter extends FetchBackedNetworkAdapter {

	/**
	 * Holds at most one exchange ad per creative type; populatePMNResponse never overwrites an
	 * entry.
	 */
	protected Map<Constants.CreativeType, PMNExchangeAd> pmnExchangeAds = new HashMap<Constants.CreativeType, PMNExchangeAd>();

	public abstract String getPlacementIdForCreative(Constants.CreativeType creative);
	public abstract boolean hasPMNFill(DisplayOptions displayOptions);
	public abstract PMNNetworkInfo  getPMNinfoForCreativeType(Constants.CreativeType creativeType);

	protected void fetchWithRetries(FetchStateMachine fsm, FetchOptions fetchOptions) {
	
		Constants.CreativeType creativeType = fetchOptions.getCreativeType();
		String placementId = getPlacementIdForCreative(creativeType);
		boolean skip = false;
		
		// A stored exchange response lets a programmatic placement go through the normal fetch.
		if (pmnExchangeAds.containsKey(creativeType)) {
			skip = false;
		} 
		else if (!getConfiguration().isProgrammatic(placementId)) { 
			// non-programmatic placements fetch normally
			skip = false;
		} else {
			// A programmatic placement with no stored response yet is not fetched.
			skip = true;	
		}
		
		if (skip) {
			Logger.debug("PMNNetworkAdapter: Skipping PMN placement for network: " + getCanonicalName() + "[" + creativeType + "]");
			// The callback event fires before the state machine fails, and the SKIPPED reason
			// marks this as a deliberate skip.
			onCallbackEvent("fetch_failed");
			fsm.setFailed(new FetchFailure(Constants.FetchFailureReason.SKIPPED, "Skipped due to PMN creative"));
		} 
		else {
			super.fetchWithRetries(fsm, fetchOptions);
		}
	}
	
	public boolean populatePMNResponse(Constants.CreativeType creativeType, PMNExchangeAd pmnAd) {	
		boolean success = false;
		
		// The first response for a creative type wins; a repeat call returns false and keeps the
		// stored ad.
		if (pmnExchangeAds.containsKey(creativeType)) {
			String msg = new String("PMNNetworkAdapter: populatePMNResponse called with existing creativeType! network: "
									+ getCanonicalName() + "[" + creativeType + "]");
			Logger.debug(msg);
			return success;
		}
		
		String placementId = getPlacementIdForCreative(creativeType);

        // A null or empty placement id returns false without storing anything.
        if (TextUtils.isEmpty(placementId)) {
        	return success;
        }

        // Responses for non-programmatic placements are dropped and false is returned.
        if (getConfiguration().isProgrammatic(placementId) ) {
			success = true;
			pmnExchangeAds.put(creativeType, pmnAd);
		}		

		return success;
	}
	
	public void initializeNetworkForPMN() {
		// compareAndSet flips the flag once, so repeated calls submit at most one start task.
		if (adapterStarting.compareAndSet(false, true)) { 
			uiThreadExecutorService.submit( 
				new Runnable() {
					@Override
					public void run() {
						onStart();
						// Adapters that start synchronously are marked started here; for async
						// ones this method leaves adapterStarted unset.
						if (!isAdapterStartAsync()){
							adapterStarted.set(FetchResult.SUCCESS);
						}
					}
				}
			);
		}
	}
	
	protected void reportImpression(PMNExchangeAd mExchangeAd) {	
		Logger.debug("AdColonyAdapter: reporting impression for PMN");
		// Without a URL no request is sent.
		if (!TextUtils.isEmpty(mExchangeAd.impressionUrl)) {
			RequestParams requestParams = new RequestParams();
            // The handler overrides nothing.
            SyncJsonHttpResponseHandler httpResponseHandler = new SyncJsonHttpResponseHandler() {
            };
            APIClient.simpleGet(getContextRef().getActivity(), mExchangeAd.impressionUrl, requestParams, httpResponseHandler);
		}
	}

	protected void reportClick(PMNExchangeAd mExchangeAd) {	
		Logger.debug("AdColonyAdapter: reporting click for PMN");
		// Sent as a GET with empty parameters, like the impression report.
		if (!TextUtils.isEmpty(mExchangeAd.clickUrl)) {
			RequestParams requestParams = new RequestParams();
            SyncJsonHttpResponseHandler httpResponseHandler = new SyncJsonHttpResponseHandler() {
            };
            APIClient.simpleGet(getContextRef().getActivity(), mExchangeAd.clickUrl, requestParams, httpResponseHandler);
		}
	}

}
