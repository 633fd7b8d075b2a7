/*
 * Shows the media folder's photos and videos in a three-column grid. initData clears the list and
 * calls onLoad, which scans the folder on a worker thread. The scan builds a BrilevexMedia for
 * each .jpg, .jpeg or .mp4 name and fills each video's duration, resolution and date. The worker
 * then posts three messages to the main-thread Handler, which shows the loading dialog, closes it,
 * and installs a new adapter over the finished list. Selections from the adapter are written back
 * into the same list.
 */
package com.brilevex.snoppam1.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevex.common.base.TitleActivity;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.adapter.GalleriesAdapter;
import com.brilevex.snoppam1.model.BrilevexMedia;
import com.brilevex.snoppam1.utils.ImageUtils;
import com.brilevex.common.utils.Logger;
import com.brilevex.snoppam1.view.dialog.LoadDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GalleriesActivity extends TitleActivity {
    private RecyclerView galleriesView;
    private GalleriesAdapter galleriesAdapter;
    /**
     * Filled by the worker thread, then shared with the adapter once MSG_SET_DATA is handled.
     */
    private ArrayList<BrilevexMedia> mediaDatas;
    private LoadDialog.Builder loadDialog;
    /**
     * The worker sends these codes in the order show, close, set data.
     */
    private final int MSG_SHOW_LOAD = 1;
    private final int MSG_CLOSE_LOAD = 2;
    private final int MSG_SET_DATA = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,false);

    }
    @Override
    protected int setContentResID() {
        return R.layout.activity_galleries;
    }
    @Override
    protected void initData() {
        if (mediaDatas == null) {
            mediaDatas = new ArrayList<>();
        }
        // Clearing keeps a repeated initData from appending the same files twice.
        mediaDatas.clear();
        onLoad();
    }

    @Override
    protected void initView() {
        super.initView();
        initTitle();
        setTitleColer(0,getResources().getColor(R.color.sp_colorOrange),getResources().getColor(R.color.sp_colorOrange));
        GridLayoutManager manager = new GridLayoutManager(this,3);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        galleriesView = findViewById(R.id.activity_galleries_recyclerview);
        galleriesView.setLayoutManager(manager);
    }
    private void initTitle() {
        setViewText(getString(R.string.sp_media_library), null, getResources().getString(R.string.select));
    }

    @Override
    protected void initEvent() {

    }

    private void onLoad() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(MSG_SHOW_LOAD);
                // The filter collects media as a side effect and returns false for every name, so
                // the returned array holds no names. Matching is case-sensitive, so a name like
                // "a.JPG" is skipped.
                String[] result = FileUtil.getBrilevexFile().list(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String name) {
                        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                            // The full path is the folder's absolute path plus "/" plus the file
                            // name. The boolean marks the entry as a video (false here, true for
                            // .mp4).
                            BrilevexMedia brilevexMedia = new BrilevexMedia(file.getAbsolutePath() + "/" + name, false);
                            mediaDatas.add(brilevexMedia);
                        } else if (name.endsWith(".mp4")) {
                            BrilevexMedia brilevexMedia = new BrilevexMedia(file.getAbsolutePath() + "/" + name, true);
                            mediaDatas.add(brilevexMedia);
                        }

                        return false;
                    }
                });
                List<String> STL = Arrays.asList(result);
                for (BrilevexMedia brilevexMedia:mediaDatas) {
                    if (brilevexMedia.isMedia) {
                        // The detail string is split on '#'. A value "a#b" gives timeLong "a" and
                        // dpi "b". Only videos get these fields and a date.
                        String[] args = ImageUtils.getPlayDetial(brilevexMedia.url, GalleriesActivity.this).split("#");
                        brilevexMedia.timeLong = args[0];
                        brilevexMedia.dpi = args[1];
                        brilevexMedia.date = ImageUtils.url2date(brilevexMedia.url);
                    }
                    Logger.i(TAG,"mediaDatas="+brilevexMedia.toString());
                }
                // Both messages are queued on the main looper in this order, so the dialog closes
                // before the adapter is installed.
                mHandler.sendEmptyMessage(MSG_CLOSE_LOAD);
                mHandler.sendEmptyMessage(MSG_SET_DATA);
            }
        }).start();
    }
    /**
     * Built during field initialization on the thread that creates the activity, so handleMessage
     * runs there and may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case MSG_SHOW_LOAD:
                    // Prevents a second dialog if MSG_SHOW_LOAD arrives while one is already open.
                    if (loadDialog == null) {
                        loadDialog = LoadDialog.Builder.createBuilder(GalleriesActivity.this);
                        loadDialog.setTipsRes(null, getResources().getString(R.string.dialog_tips_load), 0);
                        loadDialog.createDialog();
                    }
                    break;
                case MSG_CLOSE_LOAD:
                    if (loadDialog != null) {
                        loadDialog.dismissDialog();
                        loadDialog = null;
                    }
                    break;
                case MSG_SET_DATA:
                    // A new adapter is made on each load over the current list.
                    galleriesAdapter = new GalleriesAdapter(GalleriesActivity.this,mediaDatas);
                    galleriesAdapter.setOnGalleriesListener(onGalleriesListener);
                    galleriesView.setAdapter(galleriesAdapter);
                    break;
                default:
                    break;
            }
        }
    };
    private GalleriesAdapter.OnGalleriesListener onGalleriesListener = new GalleriesAdapter.OnGalleriesListener() {
        @Override
        public void onSelect(int Position,BrilevexMedia mBrilevexMedia) {
            // Replaces the entry at Position with the object the adapter passed back.
            mediaDatas.set(Position,mBrilevexMedia);
        }
    };
    @Override
    public void onAppBackgroundListener(boolean isInBackGround) {

    }
}
