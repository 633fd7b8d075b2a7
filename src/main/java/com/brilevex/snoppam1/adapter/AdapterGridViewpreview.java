/*
 * Supplies a grid with one cell per string in mediaDataList, and the item id is simply the
 * position. getView uses the holder pattern: a new cell inflates item_gridview_preview and stores
 * a MyHolder holding its two ImageViews as the view's tag, while a recycled cell gets its holder
 * back from that tag.
 */
package com.brilevex.snoppam1.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brilevex.snoppam1.R;

import java.util.List;

public class AdapterGridViewpreview extends BaseAdapter {

    private List<String> mediaDataList;
    private Context mContext;

    private LayoutInflater mInflater;

    public AdapterGridViewpreview(List<String> mediaDataList, Context context) {
        this.mediaDataList = mediaDataList;
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mediaDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mediaDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyHolder holder = null;
        // convertView is null only when the grid has no recycled cell to offer, so inflation and
        // the findViewById lookups run once per cell rather than on every scroll.
        if (convertView == null) {
            holder = new MyHolder();
            convertView = mInflater.inflate(R.layout.item_gridview_preview, parent, false);
            holder.iv_item_preview = (ImageView) convertView.findViewById(R.id.iv_item_preview);
            holder.iv_item_preview_select = (ImageView) convertView.findViewById(R.id.iv_item_preview_select);
            convertView.setTag(holder);
        } else {
            holder = (MyHolder) convertView.getTag();
        }
        return convertView;
    }

    class MyHolder {
        public ImageView iv_item_preview;
        public ImageView iv_item_preview_select;
    }

}
