/*
 * Shows the device's locally stored album items in a grid and lets the user select several of them
 * to send to another app or to delete. onCreate builds the views, registers with EventBus and asks
 * LoadMedia to load; the "action_media_load_complete" event then copies LoadMedia's list into
 * localfileInfolocation, and setlectAlbum resets selection and hands the list to the adapter.
 * Selection state lives in three places that the handlers keep in step: the SelectSatatu mode
 * flag, selectfilelist, and each item's isSelect flag. Deleting runs as confirm button, then
 * MyDelectFileAsyncTask: files are removed off the main thread, and list updates and the selection
 * reset happen back on it.
 */
package com.brilevex.atom2.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.adapter.AlbumAdapter;
import com.brilevex.atom2.communication.LoadMedia;
import com.brilevex.atom2.customview.LoadingView;
import com.brilevex.atom2.customview.MyTrustyGridGridView;
import com.brilevex.atom2.dialog.DelectExecutingDialog;
import com.brilevex.atom2.dialog.ExitNullDialog;
import com.brilevex.atom2.model.BroadcastActionEvent;
import com.brilevex.atom2.utils.MyAnimationUtils;
import com.brilevex.common.model.atom2.Atom2AlbumItem;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhotoAlbumActivity extends BasiActivity implements View.OnClickListener {
    private static final String   TAG             = "MyWorksFragment";
    private MyTrustyGridGridView ablumgridview;
    private AlbumAdapter  albumAdapter;
    /**
     * The list the grid shows. loadData replaces it with a new empty list, and each completed load
     * or return from MediaActivity refills it from LoadMedia.
     */
    private ArrayList<Atom2AlbumItem> localfileInfolocation = new ArrayList<>();
    /**
     * Time of the last accepted grid tap, used by mOnItemClick to drop taps that come less than
     * 200 ms apart.
     */
    private long clickTime;
    /**
     * True while the grid is in multi-select mode. Taps then toggle selection instead of opening
     * an item.
     */
    private boolean SelectSatatu;
    private View  bottom_title;
    private TextView select_view;
    private ImageView  back_camera_view;
    private View  delect;
    private View  mediaedit;
    private View  selectall;
    private TextView  selectall_text;
    private View  delectordownloadlayout;
    private View  delectview;
    private Button  delect_file,cancle_delect;
    private MyDelectFileAsyncTask myDelectFileAsyncTask;
    private DelectExecutingDialog executingDialog;
    private View   nomediaview;
    private View  loadinglayout;
    private LoadingView loading;
    private Vibrator vibrator;
    /**
     * 振动周期
     * 第1项:脉冲关闭的毫秒长度 第2项: 脉冲打开的毫秒长度
     */
    private long[]pattern={1,20};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atom2_photoalbumactivity_layout);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        initView();
        // Landscape gets 4 columns and portrait 2. Any other orientation value leaves the column
        // count set by the layout.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            ablumgridview.setNumColumns(4);
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            ablumgridview.setNumColumns(2);
        }
        // Registration comes before loadData, so a completion event posted while or after the load
        // is requested reaches this activity.
        EventBus.getDefault().register(this);
        loadData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Guards against a configuration change arriving before initView has set the grid.
        if (ablumgridview == null)return;
        // Unlike onCreate, every orientation that is not landscape falls to 2 columns here.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ablumgridview.setNumColumns(4);
        } else {
            ablumgridview.setNumColumns(2);
        }
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, so the handler can update views
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void broadcastAction(BroadcastActionEvent broadcastActionEvent) {
        final String          action = broadcastActionEvent.getAction();
        Log.d(TAG, "broadcastAction:sdfasdfa action =" + action);
        // A switch on a null String throws NullPointerException, so events without an action are
        // dropped first.
        if (action == null) return;
        switch (action) {
            case "action_media_load_complete":
                localFileLoadComplete();
                break;
            case "recoder_key":
                // The event's boolean maps to 1 when true and 0 when false, and only 1 goes on to
                // the dialog branch.
                int type = broadcastActionEvent.isaBoolean() ? 1 : 0;
                if (type == 1) {
                    final ExitNullDialog exitNullDialog = new ExitNullDialog(this, new ExitNullDialog.ExitNullDialogLisener() {
                        @Override
                        public void dissmiss() {
                            finish();
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        vibrator.cancel();
        // Unregistering stops EventBus from delivering load events to this activity after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }


    private void loadData() {
        nomediaview.setVisibility(View.GONE);
        loadinglayout.setVisibility(View.VISIBLE);
        loading.start();
        // Both lists get fresh instances before the load, so nothing from an earlier load stays
        // selected or shown while the new one runs.
        selectfilelist=new ArrayList<>();
        localfileInfolocation=new ArrayList<>();
        // The result does not come back from this call; it arrives later as the
        // "action_media_load_complete" event handled in broadcastAction.
        LoadMedia.getInstance().getLoacalFileInfo(true);
    }

    /**
     * 本地文件加载完成
     */
    private void localFileLoadComplete(){
        // Clearing first and then adding LoadMedia's items gives a full replacement. The item
        // objects are shared with LoadMedia, so their select flags are the same objects it holds.
        localfileInfolocation.clear();
        localfileInfolocation.addAll(LoadMedia.getInstance().getLocalfileInfolocation());
        loading.stop();
        loadinglayout.setVisibility(View.GONE);
        Log.d(TAG,"本地数据拉取 dataComplete: localfileInfolocation ="+localfileInfolocation.size());
        // Ends selection mode because the old selection may refer to items that are no longer in
        // the new list.
        SelectSatatu=false;
        setlectAlbum();
    }

    private void initView() {
       loadinglayout=findViewById(R.id.loadinglayout);
       // A listener makes this layout clickable, so taps on it are consumed instead of reaching
       // the grid beneath. onClick has no case for its id, so such taps do nothing.
       loadinglayout.setOnClickListener(this);
        loading=findViewById(R.id.loading);
        ablumgridview = findViewById(R.id.ablumgridview);
        ablumgridview.setAreHeadersSticky(false);
        albumAdapter = new AlbumAdapter(this);
        ablumgridview.setAdapter(albumAdapter);
        ablumgridview.setOnItemClickListener(mOnItemClick);
        ablumgridview.setOnItemLongClickListener(mOnItemLongClick);
        back_camera_view = findViewById(R.id.back_camera_view);
        select_view = findViewById(R.id.select_view);
        bottom_title=findViewById(R.id.bottom_title);
        bottom_title.setVisibility(View.GONE);
        selectall = findViewById(R.id.selectall);
        selectall_text = findViewById(R.id.selectall_text);
        mediaedit = findViewById(R.id.mediaedit);
        delect = findViewById(R.id.delect);
        nomediaview=findViewById(R.id.nomediaview);
        //删除或下载弹框布局
        delectordownloadlayout = findViewById(R.id.delectordownloadlayout);
        delectview = findViewById(R.id.delectview);
        delect_file = findViewById(R.id.delect_file);
        cancle_delect=findViewById(R.id.cancle_delect);
        // Like loadinglayout, the dim layout behind the confirm box takes taps without acting on
        // them.
        delectordownloadlayout.setOnClickListener(this);
        back_camera_view.setOnClickListener(this);
        select_view.setOnClickListener(this);
        selectall.setOnClickListener(this);
        mediaedit.setOnClickListener(this);
        delect.setOnClickListener(this);
        delect_file.setOnClickListener(this);
        cancle_delect.setOnClickListener(this);

    }
    /**
     * 删除、下载弹框显示/隐藏动画
     * @param context
     * @param view
     * @param show
     */
    private void setDelectDownloadViewAnimation(final Context context, View view, final boolean show ) {
        if(context==null)return;
        if(view==null)return;
        // Showing starts the 200 ms zoom-in and then makes the view visible.
        if(show){
            //让view 可见
            MyAnimationUtils.zoom_centre_in(context, view, 200);
            view.setVisibility(View.VISIBLE);
        }else {
            //让view 不可见
            MyAnimationUtils.zoom_centre_out(context, view, 200, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The outer confirm layout is hidden only when the zoom-out ends, so it stays
                    // on screen for the whole animation.
                    if(delectordownloadlayout!=null){
                        delectordownloadlayout.setVisibility(View.GONE);
                    }
                    // If the user cancelled and is still in selection mode, the bottom edit bar
                    // that showDelectDialog hid is brought back.
                    if(SelectSatatu&&bottom_title!=null){
                        setbottomTitleVisible();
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
     * 显示底部编辑界面
     */
    private void setbottomTitleVisible(){
        bottom_title.setVisibility(View.VISIBLE);
        // The edit and delete buttons are drawn at full opacity only when something is selected,
        // and at half opacity otherwise.
        if(selectfilelist.size()>0){
            mediaedit.setAlpha(1.0f);
            delect.setAlpha(1.0f);
        }else{
            mediaedit.setAlpha(0.5f);
            delect.setAlpha(0.5f);
        }
        // With 3 items and 3 selected, the label offers "cancel select all"; with 2 selected it
        // offers "select all". An empty list with no selection also counts as all selected (0 ==
        // 0).
        if(selectfilelist.size()==localfileInfolocation.size()){
            selectall_text.setText(getString(R.string.cancle_select_all));
        }else{
            selectall_text.setText(getString(R.string.selecte_all));
        }
    }

    /**
     * 显示删除进度Dialog
     */
    protected void showDelectingDialog() {
        // Returns early while a dialog is already showing, so a second delete cannot stack another
        // one on top.
        if(executingDialog!=null&&executingDialog.isShowing())return;
        executingDialog = new DelectExecutingDialog (this, R.style.NoDialogTitlAndTransparent);
    }
    /**
     * Returns true once the item is gone from disk and has been dropped from localfileInfolocation
     * and from LoadMedia's list. It returns false, with no list changes, for a null item or path,
     * or when an existing file fails to delete.
     */
    public boolean deleteLocalFile(Atom2AlbumItem a2cartemDetailItem){
        if(a2cartemDetailItem==null||a2cartemDetailItem.getFilePath()==null)return false;
        File delectfile = new File(a2cartemDetailItem.getFilePath());
        // A file that is already missing counts as deleted. This is the branch onPostExecute
        // takes, because the task has removed the files by then.
        if(!delectfile.exists()){
            // ArrayList.remove(Object) drops the first element equal to the item.
            localfileInfolocation.remove(a2cartemDetailItem);
            LoadMedia.getInstance().delectAlbumItem(a2cartemDetailItem);
            return true;
        }
        if(delectfile.delete()){
            localfileInfolocation.remove(a2cartemDetailItem);
            LoadMedia.getInstance().delectAlbumItem(a2cartemDetailItem);
            return true;
        }else {
            return false;
        }
    }

    /**
     * Items currently selected. Every change to it is paired with setSelect on the same item, so
     * membership and the item's flag agree.
     */
    private ArrayList<Atom2AlbumItem >selectfilelist=new ArrayList<>();
    /**
     * 长按效果
     */
    private AdapterView.OnItemLongClickListener mOnItemLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press while already selecting does nothing, but still returns true so the
            // press counts as handled.
            if (SelectSatatu ) return true;
            selectfilelist.clear();
            select_view.setText(getString(R.string.cancle));
            SelectSatatu=true;
            // An out-of-range position is caught here. Selection mode is still entered, with an
            // empty selection.
            try {
                Atom2AlbumItem  a2cartemDetailItem=localfileInfolocation.get(position);
                a2cartemDetailItem.setSelect(true);
                selectfilelist.add(a2cartemDetailItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
            albumAdapter.setData(localfileInfolocation,SelectSatatu);
            setbottomTitleVisible();
            return true;
        }
    };
    private void showDelectDialog(){
        delectordownloadlayout.setVisibility(View.VISIBLE);
        setDelectDownloadViewAnimation(this,delectview,true);
        // The bottom bar is hidden while the confirm box shows. The hide animation's end restores
        // it if selection mode is still on.
        bottom_title.setVisibility(View.GONE);
    }
    private void setlectAlbum() {
        select_view.setText(getString(R.string.selecte));
        selectfilelist.clear();
        // Leaves selection mode. This runs after every load and after every delete.
        SelectSatatu=false;
        if(bottom_title.getVisibility()==View.VISIBLE ){
            bottom_title.setVisibility(View.GONE);
        }
        // An empty album shows the no-media view and makes the select button unclickable, so
        // selection mode cannot be entered with nothing to pick.
        if(localfileInfolocation.size()==0){
            nomediaview.setVisibility(View.VISIBLE);
            select_view.setClickable(false);
        }else {
            nomediaview.setVisibility(View.GONE);
            select_view.setClickable(true);
        }
        // Every item's flag is reset, not only those in selectfilelist, so nothing loaded or left
        // after a delete shows as selected.
        for(Atom2AlbumItem a2cartemDetailItem:localfileInfolocation){
            a2cartemDetailItem.setSelect(false);
        }
        albumAdapter.setData(localfileInfolocation,SelectSatatu);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_camera_view:
                finish();
                break;
            case R.id.select_view://选择模式
                // Each tap flips between selecting and browsing; the adapter is told to show or
                // hide the select icons.
                SelectSatatu=!SelectSatatu;

                albumAdapter.setSelectIconVisible(SelectSatatu);
                if(SelectSatatu){
                    select_view.setText(R.string.cancle);
                    setbottomTitleVisible();
                }else {
                    // Flags are reset before the list is cleared, because once it is cleared the
                    // references to the selected items are gone.
                    for(Atom2AlbumItem atomLocalItem : selectfilelist){
                        atomLocalItem.setSelect(false);
                    }
                    select_view.setText(R.string.selecte);
                    bottom_title.setVisibility(View.GONE);
                }
                // Runs in both directions, so entering selection mode always starts with nothing
                // selected.
                selectfilelist.clear();
                break;
            case R.id.selectall:
                // If everything is selected (this includes an empty list), the tap deselects all.
                // Otherwise it selects all; for example, with 5 items and 2 selected the list is
                // rebuilt with all 5.
                if(selectfilelist.size()==localfileInfolocation.size()){
                    selectfilelist.clear();
                    for(Atom2AlbumItem atomLocalItem : localfileInfolocation){
                        atomLocalItem.setSelect(false);
                    }
                }else {
                    selectfilelist.clear();
                    for(Atom2AlbumItem atomLocalItem : localfileInfolocation){
                        selectfilelist.add(atomLocalItem);
                        atomLocalItem.setSelect(true);
                    }
                }
                if(selectfilelist.size()==localfileInfolocation.size()){
                    selectall_text.setText(R.string.cancle_select_all);
                }else {
                    selectall_text.setText(R.string.selecte_all);
                }
                albumAdapter.setData(localfileInfolocation,SelectSatatu);
                if(selectfilelist.size()>0){
                    mediaedit.setAlpha(1.0f);
                    delect.setAlpha(1.0f);
                }else {
                    mediaedit.setAlpha(0.5f);
                    delect.setAlpha(0.5f);
                }
                break;
            case R.id.mediaedit:
                // Nothing to send when the selection is empty, matching the half-opacity button.
                if(selectfilelist.size()==0)return;
                try {
                    ArrayList<Uri> uris = new ArrayList<>();
                    for (Atom2AlbumItem item : selectfilelist) {
                        // Each selected item becomes a file Uri; a null path makes File throw, and
                        // the catch below handles it.
                        uris.add(Uri.fromFile(new File(item.getFilePath())));
                    }
                    Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
                    ComponentName componentName = new ComponentName("com.frontrow.vlog", "com.frontrow.vlog.ui.main.MainActivity");
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    // An explicit component sends the files to one specific app instead of opening
                    // a chooser.
                    intent.setComponent(componentName);

                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If starting the target app fails, for example because it is not installed, a
                    // web page is opened instead. Failure of that fallback is ignored.
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://vlognow.me/"));
                        startActivity(intent);
                    } catch (Exception ex) {
                    }
                }
                break;
            case R.id.delect:
                // Deleting needs at least one selected item.
                if(selectfilelist.size()<1)return;
                if (vibrator != null) {
                    // API 26 and later use a 100 ms one-shot effect. Older versions use the
                    // pattern array.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int MS = 100;
                        vibrator.vibrate(VibrationEffect.createOneShot(MS, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        // -1不重复循环振动
                        vibrator.vibrate(pattern, -1);
                    }
                }
                showDelectDialog();
                break;
            case R.id.delect_file:
                setDelectDownloadViewAnimation(this,delectview,false);
                //删除本地文件
                if(myDelectFileAsyncTask!=null){
                    // Dropping the old reference does not cancel a task still running. A new task
                    // is needed because an AsyncTask can be executed only once.
                    myDelectFileAsyncTask=null;
                }
                myDelectFileAsyncTask=new MyDelectFileAsyncTask();
                myDelectFileAsyncTask.execute();
                break;
            case R.id.cancle_delect:
                setDelectDownloadViewAnimation(this,delectview,false);
                break;

        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from MediaActivity started with this request code re-copies LoadMedia's
        // current list and resets selection, whatever the result code.
        if(requestCode==111111){
            localFileLoadComplete();
        }
    }

    private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps that follow the last accepted tap by less than 200 ms are dropped, and
            // clickTime moves only on accepted taps. For example: taps at 1000, 1150 and 1250 ms
            // give 1000 accepted, 1150 dropped, and 1250 accepted (250 ms after 1000).
            if(System.currentTimeMillis()-clickTime<200)return;
            clickTime = System.currentTimeMillis();
            Atom2AlbumItem item=null;
            try {
                item =localfileInfolocation.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(item==null)return;
            // In selection mode a tap toggles the item's membership and flag together, then
            // refreshes the labels and button opacity the same way setbottomTitleVisible does.
            if(SelectSatatu){
                if(item.isSelect()){
                    item.setSelect(false);
                    selectfilelist.remove(item);
                }else {
                    selectfilelist.add(item);
                    item.setSelect(true);
                }
                // Redraws the grid so the toggled flag shows.
                albumAdapter.notifyDataSetChanged();
                if(selectfilelist.size()==localfileInfolocation.size()){
                    selectall_text.setText(R.string.cancle_select_all);
                }else {
                    selectall_text.setText(R.string.selecte_all);
                }
                if(selectfilelist.size()>0){
                    mediaedit.setAlpha(1.0f);
                    delect.setAlpha(1.0f);
                }else {
                    mediaedit.setAlpha(0.5f);
                    delect.setAlpha(0.5f);
                }
            } else {
                Bundle bundle = new Bundle();
                try {
                    // Outside selection mode the tapped position is passed to MediaActivity, with
                    // request code 111111 so onActivityResult can recognise the return.
                    bundle.putInt("position", position);
                    Intent intent = new Intent(PhotoAlbumActivity.this, MediaActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 111111);
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Raw AsyncTask types: parameters and result are plain Objects, so onPostExecute checks and
     * casts the result itself.
     */
    private class MyDelectFileAsyncTask extends AsyncTask{
        private final ArrayList<Atom2AlbumItem> deleclist=new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            deleclist.clear();
            // Runs on the main thread, so the selection is copied before the background work
            // starts.
            deleclist.addAll(selectfilelist);
            showDelectingDialog();
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            // The loop works on a copy, so later changes to selectfilelist from the UI cannot
            // affect the iteration.
            // Only files are removed here. An item whose file cannot be deleted stays in
            // localfileInfolocation and shows again after setlectAlbum.
            ArrayList<Atom2AlbumItem> deletedlist=new ArrayList<>();
            // Touches only the file system. The activity's lists are changed later, in
            // onPostExecute on the main thread.
            for(Atom2AlbumItem a2cartemDetailItem:deleclist){
                if(a2cartemDetailItem==null||a2cartemDetailItem.getFilePath()==null)continue;
                File delectfile = new File(a2cartemDetailItem.getFilePath());
                // Short-circuit evaluation tries delete only on files that exist. A missing file
                // is counted as deleted, and a failed delete leaves the item out of the result.
                if(!delectfile.exists()||delectfile.delete()){
                    deletedlist.add(a2cartemDetailItem);
                }
            }

            return deletedlist;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Each item in the result has its file gone, so deleteLocalFile takes its missing-file
            // branch and only removes the item from both lists.
            if(o instanceof ArrayList){
                for(Object item:(ArrayList<?>)o){
                    deleteLocalFile((Atom2AlbumItem)item);
                }
            }
            // The grid is rebuilt with selection mode off before the progress dialog is dismissed.
            setlectAlbum();
            if(executingDialog!=null&&executingDialog.isShowing()){
                executingDialog.dismiss();
            }
        }
    }
}
