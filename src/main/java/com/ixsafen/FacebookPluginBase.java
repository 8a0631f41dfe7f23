package com.ixsafen;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * What FacebookPlugin needs from its host: the one plugin instance, Unity's activity and UI thread,
 * messages back to Unity, and JSON to Bundle conversion.
 */
public class FacebookPluginBase
{
	/** The Unity game object that receives this plugin's messages. */
	private static final String UNITY_GAME_OBJECT = "FacebookManager";
	private static FacebookPlugin _instance;


	public static FacebookPlugin instance()
	{
		if( _instance == null )
			_instance = new FacebookPlugin();

		return _instance;
	}


	protected static Activity getActivity()
	{
		return UnityPlayer.currentActivity;
	}


	protected void runSafelyOnUiThread( final Runnable runnable )
	{
		getActivity().runOnUiThread( new Runnable() {
			public void run()
			{
				try
				{
					runnable.run();
				}
				catch( Exception e )
				{
					Log.e( "Prime31", "exception running command on the UI thread: " + e );
				}
			}
		});
	}


	protected void UnitySendMessage( String method, String message )
	{
		UnityPlayer.UnitySendMessage( UNITY_GAME_OBJECT, method, message == null ? "" : message );
	}


	/**
	 * the keys and values of a JSON object as strings, or null when the text is no JSON object
	 */
	protected Bundle bundleFromJSON( String json )
	{
		try
		{
			final JSONObject jsonObject = new JSONObject( json );
			final Bundle bundle = new Bundle();
			for( Iterator<String> keys = jsonObject.keys(); keys.hasNext(); )
			{
				final String key = keys.next();
				bundle.putString( key, jsonObject.getString( key ) );
			}
			return bundle;
		}
		catch( Exception e )
		{
			Log.i( "Prime31", "no JSON object: " + e.getMessage() );
			return null;
		}
	}


	protected String bundleToJSON( Bundle bundle )
	{
		final JSONObject json = new JSONObject();
		if( bundle != null )
		{
			for( String key : bundle.keySet() )
			{
				try
				{
					json.put( key, JSONObject.wrap( bundle.get( key ) ) );
				}
				catch( Exception e )
				{
					Log.i( "Prime31", "skipping bundle key " + key + ": " + e.getMessage() );
				}
			}
		}
		return json.toString();
	}


	/**
	 * reports the use of this plugin for the given app as an app event, sent at once
	 */
	protected void publishPluginUsage( String appId )
	{
		final AppEventsLogger logger = AppEventsLogger.newLogger( getActivity(), appId );
		logger.logEvent( "fb_unity_plugin_usage" );
		logger.flush();
	}
}
