/*
 * Shows a RecyclerView of beauty-effect choices, each with an icon, an optional name and a dot,
 * and highlights the selected position. The adapter itself is the click listener for every item
 * view: a tap resolves the position through the RecyclerView passed in, selects it, redraws all
 * items and passes the position to the OnItemClickListener. setCurrentDegress rotates all items to
 * match the device orientation, and when showPoint is on the dot marks items whose current
 * progress differs from their default.
 */
package com.brilevex.atom2.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.model.BeautyRecycleAdapterItem;

import java.util.ArrayList;
import java.util.List;

public class BeautyRecycleAdapter extends RecyclerView.Adapter<BeautyRecycleAdapter.ImageHolder> implements View.OnClickListener {
    private List<BeautyRecycleAdapterItem> beautyRecycleAdapterItemList = new ArrayList<>();
    private Context context;
    private RecyclerView recyclerView;
    /**
     * Starts at 0, so the first item is highlighted until another is set; no range check is made.
     */
    private int selectePosition;
    private boolean showPoint;
    /**
     * Only 0, 90 and 270 change an item's rotation; any other value leaves the rotation from a
     * previous bind.
     */
    private int currentDegress;

    public BeautyRecycleAdapter(Context context, RecyclerView recyclerView, boolean showPoint) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.showPoint = showPoint;
    }

    /**
     * Copies the items into this adapter's own list and redraws everything.
     */
    public void setData(List<BeautyRecycleAdapterItem> beautyRecycleAdapterItemList) {
        if (this.beautyRecycleAdapterItemList == null) {
            this.beautyRecycleAdapterItemList = new ArrayList<>();
        }
        this.beautyRecycleAdapterItemList.clear();
        this.beautyRecycleAdapterItemList.addAll(beautyRecycleAdapterItemList);
        notifyDataSetChanged();
    }

    public void setCurrentDegress(int currentDegress) {
        this.currentDegress = currentDegress;
        notifyDataSetChanged();
    }

    public int getSelectePosition() {
        return selectePosition;
    }

    public void setSelectePosition(int selectePosition) {
        this.selectePosition = selectePosition;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.atom2_beautyrecycleadapter_layout, parent, false);
        // The listener is set once per created view, and the position is looked up at click time,
        // so recycled views report the right item.
        itemView.setOnClickListener(this);
        return new ImageHolder(itemView);
    }

    @SuppressLint("PrivateResource")
    @Override
    public void onBindViewHolder(@NonNull ImageHolder holder, int position) {
        BeautyRecycleAdapterItem beautyRecycleAdapterItem = beautyRecycleAdapterItemList.get(position);
        if (beautyRecycleAdapterItem.getName() == null) {
            holder.beautyName.setVisibility(View.GONE);
        } else {
            holder.beautyName.setVisibility(View.VISIBLE);
            holder.beautyName.setText(beautyRecycleAdapterItem.getName());
        }
        // The selected item uses its selected image and red text, others their normal image and
        // white text; the dot drawable is the same either way.
        if (position == selectePosition) {
            holder.beautyIamge.setBackgroundResource(beautyRecycleAdapterItem.getSelectImageId());
            holder.beautyName.setTextColor(context.getResources().getColor(R.color.C_F6544D));
            holder.beautyName.setTextColor(context.getResources().getColor(R.color.C_F6544D));
            holder.point.setBackgroundResource(R.drawable.circle_f6544d);

        } else {
            holder.beautyIamge.setBackgroundResource(beautyRecycleAdapterItem.getNormalImageId());
            holder.beautyName.setTextColor(context.getResources().getColor(R.color.white));
            holder.point.setBackgroundResource(R.drawable.circle_f6544d);
        }
        // The dot is hidden when showPoint is off and always at position 0; otherwise it shows
        // only when current progress differs from the default, e.g. 40 against a default of 50.
        if (showPoint) {
            if (position == 0) {
                holder.point.setVisibility(View.GONE);
            } else {
                if (beautyRecycleAdapterItem.getCurrentProgress() == beautyRecycleAdapterItem.getDefaultProgress()) {
                    holder.point.setVisibility(View.GONE);
                } else {
                    holder.point.setVisibility(View.VISIBLE);
                }
            }
        } else {
            holder.point.setVisibility(View.GONE);
        }
        // counter-rotate the item so it stays upright for the current device orientation
        switch (currentDegress) {
            case 0:
                holder.rotateView.setRotation(0);
                break;
            case 90:
                holder.rotateView.setRotation(270);
                break;
            case 270:
                holder.rotateView.setRotation(90);
                break;
        }

    }

    @Override
    public int getItemCount() {
        if (beautyRecycleAdapterItemList == null) {
            beautyRecycleAdapterItemList = new ArrayList<>();
        }
        return beautyRecycleAdapterItemList.size();
    }

    @Override
    public void onClick(View v) {
        // A view with no adapter position yields RecyclerView.NO_POSITION (-1), which clears the
        // highlight and is passed on as is.
        int position = recyclerView.getChildAdapterPosition(v);
        selectePosition = position;
        notifyDataSetChanged();
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(position);
        }
    }

    public class ImageHolder extends RecyclerView.ViewHolder {
        public final View rotateView;
        public final ImageView beautyIamge;
        public final TextView beautyName;

        public final ImageView point;

        public ImageHolder(@NonNull View itemView) {
            super(itemView);
            rotateView = itemView.findViewById(R.id.rotateView);
            beautyIamge = (ImageView) itemView.findViewById(R.id.beautyIamge);
            beautyName = (TextView) itemView.findViewById(R.id.beautyName);
            point = (ImageView) itemView.findViewById(R.id.point);

        }
    }

    private OnItemClickListener onItemClickListener;


    /**
     * Receives the tapped position after the selection has already been updated.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
