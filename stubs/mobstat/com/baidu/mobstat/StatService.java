/*
 * Stand-in for the Baidu Mobile Statistics SDK (com.baidu.mobstat), which no package registry
 * serves. It keeps the four calls the screen makes and records nothing.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(Context context, String page) {
    }

    public static void onPageEnd(Context context, String page) {
    }
}
