/*
 * An exchange ad filled from a JSON response: load completes the fetch listener at once with a new
 * FetchResult, show does nothing, and loadPmnDataFromJsonResponse fills the tracking fields and
 * price.
 */
package com.heyzap.exchange;

import android.app.Activity;

import com.heyzap.common.lifecycle.FetchResult;
import com.heyzap.internal.ContextReference;

import org.json.JSONException;
import org.json.JSONObject;

public class PMNExchangeAd extends ExchangeAd {

    public String pmnId;
    public String impressionUrl;
    public String clickUrl;
    public String bidId;
    public double price = 0;

    public PMNExchangeAd(String html, String auid, String tag, String score, ContextReference callerActivity, ExchangeRequestParams requestParameters) {
        super(html, auid, tag, score, 0L, false, null, requestParameters, callerActivity);
    }

    @Override
    public void show(Activity activity) {

    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void load(){
        this.fetchListener.set(new FetchResult());
    }

    public void loadPmnDataFromJsonResponse(String response) throws JSONException {
        JSONObject pmnObject = new JSONObject(response);
        // The three getString calls throw JSONException when a key is missing, leaving any earlier
        // fields already set; bidId and price are optional.
        this.pmnId = pmnObject.getString("pmnId");
        this.impressionUrl = pmnObject.getString("impressionUrl");
        this.clickUrl = pmnObject.getString("clickUrl");
        this.bidId = pmnObject.optString("bidId");
        this.price = pmnObject.optDouble("price", 0);
        // A missing or zero price falls back to the score string, e.g. score "1.5" gives a price
        // of 1.5.
        if(this.price == 0){
            this.price = Double.valueOf(this.score);
        }
    }
}
