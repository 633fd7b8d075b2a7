/*
 * Lets the user pick one frame from a set of image files whose paths share the prefix of the
 * "currentPath" extra, scrubbing through them with a seek bar. initData lists the storage folder,
 * keeps the matching paths, sorts them by the number after the last '-', and reads the stored
 * selection from the file names. The handler then shows that frame and enables the seek bar. Each
 * seek bar move posts MSG_SET_BITMAP, which loads the frame with Glide. Confirm runs interception,
 * which renames files so the chosen frame's position ends up in its name; cancel and back only
 * release and finish. A "record_key" broadcast closes the screen while it is in the foreground.
 */
package com.brilevex.snoppaeditor.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

public class LightFieldActivity
        extends BasicAcitivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{

    private static final String TAG = "LightFieldActivity";
    private TextView tv_light_field_cancle, tv_light_field_sure;
    private ImageView iv_light_field_picture, iv_light_field_picture_pre;
    private SeekBar sb_light_field_picture;
    /**
     * Set false by the first confirm or cancel tap, so a second tap cannot rename files or finish
     * again.
     */
    private boolean canClick = true;
    private boolean isDestroy;
    private Bitmap mBitmap;
    private MyBroadcast myBroadcast;
    /**
     * Set once interception starts a rename pass; when true, leaving the screen returns RESULT_OK
     * to the caller.
     */
    private boolean reloadAblumActivity;
    private TextView failed_text;
    /**
     * Paths of every frame in the set, in position order after sorting; seek bar progress is used
     * directly as an index into it.
     */
    private ArrayList<String> fileList = new ArrayList<>();

    /**
     * Stored frame position read from the file names in initData: the largest number found after
     * the last '_' of any frame.
     */
    private int selectedIndex = 0;
    /**
     * Position last shown, updated by every handler message; interception compares it with
     * selectedIndex.
     */
    private int currentIndex = 0;
    /**
     * Path most recently passed to setBitmap; the Glide listener reads this field when a load
     * ends, so it sees the latest path.
     */
    private String selectedPath;
    private String currentPath;

    private static final int MSG_INIT_FIRST_BITMAP = 0;
    private static final int MSG_SET_BITMAP = 1;
    private static final int MSG_INIT_COMPLETED = 2;
    /**
     * Created on the UI thread, so every setBitmap call made here runs on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_INIT_FIRST_BITMAP:
                    currentIndex = 0;
                    setBitmap(0);
                    break;
                // arg1 carries the seek bar progress posted by onProgressChanged.
                case MSG_SET_BITMAP:
                    int progress = msg.arg1;
                    currentIndex = progress;
                    Log.d(TAG, "handleMessage: MSG_SET_BITMAP - " + progress);
                    setBitmap(progress);
                    break;
                // Sent once at the end of initData; the seek bar stays disabled until this shows
                // the stored frame.
                case MSG_INIT_COMPLETED:
                    currentIndex = selectedIndex;
                    setBitmap(selectedIndex);
                    sb_light_field_picture.setEnabled(true);
                    // If this changes the progress, SeekBar calls onProgressChanged, which posts
                    // MSG_SET_BITMAP for the same index, so that frame may be loaded twice.
                    sb_light_field_picture.setProgress(selectedIndex);
                    break;
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lightfieldactivity);
        isDestroy = false;
        initView();

        initData();

        canClick = true;
        // Unregistered in onDestroy.
        myBroadcast = new MyBroadcast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("record_key");
        registerReceiver(myBroadcast, intentFilter);
    }

    @Override
    public void changOrientation(int degres) {
        // Reloads the frame at currentIndex; a rotation does not change which frame is shown.
        setBitmap(currentIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideBottomUIMenu();
    }

    @Override
    public void onBackPressed() {
        // release drops queued frame loads so none runs after finish.
        release();

        if(reloadAblumActivity){
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        isDestroy = true;
        super.onDestroy();
        unregisterReceiver(myBroadcast);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any click is ignored once a button has been handled.
        if(!canClick){
            return;
        }
        if(id == R.id.tv_light_field_cancle){
            canClick = false;
            release();
            if(reloadAblumActivity){
                setResult(RESULT_OK);
            }
            finish();
        }else if(id == R.id.tv_light_field_sure){
            canClick = false;
            // Renames run before release and finish, so reloadAblumActivity is already set when
            // the result is chosen below.
            interception();
            release();
            if(reloadAblumActivity){
                setResult(RESULT_OK);
            }
            finish();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Posted rather than applied directly; release removes any message still queued.
        Message message = mHandler.obtainMessage(MSG_SET_BITMAP, progress, 0);
        message.sendToTarget();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Removing all handler messages stops pending MSG_SET_BITMAP and MSG_INIT_COMPLETED work after
     * the user leaves.
     */
    private void release(){
        mHandler.removeCallbacksAndMessages(null);
        if(mBitmap != null && !mBitmap.isRecycled()){
            Log.d(TAG, "release: " + mBitmap);
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    private void initView(){
        tv_light_field_cancle = findViewById(R.id.tv_light_field_cancle);
        tv_light_field_sure = findViewById(R.id.tv_light_field_sure);
        iv_light_field_picture = findViewById(R.id.iv_light_field_picture);
        iv_light_field_picture_pre = findViewById(R.id.iv_light_field_picture_pre);
        sb_light_field_picture = findViewById(R.id.sb_light_field_picture);
        failed_text = findViewById(R.id.failed_text);

        tv_light_field_cancle.setOnClickListener(this);
        tv_light_field_sure.setOnClickListener(this);
        sb_light_field_picture.setOnSeekBarChangeListener(this);
    }

    /**
     * Each early return leaves fileList empty, so any later setBitmap call stops at its bounds
     * check.
     */
    private void initData() {
        Intent intent = getIntent();
        if(intent == null){
            Log.e(TAG, "initData: intent = null");
            return;
        }
        Bundle bundle = intent.getExtras();
        Log.d(TAG, "initData: bundle : " + bundle);
        if(bundle == null){
            Log.e(TAG, "initData: bundle = null");
            return;
        }
        currentPath = bundle.getString("currentPath");
        if(currentPath == null){
            Log.e(TAG, "initData: currentPath = null");
            return;
        }
        // The frame prefix is everything before the last '-'; e.g. "/sd/lf/pic-12_0.jpg" gives
        // "/sd/lf/pic".
        int index = currentPath.lastIndexOf("-");
        if(index == -1){
            Log.e(TAG, "initData: index = -1");
            return;
        }
        String fileName = currentPath.substring(0, index);

        Log.e(TAG, "initData: currentPath =" + currentPath);
        File scrFile;
        // Paths under the internal root are searched in the internal "lightField/" folder; any
        // other path is searched in the external folder.
        if(currentPath.contains(SaveMediaUtils.Internal_SD_Card_Root)){
            scrFile = new File(SaveMediaUtils.getBrilevexInternalPath() + "lightField/");
            if(!scrFile.exists()){
                Log.e(TAG, "initData: file.exists = false");
                return;
            }
        }else {
            String  extraPath = SaveMediaUtils.getBrilevexExternalPath();
            // Without an external folder or SD card, the failure text is shown and the confirm
            // button and seek bar are hidden, so no rename can start.
            if(extraPath == null || !SaveMediaUtils.isHasSDcard()) {
                failed_text.setVisibility(View.VISIBLE);
                tv_light_field_sure.setVisibility(View.INVISIBLE);
                sb_light_field_picture.setVisibility(View.INVISIBLE);
                return;
            }
            scrFile = new File(extraPath);

        }
        // listFiles returns null if the folder cannot be listed; the screen then stays without
        // frames.
        File[] files = scrFile.listFiles();
        if(files == null){
            return;
        }
        String path;
        for (File file : files) {
            path = file.getPath();

            // The full path must start with the prefix, so only files in the listed folder that
            // match the folder in currentPath are collected.
            if(path.startsWith(fileName)){
                fileList.add(file.getPath());
            }
        }
        if(fileList.size() <= 0){
            Log.e(TAG, "initData: fileList.size() = " + fileList.size());
            return;
        }
        // List.sort needs API 24; below that the frames keep the order listFiles returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            fileList.sort(new MyComparator());
        }
        // One seek bar step per frame: 5 frames give progress 0 to 4.
        sb_light_field_picture.setMax(fileList.size() - 1);
        // Disabled until MSG_INIT_COMPLETED, so the user cannot scrub before the selection is
        // known.
        sb_light_field_picture.setEnabled(false);

        for (int i = 0; i < fileList.size(); i++) {
            Log.d(TAG, "initData: ---------  " + fileList.get(i));
            // Stops the scan if the activity was destroyed meanwhile.
            if(isDestroy){
                return;
            }
            // Keeps the largest value; results of -1 or 0 leave selectedIndex at 0.
            int index1 = getSelectedIndex(fileList.get(i));
            if(index1 > selectedIndex){
                selectedIndex = index1;
            }
        }

        mHandler.sendEmptyMessage(MSG_INIT_COMPLETED);
    }

    /**
     * Indexes past the list end are ignored, so an empty list makes every call a no-op.
     */
    private void setBitmap(int index){
        if(index >= fileList.size()){
            return;
        }
        selectedPath = fileList.get(index);
        RequestOptions options = new RequestOptions()
                .error(R.mipmap.photo_album_icon)
                .fitCenter();
        // The overlay view is shown while the main view loads; both listener callbacks then hide
        // it and load the same path into it.
        iv_light_field_picture_pre.setVisibility(View.VISIBLE);
        Glide.with(this)
                .load(selectedPath)
                .apply(options)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        iv_light_field_picture_pre.setVisibility(View.GONE);
                        setPreBitmap(selectedPath);
                        // Returning false lets Glide go on to put the loaded or error drawable
                        // into the main view.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        iv_light_field_picture_pre.setVisibility(View.GONE);
                        setPreBitmap(selectedPath);
                        return false;
                    }
                }).into(iv_light_field_picture);
    }

    private void setPreBitmap(String path){
        RequestOptions options = new RequestOptions()
                .error(R.mipmap.photo_album_icon)
                .fitCenter();
        Glide.with(this)
                .load(path)
                .apply(options)
                .into(iv_light_field_picture_pre);
    }

    /**
     * Orders paths by getIndex, the number between the last '-' and the first '_'; "pic-2_0.jpg"
     * sorts before "pic-10_0.jpg", where plain string order would not.
     */
    private class MyComparator implements Comparator<String> {
        @Override
        public boolean equals(Object obj) {
            return false;
        }

        @Override
        public int compare(String o1, String o2) {
            int index1 = getIndex(o1);
            int index2 = getIndex(o2);
            return index1 - index2;
        }
    }

    /**
     * Reads the number between the last '-' and the first '_': "/sd/lf/pic-12_0.jpg" gives 12.
     * Returns 0 when either character is missing, when they are adjacent, or when the text is not
     * all digits.
     */
    private int getIndex(String path){
        int index = 0;
        String indexStr;
        int index1 = path.indexOf("_");
        int index2 = path.lastIndexOf("-");
        if(index2 != -1 && index1 != -1 && index2 != index1){
            if(index2 + 1 != index1){
                indexStr = path.substring(index2 + 1, index1);
                Log.d(TAG, "getIndex: " + indexStr);
                if(indexStr.length() < 1){
                    return -1;
                }
                if(TextUtils.isDigitsOnly(indexStr)){
                    return Integer.valueOf(indexStr);
                }
            }
        }
        return index;
    }

    /**
     * Reads the number between the last '_' and the first '.', but only when the text between the
     * last '-' and the first '.' has at least 3 characters. For example, "/sd/lf/pic-12_3.jpg" has
     * "12_3" there and returns 3, while "/sd/lf/pic-1.jpg" returns -1. Returns 0 when '-' or '.'
     * is missing.
     */
    private int getSelectedIndex(String path){
        int index = 0;
        String indexStr;
        int index1 = path.indexOf(".");
        int index2 = path.lastIndexOf("-");
        int index3 = path.lastIndexOf("_");
        if(index2 != -1 && index1 != -1 && index2 != index1){
            if(index2 + 1 != index1){
                indexStr = path.substring(index2 + 1, index1);
                Log.d(TAG, "getIndex: " + indexStr);
                if(indexStr.length() < 3){
                    return -1;
                }
                return Integer.valueOf(path.substring(index3 + 1, index1));
            }
        }
        return index;
    }

    /**
     * Replaces the text between the last '_' and the first '.' with number and ends the name in
     * ".jpg": "/sd/lf/pic-12_3.jpg" with 0 gives "/sd/lf/pic-12_0.jpg". Returns path unchanged
     * when '_' or '.' is missing or nothing lies between them.
     */
    private String renameToNumber(String path,int number){
        String indexStr;
        int index1 = path.indexOf(".");
        int index2 = path.lastIndexOf("_");
        if(index2 != -1 && index1 != -1 && index2 != index1){
            if(index2 + 1 != index1){
                indexStr = path.substring(index2 + 1, index1);
                Log.d(TAG, "getIndex: " + indexStr);
                if(indexStr.length() < 1){
                    return path;
                }
                path = path.substring(0,index2+1)  + number + ".jpg";
            }
        }
        return path;
    }

    /**
     * Moves the stored selection to the frame at currentIndex. First, every frame with a nonzero
     * suffix is renamed to suffix 0. Then the chosen frame gets its own position as suffix, which
     * initData reads back as selectedIndex next time. Nothing happens when the chosen frame is
     * already the stored one.
     */
    private void interception(){
        Log.d(TAG, "interception: " + currentIndex + " , " + fileList.size());
        if(currentIndex >= 0){
            if(currentIndex != selectedIndex){
                reloadAblumActivity = true;
                String path ;
                boolean renameTo = false;
                // This local shadows the field, so the field keeps the value from initData.
                int selectedIndex ;
                String newName;
                for (String s : fileList) {
                    if(TextUtils.isEmpty(s)){
                        continue;
                    }
                    selectedIndex = getSelectedIndex(s);
                    path = s;
                    Log.d(TAG, "interception: path = " + path);
                    // Frames already at 0 are left alone; a -1 from getSelectedIndex also counts
                    // as nonzero and is renamed.
                    if(selectedIndex != 0){
                        newName = renameToNumber(path, 0);
                        // Internal paths use File.renameTo only; on external storage a failed File
                        // rename is retried through DocumentFile.
                        if(path.contains(SaveMediaUtils.Internal_SD_Card_Root)){
                            renameTo = new File(path).renameTo(new File(newName));
                        }else {
                            // 外置存储：直接重命名失败时改用 DocumentFile
                            renameTo = new File(path).renameTo(new File(newName));
                            if(!renameTo){
                                // DocumentFile.renameTo takes a bare display name, so the folder
                                // part is cut off.
                                newName = newName.substring(newName.lastIndexOf("/")+1);
                                DocumentFile documentFile = SaveMediaUtils.getDocumentFile(new File(path), false);
                                if(documentFile != null){
                                    renameTo = documentFile.renameTo(newName);
                                }
                            }
                        }
                        Log.d(TAG, "interception: ------ result = " + renameTo);
                    }

                }
                // Takes the path as listed by initData; fileList is not updated by the renames
                // above.
                path = fileList.get(this.currentIndex);
                newName = renameToNumber(path, currentIndex);
                if(newName.contains(SaveMediaUtils.Internal_SD_Card_Root)){
                    renameTo = new File(path).renameTo(new File(newName));
                }else {
                    // 外置存储：直接重命名失败时改用 DocumentFile
                    renameTo = new File(path).renameTo(new File(newName));
                    if(!renameTo){
                        newName = newName.substring(newName.lastIndexOf("/")+1);
                        DocumentFile documentFile = SaveMediaUtils.getDocumentFile(new File(path), false);
                        if(documentFile != null){
                            renameTo = documentFile.renameTo(newName);
                        }
                    }
                }
                Log.d(TAG, "interception: ===========  "
                        + "selectedPath = " + path
                        + " , newName = " + newName
                        + " , result = " + renameTo);
            }
        }
    }

    /**
     * Finishes on a "record_key" broadcast, but only while activityIsBackground reports this
     * activity as not in the background.
     */
    private class MyBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(LightFieldActivity.this.activityIsBackground(LightFieldActivity.this,
                    LightFieldActivity.class.getName())){
                return;
            }
            if(action.equals("record_key")){
                finish();
            }
        }
    }
}
