/*
 * Supplies command 2 for MediaProjectionCreator to send along with the granted capture.
 */
package com.jalbeno.screenrecorder.activity;

/**
 * Starts a recording once screen capture is granted.
 */
public class ScreenRecorder extends MediaProjectionCreator {

    @Override
    protected int getCommand() {
        return 2;
    }
}
