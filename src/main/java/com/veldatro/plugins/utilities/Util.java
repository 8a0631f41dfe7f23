/*
 * Static helpers over a Context: the screen width in pixels, the active network's type and
 * connection state, and int values kept in one private preferences file.
 */
package com.veldatro.plugins.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Screen, network and preference helpers shared by the plugins.
 */
public class Util {
    /**
     * Every preference read and write goes to this one file, so keys from all callers share one
     * namespace.
     */
    private static final String PREFERENCES = "VeldatroPlugins";

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /**
     * The active network's ConnectivityManager type (0 is mobile, 1 is Wi-Fi), or -1 with no network.
     */
    public static int checkNetworkType(Context context) {
        NetworkInfo network = getActiveNetwork(context);
        return network == null ? -1 : network.getType();
    }

    public static boolean isNetworkConnected(Context context) {
        // A network can be active yet not connected, so both the null case and isConnected are
        // checked.
        NetworkInfo network = getActiveNetwork(context);
        return network != null && network.isConnected();
    }

    public static int getIntFromSharedPref(Context context, String key) {
        // A missing key reads as 0, so a stored 0 and an absent key look the same.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public static void putIntInSharedPref(Context context, String key, int value) {
        // apply writes to disk in the background; a read right after still sees the new value in
        // memory.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
