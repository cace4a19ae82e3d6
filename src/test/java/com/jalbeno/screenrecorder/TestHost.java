/*
 * Helpers for Robolectric tests that play the system's part between the app's components, which
 * Robolectric only records. acceptCapture follows the same route as a user tapping accept. It
 * builds the requested MediaProjectionCreator subclass, feeds it RESULT_OK with FakeProjection
 * data, and returns the service intent the creator sent. The caller passes that intent to
 * startService or to a service controller it already holds.
 */
package com.jalbeno.screenrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.jalbeno.screenrecorder.service.ScreenRecorderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does between the app's parts: starting the service, answering the capture request
 * and showing overlay windows.
 */
public class TestHost {

    /**
     * Starts the service with the intent the app sent.
     */
    public static ServiceController<ScreenRecorderService> startService(Intent intent) {
        // create followed by startCommand with flags 0 and start id 1 matches a first start; later
        // commands in the tests use higher start ids.
        return Robolectric.buildService(ScreenRecorderService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Opens the capture request that the app started, accepts it, and returns the service command
     * that it sent.
     */
    public static Intent acceptCapture(Intent request) {
        Activity creator;
        try {
            // The request names only a class, so the class is loaded by name; asSubclass throws
            // ClassCastException if it is not an activity.
            creator = Robolectric.buildActivity(Class.forName(request.getComponent().getClassName())
                    .asSubclass(Activity.class), request).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Answers the consent request made in onCreate; the creator then starts the service and
        // finishes.
        shadowOf(creator).receiveResult(shadowOf(creator).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, FakeProjection.grant());
        // Clears what the creator started, such as the consent request, so a test's next
        // getNextStartedActivity sees only what the app starts afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * The view with this id in the overlay windows, or null.
     */
    public static View window(int id) {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        // Searches the windows the WindowManager shadow holds, in order, and returns the first
        // match; MediaActionDialogTest relies on a removed window no longer being found.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            View found = view.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
