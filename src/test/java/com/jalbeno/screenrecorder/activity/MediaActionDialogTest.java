/*
 * Checks the rename and delete paths of MediaActionDialog on real files in the Storage folders. It
 * also checks that switching the floating button preference on the settings page reaches the
 * running service. The open helper builds the activity from the same intent the gallery uses,
 * confirms the dialog title, and picks an item by position, so those positions must follow
 * R.array.media_actions.
 */
package com.jalbeno.screenrecorder.activity;

import android.app.Application;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbeno.screenrecorder.R;
import com.jalbeno.screenrecorder.TestHost;
import com.jalbeno.screenrecorder.fragment.SettingsFragment;
import com.jalbeno.screenrecorder.util.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaActionDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void renameChecksTheNameThenRenamesTheFile() throws IOException {
        File clip = new File(Storage.videoFolder(), "clip.mp4");
        clip.createNewFile();
        // other.mp4 exists so that a clash with it can be tried.
        new File(Storage.videoFolder(), "other.mp4").createNewFile();
        MediaActionDialog activity = open(clip, 1);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.et_file_name);
        TextInputLayout layout = rename.findViewById(R.id.text_input_layout);
        assertEquals("clip.mp4", name.getText().toString());

        // A blank name is refused with an error, and the dialog stays open.
        name.setText(" ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.msg_not_be_empty), layout.getError());
        // OTHER is refused as taken even though its case differs from other.mp4, so the check adds
        // the extension and ignores case.
        name.setText("OTHER");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.msg_file_already_exists), layout.getError());
        assertTrue(rename.isShowing());
        // Its own name, in other case and without the extension, is allowed; the extension is added.
        name.setText("Clip");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dismissal run; its listener finishes the activity.
        shadowOf(app.getMainLooper()).idle();
        assertFalse(rename.isShowing());
        assertFalse(clip.exists());
        assertTrue(new File(Storage.videoFolder(), "Clip.mp4").exists());
        assertTrue(activity.isFinishing());

        // A file without an extension keeps its whole name.
        File note = new File(Storage.screenshotFolder(), "note");
        note.createNewFile();
        open(note, 1);
        assertEquals("note", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_file_name)).getText().toString());
    }

    @Test
    public void deleteRemovesTheFile() throws IOException {
        File shot = new File(Storage.screenshotFolder(), "shot.jpg");
        shot.createNewFile();
        // Delete runs straight away in onClick, so the file is gone as soon as open returns.
        MediaActionDialog activity = open(shot, 2);
        assertFalse(shot.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsPageReachesTheService() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service has to run for the preference change to show in its windows.
        TestHost.startService(shadowOf(app).getNextStartedService());
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(2);
        // Idling lets the pager create the settings page, so instantiateItem returns the existing
        // fragment.
        shadowOf(app.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) pager.getAdapter().instantiateItem(pager, 2);
        Preference floatingButton = settings.findPreference(app.getString(R.string.key_show_floating_button));

        // The floating button starts shown, so the first click removes its window and the second
        // adds it back.
        floatingButton.performClick();
        assertNull(TestHost.window(R.id.btn_floating_view));
        floatingButton.performClick();
        assertNotNull(TestHost.window(R.id.btn_floating_view));
    }

    // Opens the actions on the file and picks one: 0 open, 1 rename, 2 delete.
    private MediaActionDialog open(File file, int action) {
        MediaActionDialog activity = Robolectric.buildActivity(MediaActionDialog.class,
                MediaActionDialog.createIntent(file.getPath())).setup().get();
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is looked up by the appcompat id because this AlertDialog comes from the
        // support library.
        TextView title = actions.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(file.getName(), title.getText().toString());
        // Passing the position as both position and id reaches the dialog's item listener just as
        // a tap would.
        actions.getListView().performItemClick(null, action, action);
        // Lets dismissal and finishing run before the caller checks the result.
        shadowOf(app.getMainLooper()).idle();
        return activity;
    }
}
