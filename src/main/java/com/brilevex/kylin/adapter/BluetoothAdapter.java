/*
 * RecyclerView adapter that lists Bluetooth devices by deviceName and reports each tap with both
 * the row index and its BluetoothModel. The list is filled one at a time by addItem or replaced
 * wholesale by updateDevice, and each change redraws every row.
 */
package com.brilevex.kylin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilevex.common.model.m1.BluetoothModel;
import com.brilevex.kylin.R;

import java.util.ArrayList;

public class BluetoothAdapter extends RecyclerView.Adapter<BluetoothAdapter.ViewHolder> {
    private Context context;
    private View view;
    private LayoutInflater inflater;
    private OnItemClickListener onItemClickListener;
    private ArrayList<BluetoothModel> devDatas;

    public BluetoothAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        devDatas = new ArrayList<>();
    }

    /**
     * position must lie within 0 to getItemCount()-1, or the list throws
     * IndexOutOfBoundsException.
     */
    public BluetoothModel getItem(int position) {
        if (devDatas != null) {
            return devDatas.get(position);
        } else {
            return null;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = inflater.inflate(R.layout.view_item_bluetooth, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.nameView.setText(devDatas.get(position).deviceName);
        // The listener captures position at bind time and looks the model up only on click, so it
        // reports whichever device sits at that index then; with no listener set, taps do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItem(position, devDatas.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return devDatas.size();
    }

    public void addItem(BluetoothModel model) {
        devDatas.add(model);
        notifyDataSetChanged();
    }

    /**
     * Clears and refills the same list object, copying the elements; later edits to the caller's
     * list do not reach the adapter.
     */
    public void updateDevice(ArrayList<BluetoothModel> models) {
        devDatas.clear();
        devDatas.addAll(models);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView nameView;

        public ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.view_item_bluetooth_name_view);
        }
    }

    /**
     * An abstract class rather than an interface, so callers subclass it anonymously and must
     * implement onItem.
     */
    public static abstract class OnItemClickListener {
        public abstract void onItem(int position, BluetoothModel model);
    }
}
