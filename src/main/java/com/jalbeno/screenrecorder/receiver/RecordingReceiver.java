/*
 * Adapts the recorder service's state changes into three callbacks for subclasses. A subclass
 * registers itself with the in-process LocalBroadcastManager on the application context, and any
 * code that changes the recording state calls notifyStatusChanged. The broadcast carries no data:
 * on receipt, onReceive reads the static state of ScreenRecorderService and picks the matching
 * callback. Register before expecting callbacks and unregister with the same instance.
 */
package com.jalbeno.screenrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.jalbeno.screenrecorder.MainApplication;
import com.jalbeno.screenrecorder.service.ScreenRecorderService;

public abstract class RecordingReceiver extends BroadcastReceiver {

    // Broadcast use to send status change of screen recorder service
    public final static String ACTION_RECORDING_STATUS_CHANGED = "com.fragileheart.intent.action.ACTION_RECORDING_STATUS_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is ignored and the state is read fresh, so checks run in the order recording,
        // paused, stopped and only the first true one fires; if none is true, no callback runs.
        if (ScreenRecorderService.isRecording()) {
            // start recording
            onRecordingStarted();
        } else if (ScreenRecorderService.isPaused()) {
            // paused recording
            onRecordingPaused();
        } else if (ScreenRecorderService.isStopped()) {
            // stopped
            onRecordingStopped();
        }
    }

    /**
     * Register status change receiver
     */
    public void registerStatusReceiver() {
        // Registration goes through the application instance, so the receiver outlives no
        // particular Activity context and only sees broadcasts sent inside this process.
        LocalBroadcastManager
                .getInstance(MainApplication.getInstance())
                .registerReceiver(this, new IntentFilter(ACTION_RECORDING_STATUS_CHANGED));
    }

    /**
     * Unregister status change receiver
     */
    public void unregisterStatusReceiver() {
        LocalBroadcastManager
                .getInstance(MainApplication.getInstance())
                .unregisterReceiver(this);
    }

    /**
     * Call this when status changed (start, pause, resume, stop etc...)
     */
    public static void notifyStatusChanged(){
        // Sends a bare intent with only the action set; every registered receiver then queries the
        // service itself, so the state must already be updated when this is called.
        LocalBroadcastManager.getInstance(MainApplication.getInstance())
                .sendBroadcast(new Intent(ACTION_RECORDING_STATUS_CHANGED));
    }

    protected abstract void onRecordingStarted();

    protected abstract void onRecordingPaused();

    protected abstract void onRecordingStopped();
}
