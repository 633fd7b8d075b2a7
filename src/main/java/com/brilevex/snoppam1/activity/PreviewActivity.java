/*
 * Pages through a list of media items in a ViewPager, showing each one full screen, and lets the
 * current item be deleted or moved in or out of favorites. The inner adapter builds one page per
 * list entry. Names ending in .mp4 get a thumbnail, detail texts and a play button that swaps in a
 * VideoView, and all other names are decoded into a zoomable image. Tapping a page flips the
 * shared operate flag together with the ll_preview toolbar, while onClick updates the database
 * through mDBDao, shrinks the list and has the adapter rebuild its pages.
 */
package com.brilevex.snoppam1.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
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
import com.brilevex.snoppam1.model.BrilevexMedia;
import com.brilevex.snoppam1.utils.ImageUtils;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager viewpager;
    private SamplePagerAdapter pagerAdapter;
    /**
     * Backing list for the pager; each entry's url is a name relative to the directory from
     * FileUtil.getBrilevexFile(), and both the adapter and onClick index it by pager position.
     */
    private ArrayList<BrilevexMedia> ImgList;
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
     * Mirrors whether ll_preview is shown: setll_previewVisible flips both together, and the play
     * button clears it when it hides the toolbar.
     */
    private boolean operate = false;
    private LinearLayout ll_preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database is opened here, before any click can reach deleteDataByUrl or
        // updateFavoriteByUrl.
        mDBDao = new BrilevexMediaDBDao(this);
        mDBDao.openDataBase();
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

    /**
     * One page per ImgList entry; because getItemPosition returns POSITION_NONE, every
     * notifyDataSetChanged discards all live pages and rebuilds them from the current list.
     */
    class SamplePagerAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            return ImgList.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            View view = View.inflate(PreviewActivity.this, R.layout.item_viewpager_file, null);
            final PhotoView photoView = (PhotoView) view.findViewById(R.id.iv_preview);
            final LinearLayout ll_detial = (LinearLayout) view.findViewById(R.id.ll_detial);
            final ImageView playButton = (ImageView) view.findViewById(R.id.iv_play_start);
            final TextView tv_dpi = (TextView) view.findViewById(R.id.tv_dpi);
            final TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
            final TextView tv_date = (TextView) view.findViewById(R.id.tv_date);

            final VideoView vv_play = (VideoView) view.findViewById(R.id.vv_play);
            PhotoView iv_panorama = (PhotoView) view.findViewById(R.id.panoramic_image);


            // Each page gets its own MediaController bound to its own VideoView.
            MediaController mediaController = new MediaController(PreviewActivity.this);
            vv_play.setMediaController(mediaController);

            final String path = ImgList.get(position).url;
            // The suffix test is case-sensitive, so a name ending in .MP4 is handled by the image
            // branch below.
            if(path.endsWith(".mp4")){
                photoView.setVisibility(View.VISIBLE);
                // With zoom off on the video thumbnail, a tap reaches the click listener that
                // toggles the toolbar.
                photoView.setZoomable(false);
                playButton.setVisibility(View.VISIBLE);
                tv_dpi.setVisibility(View.VISIBLE);
                tv_time.setVisibility(View.VISIBLE);
                tv_date.setVisibility(View.VISIBLE);
                iv_panorama.setVisibility(View.GONE);
                // The thumbnail comes from the same full path that the play button later hands to
                // the VideoView.
                ImageUtils.setImage(FileUtil.getBrilevexFile().toString()+"/"+ path, photoView , PreviewActivity.this);
                tv_dpi.setText(getResources().getString(R.string.dpi)+" "+ImgList.get(position).dpi);
                tv_time.setText(getResources().getString(R.string.time_long)+" "+ImgList.get(position).timeLong);
                tv_date.setText(getResources().getString(R.string.date)+" "+ImgList.get(position).date);
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setll_previewVisible();
                    }
                });

            }else{
                photoView.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                tv_dpi.setVisibility(View.GONE);
                tv_time.setVisibility(View.GONE);
                tv_date.setVisibility(View.GONE);
                iv_panorama.setVisibility(View.VISIBLE);

                // Images may be zoomed up to eight times their fitted size.
                iv_panorama.setMaximumScale(8);

                try {
                    ImageDownloader.Scheme.FILE.wrap(FileUtil.getBrilevexFile().toString() + "/" + path);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 1 decodes the file at full resolution; if that runs out of
                    // memory, the OutOfMemoryError is caught along with any exception and the page
                    // is left without a bitmap.
                    options.inSampleSize = 1;
                    Bitmap originalBitmap = BitmapFactory.decodeFile(FileUtil.getBrilevexFile().toString() + "/" + path, options);
                    iv_panorama.setImageBitmap(originalBitmap);

                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                }
                // Image pages toggle the toolbar through PhotoView's view-tap callback rather than
                // a plain click listener.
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
                    // Playback hides the toolbar, the thumbnail and the detail block, and operate
                    // is cleared to match the hidden toolbar.
                    operate = false;
                    ll_preview.setVisibility(View.GONE);
                    Uri uri = Uri.parse(FileUtil.getBrilevexFile().toString()+"/"+ path);
                    photoView.setVisibility(View.GONE);
                    vv_play.setVisibility(View.VISIBLE);
                    vv_play.setVideoURI(uri);
                    vv_play.start();
                    ll_detial.setVisibility(View.GONE);
                }
            });

            // When playback ends, the thumbnail and details come back, but the toolbar stays
            // hidden and operate stays false until the next tap.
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
         * Toggles the toolbar: with operate false a tap sets it true and shows ll_preview, and the
         * next tap hides it again. The flag lives on the activity, so every page shares it.
         */
        private void setll_previewVisible() {
            if(operate){
                operate = false;
                ll_preview.setVisibility(View.GONE);

            }else {
                operate = true;
                ll_preview.setVisibility(View.VISIBLE);

            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are the inflated views themselves, so the object returned by instantiateItem
            // is removed directly.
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

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }



    @Override
    public void onAppBackgroundListener(boolean isBackground) {

    }

    @Override
    protected int setContentResID() {
        return R.layout.activity_preview;
    }

    @Override
    public void onClick(View v) {
        // The item is read before any removal, because after ImgList.remove the same position
        // names the following entry.
        BrilevexMedia file = ImgList.get(viewpager.getCurrentItem());
        switch (v.getId()){
            case R.id.preview_delete:
                // The database row and the file on disk are both removed, keyed by the same url.
                mDBDao.deleteDataByUrl(file.url);
                FileUtil.deleteFile(FileUtil.getBrilevexFile()+"/"+ file.url);
                ImgList.remove(viewpager.getCurrentItem());
                // Example: with three items and the second deleted, two remain and the pager
                // rebuilds its pages; deleting the only item leaves zero, so the activity finishes
                // instead of showing an empty pager.
                if(ImgList.size() != 0){
                    pagerAdapter.notifyDataSetChanged();
                }else{
                    finish();
                }
                break;
            case R.id.preview_favorite:
                mDBDao.updateFavoriteByUrl(file.url, 1);
                // Marking the item favorite (1) drops it from this list, as does clearing the mark
                // below (0), with the same empty-list rule.
                ImgList.remove(viewpager.getCurrentItem());
                if(ImgList.size() != 0){
                    pagerAdapter.notifyDataSetChanged();
                }else{
                    finish();
                }
                break;
            case R.id.preview_unfavorite:
                mDBDao.updateFavoriteByUrl(file.url, 0);
                ImgList.remove(viewpager.getCurrentItem());
                if(ImgList.size()!= 0){
                    pagerAdapter.notifyDataSetChanged();
                }else{
                    finish();
                }
                break;
            case R.id.preview_share:
                break;
        }
    }

}
