package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * Stand-in for the expansion downloader library (see README): names, places and texts.
 */
public class Helpers {
    private static final int[] STATE_TEXTS = {
            R.string.state_unknown,
            R.string.state_idle,
            R.string.state_fetching_url,
            R.string.state_connecting,
            R.string.state_downloading,
            R.string.state_completed,
            R.string.state_paused_network_unavailable,
            R.string.state_paused_by_request,
            R.string.state_paused_wifi_disabled_need_cellular_permission,
            R.string.state_paused_need_cellular_permission,
            R.string.state_paused_wifi_disabled,
            R.string.state_paused_need_wifi,
            R.string.state_paused_roaming,
            R.string.state_paused_network_setup_failure,
            R.string.state_paused_sdcard_unavailable,
            R.string.state_failed_unlicensed,
            R.string.state_failed_fetching_url,
            R.string.state_failed_sdcard_full,
            R.string.state_failed_cancelled,
            R.string.state_failed,
    };

    /** main.&lt;versionCode&gt;.&lt;package&gt;.obb, or patch.… */
    public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    /** The file's path in the app's OBB folder, Android/obb/&lt;package&gt; on shared storage. */
    public static String generateSaveFileName(Context context, String fileName) {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName() + "/" + fileName).getPath();
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        return state > 0 && state < STATE_TEXTS.length ? STATE_TEXTS[state] : STATE_TEXTS[0];
    }

    public static String getSpeedString(float kilobytesPerSecond) {
        // Prints the value unchanged; the library's version expects bytes per millisecond and
        // converts them to kilobytes a second.
        return String.format(Locale.US, "%.2f", kilobytesPerSecond);
    }

    /** h:mm:ss, or m:ss under an hour. */
    public static String getTimeRemaining(long millis) {
        // The library uses SimpleDateFormat instead, HH:mm over an hour and mm:ss below, so 125000
        // ms reads 02:05 there.
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String getDownloadProgressString(long progress, long total) {
        return String.format(Locale.US, "%.2fMB / %.2fMB", progress / 1048576f, total / 1048576f);
    }
}
