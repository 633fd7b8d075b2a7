/*
 * Shows a full-screen dialog that lists Bluetooth devices whose names contain "SP:ATOM2" and lets
 * the user pick one to connect through the Communication singleton. On creation it registers a
 * receiver for discovery, bond and adapter-state broadcasts, asks to enable Bluetooth if it is
 * off, and starts discovery. It then fills the list with the connected device, then bonded devices
 * and a title row, and appends discovered devices as ACTION_FOUND broadcasts arrive. bluetoothList
 * holds only device entries, while MyBluetoothAdapter holds the displayed rows, including title
 * rows, so list positions and bluetoothList indexes can differ. A Handler runs a 60-second connect
 * timeout and an 8-second refresh timeout, an orientation listener rotates the dialog panel, and
 * the activity closes when Bluetooth turns off, the outer area is tapped, or an EventBus
 * state-change event carries true.
 */
package com.brilevex.atom2.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brilevex.atom2.R;
import com.brilevex.atom2.adapter.MyBluetoothAdapter;
import com.brilevex.atom2.communication.Communication;
import com.brilevex.atom2.dialog.CustomPopupWindow;
import com.brilevex.atom2.dialog.ExitNullDialog;
import com.brilevex.atom2.model.BluetoothParameter;
import com.brilevex.atom2.model.BroadcastActionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 蓝牙配对连接
 */

public class Atom2bluetoothConnectDialogActivity extends BasiActivity implements View.OnClickListener {
    private static final String TAG = "M2DialogActivity";
    private ListView mListView;

    /**
     * Device entries found so far; filled alongside the adapter and used for duplicate checks and
     * for rebuilding the adapter rows in resetSortingOfList.
     */
    private List<BluetoothParameter> bluetoothList ;

    private MyBluetoothAdapter mMyBluetoothAdapter;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Request code for the system enable-Bluetooth prompt, matched again in onActivityResult.
     */
    protected final int REQUEST_BLUETOOTH = 3;

    private SwipeRefreshLayout refreshlayout;

    private final int MSG_CONNECT_TIMEOUT = 0x01 ;//配对消息超时

    private final int REFRESHLAYOUT_FRESH_TIME_OUT = 0x02;

    private CustomPopupWindow customPopupWindow;

    private LinearLayout connectTips ;

    private OrientationEventListener mOrientationListener;

    /**
     * Last snapped orientation (0, 90, 180 or 270) from the orientation listener; oldDegress keeps
     * the value last applied so the view is only re-laid out on a change.
     */
    private int degress;

    private View bleconnectdialogview ;

    /**
     * Set when a rotation was applied before the root view had a width, so onWindowFocusChanged
     * applies it again once layout has happened.
     */
    private boolean needReRotate ;

    private View whole_view ;

    private int oldDegress;

    private BlueBroadcastReceiver mBlueBroadcastReceiver;

    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Both messages are only ever sent delayed from this class, so each case runs after
            // its timeout unless removed first.
            switch (msg.what){
                case MSG_CONNECT_TIMEOUT:
                    // Connect timeout after 60 seconds: clears the adapter's connecting marker (-1
                    // means no row is connecting) and restarts the discovery that autoConnect
                    // cancelled.
                    mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                    mMyBluetoothAdapter.setConnectingPosition(-1);
                    if (!mBluetoothAdapter.isDiscovering()){
                        mBluetoothAdapter.startDiscovery();
                    }

                    break;
                case REFRESHLAYOUT_FRESH_TIME_OUT:
                    // Refresh timeout after 8 seconds: stops the pull-to-refresh spinner if no
                    // discovered device has stopped it already.
                    if (refreshlayout.isRefreshing()){
                        refreshlayout.setRefreshing(false);
                    }
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the adapter's rows, which include title rows, so it is not an
            // index into bluetoothList; title rows have no device and return at the null check.
            BluetoothParameter bluetoothParameter = mMyBluetoothAdapter.getList().get(position);
            BluetoothDevice device = bluetoothParameter.getBluetoothDevice();
            if (device==null) return;
            // Tapping the device that is already really connected does nothing.
            if (Communication.getInstance().isBtRealConnect() && device.equals(Communication.getInstance().getBluetoothDevice())) return;
            resetBtItemStatu();
            // Posting false tells subscribers the connection is changing; this activity's own
            // subscriber only finishes on true, so the dialog stays open.
            EventBus.getDefault().post(new BroadcastActionEvent("action_bleconnect_state_change",false));
            autoConnect(device,position);
        }
    };

    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener=new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Re-arming the refresh timeout on each pull keeps only one pending stop for the
            // spinner.
            mHandler.removeMessages(REFRESHLAYOUT_FRESH_TIME_OUT);
            mHandler.sendEmptyMessageDelayed(REFRESHLAYOUT_FRESH_TIME_OUT,8000);

            if (mMyBluetoothAdapter != null) {
                //开始搜索之后，先清空列表，再放进去数据
                mMyBluetoothAdapter.clearList();
                mMyBluetoothAdapter.notifyDataSetChanged();
                if (bluetoothList == null) {
                    bluetoothList = new ArrayList<>();
                }
                bluetoothList.clear();
            }
            // The connected device is added before initPair so it is listed first and initPair's
            // name check skips it; this also guarantees the adapter exists before initPair touches
            // it.
            addConnetDeviceToFirst();
            initPair();

            if (mBluetoothAdapter != null && !mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.startDiscovery();
            }
        }
    };

    private void systemBtStatuChange(Intent intent){
        // The default 1000 matches no adapter state, so broadcasts without EXTRA_STATE fall
        // through the switch unchanged.
        int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 1000);
        switch (status){
            case BluetoothAdapter.STATE_ON:
                break;
            case BluetoothAdapter.STATE_OFF:
                // Bluetooth is off or turning off, so the device list no longer applies and the
                // dialog closes.
                finish();
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                finish();
                break;
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void broadcastAction(BroadcastActionEvent event){
        String action = event.getAction();
        if (action == null) return;
        switch (action){
            case "recoder_key":
                // Only a true "recoder_key" event is handled; the dialog's dismiss callback closes
                // this activity too.
                if (!event.isaBoolean()) return;
                ExitNullDialog exitNullDialog=new ExitNullDialog(this, new ExitNullDialog.ExitNullDialogLisener() {
                    @Override
                    public void dissmiss() {
                        finish();
                    }
                });

                break;
            case "action_bleconnect_state_change":
                // A true state-change event closes the dialog, while the false event posted on
                // item click does not.
                if (event.isaBoolean()) finish();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atom2_activiy_bleconnect_dilog);
        getWindow().setLayout( WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
        // The window is stretched to full screen so whole_view covers the screen and a tap outside
        // the panel reaches onClick.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        connectTips = findViewById(R.id.ll_ble_connect_tips);
        mListView = findViewById(R.id.activity_bluetooth_data_view);
        mListView.setOnItemClickListener(onItemClickListener);

        refreshlayout = findViewById(R.id.refreshlayout);
        // The refresh spinner appears from offset 0 to 50 and a pull of 100 triggers a refresh.
        refreshlayout.setProgressViewOffset(true,0,50);
        refreshlayout.setDistanceToTriggerSync(100);
        refreshlayout.setOnRefreshListener(mOnRefreshListener);
        bleconnectdialogview = findViewById(R.id.bleconnectdialogview);
        whole_view = findViewById(R.id.whole_view);
        bleconnectdialogview.setOnClickListener(this);
        whole_view.setOnClickListener(this);
        mBlueBroadcastReceiver = new BlueBroadcastReceiver();
        // The receiver is registered before initBlue starts discovery, so early discovery
        // broadcasts are not missed.
        registerReceiver();
        // initBlue must run before addConnetDeviceToFirst and initPair because initPair returns
        // early while mBluetoothAdapter is null.
        initBlue();
        addConnetDeviceToFirst();
        initPair();
        SetOrientationListener();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground closes the dialog, except while Bluetooth is off and the enable
        // prompt is showing, so every reopen rebuilds the list from scratch.
        if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled()) finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mBlueBroadcastReceiver);
        // Pending timeouts are dropped so they cannot touch the adapter or views after the
        // activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        if (mOrientationListener!=null) mOrientationListener.disable();
    }

    private void SetOrientationListener() {
        mOrientationListener =new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL){
           @Override
           public void onOrientationChanged(int orientation ) {
                // Readings are snapped to the nearest quarter turn only inside a 20-degree window:
                // 95 gives 90, 355 gives 0, and 45 returns without any change.
                if ( orientation  == ORIENTATION_UNKNOWN ) return;
               if(orientation > 350 || orientation < 10){
                   degress = 0;

               } else  if((orientation  > 80 )&& ( orientation <100)){ //手机旋转90°
                   degress = 90;
               }
               else if( (orientation > 170)&&( orientation <190)){ //手机旋转180°
                   degress = 180;
               }
               else if((orientation > 260)&&(orientation <280)){  //手机旋转270°
                   degress = 270;
               }else{
                   return;
               }
               // Re-layout happens only when the snapped angle differs from the last applied one,
               // so jitter within a window causes no work.
               if (oldDegress!=degress){
                   normalChangeView(degress);
                   oldDegress = degress;
               }

            }
        };
        // Devices without a usable orientation sensor keep the listener disabled, and the dialog
        // stays unrotated.
        if (mOrientationListener .canDetectOrientation() ) { //如果能够检测到翻转角度，就开启监听器
            mOrientationListener .enable();
        } else {
            mOrientationListener .disable();
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // needReRotate is set when whole_view had no width yet, so the rotation is repeated once
        // the window gains focus and layout sizes are known.
        if (needReRotate){
            normalChangeView(degress);
        }
    }

    public void normalChangeView(int degress) {
        if (bleconnectdialogview==null||whole_view==null) return;
        // 180 degrees is ignored, leaving the panel as it was last placed.
        if (degress == 180) return;
        AnimatorSet animatorSet = new AnimatorSet();
        // A zero width means layout has not run yet, so the 90/270 heights below would be wrong
        // and the rotation is marked for another pass.
        if (whole_view.getWidth()==0) needReRotate = true ;
        int tranX = 0,tranY = 0;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bleconnectdialogview.getLayoutParams();
        // The size and offsets come from the field degress while the rotation below uses the
        // parameter; both are equal when called from the listener or onWindowFocusChanged.
        switch (this.degress){
            case 0:
                layoutParams.height= (int) dp2px(280);
                tranX = 0;
                tranY = 0;
                break;
            case 90:
                // For 90 degrees the panel height becomes the screen width minus 110 dp, because
                // after rotating it spans the long side; for example a 1080 px wide view at 3 px
                // per dp gives 1080 - 330 = 750 px.
                layoutParams.height= (int) (whole_view.getWidth()-  dp2px(110));
                tranX = (int)-dp2px(10);
                tranY = (int)dp2px(5);
                break;
            case 270:
                layoutParams.height= (int) (whole_view.getWidth()- dp2px(110));
                tranX = (int)dp2px(10);
                tranY = (int)dp2px(5);
                break;
        }
        bleconnectdialogview.setLayoutParams(layoutParams);
        animatorSet.playTogether(ObjectAnimator.ofFloat(bleconnectdialogview, "translationX",0,tranX ));
        animatorSet.playTogether(ObjectAnimator.ofFloat(bleconnectdialogview, "translationY",0,tranY ));
        animatorSet.playTogether(ObjectAnimator.ofFloat(bleconnectdialogview, "rotation",0,-degress ));
        // A zero duration applies the translation and rotation at once instead of animating them.
        animatorSet.setDuration(0).start();
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
    //注册接收者
    public void registerReceiver() {
        IntentFilter mFilter = new IntentFilter();
        // Found, bond-change and ACL broadcasts drive the list, and adapter state changes close
        // the dialog through systemBtStatuChange.
        mFilter.addAction(BluetoothDevice.ACTION_FOUND);
        mFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBlueBroadcastReceiver, mFilter);
    }
    private void initBlue() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter only a message is shown; mBluetoothAdapter stays null and
        // initPair does nothing.
        if (mBluetoothAdapter == null) {//判断设备是否支持蓝牙功能
            //设备不支持蓝牙
            if (customPopupWindow==null) customPopupWindow=new CustomPopupWindow(this);
            customPopupWindow.showPopupWindow(getString(R.string.device_nonsupport),Toast.LENGTH_SHORT);
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The result returns in onActivityResult, which reruns the setup once the user has
            // enabled Bluetooth.
            startActivityForResult(enableBTIntent, REQUEST_BLUETOOTH);
        }
        if (!mBluetoothAdapter.isDiscovering()) mBluetoothAdapter.startDiscovery();

    }

    private void addConnetDeviceToFirst(){
        // Creates the list and adapter if needed so the methods that follow can assume they exist.
        if (bluetoothList == null) bluetoothList = new ArrayList<>();
        if(mMyBluetoothAdapter == null) {
            mMyBluetoothAdapter = new MyBluetoothAdapter(this);
            mListView.setAdapter(mMyBluetoothAdapter);
        }
        BluetoothDevice device = Communication.getInstance().getBluetoothDevice();
        if(device==null) return;
        // Only a current device whose name contains "SP:ATOM2" is shown; anything else leaves the
        // list empty here.
        if (device.getName()==null||!device.getName().contains("SP:ATOM2")) return;
        BluetoothParameter p=new BluetoothParameter();
        p.setBluetoothDevice(device);
        p.setPairstate(device.getBondState());
        // The device is listed only when it is really connected; otherwise the method returns
        // without adding or refreshing.
        if (Communication.getInstance().isBtRealConnect()){
            p.setConnect(true);
            connectTips.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            bluetoothList.add(p);
            // An unbonded connected device is placed below the title row, so the title is added
            // first unless one already exists.
            if (p.getPairstate() != BluetoothDevice.BOND_BONDED && !mMyBluetoothAdapter.hasNewDeviceTitle()) {
                BluetoothParameter parameter = new BluetoothParameter();
                parameter.setTitle(true);
                // 12 is the value of BluetoothDevice.BOND_BONDED.
                parameter.setPairstate(12);
                mMyBluetoothAdapter.addData(parameter);
            }
            mMyBluetoothAdapter.addData(p);
        }else{
            return;
        }
        mMyBluetoothAdapter.notifyDataSetChanged();
    }
    private void initPair(){
        if (mBluetoothAdapter ==null) return;
        if (bluetoothList == null) {
            bluetoothList = new ArrayList<>();
        }

        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device:bondedDevices){
            if(mMyBluetoothAdapter==null){
                mMyBluetoothAdapter = new MyBluetoothAdapter(this);
                mListView.setAdapter(mMyBluetoothAdapter);
            }
            if (device == null) continue;
            if (device.getName() != null && device.getName().contains("SP:ATOM2")) {
                BluetoothParameter p=new BluetoothParameter();
                boolean isContain=false;
                // A bonded device is skipped if any entry already has the same name, which covers
                // the connected device added by addConnetDeviceToFirst.
                for (int i = 0; i < bluetoothList.size(); i++) if (bluetoothList.get(i).getBluetoothDevice().getName().equals(device.getName())) isContain=true;
                if (isContain) continue;
                p.setBluetoothDevice(device);
                p.setPairstate(device.getBondState());
                // The bonded device is marked connected only if it is the Communication
                // singleton's device and that link is really up.
                if (Communication.getInstance().getBluetoothDevice()!=null && Communication.getInstance().getBluetoothDevice().equals(device)){
                    if (Communication.getInstance().isBtRealConnect()) {
                        p.setConnect(true);
                    }
                }
                connectTips.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                bluetoothList.add(p);
                mMyBluetoothAdapter.addData(p);
                mMyBluetoothAdapter.notifyDataSetChanged();
            }
        }
        // Ensures a single title row follows the bonded devices, so discovered devices appended
        // later land beneath it.
        if (!mMyBluetoothAdapter.hasNewDeviceTitle()){
            BluetoothParameter p=new BluetoothParameter();
            p.setTitle(true);
            p.setPairstate(12);
            mMyBluetoothAdapter.addData(p);
        }
        // When nothing is connected, Communication is asked to start its own automatic connection.
        if (!Communication.getInstance().isBtRealConnect()){
            Communication.getInstance().firstInAutoConnect();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BLUETOOTH){
            // Only a successful enable reruns setup; the order matches onCreate, so the adapter
            // exists and discovery starts before the list is refilled.
            if (resultCode == RESULT_OK){
                Communication.getInstance().firstInAutoConnect();
                initBlue();
                addConnetDeviceToFirst();
                initPair();
            }
        }
    }
    private void resetBtItemStatu() {
        // Clears the connected flag on the first entry, which is the connected device whenever
        // addConnetDeviceToFirst added one, before a new connection is started.
        BluetoothParameter p=bluetoothList.get(0);
        p.setConnect(false);
        p.setPairstate(bluetoothList.get(0).getPairstate());
        if (mMyBluetoothAdapter != null) mMyBluetoothAdapter.notifyDataSetChanged();
    }
    private void autoConnect(BluetoothDevice device, int position) {
        // The connecting marker shows on the tapped row until a bond reset or the 60-second
        // timeout sets it back to -1.
        mMyBluetoothAdapter.setConnectingPosition(position);
        Communication.getInstance().setConnect(device);
        // Discovery is cancelled while connecting and restarted by the timeout or by a bond reset.
        if (mBluetoothAdapter.isDiscovering()) mBluetoothAdapter.cancelDiscovery();
        mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT,60000);
    }
    /**
     * Rebuilds the adapter rows as the connected entry first, then bonded entries, then a title
     * row, then unbonded entries; if several entries are marked connected, only the last one is
     * kept.
     */
    private void  resetSortingOfList(){
        Log.d(TAG, "resetSortingOfList: ");
        List<BluetoothParameter> bondedList=new ArrayList<>();
        List<BluetoothParameter> unBondedList=new ArrayList<>();
        BluetoothParameter connectedDevice=null;
        for (BluetoothParameter bluetoothParameter:bluetoothList){
            if (bluetoothParameter.isConnect()){
                connectedDevice = bluetoothParameter;
                continue;
            }
            if (bluetoothParameter.getPairstate()==BluetoothDevice.BOND_BONDED){
                bondedList.add(bluetoothParameter);
            }else{
                unBondedList.add(bluetoothParameter);
            }
        }
        mMyBluetoothAdapter.clearList();
        if (connectedDevice!=null) mMyBluetoothAdapter.addData(connectedDevice);
        mMyBluetoothAdapter.addData(bondedList);
        BluetoothParameter parameter=new BluetoothParameter();
        parameter.setTitle(true);
        parameter.setPairstate(12);
        mMyBluetoothAdapter.addData(parameter);
        // The adapter's new-device flag is set only when unbonded entries exist, which later lets
        // ACTION_FOUND trigger a re-sort for bonded finds.
        if (unBondedList.size()>0) {
            mMyBluetoothAdapter.setHasNewDevice(true);
            mMyBluetoothAdapter.addData(unBondedList);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Only taps on the full-screen background close the dialog.
            case R.id.whole_view:
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The fade transition replaces the default animation for every way this activity closes.
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }

    private class BlueBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            // Every broadcast is checked for an adapter state change first; broadcasts without
            // EXTRA_STATE do nothing there.
            systemBtStatuChange(intent);
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getName()==null) return;
                // The -1 default matches no bond state, so such broadcasts change nothing.
                switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)){
                    case BluetoothDevice.BOND_BONDED: //配对成功
                        break;
                    case BluetoothDevice.BOND_BONDING: //配对中
                        // Discovery is kept running while a bond is in progress.
                        if (!mBluetoothAdapter.isDiscovering()) mBluetoothAdapter.startDiscovery();
                        break;
                    case BluetoothDevice.BOND_NONE: //解除配对
                        // When a bond is removed or fails, the connecting marker is cleared and
                        // discovery restarted so the device can be found again.
                        mMyBluetoothAdapter.setConnectingPosition(-1);
                        if (!mBluetoothAdapter.isDiscovering()){
                            mBluetoothAdapter.startDiscovery();
                        }
                        break;
                }
            }else if (BluetoothDevice.ACTION_FOUND.equals(action)) { // 发现设备
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(device==null) return;
                if(mMyBluetoothAdapter==null) {
                    mMyBluetoothAdapter = new MyBluetoothAdapter(Atom2bluetoothConnectDialogActivity.this);
                    mListView.setAdapter(mMyBluetoothAdapter);
                }
                if(device == null || device.getName() == null) return;
                if (bluetoothList==null){
                    bluetoothList = new ArrayList<>();
                }
                // Found devices whose names lack "SP:ATOM2" are ignored, as in the bonded list.
                if (device.getName() == null || !device.getName().contains("SP:ATOM2")) return;
                BluetoothParameter p = new BluetoothParameter();
                p.setBluetoothDevice(device);
                // The duplicate check relies on how BluetoothParameter compares two entries.
                if (bluetoothList.contains(p)) return;
                p.setPairstate(device.getBondState());
                connectTips.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                bluetoothList.add(p);
                // A bonded device found while unbonded devices are listed would otherwise land
                // under the title, so the rows are rebuilt to move it into the bonded group.
                if (mMyBluetoothAdapter.hasNewDevice() && device.getBondState() == BluetoothDevice.BOND_BONDED){//扫描过程中配对新设备
                    resetSortingOfList();
                }else{
                    mMyBluetoothAdapter.addData(p);
                    mMyBluetoothAdapter.notifyDataSetChanged();
                    // The first device appended stops the refresh spinner before its 8-second
                    // timeout.
                    if (refreshlayout.isRefreshing()) refreshlayout.setRefreshing(false);
                }
            }
        }
    }

}
