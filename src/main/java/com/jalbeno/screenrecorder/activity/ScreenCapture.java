/*
 * Supplies command 6 for MediaProjectionCreator to send along with the granted capture.
 */
package com.jalbeno.screenrecorder.activity;

/**
 * Takes a screenshot once screen capture is granted.
 */
public class ScreenCapture extends MediaProjectionCreator {

    @Override
    protected int getCommand() {
        return 6;
    }
}
