/*
 * Turns the shutdown broadcast into a call to onReboot and ignores the intent itself. It fires
 * only while registered through register, and the filter admits only ACTION_SHUTDOWN. Each
 * register must be matched by one unregister on the same context.
 */
package com.jalbeno.screenrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class RebootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        onReboot(context);
    }

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_SHUTDOWN));
    }

    public void unregister(Context context) {
        // Use the same context that registered; unregistering a receiver that is not registered
        // throws.
        context.unregisterReceiver(this);
    }

    protected abstract void onReboot(Context context);
}
