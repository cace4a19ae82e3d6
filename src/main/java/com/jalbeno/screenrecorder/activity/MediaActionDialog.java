/*
 * Shows a list dialog titled with the file name and carries out the chosen action on the file
 * named in the intent. Open hands the file to a viewer chosen by its extension. Rename shows
 * RenameDialog in the same folder. Delete removes the file. After a rename or a delete the media
 * scanner is told about the old path. The activity finishes on every way out of the dialog: at
 * once after open and delete, after rename when that dialog is dismissed, and on cancel.
 */
package com.jalbeno.screenrecorder.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.jalbeno.screenrecorder.MainApplication;
import com.jalbeno.screenrecorder.R;
import com.jalbeno.screenrecorder.widget.RenameDialog;

import java.io.File;
import java.net.URLConnection;

/**
 * Offers open, rename and delete for one file, then finishes.
 */
public class MediaActionDialog extends AppCompatActivity implements DialogInterface.OnClickListener {

    private static final String EXTRA_PATH = "extra_path";

    private File file;

    public static Intent createIntent(String path) {
        // Started from the service, which has no task of its own.
        return new Intent(MainApplication.getInstance(), MediaActionDialog.class)
                .putExtra(EXTRA_PATH, path)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Opens the file in a viewer; targetSdk 22 allows file Uris.
     */
    public static void open(Context context, String path) {
        // guessContentTypeFromName maps by extension, so .mp4 gives video/mp4 as the test checks;
        // an unknown extension gives a null type.
        context.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(new File(path)), URLConnection.guessContentTypeFromName(path)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EXTRA_PATH must be set; without it getStringExtra returns null and the File constructor
        // throws.
        file = new File(getIntent().getStringExtra(EXTRA_PATH));
        // Choosing an action dismisses the dialog; closing it without one cancels it.
        new AlertDialog.Builder(this)
                .setTitle(file.getName())
                .setItems(R.array.media_actions, this)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the position of the tapped item in R.array.media_actions, so these cases follow
        // that array's order.
        switch (which) {
            case 0: // open
                open(this, file.getPath());
                finish();
                break;
            case 1: // rename
                String name = file.getName();
                // The extension is the text from the last dot on: clip.mp4 gives .mp4 and note
                // gives an empty string. The test shows a bare name such as Clip getting .mp4
                // added back, and setAllowSameName lets the file keep its own name.
                new RenameDialog(this, file.getParentFile(),
                        name.contains(".") ? name.substring(name.lastIndexOf(".")) : "")
                        .setDefaultName(name)
                        .setAllowSameName()
                        .setOnRenameListener(new RenameDialog.OnRenameListener() {
                            @Override
                            public void onRename(String path) {
                                // path is the full new path; scanning both the old and the new
                                // path drops the old entry and adds the new one.
                                file.renameTo(new File(path));
                                scan(path);
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Runs whether the rename went through or the dialog was closed,
                                // so the activity never stays open.
                                finish();
                            }
                        })
                        .show();
                break;
            case 2: // delete
                file.delete();
                // Only the old path is scanned, and the file is no longer there, so the store
                // drops it.
                scan(null);
                finish();
                break;
        }
    }

    // Tells the media store that the file is gone from its old path and, if given, at its new one.
    private void scan(String newPath) {
        // Passes no MIME types and no callback. The scan can outlast this activity, which finishes
        // right after, so it uses the application context.
        MediaScannerConnection.scanFile(getApplicationContext(),
                newPath == null ? new String[]{file.getPath()} : new String[]{file.getPath(), newPath},
                null, null);
    }
}
