/*
 * Shows a list of strings as square grid cells whose side is a third of the window's display width
 * minus 36 pixels. Cells at positions 3, 4 and 5 also get a top margin of 50 dp. The cell size
 * comes from the display at bind time, not from the stored mWidth and mHigh.
 */
package com.brilevex.snoppam1.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.utils.DisplayUtil;
import com.brilevex.common.utils.Logger;

import java.util.List;

public class VideosGridViewAdapter extends BaseAdapter {
        private static final String TAG = "VideosGridViewAdapter";
        private List<String> mGvDatas;
        private Context mContext;
        private int mWidth = 0;
        private int mHigh = 0;

    public VideosGridViewAdapter(Context context, List<String> gvdatas,int width,int high) {
        this.mContext = context;
        this.mGvDatas = gvdatas;
        mWidth = width;
        mHigh = high;
        Logger.d(TAG,mWidth + " ; high = " + mHigh);
    }
    /**
     * Replaces the stored size and logs it; it does not redraw the grid.
     */
    public void getCurrentGridViewSize(int width,int high) {
        Logger.d(TAG,width + " ; high = " + high);
        mWidth = width;
        mHigh = high;
    }

    @Override
    public int getCount() {
        return mGvDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mGvDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The context passed in must be an Activity, because it is cast to one here to reach the
        // window manager.
        WindowManager wm = ((Activity)mContext).getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        Logger.d(TAG,width + " ;" + height);
        ViewHolder holder;
        if (convertView == null) {
            // Inflating with a null parent drops the root layout's params, so explicit
            // RelativeLayout params are set just below.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.griditem_vides, null);
            holder = new ViewHolder();
            holder.itemContent = (TextView) convertView.findViewById(R.id.tv_item_video);
            // With a 1080 px wide display, each cell is 1080/3 - 36 = 324 px square. Params are
            // applied only when a cell is inflated, so a recycled view keeps the margin, or lack
            // of it, from the position it was first created for.
            if (position > 2 && position < 6){
                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(width/3-36, width/3-36);
                imageParams.setMargins(0,DisplayUtil.dip2px(mContext,50),0,0); // 设置间距，依次为左、上、右、下
                convertView.setLayoutParams(imageParams);
                convertView.setTag(holder);
            } else {
                convertView.setLayoutParams(new RelativeLayout.LayoutParams(width/3-36,width/3-36));
                convertView.setTag(holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String item = mGvDatas.get(position);
        holder.itemContent.setText(item);
        return convertView;
    }


    private class ViewHolder {
        TextView itemContent;
    }

}
