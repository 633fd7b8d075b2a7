/*
 * Shows media entries from datas, loading each preview from a local file path and showing a
 * duration text for media items. A long press toggles the entry's selected flag in place and asks
 * the RecyclerView to rebind that position so the check mark follows the flag. It then reports the
 * entry to an optional OnGalleriesListener. The adapter keeps no separate selection set, so the
 * flags on the shared BrilevexMedia objects are the selection state.
 */
package com.brilevex.snoppam1.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.model.BrilevexMedia;
import com.brilevex.snoppam1.utils.ImageUtils;
import com.brilevex.common.utils.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * RecyclerView adapter over BrilevexMedia items; each item's selected field holds its selection
 * state.
 */
public class GalleriesAdapter extends RecyclerView.Adapter<GalleriesAdapter.ViewHolder> {
    private final String TAG = getClass().getSimpleName();
    private ArrayList<BrilevexMedia> datas;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Holds only the most recently inflated item view; each onCreateViewHolder call overwrites it.
     */
    private View view;

    public GalleriesAdapter(Context context, ArrayList<BrilevexMedia> datas) {
        this.datas = datas;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        view = inflater.inflate(R.layout.view_item_galleries, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final BrilevexMedia media = datas.get(position);
        // The preview is loaded only when a file exists at media.url; otherwise any pending load is
        // cancelled and the image view is cleared.
        if (new File(media.url).exists()) {
            ImageUtils.setImage(media.url, holder.preview, context);
        } else {
            Glide.with(context).clear(holder.preview);
        }

        // Both branches set the text because holders are recycled; without the empty string, a
        // non-media item could show the time of an earlier item.
        if (media.isMedia) {
            holder.timeView.setText(media.timeLong);
        } else {
            holder.timeView.setText("");
        }
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Logger.i(TAG, "itemView onLongClick");
                // Toggling and then calling notifyItemChanged makes onBindViewHolder run again for
                // this position, which updates the checkbox visibility; the listener sees the flag
                // after the toggle.
                media.selected = !media.selected;
                datas.set(position, media);
                notifyItemChanged(position);
                if (onGalleriesListener != null) {
                    onGalleriesListener.onSelect(position, media);
                }
                // Returns false, so the long click is reported as not consumed.
                return false;
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i(TAG, "itemView onClick");
            }
        });
        // Visibility is set in both cases, for the same recycling reason as the time text.
        if (media.selected) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        Logger.i(TAG, "media=" + media.toString());
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected ImageView preview, checkBox;
        protected TextView timeView;

        public ViewHolder(View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.view_item_galleries_preview);
            checkBox = itemView.findViewById(R.id.view_item_galleries_checkbox);
            timeView = itemView.findViewById(R.id.view_item_galleries_time_view);
        }

    }

    public OnGalleriesListener onGalleriesListener;

    public void setOnGalleriesListener(OnGalleriesListener onGalleriesListener) {
        this.onGalleriesListener = onGalleriesListener;
    }

    /**
     * Callers subclass this and pass it to setOnGalleriesListener; with no listener set, selection
     * still toggles but nothing is reported.
     */
    public static abstract class OnGalleriesListener {

        public abstract void onSelect(int position, BrilevexMedia media);
    }
}
