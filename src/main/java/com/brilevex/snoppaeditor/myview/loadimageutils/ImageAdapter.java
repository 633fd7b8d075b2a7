/*
 * Adapter for a sticky-header image grid, built on its own copy of an ImageTime list. getView
 * fills recycled cells with a Glide thumbnail, rotated when the item has a degree value. It also
 * sets video duration text, light-field and DNG badges, and a select icon shown only in selection
 * mode. getHeaderId turns each item's time into a year-month-day number, so neighbouring items
 * from the same calendar day share one header, and getHeaderView writes that day's date text.
 * setData replaces the whole list and refreshes the grid.
 */
package com.brilevex.snoppaeditor.myview.loadimageutils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.brilevex.common.model.atom.m2model.ImageTime;
import com.brilevex.common.utils.DateUtils;
import com.brilevex.common.view.gridheaders.TrustyGridSimpleAdapter;
import com.brilevex.snoppaeditor.R;
import com.brilevex.atom2.utils.RotateTransformation;
import com.brilevex.snoppaeditor.myutils.UtilFunction;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class ImageAdapter extends BaseAdapter implements TrustyGridSimpleAdapter {
    private Context mContext;
    private ArrayList<ImageTime> fileInfo = new ArrayList<ImageTime>();
    private boolean selectIconVisible;

    /**
     * Copies the given elements into the adapter's own list, so adding to or removing from the
     * caller's list later does not change what is shown.
     */
    public ImageAdapter(Context context, ArrayList<ImageTime> fileInfo2) {
        super();
        this.mContext = context;
        if (fileInfo == null) {
            fileInfo = new ArrayList<ImageTime>();
        }
        fileInfo.clear();
        fileInfo.addAll(fileInfo2);
    }

    public void setSelectIconVisible(boolean visible) {
        selectIconVisible = visible;
        notifyDataSetChanged();
    }

    public void setData(ArrayList<ImageTime> fileInfo2) {
        if (fileInfo == null) {
            fileInfo = new ArrayList<ImageTime>();
        }
        fileInfo.clear();
        fileInfo.addAll(fileInfo2);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (fileInfo == null || fileInfo.size() <= 0) {
            return 0;
        } else {
            return fileInfo.size();
        }
    }

    /**
     * Returns the position itself, boxed as an Integer, not the ImageTime at that position.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // For a position past the end of the list, this returns null instead of a view.
        if (fileInfo == null || position > fileInfo.size() - 1) {
            return null;
        }

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_image, null);
            holder.ivImage = convertView.findViewById(R.id.iv_image);
            holder.videotime = convertView.findViewById(R.id.videotime);
            holder.selectItme = convertView.findViewById(R.id.selectitem);
            holder.light_field = convertView.findViewById(R.id.light_field);
            holder.dng_field = convertView.findViewById(R.id.dng_field);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (fileInfo != null && fileInfo.size() > 0) {
            ImageTime imageTime = fileInfo.get(position);
            File path = new File(imageTime.getFilePath());
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.mipmap.loading);
            requestOptions.error(R.mipmap.loading);
            requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
            requestOptions.centerCrop();
            requestOptions.dontAnimate();
            // The videotime view's tag records which file was last loaded into this recycled cell.
            // Rebinding the same path skips the Glide request, which avoids reloading and flicker;
            // a different path loads its image and updates the tag.
            if (!imageTime.getFilePath().equals(holder.videotime.getTag())){
                if (imageTime.getPicturedegress()==0){
                    Glide.with(mContext).asBitmap().load(path).apply(requestOptions).into(holder.ivImage);
                }else {
                    // The item's stored degree value is applied as a rotation before the image is
                    // shown.
                    requestOptions.transform(new RotateTransformation(imageTime.getPicturedegress()));
                    Glide.with(mContext).asBitmap().load(path).apply(requestOptions).into(holder.ivImage);
                }
                holder.videotime.setTag(imageTime.getFilePath());
            }

            String videotime = imageTime.getVideotime();
            if (imageTime.isVideo()) {
                if (videotime == null || videotime.isEmpty()) {
                    holder.videotime.setText("00:00");
                } else {
                    // The duration string must be an integer, or Integer.parseInt throws
                    // NumberFormatException. A null or empty value shows "00:00" instead.
                    holder.videotime.setText(UtilFunction.formatetime(Integer.parseInt(videotime)));
                }
                holder.videotime.setVisibility(View.VISIBLE);
            } else {
                holder.videotime.setVisibility(View.GONE);
            }

            if (imageTime.isLightFiled()){
                holder.light_field.setVisibility(View.VISIBLE);
            }else {
                holder.light_field.setVisibility(View.GONE);
            }
            if (imageTime.isDng()){
                holder.dng_field.setVisibility(View.VISIBLE);
            }else {
                holder.dng_field.setVisibility(View.GONE);
            }
            // Outside selection mode the icon is hidden and the item's selected flag is ignored.
            if (selectIconVisible) {
                holder.selectItme.setVisibility(View.VISIBLE);
                if (imageTime.isSelect()) {
                    holder.selectItme.setBackgroundResource(R.mipmap.icon_album_selected);
                } else {
                    holder.selectItme.setBackgroundResource(R.mipmap.icon_album_unselected);
                }
            } else {
                holder.selectItme.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    class ViewHolder {

        ImageView ivImage;
        TextView videotime;
        ImageView selectItme;
        ImageView light_field;
        ImageView dng_field;

    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = View.inflate(mContext, R.layout.item_time_header, null);
            holder.tvTimeHeader = (TextView) convertView.findViewById(R.id.tv_time_header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // A failure while formatting the date is only printed, so a recycled header can keep the
        // text of its previous use.
        if (fileInfo.size() > position && position > -1) {
            try {
                holder.tvTimeHeader.setText(DateUtils.getDateString(fileInfo.get(position).getTime()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return convertView;
    }

    /**
     * No bounds check is done here, so position must be a valid index into the list.
     */
    @Override
    public long getHeaderId(int position) {
        // HeaderViewID必须为唯一
        return getId(fileInfo.get(position).getTime());
    }

    /**
     * 生成Id
     */
    public long getId(long time) {
        // Uses the device's default calendar and time zone, so two times count as the same day by
        // local time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so 1 is added to get 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);

        // Year Y, month 3 and day 5 give Y*10000+305. Month and day are each below 100, so
        // different days always get different ids.
        return year * 10000 + month * 100 + day;
    }

    class HeaderViewHolder {
        public TextView tvTimeHeader;
    }
}
