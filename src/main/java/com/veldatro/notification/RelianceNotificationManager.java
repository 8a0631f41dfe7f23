package com.veldatro.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push notification side of the game: its GCM sender id, messages to Unity and the notifications
 * that pushes post.
 */
public class RelianceNotificationManager {
    /** The game's GCM sender id (its Google API project number). */
    private static final String SENDER_ID = "123456789012";
    /** Logs GCM events; false in a release build. */
    private static final boolean DEBUG_BUILD = true;
    /** The Unity game object that receives push messages. */
    private static final String UNITY_GAME_OBJECT = "PushNotificationManager";
    private static final String CHANNEL_ID = "push";
    private static final int MESSAGE_NOTIFICATION_ID = 1;
    private static final int ASYNC_MP_NOTIFICATION_ID = 2;

    public static String getSenderId() {
        return SENDER_ID;
    }

    public static boolean isDebugBuild() {
        return DEBUG_BUILD;
    }

    public static void sendMessageToUnity(String method, String message) {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, method, message);
    }

    /**
     * Posts the "alert" text of a push's JSON.
     */
    public static void generateNotification(Context context, String message) throws JSONException {
        notify(context, MESSAGE_NOTIFICATION_ID, new JSONObject(message).getString("alert"));
    }

    /**
     * Posts the "msg" text of an async multiplayer push.
     */
    public static void generateNotificationAsyncMP(Context context, Bundle extras) {
        notify(context, ASYNC_MP_NOTIFICATION_ID, extras.getString("msg"));
    }

    private static void notify(Context context, int id, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent game = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent open = PendingIntent.getActivity(context, id, game,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
