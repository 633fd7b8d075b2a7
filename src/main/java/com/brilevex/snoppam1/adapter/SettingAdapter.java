/*
 * Fills a RecyclerView settings list from SettingActivity.ItemData entries, each giving a name, an
 * icon and a group position. onBindViewHolder shows the divider lines for the item's group
 * position and installs a click listener. The listener picks a destination screen by comparing the
 * item's name with localized string resources. Hardware setup and firmware info open only when
 * YunTaiHelper reports a Bluetooth match and otherwise show a toast; the other matched entries
 * open their screen directly.
 */
package com.brilevex.snoppam1.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilevex.common.utils.ToastUtils;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.activity.PolicyActivity;
import com.brilevex.snoppam1.activity.QuickStartActivity;
import com.brilevex.snoppam1.activity.SettingAboutBrilevex;
import com.brilevex.snoppam1.activity.SettingActivity;
import com.brilevex.snoppam1.activity.SettingBluetoothActivity;
import com.brilevex.snoppam1.activity.SettingFirmwareUpdateActivity;
import com.brilevex.snoppam1.activity.SettingOperatingGuideActivity;
import com.brilevex.snoppam1.activity.SettingYunTaiActivity;
import com.brilevex.snoppam1.utils.YunTaiHelper;

import java.util.ArrayList;

public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.ViewHolder> {
    private Context context;
    private LayoutInflater mInflater;
    private ArrayList<SettingActivity.ItemData> datas;
    /**
     * Overwritten by every onCreateViewHolder call, so it only ever holds the most recently
     * inflated row.
     */
    private View view;

    /**
     * The list is kept as given, so later changes by the caller show up once the RecyclerView is
     * notified; it must not be null, since getItemCount calls size on it.
     */
    public SettingAdapter(Context context, ArrayList<SettingActivity.ItemData> datas) {
        this.context = context;
        this.datas = datas;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public SettingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = mInflater.inflate(R.layout.view_setting_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.nameView.setText(datas.get(position).name);
        holder.iconView.setImageResource(datas.get(position).iconRes);
        final SettingActivity.ItemData data = datas.get(position);
        // Compares the numeric type codes. TOP shows the top line, the cut-off gap and the item
        // line. BOTTOM shows only the bottom line and makes the top line INVISIBLE so it keeps its
        // space. Every other type shows only the item line. Each branch sets all four views
        // because a recycled holder keeps what its last binding left.
        if (data.type.type == SettingActivity.ItemType.TOP.type) {
            holder.topLineView.setVisibility(View.VISIBLE);
            holder.cutoffView.setVisibility(View.VISIBLE);
            holder.bottomLineView.setVisibility(View.GONE);
            holder.itemLineView.setVisibility(View.VISIBLE);
        } else if (data.type.type == SettingActivity.ItemType.BOTTOM.type) {
            holder.topLineView.setVisibility(View.INVISIBLE);
            holder.cutoffView.setVisibility(View.GONE);
            holder.bottomLineView.setVisibility(View.VISIBLE);
            holder.itemLineView.setVisibility(View.GONE);
        } else {
            holder.topLineView.setVisibility(View.INVISIBLE);
            holder.cutoffView.setVisibility(View.GONE);
            holder.bottomLineView.setVisibility(View.GONE);
            holder.itemLineView.setVisibility(View.VISIBLE);
        }
        // A new listener is set on each bind and captures this position's data, so a recycled row
        // never opens the previous item's screen.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dispatch works by display name: an item opens a screen only if its name equals
                // one of these resource strings in the current locale, and a name that matches
                // none does nothing. The strings are read again on every click.
                if (data.name.equals(context.getResources().getString(R.string.sp_bluetooth_settings))) {
                    context.startActivity(new Intent(context, SettingBluetoothActivity.class));
                } else if (data.name.equals(context.getResources().getString(R.string.hardware_setup))) {
                    // The Bluetooth match is checked at click time; without it the user sees the
                    // sp_ble_unconnect toast instead of the screen.
                    if (YunTaiHelper.getInstance().isBluetoothMatch()) {
                        context.startActivity(new Intent(context, SettingYunTaiActivity.class));
                    } else {
                        ToastUtils.show(context, context.getResources().getString(R.string.sp_ble_unconnect));
                    }
                } else if (data.name.equals(context.getResources().getString(R.string.quick_tutorial_guide))) {
                    context.startActivity(new Intent(context, QuickStartActivity.class));
                } else if (data.name.equals(context.getResources().getString(R.string.sp_operating_guide))) {
                    context.startActivity(new Intent(context, SettingOperatingGuideActivity.class));
                } else if (data.name.equals(context.getResources().getString(R.string.sp_firware_info))) {
                    if (YunTaiHelper.getInstance().isBluetoothMatch()) {
                        context.startActivity(new Intent(context, SettingFirmwareUpdateActivity.class));
                    } else {
                        ToastUtils.show(context, context.getResources().getString(R.string.sp_ble_unconnect));
                    }
                } else if (data.name.equals(context.getResources().getString(R.string.policy))) {
                    context.startActivity(new Intent(context, PolicyActivity.class));
                } else if (data.name.equals(context.getResources().getString(R.string.sp_about_brilevex))) {
                    context.startActivity(new Intent(context, SettingAboutBrilevex.class));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Looks up the name, the icon and the four divider views once per created row; the fields are
     * public so onBindViewHolder can set them directly.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView iconView;
        public View cutoffView, topLineView, bottomLineView, itemLineView;

        public ViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.view_setting_item_name_view);
            iconView = (ImageView) itemView.findViewById(R.id.view_setting_item_icon_view);
            cutoffView = itemView.findViewById(R.id.view_setting_item_top_cutoff);
            topLineView = itemView.findViewById(R.id.view_setting_item_groups_top_line);
            bottomLineView = itemView.findViewById(R.id.view_setting_item_groups_bottom_line);
            itemLineView = itemView.findViewById(R.id.view_setting_item_groups_item_line);
        }
    }
}
