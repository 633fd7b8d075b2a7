/*
 * Feeds a day-sectioned grid of album thumbnails. setData copies the given items and appends one
 * blank trailing item; getView draws each thumbnail with a Glide-loaded image, a blurred backdrop,
 * a loading animation and a duration or "DNG" badge; getHeaderView and getHeaderId supply the day
 * headers keyed by a yyyymmdd number. After setData the last position holds the blank item, and
 * both item and header views draw it invisible. The selection overlay appears only while
 * selectIconVisible is on, which setSelectIconVisible or setData switch.
 */
package com.brilevex.atom2.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.brilevex.atom2.R;
import com.brilevex.atom2.customview.gridheaders.TrustyGridSimpleAdapter;
import com.brilevex.atom2.utils.BlurTransformation;
import com.brilevex.common.utils.DateUtils;
import com.brilevex.atom2.utils.RotateTransformation;
import com.brilevex.common.model.atom2.Atom2AlbumItem;

import java.util.ArrayList;
import java.util.Calendar;

public class AlbumAdapter extends BaseAdapter implements TrustyGridSimpleAdapter {


    private Context mContext;

    /**
     * Holds a copy of the caller's items followed by bottomAlbumItem, so later edits to the
     * caller's list show only after setData runs again.
     */
    private ArrayList<Atom2AlbumItem> fileInfo = new ArrayList<>();
    /**
     * Blank item appended on every setData; drawn invisible at the last position, it adds one
     * empty slot to the end of the grid.
     */
    private Atom2AlbumItem bottomAlbumItem;

    public AlbumAdapter(Context context) {
        this.mContext = context;
        bottomAlbumItem = new Atom2AlbumItem();

    }

    /**
     * Redraws every view so the select icons appear or disappear together.
     */
    public void setSelectIconVisible(boolean selectIconVisible) {
        this.selectIconVisible = selectIconVisible;
        notifyDataSetChanged();
    }

    private boolean selectIconVisible;


    /**
     * A null list is ignored and the current contents stay; otherwise the contents are replaced
     * and the blank item re-added, so an empty list gives a count of 1.
     */
    public void setData(ArrayList<Atom2AlbumItem> fileInfo, boolean selectIconVisible) {
        if (fileInfo == null) {
            return;
        }
        if (this.fileInfo == null) {
            this.fileInfo = new ArrayList<>();
        }
        this.fileInfo.clear();
        this.fileInfo.addAll(fileInfo);
        this.fileInfo.add(bottomAlbumItem);
        this.selectIconVisible = selectIconVisible;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // Returns 0 only before the first setData, since setData always leaves at least the blank
        // item.
        return fileInfo != null && fileInfo.size() > 0 ? fileInfo.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position as an Integer, not the album item.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // Positions past the end get no view.
        if (fileInfo == null || position > fileInfo.size() - 1) {
            return null;
        }
        final Atom2AlbumItem albumItem = fileInfo.get(position);
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.atom2_item_image, null);
            viewHolder.ivImage = convertView.findViewById(R.id.iv_image);
            viewHolder.iv_blur = convertView.findViewById(R.id.iv_blur);
            viewHolder.videotime = convertView.findViewById(R.id.videotime);
            viewHolder.selectItme = convertView.findViewById(R.id.selectitem);
            viewHolder.selectviewbg = convertView.findViewById(R.id.selectviewbg);
            viewHolder.loadingView = (View) convertView.findViewById(R.id.loadingView);
            viewHolder.lottieAnimationView = (LottieAnimationView) convertView.findViewById(R.id.lottieAnimationView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Last position is the blank item: the view is hidden and returned without loading
        // anything.
        if (position == fileInfo.size() - 1) {
            convertView.setVisibility(View.INVISIBLE);
            return convertView;
        } else {

            String filePath = albumItem.getFilePath();
            final String imageUrl = albumItem.getFilePath();
            if (fileInfo != null && fileInfo.size() > 0) {
                RequestOptions options = new RequestOptions();
                options.diskCacheStrategy(DiskCacheStrategy.ALL);
                options.fitCenter();
                viewHolder.ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                options.dontAnimate();
                final String time = albumItem.getVideoDuration();
                int degress = 0;
                // Videos show their duration string parsed as an int and formatted by
                // DateUtils.formatetime, falling back to "00:00" when it is missing or not
                // numeric; DNG files show "DNG" and read their EXIF orientation; other files hide
                // the badge.
                if (albumItem.isVideo()) {
                    if (time == null) {
                        viewHolder.videotime.setText("00:00");
                    } else {
                        try {
                            viewHolder.videotime.setText(DateUtils.formatetime(Integer.parseInt(time)));
                        } catch (NumberFormatException e) {
                            viewHolder.videotime.setText("00:00");
                        }
                    }
                    viewHolder.videotime.setVisibility(View.VISIBLE);

                } else if (albumItem.isDNG()) {
                    viewHolder.videotime.setVisibility(View.VISIBLE);
                    viewHolder.videotime.setText("DNG");
                    degress = DateUtils.getExifOrientation(filePath);
                } else {
                    viewHolder.videotime.setVisibility(View.GONE);
                }

                // the tag holds the path already loaded into this view, so reused views skip reloading
                if (filePath == null || !filePath.equals(viewHolder.videotime.getTag())) {
                    // A null path never matches the tag, so it reloads on every bind; a non-zero
                    // orientation, found only for DNG files, adds a RotateTransformation by that
                    // many degrees.
                    if (degress != 0) {
                        options.transform(new RotateTransformation(degress));
                    }
                    final ViewHolder finalViewHolder = viewHolder;
                    // The loading overlay and animation start here and both listener callbacks
                    // stop them; returning false from each still lets Glide put the bitmap or
                    // error drawable into ivImage.
                    viewHolder.loadingView.setVisibility(View.VISIBLE);
                    viewHolder.lottieAnimationView.playAnimation();
                    Glide.with(mContext).asBitmap().load(imageUrl).listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            Log.d("sadfasfdsaf","onLoadFailed: ");
                            finalViewHolder.loadingView.setVisibility(View.GONE);
                            finalViewHolder.lottieAnimationView.cancelAnimation();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            Log.d("sadfasfdsaf","onResourceReady: ");
                            finalViewHolder.loadingView.setVisibility(View.GONE);
                            finalViewHolder.lottieAnimationView.cancelAnimation();
                            return false;
                        }
                    }).apply(options).into(viewHolder.ivImage);
                    viewHolder.iv_blur.setVisibility(View.VISIBLE);
                    // The blurred backdrop goes to a custom target, so a reused view can receive a
                    // late result for an older path; tagging iv_blur with the url and comparing in
                    // onResourceReady drops any result whose url no longer matches.
                    viewHolder.iv_blur.setTag(imageUrl);
                    Glide.with(mContext).load(imageUrl).apply(RequestOptions.bitmapTransform(new BlurTransformation(mContext, 100, 10))).into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            if (imageUrl != null && imageUrl.equals(finalViewHolder.iv_blur.getTag())) {
                                finalViewHolder.iv_blur.setBackground(resource);
                            }
                        }
                    });

                    // Recorded only after both loads are queued, so binding the same path to this
                    // view again skips them.
                    viewHolder.videotime.setTag(filePath);
                }

                // With selection on, the icon shows the selected or unselected image and the tint
                // overlay marks selected items; with it off both are hidden.
                if (selectIconVisible) {
                    viewHolder.selectItme.setVisibility(View.VISIBLE);
                    if (albumItem.isSelect()) {
                        viewHolder.selectItme.setBackgroundResource(R.mipmap.icon_album_selected_c);
                        viewHolder.selectviewbg.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.selectviewbg.setVisibility(View.GONE);
                        viewHolder.selectItme.setBackgroundResource(R.mipmap.icon_album_unselected_c);
                    }
                } else {
                    viewHolder.selectItme.setVisibility(View.GONE);
                    viewHolder.selectviewbg.setVisibility(View.GONE);
                }
            }
            // Reset to visible because a recycled view last used for the blank item comes back
            // invisible.
            convertView.setVisibility(View.VISIBLE);
            return convertView;


        }
    }


    /**
     * Caches the child views of one grid cell in its tag so reuse skips findViewById.
     */
    class ViewHolder {
        ImageView ivImage;
        ImageView iv_blur;
        TextView videotime;
        ImageView selectItme;
        ImageView selectviewbg;
        View loadingView;
        LottieAnimationView lottieAnimationView;

    }


    @Override
    public View getHeaderView(int position, View convertView, final ViewGroup parent) {
        HeaderViewHolder headerViewHolder;
        if (convertView == null) {
            headerViewHolder = new HeaderViewHolder();
            convertView = View.inflate(mContext, R.layout.atom2_item_time_header, null);
            headerViewHolder.tvTimeHeader = convertView.findViewById(R.id.tv_time_header);
            convertView.setTag(headerViewHolder);
        } else {
            headerViewHolder = (HeaderViewHolder) convertView.getTag();
        }
        if (position == fileInfo.size() - 1) {
            convertView.setVisibility(View.INVISIBLE);
            return convertView;
        } else {
            if (fileInfo.size() > position && position > -1) {
                try {
                    headerViewHolder.tvTimeHeader.setText(DateUtils.getDateString(fileInfo.get(position).getLastModifiedTime()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            convertView.setVisibility(View.VISIBLE);
            return convertView;
        }
    }

    @Override
    public long getHeaderId(int position) {
        long id = fileInfo.get(position).getLastModifiedTime();
        return getId(id);
    }

    /**
     * Packs the local calendar day into a yyyymmdd number; Calendar months start at 0, hence the
     * +1, so day 5 of the third month gives year * 10000 + 305.
     */
    public long getId(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);
        return year * 10000 + month * 100 + day;
    }

    class HeaderViewHolder {
        public TextView tvTimeHeader;
    }
}
