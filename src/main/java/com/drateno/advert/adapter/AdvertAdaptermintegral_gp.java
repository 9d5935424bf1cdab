/*
 * Connects the Mintegral ad SDK to the host ad framework as the "mintegral_gp" channel, covering
 * interstitial video, rewarded video and splash ads. initSdk reads an app id and key from online
 * config and starts the SDK. initInterstitialAd and initVideoAd then each build one handler from
 * the configured unit and placement ids and attach a listener field to it. Reload methods store
 * the caller's reload callback in the base class before asking a handler to load, and show methods
 * store the show callback before playing a ready ad; the listeners forward SDK events to whichever
 * stored callback is current. The splash path runs initSdk itself and builds its handler inside
 * the success callback.
 */
package com.drateno.advert.adapter;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mintegral.msdk.interstitialvideo.out.MTGInterstitialVideoHandler;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.MTGSplashHandler;
import com.mintegral.msdk.out.MTGSplashLoadListener;
import com.mintegral.msdk.out.MTGSplashShowListener;
import com.mintegral.msdk.out.RewardVideoListener;
import com.drateno.advert.AdapterAdvertBase;
import com.drateno.advert.AdvertInfoData;
import com.drateno.advert.Yodo1AdCallback;
import com.drateno.advert.Yodo1AdInitializeCallback;
import com.drateno.advert.Yodo1ReloadCallback;
import com.drateno.advert.onlineconfig.Yodo1OnlineConfigAgent;
import com.drateno.onlineconfig.Yodo1OnlineConfig;
import com.drateno.sdk.kit.YLog;
import com.drateno.sdk.kit.Yodo1Privacy;

import java.util.Map;

public class AdvertAdaptermintegral_gp extends AdapterAdvertBase {

    private static final String CHANNEL_CODE = "mintegral_gp";
    private static final String TAG = "[AdvertAdaptermintegral_gp] ";

    /**
     * Each key is looked up together with the channel code and an ad type, so the same key can
     * hold a different value under each type; initSdk relies on this when it searches for the app
     * id and key.
     */
    private static final String KEY_APP_ID = "ad_mintegral_gp_appid";
    private static final String KEY_APP_KEY = "ad_mintegral_gp_appkey";
    private static final String KEY_UNIT_ID_INTERSTITIAL = "ad_mintegral_gp_interstitialUnitId";
    private static final String KEY_PLACEMENT_ID_INTERSTITIAL = "ad_mintegral_gp_interstitialPlacementId";
    private static final String KEY_UNIT_ID_REWARDED_VIDEO = "ad_mintegral_gp_rewardUnitId";
    private static final String KEY_PLACEMENT_ID_REWARDED_VIDEO = "ad_mintegral_gp_rewardPlacementId";
    private static final String KEY_UNIT_ID_SPLASH = "ad_mintegral_gp_splashUnitId";
    private static final String KEY_PLACEMENT_ID_SPLASH = "ad_mintegral_gp_splashPlacementId";

    /**
     * These stay null until the matching init method succeeds. The readiness checks and reload
     * methods test for null, so calling them before init does nothing and does not throw.
     */
    private MTGInterstitialVideoHandler interstitialVideoHandler;
    private MTGRewardVideoHandler rewardVideoHandler;
    /**
     * Only showSplashAdvert assigns this handler, so the lifecycle methods forward nothing until a
     * splash has been requested.
     */
    private MTGSplashHandler splashHandler;

    @Override
    public String getAdapterVersion() {
        // The adapter version has a fourth component that the SDK version strings returned below
        // do not have.
        return "15.3.11.2";
    }

    @Override
    public String getAdvertCode() {
        return CHANNEL_CODE;
    }

    @Override
    public AdvertInfoData getAdvertInfoData() {
        // Reports three supported ad types and the two network permissions that the SDK needs.
        AdvertInfoData data = new AdvertInfoData();
        data.sdkVersion = getSdkVersion();
        data.adapterVersion = getAdapterVersion();
        data.adTypes = new Yodo1OnlineConfigAgent.AdvertType[]{Yodo1OnlineConfigAgent.AdvertType.Platform_SplashAd,
                Yodo1OnlineConfigAgent.AdvertType.Platform_InterstitialAd,
                Yodo1OnlineConfigAgent.AdvertType.Platform_VideoAd};
        data.permissions = new String[]{"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"};
        return data;
    }

    @Override
    public String getSDKVesion() {
        // getSDKVesion and getSdkVersion are separate overrides that return the same string, so
        // both must be changed together.
        return "15.3.11";
    }

    @Override
    public String getSdkVersion() {
        return "15.3.11";
    }

    @Override
    public void initInterstitialAd(Activity activity, Yodo1AdInitializeCallback callback) {
        // A null callback returns before any work, so no handler is built and the initialized flag
        // stays false.
        if (callback == null) return;
        // A repeat call after a successful init returns without invoking the callback at all.
        if (isInterInitialized()) return;
        String interUnitId = Yodo1OnlineConfigAgent.getKeyConfigParam(Yodo1OnlineConfigAgent.AdvertType.Platform_InterstitialAd, CHANNEL_CODE, KEY_UNIT_ID_INTERSTITIAL);
        String interPlacementId = Yodo1OnlineConfigAgent.getKeyConfigParam(Yodo1OnlineConfigAgent.AdvertType.Platform_InterstitialAd, CHANNEL_CODE, KEY_PLACEMENT_ID_INTERSTITIAL);
        // The unit id is checked first, so when both ids are missing only the unit id error is
        // reported.
        if (TextUtils.isEmpty(interUnitId)) {
            YLog.d(TAG + "Initialize interstitial ad failure, interUnitId is null");
            callback.onInitializeFailed(5, 0, "interUnitId is null", getAdvertCode());
            return;
        }
        if (TextUtils.isEmpty(interPlacementId)) {
            YLog.d(TAG + "Initialize interstitial ad failure, interPlacementId is null");
            callback.onInitializeFailed(5, 0, "interPlacementId is null", getAdvertCode());
            return;
        }
        // The constructor takes the placement id before the unit id, the reverse of the order in
        // which they were read.
        interstitialVideoHandler = new MTGInterstitialVideoHandler(activity, interPlacementId, interUnitId);
        interstitialVideoHandler.setInterstitialVideoListener(interstitialVideoListener);
        // The flag is set before the success callback fires, so a call made from inside that
        // callback returns early at the check above.
        setInterInitialized(true);
        YLog.d(TAG + "Initialize interstitial ad successful, interPlacementId: " + interPlacementId + " interUnitId: " + interUnitId);
        callback.onInitializeSuccess(getAdvertCode());
    }

    @Override
    public void initSdk(Activity activity, Yodo1AdInitializeCallback callback) {
        if (callback == null) return;
        String appId = Yodo1OnlineConfigAgent.getKeyConfigParam(Yodo1OnlineConfigAgent.AdvertType.Platform_VideoAd, CHANNEL_CODE, KEY_APP_ID);
        String appKey = Yodo1OnlineConfigAgent.getKeyConfigParam(Yodo1OnlineConfigAgent.AdvertType.Platform_VideoAd, CHANNEL_CODE, KEY_APP_KEY);
        // The fallback runs only when both values are empty. Example: if the video entry has an
        // app id but no key, neither the interstitial nor the splash entry is consulted, and the
        // check below fails.
        if (TextUtils.isEmpty(appId) && TextUtils.isEmpty(appKey)) {
            appId = Yodo1OnlineConfigAgent.getKeyConfigParam(Yodo1OnlineConfigAgent.AdvertType.Platform_InterstitialAd, CHANNEL_CODE, KEY_APP_ID);
            appKey = Yodo1OnlineConfigAgent.getKeyConfigParam(Yodo1OnlineConfigAgent.AdvertType.Platform_InterstitialAd, CHANNEL_CODE, KEY_APP_KEY);
        }
        if (TextUtils.isEmpty(appId) && TextUtils.isEmpty(appKey)) {
            appId = Yodo1OnlineConfigAgent.getKeyConfigParam(Yodo1OnlineConfigAgent.AdvertType.Platform_SplashAd, CHANNEL_CODE, KEY_APP_ID);
            appKey = Yodo1OnlineConfigAgent.getKeyConfigParam(Yodo1OnlineConfigAgent.AdvertType.Platform_SplashAd, CHANNEL_CODE, KEY_APP_KEY);
        }

        // Either value missing is a failure, and the error message passed in this case is empty.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            YLog.d(TAG + "Initialize sdk failure, AppID or AppKey is null");
            callback.onInitializeFailed(5, 0, "", getAdvertCode());
        } else {
            MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();

            // Consent is applied before sdk.init so the SDK starts with the user's current
            // choices.
            updatePrivacyConsent(activity);

            Map<String, String> map = sdk.getMTGConfigurationMap(appId, appKey);
            // The SDK is initialised with the Application taken from the activity, not with the
            // activity itself.
            sdk.init(map, activity.getApplication());
            setInitialized(true);
            YLog.d(TAG + "Initialize sdk successful, AppID: " + appId);
            callback.onInitializeSuccess(getAdvertCode());
        }
    }

    @Override
    public void initVideoAd(Activity activity, Yodo1AdInitializeCallback callback) {
        if (callback == null) return;
        if (isVideoInitialized()) return;
        String videoUnitId = Yodo1OnlineConfigAgent.getKeyConfigParam(Yodo1OnlineConfigAgent.AdvertType.Platform_VideoAd, CHANNEL_CODE, KEY_UNIT_ID_REWARDED_VIDEO);
        String videoPlacementId = Yodo1OnlineConfigAgent.getKeyConfigParam(Yodo1OnlineConfigAgent.AdvertType.Platform_VideoAd, CHANNEL_CODE, KEY_PLACEMENT_ID_REWARDED_VIDEO);
        if (TextUtils.isEmpty(videoUnitId)) {
            YLog.d(TAG + "Initialize rewarded video ad failure, videoUnitId is null");
            callback.onInitializeFailed(5, 0, "videoUnitId is null", getAdvertCode());
            return;
        }
        if (TextUtils.isEmpty(videoPlacementId)) {
            YLog.d(TAG + "Initialize rewarded video ad failure, videoPlacementId is null");
            callback.onInitializeFailed(5, 0, "videoPlacementId is null", getAdvertCode());
            return;
        }
        rewardVideoHandler = new MTGRewardVideoHandler(activity, videoPlacementId, videoUnitId);
        rewardVideoHandler.setRewardVideoListener(rewardVideoListener);
        setVideoInitialized(true);
        YLog.d(TAG + "Initialize rewarded video ad successful, videoPlacementId: " + videoPlacementId + " videoUnitId: " + videoUnitId);
        callback.onInitializeSuccess(getAdvertCode());
    }

    @Override
    public boolean interstitialAdvertIsLoaded(Activity activity) {
        // Ready means the SDK reports a loaded ad; a handler that was never built counts as not
        // loaded.
        return interstitialVideoHandler != null && interstitialVideoHandler.isReady();
    }

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onCreateApplication(Application application) {
    }

    @Override
    public void onDestroy(Activity activity) {
        // Lifecycle events reach only the splash handler; the interstitial and rewarded handlers
        // receive none of them.
        if (splashHandler != null) splashHandler.onDestroy();
    }

    @Override
    public void onPause(Activity activity) {
        if (splashHandler != null) splashHandler.onPause();
    }

    @Override
    public void onResume(Activity activity) {
        if (splashHandler != null) splashHandler.onResume();
    }

    @Override
    public void reloadInterstitialAdvert(Activity activity, Yodo1ReloadCallback callback) {
        YLog.d(TAG + "Loading interstitial ad...");
        // The callback is stored before load is called so that the listener's load events reach
        // this caller, not an earlier one.
        setReloadInterCallback(callback);
        // Consent is pushed again on each reload, so a privacy change made after init applies to
        // the next load.
        updatePrivacyConsent(activity);
        // A load is requested only when init built the handler and no ad is ready. An ad that is
        // already ready does not trigger a reload, and onVideoLoadSuccess does not fire again.
        if (interstitialVideoHandler != null && !interstitialAdvertIsLoaded(activity)) {
            interstitialVideoHandler.load();
        }
    }

    @Override
    public void reloadVideoAdvert(Activity activity, Yodo1ReloadCallback callback) {
        // This replaces any earlier reload callback, so only the latest caller hears about the
        // result.
        setReloadVideoCallback(callback);
        YLog.d(TAG + "Loading rewarded video ad...");
        updatePrivacyConsent(activity);
        // Nothing loads before init has built the handler, and an ad that is already ready is not
        // reloaded.
        if (rewardVideoHandler != null && !videoAdvertIsLoaded(activity)) {
            rewardVideoHandler.load();
        }
    }

    @Override
    public void setPrivacy(Yodo1Privacy privacy, Activity activity) {
        super.setPrivacy(privacy, activity);
    }

    @Override
    public void showIntersititalAdvert(Activity activity, Yodo1AdCallback callback) {
        // The callback is stored even when no ad is ready; in that case nothing is shown and this
        // method raises no event itself.
        setInterstitialCallback(callback);
        YLog.d(TAG + "Showing interstitial ad...");
        if (interstitialAdvertIsLoaded(activity)) {
            interstitialVideoHandler.show();
        }
    }

    @Override
    public void showSplashAdvert(final Activity activity, final Yodo1AdCallback callback) {
        YLog.d(TAG, "showSplashAdvert: ");

        // The splash path calls initSdk with its own callback instead of relying on an earlier
        // init, so the handler is built only after init reports success.
        initSdk(activity, new Yodo1AdInitializeCallback() {
            @Override
            public void onInitializeFailed(int errorCode, int adErrorCode, String adErrorMsg, String advertCode) {
                YLog.d(TAG, "onInitializeFailed() called with: errorCode = [" + errorCode + "], adErrorCode = [" + adErrorCode + "], adErrorMsg = [" + adErrorMsg + "], advertCode = [" + advertCode + "]");
            }

            @Override
            public void onInitializeSuccess(String advertCode) {

                // The splash ids are read only after init succeeds, and a missing id is reported
                // through the show callback's onAdError rather than an init callback.
                String splashUnitId = Yodo1OnlineConfigAgent.getKeyConfigParam(Yodo1OnlineConfigAgent.AdvertType.Platform_SplashAd, CHANNEL_CODE, KEY_UNIT_ID_SPLASH);
                String splashPlacementId = Yodo1OnlineConfigAgent.getKeyConfigParam(Yodo1OnlineConfigAgent.AdvertType.Platform_SplashAd, CHANNEL_CODE, KEY_PLACEMENT_ID_SPLASH);
                if (TextUtils.isEmpty(splashUnitId)) {
                    YLog.d(TAG + "Initialize Splash ad failure, splashUnitId is null");
                    callback.onAdError(5, "splashUnitId is null", getAdvertCode());
                    return;
                }
                if (TextUtils.isEmpty(splashPlacementId)) {
                    YLog.d(TAG + "Initialize Splash ad failure, splashPlacementId is null");
                    callback.onAdError(5, "splashPlacementId is null", getAdvertCode());
                    return;
                }

                // Example: a config value of "5" gives a five-unit countdown, a missing value
                // falls back to "3", and a value such as "abc" throws, is logged, and leaves
                // countDownTime at 3.
                int countDownTime = 3;
                String splashShowTime = Yodo1OnlineConfig.getInstance().getConfigParam("Platform_SplashAdShowTime", "3");
                try {
                    countDownTime = Integer.parseInt(splashShowTime);
                } catch (NumberFormatException e) {
                    YLog.w("mintegral_gp" + " countDownTime exception, default data will be used");
                }

                YLog.d(TAG, "splashUnitId: " + splashUnitId + " splashPlacementId: " + splashPlacementId + " countDownTime: " + countDownTime);
                // The handler is rebuilt on every splash request and replaces any earlier one held
                // by the lifecycle methods.
                splashHandler = new MTGSplashHandler(splashPlacementId, splashUnitId, true, countDownTime);
                splashHandler.setLoadTimeOut(5L);
                splashHandler.setSplashLoadListener(new MTGSplashLoadListener() {
                    @Override
                    public void onLoadFailed(String error, int demandSourceId) {
                        YLog.d(TAG, "onLoadFailed error: " + error);
                        // Both a load failure and a show failure are reported through onAdError
                        // with the same code.
                        callback.onAdError(2, error, getAdvertCode());
                    }

                    @Override
                    public void onLoadSuccessed(int demandSourceId) {
                        YLog.d(TAG, "onLoadSuccessed: ");
                        callback.onEvent(3, getAdvertCode());
                    }
                });

                splashHandler.setSplashShowListener(new MTGSplashShowListener() {
                    @Override
                    public void onAdClicked() {
                        YLog.d(TAG, "onAdClicked");
                        callback.onEvent(2, getAdvertCode());
                    }

                    @Override
                    public void onAdTick(long millisUntilFinished) {
                        YLog.d(TAG, "onAdTick: " + millisUntilFinished);
                    }

                    @Override
                    public void onDismiss(int dismissType) {
                        YLog.d(TAG, "onDismiss:");
                        callback.onEvent(0, getAdvertCode());
                        // After dismissal the content view is cleared and the activity is
                        // finished; if the content view is missing, neither happens and the
                        // activity stays open.
                        ViewGroup decorView = (ViewGroup) activity.findViewById(android.R.id.content);
                        if (decorView != null) {
                            decorView.removeAllViews();
                            activity.finish();
                        }
                    }

                    @Override
                    public void onShowFailed(String error) {
                        YLog.d(TAG, "onShowFailed" + error);
                        callback.onAdError(2, error, getAdvertCode());
                    }

                    @Override
                    public void onShowSuccessed() {
                        YLog.d(TAG, "onShowSuccessed");
                        callback.onEvent(6, getAdvertCode());
                    }
                });

                YLog.d(TAG, "showSplashAdvert: will load splash ad");
                // The splash is placed in the activity's content view, the same view that
                // onDismiss clears.
                ViewGroup viewGroup = (ViewGroup) activity.findViewById(android.R.id.content);
                splashHandler.loadAndShow(viewGroup);
            }
        });

    }

    @Override
    public void showVideoAdvert(Activity activity, Yodo1AdCallback callback) {
        setVideoCallback(callback);
        YLog.d(TAG + "Showing rewarded video ad...");
        // As with interstitials, a not-ready ad is silently skipped and the stored callback gets
        // no event from here.
        if (videoAdvertIsLoaded(activity)) {
            rewardVideoHandler.show("1");
        }
    }

    @Override
    public boolean videoAdvertIsLoaded(Activity activity) {
        return rewardVideoHandler != null && rewardVideoHandler.isReady();
    }

    /**
     * Maps the stored privacy settings onto the SDK. When no privacy object is set, nothing is
     * changed and the SDK keeps whatever it had before.
     */
    private void updatePrivacyConsent(Activity activity) {
        Yodo1Privacy privacy = getPrivacy();
        if (privacy != null) {
            MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();

            // (GDPR)
            int gdpr = privacy.isHasUserConsent() ? 1 : 0;
            sdk.setUserPrivateInfoType(activity, "authority_all_info", gdpr);
            sdk.setConsentStatus(activity, gdpr);
            if (privacy.isHasUserConsent()) {
                YLog.d(TAG + "(GDPR) The user has consented");
            } else {
                YLog.d(TAG + "(GDPR) The user has not consented");
            }

            // (CCPA)
            sdk.setDoNotTrackStatus(privacy.isDoNotSell());
            if (privacy.isDoNotSell()) {
                YLog.d(TAG + "(CCPA) The user has opted out of the sale of their personal information");
            } else {
                YLog.d(TAG + "(CCPA) The user has not opted out of the sale of their personal information");
            }
        } else {
            YLog.d(TAG + "Privacy Settings was not obtained");
        }
    }

    /**
     * The callback getters are read when each event arrives, not when this field is created, so
     * events go to whichever callback the most recent reload or show call stored.
     */
    private final InterstitialVideoListener interstitialVideoListener = new InterstitialVideoListener() {
        @Override
        public void onLoadSuccess(String s, String s1) {

        }

        @Override
        public void onVideoLoadSuccess(String s, String s1) {
            YLog.d(TAG + "InterstitialVideo onVideoLoadSuccess, placementId: " + s + ", unitId" + s1);
            if (getReloadInterCallback() != null) getReloadInterCallback().onReloadSuccess(getAdvertCode());
        }

        @Override
        public void onVideoLoadFail(String s) {
            YLog.d(TAG + "InterstitialVideo onInterstitialVideoLoadFail, message: " + s);
            // The SDK message is passed on as the error text, and the second numeric argument is
            // always 0 here.
            if (getReloadInterCallback() != null) getReloadInterCallback().onReloadFailed(6, 0, s, getAdvertCode());
        }

        @Override
        public void onAdShow() {
            YLog.d(TAG + "InterstitialVideo onAdShow");
            if (getInterstitialCallback() != null) getInterstitialCallback().onEvent(4, getAdvertCode());
        }

        @Override
        public void onAdClose(boolean isCompleteView) {
            // Close is reported with the same event whether or not the video was fully watched;
            // isCompleteView is only logged.
            YLog.d(TAG + "InterstitialVideo onAdClose, isCompleteView: " + isCompleteView);
            if (getInterstitialCallback() != null) getInterstitialCallback().onEvent(0, getAdvertCode());
        }

        @Override
        public void onShowFail(String s) {
            YLog.d(TAG + "InterstitialVideo onShowFail, message: " + s);
            if (getInterstitialCallback() != null) getInterstitialCallback().onAdError(4, s, getAdvertCode());
        }

        @Override
        public void onVideoAdClicked(String s, String s1) {
            YLog.d(TAG + "InterstitialVideo onVideoAdClicked, placementId: " + s + ", unitId" + s1);
            if (getInterstitialCallback() != null) getInterstitialCallback().onEvent(2, getAdvertCode());
        }

        @Override
        public void onVideoComplete(String s, String s1) {
            YLog.d(TAG + "InterstitialVideo onVideoComplete, placementId: " + s + ", unitId" + s1);
        }

        @Override
        public void onEndcardShow(String s, String s1) {
            YLog.d(TAG + "InterstitialVideo onEndcardShow, placementId: " + s + ", unitId" + s1);
        }

        @Override
        public void onAdCloseWithIVReward(boolean isCompleteView, int rewardAmount) {
            YLog.d(TAG + "InterstitialVideo onAdCloseWithIVReward");
        }
    };

    /**
     * Mirrors the interstitial listener but reports to the rewarded video callbacks, and also
     * forwards video completion.
     */
    private final RewardVideoListener rewardVideoListener = new RewardVideoListener() {
        @Override
        public void onLoadSuccess(String s, String s1) {

        }

        @Override
        public void onVideoLoadSuccess(String s, String s1) {
            YLog.d(TAG + "RewardVideo onVideoLoadSuccess, placementId: " + s + ", unitId" + s1);
            if (getReloadVideoCallback() != null) getReloadVideoCallback().onReloadSuccess(getAdvertCode());
        }

        @Override
        public void onVideoLoadFail(String s) {
            YLog.d(TAG + "RewardVideo onVideoLoadFail, message: " + s);
            if (getReloadVideoCallback() != null) getReloadVideoCallback().onReloadFailed(6, 0, s, getAdvertCode());
        }

        @Override
        public void onAdShow() {
            YLog.d(TAG + "RewardVideo onAdShow");
            if (getVideoCallback() != null) getVideoCallback().onEvent(4, getAdvertCode());
        }

        @Override
        public void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount) {
            YLog.d(TAG + "RewardVideo onAdClose, isCompleteView:" + isCompleteView + ", rewardName: " + rewardName + ", rewardAmount: " + rewardAmount);
            if (getVideoCallback() != null) getVideoCallback().onEvent(0, getAdvertCode());
        }

        @Override
        public void onShowFail(String s) {
            YLog.d(TAG + "RewardVideo onShowFail, message: " + s);
            if (getVideoCallback() != null) getVideoCallback().onAdError(4, s, getAdvertCode());
        }

        @Override
        public void onVideoAdClicked(String s, String s1) {
            YLog.d(TAG + "RewardVideo onVideoAdClicked, placementId: " + s + ", unitId" + s1);
            if (getVideoCallback() != null) getVideoCallback().onEvent(2, getAdvertCode());
        }

        @Override
        public void onVideoComplete(String s, String s1) {
            YLog.d(TAG + "RewardVideo onVideoComplete, placementId: " + s + ", unitId" + s1);
            if (getVideoCallback() != null) getVideoCallback().onEvent(5, getAdvertCode());
        }

        @Override
        public void onEndcardShow(String s, String s1) {
            YLog.d(TAG + "RewardVideo onEndcardShow, placementId: " + s + ", unitId" + s1);
        }
    };
}
