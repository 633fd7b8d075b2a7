/*
 * Lists nearby Bluetooth devices whose names contain "SP:", lets the user connect to one with a
 * six-character match code, and lets the user change the connected device's name and match code.
 * Classic discovery is started in onResume and stopped in onPause. Found devices arrive through
 * the broadcast receiver, which passes them through parseScanResult into bluetoothMap and the list
 * adapter. Connecting, the connect timeout and list refreshes all go through mHandler, and results
 * come back as broadcasts that update the connected-device row and the loading dialog. The
 * receiver exists only between onResume and onPause, so connect results that arrive while the
 * screen is paused are not seen here.
 */
package com.brilevex.snoppam1.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilevex.common.base.SimpleTitleActivity;
import com.brilevex.common.m1.M1Account;
import com.brilevex.common.model.m1.BluetoothModel;
import com.brilevex.common.utils.ToastUtils;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.adapter.LeDeviceListAdapter;
import com.brilevex.snoppam1.utils.DisplayUtil;
import com.brilevex.common.utils.KeyBoardUtils;
import com.brilevex.common.utils.Logger;
import com.brilevex.snoppam1.utils.YunTaiHelper;
import com.brilevex.snoppam1.widget.PullRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingBluetoothActivity extends SimpleTitleActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {


    /**
     * SHOW is used as the log tag for loading-dialog state; the other tag strings are built from
     * TAG in the same way.
     */
    private static final String TAG = "SettingBluetoothActivity";
    public static final String CHANGE = TAG + "[CHANGE]";
    public static final String SCAN = TAG + "[SCAN]";
    public static final String SHOW = TAG + "[SHOW]";
    /**
     * Request code for the system "enable Bluetooth" prompt; onActivityResult matches on this
     * value, not on REQUEST_BLUETOOTH_CODE.
     */
    protected final int REQUEST_BLUETOOTH = 3;
    private static final String LANYA = TAG + "[LANYA]";
    /**
     * What codes handled by mHandler. MSG_CONNECT and MSG_CONNECT_TIMEOUT form a pair: every
     * connect attempt schedules a timeout that fires unless showTipDialog removes it first.
     */
    private final int MSG_UPDATA = 1;
    private final int MSG_SHOW_LOADING_VIEW = 2;
    private final int MSG_CLOSE_LOADING_VIEW = 3;
    private final int MSG_STOP_SCAN_LE = 4;
    private final int MSG_CONNECT = 5;//连接
    private final int MSG_CONNECT_TIMEOUT = 6;//连接超时
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True from the moment the enable prompt is launched until its result comes back; while it is
     * true, onPause and onKill do not close this screen.
     */
    private boolean mEnableRequested = false;
    private final int REQUEST_BLUETOOTH_CODE = 110;
    private PullRefreshListView refreshView;
    private LeDeviceListAdapter mLeDeviceListAdapter;
    /**
     * Discovered devices keyed by device address, used to drop repeat discovery broadcasts. It
     * stays null until the first parseScanResult call.
     */
    private HashMap<String, BluetoothModel> bluetoothMap;

    private ScrollView mScrollView;
    private EditText mEtDeviceName;
    private EditText mEtMatchCode;
    private Button mBtnSave, mBtnSavePart;
    private ProgressBar mScanningProgress;
    private RelativeLayout deviceConnectedLayout;
    private TextView mTvConnectedState, mTvConnectedName;
    private RelativeLayout mRlDeviceConnected;
    private LinearLayout mLlBlueSettingLandContainer;
    private TextView mTvIgnoreDevice;
    private RelativeLayout mBluetoothListParent;
    private TextView mClearData;
    /**
     * These dialog views are assigned only by createLoadingDialog, so they are null until the
     * loading dialog has been created once.
     */
    ImageView imageProgress;
    ProgressBar dialogProgress;
    TextView tipTextView;
    TextView dialogTitle;
    private Dialog mLoadingDialog;

    /**
     * Scrolls the settings page to the top. It is posted with a delay so that it runs after the
     * tapped field has taken focus.
     */
    Runnable scrollThread = new Runnable() {
        @Override
        public void run() {
            mScrollView.fullScroll(ScrollView.FOCUS_UP);
        }
    };

    /**
     * Gets the default adapter and returns early when there is none, which leaves
     * mBluetoothAdapter null; every later scan call checks for that. If Bluetooth is off, it
     * launches the system enable prompt and sets mEnableRequested first, so the pause that the
     * prompt causes does not finish this activity. Discovery is then requested either way;
     * onActivityResult runs this again after the user turns Bluetooth on.
     */
    private void initBlue() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mEnableRequested = true;
            startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH);
        }
        if (!mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.startDiscovery();
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is cleared for any result, including a refusal, so the next pause closes the
        // screen as usual.
        if (requestCode == REQUEST_BLUETOOTH) {
            mEnableRequested = false;
        }
        if (requestCode == REQUEST_BLUETOOTH
                && resultCode == Activity.RESULT_OK) {
            //进入这里就意味着打开了蓝牙
            initBlue();
        }
    }

    private boolean isLeSetting = false;
    private BluetoothModel itemBluetooth;
    private AlertDialog.Builder inputPasswordBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One builder is kept for the whole activity, and inputPasswordDialog replaces its title,
        // view and listeners on each use.
        inputPasswordBuilder = new AlertDialog.Builder(this);
        initBlue();
    }

    @Override
    protected int setContentResID() {
        return R.layout.activity_setting_bluetooth;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        super.initView();
        initViewAfterLayout();
        initDataAfterLayout();
        initEventAfterLayout();
        initRefresh();
    }

    @Override
    protected void initEvent() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From API 33 a receiver must be registered as exported or not exported; here it is not
        // exported, so it still gets the system Bluetooth broadcasts but only app-internal custom
        // actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, makeIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, makeIntentFilter());
        }
        // When a device is already matched, itemBluetooth is restored from the account's saved
        // connection, so parseScanResult hides that device from the list and the save buttons have
        // a target.
        if (YunTaiHelper.getInstance().isBluetoothMatch()) {
            itemBluetooth = M1Account.getInstance().userInfo.connectBluetooth;
            if (YunTaiHelper.getInstance().mBluetooth != null) {
                showDeviceState(YunTaiHelper.getInstance().mBluetooth.deviceName, YunTaiHelper.getInstance().mBluetooth.deviceAddress);
            }
        } else {
            itemBluetooth = null;
        }
        // Registration must come before the scan so that ACTION_FOUND broadcasts from this
        // discovery reach mReceiver.
        scanLeDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanLeDeviceEnd();
        unregisterReceiver(mReceiver);
        // Leaving the screen finishes it, except while the Bluetooth enable request is pending.
        // Each onResume register is matched by this unregister, and scanning is stopped before that.
        if (!mEnableRequested) {
            finish();
        }
    }

    @Override
    public void onKill() {
        // BaseActivity kills this screen on every pause; it stays while the enable request is
        // pending.
        if (!mEnableRequested) {
            super.onKill();
        }
    }

    /**
     * Binds views and the adapter. deviceConnectedLayout and mRlDeviceConnected are found by the
     * same id, so both fields refer to one row, which starts visible only when a device is
     * matched.
     */
    private void initViewAfterLayout() {
        refreshView = (PullRefreshListView) findViewById(R.id.lv_bluetooth);
        mScrollView = (ScrollView) findViewById(R.id.sv_scrollview);
        mEtDeviceName = (EditText) findViewById(R.id.et_device_name);
        mEtMatchCode = (EditText) findViewById(R.id.et_match_code);
        mBtnSave = (Button) findViewById(R.id.btn_setting_blue_save);
        mBtnSavePart = (Button) findViewById(R.id.btn_setting_blue_save_part);

        mScanningProgress = (ProgressBar) findViewById(R.id.pb_scanning_progress);
        deviceConnectedLayout = (RelativeLayout) findViewById(R.id.rl_device_connected);
        mTvConnectedState = (TextView) findViewById(R.id.tv_connect_state);
        mTvConnectedName = (TextView) findViewById(R.id.tv_bluetooth_name);
        mLlBlueSettingLandContainer = (LinearLayout) findViewById(R.id.ll_land_bluetooth_setting);
        mTvIgnoreDevice = (TextView) findViewById(R.id.tv_ignore_device);
        mClearData = (TextView) findViewById(R.id.tv_clearData);
        mRlDeviceConnected = (RelativeLayout) findViewById(R.id.rl_device_connected);
        mBluetoothListParent = (RelativeLayout) findViewById(R.id.bluetooth_ls_parent);
        mLeDeviceListAdapter = new LeDeviceListAdapter(this);
        refreshView.setAdapter(mLeDeviceListAdapter);
        if (YunTaiHelper.getInstance().isBluetoothMatch()) {
            deviceConnectedLayout.setVisibility(View.VISIBLE);
        } else {
            deviceConnectedLayout.setVisibility(View.GONE);
        }
        refreshView.setOnItemClickListener(this);
        mRlDeviceConnected.setOnClickListener(this);
        // isLeSetting is still false here, so this call returns at once and the settings panel
        // keeps whatever visibility the layout gives it.
        hideSettingBlueContainer();
    }

    private void initDataAfterLayout() {
        setViewText(getString(R.string.sp_bluetooth_settings), null, null);

    }

    private void initEventAfterLayout() {
        mBtnSavePart.setOnClickListener(this);
        mTvIgnoreDevice.setOnClickListener(this);
        deviceConnectedLayout.setOnClickListener(this);
        refreshView.setOnItemClickListener(this);

        mEtDeviceName.setOnClickListener(this);
        mEtMatchCode.setOnClickListener(this);
        mBtnSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping the connected-device row toggles the rename/match-code panel and resizes the
            // list: 180dp while the panel is open, 420dp while it is closed. Nothing happens
            // unless a device is matched.
            case R.id.rl_device_connected:
                if (YunTaiHelper.getInstance().isBluetoothMatch()) {
                    if (!isLeSetting) {
                        showSettingBlueContainer();
                        relayoutListViewHight();
                    } else {
                        hideSettingBlueContainer();
                        relayoutListViewMatch();
                    }
                }
                break;
            // Forgets the selected device, hides its row and panel, restores the tall list, and
            // asks the helper to drop its current connection record.
            case R.id.tv_ignore_device:
                itemBluetooth = null;
                hideDeviceState();
                hideSettingBlueContainer();
                relayoutListViewMatch();
                YunTaiHelper.getInstance().clearCurrentBluetooth();
                break;
            case R.id.iv_setting_back:
                finish();
                overridePendingTransition(R.anim.move_in_left, R.anim.move_out_right);
                break;
            case R.id.btn_setting_blue_save:
            case R.id.btn_setting_blue_save_part:
                // Name and code changes need notifications on this GATT characteristic. If the
                // helper cannot supply it, for example when there is no live connection, the
                // method returns before reading the fields.
                BluetoothGattCharacteristic gattCharacteristic4 = YunTaiHelper.getInstance().getGattCharacteristic("0000fff4-0000-1000-8000-00805f9b34fb");
                if (gattCharacteristic4 == null) {
                    Logger.d(TAG, "gattCharacteristic4 is null");
                    return;
                }
                YunTaiHelper.getInstance().setCharacteristicNotification(gattCharacteristic4, true);
                String myBluetoothName = mEtDeviceName.getText().toString().trim();
                String myBluetoothPassword = mEtMatchCode.getText().toString().trim();
                if (itemBluetooth == null) {
                    Logger.d(TAG, "蓝牙未连接");
                    return;
                }
                // The call depends on which fields are filled after trimming: both filled changes
                // both, one filled changes only that one, and both empty sends nothing.
                if (!TextUtils.isEmpty(myBluetoothName) && !TextUtils.isEmpty(myBluetoothPassword)) {
                    YunTaiHelper.getInstance().changeBluetoothNameAndPass(myBluetoothName, myBluetoothPassword);
                } else if (!TextUtils.isEmpty(myBluetoothName) && TextUtils.isEmpty(myBluetoothPassword)) {
                    YunTaiHelper.getInstance().changeBluetoothName(myBluetoothName);
                } else if (!TextUtils.isEmpty(myBluetoothPassword) && TextUtils.isEmpty(myBluetoothName)) {
                    YunTaiHelper.getInstance().changeBluetoothPassword(myBluetoothPassword);
                }
                break;
            // Both edit fields schedule the scroll so that the page is moved after the keyboard
            // opens.
            case R.id.et_device_name:
                scrollViewBottom();
                break;
            case R.id.et_match_code:
                scrollViewBottom();
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter index is the list position minus one; tapping position 1 reads adapter item
        // 0.
        BluetoothModel bluetooth = mLeDeviceListAdapter.getItem(position - 1);
        Logger.i(TAG, "onItemClick,connected= " + bluetooth.toString());
        // A device saved in the account with a password connects straight away. Otherwise the
        // scanned model becomes the target and the user is asked for a match code, which
        // inputPasswordDialog stores on that same object before connecting.
        itemBluetooth = M1Account.getInstance().userInfo.connectedBluetooths.get(bluetooth.deviceAddress);
        Logger.i(TAG, "onItemClick:,connected=" + bluetooth.toString());
        if (itemBluetooth == null || itemBluetooth.password == null) {
            itemBluetooth = bluetooth;
            inputPasswordDialog(itemBluetooth.getDeviceName());
        } else {
            mHandler.sendEmptyMessage(MSG_CONNECT);
        }
    }

    private void scrollViewBottom() {
        mHandler.postDelayed(scrollThread, 200);
    }

    /**
     * A pull-to-refresh ends the refresh animation at once and empties the list. Devices reappear
     * only as discovery reports them again, because bluetoothMap no longer filters them out.
     */
    private void initRefresh() {
        refreshView.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.i("setOnRefreshListener");
                refreshView.onRefreshComplete();
                clearLeDevice();
            }
        });
    }

    /**
     * The map and the adapter are cleared together so that they stay in step. Nothing is done
     * before the first scan result, because the map is still null then.
     */
    private void clearLeDevice() {
        if (bluetoothMap == null) {
            return;
        }
        bluetoothMap.clear();
        mLeDeviceListAdapter.clearDevice();
        setBluetoothListHeight();
    }

    /**
     * Shows the scanning spinner through the handler before the adapter check, so the spinner
     * appears even when there is no Bluetooth adapter. Discovery is started only if it is not
     * already running, so repeat calls do not restart it.
     */
    private synchronized void scanLeDevice() {
        Logger.i(TAG, "scanLeDevice");
        mHandler.sendEmptyMessage(MSG_SHOW_LOADING_VIEW);
        if (mBluetoothAdapter == null) {
            return;
        }
        if (!mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Cancels discovery only while it is running. Connecting, leaving the screen and the
     * MSG_STOP_SCAN_LE message all end scanning through here.
     */
    private synchronized void scanLeDeviceEnd() {
        Logger.i(TAG, "scanLeDeviceEnd");
        if (mBluetoothAdapter == null) {
            return;
        }
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.move_in_left, R.anim.move_out_right);
    }

    @Override
    public void onAppBackgroundListener(boolean backgroud) {

    }

    /**
     * The ids of the two edit fields, returned to the base activity as the views whose soft
     * keyboard it manages.
     */
    @Override
    public int[] hideSoftByEditViewIds() {
        return new int[]{R.id.et_device_name, R.id.et_match_code};
    }


    /**
     * Accepts a device only if its name contains "SP:" but none of "SP:ATOM2", "SP:ATOM", "SP:ky"
     * or "SP:kp". For example, "SP:M1 01" is listed and "SP:ky 02" is dropped. Devices already in
     * bluetoothMap, and the currently selected device, are also skipped. The order matters: the
     * map is created before any filter, so it exists once any device has been seen.
     */
    private void parseScanResult(BluetoothDevice device) {
        if (bluetoothMap == null) {
            bluetoothMap = new HashMap<>();
        }
        String bluetoothName = device.getName();
        if (bluetoothName != null) {
            if (bluetoothName.contains("SP:ATOM2")) {
                return;
            }
            if (bluetoothName.contains("SP:ATOM")) {
                return;
            }
            if (bluetoothName.contains("SP:ky")) {
                return;
            }
            if (bluetoothName.contains("SP:kp")) {
                return;
            }
        }
        if (bluetoothName == null || !bluetoothName.contains("SP:")) {
            return;
        }
        BluetoothModel bluetoothModel = bluetoothMap.get(device.getAddress());
        if (bluetoothModel != null) {
            return;
        }
        // 如果已经连接就过滤掉
        if (itemBluetooth != null && itemBluetooth.getDeviceAddress().equals(device.getAddress())) {
            return;
        }
        // The device is added to the adapter and the list height is recalculated before the
        // address goes into the map; later broadcasts for the same address stop at the map lookup
        // above.
        bluetoothModel = new BluetoothModel().setData(device.getAddress(), device.getName().trim());
        Logger.i(TAG, "ScanResult 新增加=" + bluetoothModel.toString());
        mLeDeviceListAdapter.addDevice(bluetoothModel);
        setBluetoothListHeight();
        bluetoothMap.put(device.getAddress(), bluetoothModel);
    }

    /**
     * Removes the newly connected device from the scan results, then asks the handler to rebuild
     * the adapter from the remaining map values.
     */
    private void clearupBluetoothMap(BluetoothModel bluetooth) {
        if (bluetoothMap == null) {
            return;
        }
        bluetoothMap.remove(bluetooth.deviceAddress);
        clearupBluetoothMap();
    }

    private void clearupBluetoothMap() {
        if (bluetoothMap == null) {
            return;
        }
        mHandler.sendEmptyMessage(MSG_UPDATA);
    }

    /**
     * Runs on the main looper, so every message here can touch views. MSG_UPDATA replaces the
     * adapter's contents with a copy of bluetoothMap's values, so the map is the source of truth
     * for the list.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATA:
                    mLeDeviceListAdapter.updateDevice(new ArrayList<>(bluetoothMap.values()));
                    setBluetoothListHeight();
                    break;
                case MSG_SHOW_LOADING_VIEW:
                    mScanningProgress.setVisibility(View.VISIBLE);
                    break;
                case MSG_CLOSE_LOADING_VIEW:
                    dismissLoadDialog();
                    break;
                case MSG_STOP_SCAN_LE:
                    scanLeDeviceEnd();
                    break;
                // Stops discovery, shows the loading dialog titled with the device name, and
                // starts the helper connection. If connect returns false right away, a
                // connect-state broadcast lets the receiver hide the connected row. The 10-second
                // timeout is scheduled in both cases.
                case MSG_CONNECT:
                    Logger.i(TAG, "MSG_CONNECT");
                    scanLeDeviceEnd();
                    showLoadDialog(getString(R.string.sp_connect) + itemBluetooth.deviceName);
                    Log.d("jason", "start connect");
                    if (!YunTaiHelper.getInstance().
                            connect(SettingBluetoothActivity.this, itemBluetooth)) {
                        ToastUtils.show(SettingBluetoothActivity.this, "Bluetooth connection failure");
                        sendBroadcast(new Intent("com.brilevex.bluetooth.le.ACTION_CONNECT_STATE"));
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 10 * 1000);
                    break;
                // Runs when no match result arrived within 10 seconds: scanning restarts and a
                // failed match-state broadcast is sent, which the receiver turns into the error
                // tip and a cleared password.
                case MSG_CONNECT_TIMEOUT:
                    Logger.i(TAG, "MSG_CONNECT_TIMEOUT");
                    scanLeDevice();
                    mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                    Intent intent = new Intent("com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS")
                            .putExtra("extra_data_match_state", false);
                    sendBroadcast(intent);
                    break;

            }
        }
    };

    /**
     * Reads the adapter state extra from any broadcast. Intents without it give
     * BluetoothAdapter.ERROR and fall through to default, so only a real off or turning-off change
     * closes the screen.
     */
    private void systemBtStatuChange(Intent intent) {
        int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        switch (newState) {
            case BluetoothAdapter.STATE_TURNING_OFF:
            case BluetoothAdapter.STATE_OFF:
                finish();
                break;
            case BluetoothAdapter.STATE_ON:
            case BluetoothAdapter.STATE_TURNING_ON:
            default:
                break;
        }
    }

    /**
     * 广播接收器
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast first goes through the adapter-state check, then the device check,
            // and only then the custom-action branches.
            final String action = intent.getAction();
            systemBtStatuChange(intent);
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A device extra with no name ends handling here, so such an intent never reaches the
            // action branches below. A named device goes to the scan filter and handling
            // continues.
            if (device != null) {
                if (device == null || device.getName() == null) {
                    return;
                }
                parseScanResult(device);
            }
            if (action.equals("com.brilevex.bluetooth.le.ACTION_CONNECT_STATE")) {
                // After a failed connect or a disconnect the helper reports no match, and the
                // connected row and settings panel are hidden. A successful state needs nothing
                // here because the match-success broadcast updates the screen.
                final boolean connect = YunTaiHelper.getInstance().isBluetoothMatch();
                Logger.d(TAG, "获取到连接状态 = " + YunTaiHelper.getInstance().isBluetoothMatch());
                if (connect == false) {
                    hideDeviceState();
                    hideSettingBlueContainer();
                    return;
                }

            } else if (action.equals("com.brilevex.bluetooth.le.ACTION_CHANGE_BLUE_INFO")) {
                hideSettingBlueContainer();
            } else if (action.equals("com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS")) {
                final boolean isMatchedSucess = intent.getBooleanExtra("extra_data_match_state", false);

                // On failure, the stored match code is cleared and saved to the account, so the
                // next tap on this device asks for the code again instead of reconnecting with the
                // rejected one.
                if (!isMatchedSucess) {
                    showTipDialog(getString(R.string.sp_timeout_or_password_err));
                    hideDeviceState();
                    if (itemBluetooth == null) {
                        return;
                    }
                    itemBluetooth.clearPassword();
                    M1Account.getInstance().updataConnectedBluetooths(itemBluetooth);

                } else {
                    // On success, the helper's current device becomes itemBluetooth, it is shown
                    // as connected, it is removed from the list, and discovery resumes for other
                    // devices.
                    showTipDialog(getString(R.string.sp_connect_success));
                    itemBluetooth = YunTaiHelper.getInstance().mBluetooth;
                    showDeviceState(YunTaiHelper.getInstance().mBluetooth.deviceName,
                            YunTaiHelper.getInstance().mBluetooth.deviceAddress);
                    clearupBluetoothMap(itemBluetooth);
                    scanLeDevice();
                }
            }
        }
    };

    /**
     * Only ACTION_FOUND (through its device extra), ACTION_STATE_CHANGED and three custom actions
     * change anything in mReceiver. The other actions are received but only go through the device
     * and state checks.
     */
    private IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        //动作：蓝牙设备请求断开。
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        //当一个连接的状态发生改变后，有这个动作产生。比如，当蓝牙设备绑定状态发生改变(没绑定、绑定中、已经绑定的时候)。
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        intentFilter.addAction("com.brilevex.bluetooth.le.ACTION_GATT_RSSI");
        intentFilter.addAction("com.brilevex.bluetooth.le.ACTION_UPDATE_BLUELIST");
        intentFilter.addAction("com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS");
        intentFilter.addAction("com.brilevex.bluetooth.le.connect_comaback_again");
        intentFilter.addAction("com.brilevex.bluetooth.le.ACTION_UPDATE_HOLD_GATT");
        intentFilter.addAction("com.brilevex.bluetooth.le.ACTION_CONNECT_STATE");
        intentFilter.addAction("com.brilevex.bluetooth.le.ACTION_HIDE_RECONNECT_DIALOG");
        intentFilter.addAction("com.brilevex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.brilevex.bluetooth.le.ACTION_CHANGE_BLUE_INFO");
        return intentFilter;
    }

    private void inputPasswordDialog(String bluetoothName) {
        final EditText inputServer = new EditText(this);
        inputServer.setFocusable(true);
        // The hint shows the default-code text followed by six zeros, which matches the
        // six-character length the OK handler requires.
        inputServer.setHint(getString(R.string.default_string) + "000000");
        inputServer.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        inputPasswordBuilder.setCancelable(false);
        inputPasswordBuilder.setTitle(getString(R.string.sp_connect) + bluetoothName)
                .setIcon(R.mipmap.brilevex)
                .setView(inputServer)
                .setNegativeButton(getString(R.string.sp_cancel), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

        inputPasswordBuilder.setPositiveButton(getString(R.string.sp_sure), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The trimmed text must be exactly six characters. For example, "12345" is
                        // rejected: the dialog closes, the stored password is cleared and an error
                        // toast appears. "123456" closes the keyboard and starts MSG_CONNECT.
                        itemBluetooth.password = inputServer.getText().toString().trim();
                        if (itemBluetooth.password.length() != 6) {
                            dialog.dismiss();
                            itemBluetooth.clearPassword();
                            ToastUtils.show(getApplicationContext(), getString(R.string
                                    .sp_matchcode_number_error));
                            return;
                        }
                        KeyBoardUtils.closeKeybord(inputServer, SettingBluetoothActivity.this);
                        Logger.i(TAG, "itemBluetooth.password entered");
                        mHandler.sendEmptyMessage(MSG_CONNECT);
                    }
                });

        inputPasswordBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                KeyBoardUtils.closeKeybord(inputServer, SettingBluetoothActivity.this);
            }
        });


        // The builder is non-cancelable, so the cancel listener does not run for back or outside
        // taps; the Cancel button just dismisses.
        inputPasswordBuilder.show();
    }

    /**
     * Blanks the name and state text before hiding the row, so stale text does not flash when it
     * is shown again.
     */
    public void hideDeviceState() {
        mTvConnectedState.setText("");
        mTvConnectedName.setText("");
        mRlDeviceConnected.setVisibility(View.GONE);
    }

    /**
     * Does nothing unless both name and address are non-empty, so an incomplete helper record
     * leaves the row as it was.
     */
    public void showDeviceState(String deviceName, String deviceAddress) {
        if (!TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(deviceAddress)) {
            mRlDeviceConnected.setVisibility(View.VISIBLE);
            mTvConnectedName.setText(deviceName);
            mTvConnectedState.setVisibility(View.VISIBLE);
            mTvConnectedState.setText(R.string.sp_bleconnected);
            mTvConnectedState.setTextColor(getResources().getColor(R.color.sp_colorOrange));
        }
    }


    private void showLoadDialog(String msg) {
        showLoadDialog(null, msg);
    }

    /**
     * Creates the dialog once and reuses it. Every call resets it to progress mode: spinner shown,
     * result image hidden, title visible, with default texts when title or message is null.
     */
    private void showLoadDialog(String title, String message) {
        if (mLoadingDialog == null) {
            mLoadingDialog = createLoadingDialog(this, title);
        }
        dialogProgress.setVisibility(View.VISIBLE);
        imageProgress.setVisibility(View.GONE);
        dialogTitle.setVisibility(View.VISIBLE);
        if (title == null) {
            dialogTitle.setText(getString(R.string.sp_media_diglog_title));
        } else {
            dialogTitle.setText(title);
        }
        if (message == null) {
            tipTextView.setText(getString(R.string.please_wait));
        } else {
            tipTextView.setText(message);
        }
        mLoadingDialog.show();
        Logger.d(SHOW, "mLoadingDialog.isShowing() = " + mLoadingDialog.isShowing());
    }

    /**
     * Inflates the loading layout and stores its image, spinner and text views in fields, which
     * showLoadDialog and showTipDialog depend on. The dialog cannot be dismissed by touch or back,
     * so it closes only through dismissLoadDialog.
     */
    public Dialog createLoadingDialog(Context context, String tile) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.loading_dialog, null);
        LinearLayout loadView = (LinearLayout) v.findViewById(R.id.load_dialog_view);
        imageProgress = (ImageView) v.findViewById(R.id.load_dialog_tips_image);
        dialogProgress = (ProgressBar) v.findViewById(R.id.load_dialog_progress_view);
        tipTextView = (TextView) v.findViewById(R.id.load_dialog_message_text);
        dialogTitle = (TextView) v.findViewById(R.id.load_dialog_title_text);
        if (tile == null) {
            dialogTitle.setText(getString(R.string.sp_media_diglog_title));
        } else {
            dialogTitle.setText(tile);
        }
        tipTextView.setText("Please wait for a while");
        Dialog loadingDialog = new Dialog(context, R.style.SP_Loading_Dialog);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(loadView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        return loadingDialog;
    }

    /**
     * Switches the open loading dialog to result mode and dismisses it after one second. It
     * returns if the dialog was never created. It also removes the pending connect timeout, so a
     * result that arrives in time stops the failure broadcast.
     */
    private void showTipDialog(String info) {
        if (mLoadingDialog == null) {
            return;
        }
        dialogProgress.setVisibility(View.GONE);
        imageProgress.setVisibility(View.VISIBLE);
        dialogTitle.setVisibility(View.INVISIBLE);
        tipTextView.setText(info);
        mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoadDialog();
            }
        }, 1000);

    }

    /**
     * Dismisses only when the dialog is showing. Any exception from dismiss is caught and printed,
     * so a delayed dismiss cannot crash the screen.
     */
    private void dismissLoadDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            try {
                mLoadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 显示蓝牙设置栏
     */
    private void showSettingBlueContainer() {
        // isLeSetting makes show and hide one-way toggles: repeat calls do nothing, and the fade
        // animation plays only on a real change of state.
        if (isLeSetting) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_show_alpha);
        animation.setFillAfter(true);
        mLlBlueSettingLandContainer.setVisibility(View.VISIBLE);
        mEtMatchCode.setVisibility(View.VISIBLE);
        mEtDeviceName.setVisibility(View.VISIBLE);
        mTvIgnoreDevice.setVisibility(View.VISIBLE);
        mTvIgnoreDevice.setClickable(true);
        mTvIgnoreDevice.setAnimation(animation);
        mEtDeviceName.setAnimation(animation);
        mEtMatchCode.setAnimation(animation);
        mLlBlueSettingLandContainer.startAnimation(animation);
        isLeSetting = true;
        // The match-code field is emptied each time the panel opens, so a code typed earlier is
        // not sent by mistake.
        mEtMatchCode.setText("");
    }

    private void hideSettingBlueContainer() {
        if (isLeSetting == false) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_hide_alpha);
        animation.setFillAfter(true);
        mLlBlueSettingLandContainer.setVisibility(View.GONE);
        mEtMatchCode.setVisibility(View.GONE);
        mEtDeviceName.setVisibility(View.GONE);
        mTvIgnoreDevice.setVisibility(View.GONE);
        mTvIgnoreDevice.setClickable(false);
        mTvIgnoreDevice.setAnimation(animation);
        mEtDeviceName.setAnimation(animation);
        mEtMatchCode.setAnimation(animation);
        mLlBlueSettingLandContainer.startAnimation(animation);
        isLeSetting = false;
    }


    /**
     * Sets a fixed list height of 180dp while the settings panel is open; relayoutListViewMatch
     * below uses 420dp when it is closed.
     */
    private void relayoutListViewHight() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px
                (SettingBluetoothActivity.this, 180));
        refreshView.setLayoutParams(layoutParams);
    }

    private void relayoutListViewMatch() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px
                (SettingBluetoothActivity.this, 420));
        refreshView.setLayoutParams(layoutParams);
    }

    /**
     * 设置蓝牙列表框的高度
     */
    private void setBluetoothListHeight() {
        // Sizes the list container to fit its items, up to about half the window. An empty list
        // gets 180dp. Otherwise item heights are added until the sum passes half the window
        // height. For example, with a 1920px window and 150px rows, the loop stops after 7 rows at
        // 1050px, which is more than 960.
        try {
            ViewGroup.LayoutParams layoutParams = mBluetoothListParent
                    .getLayoutParams();
            int count = mLeDeviceListAdapter.getCount();
            if (count < 1) {
                layoutParams.height = DisplayUtil.dip2px(SettingBluetoothActivity.this,
                        180);
                mBluetoothListParent.setLayoutParams(layoutParams);
                return;
            }
            int windowHeight = getWindowManager().getDefaultDisplay().getHeight();
            int totalHeight = 0;
            for (int i = 0; i < count; i++) {
                View listItem = mLeDeviceListAdapter.getView(i, null,
                        refreshView);
                // measure(0, 0) passes unspecified specs, so each row reports its natural height.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
                if (totalHeight > (windowHeight / 2)) {
                    break;
                }
            }
            layoutParams.height = totalHeight;
            mBluetoothListParent.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
