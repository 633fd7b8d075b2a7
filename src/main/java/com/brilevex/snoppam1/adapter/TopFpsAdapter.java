/*
 * Lists camera sizes as "widthxheight" rows and shows the choice button only on the row whose size
 * equals the current camera profile in M1Account. The profile is read on each getView, so
 * redrawing the list after the profile changes moves the mark.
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
import com.brilevex.common.model.m1.CameraSize;
import com.brilevex.snoppam1.R;

import java.util.ArrayList;

public class TopFpsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private int direction = -1;
    private Context mContext;

    private ArrayList<CameraSize> listData;

    public TopFpsAdapter(ArrayList<CameraSize> listData, Context context){
        mInflater = LayoutInflater.from(context);
        this.listData = listData;
        mContext = context;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public CameraSize getItem(int position) {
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

        // The shared row layout has an image slot that this list hides on every bind.
        holder.topImage.setVisibility(View.GONE);

        //根据position获得对应的数据
        CameraSize cameraSize = listData.get(position);
        // For example, a width of 1920 and a height of 1080 give "1920x1080".
        String describe = cameraSize.getWidth() + "x" + cameraSize.getHeight();
        holder.topDescribe.setText(describe);

        // M1Account's userInfo and cameraProfile must already be set, because they are
        // dereferenced for every row.
        int width = M1Account.getInstance().userInfo.cameraProfile.width;
        int height = M1Account.getInstance().userInfo.cameraProfile.height;
        // Both dimensions must match exactly. INVISIBLE rather than GONE keeps the button's space,
        // so text lines up across marked and unmarked rows.
        if(cameraSize.getWidth() == width && cameraSize.getHeight() == height) {
            holder.choose_cb.setVisibility(View.VISIBLE);
        } else {
            holder.choose_cb.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }
    public void setDirection(int direction) {
        this.direction = direction;
    }

    private class ViewHolder{
        ImageView topImage;
        TextView topDescribe;
        ImageButton choose_cb;
    }
}
