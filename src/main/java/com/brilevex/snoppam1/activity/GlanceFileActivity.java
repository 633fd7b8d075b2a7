/*
 * Shows the app's JPEG photos and MP4 clips from the directory returned by
 * FileUtil.getBrilevexFile in a grid, and lets the user preview one item, play a clip, mark items
 * as favorite or not, delete them and share them. onCreate finds the views, then createFile checks
 * the storage permission and posts a scan that adds a database row for each new file and fills the
 * adapter from a database query. CLICK_SETTING_BACK_TAG records which of three screens is showing
 * (grid, single-item preview or playback), and the back button, back key, trash, favorite and
 * share handlers branch on it. In grid mode those actions work on the file names in the static
 * selectedImgList.
 */
package com.brilevex.snoppam1.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.common.utils.ToastUtils;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.adapter.BrilevexFileAdapter;
import com.brilevex.snoppam1.dao.BrilevexMediaDBDao;
import com.brilevex.snoppam1.model.BrilevexMedia;
import com.brilevex.common.utils.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One onClick handles every control wired in initEventAfterView by comparing view ids, and
 * onRequestPermissionsResult resumes the media scan once storage access is granted.
 */
public class GlanceFileActivity extends Activity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {


    private static final String TAG = "GlanceFileActivity";

    /**
     * Names of the .jpg, .jpeg and .mp4 files in the media directory, assigned by makeAdapterList,
     * which runs from the runnable that createFile posts.
     */
    private List<String> mFileNames;
    private File mBrilevexDir;
    private BrilevexFileAdapter mImgAdapter;
    private GridView mGvGlanceFile;
    private ImageView mIvBackOff;
    private TextView mTvSetTitle;
    private TextView mTvCancel;
    public ImageView mIvPicMeanTrash;
    public ImageView mIvPicMeanFavorite;
    public ImageView mIvPicMeanUnFavorite;
    public ImageView mIvPicMeanShare;
    private ImageView mIvHeaderViewFavorite;
    private TextView mTvHeaderViewMy;
    private ImageView mIvShowThumbnail;
    private ImageView mIvClickStartPlay;
    private VideoView mVvVideoView;
    private RelativeLayout mRlSettingTopContainer;
    private LinearLayout mLlPictureOperateContainer;
    /**
     * Static. The list choice is reset in onCreate, while the operate-bar state carries over to a
     * new instance of this screen.
     */
    private static boolean isMyShootSurface;
    /**
     * Written only by showPictureOperateContainer and hidePictureOperateContainer, which also set
     * the bar's visibility, so the flag and the view stay paired; onResume reads it.
     */
    private static boolean isShowPictureOperate;

    private RelativeLayout mRlVideoviewContainer;
    private ImageView mIvSettingRight;
    private RelativeLayout mRlHeaderLogin = null;
    private ProgressDialog mProgressDialog;
    private Display display;
    /**
     * Nothing in this class sets it to false, so both grid listeners return early for positions 0
     * to 2.
     */
    private boolean isShowHeaderView = true;
    /**
     * Set in onCreate and cleared in onDestroy, so the static field refers to the live screen only
     * between those calls.
     */
    public static GlanceFileActivity instance;
    private RelativeLayout mRlHeaderContainer;
    /**
     * Built on the thread that creates the activity, so the runnable posted by createFile runs on
     * the main thread after onCreate has returned.
     */
    private Handler mHandler = new Handler();
    //初始点击图片或视频为缩略图
    private final String CLICK_SHOW_THUMBNAIL = "click_show_thumbnail";
    //初始点击图片或视频为可读模式或者summer or 点击播放结束
    private final String CLICK_SHOW_READ = "click_show_read";
    //点击图片或视频为播放模式
    private final String CLICK_SHOW_PLAY = "click_show_play";
    //设置页面返回按钮标记,默认为点击预览
    public String CLICK_SETTING_BACK_TAG = CLICK_SHOW_READ;
    /**
     * Opened in onCreate after initDataAfterView and closed in onDestroy; the posted scan in
     * createFile runs later, so it finds the dao already open.
     */
    private BrilevexMediaDBDao mDBDao;
    /**
     * File names, relative to the media directory, of the grid items the user has marked. No line
     * here creates the list, and the handlers that call size() or clear() need it to be non-null.
     */
    public static ArrayList<String> selectedImgList;
    /**
     * Name of the file in single-item preview, set by showThumbnail; play, favorite, unfavorite,
     * share and trash use it while the tag is CLICK_SHOW_THUMBNAIL.
     */
    private String thumbnailUrl;
    private static final int QUN_QUEST = 100;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // USER follows the user's rotation setting; starting a video switches to FULL_USER, which
        // also allows the reverse orientations.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        isMyShootSurface = false;
        setContentView(R.layout.activity_glance_file);
        // The views must be found first, because initDataAfterView sets the title and
        // initEventAfterView attaches listeners to them.
        initViewAfterView();
        initDataAfterView();
        initEventAfterView();
        instance = this;
        // The dao is opened after initDataAfterView has called createFile; this works because
        // createFile defers its database work through mHandler.post, or, without permission yet,
        // leaves it for onRequestPermissionsResult.
        mDBDao = new BrilevexMediaDBDao(this);
        mDBDao.openDataBase();

        // Cached here for the column-width math in gridViewVertical and gridViewLand, which first
        // run from onWindowFocusChanged after onCreate.
        display = getWindowManager().getDefaultDisplay();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate and drops the static reference so it no longer
        // points at a destroyed activity.
        mDBDao.closeDataBase();
        instance = null;
    }

    // gv随着title的隐藏和显示进行动态布局
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus also changes when a dialog such as the trash dialog opens or closes, so the grid
        // is re-laid below the header and its columns recomputed each time.
        RelativeLayout.LayoutParams mGvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mGvParams.addRule(RelativeLayout.BELOW, R.id.rl_header_container);
        mGvGlanceFile.setLayoutParams(mGvParams);

        Configuration congfig = getResources().getConfiguration();

        if (congfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridViewLand();
        } else if (congfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridViewVertical();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused when the screen leaves the foreground; onResume does not restart it.
        mVvVideoView.pause();
    }

    /**
     * Binds every view field; the rest of the class assumes these are non-null, so it must run
     * right after setContentView.
     */
    private void initViewAfterView() {
        mGvGlanceFile = (GridView) findViewById(R.id.gv_gridview);
        mIvBackOff = ((ImageView) findViewById(R.id.iv_setting_back));
        mTvSetTitle = ((TextView) findViewById(R.id.tv_setting_title));
        mTvCancel = ((TextView) findViewById(R.id.tv_setting_back));
        mRlSettingTopContainer = ((RelativeLayout) findViewById(R.id.rl_setting_top_container));
        mLlPictureOperateContainer = ((LinearLayout) findViewById(R.id.ll_picture_operate_container));
        mIvPicMeanTrash = ((ImageView) findViewById(R.id.iv_pic_trash));
        mIvPicMeanFavorite = ((ImageView) findViewById(R.id.iv_pic_favorite));
        mIvPicMeanUnFavorite = ((ImageView) findViewById(R.id.iv_pic_unfavorite));
        mIvPicMeanShare = ((ImageView) findViewById(R.id.iv_pic_share));
        //header view
        mIvHeaderViewFavorite = ((ImageView) findViewById(R.id.iv_header_favorite));
        mTvHeaderViewMy = ((TextView) findViewById(R.id.iv_header_my_shoot));
        mIvShowThumbnail = ((ImageView) findViewById(R.id.iv_show_thumbnail));
        mIvClickStartPlay = ((ImageView) findViewById(R.id.iv_click_start_play));
        mVvVideoView = ((VideoView) findViewById(R.id.vv_videoview));
        mRlVideoviewContainer = ((RelativeLayout) findViewById(R.id.rl_videoview_container));
        mIvSettingRight = ((ImageView) findViewById(R.id.iv_setting_right));
        mRlHeaderContainer = ((RelativeLayout) findViewById(R.id.rl_header_container));
    }

    private void initDataAfterView() {
        //创建目录
        createFile();
        mTvSetTitle.setText(R.string.sp_media_library);
    }

    private void initEventAfterView() {
        mIvBackOff.setOnClickListener(this);

        mGvGlanceFile.setOnItemClickListener(new BrilevexFileItemClick(mFileNames));

        mGvGlanceFile.setOnItemLongClickListener(new BrilevexFileItemLongClick(mFileNames));
        mTvCancel.setOnClickListener(this);
        mIvHeaderViewFavorite.setOnClickListener(this);
        mIvPicMeanTrash.setOnClickListener(this);
        mIvPicMeanFavorite.setOnClickListener(this);
        mIvPicMeanUnFavorite.setOnClickListener(this);
        mIvPicMeanShare.setOnClickListener(this);
        mIvShowThumbnail.setOnClickListener(this);
        mIvClickStartPlay.setOnClickListener(this);
        // MediaController gives the video view on-screen play, pause and seek controls.
        MediaController mediaController = new MediaController(GlanceFileActivity.this);
        mVvVideoView.setMediaController(mediaController);

        mIvSettingRight.setOnClickListener(this);
    }


    /**
     * Gates the media scan on two checks. On API 23 and up, without WRITE_EXTERNAL_STORAGE it asks
     * for it with request code 101 and returns, and onRequestPermissionsResult calls this again
     * after a grant. Below API 23 the permission is granted at install.
     */
    private void createFile() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //申请权限
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                return;
            }
        }

        // Without mounted storage the toast is shown and no adapter is set, so the grid stays
        // empty.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, getResources().getString(R.string.sp_storage_not_available), Toast.LENGTH_SHORT).show();
            return;
        }

        // Posted rather than run inline so it runs after onCreate has opened mDBDao.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                makeAdapterList();
                // The grid shows rows from the database, not the raw directory listing;
                // makeAdapterList runs first so every media file on disk has a row before the
                // query.
                List<BrilevexMedia> allFileByDESC = mDBDao.queryDescCommonDataList();
                mImgAdapter = new BrilevexFileAdapter(GlanceFileActivity.this, allFileByDESC);
                mGvGlanceFile.setAdapter(mImgAdapter);
            }
        });
    }

    /**
     * Switches to preview mode, then loads the file with Glide; for url "a.mp4" it loads <media
     * dir>/a.mp4. thumbnailUrl is stored so the play, share, favorite and trash actions know which
     * file is previewed.
     */
    public void showThumbnail(String url) {
        returnThumbnailMode();
        Glide.with(this).load(Uri.fromFile(new File(FileUtil.getBrilevexFile() + "/" + url))).into(mIvShowThumbnail);
        thumbnailUrl = url;
    }

    /**
     * Hides the preview image, play icon and operate bar, but leaves CLICK_SETTING_BACK_TAG and
     * the grid as they are; returnReadMode is the call that also restores the grid.
     */
    public void hideThumbnail(){
        mIvClickStartPlay.setVisibility(View.GONE);
        hidePictureOperateContainer();
        mIvShowThumbnail.setVisibility(View.GONE);
    }


    /**
     * Lists the media directory through a suffix filter, then inserts a row for each name the
     * database does not hold yet. Existing rows are left alone, so favorite flags survive a
     * rescan.
     */
    private void makeAdapterList() {

        mBrilevexDir = FileUtil.getBrilevexFile();

        mFileNames = Arrays.asList(mBrilevexDir.list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {

                // endsWith is case-sensitive: "IMG_1.JPG" is not listed, while "clip.mp4" is.
                return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".mp4");

            }
        }));

        if (!mFileNames.isEmpty()) {

            // Re-creates and opens the dao if it is null; on the normal path onCreate has already
            // set it.
            if (mDBDao == null) {
                mDBDao = new BrilevexMediaDBDao(GlanceFileActivity.this);
                mDBDao.openDataBase();
            }
            for (String mFileName : mFileNames) {
                // Check-then-insert keeps one row per file name, so on a later visit only newly
                // added files get rows.
                if (!mDBDao.queryDataIsHave(mFileName)) {
                    mDBDao.insertData(new BrilevexMedia(mFileName));
                }
            }
        }
    }

    /**
     * Code 101 is the request made in createFile. On a grant createFile runs again, now passes the
     * permission check and posts the scan; on a denial a toast is shown and the grid has no
     * adapter. Index 0 is read because one permission was requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Logger.d(TAG, "llalalalaal申请权限啦");
        //判断是否申请通过权限
        switch (requestCode) {
            case 101:
                //得到通过权限数组,判断通过
                if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createFile();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.sp_apply_write_power), Toast.LENGTH_SHORT).show();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 屏幕方向改变时重新布局gv
    @Override
    public void onConfigurationChanged(Configuration congfig) {
        super.onConfigurationChanged(congfig);
        int screenHeight = display.getHeight();
        int screenWidth = display.getWidth();
        Logger.d(TAG, "screenHeight = " + screenHeight);
        // Same re-layout as onWindowFocusChanged, but branching on the new configuration passed
        // in.
        RelativeLayout.LayoutParams mGvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mGvParams.addRule(RelativeLayout.BELOW, R.id.rl_header_container);
        mGvGlanceFile.setLayoutParams(mGvParams);

        if (congfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridViewLand();
        } else if (congfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridViewVertical();
        }
    }

    /**
     * -1 is GridView.AUTO_FIT, so the column count follows from the column width. Width is screen
     * width / 3 - 32 px: 1080 px gives 328 px, about three columns. Portrait shows the header with
     * its favorite toggle and hides the title-bar icon.
     */
    private void gridViewVertical() {

        mGvGlanceFile.setNumColumns(-1);

        int screenWidth = display.getWidth();
        int colWidth = screenWidth / 3 - 32;
        mGvGlanceFile.setColumnWidth(colWidth);

        mIvSettingRight.setVisibility(View.GONE);
        mRlHeaderContainer.setVisibility(View.VISIBLE);
        mTvSetTitle.setText(getString(R.string.sp_media_library));
        mTvSetTitle.setTextColor(getResources().getColor(R.color.sp_colorWhite));
    }

    /**
     * Width is screen width / 5 - 32 px: 1920 px gives 352 px, about five columns. The header is
     * hidden, so the right title-bar icon takes over its toggle, and its icon and the title follow
     * isMyShootSurface: true shows the unfavorite icon and the "my choice" title.
     */
    private void gridViewLand() {

        mGvGlanceFile.setNumColumns(-1);

        int screenWidth = display.getWidth();
        int colWidth = screenWidth / 5 - 32;
        mGvGlanceFile.setColumnWidth(colWidth);

        mRlHeaderContainer.setVisibility(View.GONE);
        mIvSettingRight.setVisibility(View.VISIBLE);
        mIvSettingRight.setImageResource(isMyShootSurface ? R.mipmap.unfavorite : R.mipmap.favorite);
        mTvSetTitle.setText(getString(isMyShootSurface ? R.string.sp_my_choice : R.string.sp_my_shot));
        mTvSetTitle.setTextColor(getResources().getColor(R.color.sp_colorOrange));
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The top bar with the back button is hidden here, so in play mode only the back key
        // leaves, through the CLICK_SHOW_PLAY branch of onKeyDown. The video container was made
        // visible by returnThumbnailMode, so playback starts from the preview.
        if (viewId == R.id.iv_click_start_play) {//初始为缩略状态下的全屏播放
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            mRlSettingTopContainer.setVisibility(View.GONE);
            mGvGlanceFile.setVisibility(View.GONE);
            mIvHeaderViewFavorite.setVisibility(View.GONE);
            mIvShowThumbnail.setVisibility(View.GONE);
            hidePictureOperateContainer();
            mVvVideoView.setVisibility(View.VISIBLE);
            CLICK_SETTING_BACK_TAG = CLICK_SHOW_PLAY;
            loadView(FileUtil.getBrilevexFile() + "/" + thumbnailUrl);
        } else if (viewId == R.id.iv_setting_right || viewId == R.id.iv_header_favorite) {//我的收藏
            //表示到达了我的收藏界面
            if (isMyShootSurface) {
                //设置头部为查看全部
                if (v.getId() == R.id.iv_setting_right) {
                    // Title and right icon change only when the landscape icon was tapped; the
                    // header text and icon are set either way, so both toggles stay in step.
                    mTvSetTitle.setText(R.string.sp_my_shot);
                    mIvSettingRight.setImageResource(R.mipmap.favorite);
                }
                mTvHeaderViewMy.setText(R.string.sp_my_shot);
                mIvHeaderViewFavorite.setImageResource(R.mipmap.favorite);
                mIvPicMeanUnFavorite.setVisibility(View.GONE);
                mIvPicMeanFavorite.setVisibility(View.VISIBLE);

                // Back to the full list, offering the favorite action rather than unfavorite.
                List<BrilevexMedia> allFileByDESCList = mDBDao.queryDescCommonDataList();
                mImgAdapter.dessignData(allFileByDESCList);
                mImgAdapter.notifyDataSetChanged();
            } else {
                //设置头部为我的图片
                if (v.getId() == R.id.iv_setting_right){
                    mTvSetTitle.setText(R.string.sp_my_choice);
                    mIvSettingRight.setImageResource(R.mipmap.unfavorite);
                }

                mTvHeaderViewMy.setText(R.string.sp_my_choice);
                mIvHeaderViewFavorite.setImageResource(R.mipmap.unfavorite);
                mIvPicMeanUnFavorite.setVisibility(View.VISIBLE);
                mIvPicMeanFavorite.setVisibility(View.GONE);

                //查询数据库  获取我的收藏界面
                List<BrilevexMedia> favoriteDataList = mDBDao.queryDescFavoriteDataList();
                // The favorites list offers the unfavorite action instead.
                mImgAdapter.dessignData(favoriteDataList);
                mImgAdapter.notifyDataSetChanged();
            }

            // A selection made in one list is dropped on switching, so actions cannot run on names
            // that are not shown.
            if (selectedImgList.size() > 0) {
                selectedImgList.clear();
                mImgAdapter.ChooseReadMode(true);
                mImgAdapter.notifyDataSetChanged();
                updatePriviewState();
                hidePictureOperateContainer();
            }
            // Toggled after the views are updated. After this line, true means the favorites list
            // is showing. deleteFile and deleteSingleFile rely on that to reload the right list.
            // The flag is static, but onCreate resets it for each new instance.
            isMyShootSurface = !isMyShootSurface;
        } else if (viewId == R.id.iv_setting_back) {
            // In preview the button returns to the grid; in the grid it closes the screen. With
            // the tag CLICK_SHOW_PLAY neither branch runs.
            if (CLICK_SETTING_BACK_TAG.equals(CLICK_SHOW_THUMBNAIL)) {
                returnReadMode();
            } else if (CLICK_SETTING_BACK_TAG.equals(CLICK_SHOW_READ)) {
                finish();
            }
        } else if (viewId == R.id.tv_setting_back) {
            //取消显示选择
            selectedImgList.clear();
            mImgAdapter.ChooseReadMode(true);
            mImgAdapter.notifyDataSetChanged();
            hidePictureOperateContainer();
            updatePriviewState();
        } else if (viewId == R.id.iv_pic_trash) {
            //垃圾桶
            int dia;
            if (GlanceFileActivity.isMyShootSurface) {
                dia = R.string.sp_media_dialog_content;
            } else {
                dia = R.string.sp_media_dialog_content;
            }
            // Deletion happens only after the user confirms in showTrashDialog.
            showTrashDialog(dia);
        } else if (viewId == R.id.iv_pic_favorite) {
            // The header switches to the full-list look before the flags are written, and the full
            // list is reloaded afterwards, so newly marked items stay visible.
            mTvHeaderViewMy.setText(R.string.sp_my_shot);
            mIvHeaderViewFavorite.setImageResource(R.mipmap.favorite);
            mIvPicMeanUnFavorite.setVisibility(View.GONE);
            mIvPicMeanFavorite.setVisibility(View.VISIBLE);
            mImgAdapter.ChooseReadMode(true);
            //设置数据库，图片为收藏状态
            if (CLICK_SETTING_BACK_TAG.equals(CLICK_SHOW_THUMBNAIL)) {
                mDBDao.updateFavoriteByUrl(thumbnailUrl, 1);
                returnReadMode();
            } else if (CLICK_SETTING_BACK_TAG.equals(CLICK_SHOW_READ)) {
                for (String str : selectedImgList) {
                    Logger.d(TAG, "str = " + str);
                    mDBDao.updateFavoriteByUrl(str, 1);
                }
            }
            // Cleared after the loop because the loop iterates this list.
            selectedImgList.clear();
            List<BrilevexMedia> allFileByDESCList = mDBDao.queryDescCommonDataList();
            mImgAdapter.dessignData(allFileByDESCList);
            mImgAdapter.notifyDataSetChanged();
            mImgAdapter.ChooseReadMode(true);
            hidePictureOperateContainer();
            updatePriviewState();

            ToastUtils.show(GlanceFileActivity.this, getString(R.string.sp_already_collect));
        } else if (viewId == R.id.iv_pic_unfavorite) {
            mTvHeaderViewMy.setText(R.string.sp_my_choice);
            mIvHeaderViewFavorite.setImageResource(R.mipmap.unfavorite);
            mIvPicMeanUnFavorite.setVisibility(View.VISIBLE);
            mIvPicMeanFavorite.setVisibility(View.GONE);
            //设置数据库，图片为非收藏状态

            if (CLICK_SETTING_BACK_TAG.equals(CLICK_SHOW_THUMBNAIL)) {
                mDBDao.updateFavoriteByUrl(thumbnailUrl, 0);
                returnReadMode();
            } else if (CLICK_SETTING_BACK_TAG.equals(CLICK_SHOW_READ)) {
                for (String str : selectedImgList) {
                    Logger.d(TAG, "str = " + str);
                    mDBDao.updateFavoriteByUrl(str, 0);
                }
            }
            // Reloading the favorites list below makes the items just unmarked drop out of the
            // grid.
            selectedImgList.clear();

            List<BrilevexMedia> tempList = new ArrayList<>();
            List<BrilevexMedia> favoriteDataList = mDBDao.queryDescFavoriteDataList();
            //非收藏数据均放在CommonData中
            Logger.d(TAG, "tempList Size = " + tempList.size());
            mImgAdapter.dessignData(favoriteDataList);
            mImgAdapter.notifyDataSetChanged();
            hidePictureOperateContainer();
            updatePriviewState();

            ToastUtils.show(GlanceFileActivity.this, getString(R.string.sp_cancle_collect));
        } else if (viewId == R.id.iv_pic_share) {
            //分享
            ArrayList<Uri> imageUris = new ArrayList<>();
            // In preview the list holds one URI for thumbnailUrl; in the grid, one per selected
            // name, e.g. <media dir>/a.jpg.
            String currentFileDir = FileUtil.getBrilevexFile() + File.separator;
            if (CLICK_SETTING_BACK_TAG.equals(CLICK_SHOW_THUMBNAIL)) {
                imageUris.add(Uri.fromFile(new File(currentFileDir + thumbnailUrl)));
            } else if (CLICK_SETTING_BACK_TAG.equals(CLICK_SHOW_READ)) {
                for (String url : selectedImgList) {
                    imageUris.add(Uri.fromFile(new File(currentFileDir + url)));
                    Logger.d(TAG, "url = " + Uri.fromFile(new File(currentFileDir + url)));
                }
            }

            // The chooser lets the user pick the receiving app; the URIs go as EXTRA_STREAM.
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            shareIntent.setType("image/*");
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.sp_share_to)));
        }
    }

    public void loadView(String filePath) {
        // Sets the source and starts; onPrepared calls start again so playback begins once the
        // media is ready.
        Uri videoUri = Uri.parse(filePath);
        mVvVideoView.setVideoURI(videoUri);
        mVvVideoView.start();
        mVvVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        mVvVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // When the clip ends, showThumbnail resets the tag to CLICK_SHOW_THUMBNAIL and
                // brings back the preview of the same file.
                mp.stop();
                showThumbnail(thumbnailUrl);
            }
        });
    }

    //由全屏返回到缩略模式界面
    private void returnReadMode() {
        // Restores the grid and the top bar, hides preview and video, and stopPlayback releases
        // the player, so the next play calls loadView again.
        CLICK_SETTING_BACK_TAG = CLICK_SHOW_READ;
        hidePictureOperateContainer();
        mIvClickStartPlay.setVisibility(View.GONE);
        mIvShowThumbnail.setVisibility(View.GONE);
        mRlSettingTopContainer.setVisibility(View.VISIBLE);
        mGvGlanceFile.setVisibility(View.VISIBLE);
        mRlVideoviewContainer.setVisibility(View.GONE);
        mIvHeaderViewFavorite.setVisibility(View.VISIBLE);
        mVvVideoView.stopPlayback();
    }

    //进入单个文件的预览界面
    private void returnThumbnailMode() {
        // The play icon is shown for every previewed file, images included; the operate bar shown
        // here gives the single-item actions.
        CLICK_SETTING_BACK_TAG = CLICK_SHOW_THUMBNAIL;
        mIvClickStartPlay.setVisibility(View.VISIBLE);
        mIvShowThumbnail.setVisibility(View.VISIBLE);
        mRlVideoviewContainer.setVisibility(View.VISIBLE);
        mRlSettingTopContainer.setVisibility(View.VISIBLE);
        mGvGlanceFile.setVisibility(View.GONE);
        mVvVideoView.setVisibility(View.GONE);
        showPictureOperateContainer();
    }

    public void updateChooseState() {
        Logger.d(TAG, "设置为选择模式");
        // Swaps the back icon for the cancel text; updatePriviewState reverses the swap.
        mTvCancel.setVisibility(View.VISIBLE);
        mIvBackOff.setVisibility(View.GONE);
    }

    public void updatePriviewState() {
        Logger.d(TAG, "设置为预览模式");
        mTvCancel.setVisibility(View.GONE);
        mIvBackOff.setVisibility(View.VISIBLE);
    }

    private void showTrashDialog(int diaId) {

        final Dialog dialog = new Dialog(GlanceFileActivity.this, R.style.NoDialogTitle);
        // Not cancelable, so only the two buttons close it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_thrash_file);
        TextView dialogContent = (TextView) dialog.findViewById(R.id.tv_trash_mark_words);
        TextView sure = (TextView) dialog.findViewById(R.id.tv_trash_sure);
        TextView cancel = (TextView) dialog.findViewById(R.id.tv_trash_cancel);
        dialogContent.setText(diaId);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CLICK_SETTING_BACK_TAG.equals(CLICK_SHOW_THUMBNAIL)) {
                    // deleteSingleFile runs while the log string is built, since arguments are
                    // evaluated before Logger.d is called, so the row and file are deleted
                    // whatever the logger does.
                    Logger.d(TAG, "删除单张图片 = " + deleteSingleFile(thumbnailUrl) + "    =  " + thumbnailUrl);
                    returnReadMode();
                    // deleteSingleFile only replaces the adapter data, so the grid is refreshed
                    // here.
                    mImgAdapter.notifyDataSetChanged();
                } else if (CLICK_SETTING_BACK_TAG.equals(CLICK_SHOW_READ)) {
                    deleteFile();
                }
                mImgAdapter.ChooseReadMode(true);
                updatePriviewState();
                dialog.dismiss();
                ToastUtils.show(GlanceFileActivity.this, getString(R.string.sp_already_deleted));
            }
        });
        dialog.show();
    }

    /**
     * For each selected name, removes the database row and the file; with ["a.jpg", "b.mp4"] that
     * is two rows and two files. It then reloads whichever list is showing and clears the
     * selection.
     */
    private void deleteFile() {
        int containerSize = selectedImgList.size();
        Logger.d(TAG, "containerSize = " + containerSize);
        for (int i = 0; i < containerSize; i++) {
            Logger.d(TAG, i + "  删除 = " + selectedImgList.get(i));
            mDBDao.deleteDataByUrl(selectedImgList.get(i));
            FileUtil.deleteFile(FileUtil.getBrilevexFile() + "/" + selectedImgList.get(i));
        }
        //更新适配器
        List<BrilevexMedia> allAdapterData = null;
        Logger.d(TAG, "isMyShootSurface = " + isMyShootSurface);
        // After the toggle in onClick, true means the favorites list is showing.
        if (isMyShootSurface) {
            allAdapterData = mDBDao.queryDescFavoriteDataList();
        } else {
            allAdapterData = mDBDao.queryDescCommonDataList();
        }

        mImgAdapter.dessignData(allAdapterData);
        selectedImgList.clear();
        mImgAdapter.notifyDataSetChanged();
        hidePictureOperateContainer();
    }

    /**
     * Returns the dao's result for the row delete, which the caller logs; it does not refresh the
     * grid itself.
     */
    private long deleteSingleFile(String url) {
        long deleteSingleData = mDBDao.deleteDataByUrl(url);
        FileUtil.deleteFile(FileUtil.getBrilevexFile() + "/" + url);
        List<BrilevexMedia> newdatas = null;
        Logger.d(TAG, "isMyShootSurface = " + isMyShootSurface);
        if (isMyShootSurface) {
            newdatas = mDBDao.queryDescFavoriteDataList();
        } else {
            newdatas = mDBDao.queryDescCommonDataList();
        }
        mImgAdapter.dessignData(newdatas);
        return deleteSingleData;
    }

    /**
     * Logs the position; with isShowHeaderView set, positions 0 to 2 return early, and other
     * positions only get the log line.
     */
    private class BrilevexFileItemClick implements AdapterView.OnItemClickListener {

        List<String> fileNames;

        public BrilevexFileItemClick(List<String> fileNames) {
            this.fileNames = fileNames;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Logger.d(TAG, "position = " + position);
            if (GlanceFileActivity.this.isShowHeaderView) {
                if (position <= 2) {
                    return;
                }
            }
        }
    }

    private class BrilevexFileItemLongClick implements AdapterView.OnItemLongClickListener {

        List<String> fileNames;

        public BrilevexFileItemLongClick(List<String> fileNames) {
            this.fileNames = fileNames;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            if (GlanceFileActivity.this.isShowHeaderView) {
                // Returning true consumes the long press for positions 0 to 2; other positions
                // return false, leaving it unconsumed.
                if (position <= 2) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 only logs whether the result was OK or cancelled.
        if (requestCode == QUN_QUEST) {
            if (resultCode == RESULT_OK) {
                Logger.d(TAG, "分享OK");
            } else if (resultCode == RESULT_CANCELED) {
                Logger.d(TAG, "取消分享");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the static flag so the bar's visibility matches it when the screen returns.
        if (GlanceFileActivity.isShowPictureOperate) {
            showPictureOperateContainer();
        }
    }

    public void hidePictureOperateContainer() {
        GlanceFileActivity.isShowPictureOperate = false;
        mLlPictureOperateContainer.setVisibility(View.GONE);
    }

    /**
     * Removes only the database row, not the file, and does not refresh the grid.
     */
    public long deleteFromDB(String url) {
        return mDBDao.deleteDataByUrl(url);
    }

    public void showPictureOperateContainer() {
        GlanceFileActivity.isShowPictureOperate = true;
        mLlPictureOperateContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat count 0 makes a held key act once. Steps run in order: first clear a selection,
        // then leave preview or playback for the grid, and only then finish. Returning true stops
        // the default back handling, so, e.g., from preview with items selected it takes three
        // presses to close the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            //当处于标记模式时，后退键只是推出标记模式
            if (selectedImgList.size() > 0) {
                selectedImgList.clear();
                mImgAdapter.ChooseReadMode(true);
                mImgAdapter.notifyDataSetChanged();
                updatePriviewState();
                hidePictureOperateContainer();
            } else {
                //预览全屏界面
                if (CLICK_SETTING_BACK_TAG.equals(CLICK_SHOW_THUMBNAIL)) {
                    returnReadMode();
                    return true;
                } else if (CLICK_SETTING_BACK_TAG.equals(CLICK_SHOW_PLAY)) {
                    returnReadMode();
                    return true;
                } else {
                    //非选择模式下，退出界面，取消选择模式
                    if (selectedImgList.size() == 0) {
                        finish();
                    }
                }
            }
            return true;
        } else {
            //handle all other keys
            return super.onKeyDown(keyCode, event);
        }
    }

}
