package com.zalvebex.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zalvebex.ads.providers.AdProvider;
import com.zalvebex.ads.providers.AdProviderListener;
import com.zalvebex.log.FuseLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * AdManager handles displaying and tracking of ads.
 * It provides an API to display ads and receive notifications
 * The logical flow inside of this class is:
 *   1) Determine providers to use based on the current ad zone (category)
 *   2) Iterate over providers and attempt to display an ad with each one
 *   3) If no provider could display an ad, load ads and notify the listener
 *       if none could be displayed within the required timeout
 *
 */
public class AdManager implements AdProviderListener {

    private static final String TAG = "AdManager";

    /*
     * EXTERNAL CLASSES
     */

    /**
     * Settings passed on to the ad manager and all of its providers.
     */
    public static class Settings {
        /** Required by AdColony */
        public Activity activity;

        /** == -1 to disable Fuse Interstitial Ads */
        public int fuseAdId = -1;
        /** one of the FuseInterstitial ORIENTATION_* values */
        public int fuseAdOrientation = FuseInterstitial.ORIENTATION_ANY;
        /** Action to use for Fuse Interstitial Ads */
        public String fuseAction;
        /** HTML used to display Fuse Interstitial Ads */
        public String fuseHtmlBody;
        /** Portrait Height, Portrait Width, Landscape Height, Landscape Width of the Fuse Interstitial Ad */
        public FuseInterstitial.Size fuseAdSize;
        /** AdColony zone IDs for direct link, comma separated list */
        public String adColonyZones;
        /** AdColony application ID for direct link */
        public String adColonyId;
        /** Applifier ID for direct link */
        public String applifierId;
        /** The Applifier zone to use for regular, non-incentivized ads, for direct link */
        public String applifierRegularZone;
        /** The Applifier zone to use for incentivized ads, for direct link */
        public String applifierIncentivizedZone;
        /** Mopub Portrait AdUnitID for direct link */
        public String mopubPortraitAdUnitId;
        /** Mopub Landscape AdUnitID for direct link */
        public String mopubLandscapeAdUnitId;
        /** Millennial Media Interstitial API Key */
        public String millennialInterstitialId;
        /** Millennial Media Video API Key */
        public String millennialVideoId;
        /** StartApp Developer ID */
        public String startAppDeveloperId;
        /** StartApp Application ID */
        public String startAppId;
        /** LoopMe App Id */
        public String loopMeId;
        /** Ad Zones for Fuse Ad Networks */
        public HashMap<String,AdZone> adZones;
        /** Vungle Id */
        public String vungleId;
        /**
         * Live Rail's Video Slot Id for instantiating Live Rail
         */
        public String liveRailId;
        /**
         * Smaato publisher id
         */
        public int smaatoPublisherId = -1;
        /**
         * Smaato interstitial ad space id
         */
        public int smaatoInterstitialAdSpaceId = -1;
    }

    /*
     * VARIABLES
     */

    // Error Tracking //
    private final AdTrackingReporter reporter;
    private DurationTimer durationTimer;

    // Current Ad Zone //
    private String adZoneName;  // set by setAdZone() and used for error callbacks
    /**
     * May be null when the name has no zone; getCurrentAdZone() then falls back to "default".
     */
    private AdZone currentAdZone; // set by setAdZone() and refreshed by getCurrentAdZone()
    private HashMap<String,AdZone> adZones; // set by the constructor and updateSettings

    // Ad Providers //
    private Map<Integer,AdProvider> allProviders;   // set to providers param from constructor, only modified once
    /**
     * At most one loader is active; each load request stops and replaces the previous one.
     */
    private AdLoader adLoaderTask;

    // Fallback Ad //
    private int adId;

    // Timeouts //
    private boolean waitingToDisplayAd;
    /**
     * Main-thread handler holding only the display timeout. Clearing all its callbacks leaves the
     * loader running, since the loader posts to its own handler.
     */
    private Handler handler;

    // Set when checking for which provider loaded ad //
    private int fuseAdType = 1;

    // Listener Callbacks
    private AdManagerListener listener;

    /**
     * Logs ad tracking events
     */
    public static class AdTrackingReporter {

        public static final String TAG = "AdTrackingReporter";

        /**
         * Each reporter method only writes a log line; the zone id and duration are not used.
         */
        public void reportAdDisplayRequested(int adType, int adZoneId) {
            FuseLog.internal(TAG, "Reporting ad display requested");
        }

        public void reportAdViewed(int provider, int adZoneId) {
            FuseLog.internal(TAG, "Reporting ad viewed: " + provider);
        }

        public void reportAdClicked(int provider, int adZoneId, float durationInSeconds) {
            FuseLog.internal(TAG, "Reporting ad clicked: " + provider);
        }

        public void reportAdClosed(int provider, int adZoneId, float durationInSeconds) {
            FuseLog.internal(TAG, "Reporting ad closed: " + provider);
        }

        public void reportAdCompleted(int provider, int adZoneId, float durationInSeconds) {
            FuseLog.internal(TAG, "Reporting ad completed: " + provider);
        }

    }

    /*
     * ACCESSORS
     */

    public void updateSettings(Settings settings) {

        if (settings == null) {
            throw new IllegalArgumentException("Settings param may not be null");
        }

        // check for non-null variables
        if(settings.fuseAdId > 0) {
            this.adId = settings.fuseAdId;
        }
        if(settings.adZones != null) {
            this.adZones = settings.adZones;
        }

        // reset settings on all providers
        for (AdProvider p : allProviders.values()) {
            FuseLog.v(TAG,"Updating provider: "+p.getId());
            // Every provider gets the new settings, even those outside the current zone. Loading
            // then restarts with the default wait.
            p.onSettingsUpdated(settings);
        }

        // update previously loading ads with possible new info
        loadAdsForCurrentAdZone();
    }


    public void setAdZone(String id) {
        // Lowercased to match the lowercased zone keys; a null or unknown name makes lookups fall
        // back to "default".
        this.adZoneName = id != null ? id.toLowerCase() : null;
        this.currentAdZone = adZones.get(adZoneName);
    }

    public AdZone getCurrentAdZone() {
        // check in settings for new ad zones
        currentAdZone = adZones.get(adZoneName);

        // return ad zone or the default
        return currentAdZone == null ? adZones.get("default") : currentAdZone;
    }

    // used for error tracking
    public int getCurrentAdZoneId() {
        AdZone zone = getCurrentAdZone();
        // 0 when neither the named zone nor "default" exists.
        return zone == null ? 0 : zone.id;
    }

    public AdManager(AdProvider[] allProviders, HashMap<String,AdZone> adZones) {
        this(allProviders, adZones, new AdTrackingReporter());
    }

    public AdManager(AdProvider[] allProviders, HashMap<String,AdZone> adZones, AdTrackingReporter reporter) {
        this(allProviders, adZones, reporter, new DurationTimer());
    }

    public AdManager(AdProvider[] allProviders, HashMap<String, AdZone> adZones, AdTrackingReporter reporter, DurationTimer durationTimer) {
        this.reporter = reporter;
        this.durationTimer = durationTimer;
        // A null map becomes empty, so zone lookups return null instead of throwing.
        this.adZones = adZones == null ? new HashMap<String,AdZone>() : adZones;
        this.handler = new Handler(Looper.getMainLooper());

        HashMap<Integer,AdProvider> providerMap = new HashMap<Integer, AdProvider>();
        if (allProviders != null) {
            for(AdProvider p : allProviders) {
                // The manager listens to every provider. With duplicate ids, the later provider
                // takes the map slot, but both keep this listener.
                p.setListener(this);
                providerMap.put(p.getId(), p);
            }
        }
        this.allProviders = providerMap;
    }

    public void loadAdsForCurrentAdZone() {
        // Defaults: 3000 ms per provider, no forced reload of providers that already hold an ad.
        loadAdsForCurrentAdZone(3000, false);
    }

    // loads ads for current ad zone
    public void loadAdsForCurrentAdZone(long providerMaxWaitMillis, boolean force) {

        // stop current ad loading thread if running
        if(adLoaderTask != null) {
            // The old loader's pending run sees the stop flag and exits, so two chains never
            // advance together.
            adLoaderTask.stop();
            adLoaderTask = null;
        }

        AdZone currentAdZone = getCurrentAdZone();

        if(currentAdZone == null) {
            FuseLog.w(TAG,"Tried to load ads, no zone configurations are present");
        }

        else {
            // A fresh list each time, so the loader can consume it without touching the waterfall.
            ArrayList<AdProvider> orderedProviders = getAdProvidersForWaterfall(currentAdZone.waterfall);

            adLoaderTask = new AdLoader(
                    orderedProviders,
                    new Handler(Looper.getMainLooper()),
                    providerMaxWaitMillis,
                    force,
                    new AdLoader.OnFailedToLoadListener() {
                        @Override
                        public void onNoProvidersCanLoad() {
                            if(listener != null) {
                                listener.noProvidersReadyToLoad();
                            }
                        }
                    });

            adLoaderTask.start();

        }
    }

    // return providers for order
    private ArrayList<AdProvider> getAdProvidersForWaterfall(Waterfall waterfall) {

        // assemble providers in ad zone order
        ArrayList<AdProvider> results = new ArrayList<AdProvider>(waterfall.size());
        // Ids with no registered provider are skipped, so the result may be shorter than the
        // waterfall. 13 is looked up as 1. A waterfall holding both lists that provider twice.
        for(int providerID: waterfall.getOrderedProviders()) {

            // Workaround for Fuse Ads
            //
            //            For categories configured to display FuseAd
            // as an ad zone, the entry in the waterfall should be for
            // the unique id.  Here we convert that id (which the AdProvider
            // will never have) to the standard FUSE id so it can be
            // queried from the provider list.
            //
            //            Likewise, when an ad is available from a provider,
            // we check the provider id against this generic id to
            // determine if it's a fallback ad and the various other
            // relevant FUSE ad ids
            if(providerID == 13) {
                providerID = 1;
            }


            AdProvider p = allProviders.get(providerID);
            if(p != null) {
                results.add(p);
            }
        }

        // done
        return results;
    }

    /**
     * False when there is no zone; otherwise true as soon as any provider in waterfall order holds
     * an ad.
     */
    public boolean isAdAvailable() {
        AdZone zone = getCurrentAdZone();

        if (zone != null) {
            ArrayList<AdProvider> providers = getAdProvidersForWaterfall(zone.waterfall);
            boolean result = false;

            // search through providers until one has an ad available
            for(AdProvider p : providers) {
                if(p.isAdAvailable()) {

                    FuseLog.internal(TAG, "isAdAvailable() found available provider: " + p.toString());
                    result = true;
                    break;
                }
            }
            return result;
        } else {
            return false;
        }
    }

    public Waterfall getWaterfall() {
        AdZone resultZone = getCurrentAdZone();
        return resultZone != null ? resultZone.waterfall : null;
    }

    public int getAdId() {
        return adId;
    }

    /**
     * The map from "Provider Id" -> AdProvider
     */
    public Map<Integer,AdProvider> getAllProviders() {
        return allProviders;
    }

    public boolean displayAd(final long showAdWithinMillis, long providerLoadTimeMillis) {
        // Restarted on every call, including the retry from onAdAvailable, so click, close and
        // complete durations count from the latest call.
        durationTimer.startTiming();
        // Drops any timeout from an earlier request before deciding whether to start a new one.
        handler.removeCallbacksAndMessages(null);
        waitingToDisplayAd = false;
        AdZone zoneToDisplay = getCurrentAdZone();

        if(zoneToDisplay != null) {
            FuseLog.TOAST(zoneToDisplay.name + ": " + zoneToDisplay.waterfall.toString());

            // set the current ad type to check against ad provider listeners
            if(zoneToDisplay.waterfall.contains(13)) {
                fuseAdType = 13;
            }
            else {
                fuseAdType = 1;
            }

            ArrayList<AdProvider> zoneProviders = getAdProvidersForWaterfall(zoneToDisplay.waterfall);

            // search providers for first available ad
            for(AdProvider provider: zoneProviders) {
                // The first provider that both holds an ad and displays it wins; a failed display
                // falls through to the next.
                if(provider.isAdAvailable()) {

                    FuseLog.internal(TAG, "Attempting to display ad with provider: " + provider.getId());
                    boolean didDisplay = provider.displayAd();

                    if(didDisplay) {
                        // report ad display to tracker
                        reporter.reportAdDisplayRequested(provider.getId(), getCurrentAdZoneId());
                        return true;
                    }
                    else {
                        FuseLog.internal(TAG, "AdProvider.displayAd() return false: " + provider.getId());
                    }
                }
            }

            // we could not show an ad immediately from a loaded provider
            // if there is a waiting time for displaying, start the timeout
            // and otherwise do nothing
            if(showAdWithinMillis > 0) {

                // force loading of ads so one might hopefully be available
                loadAdsForCurrentAdZone(providerLoadTimeMillis, false);

                // set up the wait and notify listener on timeout
                waitingToDisplayAd = true;
                // Started only when a wait was asked for. onAdAvailable for an in-zone provider or
                // a new displayAd() call cancels it. A display request with provider 0 is reported
                // either way.
                handler.postDelayed( new Runnable() {
                    @Override public void run() {
                        waitingToDisplayAd = false;
                        if(listener != null) {
                            listener.adCouldNotBeDisplayedWithinTimeout(showAdWithinMillis, adZoneName);
                        }
                    }
                }, showAdWithinMillis);
            }

            // report that no ad could be displayed immediately
            reporter.reportAdDisplayRequested(0, getCurrentAdZoneId());
        }

        // otherwise, abort the request
        else {
            FuseLog.w(TAG, "No ad zones available, aborting displayAd()");
            FuseLog.TOAST("No ad zones available");
        }

        // could not display ad immediately
        return false;
    }



    @Override
    public void onAdAvailable(AdProvider p) {

        AdZone currentZone = getCurrentAdZone();
        boolean inCurrentAdZone = false;

        if(currentZone != null) {
            // the Fuse provider's generic id 1 also stands for the zone's special Fuse id 13
            inCurrentAdZone = currentZone.waterfall.contains(p.getId()) || (p.getId() == 1 && currentZone.waterfall.contains(13));
        }

        FuseLog.internal(TAG, "Ad Available: "+p.getId() + ", In current Ad Zone: " + inCurrentAdZone);

        if(inCurrentAdZone) {
            // An in-zone ad ends both the display timeout and the remaining loading chain.
            handler.removeCallbacksAndMessages(null);
            if(adLoaderTask != null) {
                adLoaderTask.stop();
            }
        }

        if(waitingToDisplayAd) {
            if(inCurrentAdZone) {
                FuseLog.i(TAG, "Ad became available while waiting to display and is in current ad zone");
                // The zero wait means this retry starts no new load or timeout; if nothing
                // displays, nothing more happens.
                this.displayAd(0, 0);
            } else {
                FuseLog.i(TAG, "Ad became available while waiting to display but provider is not in current ad zone");
            }
        }

        // we will report this ad no matter what is in the current
        // ad zone, thus allowing the listener to make metrics of
        // missing ads if desired

        if(listener != null) {
            // Sent even for providers outside the current zone.
            listener.adIsReady(p.getId(), inCurrentAdZone);
        }
    }

    /*
     * TRACKING EVENTS
     */

    @Override
    public void onAdDisplayed(AdProvider p) {
        int providerId = p.getId();

        // the Fuse provider reports a generic id, replace it with
        // the Fuse ad type set when displaying
        if(providerId == 1) {
            providerId = fuseAdType;
        }

        FuseLog.internal(TAG, "Ad Displayed: " + providerId);
        reporter.reportAdViewed(providerId, getCurrentAdZoneId());
        if(listener != null){
            // The listener gets the raw provider id, while the reporter got the mapped Fuse ad
            // type.
            listener.adDidDisplay(p.getId());
        }
    }

    @Override
    public void onAdClicked(AdProvider p) {
        int providerId = p.getId();

        // the Fuse provider reports a generic id, replace it with
        // the Fuse ad type set when displaying
        if(providerId == 1) {
            providerId = fuseAdType;
        }

        FuseLog.internal(TAG, "Ad Clicked: " + providerId);
        float duration = 0;
        // If displayAd() was never called, the timer throws and the duration is reported as 0.
        try {
            duration = durationTimer.getDurationInSeconds();
        } catch (IllegalStateException ise) {
            // it's ok, we just don't have a time
        }
        reporter.reportAdClicked(providerId, getCurrentAdZoneId(), duration);
        if(listener != null){
            listener.adWasClicked(p.getId());
        }
    }

    @Override
    public void onWillLeaveApp(AdProvider p) {
        if(listener != null){
            listener.adWillLeaveApp(p.getId());
        }
    }

    @Override
    public void onAdClosed(AdProvider p) {
        int providerId = p.getId();

        // the Fuse provider reports a generic id, replace it with
        // the Fuse ad type set when displaying
        if(providerId == 1) {
            providerId = fuseAdType;
        }

        FuseLog.internal(TAG, "Ad Closed: " + providerId);
        float duration = 0;
        try {
            duration = durationTimer.getDurationInSeconds();
        } catch (IllegalStateException ise) {
            // it's ok, we just don't have a time
        }
        reporter.reportAdClosed(providerId, getCurrentAdZoneId(), duration);
        if(listener != null){
            // Zone name is the lowercased name given to setAdZone(), which may be null.
            listener.adDidClose(p.getId(), adZoneName);
        }
    }

    @Override
    public void onAdCompleted(AdProvider p) {
        int providerId = p.getId();

        // the Fuse provider reports a generic id, replace it with
        // the Fuse ad type set when displaying
        if(providerId == 1) {
            providerId = fuseAdType;
        }

        FuseLog.internal(TAG, "Ad Completed: " + providerId);
        float duration = 0;
        try {
            duration = durationTimer.getDurationInSeconds();
        } catch (IllegalStateException ise) {
            // it's ok, we just don't have a time
        }
        // Completion is only reported; no listener callback is made.
        reporter.reportAdCompleted(providerId, getCurrentAdZoneId(), duration);
    }

    /**
     * Ignored; the loader moves on only when its own wait runs out.
     */
    @Override
    public void onAdFailedToLoad(AdProvider p) {
    }

    public void setListener(AdManagerListener listener) {
        this.listener = listener;
    }

    public AdManagerListener getListener() {
        return listener;
    }
}
