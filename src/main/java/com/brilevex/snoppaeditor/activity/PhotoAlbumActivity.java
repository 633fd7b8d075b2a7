/*
 * Shows the app's saved photos and videos in a grid, merging records from the local database with
 * matching media-store entries, and lets the user open, select, delete, compress or send items to
 * another app. ListAsyncTask does the loading on a background thread: queryAccount, then
 * getAllList, then initList all fill and sort the shared list fileInfolocation, which
 * onPostExecute hands to the adapter. Selection state is kept in three places at once
 * (SelectSatatu, selectpathlist and each item's select flag), and resetSelectStatu returns all
 * three to the idle state. Deletion, compression and any viewer activity that returns RESULT_OK
 * end by re-sorting or fully reloading the list.
 */
package com.brilevex.snoppaeditor.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.common.Common;
import com.brilevex.common.model.atom.m2model.ImageTime;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.dialog.DelectMediaFileDialog;
import com.brilevex.snoppaeditor.dialog.PreviewTrackDialog;
import com.brilevex.snoppaeditor.dialog.SqueezeMediaFileDialog;
import com.brilevex.snoppaeditor.dialog.SqueezeProgressDialog;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.myutils.CameraUtils;
import com.brilevex.snoppaeditor.myutils.UtilFunction;
import com.brilevex.snoppaeditor.myutils.utilstool;
import com.brilevex.snoppaeditor.myview.Jumpoint;
import com.brilevex.snoppaeditor.myview.loadimageutils.ImageAdapter;
import com.brilevex.snoppaeditor.myview.loadimageutils.MyTrustyGridGridView;
import com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils;
import com.brilevex.snoppaeditor.squeeze.OnSqueezeListener;
import com.brilevex.snoppaeditor.squeeze.SqueezeUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements View.OnClickListener so that a single onClick, dispatching on the view id, serves
 * every toolbar control registered in initView.
 */
public class PhotoAlbumActivity extends BasicAcitivityNoSensor implements View.OnClickListener {
    private static final String TAG = "PhotoAlbumActivity";
    private View back_camera_view;
    private TextView select_icon;
    private ImageView delect, selectall;//删除，全选
    /**
     * fileInfolocation is the list the grid shows, newest first once sorted, and each load refills
     * or replaces it. selectpathlist holds the items currently chosen and must stay in step with
     * each item's isSelect flag, because delete, compress and clip all read it.
     */
    private ArrayList<ImageTime> fileInfolocation, selectpathlist = new ArrayList<>();
    private View whole_view; //大的相对布局
    private MyTrustyGridGridView gv_image;   //照片视频网格控件
    private ImageAdapter gvAdapter;   //自定义的适配器
    private View operation_title;   //全选和删除的水平联系布局
    private View albumtitle;  //照片和视频标题
    private ListAsyncTask searchMediaTask;  //异步任务
    private Vibrator vibrator;   //震动效果控制
    private View delect_view;  //删除的布局
    private View selectall_view;  //全选的布局
    /**
     * True while the grid is in multi-select mode; a short tap then toggles an item's selection
     * instead of opening it.
     */
    private boolean SelectSatatu;  //选择状态记录
    /**
     * Paths containing this prefix are treated as light-field pictures. Only the frame whose text
     * between the last '-' and the last '_' is 0 is listed, and deleting that frame removes the
     * whole numbered set.
     */
    private String lightFieldHead = "brilevex-lightField-picture-"; //光场照片的名称前缀
    /**
     * Only queryAccount adds to this list, using database paths. A database path seen a second
     * time has its record deleted, and getAllList skips any media-store row whose path is already
     * here. The list is cleared before every reload so the next pass starts empty.
     */
    private List<String> pathList = new ArrayList<>();   //照片和视频路径集合，为了筛选去重

    /**
     * Blocking dialog shown while MyDelectFileAsyncTask runs; it is kept in a field so
     * onPostExecute can dismiss it.
     */
    private PreviewTrackDialog compoundBitmapDialog;

    //照片和视频处理的handler
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 0 is handled. queryAccount posts it from the background thread with a
            // copy of the list. The handler was created together with the activity, so this code
            // runs on the main thread, where the adapter may safely be updated. Sorting the copy
            // leaves the sorting of fileInfolocation itself to initList.
            if (msg.what == 0) {
                @SuppressWarnings("unchecked")
                ArrayList<ImageTime> list = (ArrayList<ImageTime>) msg.obj;
                Collections.sort(list, new FileComparator());
                if (gvAdapter != null) {
                    gvAdapter.setData(list);
                }
                Log.e(TAG, "handleMessage: fileInfolocation= " + list.size());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photoalbumactivitylayout);
        // initView must run first because it creates gv_image and gvAdapter, which the column
        // setup below and the task's onPostExecute both use.
        initView();
        //异步任务处理
        if (searchMediaTask != null) {
            searchMediaTask.cancel(true);
            searchMediaTask = null;
        }
        // Loading runs off the main thread because it queries the database, the media store and
        // the file system.
        searchMediaTask = new ListAsyncTask();
        searchMediaTask.execute();
        hideBottomUIMenu();
        Log.e(TAG, "onCreate: ");
        // SqueezeUtils reports every compression event to onSqueezeListener, which drives the
        // progress dialog and the reload.
        squeezeUtils = new SqueezeUtils(onSqueezeListener);

        // 通过横竖屏来控制大小格式
        int orientation = getResources().getConfiguration().orientation;
        // Landscape gets four columns and the short title bars, portrait gets two columns and the
        // tall bars; any other orientation value keeps the layout's defaults.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gv_image.setNumColumns(4);
            changeOperationViewSize(false);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            gv_image.setNumColumns(2);
            changeOperationViewSize(true);
        }
    }

    // 横竖屏适应
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs when the system delivers the change to the running activity. Unlike onCreate, any
        // orientation that is not landscape is treated as portrait here.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gv_image.setNumColumns(4);
            changeOperationViewSize(false);
        } else {
            gv_image.setNumColumns(2);
            changeOperationViewSize(true);
        }
    }

    //销毁任务，结束震动
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a load still
        // running cannot push data into this destroyed activity's adapter.
        if (searchMediaTask != null) {
            searchMediaTask.cancel(true);
            searchMediaTask = null;
        }
        // Stops any vibration still playing from the delete button's pattern.
        vibrator.cancel();
    }

    /**
     * 根据横竖屏调整标题栏高度
     * @param boo 是否竖屏
     */
    private void changeOperationViewSize(boolean boo) {
        // Both casts require albumtitle to sit in a LinearLayout and operation_title in a
        // RelativeLayout; any other parent layout makes them throw ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) albumtitle.getLayoutParams();
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) operation_title.getLayoutParams();
            if (boo) {
                // Heights are given in dp and converted to pixels, so the bars keep the same
                // physical size at every screen density. Portrait uses 50 and 60 dp, landscape 35
                // and 40 dp.
                params.height = UtilFunction.dip2px(this, 50);
                params1.height = UtilFunction.dip2px(this, 60);
            } else {
                params.height = UtilFunction.dip2px(this, 35);
                params1.height = UtilFunction.dip2px(this, 40);
            }
            albumtitle.setLayoutParams(params);
            operation_title.setLayoutParams(params1);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        whole_view = findViewById(R.id.whole_view);
        //震动效果
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The adapter starts bound to this empty list, and the load later replaces its contents
        // through setData.
        fileInfolocation = new ArrayList<>();
        gv_image = findViewById(R.id.gv_image);
        //新建适配器，传入自己视图
        gvAdapter = new ImageAdapter(this, fileInfolocation);
        //给gridview添加适配器
        gv_image.setAdapter(gvAdapter);
        //调用适配器的setData方法
        gvAdapter.setData(fileInfolocation);
        // Short and long presses use separate listeners: a long press enters select mode, while a
        // short press either toggles a selection or opens the item.
        gv_image.setOnItemClickListener(mOnItemClick);
        gv_image.setOnItemLongClickListener(mOnItemLongClick);

        //水平列表
        operation_title = findViewById(R.id.operation_title);
        operation_title.setOnClickListener(this);
        albumtitle = findViewById(R.id.albumtitle);
        //删除控件
        delect = findViewById(R.id.delect);
        //删除控件管理视图
        delect_view = findViewById(R.id.delect_view);
        //全选
        selectall = findViewById(R.id.selectall);
        selectall_view = findViewById(R.id.selectall_view);
        //返回
        back_camera_view = findViewById(R.id.back_camera_view);
        //选择控件
        select_icon = findViewById(R.id.select_icon);

        // Both buttons act on the current selectpathlist, through clickClip and showSqueezeDialog.
        tv_photo_album_clip = (TextView) findViewById(R.id.tv_photo_album_clip);
        tv_photo_album_squeeze = (TextView) findViewById(R.id.tv_photo_album_squeeze);

        back_camera_view.setOnClickListener(this);
        select_icon.setOnClickListener(this);
        delect.setOnClickListener(this);
        delect_view.setOnClickListener(this);
        selectall.setOnClickListener(this);
        selectall_view.setOnClickListener(this);
        tv_photo_album_clip.setOnClickListener(this);
        tv_photo_album_squeeze.setOnClickListener(this);


    }

    //长按事件
    private AdapterView.OnItemLongClickListener mOnItemLongClick = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            //如果position大于fileInfolocation.size() 出现异常
            if (position > fileInfolocation.size() - 1) {
                return true;
            }
            //如果是选择的话，返回true状态
            if (SelectSatatu) {
                return true;
            }
            //将选择状态置为初始
            resetSelectStatu();
            ImageTime image = null;
            try {
                //获取长按的实体类
                image = fileInfolocation.get(position);
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            if (image == null) {
                return true;
            }
            //长按进入选择状态
            SelectSatatu = true;
            gvAdapter.setSelectIconVisible(SelectSatatu);
            select_icon.setText(getString(R.string.m2_cancle));
            //将选择的图片地址添加进去
            selectpathlist.add(image);
            //改变删除图标
            delect.setBackgroundResource(R.mipmap.icon_album_del_pressed);
            //将本身为被选择
            image.setSelect(true);
            //更新数据
            gvAdapter.notifyDataSetChanged();
            // Shows the delete/select-all bar; onBackPressed uses this visibility to decide
            // whether Back leaves select mode or leaves the activity.
            if (operation_title.getVisibility() == View.GONE) {
                operation_title.setVisibility(View.VISIBLE);
            }
            return true;
        }
    };

    //点击事件
    private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            //防止重复点击，点击控制是在一秒之内
            if (System.currentTimeMillis() - clickTime < 1000) {
                return;
            }
            clickTime = System.currentTimeMillis();
            if (position > fileInfolocation.size() - 1) {
                return;
            }
            ImageTime image = null;
            //获取实体类，如果没有的话返回
            try {
                image = fileInfolocation.get(position);
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            if (image == null) {
                return;
            }
            //如果是选择的话，长按触发
            if (SelectSatatu) {
                if (selectpathlist == null) {
                    selectpathlist = new ArrayList<ImageTime>();
                }
                //如果是被选择了，点击取消则去除
                if (image.isSelect()) {
                    //去除图片状态
                    image.setSelect(false);
                    selectpathlist.remove(image);
                } else {
                    //没有被选择则添加集合
                    selectpathlist.add(image);
                    //图标改变
                    delect.setBackgroundResource(R.mipmap.icon_album_del_pressed);
                    image.setSelect(true);
                }
                //如果被选择都取消了，则回到初始状态
                if (selectpathlist.size() == 0) {
                    if (operation_title.getVisibility() == View.VISIBLE) {
                        operation_title.setVisibility(View.GONE);
                    }
                    delect.setBackgroundResource(R.mipmap.icon_album_del_unpressed);
                    SelectSatatu = false;
                    gvAdapter.setSelectIconVisible(SelectSatatu);
                    select_icon.setText(getString(R.string.m2_select));
                }
                //刷新
                gvAdapter.notifyDataSetChanged();
            } else {
                //不是选择的话，则是实现点击跳转
                Bundle bundle = new Bundle();
                try {
                    //按照照片名称前缀判断是否为光场照片，并跳转到光场照片的Activity中去
                    if (image.getFilePath().contains(lightFieldHead)) {
                        bundle.putString("currentPath", image.getFilePath());
                        Intent intent = new Intent(PhotoAlbumActivity.this, LightFieldActivity.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1234);
                    } else {
                        //不是的话，跳转到照片视频一起的Activity中去
                        bundle.putInt("position", position);
                        bundle.putInt("from", 0);
                        // The list travels as a Serializable extra, so every ImageTime in it must
                        // be serializable when the Intent is delivered.
                        bundle.putSerializable("medialist", fileInfolocation);
                        Intent intent = new Intent(PhotoAlbumActivity.this, M2MediaActivity.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1234);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    //定义一个时间变量
    private long clickTime;
    private TextView tv_photo_album_clip;
    /**
     * A new delete task is created for every confirmed delete; this field only keeps the latest
     * one.
     */
    private MyDelectFileAsyncTask myDelectFileAsyncTask;
    /**
     * Records whether the select-all control last selected everything, so that the next press
     * clears the selection instead; resetSelectStatu does not reset it.
     */
    private boolean hasSelectAll;
    //是否保留该文件
    private boolean isSave = false;
    private TextView tv_photo_album_squeeze;
    private SqueezeMediaFileDialog squeezeMediaFileDialog;// 压缩对话框
    private SqueezeProgressDialog squeezeProgressDialog;// 压缩进度对话框
    /**
     * Created in onCreate; clickSqueeze checks it for null before use.
     */
    private SqueezeUtils squeezeUtils;
    private TextView tv_squeeze_progress;// 压缩进度

    /**
     * 从数据库读取APP保存的照片视频，删除已不存在或重复的记录
     */
    private void queryAccount() {
        // Without the ORM instance no database records are read and pathList stays empty, so
        // getAllList then lists every matching media-store file.
        if (Common.getInstance().getmLiteOrm() == null) {
            return;
        }
        ArrayList<ImageTime> images = Common.getInstance().getmLiteOrm().query(ImageTime.class);
        if (images != null && images.size() > 0) {
            // A fresh list is built only when the database returns records; otherwise
            // fileInfolocation keeps its current contents, which a reload has just cleared.
            fileInfolocation = new ArrayList<>();
            for (ImageTime image : images) {
                if (image == null) {
                    continue;
                }
                String filePath = image.getFilePath();
                Log.e(TAG, "queryAccount: filepath =" + filePath);
                // A record whose file is missing from disk is deleted from the database instead of
                // being shown.
                if (new File(filePath).exists()) {
                    // isSave is set back to true for each existing file before the light-field
                    // test, so a previous file's result does not carry over.
                    isSave = true;
                    if (filePath.contains(lightFieldHead)) {
                        try {
                            // Keeps only frame 0 of a light-field set: the text between the last
                            // '-' and the last '_' must be 0. A name ending in -0_0.jpg gives 0
                            // and the record is listed; one ending in -3_0.jpg gives 3 and is
                            // hidden but stays in the database. If no '_' follows that '-',
                            // substring throws and the file is treated as an ordinary picture.
                            isSave = "0".equals(filePath.substring(filePath.lastIndexOf("-") + 1, filePath.lastIndexOf("_")));
                            image.setLightFiled(true);
                        } catch (Exception e) {
                            isSave = true;
                            image.setLightFiled(false);
                        }
                    } else {
                        image.setLightFiled(false);
                    }
                    if (isSave) {
                        // A path already seen earlier in this pass is a duplicate record, so it is
                        // removed from the database and only the first copy is listed.
                        if (pathList.contains(filePath)) {
                            Common.getInstance().getmLiteOrm().delete(image);
                        } else {
                            pathList.add(filePath);

                            fileInfolocation.add(image);
                        }
                    }
                } else {
                    Common.getInstance().getmLiteOrm().delete(image);
                }
            }
            // Message 0 is posted only when the database returned records. The handler then sorts
            // a copy of the list and hands it to the adapter on the thread that created the handler.
            handler.obtainMessage(0, new ArrayList<>(fileInfolocation)).sendToTarget();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The delete control vibrates even when nothing is selected, and opens the confirm dialog
        // only when at least one item is chosen.
        if (id == R.id.delect || id == R.id.delect_view) {
            if (vibrator != null) {
                vibrator.vibrate(pattern, -1);
            }
            if (selectpathlist.size() < 1) {
                return;
            }
            showDelectDialog();
        }
        // Select-all toggles on hasSelectAll. It changes only the selection and the delete icon,
        // not SelectSatatu or the visibility of the select icons.
        if (id == R.id.selectall || id == R.id.selectall_view) {
            if (hasSelectAll) {
                hasSelectAll = false;
                if (selectpathlist != null) {
                    selectpathlist.clear();
                }
                for (ImageTime image : fileInfolocation) {
                    image.setSelect(false);
                }
                delect.setBackgroundResource(R.mipmap.icon_album_del_unpressed);
            } else {
                hasSelectAll = true;
                for (ImageTime image : fileInfolocation) {
                    // The contains check keeps items chosen earlier from being added a second
                    // time.
                    if (!selectpathlist.contains(image)) {
                        selectpathlist.add(image);
                    }
                    image.setSelect(true);
                }
                delect.setBackgroundResource(R.mipmap.icon_album_del_pressed);
            }
            gvAdapter.notifyDataSetChanged();
        }
        if (id == R.id.select_icon) {
            // The select text toggles select mode. Entering it only shows the bar with nothing
            // chosen; leaving it clears every selection and the select-all toggle.
            SelectSatatu = !SelectSatatu;
            if (SelectSatatu) {
                select_icon.setText(getString(R.string.m2_cancle));
                operation_title.setVisibility(View.VISIBLE);
            } else {
                select_icon.setText(getString(R.string.m2_select));
                resetSelectStatu();
                hasSelectAll = false;
            }
            gvAdapter.setSelectIconVisible(SelectSatatu);
        }
        if (id == R.id.back_camera_view) {
            finish();
        }
        // The earlier checks are separate ifs while these two form an else-if chain; because a
        // view has only one id, at most one branch runs for a click.
        if (id == R.id.tv_photo_album_clip) {
            clickClip();
        } else if (id == R.id.tv_photo_album_squeeze) {
            // 点击了压缩按钮
            showSqueezeDialog();
        }
    }

    /**
     * 初始化状态
     */
    private void resetSelectStatu() {
        // Returns the screen to idle: bar hidden, delete icon unpressed, select mode off,
        // selection list emptied and every item's flag cleared, followed by a single adapter
        // refresh.
        if (selectpathlist == null) {
            selectpathlist = new ArrayList<ImageTime>();
        }
        if (operation_title.getVisibility() == View.VISIBLE) {
            operation_title.setVisibility(View.GONE);
        }
        delect.setBackgroundResource(R.mipmap.icon_album_del_unpressed);
        SelectSatatu = false;
        gvAdapter.setSelectIconVisible(SelectSatatu);
        select_icon.setText(getString(R.string.m2_select));
        if (selectpathlist != null) {
            selectpathlist.clear();
        }
        for (ImageTime image : fileInfolocation) {
            image.setSelect(false);
        }
        gvAdapter.notifyDataSetChanged();
    }

    /**
     * Vibrator pattern: wait 1 ms, then vibrate for 20 ms. With repeat set to -1 in onClick, it
     * plays once.
     */
    private long[] pattern = { // 停止 开启
            1, 20
    };

    /**
     * 返回结果验证
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult: requestCode=" + requestCode + ",resultCode=" + resultCode);
        // 1234 is the request code used for both viewer activities. On RESULT_OK this clears
        // fileInfolocation and pathList and starts a fresh load that replaces any load still
        // running, the same steps as reloadMediaData.
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            if (fileInfolocation != null) {
                fileInfolocation.clear();
            }
            if (pathList != null) {
                pathList.clear();
            }
            if (searchMediaTask != null) {
                searchMediaTask.cancel(true);
                searchMediaTask = null;
            }
            searchMediaTask = new ListAsyncTask();
            searchMediaTask.execute();
        }
    }

    @Override
    public void onBackPressed() {
        // 处于选择状态时，返回键先取消选择
        if (operation_title.getVisibility() == View.VISIBLE) {
            resetSelectStatu();
            return;
        }
        super.onBackPressed();
    }

    /**
     * 异步任务类的实现
     */
    private class ListAsyncTask extends AsyncTask<Void, Void, ArrayList<ImageTime>> {

        @Override
        protected ArrayList<ImageTime> doInBackground(Void... voids) {
            // The order matters: database records come first so that pathList is filled before the
            // media-store scan checks it, and the sort runs last. All three steps work on the
            // shared fileInfolocation field, which is also the return value.
            queryAccount();
            getAllList();
            initList();
            return fileInfolocation;
        }

        @Override
        protected void onPostExecute(ArrayList<ImageTime> imageTimes) {
            // Runs on the main thread, so the adapter is updated here; the handler message from
            // queryAccount may already have shown the database part of the list.
            gvAdapter.setData(imageTimes);
        }
    }



    //压缩方法统一回调
    private OnSqueezeListener onSqueezeListener = new OnSqueezeListener() {
        // Holds the last formatted progress text; it is written only inside the runOnUiThread
        // block.
        private String progressValue;

        @Override
        public void onSqueezeStart(String currentPath, int remainCount) {
            Log.i(TAG, "onCodeStart: current_path = " + currentPath + " , remain_count = " + remainCount);
            // showSqueezeProgressDialog returns early while its dialog is showing, so repeated
            // start events do not stack dialogs.
            showSqueezeProgressDialog();
        }

        @Override
        public void onSqueezeError(String currentPath, String what, int remainCount) {
            Log.i(TAG, "onCodeError: current_path = " + currentPath + " , remain_count = " + remainCount + " , what = " + what);
            // The dialog closes only when remainCount reaches 0, so an error on one file leaves it
            // open while other files remain.
            if (remainCount == 0) {
                if (squeezeProgressDialog != null) {
                    if (squeezeProgressDialog.isShowing()) {
                        squeezeProgressDialog.dismiss();
                    }
                }
            }
        }

        @Override
        public void onSqueezeProgress(String currentPath, int remainCount, final double progress) {
            // Posted to the UI thread because views may only be changed there. The null and
            // visibility checks skip updates that arrive before the dialog has set
            // tv_squeeze_progress.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (tv_squeeze_progress != null && tv_squeeze_progress.getVisibility() == View.VISIBLE) {
                        // %04.2f prints two decimals in a field at least four characters wide,
                        // padded with zeros: 5.3 becomes 5.30% and 12.5 becomes 12.50%.
                        progressValue = String.format("%04.2f%%", progress);
                        Log.d(TAG, "onCodeProgress run: progress = " + progress + " , progressValue = " + progressValue);
                        tv_squeeze_progress.setText(progressValue);
                    }
                }
            });
        }

        @Override
        public void onSqueezeCompleted(String currentPath, int remainCount) {
            Log.i(TAG, "onCodeCompleted: current_path = " + currentPath + " , remain_count = " + remainCount);
            // Each finished output path goes to CameraUtils.saveMedia. reloadMediaData then
            // rebuilds the list on every completion, not only the last one.
            updateSqueezeVideo(currentPath);
            if (remainCount == 0) {
                if (squeezeProgressDialog != null) {
                    if (squeezeProgressDialog.isShowing()) {
                        squeezeProgressDialog.dismiss();
                    }
                }
            }
            reloadMediaData();
        }
    };

    /**
     * 重新搜索指定文件夹下的媒体文件
     */
    private void reloadMediaData() {
        // Clearing pathList is required: otherwise queryAccount would treat every database path as
        // a duplicate and delete its record.
        if (fileInfolocation != null) {
            fileInfolocation.clear();
        }
        if (pathList != null) {
            pathList.clear();
        }
        // Any load still running is cancelled so that two tasks do not fill the shared list at the
        // same time.
        if (searchMediaTask != null) {
            searchMediaTask.cancel(true);
            searchMediaTask = null;
        }
        searchMediaTask = new ListAsyncTask();
        searchMediaTask.execute();
    }

    /**
     * 更新压缩完成后的mp4到数据库
     *
     * @param currentPath 压缩完成的文件路径
     */
    private void updateSqueezeVideo(String currentPath) {
        CameraUtils.getInstance().saveMedia(currentPath, false);
    }

    /**
     * 删除对话框
     */
    private DelectMediaFileDialog delectMediaFileDialog;

    /**
     * 删除照片对话框
     */
    private void showDelectDialog() {
        // A second tap while the dialog is open is ignored; otherwise a new dialog is built each
        // time.
        if (delectMediaFileDialog != null && delectMediaFileDialog.isShowing()) {
            return;
        }
        delectMediaFileDialog = null;
        delectMediaFileDialog = new DelectMediaFileDialog(PhotoAlbumActivity.this, R.style.NoDialogTitlAndTransparent);
        utilstool.dialogSetHideBottomUIMenu(delectMediaFileDialog);
        delectMediaFileDialog.show();
        delectMediaFileDialog.setCanceledOnTouchOutside(true);
        delectMediaFileDialog.setCancelable(true);
        View dialogView = delectMediaFileDialog.getDialogView();
        TextView noexit = (TextView) dialogView.findViewById(R.id.noexit);
        TextView yesexit = (TextView) dialogView.findViewById(R.id.yesexit);
        noexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel re-sorts the list and drops the whole selection, so the user has to
                // choose again.
                initList();
                resetSelectStatu();
                delectMediaFileDialog.dismiss();
            }
        });
        yesexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm starts a new delete task and closes this dialog; from here the task's
                // own blocking dialog takes over.
                if (myDelectFileAsyncTask != null) {
                    myDelectFileAsyncTask = null;
                }
                myDelectFileAsyncTask = new MyDelectFileAsyncTask();
                myDelectFileAsyncTask.execute();
                delectMediaFileDialog.dismiss();
            }
        });
    }


    /**
     * 异步任务
     * 删除原始数据
     */
    private class MyDelectFileAsyncTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The blocking dialog appears on the main thread before the background deletion
            // starts.
            showCompoundBitmapDialog();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            if (selectpathlist != null) {
                // Iterates over a copy because items that are deleted successfully are removed
                // from selectpathlist inside the loop.
                ArrayList<ImageTime> selectlist = new ArrayList<>();
                selectlist.clear();
                selectlist.addAll(selectpathlist);
                for (ImageTime image : selectlist) {
                    String filePath = image.getFilePath();
                    if (filePath.contains(lightFieldHead)) {
                        // Light-field files are deleted as a set. The path is cut after its last
                        // '-', then the numbers 0 to 29 are tried with the suffixes i_0.jpg and
                        // i_i.jpg. For i = 3 that is ...-3_0.jpg and ...-3_3.jpg; for i = 0 both
                        // names point to the same file.
                        String substring = filePath.substring(0, filePath.lastIndexOf("-") + 1);
                        for (int i = 0; i < 30; i++) {
                            File file = new File(substring + i + "_0.jpg");
                            if (file.exists()) {
                                // Paths under SaveMediaUtils.Internal_SD_Card_Root use
                                // File.delete, and all other paths go through
                                // SaveMediaUtils.deleteFile. An item leaves selectpathlist as soon
                                // as any one of its files is deleted.
                                if (file.getAbsolutePath().startsWith(SaveMediaUtils.Internal_SD_Card_Root)) {
                                    if (file.delete()) {
                                        selectpathlist.remove(image);
                                    }
                                } else {
                                    if (SaveMediaUtils.deleteFile(file)) {
                                        selectpathlist.remove(image);
                                    }
                                }
                            }
                            File file1 = new File(substring + i + "_" + i + ".jpg");
                            if (file1.exists()) {
                                if (file1.getAbsolutePath().startsWith(SaveMediaUtils.Internal_SD_Card_Root)) {
                                    if (file1.delete()) {
                                        selectpathlist.remove(image);
                                    }
                                } else {
                                    if (SaveMediaUtils.deleteFile(file1)) {
                                        selectpathlist.remove(image);
                                    }
                                }
                            }
                        }
                    } else {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // For ordinary files the same storage split applies. An item still in
                            // selectpathlist after this loop is one whose deletion failed.
                            if (file.getAbsolutePath().startsWith(SaveMediaUtils.Internal_SD_Card_Root)) {
                                if (file.delete()) {
                                    selectpathlist.remove(image);
                                }
                            } else {
                                if (SaveMediaUtils.deleteFile(file)) {
                                    selectpathlist.remove(image);
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Iterates over a copy so that items can be removed from fileInfolocation during the
            // loop. A selected item no longer in selectpathlist was deleted and is dropped; one
            // still there failed and stays in the grid.
            ArrayList<ImageTime> allList = new ArrayList<>();
            allList.clear();
            allList.addAll(fileInfolocation);
            for (ImageTime temp : allList) {
                if (temp.isSelect()) {
                    if (!selectpathlist.contains(temp)) {
                        fileInfolocation.remove(temp);
                    }
                    gvAdapter.setData(fileInfolocation);
                }
            }
            if (fileInfolocation.size() > 0) {
                // After the last sort the first item is the newest, so its path is saved as the
                // last media path; an empty string is stored when nothing remains.
                utilstool.saveLast_Media_Path(PhotoAlbumActivity.this, fileInfolocation.get(0).getFilePath());
            } else {
                utilstool.saveLast_Media_Path(PhotoAlbumActivity.this, "");
            }
            //重新初始化数据，首先清空所有的选中状态
            initList();
            resetSelectStatu();

            // Dismissing the dialog runs its dismiss listener, which clears the compounding flag
            // and stops the animation.
            if (compoundBitmapDialog != null) {
                if (compoundBitmapDialog.isShowing()) {
                    compoundBitmapDialog.dismiss();
                }
            }
        }
    }

    /**
     * 显示对话框
     */
    protected void showCompoundBitmapDialog() {
        // Only one processing dialog exists at a time. The user cannot cancel it, so it stays
        // until MyDelectFileAsyncTask dismisses it.
        if (compoundBitmapDialog != null && compoundBitmapDialog.isShowing()) {
            return;
        }
        compoundBitmapDialog = null;
        compoundBitmapDialog = new PreviewTrackDialog(this, R.style.NoDialogTitlAndTransparent);
        utilstool.dialogSetHideBottomUIMenu(compoundBitmapDialog);
        compoundBitmapDialog.show();
        // 标记正在处理中
        AppControlModel.getInstance().compounding = true;
        compoundBitmapDialog.setCanceledOnTouchOutside(false);
        compoundBitmapDialog.setCancelable(false);
        View dialogView = compoundBitmapDialog.getDialogView();
        final Jumpoint jumpoint = (Jumpoint) dialogView.findViewById(R.id.jumpoint);
        TextView describe = (TextView) dialogView.findViewById(R.id.describe);
        describe.setText(R.string.m2_being_processed);
        jumpoint.setUpdateUI();
        ImageView cancle_preview = (ImageView) dialogView.findViewById(R.id.cancle_preview);
        cancle_preview.setVisibility(View.GONE);
        // The dismiss listener undoes the compounding flag and the jumpoint animation started
        // above, so both last exactly as long as the dialog.
        compoundBitmapDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppControlModel.getInstance().compounding = false;
                jumpoint.stopUpdateUI();
            }
        });
    }

    /**
     * 从媒体库查询APP的照片和视频
     */
    private void getAllList() {
        // Videos and images come from two separate media-store queries, each sorted newest first
        // by date taken and then by id; only rows whose path contains the fixed marker string are
        // used.
        Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION};
        String[] projectionPhotos = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
        Cursor mCursor = null;
        Cursor iCursor = null;
        try {
            mCursor = getContentResolver().query(mVideoUri, projection, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC," + MediaStore.Video.Media._ID + " DESC");
            iCursor = getContentResolver().query(mImageUri, projectionPhotos, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC," + MediaStore.Images.Media._ID + " DESC");
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    String filepath = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    ImageTime fileInfo = new ImageTime();
                    if (filepath != null && filepath.contains("brilevex")) {
                        Log.e(TAG, "getAllList111: filepathvideo =" + filepath);
                        // Paths already listed from the database are skipped so that an item is
                        // not shown twice.
                        if (pathList.contains(filepath)) {
                            continue;
                        }
                        File file = new File(filepath);
                        if (!file.exists()) {
                            continue;
                        }
                        Log.e(TAG, "getAllList222: filepathvideo =" + filepath);
                        fileInfo.setFilePath(filepath);
                        fileInfo.setFileName(file.getName());
                        fileInfo.setFileSize(CameraUtils.getInstance().formatFileSize(file.length()));
                        long fTime = file.lastModified();
                        fileInfo.setTime(fTime);
                        String format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(fTime);
                        fileInfo.setFormatterTime(format);
                        // DURATION is read as text and then parsed. When parsing fails, a file
                        // longer than 1 byte is given 1000 ms so it is kept, while a file of 0 or
                        // 1 bytes keeps 0.
                        String tim = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                        int tpm_time = 0;
                        try {
                            tpm_time = Integer.parseInt(tim);
                        } catch (Exception e) {
                            Log.e(TAG, "getAllList:parseInt Exception  e =" + e);
                            if (file.length() > 1) {
                                tim = "1000";
                                tpm_time = Integer.parseInt(tim);
                            }
                        }
                        Log.d(TAG, "getAllList: tpm_time =" + tpm_time);
                        // Videos shorter than 150 ms are removed from storage and never listed;
                        // for example, a duration of 0 from a failed parse of a tiny file ends up
                        // here.
                        if (tpm_time < 150) {
                            try {
                                file.delete();
                                if (file.getAbsolutePath().startsWith(SaveMediaUtils.Internal_SD_Card_Root)) {
                                    file.delete();
                                } else {
                                    SaveMediaUtils.deleteFile(file);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "getAllList:delete Exception  e =" + e);
                            }
                            continue;
                        }
                        fileInfo.setVideotime(tim);
                        fileInfo.setVideo(true);
                        fileInfo.setLightFiled(false);
                        fileInfolocation.add(fileInfo);
                    }
                }
            }
            if (iCursor != null) {
                while (iCursor.moveToNext()) {
                    String filepathpicture = iCursor.getString(iCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    ImageTime fileInfo = new ImageTime();
                    if (filepathpicture != null && filepathpicture.contains("brilevex")) {
                        Log.e(TAG, "getAllList111: filepathpicture =" + filepathpicture);
                        if (pathList.contains(filepathpicture)) {
                            continue;
                        }
                        File file = new File(filepathpicture);
                        if (!file.exists()) {
                            continue;
                        }
                        Log.e(TAG, "getAllList222: filepathpicture =" + filepathpicture);
                        fileInfo.setFilePath(filepathpicture);
                        fileInfo.setFileName(file.getName());
                        fileInfo.setFileSize(CameraUtils.getInstance().formatFileSize(file.length()));
                        long fTime = file.lastModified();
                        fileInfo.setTime(fTime);
                        String format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(fTime);
                        fileInfo.setFormatterTime(format);
                        // DNG pictures are flagged and also record their EXIF orientation, read
                        // through UtilFunction.
                        if (filepathpicture.endsWith(".dng")) {
                            fileInfo.setDng(true);
                            fileInfo.setPicturedegress(UtilFunction.getExifOrientation(filepathpicture));
                        } else {
                            fileInfo.setDng(false);
                        }
                        fileInfo.setVideotime("0");
                        fileInfo.setVideo(false);
                        // Applies the same frame-0 rule as queryAccount, so only the light-field
                        // frame with index 0 is listed.
                        isSave = true;
                        if (filepathpicture.contains(lightFieldHead)) {
                            try {
                                isSave = "0".equals(filepathpicture.substring(filepathpicture.
                                        lastIndexOf("-") + 1, filepathpicture.lastIndexOf("_")));
                                fileInfo.setLightFiled(true);
                            } catch (Exception e) {
                                isSave = true;
                                fileInfo.setLightFiled(false);
                            }
                        } else {
                            fileInfo.setLightFiled(false);
                        }
                        if (isSave) {
                            fileInfolocation.add(fileInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "getSavePath: Exception trying to find latest media");
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
            if (iCursor != null) {
                iCursor.close();
            }
        }
    }

    private void initList() {
        try {
            // Sorts fileInfolocation in place with FileComparator, newest modification time first;
            // an exception is only logged.
            FileComparator comparator = new FileComparator();
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            Collections.sort(fileInfolocation, comparator);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class FileComparator implements Comparator<ImageTime> {

        @Override
        public int compare(ImageTime o1, ImageTime o2) {
            // Sorts by getTime, largest first. With o1 at 100 and o2 at 200 the result is 1, so
            // the item at 200 comes first; equal times give 0.
            return (o2.getTime() > o1.getTime() ? 1 : (o2.getTime() == o1.getTime() ? 0 : -1));
        }

    }

    /**
     * Both answers close the dialog, compress the current selection and then reset the selection.
     * They differ only in the flag passed to clickSqueeze: true for the no button, false for the
     * yes button.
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
        View dialogView = squeezeMediaFileDialog.getDialogView();
        TextView noexit = (TextView) dialogView.findViewById(R.id.tv_squeeze_noexit);
        TextView yesexit = (TextView) dialogView.findViewById(R.id.tv_squeeze_yesexit);
        noexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                squeezeMediaFileDialog.dismiss();
                // clickSqueeze must run before resetSelectStatu, because the reset empties
                // selectpathlist, which squeezeUtils.init receives.
                clickSqueeze(true);
                resetSelectStatu();
            }
        });
        yesexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                squeezeMediaFileDialog.dismiss();
                clickSqueeze(false);
                resetSelectStatu();
            }
        });
    }

    /**
     * 压缩进度对话框
     */
    protected void showSqueezeProgressDialog() {
        // Same single-instance, non-cancellable pattern as the delete dialog; onSqueezeListener
        // closes it once remainCount reaches 0.
        if (squeezeProgressDialog != null && squeezeProgressDialog.isShowing()) {
            return;
        }
        squeezeProgressDialog = null;
        squeezeProgressDialog = new SqueezeProgressDialog(this, R.style.NoDialogTitlAndTransparent);
        utilstool.dialogSetHideBottomUIMenu(squeezeProgressDialog);
        squeezeProgressDialog.show();
        // 标记正在处理中
        AppControlModel.getInstance().compounding = true;
        squeezeProgressDialog.setCanceledOnTouchOutside(false);
        squeezeProgressDialog.setCancelable(false);
        View dialogView = squeezeProgressDialog.getDialogView();
        // Kept in a field so that onSqueezeProgress can write into it; it starts at 0%.
        tv_squeeze_progress = (TextView) dialogView.findViewById(R.id.tv_squeeze_progress);
        TextView describe = (TextView) dialogView.findViewById(R.id.tv_squeeze_describe);
        describe.setText(R.string.m2_being_processed);
        tv_squeeze_progress.setText("0%");
        ImageView cancle_preview = (ImageView) dialogView.findViewById(R.id.iv_squeeze_cancle_preview);
        cancle_preview.setVisibility(View.GONE);
        squeezeProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppControlModel.getInstance().compounding = false;
            }
        });
    }

    /**
     * Turns each selected file into a file Uri and sends them all with ACTION_SEND_MULTIPLE to one
     * fixed external activity. If starting it throws, for example ActivityNotFoundException when
     * that app is not installed, a fixed web page opens in a viewer instead.
     */
    private void clickClip() {
        try {
            ArrayList<Uri> imageUris = new ArrayList<>();
            for (ImageTime imageTime : selectpathlist) {
                imageUris.add(Uri.fromFile(new File(imageTime.getFilePath())));
            }

            Intent newintent = new Intent(Intent.ACTION_SEND_MULTIPLE);

            ComponentName comp = new ComponentName("com.frontrow.vlog", "com.frontrow.vlog.ui.main.MainActivity");
            newintent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            newintent.setComponent(comp);
            startActivity(newintent);
        } catch (Exception e) {
            e.printStackTrace();
            // 无法打开剪辑应用时打开其网页
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vlognow.me/")));
        }
    }

    private void clickSqueeze(boolean delectSource) {
        // init receives the selection and the flag. Each failure type maps to one of two toasts
        // and returns before start. NumberFormatException is caught before
        // IllegalArgumentException because it is a subclass, and Java rejects a subclass catch
        // placed after its superclass.
        if (squeezeUtils != null) {
            try {
                squeezeUtils.init(selectpathlist, delectSource);
            } catch (NoSuchMethodException e) {
                // 匹配不到方法，与系统版本不匹配
                e.printStackTrace();
                CameraUtils.getInstance().showToast(this, R.string.m2_photo_album_de_squeeze_prompt_version);
                return;
            } catch (NullPointerException e) {
                e.printStackTrace();
                CameraUtils.getInstance().showToast(this, R.string.m2_photo_album_de_squeeze_prompt_file);
                return;
            } catch (NumberFormatException e) {
                CameraUtils.getInstance().showToast(this, R.string.m2_photo_album_de_squeeze_prompt_file);
                e.printStackTrace();
                return;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                CameraUtils.getInstance().showToast(this, R.string.m2_photo_album_de_squeeze_prompt_file);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                CameraUtils.getInstance().showToast(this, R.string.m2_photo_album_de_squeeze_prompt_version);
                return;
            }
            try {
                // start runs only after init has succeeded; from then on its events arrive through
                // onSqueezeListener.
                squeezeUtils.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                CameraUtils.getInstance().showToast(this, R.string.m2_photo_album_de_squeeze_prompt_version);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }
    }

}
