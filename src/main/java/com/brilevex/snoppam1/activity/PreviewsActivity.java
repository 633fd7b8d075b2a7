/*
 * Full-screen pager over a list of media items handed in through the launching Intent, opened at a
 * given position, with delete and favorite actions on the current item. initViews reads the "data"
 * list and "index", attaches the adapter with a zoom-out page transformer, and registers this
 * activity for clicks and page changes. The inner adapter builds one page per entry. Names ending
 * in .mp4 get a thumbnail, details and a play button that switches to a VideoView, and other names
 * are decoded at a screen-sized sample rate. Clicks update the database, shrink the shared list
 * and rebuild the pages, and the Back key returns the list and last selected index to the caller
 * with result code 3.
 */
package com.brilevex.snoppam1.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.brilevex.common.base.BaseActivity;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.dao.BrilevexMediaDBDao;
import com.brilevex.snoppam1.model.ImageBDInfo;
import com.brilevex.snoppam1.model.BrilevexMedia;
import com.brilevex.snoppam1.utils.ImageUtils;
import com.brilevex.common.utils.Logger;
import com.brilevex.snoppam1.view.ZoomOutPageTransformer;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewsActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	
    private static final String TAG = "PreviewsActivity";
	private ViewPager viewpager;
    private SamplePagerAdapter pagerAdapter;
    /**
     * Received from the caller and shared with the adapter and onClick; entries are removed in
     * place, and the Back key sends this same list back.
     */
    private ArrayList<BrilevexMedia> ImgList;
    protected ImageBDInfo bdInfo;
    protected BrilevexMedia imageInfo;
    /**
     * Position last reported by onPageSelected, starting at the Intent's "index"; Back returns it
     * as "resultindex".
     */
    private int index = 0;
    private int type;
    private boolean favorite = false;
    private float moveheight;
    private ImageView preview_delete;
    private ImageView preview_favorite;
    private ImageView preview_unfavorite;
    private ImageView preview_share;
    private BrilevexMediaDBDao mDBDao;
    /**
     * True while ll_preview is shown by a tap; cleared when the play button hides it.
     */
    private boolean operate = false;
    private LinearLayout ll_preview;
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        mDBDao = new BrilevexMediaDBDao(this);
	        mDBDao.openDataBase();
	        // initViews runs after openDataBase, so no click handler it registers can reach mDBDao
	        // before the database is open.
	        initViews();
	    }


    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEvent() {

    }

    @Override
    public void onAppBackgroundListener(boolean isBackground) {

    }

    @Override
    protected int setContentResID() {
        return R.layout.activity_preview;
    }

    private void initViews() {
        viewpager = (ViewPager) findViewById(R.id.bi_viewpager);
        ll_preview = (LinearLayout) findViewById(R.id.ll_preview);
        preview_delete = (ImageView) findViewById(R.id.preview_delete);
        preview_favorite = (ImageView) findViewById(R.id.preview_favorite);
        preview_unfavorite = (ImageView) findViewById(R.id.preview_unfavorite);
        preview_share = (ImageView) findViewById(R.id.preview_share);
        // The Intent must carry a non-empty "data" list and an "index" inside it, because
        // ImgList.get(index) below throws otherwise; index defaults to 0.
        index = getIntent().getIntExtra("index", 0);
        type = getIntent().getIntExtra("type", 0);
        ImgList = (ArrayList<BrilevexMedia>) getIntent().getSerializableExtra("data");
        imageInfo = ImgList.get(index);
        bdInfo = (ImageBDInfo) getIntent().getSerializableExtra("bdinfo");
        pagerAdapter = new SamplePagerAdapter();
        viewpager.setAdapter(pagerAdapter);
        // ZoomOutPageTransformer is applied to each page as it scrolls, and true reverses the
        // pages' drawing order.
        viewpager.setPageTransformer(true, new ZoomOutPageTransformer());
        // The start page is set after the adapter is attached, so the pager opens at the chosen
        // item.
        viewpager.setCurrentItem(index);
        preview_delete.setOnClickListener(this);
        preview_favorite.setOnClickListener(this);
        preview_unfavorite.setOnClickListener(this);
        preview_share.setOnClickListener(this);
        // Registered last, so the setCurrentItem call above does not go through onPageSelected;
        // index already holds the start position.
        viewpager.setOnPageChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        // Read before any removal, because after ImgList.remove the same pager position names the
        // following entry.
        BrilevexMedia file = ImgList.get(viewpager.getCurrentItem());
        switch (v.getId()) {
            case R.id.preview_delete:
                // Example: with three items, deleting one leaves two and the pages are rebuilt;
                // deleting the last one finishes the activity without the result that the Back key
                // would set.
                if (mDBDao != null && ImgList != null) {
                    mDBDao.deleteDataByUrl(file.url);
                    FileUtil.deleteFile(FileUtil.getBrilevexFile() + "/" + file.url);
                    ImgList.remove(viewpager.getCurrentItem());
                    if (ImgList.size() != 0) {
                        pagerAdapter.notifyDataSetChanged();
                    } else {
                        finish();
                    }
                }
                break;
            case R.id.preview_favorite:
                // Favorite (1) and unfavorite (0) both drop the item from this list after updating
                // its row, with the same empty-list rule as delete.
                mDBDao.updateFavoriteByUrl(file.url, 1);
                ImgList.remove(viewpager.getCurrentItem());
                if (ImgList.size() != 0) {
                    pagerAdapter.notifyDataSetChanged();
                } else {
                    finish();
                }
                break;
            case R.id.preview_unfavorite:
                mDBDao.updateFavoriteByUrl(file.url, 0);
                ImgList.remove(viewpager.getCurrentItem());
                if (ImgList.size() != 0) {
                    pagerAdapter.notifyDataSetChanged();
                } else {
                    finish();
                }
                break;
            case R.id.preview_share:
                break;
        }
    }

    /**
     * One page per ImgList entry; because getItemPosition returns POSITION_NONE, each
     * notifyDataSetChanged destroys and re-creates every live page from the current list.
     */
    class SamplePagerAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            return ImgList.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            View view = View.inflate(PreviewsActivity.this, R.layout.item_viewpager_file, null);
            final PhotoView photoView = (PhotoView) view.findViewById(R.id.iv_preview);
            final LinearLayout ll_detial = (LinearLayout) view.findViewById(R.id.ll_detial);
            final ImageView playButton = (ImageView) view.findViewById(R.id.iv_play_start);
            final TextView tv_dpi = (TextView) view.findViewById(R.id.tv_dpi);
            final TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
            final TextView tv_date = (TextView) view.findViewById(R.id.tv_date);

            final VideoView vv_play = (VideoView) view.findViewById(R.id.vv_play);
            PhotoView iv_panorama = (PhotoView) view.findViewById(R.id.panoramic_image);


            MediaController mediaController = new MediaController(PreviewsActivity.this);
            vv_play.setMediaController(mediaController);
            final String path = ImgList.get(position).url;
            Logger.d(TAG,path);
            // Case-sensitive, so only a lower-case .mp4 suffix selects the video layout.
            if (path.endsWith(".mp4")) {
                photoView.setVisibility(View.VISIBLE);
                // With no zoom on the thumbnail, taps reach the toolbar toggle.
                photoView.setZoomable(false);
                playButton.setVisibility(View.VISIBLE);
                tv_dpi.setVisibility(View.VISIBLE);
                tv_time.setVisibility(View.VISIBLE);
                tv_date.setVisibility(View.VISIBLE);
                iv_panorama.setVisibility(View.GONE);
                ImageUtils.setImage(FileUtil.getBrilevexFile().toString() + "/" + path, photoView, PreviewsActivity.this);
                tv_dpi.setText(getResources().getString(R.string.dpi) + " " + ImgList.get(position).dpi);
                tv_time.setText(getResources().getString(R.string.time_long) + " " + ImgList.get(position).timeLong);
                tv_date.setText(getResources().getString(R.string.date) + " " + ImgList.get(position).date);
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setll_previewVisible();
                    }
                });

            } else {
                photoView.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                tv_dpi.setVisibility(View.GONE);
                tv_time.setVisibility(View.GONE);
                tv_date.setVisibility(View.GONE);
                iv_panorama.setVisibility(View.VISIBLE);

                // Images may be zoomed up to eight times.
                iv_panorama.setMaximumScale(8);

                try {
                    ImageDownloader.Scheme.FILE.wrap(FileUtil.getBrilevexFile().toString() + "/" + path);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The sample size is chosen so the decoded bitmap fits the longer side of the
                    // screen.
                    options.inSampleSize = calculateSampleSize(FileUtil.getBrilevexFile().toString() + "/" + path);
                    Bitmap originalBitmap = BitmapFactory.decodeFile(FileUtil.getBrilevexFile().toString() + "/" + path, options);
                    iv_panorama.setImageBitmap(originalBitmap);

                } catch (Exception e) {
                    // Only Exception is caught here, so an Error such as OutOfMemoryError is not;
                    // a caught exception leaves the page without a bitmap.
                    e.printStackTrace();
                }
                iv_panorama.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                    @Override
                    public void onViewTap(View view, float x, float y) {
                        setll_previewVisible();
                    }
                });
            }

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toolbar, the thumbnail and the details are hidden while the video plays;
                    // operate is cleared to match the hidden toolbar.
                    operate = false;
                    ll_preview.setVisibility(View.GONE);
                    Uri uri = Uri.parse(FileUtil.getBrilevexFile().toString() + "/" + path);
                    photoView.setVisibility(View.GONE);
                    vv_play.setVisibility(View.VISIBLE);
                    vv_play.setVideoURI(uri);
                    vv_play.start();
                    ll_detial.setVisibility(View.GONE);
                }
            });

            // When the video ends, the thumbnail and details return, while the toolbar and operate
            // stay as the play button left them.
            vv_play.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    vv_play.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                    ll_detial.setVisibility(View.VISIBLE);
                }
            });
            container.addView(view);
            // Now just add PhotoView to ViewPager and return it
            return view;
        }

        /**
         * Flips operate and the toolbar together; the flag belongs to the activity, so a tap on
         * any page sees the state left by the previous tap.
         */
        private void setll_previewVisible() {
            if (operate) {
                operate = false;
                ll_preview.setVisibility(View.GONE);

            } else {
                operate = true;
                ll_preview.setVisibility(View.VISIBLE);

            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Returns the power-of-two sample size that brings both sides at or under the screen's longer
     * side. Example: a 4000x3000 image on a 1080x2340 screen gives reqSize 2340; 4000/1 is too
     * wide, but 4000/2 = 2000 and 3000/2 = 1500 fit, so 2 is returned and the bitmap decodes at
     * 2000x1500.
     */
    private int calculateSampleSize(String filePath) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the dimensions are read into bounds, and no pixel memory is allocated.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bounds);
        int reqSize = Math.max(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        int sampleSize = 1;
        // If the bounds come back zero or negative, as when the file cannot be decoded, the loop
        // does not run and 1 is returned.
        while (bounds.outWidth / sampleSize > reqSize || bounds.outHeight / sampleSize > reqSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int index) {
        // Remembers the page for the Back-key result, then rebuilds the pages; with POSITION_NONE
        // this re-creates every live page on each page change.
        PreviewsActivity.this.index = index;
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent data = new Intent();
            // The possibly shortened list and the last selected index go back to the caller under
            // "resultImgList" and "resultindex".
            data.putExtra("resultImgList", ImgList);
            data.putExtra("resultindex", index);
            setResult(3, data);
            finish();
            // Returning true consumes the key, so the default Back handling does not run after
            // finish.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
