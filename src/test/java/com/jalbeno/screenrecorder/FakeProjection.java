/*
 * Plays the system's side of a granted capture in Robolectric tests. grant builds the result
 * intent from which MediaProjectionManager makes a projection. The Stub methods answer as a valid
 * token that may capture audio and video but not secure video. start and the callback methods do
 * nothing, so nothing ever reports the projection as stopped. targetSdk22Rules must run before the
 * app asks for a projection, and Compatibility.clearOverrides undoes it, as MainActivityTest does
 * in tearDown.
 */
package com.jalbeno.screenrecorder;

import android.app.ActivityOptions;
import android.compat.Compatibility;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The system's part of screen capture: the token it hands over when the user agrees.
 */
public class FakeProjection extends IMediaProjection.Stub {

    /**
     * The result data of an accepted screen capture request.
     */
    public static Intent grant() {
        Bundle extras = new Bundle();
        // MediaProjectionManager reads the projection binder back from this extra when the data is
        // turned into a projection.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new FakeProjection());
        return new Intent().putExtras(extras);
    }

    /**
     * Robolectric turns on every compat change; a device asks for a projection callback only from
     * target 34, and the app targets 22.
     */
    public static void targetSdk22Rules() {
        // The first set lists changes to enable and the second changes to disable, so only the one
        // change named here is turned off.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(
                new HashSet<Long>(), new HashSet<>(Arrays.asList(269849258L))));
    }

    @Override public void start(IMediaProjectionCallback callback) { }
    @Override public void stop() { }
    @Override public boolean canProjectAudio() { return true; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    /**
     * Returns the flags unchanged, so the virtual display keeps the flags the app asked for.
     */
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback callback) { }
    @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public int getTaskId() { return -1; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
    @Override public void setTaskId(int taskId) { }
    @Override public boolean isValid() { return true; }
    @Override public void notifyVirtualDisplayCreated(int displayId) { }
}
