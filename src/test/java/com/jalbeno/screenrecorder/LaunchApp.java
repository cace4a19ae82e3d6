/*
 * Renders the gallery in Robolectric with native graphics and writes what it shows to
 * target/screen.png. It is a manual check of the layout and asserts nothing.
 */
package com.jalbeno.screenrecorder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalbeno.screenrecorder.activity.MainActivity;
import com.jalbeno.screenrecorder.service.ScreenRecorderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does and saves what it shows: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity asked for the service; start it as the system would.
        Robolectric.buildService(ScreenRecorderService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        View root = activity.getWindow().getDecorView();
        // ARGB_8888 keeps full colour and alpha. PNG is lossless, so the quality of 100 is
        // ignored.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory, which under mvn test is the project folder, so the
        // file lands in its target folder.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
    }
}
