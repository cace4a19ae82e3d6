package com.jalbeno.screenrecorder;

/**
 * Resource ids that widgets read through this class rather than R.
 */
public final class ResourceIds {

    public static final class Styleable {
        // Index 0 is the stroke colour, 1 the stroke size.
        public static final int[] RecordingView = R.styleable.RecordingView;
    }
}
