/*
 * Shows a swipeable full-screen viewer over a list of ImageTime media items passed in the starting
 * intent, and lets the user delete the shown item or compress an .mp4 video. initData must run
 * before initView, because the pager adapter copies mediaPathList when it is built; the adapter
 * then makes a PhotoView page per item, loaded by Glide. Page selection, deletion and updateUI
 * share currentPosition, currentPath and currentImageTime, which say which item the labels, delete
 * and compress act on. A main-thread Handler hides the title, info panel and compress button three
 * seconds after they were last shown. reloadAblumActivity records that files changed, so every
 * exit path returns RESULT_OK.
 */
package com.brilevex.snoppaeditor.activity;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.brilevex.common.model.atom.m2model.ImageTime;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.dialog.DelectMediaFileDialog;
import com.brilevex.snoppaeditor.dialog.SqueezeMediaFileDialog;
import com.brilevex.snoppaeditor.dialog.SqueezeProgressDialog;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.myutils.CameraUtils;
import com.brilevex.atom2.utils.RotateTransformation;
import com.brilevex.snoppaeditor.myutils.UtilFunction;
import com.brilevex.snoppaeditor.myutils.utilstool;
import com.brilevex.snoppaeditor.myview.photoview.PhotoView;
import com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils;
import com.brilevex.snoppaeditor.squeeze.OnSqueezeListener;
import com.brilevex.snoppaeditor.squeeze.SqueezeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class M2MediaActivity extends BasicAcitivityNoSensor implements View.OnClickListener {
    private final static String TAG = "M2MediaActivity" ;

    private View activitytitle;
    private View back_media_view;

    /**
     * Item whose details are on screen; updateUI replaces it, and clickSqueeze hands it to
     * SqueezeUtils.init.
     */
    private ImageTime currentImageTime ;
    /**
     * Replaced in initData by the intent's "medialist" extra, which may be null; the adapter keeps
     * its own copy, so after any change here setData must be called again for the pager to see it.
     */
    private ArrayList<ImageTime> mediaPathList = new ArrayList<>();
    private MyPagerAdapter myPagerAdapter;
    private TextView tv_media_squeeze ;
    /**
     * Set true once a delete is confirmed or compression finishes; back press, the back view and
     * the squeeze callbacks all read it to decide whether to call setResult(RESULT_OK).
     */
    private boolean reloadAblumActivity ;
    /**
     * Index into mediaPathList of the selected page; onPageSelected sets it, deletion clamps it,
     * and it feeds the "n/total" label, list removal and the player intent.
     */
    private int currentPosition ; //当前的媒体文件
    /**
     * Stays -1 only when the intent carried no extras; otherwise read from "position", where a
     * missing key reads as 0.
     */
    private int clickPosition = -1; //点击的媒体文件
    private String currentPath ; //当前的媒体文件
    private View whole_view ;
    private ViewPager view_pager ;
    private Vibrator vibrator;
    /**
     * Vibrator pattern alternating off and on times in milliseconds: wait 1 ms, vibrate 20 ms;
     * repeat index -1 plays it once.
     */
    private long[] pattern = {1L, 20L};
    /**
     * True when the "from" extra is 0 or missing, since getIntExtra defaults to 0.
     */
    private boolean isFromAlbum;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mediaacitivity);
        initData();
        initView();
        // With no list or an index past the end the pager stays empty and no overlay timer is
        // scheduled.
        if(mediaPathList == null || clickPosition >= mediaPathList.size()){
            return ;
        }
        ImageTime imageTime = mediaPathList.get(clickPosition);
        currentImageTime = imageTime ;
        currentPath = currentImageTime.getFilePath();
        // Coming from the album on a video starts the player at once; this activity still finishes
        // setting up underneath it.
        if (isFromAlbum && imageTime.isVideo()){//如果是从相册进来的
            openPlayVideoActivity();
        }
        // Compression is offered only for paths ending in ".mp4", the same test the show-overlay
        // message uses.
        if(currentPath.endsWith(".mp4")){
            tv_media_squeeze.setVisibility(View.VISIBLE);
        }else {
            tv_media_squeeze.setVisibility(View.GONE);
        }
        // Labels are filled directly for the opening item instead of waiting for a page-change
        // callback.
        updateUI(imageTime);
        // smoothScroll false jumps straight to the tapped page without sliding through the earlier
        // ones.
        view_pager.setCurrentItem(clickPosition, false);
        // First auto-hide: title, info panel and compress button disappear 3000 ms after opening
        // unless a tap reschedules it.
        mHandler.sendEmptyMessageDelayed(msg_set_view_gone, 3 * 1000);
    }
    @Override
    public void onBackPressed() {
        // Same result rule as the back view: RESULT_OK only after a delete or finished
        // compression.
        if (reloadAblumActivity){
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (myPagerAdapter != null) {
            myPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        // Only messages 3 and 4 are dropped here; a pending hide message (1) stays queued.
        super.onPause();
        mHandler.removeMessages(msg_set_myplaytitleview_gone);
        mHandler.removeMessages(msg_set_video_seekbar);
    }

    @Override
    protected void onDestroy() {
        // Dropping every queued message keeps the handler from touching views after the activity
        // is gone.
        super.onDestroy();
        vibrator.cancel();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Reads the list, origin and start index; squeezeUtils is created here only when an intent
     * exists.
     */
    private void initData() {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        Intent intent = getIntent();
        if (intent == null){
            return ;
        }
        // onSqueezeListener is an instance field initializer, so it is already set when onCreate
        // reaches this call.
        squeezeUtils = new SqueezeUtils(onSqueezeListener);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // "medialist" is read as a serializable ArrayList; a missing extra leaves the list
            // null and skips the origin and position reads.
            mediaPathList = (ArrayList<ImageTime>) intent.getSerializableExtra("medialist");
            if (mediaPathList == null){
                return ;
            }
            int from = intent.getIntExtra("from", 0);
            if (from == 0){
                isFromAlbum = true ; //from 0是从相册进来的
            }else {
                isFromAlbum = false ;
            }
            clickPosition = bundle.getInt("position");
            currentPosition = clickPosition;
        }
    }

    /**
     * Hands the player the selected index and the whole list under the same keys this activity
     * reads, so it can page through the same items; no result is requested.
     */
    private void openPlayVideoActivity() {
        Intent intent = new Intent(M2MediaActivity.this, PlayVideoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("position", currentPosition);
        bundle.putSerializable("medialist", mediaPathList);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Looks up every view, attaches this activity as click handler for the four tappable views,
     * and binds the adapter to the list filled by initData.
     */
    private void initView() {
        whole_view = findViewById(R.id.whole_view);
        view_pager = findViewById(R.id.view_pager);
        activitytitle = findViewById(R.id.activitytitle);
        back_media_view = findViewById(R.id.back_media_view);
        media_list_location = findViewById(R.id.media_list_location);
        media_name = findViewById(R.id.media_name);
        media_resolution = findViewById(R.id.media_resolution);
        media_size = findViewById(R.id.media_size);
        media_duration = findViewById(R.id.media_duration);
        media_date = findViewById(R.id.media_date);
        tv_media_squeeze = findViewById(R.id.tv_media_squeeze);
        mediainfoview = findViewById(R.id.mediainfoview);
        delect = findViewById(R.id.delect);
        mediainfoview.setOnClickListener(this);
        delect.setOnClickListener(this);
        back_media_view.setOnClickListener(this);
        tv_media_squeeze.setOnClickListener(this);
        myPagerAdapter = new MyPagerAdapter();
        myPagerAdapter.setData(mediaPathList);
        view_pager.setAdapter(myPagerAdapter);
        // Keeps currentPosition and the labels in step with swipes.
        view_pager.addOnPageChangeListener(new ViewPageChangeListener());
    }


    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.mediainfoview){
            mHandler.sendEmptyMessage(msg_set_view_visible);
        }else if (view.getId() == R.id.delect){
            // No item has been shown yet, so there is nothing to delete.
            if (currentPath == null){
                return ;
            }
            if (vibrator != null) {
                vibrator.vibrate(pattern,-1);
            }
            showDelectDialog();
        }else if (view.getId() == R.id.back_media_view){
            if (reloadAblumActivity){
                setResult(RESULT_OK);
                finish();
            }else{
                finish();
            }
        }else if (view.getId() == R.id.tv_media_squeeze){//M2点击了压缩
            showSqueezeDialog();
        }
    }

    /**
     * Kept so a second tap while the dialog is open returns early instead of stacking another one.
     */
    private DelectMediaFileDialog delectMediaFileDialog;
    /**
     * Path substring marking a light-field capture; deleting one of those sweeps a family of
     * numbered sibling files, not just the shown one.
     */
    private String lightFieldHead = "brilevex-lightField-picture-";

    /**
     * "No" only dismisses; "Yes" deletes the current item's file or files, removes it from the
     * list and moves the view to a neighbour, closing the activity when nothing is left.
     */
    private void showDelectDialog() {
        if (delectMediaFileDialog != null && delectMediaFileDialog.isShowing()) {
            return;
        }
        delectMediaFileDialog = null;
        delectMediaFileDialog = new DelectMediaFileDialog(this, R.style.NoDialogTitlAndTransparent);
        utilstool.dialogSetHideBottomUIMenu(delectMediaFileDialog);
        delectMediaFileDialog.show();
        delectMediaFileDialog.setCanceledOnTouchOutside(true);
        delectMediaFileDialog.setCancelable(true);
        View view = delectMediaFileDialog.getDialogView();
        TextView noexit = view.findViewById(R.id.noexit);
        TextView yesexit = view.findViewById(R.id.yesexit);
        noexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delectMediaFileDialog.dismiss();
            }
        });
        yesexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built before the light-field loop overwrites currentPath; whether this shown
                // file exists decides whether anything is deleted or removed from the list.
                File file = new File(currentPath);
                if (mediaPathList == null) {
                    return;
                }
                // Set before the existence check, so confirming still makes the caller reload even
                // if the file was already gone.
                reloadAblumActivity = true ;
                if (file.exists()) {
                    if (currentPath.contains(lightFieldHead)) {
                        // For a light-field capture, everything up to and including the last '-'
                        // is kept as a prefix and the trailing part is dropped. For example,
                        // "/d/brilevex-lightField-picture-ab-123.jpg" gives the prefix
                        // "/d/brilevex-lightField-picture-ab-". Each i from 0 to 29 then tries
                        // "prefix+i_0.jpg" and "prefix+i_i.jpg". When i is 0 both names are the
                        // same file.
                        String prefix = currentPath.substring(0, currentPath.lastIndexOf("-")+1); //不要毫秒
                        for (int i = 0; i < 30; i++) {
                            currentPath = prefix + i + "_0.jpg";
                            File file1 = new File(currentPath);
                            if (file1.exists()) {
                                // Files under Internal_SD_Card_Root are removed with File.delete;
                                // any other location goes through SaveMediaUtils.deleteFile.
                                if(file1.getAbsolutePath().startsWith(SaveMediaUtils.Internal_SD_Card_Root)){
                                    file1.delete();
                                }else {
                                    SaveMediaUtils.deleteFile(file1);
                                }
                            }
                            currentPath = prefix + i + "_" + i + ".jpg";
                            File file2 = new File(currentPath);
                            if (file2.exists()) {
                                if(file2.getAbsolutePath().startsWith(SaveMediaUtils.Internal_SD_Card_Root)){
                                    file2.delete();
                                }else {
                                    SaveMediaUtils.deleteFile(file2);
                                }
                            }
                        }
                    } else {
                        if(file.getAbsolutePath().startsWith(SaveMediaUtils.Internal_SD_Card_Root)){
                            file.delete();
                        }else {
                            SaveMediaUtils.deleteFile(file);
                        }
                    }
                    // Only the one entry at currentPosition leaves the list, even when the
                    // light-field sweep deleted several files; setData then copies the shortened
                    // list into the adapter.
                    mediaPathList.remove(currentPosition);
                    myPagerAdapter.setData(mediaPathList);
                    // With the list empty, the dialog is closed, the result set and the remembered
                    // last media path cleared to "" before returning.
                    if (mediaPathList.size() < 1) {//如果全部删除光了，把主界面也关闭
                        if (delectMediaFileDialog != null && delectMediaFileDialog.isShowing()) {
                            delectMediaFileDialog.dismiss();
                        }

                        if (reloadAblumActivity){//删除了文件
                            setResult(RESULT_OK);
                        }
                        finish();
                        utilstool.saveLast_Media_Path(M2MediaActivity.this, "");
                        return;
                    } else {
                        // Deleting the last item keeps the index in range: removing index 4 of
                        // five leaves four items, so currentPosition becomes 3 and the modulo
                        // gives 3 % 4 = 3.
                        if(currentPosition > mediaPathList.size()-1){
                            currentPosition = mediaPathList.size()-1 ;
                        }
                        ImageTime imageTime = mediaPathList.get(currentPosition % mediaPathList.size());
                        // updateUI also resets currentPath, which the light-field loop left at the
                        // last name it tried.
                        updateUI(imageTime);
                        if (imageTime != null) {
                            // Remembers the newly shown item's path as the last media path.
                            utilstool.saveLast_Media_Path(M2MediaActivity.this, imageTime.getFilePath());
                        }
                    }
                }
                delectMediaFileDialog.dismiss();
            }
        });
    }

    /**
     * Copies the item into currentImageTime and currentPath, then fills the position, name, size,
     * resolution, duration and date labels; null input changes nothing.
     */
    private void updateUI(ImageTime imageTime) {
        if (imageTime == null) {
            return;
        }
        currentImageTime = imageTime;
        currentPath = imageTime.getFilePath();
        if (mediaPathList != null) {
            // One-based label: currentPosition 2 in a list of ten shows "3/10".
            media_list_location.setText((currentPosition + 1) + "/" + mediaPathList.size());
        }
        media_name.setText(imageTime.getFileName());
        media_size.setText(imageTime.getFileSize());
        String height = "unknown", width = "unknown";
        if (imageTime.isVideo()) {
            // Video size comes from the file's metadata; if setDataSource or extraction throws,
            // both values stay "unknown", and the retriever is released either way.
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            try {
                media.setDataSource(currentPath);
                height = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                width = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    media.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String videotime = imageTime.getVideotime();
            // An empty or missing stored duration shows "00:00"; otherwise the text is parsed as
            // an int and formatted by UtilFunction.formatetime.
            if (videotime == null || videotime.isEmpty()) {
                media_duration.setText("00:00");
            } else {
                media_duration.setText(UtilFunction.formatetime(Integer.parseInt(videotime)));
            }
            media_duration.setVisibility(View.VISIBLE);
        } else {
            // inJustDecodeBounds reads only the image header, so no pixel memory is allocated;
            // outWidth and outHeight become -1 when decoding fails.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(currentPath, options);
            height = options.outHeight + "";
            width = options.outWidth + "";
            media_duration.setVisibility(View.GONE);
        }
        // Shown as width then height, for example "1920*1080".
        media_resolution.setText(width + "*" + height);
        media_date.setText(imageTime.getFormatterTime());
    }

    /**
     * Only page selection matters here; scroll and state callbacks are empty.
     */
    private final class ViewPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float positionOffset, int i2) {
        }
        @Override
        public void onPageScrollStateChanged(int i) {
        }
        @Override
        public void onPageSelected(int i) {
            // Updated before the bounds check, so the index follows the pager even when the list
            // lookup is skipped.
            currentPosition = i ;
            if (mediaPathList == null || i >= mediaPathList.size()){
                return ;
            }
            ImageTime imageTime = mediaPathList.get(i);
            updateUI(imageTime);
        }
    }

    /**
     * Pages are built from mPicList, a copy filled by setData, not from mediaPathList itself.
     */
    private class MyPagerAdapter extends PagerAdapter {
        private List<ImageTime> mPicList;

        public MyPagerAdapter() {
            mPicList = new ArrayList<ImageTime>();
        }

        /**
         * Clears and refills the copy, then notifies; with POSITION_NONE every existing page is
         * destroyed and rebuilt.
         */
        public void setData(ArrayList<ImageTime> list) {
            mPicList.clear();
            mPicList.addAll(list);
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return mPicList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // A negative position closes the activity.
            if (position < 0){
                finish();
            }
            // Position is taken modulo the copy's size; with getCount equal to that size, any
            // in-range position maps to itself.
            ImageTime imageTime = mPicList.get(position % mPicList.size());
            View convertView = getMediaView(imageTime);
            container.addView(convertView);
            return convertView;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view detaches it, which fires the detach listener in getMediaView that
            // stops its loading animation.
            container.removeView((View) object);
        }
        @Override
        public int getItemPosition(Object object) {
            // Telling the pager every page is gone makes any notifyDataSetChanged, after a delete
            // or a configuration change, rebuild all pages.
            return POSITION_NONE;
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

    }

    /**
     * Inflates one page, wires the play button and the tap-to-toggle overlay, starts a looping
     * placeholder animation and asks Glide to load the file, rotated when the item records a
     * non-zero angle.
     */
    private synchronized View getMediaView(ImageTime imageTime) {
        View convertView = getLayoutInflater().inflate(R.layout.media_photoview, null);
        PhotoView mediaphotoview = convertView.findViewById(R.id.mediaphotoview);
        ImageView video_start = convertView.findViewById(R.id.video_start);
        video_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the player at currentPosition, which is the selected page rather than the
                // page this button was built for.
                openPlayVideoActivity();
            }
        });
        mediaphotoview.setOnImageTouchListener(new PhotoView.OnImageTouchListener() {
            @Override
            public void ImageTouchDown() {
                // A tap on the image shows the overlay if it is hidden and hides it otherwise,
                // both through handler messages.
                if (activitytitle.getVisibility() == View.GONE) {
                    mHandler.sendEmptyMessage(msg_set_view_visible);
                } else {
                    mHandler.sendEmptyMessage(msg_set_view_gone);
                }
            }
        });
        if (imageTime.isVideo()) {
            video_start.setVisibility(View.VISIBLE);
        } else {
            video_start.setVisibility(View.GONE);
        }
        mediaphotoview.enable();
        // Animates the ImageView's drawable level through 0..10000 every 2000 ms forever, which
        // moves the level-driven rotate_pro placeholder until the load ends.
        final ObjectAnimator anim = ObjectAnimator.ofInt(mediaphotoview, "ImageLevel", 0, 10000);
        anim.setDuration(2000);
        anim.setRepeatCount(-1);
        anim.start();
        // Detaching the page also stops the animation, covering pages destroyed before Glide
        // answers.
        convertView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                anim.cancel();
            }
        });

        // Placeholder rotate_pro while loading, plain black on error, scaled with fitCenter and no
        // cross-fade.
        RequestOptions mRequestOptions = new RequestOptions();
        mRequestOptions.placeholder(R.drawable.rotate_pro);
        mRequestOptions.error(R.color.black);
        mRequestOptions.fitCenter();
        mRequestOptions.dontAnimate();
        // Items with a zero angle load as is; others add RotateTransformation with the stored
        // angle.
        if (imageTime.getPicturedegress() == 0) {
            Glide.with(M2MediaActivity.this)
                    .load(imageTime.getFilePath())
                    .apply(mRequestOptions)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            anim.cancel();
                            // Returning false lets Glide still put the error drawable or the image
                            // into the view; the listener only stops the animation.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            anim.cancel();
                            return false;
                        }
                    })
                    .into(mediaphotoview);
        } else {
            mRequestOptions.transform(new RotateTransformation(imageTime.getPicturedegress()));
            Glide.with(M2MediaActivity.this)
                    .load(imageTime.getFilePath())
                    .apply(mRequestOptions)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            anim.cancel();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            anim.cancel();
                            return false;
                        }
                    })
                    .into(mediaphotoview);
        }
        // Reapplied for each new page.
        hideBottomUIMenu();

        return convertView;
    }

    private TextView delect;
    private View mediainfoview;
    private TextView media_list_location;
    private TextView media_name;
    private TextView media_resolution;
    private TextView media_size;
    private TextView media_duration;
    private TextView media_date;
    /**
     * Codes for mHandler: 1 hides the overlay, 2 shows it and restarts the 3000 ms hide timer, 3
     * and 4 have no effect when handled.
     */
    private static final int msg_set_view_gone = 1 ;
    private static final int msg_set_view_visible = 2 ;
    private static final int msg_set_myplaytitleview_gone = 3;
    private static final int msg_set_video_seekbar = 4 ;


    /**
     * Created with no Looper argument while the activity is constructed, so it is bound to the
     * main thread and all its view changes run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msg_set_view_gone:
                    activitytitle.setVisibility(View.GONE);
                    mediainfoview.setVisibility(View.GONE);
                    tv_media_squeeze.setVisibility(View.GONE);
                    break;
                case msg_set_view_visible:
                    // Removing the old hide before queuing a new one leaves one pending hide, so
                    // each tap gives a full three seconds from that tap.
                    mHandler.removeMessages(msg_set_view_gone);
                    mHandler.sendEmptyMessageDelayed(msg_set_view_gone, 3 * 1000);
                    activitytitle.setVisibility(View.VISIBLE);
                    mediainfoview.setVisibility(View.VISIBLE);
                    // Shows the compress button again only for ".mp4" paths.
                    if (currentPath.endsWith(".mp4")){
                        tv_media_squeeze.setVisibility(View.VISIBLE);
                    }

                    media_name.setFocusable(true);
                    media_name.setFocusableInTouchMode(true);
                    media_name.requestFocus();
                    break;
                case msg_set_myplaytitleview_gone:

                    break;
                case msg_set_video_seekbar:

                    break;
                default:
                    break;
            }
        }
    };

    //==============================================================================================
    //=========================压缩所需的部分======================================================
    //==============================================================================================

    private TextView tv_squeeze_progress;
    /**
     * Assigned when the progress dialog is built; progress callbacks write into it only while it
     * is visible.
     */
    private SqueezeProgressDialog squeezeProgressDialog;
    private SqueezeMediaFileDialog squeezeMediaFileDialog;
    private SqueezeUtils squeezeUtils ; //压缩的工具类
    //压缩监听
    private OnSqueezeListener onSqueezeListener = new OnSqueezeListener() {
        private String progressValue;
        @Override
        public void onSqueezeStart(String current_path, int remain_count) {
            Log.i(TAG, "onCodeStart: current_path = " + current_path + " , remain_count = " + remain_count);
            showSqueezeProgressDialog();
        }

        @Override
        public void onSqueezeError(String current_path, String what, int remain_count) {
            Log.i(TAG, "onCodeError: current_path = " + current_path + " , remain_count = " + remain_count + " , what = " + what);
            // Handled only when the progress dialog is still showing; dismissing it also clears
            // the compounding flag through its dismiss listener.
            if (remain_count == 0) {
                if (squeezeProgressDialog != null && squeezeProgressDialog.isShowing()) {
                    squeezeProgressDialog.dismiss();
                    reloadAblumActivity = true ;
                    back_media_view.callOnClick();//返回到相册列表
                }
            }
        }

        @Override
        public void onSqueezeProgress(String current_path, int remain_count, final double progress) {

            // Posted with runOnUiThread so the text change runs on the main thread whatever thread
            // reports progress.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (tv_squeeze_progress != null) {
                        if (tv_squeeze_progress.getVisibility() == View.VISIBLE) {
                            // Two decimals plus a percent sign: 42.123 becomes "42.12%", 5.5
                            // becomes "5.50%".
                            progressValue = String.format("%04.2f%%", progress);
                            Log.d(TAG, "onCodeProgress run: progress = " + progress + " , progressValue = " + progressValue);
                            tv_squeeze_progress.setText(progressValue);
                        }
                    }
                }
            });

        }

        @Override
        public void onSqueezeCompleted(String current_path, int remain_count) {
            Log.i(TAG, "onCodeCompleted: current_path = " + current_path + " , remain_count = " + remain_count);
            // Each finished output is saved before checking whether more files remain.
            updateSqueezeVideo(current_path);
            if (remain_count == 0) {
                if (squeezeProgressDialog != null && squeezeProgressDialog.isShowing()) {
                    squeezeProgressDialog.dismiss();
                     reloadAblumActivity = true ;
                    back_media_view.callOnClick();//返回到相册列表
                }
            }

        }
    };

    /**
     * Returns early if the choice dialog is already open; each button dismisses it before starting
     * compression, so the progress dialog opened by onSqueezeStart does not sit on top of it.
     */
    private void showSqueezeDialog() {
        if (squeezeMediaFileDialog != null && squeezeMediaFileDialog.isShowing()) {
            return;
        }
        squeezeMediaFileDialog = null;
        squeezeMediaFileDialog = new SqueezeMediaFileDialog(this, R.style.NoDialogTitlAndTransparent);
        utilstool.dialogSetHideBottomUIMenu(squeezeMediaFileDialog);
        squeezeMediaFileDialog.show();
        squeezeMediaFileDialog.setCanceledOnTouchOutside(true);
        squeezeMediaFileDialog.setCancelable(true);
        View view = squeezeMediaFileDialog.getDialogView();
        TextView squeeze_noexit = view.findViewById(R.id.tv_squeeze_noexit);
        TextView squeeze_yesexit = view.findViewById(R.id.tv_squeeze_yesexit);
        //不保留背景音乐点击事件
        squeeze_noexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                squeezeMediaFileDialog.dismiss();
                clickSqueeze(true);
            }
        });

        //保留背景音乐点击事件
        squeeze_yesexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                squeezeMediaFileDialog.dismiss();
                clickSqueeze(false);
            }
        });
    }


    /**
     * Builds a non-cancelable progress dialog with its cancel icon hidden and text starting at
     * "0%"; AppControlModel's compounding flag is true from show until dismiss.
     */
    protected void showSqueezeProgressDialog() {
        if (squeezeProgressDialog != null && squeezeProgressDialog.isShowing()) {
            return;
        }
        squeezeProgressDialog = null;
        squeezeProgressDialog = new SqueezeProgressDialog(this, R.style.NoDialogTitlAndTransparent);
        utilstool.dialogSetHideBottomUIMenu(squeezeProgressDialog);
        squeezeProgressDialog.show();
        //等待转圈
        AppControlModel.getInstance().compounding = true;
        squeezeProgressDialog.setCanceledOnTouchOutside(false);
        squeezeProgressDialog.setCancelable(false);
        View view = squeezeProgressDialog.getDialogView();
        tv_squeeze_progress = view.findViewById(R.id.tv_squeeze_progress);
        TextView tv_squeeze_describe = view.findViewById(R.id.tv_squeeze_describe);
        tv_squeeze_describe.setText(R.string.m2_being_processed);
        tv_squeeze_progress.setText("0%");
        ImageView iv_squeeze_cancle_preview = view.findViewById(R.id.iv_squeeze_cancle_preview);
        iv_squeeze_cancle_preview.setVisibility(View.GONE);
        squeezeProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                AppControlModel.getInstance().compounding = false;
            }
        });
    }


    //点击了压缩
    private void clickSqueeze(boolean deleteVoice) {
        if (squeezeUtils != null) {
            try {
                squeezeUtils.init(currentImageTime, deleteVoice);
            } catch (NoSuchMethodException e) {//訪問一個並不存在的方法的時候，拋出該(依存)異常。
                e.printStackTrace();
                CameraUtils.getInstance().showToast(M2MediaActivity.this, R.string.m2_photo_album_de_squeeze_prompt_version);
                return;
            } catch (NullPointerException e) {
                e.printStackTrace();
                CameraUtils.getInstance().showToast(M2MediaActivity.this, R.string.m2_photo_album_de_squeeze_prompt_file);
                return;
            } catch (NumberFormatException e) {
                CameraUtils.getInstance().showToast(M2MediaActivity.this, R.string.m2_photo_album_de_squeeze_prompt_file);
                e.printStackTrace();
                return;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                CameraUtils.getInstance().showToast(M2MediaActivity.this, R.string.m2_photo_album_de_squeeze_prompt_file);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                CameraUtils.getInstance().showToast(M2MediaActivity.this, R.string.m2_photo_album_de_squeeze_prompt_version);
                return;
            }

            try {
                squeezeUtils.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                CameraUtils.getInstance().showToast(M2MediaActivity.this, R.string.m2_photo_album_de_squeeze_prompt_version);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands the finished file path to CameraUtils.saveMedia with the flag false.
     */
    private void updateSqueezeVideo(String finalFileName) {
        CameraUtils.getInstance().saveMedia(finalFileName,false);
    }



}
