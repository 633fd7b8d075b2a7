/*
 * Drives a grid of text items with one highlighted position. The strings are copied into the
 * adapter's own list, and `getView` reuses cells through a `ViewHolder` kept in each view's tag.
 * The cell at `selectPosition` gets the selection background and highlight text color; every other
 * cell gets a transparent background and white text. `setData` and `setSelectPosition` change the
 * list or the highlight and then ask the grid to redraw. With the two-argument constructor
 * `selectPosition` keeps its default of 0, so the first item starts highlighted.
 */
package com.brilevex.atom2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.atom2.R;

import java.util.ArrayList;
import java.util.List;

public class GridViewAdapter extends BaseAdapter {

    private Context contex ;

    /**
     * Always the adapter's own list: callers' lists are copied in with `addAll`, so later edits to
     * a caller's list appear only after `setData`.
     */
    private List<String> dataList = new ArrayList<>();

    /**
     * Index of the highlighted cell; a value that matches no position, such as -1, leaves every
     * cell unhighlighted.
     */
    private int selectPosition;

    private LayoutInflater layoutInflater;


    public GridViewAdapter(Context contex, List<String> dataList) {

        this.contex = contex;

        layoutInflater = LayoutInflater.from(contex);
        // A null list is treated as empty, so `getCount` returns 0 instead of throwing.
        if(dataList == null) {
            dataList = new ArrayList<>();
        }
        this.dataList.clear();
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    public GridViewAdapter(Context contex, List<String> dataList, int selectPosition) {

            this.contex = contex;

            layoutInflater = LayoutInflater.from(contex);
            if(dataList == null) {
                dataList = new ArrayList<>();
            }
            // Stored before the copy so the redraw requested below already uses the new highlight.
            this.selectPosition = selectPosition;
            this.dataList.clear();
            this.dataList.addAll(dataList);
            notifyDataSetChanged();
    }

    /**
     * Replaces the items and the highlight together, so the grid redraws once rather than twice.
     */
    public void setData(List<String> dataList, int selectPosition) {
        if(dataList == null) {
            dataList = new ArrayList<>();
        }
        this.selectPosition = selectPosition;
        this.dataList.clear();
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A holder is created only for a newly inflated cell; a reused cell gives back the holder
        // stored in its tag, avoiding repeated `findViewById` lookups.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.atom2_gridviewitemlayout, null);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.selectionImage = (ImageView) convertView.findViewById(R.id.selectionImage);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Both branches set the background and the color because a reused cell still carries
        // whatever state it last showed.
        if(selectPosition == position) {
            viewHolder.selectionImage.setBackgroundResource(R.drawable.select_parameter_bg);
             viewHolder.name.setTextColor(contex.getResources().getColor(R.color.C_F6544D));
        } else {
            viewHolder.selectionImage.setBackgroundResource(R.drawable.transparen_bg);
            viewHolder.name.setTextColor(contex.getResources().getColor(R.color.white));
        }
        // The text is set on every call, so a reused cell never keeps the previous item's label.
        viewHolder.name.setText(dataList.get(position));
        return convertView;
    }

    /**
     * Caches the two child views of one cell so `getView` can restyle it without searching the
     * layout again.
     */
    class ViewHolder{
        ImageView selectionImage;
        TextView name;
    }
}
