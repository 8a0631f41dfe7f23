/*
 * Handles GCM service events and forwards them to Unity through RelianceNotificationManager.
 * Registration, unregistration and errors each send a named Unity message carrying the
 * registration or error ID. onMessage takes "pushData" from the JSON in the "message" extra, sends
 * it to Unity, then posts a notification from the "message" extra or the "msg" extra. Each handler
 * catches its exceptions and logs them only in debug builds.
 */
package com.veldatro.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.veldatro.notification.RelianceNotificationManager;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	private final String TAG = "GCMIntentService";
	/**
	 * Intent extra keys: "message" carries JSON for a regular notification, and "msg" selects the
	 * async multiplayer notification path.
	 */
	private final String EXTRA_MESSAGE = "message";
	private final String EXTRA_PLAYBLAZER_MESSAGE = "msg";
	private final String EMPTY_GCM_MESSAGE = "empty_message"; 

	public GCMIntentService() {
		// The sender ID from RelianceNotificationManager is handed to the GCM base service.
		super(RelianceNotificationManager.getSenderId());
	}
	
    @Override
    protected void onRegistered(Context context, String registrationId) {
    	try {
    		// Unity is told before any logging, so a logging failure cannot stop the message.
    		RelianceNotificationManager.sendMessageToUnity("remoteRegistrationSucceed", registrationId);    		
        	if (RelianceNotificationManager.isDebugBuild()) {
        		Log.i(TAG, "Device registered with GCM. Registration id : " + registrationId);
        	}
    	} catch(Exception ex) {
    		 if(RelianceNotificationManager.isDebugBuild()) {
	        	 // Exceptions without a message are not logged, even in debug builds.
	        	 if (ex != null && ex.getMessage() != null) {
	        		 Log.w(TAG, ex.getMessage());
	        		 ex.printStackTrace();
	        	 }
	         }
    		
    	}
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	try {
    		RelianceNotificationManager.sendMessageToUnity("OnUnregistered", registrationId);
        	if (RelianceNotificationManager.isDebugBuild()) {
        		Log.i(TAG, "Device unregistered from GCM");
        	}
    	} catch(Exception ex) {
    		if(RelianceNotificationManager.isDebugBuild()) {
	        	 if (ex != null && ex.getMessage() != null) {
	        		 Log.w(TAG, ex.getMessage());
	        		 ex.printStackTrace();
	        	 }
	         }    		
    	}
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
    	try {
    		// Defaults to empty, so Unity still gets remoteNotificationReceived when there is no
    		// "message" extra or no "pushData" key.
    		String pushData = "";
    		
    		if (intent.hasExtra(EXTRA_MESSAGE)) {
    			String messageJson = intent.getStringExtra(EXTRA_MESSAGE);
    			if(messageJson != null) {
    				// Invalid JSON throws here and is caught below, so neither the Unity message
    				// nor a notification is produced.
    				JSONObject jsonObj = new JSONObject(messageJson);
    				
    				if(jsonObj != null && jsonObj.has("pushData")) {
        	    		pushData = jsonObj.getString("pushData");
        	    	}    				
    			}
    	    	
    	    }
    		
    		RelianceNotificationManager.sendMessageToUnity("remoteNotificationReceived", pushData);
    		
    		// "message" takes priority over "msg" when both extras are present.
    		if (intent.hasExtra(EXTRA_MESSAGE)) {
    			String message = intent.getStringExtra(EXTRA_MESSAGE);
    			// The raw JSON string is passed on, not the extracted pushData.
    			RelianceNotificationManager.generateNotification(context, message);
    			if (RelianceNotificationManager.isDebugBuild()) {
    				Log.i(TAG, "Received GCM message :" + intent.getExtras().toString());
    			}
    		}
    		else if (intent.hasExtra(EXTRA_PLAYBLAZER_MESSAGE)) {
    			RelianceNotificationManager.generateNotificationAsyncMP(context, intent.getExtras());
        		if (RelianceNotificationManager.isDebugBuild()) {
        			Log.i(TAG, "Received async multiplayer message");
        		}
    		}
    		else {
    			// With neither extra present, nothing is shown and the event is only logged.
    			if (RelianceNotificationManager.isDebugBuild()) {
    				Log.i(TAG, "Received empty GCM message");
    			}
    			
    		}
    		
    		
    	} catch (Exception ex) {
    		 if(RelianceNotificationManager.isDebugBuild()) {
	        	 if (ex != null && ex.getMessage() != null) {
	        		 Log.w(TAG, ex.getMessage());
	        		 ex.printStackTrace();
	        	 }
	         }
    	}
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
    	try {
    		if (RelianceNotificationManager.isDebugBuild()) {
    			Log.i(TAG, "Received deleted GCM messages notification");
    		}
    	} catch (Exception ex) {
    		 if(RelianceNotificationManager.isDebugBuild()) {
	        	 if (ex != null && ex.getMessage() != null) {
	        		 Log.w(TAG, ex.getMessage());
	        		 ex.printStackTrace();
	        	 }
	         }
    	}
    }

    @Override
    public void onError(Context context, String errorId) {
    	try {  
    		// onError and onRecoverableError both send "remoteRegistrationFail", so Unity cannot
    		// tell them apart.
    		RelianceNotificationManager.sendMessageToUnity("remoteRegistrationFail", errorId);    		
    		if (RelianceNotificationManager.isDebugBuild()) {
    			Log.i(TAG, "Received GCM error : " + errorId);
    		}
    	} catch(Exception ex) {
    		 if(RelianceNotificationManager.isDebugBuild()) {
	        	 if (ex != null && ex.getMessage() != null) {
	        		 Log.w(TAG, ex.getMessage());
	        		 ex.printStackTrace();
	        	 }
	         }
    	}
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
    	try {
    		RelianceNotificationManager.sendMessageToUnity("remoteRegistrationFail", errorId);
    		if (RelianceNotificationManager.isDebugBuild()) {
    			Log.i(TAG, "Received recoverable GCM error: " + errorId);
    		}
    	} catch(Exception ex) {
    		 if(RelianceNotificationManager.isDebugBuild()) {
	        	 if (ex != null && ex.getMessage() != null) {
	        		 Log.w(TAG, ex.getMessage());
	        		 ex.printStackTrace();
	        	 }
	         }
    	}
		// Whether GCM retries is left to the base class's decision.
		return super.onRecoverableError(context, errorId);
    }
}
