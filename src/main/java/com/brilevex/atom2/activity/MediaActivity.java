/*
 * Shows a swipeable full-screen viewer over the album items held by the LoadMedia singleton,
 * starting at the position passed in the launch extras. A ViewPager backed by MediaPagerAdapter
 * reports page changes to updateUI, which keeps currentAlbumItem and the "n/total" counter in step
 * with currentPosition, while scroll callbacks stop the video on the page being left. A delayed
 * handler message hides the title bar five seconds after the last interaction, and most touch
 * paths cancel and re-post it. Deletion goes through a bottom confirmation panel and an AsyncTask
 * that removes the file off the main thread, then prunes both this screen's list and LoadMedia's
 * list, and closes the screen when nothing is left.
 */
package com.brilevex.atom2.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.brilevex.atom2.R;
import com.brilevex.atom2.adapter.MediaPagerAdapter;
import com.brilevex.atom2.communication.LoadMedia;
import com.brilevex.atom2.customview.CustomIjkPlayView;
import com.brilevex.atom2.dialog.DelectExecutingDialog;
import com.brilevex.atom2.dialog.ExitNullDialog;
import com.brilevex.atom2.model.BroadcastActionEvent;
import com.brilevex.atom2.squeeze.OnSqueezeListener;
import com.brilevex.atom2.squeeze.SqueezeUtils;
import com.brilevex.atom2.utils.MyAnimationUtils;
import com.brilevex.common.model.atom2.Atom2AlbumItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MediaActivity extends BasiActivity implements View.OnClickListener {

    private static final String TAG = "MediaActivitylog";

    private ViewPager viewPager;
    private View toptitle;
    private ImageView back_media_view;
    private TextView media_list_location;
    /**
     * Stays -1 until initData reads the "position" extra; Bundle.getInt yields 0 when that key is
     * absent.
     */
    private int clickPosition = -1;
    private ArrayList<Atom2AlbumItem> mediaPathList = new ArrayList<>();
    private ImageView delect;
    private MediaPagerAdapter mediaPagerAdapter;
    private RelativeLayout whole_view;
    /**
     * Index of the page now shown, set from the launch position, then by onPageSelected, and
     * clamped after a deletion; updateUI builds the counter from it.
     */
    private int currentPosition;
    private View delectordownloadlayout, delectview;
    private Button delect_file, cancle_delect;
    private Atom2AlbumItem currentAlbumItem;
    private DelectExecutingDialog executingDialog;
    private MyDelectFileAsyncTask myDelectFileAsyncTask;
    /**
     * Raised when a page is selected or a scroll settles or goes idle, and cleared after one
     * releaseVideo call, so the outgoing video is stopped once per page change.
     */
    private boolean isreset;
    /**
     * True only when the opening item is a video; the first onPageScrolled call consumes it to
     * start playback.
     */
    private boolean fistInIsVideoNeePlay;
    private Vibrator vibrator;
    /**
     * Used for the pre-Oreo vibrate call: wait 1 ms, then vibrate 20 ms, with no repeat.
     */
    private long pattern[] = {1, 20};
    /**
     * The only message code mHandler acts on; every hide-timer path posts or removes this code.
     */
    private static final int msg_set_title_and_operation_view_gone = 1;
    private TextView tv_media_squeeze;
    private SqueezeUtils squeezeUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atom2_mediaacitivity);
        initView();
        // initData fails when there are no extras, LoadMedia has no items, or the position is past
        // the end; the screen then exits through the usual result path.
        if (!initData()) {
            backPhotoAlbumActivity();
            return;
        }
        squeezeUtils = new SqueezeUtils(onSqueezeListener);

        // The adapter was built in initView while the list was still empty, so it is handed the
        // filled list again here.
        mediaPagerAdapter.setData(mediaPathList);
        if (currentAlbumItem.isVideo()) {
            fistInIsVideoNeePlay = true;
        }

        updateUI(currentAlbumItem);
        // Runs after setData so the index exists; for example position 3 in a list of 10 opens the
        // fourth item and the counter reads "4/10".
        viewPager.setCurrentItem(clickPosition);
        //如果一段时间没有操作就隐藏 标题栏  和操作界面
        mHandler.sendEmptyMessageDelayed(msg_set_title_and_operation_view_gone, 5000);
        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void broadcastAction(BroadcastActionEvent broadcastActionEvent){
        String action = broadcastActionEvent.getAction();
        Log.d(TAG, "broadcastAction:sdfasdfa action ="+action);
        // A switch on a null String throws a NullPointerException, so a missing action must be
        // filtered out first.
        if (action == null) return;
        switch(action){
            case "recoder_key":
                boolean aBoolean = broadcastActionEvent.isaBoolean();
                if (!aBoolean)return;
                ExitNullDialog exitNullDialog = new ExitNullDialog(this, new ExitNullDialog.ExitNullDialogLisener() {
                    @Override
                    public void dissmiss() {
                        //直接finish自己
                       finish();
                    }
                });
                break;
        }
    }

    private boolean initData() {
        // Fetched before any early return, because onDestroy calls cancel on it even when the rest
        // of initData fails.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        Intent intent = getIntent();
        if (intent == null) return false;
        Bundle bundle = intent.getExtras();
        if (bundle == null) return false;
        clickPosition = bundle.getInt("position");
        currentPosition = clickPosition;
        ArrayList<Atom2AlbumItem> localfileInfolocation = LoadMedia.getInstance().getLocalfileInfolocation();
        if (localfileInfolocation == null || localfileInfolocation.size() < 1)
            return false;
        // Copies the singleton's entries into this screen's own list, so each deletion has to
        // remove the item from both lists.
        mediaPathList.addAll(localfileInfolocation);
        // Guards the get call; with 5 items a position of 5 fails here and the screen closes.
        if (mediaPathList.size() > clickPosition) {
            currentAlbumItem = mediaPathList.get(clickPosition);
            return true;
        }
        return false;
    }

    /**
     * Created as a field while the activity is constructed on the main thread, so the delayed hide
     * runs on that thread and may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == msg_set_title_and_operation_view_gone) {
                // Only the title bar is hidden; the squeeze button keeps whatever visibility it
                // had.
                toptitle.setVisibility(View.GONE);
            }
        }
    };


    @Override
    public void onBackPressed() {
        backPhotoAlbumActivity();
    }
    private void backPhotoAlbumActivity() {
        // Every normal exit returns result code 111111 with an empty intent.
        setResult(111111,new Intent());
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseVideo();
        vibrator.cancel();
        // Drops any pending hide message so it cannot fire against views of a destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    private void initView() {
        viewPager = findViewById(R.id.view_pager);
        toptitle = findViewById(R.id.toptitle);
        back_media_view = findViewById(R.id.back_media_view);
        back_media_view.setOnClickListener(this);
        media_list_location = findViewById(R.id.media_list_location);
        delect = findViewById(R.id.delect);
        delect.setOnClickListener(this);

        whole_view = findViewById(R.id.whole_view);
        delectordownloadlayout = findViewById(R.id.delectordownloadlayout);
        delectview = findViewById(R.id.delectview);
        delect_file = findViewById(R.id.delect_file);
        cancle_delect = findViewById(R.id.cancle_delect);
        tv_media_squeeze = findViewById(R.id.tv_media_squeeze);
        delectordownloadlayout.setOnClickListener(this);
        delect_file.setOnClickListener(this);
        cancle_delect.setOnClickListener(this);
        tv_media_squeeze.setOnClickListener(this);



        if (mediaPathList == null) {
            mediaPathList = new ArrayList<>();
        }

        // The adapter receives the same list object this screen later fills and prunes.
        mediaPagerAdapter = new MediaPagerAdapter(this, this, mediaPathList);
        viewPager.setAdapter(mediaPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPageChangeListener());

        // Taps on thumbnails toggle the title bar; video events show it and restart the hide
        // timer.
        mediaPagerAdapter.setOnItemClick(new MediaPagerAdapter.OnPlayViewListener() {
            @Override
            public void pictureThumbnailClick() {
               itemClick();
            }

            @Override
            public void videoThumbnailClick() {
                itemClick();
            }

            @Override
            public void videoStartPlay() {

            }

            @Override
            public void videoResumePlay() {

            }

            @Override
            public void videoViewClick(boolean isPlaying, boolean isShow, boolean isFromUser) {
                // isShow false hides both bars; otherwise a playing video shows the title and
                // restarts the timer, and a stopped one falls back to the tap toggle.
                if (isShow){
                    if (isPlaying) {
                        toptitle.setVisibility(View.VISIBLE);
                        mHandler.removeMessages(msg_set_title_and_operation_view_gone);
                        mHandler.sendEmptyMessageDelayed(msg_set_title_and_operation_view_gone, 5000);
                    } else {
                        itemClick();
                    }
                }else{
                    toptitle.setVisibility(View.GONE);
                    tv_media_squeeze.setVisibility(View.GONE);
                }
            }

            @Override
            public void videoPausePlay(CustomIjkPlayView customIjkPlayView, boolean isFromUser) {
                // With isFromUser set the view is stopped; otherwise the title bar is shown and the
                // hide timer is restarted.
                if (isFromUser){
                    customIjkPlayView.stoptPlay();
                }else{
                    toptitle.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(msg_set_title_and_operation_view_gone);
                    mHandler.sendEmptyMessageDelayed(msg_set_title_and_operation_view_gone, 5000);
                }
            }

            @Override
            public void videoPlayComplete() {
                // When playback ends the title comes back and hides again after five seconds.
                toptitle.setVisibility(View.VISIBLE);
                mHandler.removeMessages(msg_set_title_and_operation_view_gone);
                mHandler.sendEmptyMessageDelayed(msg_set_title_and_operation_view_gone, 5000);
            }
        });
    }

    /**
     * 视图点击
     */
    private void itemClick() {
        // The old message is removed before a new one is posted so only one hide is pending;
        // otherwise an earlier timer could hide the bar too soon.
        if (toptitle.getVisibility() == View.VISIBLE) {
            toptitle.setVisibility(View.GONE);
            tv_media_squeeze.setVisibility(View.GONE);
        } else {
            toptitle.setVisibility(View.VISIBLE);
            mHandler.removeMessages(msg_set_title_and_operation_view_gone);
            mHandler.sendEmptyMessageDelayed(msg_set_title_and_operation_view_gone, 5000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseVideo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeVideo();
    }

    /**
     * Called once from the first onPageScrolled, when the adapter has a current page view to
     * search for the player.
     */
    private void playFirstVideo() {
        //先发消息隐藏标题
        mHandler.sendEmptyMessage(msg_set_title_and_operation_view_gone);
        View mCurrentView = mediaPagerAdapter.getmCurrentView();
        if (mCurrentView == null) return;
        CustomIjkPlayView playerview = mCurrentView.findViewById(R.id.playerview);
        if (playerview != null) {

            playerview.startPlay(true);
        }
    }

    private void releaseVideo() {
        View mCurrentView = mediaPagerAdapter.getmCurrentView();
        if (mCurrentView== null) return;
        CustomIjkPlayView playerview = mCurrentView.findViewById(R.id.playerview);
        // Only a player with a play URL is stopped, and its thumbnail is hidden first.
        if (playerview.getPlayUrl()!=null){
            View viewById = mCurrentView.findViewById(R.id.thumbnailImage);
            viewById.setVisibility(View.GONE);

            playerview.stoptPlay();
        }
    }

    private void pauseVideo() {
        // Player calls are made only when the current item is a video, keeping picture pages
        // untouched across onPause and onResume.
        if (currentAlbumItem.isVideo()) {
            View mCurrentView = mediaPagerAdapter.getmCurrentView();
            if (mCurrentView== null) return;
            CustomIjkPlayView playerview = mCurrentView.findViewById(R.id.playerview);
            playerview.pausePlay(false);
        }
    }

    private void resumeVideo() {
        if (currentAlbumItem.isVideo()) {
            View mCurrentView = mediaPagerAdapter.getmCurrentView();
            if (mCurrentView== null) return;
            CustomIjkPlayView playerview = mCurrentView.findViewById(R.id.playerview);
            playerview.resumePlay();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_media_view:
                backPhotoAlbumActivity();
                break;
            // Opening the delete panel restarts the hide timer, gives haptic feedback and shows
            // the panel with a zoom-in.
            case R.id.delect:
                mHandler.removeMessages(msg_set_title_and_operation_view_gone);
                mHandler.sendEmptyMessageDelayed(msg_set_title_and_operation_view_gone, 5000);

                if (currentAlbumItem == null) return;
                if (vibrator != null) {//震动
                    // VibrationEffect exists only from Android O; older releases use the pattern
                    // array with repeat index -1, meaning play once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(pattern, -1);
                    }
                }
                //弹出底部菜单
                delectordownloadlayout.setVisibility(View.VISIBLE);
                setDelectDownloadViewAnimation(MediaActivity.this, delectview, true);
                break;
            // Closes the panel and starts a fresh deletion task for whatever item is current when
            // the task begins.
            case R.id.delect_file:
                setDelectDownloadViewAnimation(MediaActivity.this, delectview, false);
                if (myDelectFileAsyncTask != null) {
                    myDelectFileAsyncTask = null;
                }
                myDelectFileAsyncTask = new MyDelectFileAsyncTask();
                myDelectFileAsyncTask.execute();
                //删除意图
                break;
            case R.id.cancle_delect:
                setDelectDownloadViewAnimation(MediaActivity.this, delectview, false);
                //删除关闭
                break;
            // A tap on the dimmed backdrop closes the panel only while it is showing.
            case R.id.delectordownloadlayout:
                if (delectview.getVisibility() == View.VISIBLE) {
                    setDelectDownloadViewAnimation(MediaActivity.this, delectview, false);
                }
                break;
            case R.id.mediaedit: //编辑
                mediaEdit(currentAlbumItem);
                break;
            case  R.id.tv_media_squeeze://缩减
                clickSqueeze(false);
                break;
        }
    }
    //启动 vlog 编辑器
    private void mediaEdit(Atom2AlbumItem currentAlbumItem) {
        if (currentAlbumItem==null)return;
        try {
            ArrayList<Uri> list = new ArrayList<>();
            list.add(Uri.fromFile(new File(currentAlbumItem.getFilePath())));
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            ComponentName cn = new ComponentName("com.frontrow.vlog", "com.frontrow.vlog.ui.main.MainActivity");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
            intent.setComponent(cn);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                String url = "https://vlognow.me/";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (Exception e1) {

            }
        }
    }

    /**
     * Returns at once while a dialog is already showing; otherwise it replaces executingDialog
     * with a new instance that onPostExecute later dismisses if showing.
     */
    protected void showDelectingDialog() {
        if (executingDialog != null) {
            if (executingDialog.isShowing()) {
                return;
            }
        }
        executingDialog = new DelectExecutingDialog(this, R.style.NoDialogTitlAndTransparent);
    }

    /**
     * 删除当前文件
     */
    public boolean deleteLocalFile(Atom2AlbumItem currentAlbumItem) {
        if (currentAlbumItem == null || currentAlbumItem.getFilePath()==null)
            return false;
        File file = new File(currentAlbumItem.getFilePath());
        if (!file.exists()) {
            mediaPathList.remove(currentAlbumItem);
            //同时数据更新
            LoadMedia.getInstance().delectAlbumItem(currentAlbumItem);
            return true;
        }
        if (file.delete()) {
            mediaPathList.remove(currentAlbumItem);
            //同时数据更新
            LoadMedia.getInstance().delectAlbumItem(currentAlbumItem);
            return true;
        }
        return false;
    }

    /**
     * Uses raw AsyncTask types, so doInBackground takes and returns plain Objects.
     */
    private class MyDelectFileAsyncTask extends AsyncTask {
        private boolean delectSucceed = false;
        private Atom2AlbumItem delectItem;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Captures the target on the main thread before work starts, so swiping during
            // deletion cannot change which item is removed.
            delectItem = currentAlbumItem;
            showDelectingDialog();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Runs off the main thread and only touches the disk; the lists are updated in
            // onPostExecute on the main thread.
            if (delectItem != null && delectItem.getFilePath() != null) {
                File file = new File(delectItem.getFilePath());
                // delete is only tried when the file exists; a missing file counts as success.
                delectSucceed = !file.exists() || file.delete();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Closes the progress dialog before any list change or exit.
            if (executingDialog != null && executingDialog.isShowing()) {
                executingDialog.dismiss();
            }
            if (delectSucceed) {
                mediaPathList.remove(delectItem);
                //同时数据更新
                LoadMedia.getInstance().delectAlbumItem(delectItem);
            }
            if (!delectSucceed)
                Toast.makeText(MediaActivity.this, getString(R.string.delect_faild), Toast.LENGTH_SHORT).show();

            // The adapter is refreshed even on failure, keeping the pager and the list in step.
            mediaPagerAdapter.setData(mediaPathList);
            // Deleting the last item leaves nothing to show, so the screen returns to the album.
            if (mediaPathList.size() < 1) {
                //退出这个页面
                backPhotoAlbumActivity();
                return;
            }
            // Keeps the index in range after a removal: with 3 items and index 2 shown, the list
            // shrinks to 2, the index drops to 1 and the counter reads "2/2"; deleting index 0
            // keeps index 0, now the next item, shown as "1/2".
            if(currentPosition>mediaPathList.size()-1) {
                currentPosition = mediaPathList.size()-1;
            }
            // After the clamp the index is already below the size, so the modulo leaves it
            // unchanged.
            Atom2AlbumItem atom2AlbumItem = mediaPathList.get(currentPosition % mediaPathList.size());
            updateUI(atom2AlbumItem);
        }
    }


    private final class ViewPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Stops the leaving video once the drag passes halfway, for example on page 4, position 4
         * with offset 0.6 going forward, or position 3 with offset 0.4 going back.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (fistInIsVideoNeePlay) {
                //第一个要播放的视频
                fistInIsVideoNeePlay = false;
                playFirstVideo();
            }else{
                /*
                 * 翻页时，如果当前页有视频在播放，停止它
                 */
                if (isreset){
                    if (position==currentPosition&&positionOffset>=0.5f){
                        releaseVideo();
                        isreset = false;
                    }else if(isreset&&position==(currentPosition-1)&&positionOffset<=0.5f){
                        releaseVideo();
                        isreset = false;
                    }
                }
            }
        }

        @Override
        public void onPageSelected(int position) {

            // Arms the next scroll callback to stop the video on the page being left.
            isreset = true;
            viewPager.setTag(position);
            currentPosition = position;
            // A page index beyond the list, possible while the adapter lags a deletion, is
            // recorded but not shown.
            if (mediaPathList == null || position >= mediaPathList.size()) {
                return;
            }

            Atom2AlbumItem atom2AlbumItem = mediaPathList.get(position);
            updateUI(atom2AlbumItem);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                // Idle only re-posts the hide message when the title is visible; dragging already
                // removed the old one.
                case ViewPager.SCROLL_STATE_IDLE://操作空闲
                    isreset = true;
                    if (toptitle.getVisibility() == View.VISIBLE) {
                        //如果情况下空闲，并且还是 显示的 那就要重新开始隐藏功能消息倒计时
                        mHandler.sendEmptyMessageDelayed(msg_set_title_and_operation_view_gone, 5000);
                    }
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING://滑动，表示正在操作，取消功能隐藏消息
                    mHandler.removeMessages(msg_set_title_and_operation_view_gone);
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    isreset = true;
                    break;
            }
        }
    }


    /**
     * The counter uses currentPosition, not the index of the item passed in, so callers must set
     * currentPosition first; a null item changes nothing.
     */
    private void updateUI(Atom2AlbumItem atom2AlbumItem) {
        if (atom2AlbumItem == null) return;
        currentAlbumItem = atom2AlbumItem;
        if (mediaPathList != null) {
            media_list_location.setText((currentPosition + 1) + "/" + mediaPathList.size());
        }
    }
    /**
     * 显示删除菜单 动画
     *
     * @param isopen true 开启动画， false 关闭动画
     */
    private void setDelectDownloadViewAnimation(Context context, final View view, boolean isopen) {
        if (context == null || view == null) return;
        if (isopen) {
            view.setVisibility(View.VISIBLE);
            MyAnimationUtils.zoom_centre_in(context, view, 350);
        } else {
            // The panel itself is hidden at once, while the backdrop layout stays until the 350 ms
            // zoom-out ends.
            MyAnimationUtils.zoom_centre_out(context, view, 350, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (delectordownloadlayout != null){
                        delectordownloadlayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.setVisibility(View.GONE);
        }
    }
    /**
     * 压缩
     */
    private void clickSqueeze(boolean isLongClick) {
        // Any listed exception from init aborts before start is called; exceptions from start are
        // only logged.
        if (squeezeUtils != null){
            try {
                squeezeUtils.init(currentAlbumItem,isLongClick);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                return;
            } catch (NullPointerException e) {
                e.printStackTrace();
                return;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            try {
                squeezeUtils.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Every callback only logs; progress is logged from a task posted to the UI thread.
     */
    private OnSqueezeListener onSqueezeListener = new OnSqueezeListener() {
        @Override
        public void onSqueezeStart(String current_path, int remain_count) {
            Log.i(TAG, "onCodeStart: current_path = " + current_path + " , remain_count = " + remain_count);
        }

        private String progressValue;

        @Override
        public void onSqueezeProgress(final String current_path, int remain_count, final double progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onCodeProgress run: progress = "+progress+" , progressValue = "+progressValue);

                }
            });

        }

        @Override
        public void onSqueezeError(String current_path, String what, int remain_count) {
            Log.i(TAG, "onCodeError: current_path = " + current_path + " , remain_count = " + remain_count + " , what = " + what);
        }

        @Override
        public void onSqueezeCompleted(String current_path, int remain_count) {
            Log.i(TAG, "onCodeCompleted: current_path = " + current_path + " , remain_count = " + remain_count);
        }
    };
}
