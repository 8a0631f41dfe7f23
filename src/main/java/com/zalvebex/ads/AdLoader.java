package com.zalvebex.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalvebex.ads.providers.AdProvider;
import com.zalvebex.log.FuseLog;

import java.util.ArrayList;

/**
 * Walks the provider list in order on the handler's thread. Each run() removes one provider and
 * asks it to load. If it starts loading, the next attempt waits maxWaitPerProviderMillis. If it
 * cannot start, the next provider is tried at once. stop() ends the chain.
 */
public class AdLoader implements Runnable {

    private static final String TAG = "AdLoader";

    /*
     * EXTERNAL INTERFACES
     */
    public static interface OnFailedToLoadListener {
        /**
         * Gets called when no provider has loaded an ad.  This occurs even if all providers return immediately.
         * This would be called if all providers are disabled or not correctly configured.
         */
        public void onNoProvidersCanLoad();
    }

    /*
     * INTERNAL VARIABLES
     */
    private final ArrayList<AdProvider> providerQueue;
    private boolean stop;
    private final long maxWaitPerProviderMillis;
    private boolean force;
    private boolean atLeastOneProviderStartedLoading;
    private final OnFailedToLoadListener failedToLoadListener;
    private final Handler handler;


    /*
     * CREATION
     */
    public AdLoader(ArrayList<AdProvider> providers, Handler handler, long maxWaitPerProviderMillis, boolean force, OnFailedToLoadListener failedToLoadListener) {
        // Only logs; the loader still runs on whatever looper the handler uses.
        if(!handler.getLooper().equals(Looper.getMainLooper())) {
            Log.e(TAG, "Handler not connected to main thread.  Will probably cause problems");
        }
        this.handler = handler;
        // The list is used as the queue, so the caller's list is emptied as providers are tried.
        this.providerQueue = providers;
        this.stop = false;
        this.maxWaitPerProviderMillis = maxWaitPerProviderMillis;
        this.force = force;
        this.atLeastOneProviderStartedLoading = false;
        this.failedToLoadListener = failedToLoadListener;

        FuseLog.i(TAG, "Created AdLoader with ordered providers: " + providerQueue.toString());
    }

    /*
     * CONTROLS
     */
    public void start() {
        handler.post(this);
    }

    public void stop() {
        // The flag is read only at the start of run(), so an already posted run still executes but
        // does nothing.
        this.stop = true;
    }

    /*
     * RUNNABLE
     */
    @Override
    public void run() {

        if(stop) {
            FuseLog.v(TAG, "Stopped");
        }
        else if(providerQueue.size() == 0) {
            FuseLog.i(TAG, "No more providers to load");
            // Fires only when the queue is used up and no provider ever started loading; an empty
            // list fires it on the first run.
            if(!atLeastOneProviderStartedLoading && failedToLoadListener != null) {
                failedToLoadListener.onNoProvidersCanLoad();
            }
        }
        else {
            AdProvider provider = providerQueue.remove(0);
            boolean startedLoading;

            // Without force, a provider that already holds an ad ends the whole chain; later
            // providers are not tried.
            if(!force && provider.isAdAvailable()) {
                // stop trying to load ads, we already have one
                stop();
                FuseLog.i(TAG, "Provider has ad available and force loading is disabled: " + provider.getName());
            }
            else {
                startedLoading = provider.loadAd();

                // check if the provider started loading anything
                // if we could not start loading, try the next provider right now
                if(!startedLoading) {
                    FuseLog.i(TAG, "Ad Provider not prepared to load: " + provider.getName());

                    // recursion to the next provider
                    run();
                }

                // we successfully started loading, set a handler to call if we
                // don't hear back with an "ad is available" response
                else {
                    atLeastOneProviderStartedLoading = true;
                    FuseLog.d(TAG, "Started loading ad for provider: " + provider.getName());
                    // Runs again after the wait to try the next provider, unless stop() was called
                    // in between.
                    handler.postDelayed(this, maxWaitPerProviderMillis);
                }
            }
        }
    }
}
