/*
 * Connects the Facebook SDK to a host that receives results through UnitySendMessage calls. It
 * covers login, logout, permission requests, share and web dialogs, Graph API requests and App
 * Events logging. The static lifecycle hooks forward activity events to one lazily created
 * UiLifecycleHelper, which is shared with the instance methods. Most SDK calls are queued with
 * runSafelyOnUiThread, and their outcomes come back asynchronously through call(), the two
 * onComplete overloads and onError. Each outcome is reported as a named message to the host. The
 * deep-link URI from the launching or newest intent is kept in a static field for getAppLaunchUrl.
 */
package com.ixsafen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.android.Util;
import com.facebook.internal.Utility;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class FacebookPlugin extends FacebookPluginBase implements Session.StatusCallback, FacebookDialog.Callback, WebDialog.OnCompleteListener
{
	/**
	 * Created by uiHelper() on first use and then shared by every lifecycle hook. The App Events
	 * methods read this field directly instead of calling uiHelper(), so a lifecycle hook such as
	 * onCreate must have run before them.
	 */
	private static UiLifecycleHelper _uiHelperInstance;
	/**
	 * Read each time a login request is built, so a change made through setSessionLoginBehavior
	 * only affects later logins.
	 */
	private SessionLoginBehavior _loginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK; // SSO_WITH_FALLBACK or SUPPRESS_SSO
    /**
     * Holds the data URI of the latest launching or new intent. It is empty until such an intent
     * arrives, and a later intent without data keeps the previous value.
     */
    private static String _appLaunchUrl = "";

	
	/**
	 * The helper is bound to the activity current at first use, with instance() as its session
	 * status callback. Later calls return that same helper.
	 */
	private static UiLifecycleHelper uiHelper()
	{
		if( _uiHelperInstance == null )
		{
			_uiHelperInstance = new UiLifecycleHelper( getActivity(), instance() );
		}
		
		return _uiHelperInstance;
	}	
	

	public static void onCreate( Bundle savedInstanceState )
	{
		UiLifecycleHelper helper = uiHelper();
		helper.onCreate( savedInstanceState );
        // The launching intent's data URI is stored so getAppLaunchUrl can report it; onNewIntent
        // does the same for intents delivered while the activity is running.
        Uri targetUri = getActivity().getIntent().getData();
        if (targetUri != null) {
            Log.i("Prime31", "incoming deep link from Facebook: " + targetUri);
            _appLaunchUrl = targetUri.toString();
        }
	}


	public static void onResume()
	{
		uiHelper().onResume();
		// The helper has already resumed by this point. Activation errors are caught and logged,
		// so they never propagate out of the lifecycle hook.
		try
		{
			AppEventsLogger.activateApp(getActivity());
		}
		catch( Exception e )
		{
			Log.i( "Prime31", "AppEventsLogger failed: " + e );
		}
	}

    public static void onNewIntent(Intent intent) {
        Uri targetUri = intent.getData();
        if (targetUri != null) {
            Log.i("Prime31", "incoming deep link from Facebook: " + targetUri);
            _appLaunchUrl = targetUri.toString();
        }

    }


	public static void onActivityResult( int requestCode, int responseCode, Intent intent )
	{
		// Passing instance() as the dialog callback lets the helper route native share dialog
		// results to this object's onComplete and onError overloads.
		uiHelper().onActivityResult( requestCode, responseCode, intent, instance() );
	}


	public static void onSaveInstanceState( Bundle outState )
	{
		uiHelper().onSaveInstanceState( outState );
	}


	public static void onPause()
	{
		uiHelper().onPause();
	}


	public static void onStop()
	{
		uiHelper().onStop();
	}


	public static void onDestroy()
	{
		uiHelper().onDestroy();
	}


    // logs the key hash of this apk to include in the dev portal
    private void printKeyHash()
    {
        // Every failure, including an unknown package or a missing SHA provider, is swallowed. The
        // only sign of failure is that no hash is logged.
        try
        {
            final String packageName = getActivity().getApplicationContext().getPackageName();
            final PackageInfo info = getActivity().getPackageManager().getPackageInfo( packageName, PackageManager.GET_SIGNATURES );

            // An APK signed with several certificates logs one hash line per certificate.
            for( final Signature signature : info.signatures )
            {
                MessageDigest md;
                // One SHA digest per signing certificate; Base64's DEFAULT flag appends a line
                // break to each hash.
                md = MessageDigest.getInstance( "SHA" );
                md.update( signature.toByteArray() );
                final String keyHash = android.util.Base64.encodeToString( md.digest(), android.util.Base64.DEFAULT );

                Log.d( "Prime31", "your keyhash for this specific apk is: " + keyHash );
            }
        }
        catch( final PackageManager.NameNotFoundException e )
        {}
        catch( final NoSuchAlgorithmException e )
        {}
        catch( final Exception e )
        {}
    }
    
    
    public void setSessionLoginBehavior( String loginBehavior )
    {
    	// valueOf needs the exact constant name, such as "SUPPRESS_SSO". Any other text, lowercase
    	// included, throws IllegalArgumentException to the caller and leaves the previous behavior
    	// in place.
    	_loginBehavior = SessionLoginBehavior.valueOf( loginBehavior );
    }

     
    public String getAppLaunchUrl()
    {
        return _appLaunchUrl;
    }

	
	/**
	 * optionally logs the key hash and reports the plugin usage on a background thread
	 */
	public void init( final boolean printKeyHash )
	{
		// The key hash is printed synchronously on the calling thread, before the reporting thread
		// starts.
		if( printKeyHash )
			printKeyHash();
		
		// report the usage of the plugin
		final Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					// Runs on its own thread so the usage report does not block the caller. Any
					// exception it raises is discarded.
					publishPluginUsage( Utility.getMetadataApplicationId( getActivity() ) );
				}
				catch( Exception e )
				{}
			}
		};
		t.start();
	}

	
	/**
	 * attempts to log the player in with the given permissions (read).
	 * 
	 * @param permissions
	 */
	public void loginWithReadPermissions( final String permissions[] )
	{
		// Runs on the calling thread before the login is queued, so an opened session is closed
		// and its token cleared before a new one is requested.
		logout();
		
		// make sure call on the UI thread
		runSafelyOnUiThread( new Runnable() {

			public void run()
			{
				// build up the array
				final String[] permissionsStringArray = new String[permissions.length];
				// A null element throws NullPointerException here, inside the UI-thread runnable,
				// and no login is started.
				for( int i = 0; i < permissions.length; i++ )
				{
					permissionsStringArray[i] = permissions[i].toString();
				}

                Session.OpenRequest openRequest = new Session.OpenRequest(getActivity());
                openRequest.setLoginBehavior(_loginBehavior);
                openRequest.setPermissions(permissionsStringArray);
                // Login progress and results reach call() on this plugin instance, which reports
                // them to the host.
                openRequest.setCallback(instance());

                // After logout the active session is null when one was open, and a closed one (an
                // expired token) cannot be opened again; a new one is built so openForRead has a target.
                if (Session.getActiveSession() == null || Session.getActiveSession().isClosed()) {
                    Session session = new Session.Builder(getActivity()).build();
                    Session.setActiveSession(session);
                }

                // If the active session is neither null nor closed, for example one created but
                // never opened, it is reused as it stands.
                Session.getActiveSession().openForRead( openRequest );
			}
		});

	}
	
	
	/**
	 * attempts to log the player in with the given permissions (publish).
	 * 
	 * @param permissions
	 */
	public void loginWithPublishPermissions( final String permissions[] )
	{
		// Uses the same flow as loginWithReadPermissions, except that the session is opened with
		// openForPublish.
		logout();
		
		// make sure call on the UI thread
		runSafelyOnUiThread( new Runnable() {

			public void run()
			{
				// build up the array
				final String[] permissionsStringArray = new String[permissions.length];
				for( int i = 0; i < permissions.length; i++ )
				{
					permissionsStringArray[i] = permissions[i].toString();
				}

                Session.OpenRequest openRequest = new Session.OpenRequest(getActivity());
                openRequest.setLoginBehavior(_loginBehavior);
                openRequest.setPermissions(permissionsStringArray);
                openRequest.setCallback(instance());

                // A null or closed active session is replaced so that openForPublish always has a
                // session to open.
                if (Session.getActiveSession() == null || Session.getActiveSession().isClosed()) {
                    Session session = new Session.Builder(getActivity()).build();
                    Session.setActiveSession(session);
                }

                Session.getActiveSession().openForPublish( openRequest );
			}
		});

	}
	

	/**
	 * logs out of the current session
	 */
	public void logout()
	{
		// Only an opened session is closed. A created-but-unopened session, or a closed one, stays
		// active and is left to the login methods.
		if( Session.getActiveSession() != null && Session.getActiveSession().isOpened() )
		{
			Log.i( "Prime31", "logging out. session state: " + Session.getActiveSession().getState() );

			// Clearing the token information as well as closing means the next login cannot
			// silently reuse the cached token.
			Session.getActiveSession().closeAndClearTokenInformation();
			Session.setActiveSession( null );
		}
	}

	
	/**
	 * returns if the current session is valid
	 * 
	 * @return
	 */
	public boolean isSessionValid()
	{
		if( Session.getActiveSession() != null )
			Log.i( "Prime31", "session state: " + Session.getActiveSession().getState() );
		else
			Log.i( "Prime31", "session is null so it has not yet been started" );
		
		// Both OPENED and OPENED_TOKEN_UPDATED count as valid. For example, after a granted
		// permission request the state is OPENED_TOKEN_UPDATED and this still returns true.
		return Session.getActiveSession() != null && ( Session.getActiveSession().getState() == SessionState.OPENED || Session.getActiveSession().getState() == SessionState.OPENED_TOKEN_UPDATED) ;
	}


	/**
	 * returns the access token
	 * 
	 * @return
	 */
	public String getAccessToken()
	{
		// The session's token is returned whatever its state. The empty string is returned only
		// when there is no session at all.
		if( Session.getActiveSession() != null )
			return Session.getActiveSession().getAccessToken();

		return "";
	}


	/**
	 * gets all the currently granted permissions
	 * 
	 * @return
	 */
	public String getSessionPermissions()
	{
		// Both a missing session and a serialization error yield the empty JSON array "[]".
		if( Session.getActiveSession() == null )
			return "[]";

		try
		{
			final JSONArray json = new JSONArray();

			// Produces a JSON array string, for example ["email","user_friends"] for two granted
			// permissions.
			for( final String p : Session.getActiveSession().getPermissions() )
			{
				json.put( p );
			}

			return json.toString();
		}
		catch( Exception e )
		{
			Log.i( "Prime31", "error creating JSON from permissions: " + e.getMessage() );
		}

		return "[]";
	}


	/**
	 * attempt to reauthorize with additional read permissions
	 * 
	 * @param permissionsJson
	 */
	public void reauthorizeWithReadPermissions( final String permissionsJson )
	{
		// A request is only made on a session that exists and is not closed. Otherwise it aborts
		// with a log line and sends no message to the host.
		if( Session.getActiveSession() == null || ( Session.getActiveSession() != null && Session.getActiveSession().isClosed() ) )
		{
			Log.e( "Prime31", "Attempting to reauth when there is no active session. Aborting" );
			return;
		}

		// convert the String JSON to List<String>
		final List<String> permissions = new ArrayList<String>();
		try
		{
			// Expects a JSON array of strings such as ["user_likes"]. Malformed input returns
			// before anything is queued on the UI thread.
			final JSONArray json = new JSONArray( permissionsJson );
			for( int i = 0; i < json.length(); i++ )
				permissions.add( json.getString( i ) );
		}
		catch( Exception e )
		{
			Log.i( "Prime31", "Bailing due to error sending permissions: " + e.getMessage() );
			return;
		}
		
		runSafelyOnUiThread( new Runnable() {

			public void run()
			{
                // The outcome arrives as a session state change handled by call():
                // OPENED_TOKEN_UPDATED without an exception is reported as success.
                Session.NewPermissionsRequest req = new Session.NewPermissionsRequest(getActivity(), permissions);
                Session.getActiveSession().requestNewReadPermissions(req);
			}
		});
	}
	
	
	/**
	 * attempt to reauthorize with additional write (publish) permissions
	 * 
	 * @param permissionsJson
	 * @param defaultAudience
	 */
	public void reauthorizeWithPublishPermissions( final String permissionsJson, final String defaultAudience )
	{
		if( Session.getActiveSession() == null || ( Session.getActiveSession() != null && Session.getActiveSession().isClosed() ) )
		{
			Log.e( "Prime31", "Attempting to reauth when there is no active session. Aborting" );
			return;
		}
		
		// convert the String JSON to List<String>
		final List<String> permissions = new ArrayList<String>();
		try
		{
			// Parsed on the calling thread; a parse error returns early and no UI-thread work is
			// queued.
			final JSONArray json = new JSONArray( permissionsJson );
			for( int i = 0; i < json.length(); i++ )
				permissions.add( json.getString( i ) );
		}
		catch( Exception e )
		{
			Log.i( "Prime31", "Bailing due to error sending permissions: " + e.getMessage() );
			return;
		}
		
		runSafelyOnUiThread( new Runnable() {

			public void run()
			{
                Session.NewPermissionsRequest req = new Session.NewPermissionsRequest(getActivity(), permissions);
                // defaultAudience must be an exact SessionDefaultAudience constant name such as
                // "FRIENDS". Otherwise valueOf throws inside the runnable and no request is made.
                req.setDefaultAudience( SessionDefaultAudience.valueOf( defaultAudience ) );
                Session.getActiveSession().requestNewPublishPermissions( req );
			}
		});
	}
	
	
	/**
	 * calls the show native dialog of the FacebookDialog
	 * @param jsonString
	 */
	public void showFacebookShareDialog( final String jsonString )
	{
		// set up the UI and launch the app
		runSafelyOnUiThread( new Runnable() {
			
			public void run()
			{
				// parse out all our goodies
				String link = null, caption = null, name = null, description = null, picture = null;
				List<String> friendsList = null;
				
				// Parse errors are only logged. Fields read before the error keep their values and
				// the rest stay null, so a partly filled share dialog can still open.
				try
				{
					final JSONObject jsonObject = new JSONObject( jsonString );

					if( jsonObject.has( "link" ) )
						link = jsonObject.getString( "link" );
					
					if( jsonObject.has( "caption" ) )
						caption = jsonObject.getString( "caption" );

					if( jsonObject.has( "name" ) )
						name = jsonObject.getString( "name" );

					if( jsonObject.has( "description" ) )
						description = jsonObject.getString( "description" );
					
					if( jsonObject.has( "picture" ) )
						picture = jsonObject.getString( "picture" );
					
					// Friends are only passed when the key is present; an empty array gives an
					// empty list rather than null.
					if( jsonObject.has( "friends" ) )
					{
						friendsList = new ArrayList<String>();
						final JSONArray arr = jsonObject.getJSONArray( "friends" );
						for( int i = 0; i < arr.length(); i++ )
							friendsList.add( arr.getString( i ) );
					}
				}
				catch( Exception e )
				{
					Log.i( "Prime31", "error parsing out dialog parameters: " + e );
				}
				
				
				final FacebookDialog.ShareDialogBuilder dialog = new FacebookDialog.ShareDialogBuilder( getActivity() );
				
				if( link != null )
					dialog.setLink( link );
				if( caption != null )
					dialog.setCaption( caption );
				if( name != null )
					dialog.setName( name );
				if( description != null )
					dialog.setDescription( description );
				if( picture != null )
					dialog.setPicture( picture );
				if( friendsList != null )
					dialog.setFriends( friendsList );
				
				// When the native share dialog cannot be presented, the same raw JSON goes to
				// showDialog as a "stream.publish" web dialog. That queues a second UI-thread
				// runnable.
				if( dialog.canPresent() )
				{
					// Tracking the pending call lets the helper match the later activity result to
					// this dialog and then invoke onComplete or onError.
					uiHelper().trackPendingDialogCall( dialog.build().present() );
				}
				else
				{
					Log.i( "Prime31", "Cannot present native share dialog. Falling back to standard dialog" );
					showDialog( "stream.publish", jsonString );
				}
			}
		});
	}


	/**
	 * calls a UIDialog
	 * 
	 * @param dialogType
	 * @param jsonDialogParms
	 */
	public void showDialog( final String dialogType, final String jsonDialogParms )
	{
		// set up the UI and launch the app
		runSafelyOnUiThread( new Runnable() {
			public void run()
			{
                // If bundleFromJSON returns null, an empty bundle takes its place so the builders
                // and putString calls below always have a target.
                Bundle parameters = bundleFromJSON( jsonDialogParms );
                if( parameters == null ){
                    parameters = new Bundle();
                }

                // Without a session a dialog names the manifest's app id and no access token.
                final Session session = Session.getActiveSession();

                // "feeds" builds the feed dialog and "apprequests" the requests dialog; matching
                // ignores case.
                if (dialogType.equalsIgnoreCase("feeds")){
                    WebDialog feedDialog = ((session != null ? new WebDialog.FeedDialogBuilder(getActivity(),session, parameters ) : new WebDialog.FeedDialogBuilder(getActivity(),Utility.getMetadataApplicationId( getActivity() ), parameters )).setOnCompleteListener(FacebookPlugin.this)).build();
                    feedDialog.show();
                } else if(dialogType.equalsIgnoreCase("apprequests")){
                    WebDialog requestsDialog = ((session != null ? new WebDialog.RequestsDialogBuilder(getActivity(),session, parameters ) : new WebDialog.RequestsDialogBuilder(getActivity(),Utility.getMetadataApplicationId( getActivity() ), parameters )).setOnCompleteListener(FacebookPlugin.this)).build();
                    requestsDialog.show();
                }else{
                    // need to add the app id and access token to the parameters
                    parameters.putString( "app_id", session != null ? session.getApplicationId() : Utility.getMetadataApplicationId( getActivity() ) );
                    parameters.putString( "access_token", session != null ? session.getAccessToken() : null );
                    parameters.putString("redirect_uri", "fbconnect://success");

                    // Results from all three dialog branches reach onComplete(Bundle,
                    // FacebookException), because this plugin is the listener in each case.
                    WebDialog dialog = new WebDialog(getActivity(), dialogType, parameters, android.R.style.Theme_Translucent_NoTitleBar, FacebookPlugin.this );

                    dialog.show();
                }


			}
		});

	}
	

	/**
	 * performs the requested Graph API request non-modally
	 * 
	 * @param graphPath
	 * @param httpMethod
	 * @param jsonParamsDict
	 */
	public void graphRequest( final String graphPath, final String httpMethod, final String jsonParamsDict )
	{
		// The parameters are parsed on the calling thread. The request is built with the active
		// session, which may be null if no login has happened.
		final Bundle bundle = bundleFromJSON( jsonParamsDict );
		runSafelyOnUiThread( new Runnable() {
			public void run()
			{
				// httpMethod is upper-cased before valueOf, so "get" or "Post" both work. A name
				// that is not an HttpMethod constant throws inside the runnable and no request is
				// sent.
				final Request req = new Request( Session.getActiveSession(), graphPath, bundle, HttpMethod.valueOf( httpMethod.toUpperCase() ) );
				req.setCallback( new Request.Callback() {

					public void onCompleted( Response response )
					{
						// On failure only the error message text is sent. On success the response
						// graph object is sent as JSON text.
						if( response.getError() != null )
							UnitySendMessage( "graphRequestFailed", response.getError().getErrorMessage() );
						else
							UnitySendMessage( "graphRequestCompleted", response.getGraphObject().getInnerJSONObject().toString() );
					}
				} );
				req.executeAsync();
			}
		} );
		
	}
	
	
	/**
	 * REST API requests are no longer supported; this only logs an error
	 */
	public void restRequest( final String methodName, final String httpMethod, final String jsonParamsDict )
	{
		// The arguments are ignored; nothing is sent and the host gets no callback.
		Log.e( "Prime31", "Facebook REST requests are no longer supported by Facebook since the Graph API 2.1 was released" );
	}


	// ***** App Events logging implementation *****
	public void setAppVersion( final String version )
	{
		// The logger is used only as a presence check here. The version itself is stored in the
		// global Settings, not on the logger.
		AppEventsLogger logger = _uiHelperInstance.getAppEventsLogger();
		if( logger == null )
			Log.w( "Prime31", "null logger. Most likely this means a session is not currently active." );
		else
			Settings.setAppVersion( version );
	}


	public void logEvent( final String eventName )
	{
		// A null logger means the event is dropped with a warning; it is not queued for later.
		AppEventsLogger logger = _uiHelperInstance.getAppEventsLogger();

		if( logger == null )
			Log.w( "Prime31", "null logger. Most likely this means a session is not currently active." );
		else
			logger.logEvent( eventName );
	}


	public void logEventWithParameters( final String eventName, final String params )
	{
		// params is JSON text turned into a Bundle by bundleFromJSON before logging.
		AppEventsLogger logger = _uiHelperInstance.getAppEventsLogger();

		if( logger == null )
			Log.w( "Prime31", "null logger. Most likely this means a session is not currently active." );
		else
			logger.logEvent( eventName, bundleFromJSON( params ) );
	}


	public void logEventAndValueToSum( final String eventName, final double valueToSum )
	{
		// valueToSum is attached to the event as its numeric value; for example,
		// logEventAndValueToSum("purchase", 4.99) logs one event carrying 4.99.
		AppEventsLogger logger = _uiHelperInstance.getAppEventsLogger();

		if( logger == null )
			Log.w( "Prime31", "null logger. Most likely this means a session is not currently active." );
		else
			logger.logEvent( eventName, valueToSum );
	}


	public void logEventAndValueToSumWithParameters( final String eventName, final double valueToSum, final String params )
	{
		// Combines the summed value with JSON parameters converted by bundleFromJSON, and follows
		// the same null-logger rule as the other logging methods.
		AppEventsLogger logger = _uiHelperInstance.getAppEventsLogger();

		if( logger == null )
			Log.w( "Prime31", "null logger. Most likely this means a session is not currently active." );
		else
			logger.logEvent( eventName, valueToSum, bundleFromJSON( params ) );
	}

	
	// ***** Callbacks *****
	@Override
	public void call( final Session session, final SessionState state, final Exception exception )
	{
		// make sure to process this on the UI thread to ensure there are no issues
		runSafelyOnUiThread( new Runnable() {
			// Runs on the UI thread, so the messages to the host go out in the order of the state
			// changes that were queued.
			public void run()
			{
				Log.i( "Prime31", "FacebookPlugin: openActiveSession.call with state: " + state + ", exception: " + exception );

				// check for opened session
				if( session.isOpened() )
				{
					// OPENED_TOKEN_UPDATED without an exception follows a granted new-permissions
					// request; otherwise an exception means a refused one, and none a fresh login.
					if( state == SessionState.OPENED_TOKEN_UPDATED && exception == null )
						UnitySendMessage( "reauthorizationSucceeded", "" );
					else
					{
						// An exception on an opened session is reported as a failed
						// reauthorization. The session stays open, and its existing token and
						// permissions remain usable.
						if( exception != null )
							UnitySendMessage( "reauthorizationFailed", exception.getMessage() );
						else
							UnitySendMessage( "sessionOpened", session.getAccessToken() );
					}
				}
				else
				{
					// a CLOSED_LOGIN_FAILED state is reported as a failed login and the session is dropped
					if( state == SessionState.CLOSED_LOGIN_FAILED )
					{
						// Used when the login failure carries no exception, so the host always
						// receives a non-empty message.
						String errorMsg = "Unknown error";
						if( exception != null )
							errorMsg = exception.getMessage();
						
						UnitySendMessage( "loginFailed", errorMsg );
						
						Log.i( "Prime31", "force closing session to workaround login issue" );
						// Clearing the active session forces the next login to build a fresh
						// session instead of reusing this failed one.
						Session.setActiveSession( null );
					}
				}
			}
		} );
	}

	@Override
	public void onComplete( final Bundle values, final FacebookException error )
	{	
		// On success the result bundle is URL-encoded, so keys a=1 and b=2 arrive as a query-style
		// string such as "a=1&b=2".
		if( error == null )
			UnitySendMessage( "dialogCompletedWithUrl", Util.encodeUrl( values ) );
		else
			UnitySendMessage( "dialogFailedWithError", error.getMessage() );
	}

	@Override
	public void onComplete( FacebookDialog.PendingCall pendingCall, Bundle data )
	{
		// The native share result bundle is sent to the host as JSON text built by bundleToJSON.
		UnitySendMessage( "shareDialogSucceeded", bundleToJSON( data ) );
		Log.i( "Prime31", "onComplete PendingCall Callback called with Bundle: " + data );
	}

	@Override
	public void onError( FacebookDialog.PendingCall pendingCall, Exception error, Bundle data )
	{
		// Only the exception message goes to the host; the result bundle is written to the log
		// alone.
		UnitySendMessage( "shareDialogFailed", error.getMessage() );
		Log.i( "Prime31", "onError PendingCall Callback called with Bundle: " + data );
	}
}
