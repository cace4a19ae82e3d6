/*
 * Drives MainActivity through Robolectric and checks how the gallery, the files on disk and the
 * recorder service fit together. Each test builds its own activity. The started service is only
 * recorded, so tests take the intent from the application shadow and start it through TestHost.
 * Files are written into the real Storage folders with chosen modification times so the order of
 * the lists can be checked.
 */
package com.jalbeno.screenrecorder.activity;

import android.app.Application;
import android.compat.Compatibility;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.jalbeno.screenrecorder.FakeProjection;
import com.jalbeno.screenrecorder.R;
import com.jalbeno.screenrecorder.TestHost;
import com.jalbeno.screenrecorder.fragment.MediaListFragment;
import com.jalbeno.screenrecorder.fragment.SettingsFragment;
import com.jalbeno.screenrecorder.service.ScreenRecorderService;
import com.jalbeno.screenrecorder.util.Storage;
import com.jalbeno.screenrecorder.widget.MediaAdapter;
import com.jalbeno.screenrecorder.widget.RecordingView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Grants the draw-over-apps permission so the service can add its floating button window.
        ShadowSettings.setCanDrawOverlays(true);
        // Runs before every test so the granted data can become a projection; tearDown removes the
        // override so it can't leak into other tests.
        FakeProjection.targetSdk22Rules();
    }

    @After
    public void tearDown() {
        Compatibility.clearOverrides();
    }

    @Test
    public void startShowsTheGalleryAndTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Videos", tabs.getTabAt(0).getText());
        assertEquals("Screenshots", tabs.getTabAt(1).getText());
        assertEquals("Settings", tabs.getTabAt(2).getText());
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertTrue(pager.getAdapter().instantiateItem(pager, 2) instanceof SettingsFragment);

        // The intent taken here is the one MainActivity sent from onCreate.
        ScreenRecorderService service = TestHost.startService(shadowOf(app).getNextStartedService()).get();
        // The service must have gone into the foreground with notification id 13 and added its
        // floating button window.
        assertEquals(13, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(TestHost.window(R.id.btn_floating_view));
    }

    @Test
    public void listsTheFilesNewestFirst() throws IOException {
        // Times go through file, which scales them, so old, middle and new sort as 1000, 2000 and
        // 3000.
        File old = file(Storage.videoFolder(), "old.mp4", 1000);
        File newer = file(Storage.videoFolder(), "new.mp4", 3000);
        file(Storage.screenshotFolder(), "shot.jpg", 1000);
        file(Storage.screenshotFolder(), "note", 500);
        // Only the newer clip gets a duration: 61000 ms, which the list shows as 1:01.
        ShadowMediaMetadataRetriever.addMetadata(newer.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView videos = list(controller.get(), 0);

        // new.mp4 comes first because it is newest. Its title drops the extension, and tv_size
        // shows the five bytes that file wrote, formatted as the platform does.
        assertEquals("new", text(videos.getChildAt(0), R.id.tv_title));
        assertEquals("1:01", text(videos.getChildAt(0), R.id.tv_duration));
        assertEquals(Formatter.formatFileSize(app, 5), text(videos.getChildAt(0), R.id.tv_size));
        assertEquals("old", text(videos.getChildAt(1), R.id.tv_title));
        // Screenshot rows hide the duration. shot.jpg (1000) comes before note (500), and note is
        // listed although it has no extension.
        assertEquals(View.GONE, list(controller.get(), 1).getChildAt(0).findViewById(R.id.tv_duration).getVisibility());
        assertEquals("note", text(list(controller.get(), 1).getChildAt(1), R.id.tv_title));

        // The tap reaches onItemClick, which starts a viewer with the file Uri and the type
        // guessed from .mp4.
        videos.getChildAt(0).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(newer), view.getData());
        assertEquals("video/mp4", view.getType());
        // The more button on old.mp4 starts MediaActionDialog with its path in extra_path.
        videos.getChildAt(1).findViewById(R.id.iv_more).performClick();
        assertEquals(old.getPath(), shadowOf(app).getNextStartedActivity().getStringExtra("extra_path"));

        // The list is read again when the gallery comes back; added and removed items keep the order.
        File middle = file(Storage.videoFolder(), "middle.mp4", 2000);
        // Pausing and resuming runs onResume again, which reads the folder afresh, so middle
        // (2000) lands between new and old.
        controller.pause().resume();
        MediaAdapter adapter = (MediaAdapter) videos.getAdapter();
        assertEquals(middle.getPath(), adapter.getItem(1));
        // removeItem and addItem keep the newest-first order: removing middle moves old up to
        // index 1, and adding it puts middle back there. The second add of the same path leaves
        // the count at 3, so duplicates are ignored.
        adapter.removeItem(middle.getPath());
        assertEquals(old.getPath(), adapter.getItem(1));
        adapter.addItem(middle.getPath());
        adapter.addItem(middle.getPath());
        assertEquals(3, adapter.getItemCount());
        assertEquals(middle.getPath(), adapter.getItem(1));
    }

    @Test
    public void recordButtonRecordsAndStopsAndSpinsMeanwhile() {
        // Turns the countdown off so a recording starts as soon as its command arrives.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_countdown_before_start), false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<ScreenRecorderService> service = TestHost.startService(shadowOf(app).getNextStartedService());
        RecordingView button = activity.findViewById(R.id.recording_view);

        // The service is stopped, so this click starts the ScreenRecorder consent activity.
        button.performClick();
        // acceptCapture returns the command the creator sent, and it is delivered to the same
        // service with start id 2.
        service.withIntent(TestHost.acceptCapture(shadowOf(app).getNextStartedActivity())).startCommand(0, 2);
        // Runs pending main-thread work so the status broadcast reaches the activity's receiver
        // and the button starts spinning.
        shadowOf(app.getMainLooper()).idle();
        assertTrue(ScreenRecorderService.isRecording());
        assertNotNull(button.getAnimation());

        button.performClick();
        // The second click finds the service running and sends command 1, delivered here with
        // start id 3. Afterwards the service reports stopped and the button's animation is
        // cleared.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        shadowOf(app.getMainLooper()).idle();
        assertTrue(ScreenRecorderService.isStopped());
        assertNull(button.getAnimation());
    }

    /**
     * Finds a page's list among the fragments by its mode argument; returns null if the pager
     * hasn't created that page.
     */
    private RecyclerView list(MainActivity activity, int page) {
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MediaListFragment && fragment.getArguments().getInt("mode") == page) {
                return fragment.getView().findViewById(R.id.rv_media);
            }
        }
        return null;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private static File file(File folder, String name, long modified) throws IOException {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Five zero bytes, the size the list is expected to show.
            out.write(new byte[5]);
        }
        // Scales by a million, so 1000 becomes 1000000000 ms; the tests rely only on the relative
        // order.
        file.setLastModified(modified * 1000000);
        return file;
    }
}
