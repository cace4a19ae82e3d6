/*
 * Feeds a RecyclerView with media file paths, kept sorted newest-modified first by a SortedList
 * whose callbacks turn each insert, remove, move or change into the matching adapter notification.
 * Each row shows a rounded thumbnail loaded by Glide, the name without extension, size and
 * modification time, plus a duration when the adapter was built with mode 0. Taps on the row or
 * its more button are handed to the listener with the row's path.
 */
package com.jalbeno.screenrecorder.widget;

import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ahihi.filepicker.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.jalbeno.screenrecorder.MainApplication;
import com.jalbeno.screenrecorder.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {

    public interface MediaClickListener {
        void onItemClick(View view, String path);

        void onMoreClick(View view, String path);
    }

    // Click Listener
    private MediaClickListener listener;

    // Items, newest first
    private SortedList<String> items = new SortedList<>(String.class,
            new SortedList.Callback<String>() {
                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeChanged(position, count);
                }

                @Override
                public boolean areContentsTheSame(String oldItem, String newItem) {
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(String item1, String item2) {
                    // Items are plain path strings, so identity and contents are both string
                    // equality; a path whose file changes on disk is still the same item.
                    return item1.equals(item2);
                }

                @Override
                public int compare(String o1, String o2) {
                    return compareByModified(o1, o2);
                }

                @Override
                public void onInserted(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public void onRemoved(int position, int count) {
                    notifyItemRangeRemoved(position, count);
                }

                @Override
                public void onMoved(int fromPosition, int toPosition) {
                    notifyItemMoved(fromPosition, toPosition);
                }

                // Reads modification times from disk on every comparison; arguments are swapped so
                // larger times sort first, e.g. times 1000 and 2000 give Long.compare(2000, 1000)
                // = 1, placing the 1000 file after the 2000 one. A missing file reads as 0 and
                // sinks to the end.
                private int compareByModified(String s1, String s2) {
                    File file1 = new File(s1);
                    File file2 = new File(s2);
                    return Long.compare(file2.lastModified(), file1.lastModified());
                }
            });

    // Media mode
    private final int mode;

    /**
     * Mode 0 turns on the duration label in every row; any other value hides it.
     */
    public MediaAdapter(int mode) {
        this.mode = mode;
    }

    public void setListener(MediaClickListener listener) {
        this.listener = listener;
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MediaViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_media, parent, false));
    }

    @Override
    public void onBindViewHolder(final MediaViewHolder viewHolder, int position) {
        // Everything below is reset on each bind because holders are recycled, so a value left
        // from a previous row would otherwise show through.
        final String path = getItem(position);
        // The custom target replaces the default bitmap setter so the loaded bitmap is wrapped in
        // a drawable with 4 dp rounded corners before display.
        Glide
                .with(MainApplication.getInstance())
                .asBitmap()
                .apply(new RequestOptions().centerCrop())
                .load(path)
                .into(new ImageViewTarget<Bitmap>(viewHolder.thumbnail) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable roundedBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(MainApplication.getInstance().getResources(),
                                        resource);
                        roundedBitmapDrawable.setCornerRadius(Utils.dpToPx(MainApplication.getInstance(), 4));
                        viewHolder.thumbnail.setImageDrawable(roundedBitmapDrawable);
                    }
                });
        // Both branches set visibility, since a recycled holder may arrive with the label in
        // either state.
        if (mode == 0) {
            viewHolder.durationText.setVisibility(View.VISIBLE);
            viewHolder.durationText.setText(Utils
                    .formatDuration(Utils.getDuration(MainApplication.getInstance(), path)));
        } else {
            viewHolder.durationText.setVisibility(View.GONE);
        }
        // Title is the file name without extension: "/sdcard/a/clip.mp4" gives "clip". A name with
        // no dot after the last slash is shown whole.
        final int separator = path.lastIndexOf("/");
        final int dot = path.lastIndexOf(".");
        viewHolder.titleText.setText(path.substring(separator + 1, dot > separator ? dot : path.length()));
        File file = new File(path);
        // File length and time are read on the bind thread each time the row is shown.
        viewHolder.sizeText.setText(Formatter.formatFileSize(MainApplication.getInstance(), file.length()));
        viewHolder.dateText.setText(SimpleDateFormat.getInstance().format(file.lastModified()));
        // The listener is read at click time, not bind time, so setListener can be called after
        // rows are bound; a null listener makes clicks do nothing.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, path);
                }
            }
        });
        viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMoreClick(v, path);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public String getItem(int position) {
        return items.get(position);
    }

    /**
     * Clear and addAll run inside one batch so SortedList merges its notifications into range
     * updates; addAll sorts the new paths with the same newest-first comparison.
     */
    public void replaceItems(List<String> items) {
        this.items.beginBatchedUpdates();
        this.items.clear();
        this.items.addAll(items);
        this.items.endBatchedUpdates();
    }

    public void addItem(final String filePath) {
        // A path already present is skipped, so adding the same path twice leaves one row.
        if (items.indexOf(filePath) == SortedList.INVALID_POSITION) {
            items.add(filePath);
        }
    }

    public void removeItem(final String filePath) {
        // Walks from the end so removing index i does not shift the indices still to be visited;
        // every matching entry is removed.
        for (int i = getItemCount() - 1; i >= 0; i--) {
            if (getItem(i).equals(filePath)) {
                removeItemAt(i);
            }
        }
    }

    public void removeItemAt(int index) {
        items.removeItemAt(index);
    }

    /**
     * Looks up each child view once at creation so binds only set values.
     */
    class MediaViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private ImageView moreButton;
        private TextView durationText;
        private TextView titleText;
        private TextView sizeText;
        private TextView dateText;

        MediaViewHolder(View parentView) {
            super(parentView);
            thumbnail = parentView.findViewById(R.id.iv_thumbnail);
            moreButton = parentView.findViewById(R.id.iv_more);
            durationText = parentView.findViewById(R.id.tv_duration);
            titleText = parentView.findViewById(R.id.tv_title);
            sizeText = parentView.findViewById(R.id.tv_size);
            dateText = parentView.findViewById(R.id.tv_date);
        }
    }
}
