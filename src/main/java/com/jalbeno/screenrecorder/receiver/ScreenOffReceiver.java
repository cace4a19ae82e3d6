/*
 * Forwards the system's screen-off broadcast to a subclass callback, registered at runtime on a
 * caller-supplied context, with the receiving context passed through to onScreenOff.
 */
package com.jalbeno.screenrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class ScreenOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        onScreenOff(context);
    }

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    public void unregister(Context context) {
        // Pass the same context that was given to register, since that context holds the
        // registration.
        context.unregisterReceiver(this);
    }

    protected abstract void onScreenOff(Context context);
}
