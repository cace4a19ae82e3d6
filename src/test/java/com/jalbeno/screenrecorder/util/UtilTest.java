/*
 * Checks two helpers: a CountDown that is stopped must never tick or finish, and Storage must give
 * a new file name on each call, in the right folders and with the right extension.
 */
package com.jalbeno.screenrecorder.util;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void stoppedCountDownNeverFinishes() {
        final boolean[] finished = {false};
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        CountDown countDown = new CountDown(text, new CountDown.CountDownListener() {
            @Override
            public void onFinish() {
                finished[0] = true;
            }
        });
        countDown.setSeconds(3);
        countDown.start();
        // Stopped right after starting, the countdown must stay at "3" and never call onFinish,
        // even after five seconds of the looper's clock.
        countDown.stop();
        shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("3", text.getText().toString());
        assertFalse(finished[0]);
    }

    @Test
    public void storageNamesAreNewEachTime() throws Exception {
        File first = new File(Storage.newVideoPath());
        // The first file is created on disk, so the second call must pick a name that does not
        // clash with it.
        assertTrue(first.createNewFile());
        File second = new File(Storage.newVideoPath());
        assertNotEquals(first, second);
        assertEquals(Storage.videoFolder(), second.getParentFile());
        assertTrue(second.getName().endsWith(".mp4"));
        // The trailing "/" makes sure the screenshot sits inside the folder, not in a sibling
        // folder whose name only starts the same way.
        assertTrue(Storage.newScreenshotPath().startsWith(Storage.screenshotFolder().getPath() + "/"));
    }
}
