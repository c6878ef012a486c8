/*
 * Sends each message to the Android info log under one fixed tag.
 */
package com.ralreto.huaway;

import android.util.Log;

/** 日志：每一步都经这里进安卓日志。 */
public class Adv {
    private static final String TAG = "huaway";

    public static void L(String s) { Log.i(TAG, s); }
}
