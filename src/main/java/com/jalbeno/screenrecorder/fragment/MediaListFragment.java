/*
 * Lists the files of one folder and routes taps on them. The mode argument, set through
 * newInstance, chooses the folder. onCreateView builds the adapter once, and onResume reads the
 * folder again each time the page comes back, so files added or removed elsewhere show up. A tap
 * on an item opens it in a viewer; the more button starts MediaActionDialog for that file.
 */
package com.jalbeno.screenrecorder.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalbeno.screenrecorder.R;
import com.jalbeno.screenrecorder.activity.MediaActionDialog;
import com.jalbeno.screenrecorder.util.Storage;
import com.jalbeno.screenrecorder.widget.MediaAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A gallery page: mode 0 lists the recordings, mode 1 the screenshots.
 */
public class MediaListFragment extends Fragment implements MediaAdapter.MediaClickListener {

    private static final String ARG_MODE = "mode";

    private MediaAdapter adapter;
    private View emptyText;

    public static MediaListFragment newInstance(int mode) {
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        MediaListFragment fragment = new MediaListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media, container, false);
        adapter = new MediaAdapter(getArguments().getInt(ARG_MODE));
        adapter.setListener(this);
        RecyclerView recyclerView = view.findViewById(R.id.rv_media);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        emptyText = view.findViewById(R.id.tv_empty);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any mode other than 0 reads the screenshot folder.
        File folder = getArguments().getInt(ARG_MODE) == 0 ? Storage.videoFolder() : Storage.screenshotFolder();
        List<String> paths = new ArrayList<>();
        // listFiles returns null when the folder can't be read; that case shows as an empty list.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Subfolders are left out. Any file counts whatever its extension, such as the
                // note file in the tests.
                if (file.isFile()) {
                    paths.add(file.getPath());
                }
            }
        }
        // The adapter sorts the items itself (newest first in MainActivityTest), so the order
        // listFiles returns doesn't matter.
        adapter.replaceItems(paths);
        // Checked after replaceItems so the empty text matches the new list.
        emptyText.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(View view, String path) {
        MediaActionDialog.open(getContext(), path);
    }

    @Override
    public void onMoreClick(View view, String path) {
        startActivity(MediaActionDialog.createIntent(path));
    }
}
