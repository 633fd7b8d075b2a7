/*
 * Lists grid overlay options by label in the same row layout as the size list. It shows a preview
 * icon for the three known labels and marks the row whose label equals the camera profile's
 * tipGrid. The mark and icons are recomputed on each getView from the current profile.
 */
package com.brilevex.snoppam1.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.common.m1.M1Account;
import com.brilevex.snoppam1.R;

import java.util.ArrayList;

public class TopLineAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    private ArrayList<String> listData;
    private Context mContext;

    public TopLineAdapter(ArrayList<String> listData, Context context){
        mInflater = LayoutInflater.from(context);
        this.listData = listData;
        mContext = context;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public String getItem(int position) {
        return listData.get(position);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            //根据自定义的Item布局加载布局
            convertView = mInflater.inflate(R.layout.adapter_shoot_top_item,
                    parent,false);
            holder = new ViewHolder();
            holder.topImage = (ImageView) convertView.findViewById(R.id.iv_top_image);
            holder.topDescribe = (TextView) convertView.findViewById(R.id.tv_top_describe);
            holder.choose_cb = (ImageButton) convertView.findViewById(R.id.choose_cb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String describe = listData.get(position);
        // The image is made visible before the switch because a recycled row may have been hidden
        // by the default branch.
        holder.topImage.setVisibility(View.VISIBLE);
        // Labels are matched exactly and case-sensitively: "None", "Grid Line" and
        // "Grid+Diagonals" get icons, and any other label hides the image. A null label would
        // throw here, so list entries must be non-null.
        switch(describe) {
            case "None":
                holder.topImage.setImageResource(R.mipmap.item_top_none);
                break;
            case "Grid Line":
                holder.topImage.setImageResource(R.mipmap.gridline);
                break;
            case "Grid+Diagonals":
                holder.topImage.setImageResource(R.mipmap.gridx);
                break;
            default:
                holder.topImage.setVisibility(View.GONE);
                break;
        }
        // tipGrid must be non-null and spelled exactly like a list label for any row to be marked;
        // INVISIBLE keeps the button's space for alignment.
        if(M1Account.getInstance().userInfo.cameraProfile.tipGrid.equals(describe)) {
            holder.choose_cb.setVisibility(View.VISIBLE);
        } else {
            holder.choose_cb.setVisibility(View.INVISIBLE);
        }

        holder.topDescribe.setText(describe);

        return convertView;
    }

    private class ViewHolder{
        ImageView topImage;
        TextView topDescribe;
        ImageButton choose_cb;
    }
}
