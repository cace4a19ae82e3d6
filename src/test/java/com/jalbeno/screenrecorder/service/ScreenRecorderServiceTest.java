/*
 * Tests the recording service under Robolectric by calling onStartCommand directly with capture
 * intents or numbered commands, then checking its static state, the shadow MediaRecorder, toasts,
 * started intents and its floating windows. Settings are written to the default shared preferences
 * before each start, because the service reads them when a recording or capture begins. The test
 * expects command 1 to stop, 2 to resume, 3 to pause, 4 to close the notification and 5 to show it
 * again. The running state is static, so tearDown stops any recording left over, keeping the next
 * test from starting mid-recording.
 */
package com.jalbeno.screenrecorder.service;

import android.app.Application;
import android.app.Notification;
import android.compat.Compatibility;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalbeno.screenrecorder.FakeProjection;
import com.jalbeno.screenrecorder.R;
import com.jalbeno.screenrecorder.TestHost;
import com.jalbeno.screenrecorder.activity.MediaActionDialog;
import com.jalbeno.screenrecorder.activity.MediaProjectionCreator;
import com.jalbeno.screenrecorder.activity.ScreenCapture;
import com.jalbeno.screenrecorder.activity.ScreenRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderServiceTest {

    private Application app;
    private ServiceController<ScreenRecorderService> controller;
    private ScreenRecorderService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants the overlay permission, since several tests look up the service's floating
        // windows.
        ShadowSettings.setCanDrawOverlays(true);
        FakeProjection.targetSdk22Rules();
        // The countdown is off by default here, so record() starts recording at once;
        // countsDownBeforeRecording turns it back on.
        setting(R.string.key_countdown_before_start, false);
        controller = TestHost.startService(new Intent(app, ScreenRecorderService.class));
        service = controller.get();
    }

    @After
    public void tearDown() {
        // isStopped is static and outlives this service instance, so a recording left running
        // would make the next test start in the wrong state.
        if (!ScreenRecorderService.isStopped()) {
            command(1);
        }
        controller.destroy();
        // Drops any compatibility overrides set during the test so they do not carry over into the
        // next one.
        Compatibility.clearOverrides();
    }

    @Test
    public void recordsWithTheSettings() {
        setting(R.string.key_resolution, "640x480");
        setting(R.string.key_frame_rate, "24");
        setting(R.string.key_bitrate, "1000000");
        record();

        assertTrue(ScreenRecorderService.isRecording());
        ShadowMediaRecorder recorder = recorder();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(640, recorder.getVideoWidth());
        assertEquals(480, recorder.getVideoHeight());
        assertEquals(24, recorder.getVideoFrameRate());
        assertEquals(1000000, recorder.getVideoEncodingBitRate());
        assertTrue(recorder.getOutputPath().endsWith(".mp4"));
    }

    @Test
    public void withoutAudioAndBitrateTheRecorderEstimatesIt() {
        setting(R.string.key_record_audio, false);
        setting(R.string.key_resolution, "100x100");
        record();

        ShadowMediaRecorder recorder = recorder();
        assertEquals(0, recorder.getAudioSource());
        // With no bitrate set, the test expects 100 * 100 * 30 * 4 * 0.07 = 84000 bits per second
        // for a 100x100 resolution.
        assertEquals((int) (100 * 100 * 30 * 4 * 0.07), recorder.getVideoEncodingBitRate());
    }

    @Test
    public void aMalformedResolutionFailsRecordingAndScreenshot() {
        // "640" has no height part, so the test expects both a recording and a screenshot to fail,
        // each with its own toast.
        setting(R.string.key_resolution, "640");
        record();

        assertTrue(ScreenRecorderService.isStopped());
        assertEquals(app.getString(R.string.msg_recording_failed), ShadowToast.getTextOfLatestToast());
        service.onStartCommand(TestHost.acceptCapture(MediaProjectionCreator.createIntent(ScreenCapture.class)), 0, 1);
        assertEquals(app.getString(R.string.msg_capture_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void countsDownBeforeRecording() {
        setting(R.string.key_countdown_before_start, true);
        setting(R.string.key_countdown_value, "2");
        record();

        TextView countDown = (TextView) TestHost.window(R.id.tv_count_down);
        assertEquals("2", countDown.getText().toString());
        // After one second of the looper's clock the text goes from 2 to 1, and the service must
        // still be stopped; recording begins only when the count ends.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1", countDown.getText().toString());
        assertTrue(ScreenRecorderService.isStopped());
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ScreenRecorderService.isRecording());
        // The countdown window is removed once the recording starts.
        assertNull(TestHost.window(R.id.tv_count_down));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = VirtualDisplays.class)
    public void screenshotSavesAFrame() throws Exception {
        service.onStartCommand(TestHost.acceptCapture(MediaProjectionCreator.createIntent(ScreenCapture.class)), 0, 1);

        // Takes the last display created, because the shadow's list is static and keeps displays
        // from earlier tests.
        Surface surface = VirtualDisplays.created.get(VirtualDisplays.created.size() - 1).getSurface();
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(Color.BLUE);
        surface.unlockCanvasAndPost(canvas);
        Intent dialog = null;
        // Polls the started activities every 20 ms for up to five seconds of wall-clock time,
        // waiting for the frame to be turned into a saved screenshot. If no activity starts in
        // that time, dialog stays null and the next line fails.
        for (long end = System.currentTimeMillis() + 5000; dialog == null && System.currentTimeMillis() < end; ) {
            SystemClock.sleep(20);
            dialog = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(MediaActionDialog.class.getName(), dialog.getComponent().getClassName());
        byte[] jpeg = Files.readAllBytes(Paths.get(dialog.getStringExtra("extra_path")));
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int pixel = shot.getPixel(10, 10);
        // The saved file is a JPEG, so the check allows a range for blue and red rather than an
        // exact colour.
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
    }

    /**
     * Keeps the virtual displays made, so that a test can draw a frame on their surface.
     */
    @Implements(VirtualDisplay.class)
    public static class VirtualDisplays {
        static final List<VirtualDisplay> created = new ArrayList<>();

        @RealObject
        private VirtualDisplay real;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, Display display,
                                       IVirtualDisplayCallback token, Surface surface) {
            // Runs the real constructor with the same four arguments, so the display still works
            // as it normally would and the shadow only adds the recording step.
            Shadow.invokeConstructor(VirtualDisplay.class, real,
                    ClassParameter.from(DisplayManagerGlobal.class, global),
                    ClassParameter.from(Display.class, display),
                    ClassParameter.from(IVirtualDisplayCallback.class, token),
                    ClassParameter.from(Surface.class, surface));
            created.add(real);
        }
    }

    @Test
    public void pausesAndResumes() {
        record();
        // Commands 3 and 2 pause and resume an ongoing recording.
        command(3);
        assertTrue(ScreenRecorderService.isPaused());
        command(2);
        assertTrue(ScreenRecorderService.isRecording());
    }

    @Test
    public void stopOpensTheRecording() {
        // Keeps the floating buttons shown while recording, so the stop button can be clicked.
        setting(R.string.key_hide_while_recording, false);
        record();
        String path = recorder().getOutputPath();
        // The floating stop button, as the notification's, sends command 1.
        TestHost.window(R.id.btn_stop).performClick();
        // Robolectric only records the service intent that the click started, so the test passes
        // it back to onStartCommand itself.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);

        assertTrue(ScreenRecorderService.isStopped());
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaActionDialog.class.getName(), dialog.getComponent().getClassName());
        // The dialog must receive the same path the recorder wrote to.
        assertEquals(path, dialog.getStringExtra("extra_path"));
    }

    @Test
    public void screenOffAndShutdownStopTheRecording() {
        record();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcast receivers run on the main looper, so it must be idled before the state is
        // checked.
        shadowOf(app.getMainLooper()).idle();
        assertTrue(ScreenRecorderService.isStopped());

        record();
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(app.getMainLooper()).idle();
        assertTrue(ScreenRecorderService.isStopped());

        setting(R.string.key_stop_on_screen_off, false);
        record();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(app.getMainLooper()).idle();
        assertTrue(ScreenRecorderService.isRecording());
        // Turned on during that recording, the setting leaves its stop a success.
        setting(R.string.key_stop_on_screen_off, true);
        command(1);
        // A null latest toast means no toast was shown at any point in the test, including a
        // failure toast from the stops caused by the screen turning off or the device shutting
        // down.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationButtonsFollowTheState() {
        // Before any recording, the record button opens the ScreenRecorder activity instead of
        // sending a command.
        assertEquals(ScreenRecorder.class.getName(), clickNotification(R.id.btn_record).getComponent().getClassName());
        record();
        // While recording, the record button becomes pause (3); once paused it becomes resume (2).
        // Stop sends 1 in both states.
        assertEquals(3, clickNotification(R.id.btn_record).getIntExtra("extra_command", -1));
        assertEquals(1, clickNotification(R.id.btn_stop).getIntExtra("extra_command", -1));
        command(3);
        assertEquals(2, clickNotification(R.id.btn_record).getIntExtra("extra_command", -1));
        assertEquals(1, clickNotification(R.id.btn_stop).getIntExtra("extra_command", -1));

        assertEquals(4, clickNotification(R.id.btn_close).getIntExtra("extra_command", -1));
        command(4);
        // Command 4 takes the service out of the foreground, and command 5 brings it back with
        // notification id 13.
        assertTrue(shadowOf(service).isForegroundStopped());
        command(5);
        assertEquals(13, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void floatingWidgetExpandsMovesAndCloses() {
        View handle = TestHost.window(R.id.btn_floating_view);
        View actions = TestHost.window(R.id.ll_action_button);
        touch(handle, MotionEvent.ACTION_DOWN, 100, 500);
        // The finger drifts 2 by 1 pixels between down and up, and this still counts as a tap that
        // opens the action buttons.
        touch(handle, MotionEvent.ACTION_UP, 102, 501);
        assertEquals(View.VISIBLE, actions.getVisibility());

        touch(handle, MotionEvent.ACTION_DOWN, 100, 500);
        touch(handle, MotionEvent.ACTION_MOVE, 150, 520);
        // A drag of 50 px right and 20 px down must leave the window at (50, 320).
        touch(handle, MotionEvent.ACTION_UP, 150, 520);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) handle.getRootView().getLayoutParams();
        assertEquals(50, params.x);
        assertEquals(320, params.y);

        TestHost.window(R.id.btn_close).performClick();
        // Closing the widget also saves the setting as off, and the widget's window is removed.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.key_show_floating_button), true));
        assertNull(TestHost.window(R.id.btn_floating_view));
    }

    private void record() {
        // Sends a capture intent for ScreenRecorder that TestHost marks as accepted, so the
        // service starts recording as though the user allowed the projection.
        service.onStartCommand(TestHost.acceptCapture(MediaProjectionCreator.createIntent(ScreenRecorder.class)), 0, 1);
    }

    private ShadowMediaRecorder recorder() {
        // Reads the service's private field by name through reflection, so renaming mediaRecorder
        // breaks every test that calls this.
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(service, "mediaRecorder"));
    }

    private void command(int command) {
        service.onStartCommand(new Intent(app, ScreenRecorderService.class).putExtra("extra_command", command), 0, 1);
    }

    private void setting(int key, boolean value) {
        // commit writes synchronously, so the value is already in place when the next
        // onStartCommand reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), value).commit();
    }

    private void setting(int key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(key), value).commit();
    }

    private void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0 and there is no meta state; only the action and the
        // position vary between calls.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
    }

    // Clicks a notification button and returns what its PendingIntent started.
    private Intent clickNotification(int id) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        FrameLayout parent = new FrameLayout(app);
        // Inflates the notification's RemoteViews into a throwaway parent so its buttons can be
        // clicked like normal views.
        notification.contentView.apply(app, parent).findViewById(id).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        // Buttons that send commands start the service, while the record button shown before
        // recording starts an activity, so services are checked first.
        return service != null ? service : shadowOf(app).getNextStartedActivity();
    }
}
