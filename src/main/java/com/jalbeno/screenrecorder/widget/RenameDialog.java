/*
 * Builds a rename dialog for a file in a given directory and reports the chosen full path with the
 * extension to a listener. show suggests a starting name that does not clash with directory
 * contents, then validates live as the user types and again on OK, showing errors on the input
 * layout. The dialog stays open until a valid name is confirmed or it is dismissed.
 */
package com.jalbeno.screenrecorder.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.jalbeno.screenrecorder.R;

import java.io.File;

public class RenameDialog {

    private Context context;
    private File directory;
    private String extension;
    private OnRenameListener renameListener;
    private boolean allowSameName;
    private String defaultName;
    private DialogInterface.OnCancelListener cancelListener;
    private DialogInterface.OnDismissListener dismissListener;

    public RenameDialog(@NonNull Context context, @NonNull File directory, @NonNull String extension) {
        this.context = context;
        this.directory = directory;
        this.extension = extension;
    }

    public RenameDialog setDefaultName(String defaultName) {
        this.defaultName = defaultName;
        return this;
    }

    public RenameDialog setOnRenameListener(OnRenameListener listener) {
        this.renameListener = listener;
        return this;
    }

    public RenameDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public RenameDialog setAllowSameName() {
        allowSameName = true;
        return this;
    }

    public void show() {
        // Buttons get null handlers here and the positive one is replaced after show, since a
        // builder-set handler would close the dialog even when the name is rejected; getButton
        // only returns the button once the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.rename)
                .setView(R.layout.dialog_rename_file)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(dismissListener)
                .setOnCancelListener(cancelListener)
                .show();

        // Input layout
        final TextInputLayout layout = dialog.findViewById(R.id.text_input_layout);
        // Edit text
        final EditText editText = dialog.findViewById(R.id.et_file_name);
        // Make sure valid file name
        String originalName = TextUtils.isEmpty(defaultName)
                ? System.currentTimeMillis() + ""
                : defaultName;
        // Appends a counter until the name is free, e.g. "clip" with clip.mp4 present becomes
        // "clip 1", then "clip 2" if that also exists. The last successful check clears any error
        // set by earlier tries.
        String newName = originalName;
        int index = 1;
        while (!isValidName(newName, layout)) {
            newName = originalName + " " + index++;
        }
        editText.setText(newName);
        editText.setSelection(newName.length());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isValidName(s.toString(), layout);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Trimmed text is written back so the field shows exactly the name being
                        // checked.
                        String fileName = editText.getText().toString().trim();
                        editText.setText(fileName);
                        editText.setSelection(fileName.length());
                        if (!isValidName(fileName, layout)) {
                            return;
                        }
                        if (renameListener != null) {
                            // The extension is added only when missing, so with extension ".mp4"
                            // both "clip" and "clip.mp4" give directory + "/clip.mp4".
                            renameListener.onRename(directory + "/"
                                    + (fileName.endsWith(extension)
                                    ? fileName : fileName + extension));
                        }
                        dialog.dismiss();
                    }
                });
    }

    private boolean isValidName(String fileName, TextInputLayout layout) {
        // When same-name is allowed, the default name itself or its part before the last dot is
        // accepted without checks, ignoring case; "Clip.mp4" as default accepts "clip".
        if (allowSameName && (defaultName.equalsIgnoreCase(fileName)
                || (defaultName.contains(".")
                && defaultName.substring(0, defaultName.lastIndexOf("."))
                .equalsIgnoreCase(fileName)))) {
            return true;
        }
        if (TextUtils.isEmpty(fileName)) {
            layout.setError(context.getString(R.string.msg_not_be_empty));
            return false;
        }
        // A null listing, as for a missing or unreadable directory, means no existing files to
        // clash with.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // Names are compared ignoring case, with the extension appended when the typed
                // name lacks it, so "CLIP" clashes with clip.mp4.
                if (fileName.endsWith(extension)) {
                    if (file.getName().equalsIgnoreCase(fileName)) {
                        layout.setError(context.getString(R.string.msg_file_already_exists));
                        return false;
                    }
                } else {
                    if (file.getName().equalsIgnoreCase(fileName + extension)) {
                        layout.setError(context.getString(R.string.msg_file_already_exists));
                        return false;
                    }
                }
            }
        }
        layout.setError(null);
        return true;
    }

    public interface OnRenameListener {
        void onRename(String path);
    }
}
