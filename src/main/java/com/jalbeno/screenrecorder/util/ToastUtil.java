/*
 * Shows a short toast for a string resource through the application instance, so callers need no
 * context.
 */
package com.jalbeno.screenrecorder.util;

import android.widget.Toast;

import com.jalbeno.screenrecorder.MainApplication;

public class ToastUtil {

    public static void show(int resId) {
        Toast.makeText(MainApplication.getInstance(), resId, Toast.LENGTH_SHORT).show();
    }
}
