/*
 * Connects the Supersonic mediation layer to the AdColony SDK for rewarded video and interstitial
 * ads through one shared instance. initRewardedVideo and initInterstitial start a timer and
 * validate the config, then hand off to init. init runs on the UI thread, configures AdColony once
 * for both zones, registers this adapter as its listener, and reports init success. Callbacks from
 * AdColony are routed by comparing the zone ID with the RV or IS zone in AdColonyConfig. Rewarded
 * video availability goes through a RewardedVideoHelper whose boolean results decide when
 * onVideoAvailabilityChanged is sent, so the set*Listener methods must run before init for events
 * to reach a manager.
 */
package com.supersonic.adapters.adcolony;

import android.app.Activity;
import android.text.TextUtils;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.supersonic.mediationsdk.AbstractAdapter;
import com.supersonic.mediationsdk.config.ConfigValidationResult;
import com.supersonic.mediationsdk.logger.SupersonicLogger.SupersonicTag;
import com.supersonic.mediationsdk.logger.SupersonicLoggerManager;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.model.ProviderSettings;
import com.supersonic.mediationsdk.sdk.InterstitialManagerListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoManagerListener;
import com.supersonic.mediationsdk.utils.ErrorBuilder;
import com.supersonic.mediationsdk.utils.RewardedVideoHelper;

import java.util.ArrayList;

import org.json.JSONObject;

class AdColonyAdapter extends AbstractAdapter implements AdColonyAdListener,
        AdColonyAdAvailabilityListener, AdColonyV4VCListener {

    /**
     * Created lazily by getInstance; later calls ignore their arguments and return the instance
     * built by the first call.
     */
    private static AdColonyAdapter mInstance = null;
    private final String VERSION = "2.0.1";
    private final String CORE_SDK_VERSION = "2.3.2";

    /**
     * Shared by both ad types, so AdColony.configure and listener registration run only for the
     * first init call, whichever type it is; init also synchronizes on it.
     */
    private Boolean mAlreadyInitiated = false;
    /**
     * Marks a pending interstitial load; onAdColonyAdAvailabilityChange answers an IS zone change
     * only while this is true, then clears it, so each pending load gets one ready-or-failed
     * report.
     */
    private boolean mDidCallLoad = false;

    /**
     * Both managers stay null until their set*Listener call; notifications guarded by a null check
     * are then dropped silently.
     */
    private RewardedVideoManagerListener mRewardedVideoManager;
    private InterstitialManagerListener mInterstitialManager;
    /**
     * Tracks rewarded video availability against the max video count from config; its setters
     * return a flag that the adapter uses to decide whether to send onVideoAvailabilityChanged.
     */
    private RewardedVideoHelper mRewardedVideoHelper;

    /**
     * Private constructor
     */
    private AdColonyAdapter(String providerName, String providerUrl) {
        super(providerName, providerUrl);
        mRewardedVideoHelper = new RewardedVideoHelper();
    }

    /**
     * Returns the singleton instance of the AdColony adapter.
     *
     * @return the singleton instance of the AdColony adapter.
     */
    public static AdColonyAdapter getInstance(String providerName, String providerUrl) {
        if (mInstance == null) {
            mInstance = new AdColonyAdapter(providerName, providerUrl);
        }
        return mInstance;
    }

    @Override
    public int getMaxRVAdsPerIteration() {
        // Per-iteration limits come from the AdColonyConfig singleton, not from state in this
        // adapter.
        return AdColonyConfig.getConfigObj().getMaxRVAdsPerIteration();
    }

    @Override
    public int getMaxISAdsPerIteration() {
        return AdColonyConfig.getConfigObj().getMaxISAdsPerIteration();
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public String getCoreSDKVersion() {
        return CORE_SDK_VERSION;
    }

    // Sets the AdColony configurations
    private void setAdapterConfigurations() {
        // Called from init before AdColony.configure so the IDs are in place for configuration. IS
        // settings are applied after RV settings, so when both define the same key the IS setter
        // call comes last. Any throwable, such as a missing settings object, is logged and init
        // goes on.
        try {
            ProviderSettings providerSettings = AdColonyConfig.getConfigObj().getProviderSettings();

            // Rewarded Video params
            JSONObject rvSettings = providerSettings.getRewardedVideoSettings();

            // Only the key's presence in the settings JSON is checked; the value sent to AdColony
            // comes from the config getter.
            if (rvSettings.has("deviceId")) {
                log(SupersonicTag.ADAPTER_API, getProviderName() + ":setRVDeviceID(" + AdColonyConfig.getConfigObj().getRVDeviceId() + ")",
                        1);
                AdColony.setDeviceID(AdColonyConfig.getConfigObj().getRVDeviceId());
            }

            if (rvSettings.has("customId")) {
                log(SupersonicTag.ADAPTER_API, getProviderName() + ":setRVCustomID(" + AdColonyConfig.getConfigObj().getRVCustomId() + ")",
                        1);
                AdColony.setCustomID(AdColonyConfig.getConfigObj().getRVCustomId());

            }

            // Interstitial params
            JSONObject isSettings = providerSettings.getInterstitialSettings();

            if (isSettings.has("deviceId")) {
                log(SupersonicTag.ADAPTER_API, getProviderName() + ":setISDeviceID(" + AdColonyConfig.getConfigObj().getISDeviceId() + ")",
                        1);
                AdColony.setDeviceID(AdColonyConfig.getConfigObj().getISDeviceId());
            }

            if (isSettings.has("customId")) {
                log(SupersonicTag.ADAPTER_API, getProviderName() + ":setISCustomID(" + AdColonyConfig.getConfigObj().getISCustomId() + ")",
                        1);
                AdColony.setCustomID(AdColonyConfig.getConfigObj().getISCustomId());
            }
        } catch (Throwable t) {
            SupersonicLoggerManager.getLogger().logException(SupersonicTag.NATIVE, getProviderName() + ":setAdapterConfigurations()", t);
        }
    }

    @Override
    public void release(final Activity activity) {
        // Only logs; AdColony state and the shared instance are left as they are.
        log(SupersonicTag.ADAPTER_API, getProviderName() + ":release()", 1);
    }

    @Override
    public void onResume(final Activity activity) {
        log(SupersonicTag.ADAPTER_API, getProviderName() + ":onResume()", 1);

        // runOnUiThread runs the task at once when already on the activity's UI thread, otherwise
        // it queues it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdColony.resume(activity);
            }
        });
    }

    @Override
    public void onPause(final Activity activity) {
        log(SupersonicTag.ADAPTER_API, getProviderName() + ":onPause()", 1);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdColony.pause();
            }
        });
    }

    /**
     * Age, gender and segment are accepted but not forwarded to AdColony.
     */
    @Override
    public void setAge(int age) {
    }

    @Override
    public void setGender(String gender) {
    }

    @Override
    public void setMediationSegment(String segment) {
    }

    // Initializes the AdColony adapter.
    private synchronized void init(final Activity activity, final String userId, final String type, final String appId, final String clientOptions,
                                   final String isZoneId, final String rvZoneId) {
        // The work runs in a UI-thread runnable, so init can return before AdColony is configured
        // or success is reported; the method-level lock only serializes the posting.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mAlreadyInitiated) {
                    // Example: initRewardedVideo then initInterstitial configures AdColony with
                    // the RV app ID and client options, and the later IS call only reports
                    // success, so its app ID and options are not used.
                    if (!mAlreadyInitiated) {
                        // User identifier, which a customId in the provider settings replaces
                        AdColony.setCustomID(userId);

                        // AdColony lib configurations
                        setAdapterConfigurations();
                        // Both zone IDs are passed whatever the type, so one configure call serves
                        // both ad types.
                        AdColony.configure(activity, clientOptions, appId, isZoneId, rvZoneId);
                        AdColony.addV4VCListener(AdColonyAdapter.this);
                        AdColony.addAdAvailabilityListener(AdColonyAdapter.this);

                        mAlreadyInitiated = true;
                    }

                    // Only the IS branch cancels its init timer here; the RV timer is cancelled
                    // when the first availability change for the RV zone arrives.
                    if (type.equals("IS")) {
                        cancelISInitTimer();

                        if (mInterstitialManager != null) {
                            mInterstitialManager.onInterstitialInitSuccess(AdColonyAdapter.this);
                        }
                    } else if (type.equals("RV")) {
                        if (mRewardedVideoManager != null) {
                            mRewardedVideoManager.onRewardedVideoInitSuccess(AdColonyAdapter.this);
                        }

                        // check ad status and report if needed
                        String adColonyStatus = AdColony.statusForZone(AdColonyConfig.getConfigObj().getRVZoneId());
                        // If the RV zone is already active at init, the helper's current
                        // availability is reported at once instead of waiting for an availability
                        // callback; the null-safe equals treats a null status as not active.
                        if ("active".equals(adColonyStatus)) {
                            if (mRewardedVideoManager != null) {
                                mRewardedVideoManager.onVideoAvailabilityChanged(mRewardedVideoHelper.isVideoAvailable(), AdColonyAdapter.this);
                            }
                        }
                    }
                }
            }
        });
    }

    //****************************************** Rewarded Video *******************************************/
    @Override
    public void setRewardedVideoListener(RewardedVideoManagerListener manager) {
        this.mRewardedVideoManager = manager;
    }

    @Override
    public void initRewardedVideo(Activity activity, String appKey, final String userId) {
        // Reset and max are applied before the timer and validation, so every re-init starts from
        // fresh helper state.
        mRewardedVideoHelper.reset();
        mRewardedVideoHelper.setMaxVideo(AdColonyConfig.getConfigObj().getMaxVideos());
        startRVTimer(mRewardedVideoManager);

        // Only a valid configuration reaches init; otherwise this method ends after validation.
        ConfigValidationResult validationRVResult = validateConfigBeforeInitAndCallInitFailForInvalid(AdColonyConfig.getConfigObj(), mRewardedVideoManager);

        if (validationRVResult.isValid()) {
            final String clientOptions = AdColonyConfig.getConfigObj().getRVClientOptions();
            final String appId = AdColonyConfig.getConfigObj().getRVAppId();
            // The IS zone ID is passed too, because whichever init runs first configures AdColony
            // for both zones.
            final String isZoneId = AdColonyConfig.getConfigObj().getISZoneId();
            final String rvZoneId = AdColonyConfig.getConfigObj().getRVZoneId();
            log(SupersonicTag.ADAPTER_API, getProviderName() + ":init(userId: " + userId + ", appID: " + appId
                            + ", clientOptions: " + clientOptions + ", isZoneId: " + isZoneId + ", rvZoneId: " + rvZoneId + ")",
                    1);

            init(activity, userId, "RV", appId, clientOptions, isZoneId, rvZoneId);
        }
    }

    @Override
    public void showRewardedVideo() {
        // Does nothing
    }

    @Override
    public void showRewardedVideo(final String placementName) {
        // Stored so onAdColonyV4VCReward can look up this placement when the reward arrives later.
        mRewardedVideoHelper.setPlacementName(placementName);

        String zoneId = AdColonyConfig.getConfigObj().getRVZoneId();

        log(SupersonicTag.ADAPTER_API, getProviderName() + ":showRewardedVideo(placementName:" + placementName +
                " ,zoneId:" + zoneId + ")", 1);

        boolean shouldNotifyADUnavailable;
        // A new ad object is built for each show, with this adapter as listener, so the started
        // and attempt-finished callbacks come back here.
        AdColonyV4VCAd ad = getAdColonyAd();
        // check if video is available
        if (ad != null && ad.isReady()) {
            // validate optional parameters
            ArrayList<String> optionalParameters = new ArrayList<String>();
            optionalParameters.add("zoneId");

            AdColonyConfig.getConfigObj().validateOptionalKeys(optionalParameters);

            ad.show();
            // The helper counts the shown video; its return value decides whether the availability
            // report below is sent.
            shouldNotifyADUnavailable = mRewardedVideoHelper.increaseCurrentVideo();

        } else {
            // Not ready: the helper is marked unavailable and the manager gets a no-ads show
            // failure.
            shouldNotifyADUnavailable = mRewardedVideoHelper.setVideoAvailability(false);
            mRewardedVideoManager.onRewardedVideoShowFail(ErrorBuilder.buildNoAdsToShowError("Rewarded Video"), this);
        }

        // One report point for both branches, sent only when the helper says availability changed.
        if (shouldNotifyADUnavailable && mRewardedVideoManager != null) { // ad unavailable on adapter
            mRewardedVideoManager.onVideoAvailabilityChanged(mRewardedVideoHelper.isVideoAvailable(), this);
        }
    }

    @Override
    public synchronized boolean isRewardedVideoAvailable() {
        // check the zone status and update the helper
        String adColonyStatus = AdColony.statusForZone(
                AdColonyConfig.getConfigObj().getRVZoneId());

        // Any status other than "active", including null, counts as unavailable; calling equals on
        // the literal avoids a NullPointerException on a null status.
        boolean availability = "active".equals(adColonyStatus);
        mRewardedVideoHelper.setVideoAvailability(availability);

        // The helper's value after the update is returned, not the raw zone status.
        boolean result = mRewardedVideoHelper.isVideoAvailable();
        log(SupersonicTag.ADAPTER_API, getProviderName() + ":isRewardedVideoAvailable():" + result, 1);
        return result;
    }

    // Gets new Ad Colony AD
    private AdColonyV4VCAd getAdColonyAd() {
        AdColonyV4VCAd ad;
        // A null or empty RV zone ID uses the no-argument constructor; otherwise the ad is bound
        // to the configured zone.
        if (TextUtils.isEmpty(AdColonyConfig.getConfigObj().getRVZoneId())) {
            ad = new AdColonyV4VCAd().withListener(AdColonyAdapter.this);
        } else {
            ad = new AdColonyV4VCAd(AdColonyConfig.getConfigObj().getRVZoneId()).withListener(AdColonyAdapter.this);
        }
        return ad;
    }

    //****************************************** Interstitial *******************************************/
    @Override
    public void setInterstitialListener(InterstitialManagerListener manager) {
        this.mInterstitialManager = manager;
    }

    @Override
    public void initInterstitial(Activity activity, String appKey, final String userId) {
        // Cancelled in init's IS branch once init success is reported.
        startISInitTimer(mInterstitialManager);

        ConfigValidationResult validationISResult = validateConfigBeforeInitAndCallInitFailForInvalid(AdColonyConfig.getConfigObj(), mInterstitialManager);

        if (validationISResult.isValid()) {
            final String clientOptions = AdColonyConfig.getConfigObj().getISClientOptions();
            final String appId = AdColonyConfig.getConfigObj().getISAppId();
            final String isZoneId = AdColonyConfig.getConfigObj().getISZoneId();
            final String rvZoneId = AdColonyConfig.getConfigObj().getRVZoneId();
            log(SupersonicTag.ADAPTER_API, getProviderName() + ":init(userId: " + userId + ", appID: " + appId
                            + ", clientOptions: " + clientOptions + ", isZoneId: " + isZoneId + ", rvZoneId: " + rvZoneId + ")",
                    1);

            init(activity, userId, "IS", appId, clientOptions, isZoneId, rvZoneId);
        }
    }

    @Override
    public void loadInterstitial() {
        // An already active zone is reported ready at once; otherwise the load is marked pending
        // with a timer, and the answer arrives through onAdColonyAdAvailabilityChange.
        if (AdColony.statusForZone(AdColonyConfig.getConfigObj().getISZoneId()).equals("active")) {
            if(mInterstitialManager != null) {
                mInterstitialManager.onInterstitialReady(this);
            }
        } else {
            mDidCallLoad = true;
            startISLoadTimer(mInterstitialManager);
        }
    }

    @Override
    public void showInterstitial() {
        // Does nothing
    }

    @Override
    public void showInterstitial(String placementName) {
        String zoneId = AdColonyConfig.getConfigObj().getISZoneId();

        log(SupersonicTag.ADAPTER_API, getProviderName() + ":showInterstitial(placementName:" + placementName +
                " ,zoneId:" + zoneId + ")", 1);

        // A fresh ad object per show; open, show success and close or fail are reported through
        // the AdColony callbacks below.
        AdColonyVideoAd ad = new AdColonyVideoAd(zoneId).withListener(this);
        ad.show();
    }

    @Override
    public boolean isInterstitialReady() {
        String adColonyStatus = AdColony.statusForZone(
                AdColonyConfig.getConfigObj().getISZoneId());
        // Readiness is the IS zone status alone, with no load state taken into account.
        return "active".equals(adColonyStatus);
    }

    ///////////// ADCOLONY RV & IS CALLBACKS ////////////////
    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
        // Null ads are ignored, and zones matching neither configured ID get no event.
        if (ad != null) {
            SupersonicLoggerManager.getLogger().
                    log(SupersonicTag.INTERNAL,
                            "onAdColonyAdAttemptFinished ; zone id: " + ad.getZoneID(), 1);

            // The RV zone is checked first, so if the RV and IS zone IDs are equal, every event
            // goes to the rewarded video manager.
            if (AdColonyConfig.getConfigObj().getRVZoneId().equals(ad.getZoneID())) {
                if (mRewardedVideoManager != null) {
                    // Outcomes are tested in order, shown, canceled, noFill, notShown, skipped,
                    // and only the first match is handled; shown sends video end before the close.
                    if (ad.shown()) {
                        mRewardedVideoManager.onVideoEnd(this);
                        mRewardedVideoManager.onRewardedVideoAdClosed(this);
                    } else if (ad.canceled()) {
                        mRewardedVideoManager.onRewardedVideoAdClosed(this);
                    } else if (ad.noFill()) {
                        // No fill only updates availability and sends no close event.
                        boolean shouldNotifyADUnavailable = mRewardedVideoHelper.setVideoAvailability(false);
                        if (shouldNotifyADUnavailable && mRewardedVideoManager != null) { // no ads available on ad networks
                            mRewardedVideoManager.onVideoAvailabilityChanged(mRewardedVideoHelper.isVideoAvailable(), this);
                        }
                    } else if (ad.notShown()) {
                        // notShown and skipped are only logged for rewarded video.
                        SupersonicLoggerManager.getLogger().
                                log(SupersonicTag.ADAPTER_API, ":onAdColonyAdAttemptFinished(notShown);", 1);
                    } else if (ad.skipped()) {
                        SupersonicLoggerManager.getLogger().
                                log(SupersonicTag.ADAPTER_API, ":onAdColonyAdAttemptFinished(skipped);", 1);

                    }
                }
            } else if (AdColonyConfig.getConfigObj().getISZoneId().equals(ad.getZoneID())) {
                if (mInterstitialManager != null) {
                    if (ad.shown()) {
                        mInterstitialManager.onInterstitialClose(this);
                    } else if (ad.canceled()) {
                        mInterstitialManager.onInterstitialClose(this);
                    } else if (ad.noFill()) {

                        // For interstitials, both no fill and not shown are reported as show
                        // failures, with different errors.
                        mInterstitialManager.onInterstitialShowFailed(ErrorBuilder.buildNoAdsToShowError("Interstitial"), this);
                    } else if (ad.notShown()) {

                        mInterstitialManager.onInterstitialShowFailed(ErrorBuilder.buildShowFailedError("Interstitial", "Not shown"), this);
                    } else if (ad.skipped()) {
                        SupersonicLoggerManager.getLogger().
                                log(SupersonicTag.ADAPTER_API, ":onAdColonyAdAttemptFinished(skipped);", 1);

                    }
                }
            }
        }
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd ad) {
        // Null ads are ignored; a start sends open and then start or show success to the manager
        // of the matching zone.
        if (ad != null) {
            SupersonicLoggerManager.getLogger().
                    log(SupersonicTag.INTERNAL,
                            "onAdColonyAdStarted ; zone id: " + ad.getZoneID(), 1);
            if (AdColonyConfig.getConfigObj().getRVZoneId().equals(ad.getZoneID())) {
                if (mRewardedVideoManager != null) {
                    mRewardedVideoManager.onRewardedVideoAdOpened(this);
                    mRewardedVideoManager.onVideoStart(this);
                }
            } else if (AdColonyConfig.getConfigObj().getISZoneId().equals(ad.getZoneID())) {
                if(mInterstitialManager != null) {
                    mInterstitialManager.onInterstitialOpen(this);
                    mInterstitialManager.onInterstitialShowSuccess(this);
                }

            }
        }
    }

    @Override
    public void onAdColonyAdAvailabilityChange(boolean available, String zoneId) {
        SupersonicLoggerManager.getLogger().
                log(SupersonicTag.INTERNAL,
                        "onAdColonyAdAvailabilityChange ; available: " + available + " ; zone id: " + zoneId, 1);

        // The first RV zone change ends the wait started by initRewardedVideo's timer, and
        // availability is reported only when the helper says it changed.
        if (AdColonyConfig.getConfigObj().getRVZoneId().equals(zoneId)) {
            cancelRVTimer();
            boolean shouldNotifyADAvailable = mRewardedVideoHelper.setVideoAvailability(available);
            if (shouldNotifyADAvailable && mRewardedVideoManager!= null) { // availability changed on ad networks
                mRewardedVideoManager.onVideoAvailabilityChanged(mRewardedVideoHelper.isVideoAvailable(), this);
            }
        } else if (AdColonyConfig.getConfigObj().getISZoneId().equals(zoneId) && mDidCallLoad) {
            // Cleared before anything is reported, so a later change for the same zone does not
            // answer the same load twice.
            mDidCallLoad = false;
            cancelISLoadTimer();
            if(mInterstitialManager != null) {
                if (available) {
                    mInterstitialManager.onInterstitialReady(this);
                } else {
                    mInterstitialManager.onInterstitialLoadFailed(ErrorBuilder.buildLoadFailedError("No ads available"), this);
                }
            }
        }
    }

    /**
     * Callback for a V4VC reward.
     */

    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
        SupersonicLoggerManager.getLogger().
                log(SupersonicTag.INTERNAL,
                        "onAdColonyV4VCReward", 1);
        // Reading reward.success() is guarded so a throwing reward object is only logged and no
        // reward is sent.
        boolean shouldInvokeListener = false;
        try {
            if (reward.success() && mRewardedVideoManager != null) {
                shouldInvokeListener = true;
            }
        } catch (Throwable t) {
            SupersonicLoggerManager.getLogger().logException(SupersonicTag.ADAPTER_CALLBACK, getProviderName() + ":onAdColonyV4VCReward()", t);
        }
        if(shouldInvokeListener) {
            // The placement name saved by showRewardedVideo selects the placement passed with the
            // reward.
            Placement currentPlacement = mRewardedVideoConfig.getRewardedVideoPlacement(mRewardedVideoHelper.getPlacementName());
            mRewardedVideoManager.onRewardedVideoAdRewarded(currentPlacement, this);
        }
    }
}
