/*
 * Sends debug and error messages to Android's Log, all under the one tag "libmedia".
 */
package com.telmevik.libmedia;

import android.util.Log;

class Utils {
    private static final String TAG = "libmedia";

    public static void LOGD(String msg) {
        Log.d(TAG, msg);
    }

    public static void LOGE(String msg) {
        Log.e(TAG, msg);
    }
}
