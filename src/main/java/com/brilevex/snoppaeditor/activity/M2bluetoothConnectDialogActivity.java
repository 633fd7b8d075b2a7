/*
 * Lets the user pick and connect a Bluetooth device whose name contains SP:ATOM but not SP:ATOM2.
 * On create it registers a receiver, starts discovery and fills the list in a fixed order: first
 * the device M2YunTaiHelper holds as connected, then bonded matching devices, then a title row;
 * the receiver then appends devices as they are found. Two lists are kept side by side:
 * bluetoothList holds only real devices and is used for duplicate checks and re-sorting, while the
 * adapter's own list also holds title rows and is what clicks index. A tap hands the device to
 * M2YunTaiHelper and arms a 60 s timeout on mHandler. The activity closes on a match-success
 * broadcast with hasConnect true, on record_key, when Bluetooth turns off, or when it loses the
 * foreground while Bluetooth is on.
 */
package com.brilevex.snoppaeditor.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.adapter.MyBluetoothAdapter;
import com.brilevex.snoppaeditor.dialog.CustomPopupWindow;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.atom2.model.BluetoothParameter;
import com.brilevex.snoppaeditor.myutils.PhoneOrientationChangeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙匹配界面
 */
public class M2bluetoothConnectDialogActivity extends Activity{
    private ListView mListView;
    private MyBluetoothAdapter mMyBluetoothAdapter;
    /**
     * Hidden, with the list made visible, whenever a device row is added; nothing in this class
     * shows it again.
     */
    private LinearLayout connectTips;
    private SwipeRefreshLayout refreshlayout;
    private BlueBroadcastReceiver mBlueBroadcastReceiver;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Real device entries only, in the order they were added; title rows live only in the
     * adapter's list. It is the source for duplicate checks and for resetSortingOfList, so it must
     * be cleared together with the adapter, as onRefresh does.
     */
    private List<BluetoothParameter> bluetoothList;
    /**
     * Request code for the system enable-Bluetooth prompt; onActivityResult matches on it.
     */
    protected final int REQUEST_BLUETOOTH = 3;
    /**
     * Runs the two delayed timeouts below; onDestroy removes every pending message so none fires
     * after the activity is gone.
     */
    private Handler mHandler;
    /**
     * Message codes for mHandler: 1 ends a connection attempt after 60 s, 2 stops the
     * pull-to-refresh spinner after 8 s.
     */
    private final int MSG_CONNECT_TIMEOUT = 1;
    private final int REFRESHLAYOUT_FRESH_TIME_OUT = 2;
    /**
     * Last hasConnect value from a match-success broadcast; it is only read right after being set.
     */
    private boolean hasConnect;
    private CustomPopupWindow customPopupWindow;
    private final static String TAG = "M2DialogActivity";
    private View bleconnectdialogview;
    private OrientationEventListener mOrientationListener;
    /**
     * The current orientation bucket (0, 90, 180 or 270) and the bucket already applied to the
     * view. olddeletion starts at 0, so the view is only rotated once the phone leaves portrait.
     */
    private int degress;
    private int olddeletion;
    public M2bluetoothConnectDialogActivity() {
        // The no-argument Handler binds to the looper of the constructing thread, which for an
        // activity is the main thread, so both timeouts run on the UI thread and may touch views.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CONNECT_TIMEOUT:
                        // Drops any other queued copy, clears the connecting marker (-1 means no
                        // row) and resumes the discovery that autoConnect cancelled.
                        mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                        mMyBluetoothAdapter.setConnectingPosition(-1);
                        if (!mBluetoothAdapter.isDiscovering()) {
                            mBluetoothAdapter.startDiscovery();
                        }
                        break;
                    case REFRESHLAYOUT_FRESH_TIME_OUT:
                        // A newly found device may already have stopped the spinner; the check
                        // makes this a no-op then.
                        if (refreshlayout.isRefreshing()) {
                            refreshlayout.setRefreshing(false);
                        }
                        break;
                }
            }
        };

    }
    /**
     * Each intent passes first through systemBtStatuChange, then its action branch, then, if it
     * carries a device extra, the found-device path. That way bond-state and ACL broadcasts for a
     * matching device can add it to the list, not only ACTION_FOUND.
     */
    private class BlueBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            systemBtStatuChange(intent);
            BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // record_key, and a match success with hasConnect true, close the activity. finish
            // only schedules the close, so the rest of this method still runs for the same intent.
            if (action.equals("record_key")) {
                finish();
            } else if (action.equals("com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS")) {
                // A false value leaves the activity open; the activity sends itself false before
                // each new connection attempt.
                hasConnect = intent.getBooleanExtra("hasConnect", false);
                if (hasConnect) {
                    finish();
                }
            }else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);// 有可能是接受到，也可能是发送出去
                // An unnamed device ends handling here, before the found-device path, so such a
                // broadcast adds nothing.
                if(device.getName() == null){
                    return;
                }
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                switch (state) {
                    // Pairing with a tapped device restarts the discovery that autoConnect
                    // cancelled.
                    case BluetoothDevice.BOND_BONDING:
                        // 正在配对
                        if (!mBluetoothAdapter.isDiscovering()) {
                            mBluetoothAdapter.startDiscovery();
                        }
                        break;
                    case BluetoothDevice.BOND_BONDED:
                            // 配对结束
                        break;
                    // Bonding fell back to none, so the row loses its connecting marker and
                    // discovery resumes.
                    case BluetoothDevice.BOND_NONE:
                        // 取消配对
                        mMyBluetoothAdapter.setConnectingPosition(-1);
                        if (!mBluetoothAdapter.isDiscovering()) {
                            mBluetoothAdapter.startDiscovery();
                        }
                        break;
                    default:
                        break;
                }
            }

            // Intents without a device extra end here, such as discovery-started, adapter state
            // changes and the match-success broadcast this activity sends.
            if(foundDevice == null){
                return;
            }

            // Created lazily so a found device can be listed even if the list has not been built
            // yet.
            if (mMyBluetoothAdapter == null) {
                mMyBluetoothAdapter = new MyBluetoothAdapter(M2bluetoothConnectDialogActivity.this);
                mListView.setAdapter(mMyBluetoothAdapter);
            }

            if (foundDevice != null && foundDevice.getName() != null) {
                Log.e(TAG, "onReceive: foundDeviceName =" + foundDevice.getName());
                if(bluetoothList == null){
                    bluetoothList = new ArrayList<>();
                }
                // Name filter shared with addConnetDeviceToFirst and initPair: a name must contain
                // SP:ATOM, and a name containing SP:ATOM2 is rejected even though it also contains
                // SP:ATOM.
                if(foundDevice.getName()!= null
                        && foundDevice.getName().contains("SP:ATOM")
                        && !foundDevice.getName().contains("SP:ATOM2")){
                    BluetoothParameter mBluetoothParameter = new BluetoothParameter();

                    // Duplicates are found with BluetoothDevice.equals, which compares hardware
                    // addresses, whereas initPair compares names. A repeated discovery result
                    // returns without touching the list.
                    for(int i = 0; i <bluetoothList.size();i++){
                        if(bluetoothList.get(i).getBluetoothDevice().equals(foundDevice)){
                            return;
                        }
                    }
                    mBluetoothParameter.setBluetoothDevice(foundDevice);
                    // The bond state is copied once here and nothing in this class updates it
                    // later; resetSortingOfList sorts on this stored value.
                    mBluetoothParameter.setPairstate(foundDevice.getBondState());
                    connectTips.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    bluetoothList.add(mBluetoothParameter);
                    // When a bonded device turns
                    // up after unbonded ones are already shown, the whole list is rebuilt so it
                    // lands above the title row instead of being appended below the new devices.
                    if(mMyBluetoothAdapter.hasNewDevice() && foundDevice.getBondState() == BluetoothDevice.BOND_BONDED){
                        resetSortingOfList();
                    }else{
                        // Usual case: append one row, redraw, and stop the refresh spinner early
                        // because a result has arrived.
                        mMyBluetoothAdapter.addData(mBluetoothParameter);
                        mMyBluetoothAdapter.notifyDataSetChanged();
                        if (refreshlayout.isRefreshing()) {
                            refreshlayout.setRefreshing(false);
                        }
                    }

                }
            }
        }
    }

    /**
     * Called for every received intent. Only ACTION_STATE_CHANGED carries EXTRA_STATE, so other
     * intents read ERROR and fall to the default branch. The activity closes as soon as Bluetooth
     * starts turning off.
     */
    private void systemBtStatuChange(Intent intent){
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                finish();
                break;
            case BluetoothAdapter.STATE_ON:
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the navigation bar at start. The listener below reapplies the full-screen flags
        // whenever the system bars change visibility, for example after a swipe brings them back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                                                                             @Override
                                                                             public void onSystemUiVisibilityChange(int visibility) {
                                                                                 int uiOptions;
                                                                                 // IMMERSIVE_STICKY exists from KITKAT on and lets
                                                                                 // the bars show briefly, then hide again by
                                                                                 // themselves; older versions fall back to
                                                                                 // LOW_PROFILE.
                                                                                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                                                     uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                                                             | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                                                             | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                                                             | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                                                             | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                                                             | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                                                                                 } else {
                                                                                     uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                                                             | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                                                             | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                                                             | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                                                             | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                                                             | View.SYSTEM_UI_FLAG_LOW_PROFILE;
                                                                                 }
                                                                                 getWindow().getDecorView().setSystemUiVisibility(uiOptions);
                                                                             }
                                                                         }
        );
        setContentView(R.layout.activiy_m2bleconnect_dilog);
        connectTips = (LinearLayout) findViewById(R.id.ll_ble_connect_tips);
        mListView = (ListView) findViewById(R.id.activity_bluetooth_data_view);
        mListView.setOnItemClickListener(onItemClickListener);
        refreshlayout = (SwipeRefreshLayout) findViewById(R.id.refreshlayout);
        // The spinner starts at offset 0 and settles 50 px down, scaling in as it appears.
        refreshlayout.setProgressViewOffset(true, 0, 50);
        refreshlayout.setDistanceToTriggerSync(100);//设置手指在屏幕下拉多少距离会触发下拉刷新
        refreshlayout.setOnRefreshListener(mOnRefreshListener);
        bleconnectdialogview = findViewById(R.id.bleconnectdialogview);
        mBlueBroadcastReceiver = new BlueBroadcastReceiver();
        // Order matters. The receiver is registered before discovery starts.
        // addConnetDeviceToFirst runs before initPair, so the connected device sits first and
        // initPair, which skips names already listed, does not add it twice.
        // addConnetDeviceToFirst also creates the adapter that initPair uses.
        registerReceiver();
        initBlue();
        addConnetDeviceToFirst();
        initPair();
        SetOrientationListener();
        // Set for as long as this activity exists; onDestroy clears it again.
        AppControlModel.getInstance().needReturnPreviewView = true;

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog never outlives losing the foreground, except while Bluetooth is off and the
        // enable prompt is showing. Reopening it rebuilds the list from scratch.
        if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled()) finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Paired with the registration in onCreate. Removing handler messages stops a pending
        // connect or refresh timeout from touching destroyed views or restarting discovery.
        unregisterReceiver(mBlueBroadcastReceiver);
        mHandler.removeCallbacksAndMessages(null);
        // The listener keeps using the sensor until it is disabled.
        if(mOrientationListener !=null)
            mOrientationListener.disable();
        AppControlModel.getInstance().needReturnPreviewView = false;
    }

    private void SetOrientationListener() {
        mOrientationListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {

                // Readings are bucketed to within 10 degrees either side of 0, 90, 180 and 270,
                // and anything between buckets is ignored so the view does not flip near a
                // diagonal. For example, 95 gives 90, 355 gives 0, and 45 returns with no change.
                if (orientation == ORIENTATION_UNKNOWN)
                    return;
                if ((orientation > 350 || orientation < 10)) { // 竖屏则menu显示向上;
                    degress = 0;

                } else if (orientation > 80 && orientation < 100) {// 右水平;
                    degress = 90;
                } else if (orientation > 170 && orientation < 190) {
                    degress = 180;
                } else if (orientation > 260 && orientation < 280) {// 左水平;
                    degress = 270;
                } else {
                    return;
                }
                // Rotates the view only when the bucket changes, so steady readings cause no
                // repeated calls.
                if (olddeletion != degress) {
                    PhoneOrientationChangeUtils.normalChangeView(degress, bleconnectdialogview);
                    olddeletion = degress;
                }
            }
        };
        // Without a usable sensor the listener stays off and the view keeps its initial rotation.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

    }
    //注册广播
    public void registerReceiver() {
        // The ACL connect and disconnect actions also carry a device extra, so in onReceive they
        // reach the found-device path; discovery-started only passes through the state check.
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        mIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);//与远程设备的连接已建立。
        mIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);//为断开给定远程设备的连接发起请求。
        mIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);//已断开与远程设备的连接。
        mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);//本地蓝牙适配器已开始远程设备发现过程。
        mIntentFilter.addAction("com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS");
        mIntentFilter.addAction("record_key");
        mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered for the activity's whole lifetime and unregistered in onDestroy.
        registerReceiver(mBlueBroadcastReceiver, mIntentFilter);
    }

    private void initBlue() {
        // Null means the phone has no Bluetooth. A message popup is shown, mBluetoothAdapter stays
        // null, and initPair then returns early.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {//该手机不支持蓝牙
            if(customPopupWindow == null){
                customPopupWindow = new CustomPopupWindow(this);
            }
            customPopupWindow.showPopupWindow(getString(R.string.m2_device_nonsupport),AppControlModel.getInstance().degrees);
            return;
        }
        // If Bluetooth is off, the system enable prompt is launched. onPause keeps the activity
        // alive while the prompt shows, and onActivityResult reruns this setup on success.
        // Discovery is still requested below in either case.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH);
        }
        if (!mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Puts the device M2YunTaiHelper holds at the top of the list, but only when the helper
     * reports a live connection. It also creates bluetoothList and the adapter if they are absent,
     * and initPair depends on both.
     */
    private void addConnetDeviceToFirst(){
        if(bluetoothList == null){
            bluetoothList = new ArrayList<BluetoothParameter>();
        }
        if (mMyBluetoothAdapter == null) {
            mMyBluetoothAdapter = new MyBluetoothAdapter(M2bluetoothConnectDialogActivity.this);
            mListView.setAdapter(mMyBluetoothAdapter);
        }
        //添加已链接设备
        BluetoothDevice helperDevice = M2YunTaiHelper.getInstance().getBluetoothDevice();
        if(helperDevice!=null
                && helperDevice.getName()!= null
                && helperDevice.getName().contains("SP:ATOM")
                && !helperDevice.getName().contains("SP:ATOM2")){
            BluetoothParameter mBluetoothParameter = new BluetoothParameter();
            mBluetoothParameter.setBluetoothDevice(helperDevice);
            mBluetoothParameter.setPairstate(helperDevice.getBondState());
            if(M2YunTaiHelper.getInstance().isBtRealConnect()){
                mBluetoothParameter.setConnect(true);
                connectTips.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                bluetoothList.add(mBluetoothParameter);
                // For a connected device that is not bonded, a title row is added ahead of it when
                // none exists yet; initPair then finds the title present and adds no second one.
                if(!(mBluetoothParameter.getPairstate() == BluetoothDevice.BOND_BONDED) && !mMyBluetoothAdapter.hasNewDeviceTitle()){
                    BluetoothParameter bluetoothParameter1 = new BluetoothParameter();
                    bluetoothParameter1.setTitle(true);
                    bluetoothParameter1.setPairstate(BluetoothDevice.BOND_BONDED);
                    mMyBluetoothAdapter.addData(bluetoothParameter1);
                }
                mMyBluetoothAdapter.addData(mBluetoothParameter);
                mMyBluetoothAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Adds bonded devices that pass the name filter, marks the one M2YunTaiHelper holds as
     * connected if its link is live, then appends the title row. addConnetDeviceToFirst must run
     * first, because the adapter is used after the loop even when no device is bonded.
     */
    private void initPair() {
        if(mBluetoothAdapter == null){
            return;
        }
        if(bluetoothList == null){
            bluetoothList = new ArrayList<BluetoothParameter>();
        }
        for (BluetoothDevice bondedDevice : mBluetoothAdapter.getBondedDevices()) {
            if (mMyBluetoothAdapter == null) {
                mMyBluetoothAdapter = new MyBluetoothAdapter(M2bluetoothConnectDialogActivity.this);
                mListView.setAdapter(mMyBluetoothAdapter);
            }
            if(bondedDevice!=null && bondedDevice.getName() != null && bondedDevice.getName().contains("SP:ATOM") && !bondedDevice.getName().contains("SP:ATOM2")){//连过的
                BluetoothParameter mBluetoothParameter = new BluetoothParameter();
                boolean flag = false;
                // Duplicates are checked by name. Two bonded devices with the same name therefore
                // appear once, and the connected device already placed at the top is skipped.
                for(int i = 0;i <bluetoothList.size();i++){
                    if(bluetoothList.get(i).getBluetoothDevice().getName().equals(bondedDevice.getName())){
                        flag = true;
                    }
                }
                if(flag){
                    continue;
                }
                mBluetoothParameter.setBluetoothDevice(bondedDevice);
                mBluetoothParameter.setPairstate(bondedDevice.getBondState());
                if(M2YunTaiHelper.getInstance().getBluetoothDevice()!=null &&M2YunTaiHelper.getInstance().getBluetoothDevice().equals(bondedDevice) && M2YunTaiHelper.getInstance().isBtRealConnect()){
                    mBluetoothParameter.setConnect(true);
                }
                connectTips.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                bluetoothList.add(mBluetoothParameter);
                mMyBluetoothAdapter.addData(mBluetoothParameter);
                mMyBluetoothAdapter.notifyDataSetChanged();
            }
        }

        // The title row is a marker entry with no device; a tap on it is ignored because its
        // device is null.
        if(!mMyBluetoothAdapter.hasNewDeviceTitle()){
            BluetoothParameter bluetoothParameter1 = new BluetoothParameter();
            bluetoothParameter1.setTitle(true);
            bluetoothParameter1.setPairstate(BluetoothDevice.BOND_BONDED);
            mMyBluetoothAdapter.addData(bluetoothParameter1);
        }
        // Without a live connection, firstInAutoConnect is called at the end of every list build,
        // including each pull-to-refresh.
        if(!M2YunTaiHelper.getInstance().isBtRealConnect()){
            M2YunTaiHelper.getInstance().firstInAutoConnect();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Once the user has enabled Bluetooth, the setup steps from
        // onCreate run again.
        if (requestCode == REQUEST_BLUETOOTH && resultCode == Activity.RESULT_OK) {
            // The lists are not cleared first. initPair skips names already present, and
            // addConnetDeviceToFirst adds the connected device only if the helper reports a live
            // connection.
            M2YunTaiHelper.getInstance().firstInAutoConnect();
            initBlue();
            addConnetDeviceToFirst();
            initPair();
        }
    }

    /**
     * Positions index the adapter's list, which includes title rows; those rows have no device and
     * return at once.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BluetoothDevice mBluetoothDevice = mMyBluetoothAdapter.getList().get(position).getBluetoothDevice();
            if(mBluetoothDevice == null){
                return;
            }

            // Tapping the device that is already live does nothing.
            if (M2YunTaiHelper.getInstance().isBtRealConnect() && mBluetoothDevice.equals(M2YunTaiHelper.getInstance().getBluetoothDevice())) {
                return;
            }
            // Order: clear the connected flag on the first entry, announce that no device is
            // connected (this activity's own receiver sees false and stays open), then start
            // connecting.
            resetBtItemStatu();
            sendBroadcastMatchSuccessInfor(false);
            autoConnect(mBluetoothDevice, position);
        }
    };
    //重置蓝牙列表连接状态
    private void resetBtItemStatu() {
            // Only index 0 is reset, which relies on addConnetDeviceToFirst placing the live
            // device first. The list cannot be empty here, because every tappable row with a
            // device was also added to bluetoothList.
            BluetoothParameter mBluetoothParameter = bluetoothList.get(0);
            mBluetoothParameter.setConnect(false);
        mBluetoothParameter.setPairstate((bluetoothList.get(0)).getPairstate());
        if (mMyBluetoothAdapter != null) {
            mMyBluetoothAdapter.notifyDataSetChanged();
        }

    }

    private void sendBroadcastMatchSuccessInfor(boolean b) {
        // Uses the same action the receiver listens for, so this activity receives its own
        // broadcast, along with any other registered receiver.
        Intent mIntent = new Intent("com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS");
        mIntent.putExtra("hasConnect", b);
        sendBroadcast(mIntent);
    }

    /**
     * 连接指定设备，超时后重新开始搜索
     **/
    private void autoConnect(BluetoothDevice device, int pos) {
        // pos is the tapped index in the adapter's list. The marker returns to -1 on timeout or
        // when bonding falls to BOND_NONE.
        mMyBluetoothAdapter.setConnectingPosition(pos);
        M2YunTaiHelper.getInstance().setConnect(device);
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        // Discovery is paused while connecting. After 60000 ms (60 s) the connecting marker is
        // cleared and discovery restarts. A later tap replaces the pending timeout.
        mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 60000);
    }

    /**
     * Pull-to-refresh empties both lists together, rebuilds the connected and bonded rows, and
     * restarts discovery. Because bluetoothList was cleared, devices found again are no longer
     * treated as duplicates.
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Restarting the 8000 ms timer on each pull limits how long the spinner shows; a newly
            // found device stops it sooner.
            mHandler.removeMessages(REFRESHLAYOUT_FRESH_TIME_OUT);
            mHandler.sendEmptyMessageDelayed(REFRESHLAYOUT_FRESH_TIME_OUT, 8000);
            if (mMyBluetoothAdapter != null) {
                mMyBluetoothAdapter.clearList();
                mMyBluetoothAdapter.notifyDataSetChanged();
                if(bluetoothList == null){
                    bluetoothList = new ArrayList<BluetoothParameter>();
                }
                bluetoothList.clear();
            }
            addConnetDeviceToFirst();
            initPair();
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isDiscovering()) {
                M2bluetoothConnectDialogActivity.this.mBluetoothAdapter.startDiscovery();
            }
        }
    };

    /**
     * Rebuilds the adapter list from bluetoothList in this order: the connected device, bonded
     * devices, one fresh title row, then every other device. Each group keeps its insertion order
     * and is sorted on the stored pair state. For example, A (bonded, connected), X (new), B
     * (bonded), Y (new) become A, B, title, X, Y. If several entries are flagged connected, only
     * the last one is kept.
     */
    private void resetSortingOfList(){
        Log.d(TAG, "resetSortingOfList: ");
        List<BluetoothParameter> connectDeviceList=new ArrayList<>();
        List<BluetoothParameter> newDeviceList=new ArrayList<>();
        BluetoothParameter lastConnectedDevice=null;
        for(BluetoothParameter bluetoothParameter:bluetoothList){
            if(bluetoothParameter.isConnect()){
                lastConnectedDevice = bluetoothParameter;
            }else{
                if(bluetoothParameter.getPairstate() == BluetoothDevice.BOND_BONDED){
                    connectDeviceList.add(bluetoothParameter);
                }else{
                    newDeviceList.add(bluetoothParameter);
                }
            }
        }
        mMyBluetoothAdapter.clearList();
        if(lastConnectedDevice !=null){
            mMyBluetoothAdapter.addData(lastConnectedDevice);
        }
        mMyBluetoothAdapter.addData(connectDeviceList);
        BluetoothParameter bluetoothParameter1 = new BluetoothParameter();
        bluetoothParameter1.setTitle(true);
        bluetoothParameter1.setPairstate(BluetoothDevice.BOND_BONDED);
        mMyBluetoothAdapter.addData(bluetoothParameter1);
        // The new-device flag is raised only when such devices exist; the receiver checks it to
        // choose this rebuild when the next bonded device arrives.
        if(newDeviceList.size() > 0){
            mMyBluetoothAdapter.setHasNewDevice(true);
            mMyBluetoothAdapter.addData(newDeviceList);
        }
    }
}
