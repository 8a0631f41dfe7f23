/*
 * Robolectric tests of GCMIntentService: each test hands it GCM intents and checks the
 * UnitySendMessage calls it makes to PushNotificationManager, the notifications it posts and the
 * re-registration it starts. SentMessages records Unity messages between setUp and tearDown, and
 * assertSent searches that text for one exact call line. The service's base class turns each
 * REGISTRATION or RECEIVE intent into one callback, so each deliver exercises one callback.
 */
package com.veldatro.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.unity3d.player.SentMessages;
import com.veldatro.urf.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SentMessages.start();
    }

    @After
    public void tearDown() {
        SentMessages.stop();
    }

    /** Delivers a GCM intent to the service as Android does. */
    private void deliver(Intent intent) {
        // A fresh service for each intent; handleIntent runs onHandleIntent on the test thread, so
        // its effects are visible when deliver returns.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    private void assertSent(String method, String message) {
        // The trailing ")\n" makes the match exact: assertSent(m, "") matches only an empty
        // message, not any message that merely starts the same way. The whole recorded text is the
        // failure message.
        assertTrue(SentMessages.text(), SentMessages.text().contains("UnitySendMessage(PushNotificationManager, " + method + ", " + message + ")\n"));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void registrationResultsReachUnity() throws Exception {
        // Each REGISTRATION extra reaches its own callback: registration_id, then unregistered,
        // then a non-recoverable error.
        deliver(new Intent(REGISTRATION).putExtra("registration_id", "reg-42"));
        assertSent("remoteRegistrationSucceed", "reg-42");
        deliver(new Intent(REGISTRATION).putExtra("unregistered", "com.veldatro.urf"));
        assertSent("OnUnregistered", "com.veldatro.urf");
        deliver(new Intent(REGISTRATION).putExtra("error", "INVALID_SENDER"));
        assertSent("remoteRegistrationFail", "INVALID_SENDER");
        // INVALID_SENDER is not recoverable, so nothing is started to register again.
        assertEquals(null, shadowOf(app).getNextStartedService());

        // a recoverable error is reported and registration is asked for again
        deliver(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertSent("remoteRegistrationFail", "SERVICE_NOT_AVAILABLE");
        // SERVICE_NOT_AVAILABLE is also passed to Unity as a failure, and the base class then
        // starts a REGISTER request; the sender extra is the ids joined with commas, here the
        // single id 123456789012.
        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", retry.getAction());
        assertEquals("123456789012", retry.getStringExtra("sender"));

        // the push permission the manifest declares and uses is the one Manifest names
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        assertEquals(Manifest.permission.C2D_MESSAGE, info.permissions[0].name);
        assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.C2D_MESSAGE));
    }

    @Test
    public void messagesReachUnityAndPostNotifications() {
        // pushData goes to Unity and alert becomes the notification's text.
        deliver(new Intent(RECEIVE).putExtra("message", "{\"pushData\":\"gift=7\",\"alert\":\"A gift is waiting\"}"));
        assertSent("remoteNotificationReceived", "gift=7");
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("A gift is waiting", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens the Unity activity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.unity3d.player.UnityPlayerActivity", open.getComponent().getClassName());

        // A plain msg extra sends Unity an empty string and still posts a notification; the count
        // of 2 shows it did not replace the first, so its id or tag differs.
        deliver(new Intent(RECEIVE).putExtra("msg", "Your turn against Ann"));
        assertSent("remoteNotificationReceived", "");
        assertEquals(2, notifications().size());
        assertEquals("Your turn against Ann", notifications().get(1).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void emptyBrokenAndDeletedMessages() {
        // With no message extras Unity gets an empty string, and neither this nor the broken
        // message below posts a notification.
        deliver(new Intent(RECEIVE).putExtra("other", "x"));
        assertSent("remoteNotificationReceived", "");
        deliver(new Intent(RECEIVE).putExtra("message", "not json"));
        assertFalse(SentMessages.text().contains("remoteNotificationReceived, not json"));
        // Splitting on the method name counts its calls: one, from the first delivery, so the
        // broken JSON sent nothing to Unity.
        assertEquals(1, SentMessages.text().split("remoteNotificationReceived").length - 1);
        assertTrue(notifications().isEmpty());

        // A deleted_messages intent goes to onDeletedMessages; the latest GCMIntentService log
        // line shows it was handled.
        deliver(new Intent(RECEIVE).putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        assertEquals("Received deleted GCM messages notification",
                ShadowLog.getLogsForTag("GCMIntentService").get(ShadowLog.getLogsForTag("GCMIntentService").size() - 1).msg);
    }
}
