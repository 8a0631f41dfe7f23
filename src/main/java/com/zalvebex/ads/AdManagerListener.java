package com.zalvebex.ads;

/**
 * 
 * This interface is defined for use when listening in on the events that {@link AdManager} fires 
 *
 */
public interface AdManagerListener {

    /**
     * Triggered when an Ad Provider becomes available and if is in the current ad zone
     * <p/>
     * @param providerId   The identifier of the provider for which the ad is available, as seen: {@link com.zalvebex.ads.AdManager}
     * @param isInCurrentAdZone true if the provider is in the current ad zone, false if it isn't
     */
    public void adIsReady(int providerId, boolean isInCurrentAdZone);
    
    
    /**
     * Triggered when an Ad Provider makes an ad display to the end user
     * <p/>
     * @param providerId The identifier of the provider for which the ad is displayed, as seen: {@link com.zalvebex.ads.AdManager}
     */
    public void adDidDisplay(int providerId);

    
    /**
     * Triggered when an Ad Provider is clicked
     * <p/>
     * @param providerId The identifier of the provider for which the ad is clicked, as seen: {@link com.zalvebex.ads.AdManager}
     */
    public void adWasClicked(int providerId);

    
    /**
     * Triggered when an Ad Provider closes an ad (not triggered by complete)
     * <p/>
     * @param providerId The identifier of the provider for which the ad is closed, as seen: {@link com.zalvebex.ads.AdManager}
     * @param zone       The name of the current ad zone
     */
    public void adDidClose(int providerId, String zone);

    
    /**
     * Triggered when an Ad Provider will leave the app
     * <p/>
     * @param providerId The identifier of the provider for which the ad is leaving the app, as seen: {@link com.zalvebex.ads.AdManager}
     */
    
    public void adWillLeaveApp(int providerId);

    
    /**
     * Triggered when {@link AdManager#displayAd} was called to display an Ad but an ad was not displayed<br>
     * within the timeout
     */
    public void adCouldNotBeDisplayedWithinTimeout(long timeoutMillis, String zoneLoaded);

    /**
     * Triggered when {@link AdManager#loadAdsForCurrentAdZone} is called but no providers in the current zone can load ads
     */
    public void noProvidersReadyToLoad();
}
