package com.brilevex.snoppam1.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brilevex.common.utils.FileUtil;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.activity.PreviewsActivity;
import com.brilevex.snoppam1.activity.newactivity.FileListActivity;
import com.brilevex.snoppam1.model.BrilevexMedia;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * FileListActivity's grid. A long press starts selecting; while selecting a tap toggles an item,
 * otherwise it opens the item in PreviewsActivity (request 2, answered with the changed list).
 */
public class GridViewAdapter extends BaseAdapter {
    private final Activity mActivity;
    private final ArrayList<BrilevexMedia> mDatas;
    private final LayoutInflater mInflater;
    private FileListActivity.LongClickFromAdapter longClickFromAdapter;
    private FileListActivity.ClickFromAdapter clickFromAdapter;

    public boolean selecting = false;
    /**
     * Set when the grid is rebuilt from the preview's answer: the item the preview ended on.
     */
    public int index = 0;
    public boolean ones = false;

    public GridViewAdapter(Activity activity, ArrayList<BrilevexMedia> datas) {
        mActivity = activity;
        mDatas = datas != null ? datas : new ArrayList<BrilevexMedia>();
        mInflater = LayoutInflater.from(activity);
    }

    public void setLongClickFromAdapter(FileListActivity.LongClickFromAdapter longClickFromAdapter) {
        this.longClickFromAdapter = longClickFromAdapter;
    }

    public void setClickFromAdapter(FileListActivity.ClickFromAdapter clickFromAdapter) {
        this.clickFromAdapter = clickFromAdapter;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public BrilevexMedia getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_gridview, parent, false);
        }
        ImageView image = convertView.findViewById(R.id.iv_item_image);
        ImageView select = convertView.findViewById(R.id.iv_item_select);
        ImageView video = convertView.findViewById(R.id.iv_item_video);
        final BrilevexMedia media = mDatas.get(position);
        File file = new File(FileUtil.getBrilevexFile(), media.url);
        Glide.with(mActivity).load(Uri.fromFile(file)).into(image);
        video.setVisibility(media.url.endsWith(".mp4") ? View.VISIBLE : View.GONE);
        select.setVisibility(selecting && media.selected ? View.VISIBLE : View.GONE);
        if (ones && position == index) {
            ones = false;
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selecting) {
                    media.selected = !media.selected;
                    notifyDataSetChanged();
                } else {
                    Intent intent = new Intent(mActivity, PreviewsActivity.class);
                    intent.putExtra("index", position);
                    intent.putExtra("data", mDatas);
                    mActivity.startActivityForResult(intent, 2);
                }
                if (clickFromAdapter != null) {
                    clickFromAdapter.itemClick(position);
                }
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                selecting = true;
                media.selected = true;
                notifyDataSetChanged();
                if (longClickFromAdapter != null) {
                    longClickFromAdapter.itemLongClick();
                }
                return true;
            }
        });
        return convertView;
    }
}
