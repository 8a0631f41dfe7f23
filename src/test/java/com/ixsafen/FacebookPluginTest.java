/*
 * Drives FacebookPlugin as Unity would, inside a Robolectric UnityPlayerActivity, and checks the
 * messages it sends to Unity, the pages and dialogs the SDK opens, and what it logs. setUp routes
 * URL connections through OkHttp, starts capturing standard output, points the SDK at a fresh
 * GraphServer and builds the activity from a launch link; tearDown closes the activity, clears the
 * active and cached session, resets the plugin's UI helper, and stops the server and the capture.
 * Login pages and the Facebook app are played by hand: the started request is read from the game's
 * shadow, answered, and its result fed back with receiveResult.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AppEventsLogger;
import com.facebook.LoggingBehavior;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.internal.NativeProtocol;
import com.facebook.widget.WebDialog;
import com.unity3d.player.SentMessages;
import com.unity3d.player.UnityPlayerActivity;
import com.veldatro.standin.GraphServer;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Facebook's jobs, through FacebookPlugin as Unity calls it, against the Graph stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookPluginTest {
    /**
     * The token that login() hands back through the login page; tests compare it with the
     * sessionOpened message and getAccessToken.
     */
    private static final String TOKEN = "EAAtoken42";
    private Application app;
    private GraphServer graph;
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity game;
    /**
     * FacebookPlugin.instance() keeps one static object, so the same plugin carries over between
     * tests; tearDown resets its static UI helper by reflection.
     */
    private FacebookPlugin plugin;
    /**
     * Static so the guard holds for the whole JVM, across every class that calls useAndroidHttp.
     */
    private static boolean androidHttp;

    /** Opens URLs through OkHttp's HttpURLConnection, as Android does; a JVM takes this only once. */
    public static synchronized void useAndroidHttp() {
        if (!androidHttp) {
            // A second call to setURLStreamHandlerFactory throws an Error, hence the flag and the
            // synchronized method.
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
            androidHttp = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        useAndroidHttp();
        app = RuntimeEnvironment.getApplication();
        // The shadow application starts without INTERNET; it is granted before any request is
        // made.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        // Capture starts before the activity is built, so messages sent while it starts are
        // recorded too.
        SentMessages.start();
        graph = new GraphServer();
        Settings.setFacebookDomain(graph.domain());
        // EXPLICIT_ONLY keeps the logger from flushing on its own schedule, so events are sent
        // only when code calls flush.
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        // The launch intent carries a link, which launchAndNewIntentLinksBecomeTheLaunchUrl reads
        // back as the launch URL.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("urfgame://open?from=facebook"))).setup();
        game = controller.get();
        plugin = FacebookPlugin.instance();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        // Clearing the active session alone leaves the token cache; a new session closed with
        // clearing removes the cached token so the next test starts logged out.
        Session.setActiveSession(null);
        new Session.Builder(app).build().closeAndClearTokenInformation();
        // The field is private and static, so it is set to null by reflection; otherwise it would
        // outlive this test.
        Field helper = FacebookPlugin.class.getDeclaredField("_uiHelperInstance");
        helper.setAccessible(true);
        helper.set(null, null);
        graph.stop();
        SentMessages.stop();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper now; work posted later, as from network
        // threads, needs another call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of a view tree, the root included, for the first view of the given type;
     * null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static WebView webDialogView() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest shown dialog back, so after several dialogs the latest web
        // dialog is used.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof WebDialog) {
                return find(shown.get(i).getWindow().getDecorView(), WebView.class);
            }
        }
        throw new AssertionError("no web dialog");
    }

    /** The web dialog now showing, answered with the redirect Facebook's page sends. */
    private static void answerWebDialog(String redirect) {
        WebView web = webDialogView();
        // Calls the page's WebViewClient directly with the redirect as if the page had navigated
        // there, which is how the dialog learns its result; idle then delivers the callbacks it
        // posts.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        idle();
    }

    private static String loadedUrl() {
        return shadowOf(webDialogView()).getLastLoadedUrl();
    }

    /** Plays Facebook's login page: runs the LoginActivity that the SDK asked for and hands its result back. */
    private void loginPage(String redirect) throws InterruptedException {
        // Robolectric records the startActivityForResult instead of launching LoginActivity, so it
        // is taken from the game here.
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, request.requestCode);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, request.intent);
        // Sets the calling package, which LoginActivity reads from whoever started it for a
        // result.
        shadowOf(login.get()).setCallingPackage(app.getPackageName());
        // Counting the dialogs before setup lets the wait spot the new web dialog, not one left
        // from an earlier login.
        int shown = ShadowDialog.getShownDialogs().size();
        login.setup();
        SentMessages.runLooperUntil(() -> ShadowDialog.getShownDialogs().size() > shown, 10000);
        answerWebDialog(redirect);
        // a reauthorization's result waits for the SDK's check against the Graph stand-in
        SentMessages.runLooperUntil(() -> login.get().isFinishing(), 10000);
        ShadowActivity page = shadowOf(login.get());
        // The login activity's result goes to the game under the original request, completing the
        // SDK's authorize call.
        shadowOf(game).receiveResult(request.intent, page.getResultCode(), page.getResultIntent());
    }

    private void login() throws Exception {
        plugin.loginWithReadPermissions(new String[]{"email"});
        // A success redirect with token and expiry in the fragment, as the web login page sends
        // it.
        loginPage("fbconnect://success#access_token=" + TOKEN + "&expires_in=3600");
        // sessionOpened carries the token, so waiting on it confirms the new session holds that
        // token.
        SentMessages.waitFor("FacebookManager", "sessionOpened", TOKEN);
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Throws when the tag has no logs at all; callers ask only after something was logged.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void launchAndNewIntentLinksBecomeTheLaunchUrl() {
        assertEquals("urfgame://open?from=facebook", plugin.getAppLaunchUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("urfgame://gift/7")));
        assertEquals("urfgame://gift/7", plugin.getAppLaunchUrl());
        // An intent without data leaves the launch URL as it was.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("urfgame://gift/7", plugin.getAppLaunchUrl());
    }

    @Test
    public void readAndPublishLoginOpenASessionAndAFailedOneIsDropped() throws Exception {
        assertFalse(plugin.isSessionValid());
        // Without a session the token reads as empty and the permissions as an empty JSON array.
        assertEquals("", plugin.getAccessToken());
        assertEquals("[]", plugin.getSessionPermissions());
        login();
        assertTrue(plugin.isSessionValid());
        assertEquals(TOKEN, plugin.getAccessToken());
        assertEquals("[\"email\"]", plugin.getSessionPermissions());

        // SUPPRESS_SSO keeps the publish login on LoginActivity's web page, which loginPage
        // expects.
        plugin.setSessionLoginBehavior("SUPPRESS_SSO");
        plugin.loginWithPublishPermissions(new String[]{"publish_actions"});
        loginPage("fbconnect://success#access_token=EAApublish&expires_in=3600");
        SentMessages.waitFor("FacebookManager", "sessionOpened", "EAApublish");
        // The permissions now list only what the publish login granted.
        assertEquals("[\"publish_actions\"]", plugin.getSessionPermissions());

        plugin.logout();
        assertFalse(plugin.isSessionValid());
        plugin.loginWithReadPermissions(new String[]{"email"});
        // The denial redirect carries an error in its query instead of a token.
        loginPage("fbconnect://success?error=access_denied&error_reason=user_denied");
        SentMessages.waitFor("FacebookManager", "loginFailed", "");
        // A failed login leaves no active session at all.
        assertNull(Session.getActiveSession());
        assertFalse(plugin.isSessionValid());

        // a session that the SDK closed, as it does when Graph refuses an expired token, stays active
        login();
        Session.getActiveSession().closeAndClearTokenInformation();
        // A second login over the closed session must still reach sessionOpened and leave a valid
        // session.
        login();
        assertTrue(plugin.isSessionValid());
    }

    @Test
    public void reauthorizeAsksForMorePermissions() throws Exception {
        login();
        // A bare permission name that is no JSON array starts no login page.
        plugin.reauthorizeWithReadPermissions("user_friends");
        // getNextStartedActivityForResult is null when nothing was started for a result.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        plugin.reauthorizeWithPublishPermissions("[\"publish_actions\"]", "FRIENDS");
        loginPage("fbconnect://success?error=access_denied&error_reason=user_denied");
        SentMessages.waitFor("FacebookManager", "reauthorizationFailed", "");
        // A denied reauthorization keeps the old token.
        assertEquals(TOKEN, plugin.getAccessToken());

        plugin.reauthorizeWithReadPermissions("[\"user_friends\"]");
        loginPage("fbconnect://success#access_token=EAAmore&expires_in=3600");
        SentMessages.waitFor("FacebookManager", "reauthorizationSucceeded", "");
        // A granted one replaces the token with the new one.
        assertEquals("EAAmore", plugin.getAccessToken());
        plugin.reauthorizeWithPublishPermissions("[\"publish_actions\"]", "FRIENDS");
        loginPage("fbconnect://success?error=access_denied&error_reason=user_denied");
        // An earlier reauthorizationFailed is already in the captured text, so the new one is told
        // apart by position: its last occurrence must come after the first
        // reauthorizationSucceeded.
        BooleanSupplier failedAfterSuccess = () ->
                SentMessages.text().lastIndexOf("reauthorizationFailed") > SentMessages.text().indexOf("reauthorizationSucceeded");
        SentMessages.runLooperUntil(failedAfterSuccess, 10000);
        // runLooperUntil returns quietly on timeout, so the condition is asserted again, with the
        // captured text as the message.
        assertTrue(SentMessages.text(), failedAfterSuccess.getAsBoolean());

        plugin.logout();
        // With no session, reauthorization starts nothing and only logs.
        plugin.reauthorizeWithReadPermissions("[\"user_friends\"]");
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertEquals("Attempting to reauth when there is no active session. Aborting", lastLog("Prime31"));
    }

    /** The Facebook app's protocol versions, as its provider answers them on a device. */
    public static class FacebookAppVersions extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor versions = new MatrixCursor(new String[]{"version"});
            versions.addRow(new Object[]{20130618});
            return versions;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Puts a Facebook app on the device that takes native share dialogs (an emulator build passes its signature check). */
    private void installFacebookApp() {
        ShadowBuild.setBrand("generic");
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The platform activity and an intent filter for the platform action let the SDK's intent
        // resolution find the Facebook app.
        ComponentName platform = new ComponentName("com.facebook.katana", "com.facebook.katana.PlatformActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(platform);
        IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(platform, filter);
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.facebook.katana.provider.PlatformProvider";
        // create with this ProviderInfo registers the provider under that authority, so the SDK's
        // version query reaches FacebookAppVersions.
        Robolectric.buildContentProvider(FacebookAppVersions.class).create(provider);
    }

    /** Plays the Facebook app: answers the share dialog that the SDK started. */
    private void shareDialogAnswers(String... extras) {
        // The share request must target the Facebook app's package, which shows the native path
        // was taken.
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.facebook.katana", request.intent.getPackage());
        // The result echoes the request's call id and protocol version, which the SDK matches
        // against the call it is waiting on.
        Intent result = new Intent()
                .putExtra(NativeProtocol.EXTRA_PROTOCOL_CALL_ID, request.intent.getStringExtra(NativeProtocol.EXTRA_PROTOCOL_CALL_ID))
                .putExtra(NativeProtocol.EXTRA_PROTOCOL_VERSION, request.intent.getIntExtra(NativeProtocol.EXTRA_PROTOCOL_VERSION, 0));
        // extras are read as key, value pairs, so their count must be even.
        for (int i = 0; i < extras.length; i += 2) {
            result.putExtra(extras[i], extras[i + 1]);
        }
        // RESULT_OK with error extras still counts as a failure, as the second share in the native
        // test shows.
        shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void shareDialogIsNativeWhenTheFacebookAppCanPresentIt() throws Exception {
        installFacebookApp();
        plugin.showFacebookShareDialog("{\"link\":\"https://example.org/urf\",\"caption\":\"Level 3\"}");
        shareDialogAnswers("com.facebook.platform.extra.POST_ID", "1000_77");
        SentMessages.waitFor("FacebookManager", "shareDialogSucceeded", "{");
        // The post id extra comes back inside the JSON of shareDialogSucceeded.
        assertTrue(SentMessages.text().contains("\"com.facebook.platform.extra.POST_ID\":\"1000_77\""));

        plugin.showFacebookShareDialog("{\"link\":\"https://example.org/urf\"}");
        shareDialogAnswers(NativeProtocol.STATUS_ERROR_TYPE, NativeProtocol.ERROR_UNKNOWN_ERROR,
                NativeProtocol.STATUS_ERROR_DESCRIPTION, "Sharing is down");
        // The error description becomes the failure message.
        SentMessages.waitFor("FacebookManager", "shareDialogFailed", "Sharing is down");
    }

    @Test
    public void shareDialogFallsBackToTheWebFeedDialog() throws Exception {
        login();
        plugin.showFacebookShareDialog("{\"link\":\"https://example.org/urf\",\"name\":\"URF\",\"friends\":[\"1\"]}");
        idle();
        // With no Facebook app installed the share falls back to the web dialog, whose URL uses
        // the stream.publish path.
        assertTrue(loadedUrl(), loadedUrl().contains("/dialog/stream.publish?"));
        // The query of the success redirect ends up in dialogCompletedWithUrl.
        answerWebDialog("fbconnect://success?post_id=1000_55");
        SentMessages.waitFor("FacebookManager", "dialogCompletedWithUrl", "post_id=1000_55");
    }

    @Test
    public void webDialogsWithoutASessionNameTheManifestsAppId() throws Exception {
        login();
        plugin.logout();
        plugin.showFacebookShareDialog("{\"link\":\"https://example.org/urf\"}");
        idle();
        String url = loadedUrl();
        // After logout the web dialog still names the app id but carries no access_token.
        assertTrue(url, url.contains("/dialog/stream.publish?") && url.contains("app_id=1234567890") && !url.contains("access_token"));
        answerWebDialog("fbconnect://success?post_id=1000_57");
        SentMessages.waitFor("FacebookManager", "dialogCompletedWithUrl", "post_id=1000_57");

        // "feeds" maps to the dialog/feed path, still with the app id.
        plugin.showDialog("feeds", "{}");
        assertTrue(loadedUrl(), loadedUrl().contains("/dialog/feed?") && loadedUrl().contains("app_id=1234567890"));
    }

    @Test
    public void webDialogsCompleteOrFail() throws Exception {
        login();
        plugin.showDialog("feeds", "{\"link\":\"https://example.org/urf\"}");
        assertTrue(loadedUrl(), loadedUrl().contains("/dialog/feed?"));
        answerWebDialog("fbconnect://success?post_id=1000_56");
        SentMessages.waitFor("FacebookManager", "dialogCompletedWithUrl", "post_id=1000_56");

        // Text that is no JSON still opens the dialog, only without parameters from it.
        plugin.showDialog("apprequests", "not json");
        assertTrue(loadedUrl(), loadedUrl().contains("/dialog/apprequests?"));
        // A redirect with an error_code ends in dialogFailedWithError.
        answerWebDialog("fbconnect://success?error_code=4201&error_message=User+canceled+the+Dialog+flow");
        SentMessages.waitFor("FacebookManager", "dialogFailedWithError", "");

        plugin.showDialog("pay", "{\"product\":\"coins\"}");
        String url = loadedUrl();
        // With a session, the pay dialog URL carries both the access token and the app id.
        assertTrue(url, url.contains("/dialog/pay?") && url.contains("access_token=" + TOKEN) && url.contains("app_id=1234567890"));
        answerWebDialog("fbconnect://success?request=9");
        SentMessages.waitFor("FacebookManager", "dialogCompletedWithUrl", "request=9");
    }

    @Test
    public void graphRequestsCompleteOrFail() throws Exception {
        login();
        plugin.graphRequest("me", "GET", "{\"fields\":\"id,name\"}");
        // The reply echoes the id, path and method, and the fields parameter shows up in the reply
        // text.
        SentMessages.waitFor("FacebookManager", "graphRequestCompleted", "{\"id\":\"1000\",\"path\":\"me\",\"method\":\"GET\"");
        assertTrue(SentMessages.text().contains("\"fields\":\"id,name\""));
        plugin.graphRequest("nothing/here", "POST", "{}");
        // An unknown path fails, with the server's error message passed on to Unity.
        SentMessages.waitFor("FacebookManager", "graphRequestFailed", "Unknown path components: /nothing/here");

        plugin.restRequest("users.getInfo", "GET", "{}");
        // REST requests are only logged as unsupported.
        assertTrue(lastLog("Prime31").contains("REST requests are no longer supported"));
    }

    /** The app events that the SDK's logger has taken, from its own log, waiting up to 10 s for the first. */
    private static List<String> appEvents(String name) throws Exception {
        List<String> events = new ArrayList<>();
        // Returns as soon as one scan finds a match, so the list holds only the matches of that
        // single scan; events logged later are not counted.
        SentMessages.runLooperUntil(() -> {
            for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
                // Only "Created app event" lines count, and the name is matched as a JSON field so
                // that similar names do not match.
                if (log.msg.startsWith("Created app event") && log.msg.contains("\"_eventName\":\"" + name + "\"")) {
                    events.add(log.msg);
                }
            }
            return !events.isEmpty();
        }, 10000);
        return events;
    }

    @Test
    public void appEventsReachTheLoggerOnlyWithASession() throws Exception {
        // Debug mode plus the APP_EVENTS behavior make the SDK log each event it creates, which
        // appEvents reads.
        Settings.setIsDebugEnabled(true);
        Settings.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        login();
        plugin.setAppVersion("2.0");
        assertEquals("2.0", Settings.getAppVersion());
        plugin.logEvent("level_up");
        plugin.logEventWithParameters("level_up", "{\"level\":\"3\"}");
        plugin.logEventAndValueToSum("purchase", 4.5);
        plugin.logEventAndValueToSumWithParameters("purchase", 4.5, "{\"item\":\"sword\"}");
        List<String> levelUps = appEvents("level_up");
        // Two level_up events in call order: one plain, the second with the level parameter.
        assertEquals(2, levelUps.size());
        assertTrue(levelUps.get(1).contains("\"level\":\"3\""));
        List<String> purchases = appEvents("purchase");
        assertEquals(2, purchases.size());
        // logEventAndValueToSum puts 4.5 into _valueToSum.
        assertTrue(purchases.get(0).contains("\"_valueToSum\":4.5"));
        assertTrue(purchases.get(1).contains("\"item\":\"sword\""));

        plugin.logout();
        plugin.logEvent("game_over");
        // With no session the plugin has no logger and only logs why.
        assertEquals("null logger. Most likely this means a session is not currently active.", lastLog("Prime31"));
        plugin.setAppVersion("3.0");
        // setAppVersion after logout leaves the SDK's version unchanged.
        assertEquals("2.0", Settings.getAppVersion());
    }

    @Test
    public void initLogsTheKeyHashAndReportsUsage() throws Exception {
        // Known signature bytes let the expected key hash be computed here.
        byte[] certificate = {1, 2, 3, 4};
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(certificate)};
        Settings.setIsDebugEnabled(true);
        Settings.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        plugin.init(true);
        // The key hash is the Base64 of the SHA-1 digest of the signature bytes; Base64.DEFAULT
        // ends it with a line break, which the logged text must match.
        String hash = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(certificate), Base64.DEFAULT);
        assertTrue(ShadowLog.getLogsForTag("Prime31").stream().anyMatch(
                log -> log.msg.equals("your keyhash for this specific apk is: " + hash)));
        // init reports plugin usage once, as the fb_unity_plugin_usage event.
        assertEquals(1, appEvents("fb_unity_plugin_usage").size());
    }
}
