/*
 * Base for the request activities. onCreate opens the system's capture consent screen, and
 * onActivityResult forwards a granted result to ScreenRecorderService together with the subclass's
 * getCommand. A refused result sends nothing.
 */
package com.jalbeno.screenrecorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.jalbeno.screenrecorder.MainApplication;
import com.jalbeno.screenrecorder.service.ScreenRecorderService;

/**
 * Asks the system for screen capture, then hands the result to the service with the subclass's
 * command. It has no view of its own and finishes either way.
 */
public abstract class MediaProjectionCreator extends Activity {

    private static final int REQUEST_MEDIA_PROJECTION = 1;

    public static Intent createIntent(Class<? extends MediaProjectionCreator> creator) {
        // Started from the service and the notification, which have no task of their own.
        return new Intent(MainApplication.getInstance(), creator)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    protected abstract int getCommand();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager projectionManager =
                (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a grant is forwarded. The result code travels as recorder_intent_result and the
        // consent data as recorder_intent_data; that data carries the projection token, as
        // FakeProjection.grant shows.
        if (requestCode == REQUEST_MEDIA_PROJECTION && resultCode == RESULT_OK) {
            startService(new Intent(this, ScreenRecorderService.class)
                    .putExtra("extra_command", getCommand())
                    .putExtra("recorder_intent_result", resultCode)
                    .putExtra("recorder_intent_data", data));
        }
        // Finishes on a refusal too, so nothing is left above the app.
        finish();
    }
}
