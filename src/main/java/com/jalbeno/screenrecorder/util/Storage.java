/*
 * Builds the folders and fresh file paths for recordings and screenshots. Each folder call creates
 * the folder if it is missing. The new-path methods only pick a name that doesn't exist yet; they
 * create no file, so the caller must write it.
 */
package com.jalbeno.screenrecorder.util;

import android.os.Environment;

import com.jalbeno.screenrecorder.MainApplication;
import com.jalbeno.screenrecorder.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where recordings and screenshots go: a folder named after the app in the public Movies and
 * Pictures folders.
 */
public class Storage {

    public static File videoFolder() {
        return folder(Environment.DIRECTORY_MOVIES);
    }

    public static File screenshotFolder() {
        return folder(Environment.DIRECTORY_PICTURES);
    }

    public static String newVideoPath() {
        return newPath(videoFolder(), ".mp4");
    }

    public static String newScreenshotPath() {
        return newPath(screenshotFolder(), ".jpg");
    }

    private static File folder(String type) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(type),
                MainApplication.getInstance().getString(R.string.app_name));
        // Runs on every call; if the folder already exists nothing changes.
        folder.mkdirs();
        return folder;
    }

    // Named by the time; " 1", " 2" and so on are added while the name is taken.
    private static String newPath(File folder, String extension) {
        // Locale.US keeps the digits the same whatever the device language. The stamp has second
        // resolution, so two files made in the same second get the same base name.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(folder, name + extension);
        // On a clash the suffix counts up: if NAME.mp4 and NAME 1.mp4 both exist, the result is
        // NAME 2.mp4.
        for (int index = 1; file.exists(); index++) {
            file = new File(folder, name + " " + index + extension);
        }
        return file.getPath();
    }
}
