/*
 * Robolectric tests of the .obb flow: OBBHelper's check for the main expansion file and its
 * consent dialog, then OBBDownloaderActivity and its DownloaderFragment dialog, which talk to
 * OBBDownloaderService. setUp builds a fresh game activity for each test and the path the file
 * must have. tearDown clears the static OBBHelper.mainActivity, which the downloader tests set.
 * openDownloader registers the service's binder for bindService and idles the main looper, so the
 * bind and the messages between client and service have run before a test reads the views. The
 * service's base class fails every licence check, so an opened downloader shows the unlicensed
 * status.
 */
package com.veldatro.plugins.obbdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.veldatro.plugins.util.R;
import com.veldatro.plugins.utilities.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class OBBDownloaderTest {
    private Application app;
    private Activity game;
    private File obb;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Where the main expansion file of version 1 of com.veldatro.urf must lie; the first test
        // checks that Helpers builds this same path.
        obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.veldatro.urf/main.1.com.veldatro.urf.obb");
    }

    @After
    public void tearDown() {
        // OBBHelper.mainActivity is static, so without this reset one test's game activity would
        // still be there in the next test.
        OBBHelper.mainActivity = null;
    }

    /**
     * Creates the folders and writes the given count of zero bytes, truncating any earlier
     * content; 0 leaves an existing but empty file, which still counts as needing a download.
     */
    private void writeObb(int bytes) throws Exception {
        obb.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(obb)) {
            out.write(new byte[bytes]);
        }
    }

    private AlertDialog consentDialog() {
        // The most recently shown dialog, whether or not it is still open; the checks below make
        // sure it is the consent view, with the download dashboard hidden.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.downloadConsentView).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.downloaderDashboard).getVisibility());
        return dialog;
    }

    private void assertStartsDownloader() {
        // Takes the next intent the game started, so each call consumes one; with none started,
        // getComponent throws a NullPointerException.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(OBBDownloaderActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void downloadIsRequiredWhileTheMainFileIsMissingOrEmpty() throws Exception {
        // The path is checked first, then three cases: no file and an empty file both need a
        // download, while 10 bytes count as present.
        assertEquals(obb.getPath(), Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 1)));
        assertTrue(OBBHelper.isOBBDownloadRequired(app));
        writeObb(0);
        assertTrue(OBBHelper.isOBBDownloadRequired(app));
        writeObb(10);
        assertFalse(OBBHelper.isOBBDownloadRequired(app));
    }

    @Test
    public void consentDialogStartsTheDownloaderOrQuitsTheGame() {
        // false means not forced: with no consent stored yet, the dialog appears.
        OBBHelper.startOBBDownload(game, false);
        AlertDialog dialog = consentDialog();
        dialog.findViewById(R.id.startButton).performClick();
        assertFalse(dialog.isShowing());
        // Start stores the consent flag as 1 and opens the downloader.
        assertEquals(1, Util.getIntFromSharedPref(game, "OBB_DOWNLOAD_CONSENT_ASKED"));
        assertStartsDownloader();

        // consent given: the downloader opens at once
        OBBHelper.startOBBDownload(game, false);
        assertStartsDownloader();
        // No new dialog was shown: the latest one is still the consent dialog dismissed above, so
        // isShowing is false.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // forced: asked again
        OBBHelper.startOBBDownload(game, true);
        // Quit finishes the game and starts no activity.
        consentDialog().findViewById(R.id.quitButton).performClick();
        assertTrue(game.isFinishing());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void nothingHappensWhenTheFileIsThere() throws Exception {
        writeObb(10);
        // Even a forced call does nothing once the file has bytes.
        OBBHelper.startOBBDownload(game, true);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /**
     * Set by openDownloader, so the test holds the same service instance the activity binds to.
     */
    private OBBDownloaderService service;

    /** Starts the downloader as OBBHelper does, with its service there to bind to. */
    private ActivityController<OBBDownloaderActivity> openDownloader() {
        OBBHelper.mainActivity = game;
        // create() runs onCreate only; the service is made ready to bind, not started.
        service = Robolectric.buildService(OBBDownloaderService.class).create().get();
        ComponentName name = new ComponentName(app, OBBDownloaderService.class);
        // bindService calls for this component now connect with this service's messenger binder.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));
        ActivityController<OBBDownloaderActivity> controller = Robolectric.buildActivity(OBBDownloaderActivity.class).setup();
        // Runs the work posted to the main looper, where both the service's handler and the
        // client's callbacks run, so the views are current when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private View dialogView(OBBDownloaderActivity activity) {
        // The downloader's views are read from the fragment added under this tag.
        DownloaderFragment fragment = (DownloaderFragment) activity.getSupportFragmentManager().findFragmentByTag("DownloaderFragment");
        assertNotNull(fragment);
        return fragment.getView();
    }

    private String status(View view) {
        return ((TextView) view.findViewById(R.id.statusText)).getText().toString();
    }

    @Test
    public void downloaderStartsItsServiceAndHearsTheLicenceRefusal() {
        ActivityController<OBBDownloaderActivity> controller = openDownloader();
        OBBDownloaderActivity activity = controller.get();
        // Opening the activity started the service once; this consumes that recorded start.
        assertEquals(OBBDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(activity.isFinishing());
        // The licence check always fails, so the status shows the unlicensed text before any
        // button is pressed.
        assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed), status(dialogView(activity)));

        // Destroying the activity stops the service, checked through the recorded stop.
        controller.destroy();
        assertEquals(OBBDownloaderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void downloaderFinishesWhenNothingIsToDownload() throws Exception {
        // With 10 bytes in the file the activity finishes at once and never starts the service.
        writeObb(10);
        OBBHelper.mainActivity = game;
        OBBDownloaderActivity activity = Robolectric.buildActivity(OBBDownloaderActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Native graphics let the window be drawn into real pixels for the colour check below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dialogShowsProgressAndStates() {
        OBBDownloaderActivity activity = openDownloader().get();
        View view = dialogView(activity);
        DownloadProgressInfo progress = new DownloadProgressInfo();
        // 4 MiB total with 1 MiB done: 1/4 gives 25% and 1.00MB / 4.00MB, and 125000 ms is 125 s,
        // shown as 2:05.
        progress.mOverallTotal = 4L << 20;
        progress.mOverallProgress = 1L << 20;
        // The speed is printed with two decimals, 512.5 becoming 512.50.
        progress.mCurrentSpeed = 512.5f;
        progress.mTimeRemaining = 125000;
        activity.onDownloadProgress(progress);
        assertEquals("25%", ((TextView) view.findViewById(R.id.progressAsPercentage)).getText().toString());
        assertEquals("1.00MB / 4.00MB", ((TextView) view.findViewById(R.id.progressAsFraction)).getText().toString());
        assertEquals("512.50 KB/s", ((TextView) view.findViewById(R.id.progressAverageSpeed)).getText().toString());
        assertEquals("Time left: 2:05", ((TextView) view.findViewById(R.id.progressTimeRemaining)).getText().toString());
        ProgressBar bar = view.findViewById(R.id.progressBar);
        // Both equal the byte counts divided by 256: 1048576 / 256 = 4096 and 4194304 / 256 =
        // 16384.
        assertEquals(4096, bar.getProgress());
        assertEquals(16384, bar.getMax());
        // Robolectric's network is mobile data
        assertEquals(app.getString(R.string.text_download_using_cellular), status(view));
        // the panel drawn behind the status text is not the colour of that text
        TextView statusView = view.findViewById(R.id.statusText);
        // The whole window is drawn into a bitmap; the pixel at the status view's top-left corner
        // is compared with the text colour, and the masks drop alpha so only RGB counts.
        View window = view.getRootView();
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        int[] at = new int[2];
        statusView.getLocationInWindow(at);
        assertNotEquals(statusView.getCurrentTextColor() & 0xffffff, drawn.getPixel(at[0], at[1]) & 0xffffff);

        // States 8 to 11 are the Wi-Fi and cellular-permission pauses in Helpers' text table; each
        // swaps the dashboard for the cellular approval panel.
        for (int state = 8; state <= 11; state++) {
            activity.onDownloadStateChanged(state);
            assertEquals(View.VISIBLE, view.findViewById(R.id.approveCellular).getVisibility());
            assertEquals(View.GONE, view.findViewById(R.id.downloaderDashboard).getVisibility());
        }
        // State 1, idle, brings the dashboard back with an indeterminate bar.
        activity.onDownloadStateChanged(1);
        assertTrue(bar.isIndeterminate());
        assertEquals(View.GONE, view.findViewById(R.id.approveCellular).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.downloaderDashboard).getVisibility());

        // With no active network, state 4 (downloading) is shown as state 6, paused for lack of
        // network.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.onDownloadStateChanged(4);
        assertEquals(app.getString(Helpers.getDownloaderStringResourceIDFromState(6)), status(view));

        // State 5, completed, swaps in the completion dashboard and title.
        activity.onDownloadStateChanged(5);
        assertEquals(View.VISIBLE, view.findViewById(R.id.downloadCompleteDashboard).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.downloaderDashboard).getVisibility());
        assertEquals(app.getString(R.string.obb_download_complete_popup_title),
                ((TextView) view.findViewById(R.id.txtViewTitle)).getText().toString());
    }

    @Test
    public void buttonsReachTheService() {
        OBBDownloaderActivity activity = openDownloader().get();
        View view = dialogView(activity);
        TextView pause = view.findViewById(R.id.pauseButton);
        // State 4, downloading, so the button offers Pause.
        activity.onDownloadStateChanged(4);
        assertEquals("Pause", pause.getText().toString());
        // The click sends a pause request; once the looper runs, the service answers with state 7,
        // paused by request, and the label turns to Resume.
        pause.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Resume", pause.getText().toString());
        assertEquals(app.getString(Helpers.getDownloaderStringResourceIDFromState(7)), status(view));
        // The second click asks to continue; the licence check fails, so the state becomes 15,
        // unlicensed.
        pause.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(Helpers.getDownloaderStringResourceIDFromState(15)), status(view));

        // State 9, needing cellular permission, shows the resumeOverCellular button.
        activity.onDownloadStateChanged(9);
        view.findViewById(R.id.resumeOverCellular).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view.findViewById(R.id.approveCellular).getVisibility());
        // The last DownloaderService log shows flags 1, download over cellular: the flags message
        // reached the service before the continue request that logs them.
        assertEquals("download requested, flags 1", ShadowLog.getLogsForTag("DownloaderService").get(ShadowLog.getLogsForTag("DownloaderService").size() - 1).msg);

        view.findViewById(R.id.wifiSettingsButton).performClick();
        // The Wi-Fi button opens the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // restart and cancel end the game's process: its exit is stopped here, the rest happens
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, including putting the old manager back in finally;
        // only checkExit refuses.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // State 5 shows the completion dashboard, which holds the restart button.
            activity.onDownloadStateChanged(5);
            view.findViewById(R.id.restartGameButton).performClick();
            Intent restart = shadowOf(activity).getNextStartedActivity();
            // Restart relaunches the Unity activity in a cleared task and stops the service.
            assertEquals("com.unity3d.player.UnityPlayerActivity", restart.getComponent().getClassName());
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            assertEquals(OBBDownloaderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            // Cancel is clicked while exit is still blocked; the service stop it causes is checked
            // after finally.
            view.findViewById(R.id.cancelButton).performClick();
        } finally {
            System.setSecurityManager(before);
        }
        // This second recorded stop comes from cancel, which also finishes the activity.
        assertEquals(OBBDownloaderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
