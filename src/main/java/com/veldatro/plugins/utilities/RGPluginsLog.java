/*
 * Passes debug messages straight to Android's Log.d under the given tag.
 */
package com.veldatro.plugins.utilities;

import android.util.Log;

public class RGPluginsLog {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
