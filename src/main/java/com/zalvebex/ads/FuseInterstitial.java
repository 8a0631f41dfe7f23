/*
 * Loads an HTML ad into a WebView and, once the page has loaded, launches a full-screen activity
 * to show it. prepare checks its inputs, builds a fresh WebView through the factory, makes this
 * object the view's client and stores the display values as extras. When a page other than
 * about:blank finishes loading, onPageFinished marks the ad ready and notifies the listener, while
 * onReceivedError clears readiness. displayAd starts the activity only when the ad is ready, and
 * getWebView hands the view over and clears readiness, so another display needs a new load. The
 * three on-methods at the end forward display, close and click events to the listener.
 */
package com.zalvebex.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class FuseInterstitial extends WebViewClient {

	/*
	 * WEB VIEW CONSTANTS
	 */
	private final static String MIME_TYPE = "text/html";
	private final static String ENCODING = "UTF-8";
	private static final String BASE_URL = "http://www.adhost.example";

	// ORIENTATION OPTIONS
	public final static int ORIENTATION_ANY = 0;
	/**
	 * Values for Settings.fuseAdOrientation and for the orientationOption argument of prepare,
	 * which stores the chosen value under the "o" extra.
	 */
	public final static int ORIENTATION_PORTRAIT = 1;
	public final static int ORIENTATION_LANDSCAPE = 2;
    
    /*
     * Interface definitions for callbacks when Fuse Interstitial
     * is loaded or displays one of the available web view actions
     */
    public static interface Listener {
        /**
         * onFuseAdReady follows a finished non-blank page load and onFuseAdError a WebView load
         * error; the other three are forwarded from onAdDisplayed, onAdClosed and onAdClicked.
         */
        public void onFuseAdReady(FuseInterstitial fuseInterstitial);
        public void onFuseAdError(FuseInterstitial fuseInterstitial);
        
        public void onFuseAdDisplayed(FuseInterstitial fuseInterstitial);
        public void onFuseAdClosed(FuseInterstitial fuseInterstitial);
        public void onFuseAdClicked(FuseInterstitial fuseInterstitial);
    }
    
    /**
     * Supplies the Fuse ad WebView for testing purposes
     */
    public static class WebViewFactory  {

	    /**
	     * prepare calls this for every ad, so each prepared ad gets a new view; tests can pass
	     * their own factory to the constructor.
	     */
	    @SuppressLint("NewApi")
	    public WebView createWebView(Context context) {
		WebView webView = new WebView(context);
		
		// make sure webview is not white
		// on anything but white backgrounds

		 Map<String,String> map = new HashMap<String,String>();
	     map.put("Referer", "about:blank");
		 // The finish of this blank load can reach onPageFinished after prepare has set the
		 // client, which is why that method ignores about:blank.
		 webView.loadUrl("about:blank", map);
		 
		 // Together with the blank page above, keeps the view from showing white over non-white
		 // backgrounds.
		 webView.setBackgroundColor(Color.TRANSPARENT);

		 webView.setId(1);
		 WebSettings webSettings = webView.getSettings();
		 webSettings.setJavaScriptEnabled(true);
		 webSettings.setUseWideViewPort(true);
		 webSettings.setSupportZoom(false);
		 webSettings.setLoadWithOverviewMode(true);		 
		 
		 // set a plain web chrome client
		 WebChromeClient chrome = new WebChromeClient();
	     webView.setWebChromeClient(chrome);
		   
		 // Fills and centres the view when it is added to a RelativeLayout parent.
		 RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		 layout.addRule(RelativeLayout.CENTER_IN_PARENT);
		 webView.setLayoutParams(layout);
		 
		 // turn off scroll bars and fading edges here
		 webView.setHorizontalFadingEdgeEnabled(false);
		 webView.setVerticalFadingEdgeEnabled(false);
		 webView.setHorizontalScrollBarEnabled(false);
		 webView.setVerticalScrollBarEnabled(false);
		 
		 // use software rendering for the web view on API levels 14 and 15
		 if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
			 webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		 }

		 return webView;
	    }
    }
    
    /*
     * STATIC VARIABLES
     */
    private static FuseInterstitial sInstance = null;
    
    /*
     * Creates and obtains the sole instance of this object.
     */
    public static FuseInterstitial getInstance() {
        // Lazily creates one shared instance with the default factory; the public constructor
        // still allows separate instances with other factories.
        if(sInstance == null) {
            sInstance = new FuseInterstitial(new WebViewFactory());
        }
        return sInstance;
    }
    
    /*
     * VARIABLES
     */
    private final WebViewFactory webViewFactory;
    private WebView webView;
    private Listener listener;
    
    // variables for actually displaying ad
    private Bundle adExtras;
    private Context context;
    
    // indicates if ad loaded correctly
    private boolean ready;
	
    /**
     * Rejects a null factory with IllegalArgumentException; a new instance starts not ready.
     */
    public FuseInterstitial(WebViewFactory factory) throws IllegalArgumentException {
        if(factory == null) {
            throw new IllegalArgumentException("Factory may not be null");
        }
        this.webViewFactory = factory;
        ready = false;
    }

    /**
     * Throws IllegalArgumentException when adId is 0 or less, action or body is null or empty, or
     * size is null; context and the size's dimensions are not checked here. Each call replaces the
     * previous WebView and extras and resets readiness, so an earlier load's ready state never
     * carries over.
     */
    public void prepare(int adId, String action, String body, Size size, int orientationOption, Context context) {

        // validations
        boolean success = adId > 0;
        if(!success) {
            throw new IllegalArgumentException("Ad id must not be null or empty");
        }

        success = action != null && action.length() > 0;
        if(!success) {
            throw new IllegalArgumentException("Action must not be null or empty");
        }

        success = body != null && body.length() > 0;
        if(!success) {
            throw new IllegalArgumentException("Html body must not be null or empty");
        }

        success = size != null;
        if(!success) {
            throw new IllegalArgumentException("Size must not be null");
        }

        // validations OK, initialize web view with html and settings
        ready = false;
        this.context = context;
        this.webView = webViewFactory.createWebView(context);
        // The client must be set before loading the body so that this object receives
        // onPageFinished and onReceivedError for the ad page.
        webView.setWebViewClient(this);
        // The body is loaded as UTF-8 HTML, with relative references resolved against BASE_URL.
        webView.loadDataWithBaseURL(BASE_URL, body, MIME_TYPE, ENCODING, null);

        // save values for actual rendering later
        this.adExtras = new Bundle();
        // These extras are put on the Intent by displayAd and carry the action, id, orientation
        // option and the four dimensions of Size.
        adExtras.putString("AD_ACTION", action);
	    adExtras.putInt("AD_ID", adId);
	    adExtras.putInt("o", orientationOption);
	    adExtras.putInt("PH", size.portraitHeight);
	    adExtras.putInt("PW", size.portraitWidth);
	    adExtras.putInt("LH", size.landscapeHeight);
	    adExtras.putInt("LW", size.landscapeWidth);
    }
    
    public boolean isReady() {
        return ready;
    }
    
    public WebView getWebView(){
	// Handing out the view clears readiness, so displayAd returns false until another page load
	// finishes.
	this.ready = false;
	return this.webView;
    }

    @Override
    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Clearing readiness makes a later displayAd return false for this failed load.
        ready = false;
        
        if(listener != null) {
            listener.onFuseAdError(this);
        }
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        
        // ignore blank page load, e.g. from stopLoading in web view
        if(!url.equals("about:blank")) {
            // Only a real ad page sets ready; the blank page loaded by the factory does not.
            ready = true;
            
            if(listener != null) {
                listener.onFuseAdReady(this);
            }
        }
    }
    
    /*
     * PUBLIC INTERFACE
     */
    public static class Size {
        public final int portraitHeight;
        public final int portraitWidth;
        public final int landscapeHeight;
        public final int landscapeWidth;

        public Size(int portraitHeight, int portraitWidth, int landscapeHeight, int landscapeWidth) {
            this.portraitHeight = portraitHeight;
            this.portraitWidth = portraitWidth;
            this.landscapeHeight = landscapeHeight;
            this.landscapeWidth = landscapeWidth;
        }

        /**
         * True only when all four dimensions are positive; for example, Size(480, 320, 320, 0)
         * gives false.
         */
        public boolean hasAllDimensions() {
            return portraitHeight > 0 && portraitWidth > 0 && landscapeHeight > 0 && landscapeWidth > 0;
        }
    }
    
    // sets callbacks for this ad
    public void setListener(Listener callbacks) {
        this.listener = callbacks;
    }
    
    // starts activity to full screen web view
    public boolean displayAd() {
        
        // check for readiness
        if(!isReady()) {
            // Nothing is started when the ad is not ready; the caller sees false.
            return false;
        }
        
        // make sure properties set
        else {
	    	// Uses the context stored by prepare and passes the stored extras to
	    	// FuseInterstitialActivity.
	    	Intent intent = new Intent(context, FuseInterstitialActivity.class);
			intent.putExtras(adExtras);
			context.startActivity(intent);
            return true;
        }
    }

	public Bundle getAdExtras() {
		return this.adExtras;
	}

    /**
     * Each of these three event methods does nothing when no listener is set.
     */
    public void onAdClicked() {
        if(listener != null) {
            listener.onFuseAdClicked(this);
        }
    }

    public void onAdClosed() {
        if(listener != null) {
            listener.onFuseAdClosed(this);
        }
	}


    public void onAdDisplayed() {
        if(listener != null) {
            listener.onFuseAdDisplayed(this);
        }
    }
}
