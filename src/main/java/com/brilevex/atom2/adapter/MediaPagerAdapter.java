/*
 * Feeds a `ViewPager` with one page per album item. Each page is built fresh in `getMediaView`
 * from a layout that holds both a video player and a zoomable image; visibility decides which one
 * shows. Videos get a `CustomIjkPlayView` with the file path and a duration parsed from the item.
 * Images are loaded by Glide into a `PhotoView`, with a loading animation shown until the load
 * ends. Player events and image clicks are forwarded to the one `OnPlayViewListener` set through
 * `setOnItemClick`, and `setPrimaryItem` records the page on screen for `getmCurrentView`.
 * `getItemPosition` returns `POSITION_NONE`, so each `setData` makes the pager rebuild every page.
 */
package com.brilevex.atom2.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.brilevex.atom2.R;
import com.brilevex.atom2.customview.CustomIjkPlayView;
import com.brilevex.common.utils.DateUtils;
import com.brilevex.atom2.utils.RotateTransformation;
import com.brilevex.common.model.atom2.Atom2AlbumItem;

import java.util.ArrayList;
import java.util.List;

public class MediaPagerAdapter extends PagerAdapter {

    /**
     * The adapter's own list, filled by copying, so callers keep their own lists.
     */
    private List<Atom2AlbumItem> mPicList = new ArrayList();
    private Activity activity;
    private Context context;
    private OnPlayViewListener onPlayViewListener;
    /**
     * The view object the pager last passed to `setPrimaryItem`; it is null until the pager first
     * sets a primary page.
     */
    private View mCurrentView;

    public MediaPagerAdapter(Context context, Activity activity, ArrayList<Atom2AlbumItem> mPicList) {
        this.context = context;
        this.activity = activity;
        if(this.mPicList == null) {
            this.mPicList.clear();
        }
        this.mPicList.clear();
        // A null argument leaves the pager empty, since `getCount` then returns 0.
        if(mPicList != null) {
            this.mPicList.addAll(mPicList);
        }
    }

    /**
     * Unlike the constructor, this needs a non-null list, because `ArrayList.addAll` throws on
     * null.
     */
    public void setData(ArrayList<Atom2AlbumItem> mPicList) {
       this.mPicList.clear();
        this.mPicList.addAll(mPicList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPicList.size();
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Since `getCount` equals the list size, `position` is always below it and the modulo
        // leaves it unchanged, e.g. 3 % 5 = 3.
        View view = getMediaView(mPicList.get(position%mPicList.size()));
        // The page view itself is the key object; `isViewFromObject` matches pages by identity and
        // `destroyItem` removes that same view.
        container.addView(view);
        return view;
    }

    public View getmCurrentView() {
        return mCurrentView;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Updated whenever the pager changes its primary page, so `getmCurrentView` follows
        // swipes.
        mCurrentView = (View) object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Inflates a new page on every call, with no view reuse; the item type decides which of the
     * player or the image is visible.
     */
    private synchronized View getMediaView(Atom2AlbumItem atom2AlbumItem) {
        View view = activity.getLayoutInflater().inflate(R.layout.atom2_controlplayvideolayout, null);
        PhotoView photoView = (PhotoView) view.findViewById(R.id.thumbnailImage);
        CustomIjkPlayView playerview = (CustomIjkPlayView) view.findViewById(R.id.playerview);
        View loadingView = view.findViewById(R.id.loadingView);
        LottieAnimationView lottieAnimationView = (LottieAnimationView)view.findViewById(R.id.lottieAnimationView);

        if(atom2AlbumItem.isVideo()) {
            photoView.setVisibility(View.GONE);
            playerview.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            // The duration stays 0 when the item's text is not an integer; `Integer.parseInt`
            // throws `NumberFormatException` for that and for null, and the catch swallows it.
            int duration = 0;
            try {
                duration = Integer.parseInt(atom2AlbumItem.getVideoDuration());
            }catch (Exception e){}
            playerview.setPlayUrl(atom2AlbumItem.getFilePath(), duration);
            // The callbacks read the `onPlayViewListener` field when an event fires, so a listener
            // set after the page was built still receives its events.
            playerview.setPlayLisener(new CustomIjkPlayView.PlayLisener() {
                @Override
                public void videoViewClick(boolean isPlaying, boolean isShow, boolean isFromUser) {
                    if(onPlayViewListener != null) {
                        onPlayViewListener.videoViewClick(isPlaying, isShow, isFromUser);
                    }
                }

                @Override
                public void onPrepared(CustomIjkPlayView customIjkPlayView) {
                    if(onPlayViewListener != null) {
                        onPlayViewListener.videoStartPlay();
                    }
                }

                @Override
                public void videoPausePlay(CustomIjkPlayView customIjkPlayView, boolean isUser) {
                    if(onPlayViewListener != null) {
                        onPlayViewListener.videoPausePlay(customIjkPlayView, isUser);
                    }
                }

                @Override
                public void videoResumePlay(CustomIjkPlayView customIjkPlayView) {
                    if(onPlayViewListener != null) {
                        onPlayViewListener.videoResumePlay();
                    }
                }

                @Override
                public void videoPlayError(CustomIjkPlayView customIjkPlayView) {

                }

                @Override
                public void videoPlayComplete(CustomIjkPlayView customIjkPlayView) {
                    if(onPlayViewListener != null) {
                        onPlayViewListener.videoPlayComplete();
                    }
                }

                @Override
                public void clickThumail() {
                    if(onPlayViewListener != null) {
                        onPlayViewListener.videoThumbnailClick();
                    }
                }
            });
        }else {
            // The loading view stays visible until one of the Glide callbacks below hides it.
            loadingView.setVisibility(View.VISIBLE);
            photoView.setVisibility(View.VISIBLE);
            playerview.setVisibility(View.GONE);
            // An image click is forwarded only when a listener is set; otherwise it is dropped.
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onPlayViewListener != null) {
                        onPlayViewListener.pictureThumbnailClick();
                    }
                }
            });
            final RequestOptions options = new RequestOptions();
            options.fitCenter();
            options.dontAnimate();
            String url = atom2AlbumItem.getFilePath();
            int orientation = 0;
            // The EXIF orientation is read only for paths ending in "dng", compared in lower case;
            // for every other path `orientation` stays 0 and no rotation is added.
            if(url.toLowerCase().endsWith("dng")) {
                orientation = DateUtils.getExifOrientation(url);
            }
            if(orientation != 0) {
                // Adds the rotation to the same options that already have `fitCenter` and
                // `dontAnimate`, so all three apply to this load.
                options.transform(new RotateTransformation(orientation));
            }
            // Started before the request is issued so the animation runs for the whole load.
            lottieAnimationView.playAnimation();
            // Both callbacks return false, so Glide still delivers the image or error to
            // photoView. The loading view and animation stop in onResourceReady and onLoadFailed.
            Glide.with(context).load(url).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    loadingView.setVisibility(View.GONE);
                    lottieAnimationView.cancelAnimation();
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    loadingView.setVisibility(View.GONE);
                    lottieAnimationView.cancelAnimation();
                    return false;
                }
            }).apply(options).into(photoView);
        }
        return view;
    }


    /**
     * Only one listener is held; a new call replaces the previous one for every page, including
     * pages already built.
     */
    public void setOnItemClick(OnPlayViewListener onPlayViewListener) {
        this.onPlayViewListener = onPlayViewListener;
    }



    @Override
    public int getItemPosition(@NonNull Object object) {
        // Makes `notifyDataSetChanged` treat every existing page as gone, so the pager destroys
        // and re-instantiates them from the new list.
        return POSITION_NONE;
    }

    /**
     * Callbacks for page events; the video ones come from the player listener in `getMediaView`,
     * and `pictureThumbnailClick` comes from the image click.
     */
    public interface OnPlayViewListener {
        void pictureThumbnailClick();
        void videoThumbnailClick();
        void videoStartPlay();
        void videoViewClick(boolean isPlaying, boolean isShow, boolean isFromUser);
        void videoPausePlay(CustomIjkPlayView customIjkPlayView, boolean isUser);
        void videoResumePlay();
        void videoPlayComplete();
    }
}
