/*
 * Shows a dialog-style screen that lists nearby Bluetooth devices found by classic discovery,
 * filters them by the "type" intent extra and connects to the one the user taps. onCreate finds
 * the views, builds the list adapter and device map, registers a broadcast receiver and starts
 * discovery. Found devices pass from the receiver through getBtDevice into parseScanResult, which
 * removes duplicates by address in devMap before listing them. A tap stores the chosen model in
 * itemBluetooth and posts MSG_CONNECT to the main-thread handler, which asks YunTaiHelper to
 * connect and arms a ten-second timeout. The match broadcast that follows becomes a tip dialog
 * and, on success, a RESULT_OK finish.
 */
package com.brilevex.Brilevex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevex.Brilevex.R;
import com.brilevex.common.KylinBluetooth.KyAccount;
import com.brilevex.common.KylinBluetooth.YunTaiHelper;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.event.BluetoothEvent;
import com.brilevex.common.model.m1.BluetoothModel;
import com.brilevex.common.utils.Logger;
import com.brilevex.common.utils.ToastUtils;
import com.brilevex.kylin.KylinApp;
import com.brilevex.kylin.activity.KylinActivity;
import com.brilevex.kylin.adapter.BluetoothAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class bluetoothConnectDialogActivity extends Activity implements View.OnClickListener {


    private final String TAG = bluetoothConnectDialogActivity.class.getSimpleName();
    /**
     * Message codes handled by mHandler. They are distinct, so removeMessages(MSG_CONNECT_TIMEOUT)
     * cancels only the pending timeout.
     */
    private final int MSG_UPDATA = 1;
    private final int MSG_SHOW_LOADING_VIEW = 2;
    private final int MSG_CLOSE_LOADING_VIEW = 3;
    private final int MSG_STOP_SCAN_LE = 4;
    private final int MSG_CONNECT = 5;
    private final int MSG_CONNECT_TIMEOUT = 6;
    /**
     * Model of the device being connected or last matched. The tap listener sets it,
     * parseScanResult sets it when a found device is in the saved list, and a successful match
     * replaces it with YunTaiHelper's mBluetooth.
     */
    BluetoothModel itemBluetooth = null;
    /**
     * Set to true only by showDeviceState. When it is true, the delayed task in showTipDialog
     * returns RESULT_OK and finishes.
     */
    boolean isconnect = false;
    LinearLayout connectTips;

    ProgressBar dialogProgress;
    TextView dialogTitle;
    TextView tipTextView;
    ImageView imageProgress;
    private BluetoothAdapter itemsAdapter;
    /**
     * onCreate overwrites this default with the TYPE extra. If the extra is absent the field
     * becomes null, and parseScanResult then applies no name filter.
     */
    private String type = "M";
    private BlueBroadcastReceiver mBlueBroadcastReceiver;

    @Override
    protected void onDestroy() {
        // Clearing the handler removes both queued messages and posted runnables, so no connect,
        // timeout or tip task runs after destruction.
        super.onDestroy();
        unregisterReceiver(mBlueBroadcastReceiver);
        dismissLoadDialog();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here pairs with the unregister in onPause, so the subscriber is registered
        // at most once at a time.
        EventBus.getDefault().register(this);
        scanLeDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanLeDeviceEnd();
        EventBus.getDefault().unregister(this);
        // Finishing on pause means the screen does not outlive leaving the foreground, and a later
        // visit creates a new instance.
        finish();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BluetoothEvent event) {
        Logger.i(TAG, "onMessageEvent=" + event.toString());

    }

    /**
     * Runs for every received broadcast. Intents without EXTRA_STATE yield Integer.MIN_VALUE,
     * which matches no case, so only adapter state broadcasts can close the screen when Bluetooth
     * is turning off or off.
     */
    private void systemBtStatuChange(Intent intent) {
        int state = intent.getIntExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

        switch (state) {
            case android.bluetooth.BluetoothAdapter.STATE_OFF:
                finish();
                break;
            case android.bluetooth.BluetoothAdapter.STATE_TURNING_ON:
                break;
            case android.bluetooth.BluetoothAdapter.STATE_ON:
                break;
            case android.bluetooth.BluetoothAdapter.STATE_TURNING_OFF:
                finish();
                break;
        }
    }

    /**
     * Combines system Bluetooth actions with the app's own com.brilevex actions in one filter.
     * mBlueBroadcastReceiver must be assigned before this runs, which onCreate ensures.
     */
    public void registerReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(BluetoothDevice.ACTION_FOUND);
        mFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mFilter.addAction(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        mFilter.addAction(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED);
        mFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mFilter.addAction("com.brilevex.bluetooth.le.ACTION_GATT_RSSI");
        mFilter.addAction("com.brilevex.bluetooth.le.ACTION_UPDATE_BLUELIST");
        mFilter.addAction("com.brilevex.bluetooth.le.ky.ACTION_MATCH_SUCCESS");
        mFilter.addAction("com.brilevex.bluetooth.le.connect_comaback_again");
        mFilter.addAction("com.brilevex.bluetooth.le.ACTION_UPDATE_HOLD_GATT");
        mFilter.addAction("com.brilevex.bluetooth.le.ACTION_CONNECT_STATE");
        mFilter.addAction("com.brilevex.bluetooth.le.ACTION_HIDE_RECONNECT_DIALOG");
        // RECEIVER_NOT_EXPORTED limits the custom com.brilevex actions to broadcasts from this app.
        // Protected system Bluetooth broadcasts still arrive. This overload exists from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBlueBroadcastReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBlueBroadcastReceiver, mFilter);
        }
    }

    private BluetoothAdapter.OnItemClickListener onItemClickListener = new BluetoothAdapter.OnItemClickListener() {
        @Override
        public void onItem(int position, BluetoothModel model) {
            // Reads the entity from the adapter by position and ignores the model argument.
            BluetoothModel entity = itemsAdapter.getItem(position);
            KyAccount account = KyAccount.getInstance();
            HashMap<String, BluetoothModel> connectedBluetooths = account.userInfo.getBluetoothState().connectedBluetooths;
            itemBluetooth = connectedBluetooths.get(entity.deviceAddress);
            // No saved password for this device: fall back to the default one
            if (itemBluetooth == null || itemBluetooth.password == null) {
                itemBluetooth = entity;
                itemBluetooth.password = "000000";
            }
            // The connect itself runs in the handler on the main thread, after the tap callback
            // returns.
            mHandler.sendEmptyMessage(MSG_CONNECT);
        }
    };

    private void initBlue() {
        // getDefaultAdapter returns null on hardware without Bluetooth. In that case the field
        // stays null and scanLeDevice and scanLeDeviceEnd also return early.
        mBluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null)
            return;
        if (!mBluetoothAdapter.isDiscovering())
            mBluetoothAdapter.startDiscovery();
    }


    /**
     * Discovered devices keyed by address. It prevents duplicate list entries and is the source
     * used to rebuild the list on MSG_UPDATA.
     */
    private HashMap<String, BluetoothModel> devMap;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread, so every case may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CLOSE_LOADING_VIEW:
                    dismissLoadDialog();
                    break;
                case MSG_SHOW_LOADING_VIEW:
                    mScanningProgress.setVisibility(View.VISIBLE);
                    break;
                case MSG_UPDATA:
                    // Replaces the adapter contents with devMap's values. HashMap iteration order
                    // is unspecified, so the rebuilt list order can differ from the order in which
                    // devices were discovered.
                    itemsAdapter.updateDevice(new ArrayList<>(devMap.values()));
                    break;
                case MSG_STOP_SCAN_LE:
                    scanLeDeviceEnd();
                    break;
                case MSG_CONNECT:
                    Logger.i(TAG, "MSG_CONNECT");
                    // Discovery stops before connecting. The one-argument showLoadDialog passes a
                    // null title, so this text becomes the message and the title shows the default
                    // string.
                    scanLeDeviceEnd();
                    showLoadDialog(getString(R.string.sp_connect) + "  " + itemBluetooth.deviceName);
                    Log.d("jason", "start connect");
                    if (!YunTaiHelper.getInstance().connect(itemBluetooth)) {
                        ToastUtils.show(bluetoothConnectDialogActivity.this, "Bluetooth connection failure");
                        // An immediate failure is broadcast as a connect-state change, which the
                        // receiver turns into hiding the connected row unless the helper reports a
                        // match.
                        sendBroadcast(new Intent("com.brilevex.bluetooth.le.ACTION_CONNECT_STATE"));
                    }
                    // The timeout is armed even after an immediate failure: 10 * 1000 = 10000 ms.
                    // showTipDialog cancels it once a match result arrives.
                    mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 10 * 1000);
                    break;
                case MSG_CONNECT_TIMEOUT:
                    Logger.i(TAG, "MSG_CONNECT_TIMEOUT");
                    // On timeout, discovery restarts and a failed match broadcast is sent, so the
                    // receiver's failure branch runs just as it would for a real failure.
                    scanLeDevice();
                    mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                    sendBroadcast(new Intent("com.brilevex.bluetooth.le.ky.ACTION_MATCH_SUCCESS").putExtra("extra_data_match_state", false));
                    break;
            }
        }
    };

    /**
     * Must run after onCreate has found itemsView and mRlDeviceConnected. The adapter it creates
     * is also used later by the tap listener and parseScanResult.
     */
    protected void initData() {
        YunTaiHelper.getInstance().initBluetooth();
        KylinApp.createKylinApp(BrilevexApp.mContext);
        if (devMap == null) {
            devMap = new HashMap<>();
        }
        devMap.clear();
        itemsAdapter = new BluetoothAdapter(this);
        itemsAdapter.setOnItemClickListener(onItemClickListener);
        itemsView.setAdapter(itemsAdapter);

        // Setting any click listener makes the row clickable, so taps on it are consumed without
        // doing anything.
        mRlDeviceConnected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    private TextView mTvConnectedState;
    private TextView mTvConnectedName;
    private RelativeLayout mRlDeviceConnected;
    private RecyclerView itemsView;


    private ProgressBar mScanningProgress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activiy_bleconnect_dilog);

        mTvConnectedState = (TextView) this.findViewById(R.id.tv_connect_state);
        mTvConnectedName = (TextView) this.findViewById(R.id.tv_bluetooth_name);
        mRlDeviceConnected = (RelativeLayout) this.findViewById(R.id.rl_device_connected);
        mScanningProgress = (ProgressBar) this.findViewById(R.id.pb_scanning_progress);
        connectTips = (LinearLayout) this.findViewById(R.id.ll_ble_connect_tips);
        itemsView = (RecyclerView) findViewById(R.id.activity_bluetooth_data_view);
        itemsView.setLayoutManager(new LinearLayoutManager(this));
        // TYPE selects the device-name filter in parseScanResult.
        this.type = getIntent().getStringExtra(TYPE);
        initData();
        // The receiver is created before registerReceiver(), which reads this field.
        mBlueBroadcastReceiver = new BlueBroadcastReceiver();
        registerReceiver();
        // Discovery starts only after the receiver is registered, so its ACTION_FOUND broadcasts
        // are caught.
        this.initBlue();
    }

    private android.bluetooth.BluetoothAdapter mBluetoothAdapter;

    /**
     * Each intent goes through three steps in order: the adapter state check, extraction of the
     * device extra, and dispatch on the action.
     */
    private class BlueBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            systemBtStatuChange(intent);

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {

                // Returning here ends onReceive, so intents about unnamed devices also skip the
                // action handling below.
                if (device.getName() == null) {
                    return;
                }
                getBtDevice(device);
            }

            // A connect-state broadcast clears the connected row only when the helper reports no
            // match. Otherwise it changes nothing here.
            if (action.equals("com.brilevex.bluetooth.le.ACTION_CONNECT_STATE") && !YunTaiHelper.getInstance().isMatch()) {
                hideDeviceState();
                return;
            } else if (action.equals("com.brilevex.bluetooth.le.ky.ACTION_MATCH_SUCCESS")) {
                boolean isMatch = intent.getBooleanExtra("extra_data_match_state", false);
                // On failure the stored password is cleared, the link is disconnected and closed,
                // and the updated model is handed back to KyAccount's saved list.
                if (!isMatch) {
                    showTipDialog(getString(R.string.sp_ky_timeout_err));
                    hideDeviceState();
                    itemBluetooth.clearPassword();
                    YunTaiHelper.getInstance().disconnectBluetooth();
                    YunTaiHelper.getInstance().close();
                    KyAccount.getInstance().updataConnectedBluetooths(itemBluetooth);
                } else {
                    showTipDialog(getString(R.string.sp_connect_success));
                    // On success the helper's model becomes itemBluetooth. Removing it from devMap
                    // and refreshing drops the connected device from the list of candidates.
                    itemBluetooth = YunTaiHelper.getInstance().mBluetooth;
                    showDeviceState(YunTaiHelper.getInstance().mBluetooth.deviceName, YunTaiHelper.getInstance().mBluetooth.deviceAddress);
                    clearupBluetoothMap(itemBluetooth);
                }
            }
        }
    }

    /**
     * Copies the trimmed name and the address into a fresh model, so parseScanResult never keeps
     * the system device object.
     */
    private void getBtDevice(BluetoothDevice device) {
        BluetoothModel entity = new BluetoothModel();
        if (device.getName() != null) {

            entity.deviceName = device.getName().trim();
        }

        if (device.getAddress() != null)
            entity.deviceAddress = device.getAddress();
        parseScanResult(entity);
    }

    private void parseScanResult(BluetoothModel entity) {
        KyAccount account = KyAccount.getInstance();
        HashMap<String, BluetoothModel> bluetooths = account.userInfo.getBluetoothState().connectedBluetooths;
        if (TextUtils.isEmpty(entity.deviceName)) {
            return;
        }
        Log.d("ss","parseScanResult: model.deviceName ="+entity.deviceName+",type ="+type);
        // Under "M", names must contain "SP:ky", and under "Pro" they must contain "SP:kp". For
        // example, "SP:ky-01" is kept under "M" and dropped under "Pro". Any other type, including
        // null, keeps every named device.
        if (Objects.equals(type, "M")){
            if (!entity.deviceName.contains("SP:ky")) return;
        }else if (Objects.equals(type, "Pro")){
            if (!entity.deviceName.contains("SP:kp")) return;
        }

        if (devMap.get(entity.deviceAddress) != null) {
            return;
        }
        // Skips the device currently held in itemBluetooth, so a connected or selected device is
        // not listed again.
        if (itemBluetooth != null && itemBluetooth.getDeviceAddress().equals(entity.getDeviceAddress())) {
            return;
        }
        BluetoothModel hisEntity = bluetooths.get(entity.getDeviceAddress());
        BluetoothModel newEntity = new BluetoothModel().setData(entity.getDeviceAddress(), entity.getDeviceName().trim());
        // A device that is in the saved list becomes itemBluetooth on sight, before any tap, and
        // is still added to the list below.
        if (hisEntity != null) {
            itemBluetooth = newEntity;
        }
        // The first listed device hides the empty-state tips. Later devices leave them hidden.
        connectTips.setVisibility(View.GONE);
        devMap.put(newEntity.deviceAddress, newEntity);
        // Adds the device to the adapter incrementally, whereas MSG_UPDATA replaces the whole list
        // with devMap's contents.
        itemsAdapter.addItem(newEntity);
    }


    /**
     * Also stores the dialog's views in the fields used by showLoadDialog and showTipDialog. Those
     * fields always point at the most recently created dialog.
     */
    public Dialog createLoadingDialog(Context context, String title) {
        Dialog progressDialog = new Dialog(context, R.style.SP_Loading_Dialog);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setContentView(R.layout.blue_loading_dialog);
        imageProgress = (ImageView) progressDialog.findViewById(R.id.load_dialog_tips_image);
        dialogProgress = (ProgressBar) progressDialog.findViewById(R.id.load_dialog_progress_view);
        tipTextView = (TextView) progressDialog.findViewById(R.id.load_dialog_message_text);
        dialogTitle = (TextView) progressDialog.findViewById(R.id.load_dialog_title_text);
        if (title == null) {
            dialogTitle.setText(getString(R.string.sp_media_diglog_title));
        } else {
            dialogTitle.setText(title);
        }
        tipTextView.setText("Please wait for a while");
        return progressDialog;
    }

    private Dialog mLoadingDialog;


    private void showLoadDialog(String title) {
        showLoadDialog(null, title);
    }

    public static final String TYPE = "type";


    /**
     * Reuses the current dialog and builds a new one only when the field is null, which happens
     * after dismissLoadDialog has cleared it.
     */
    private void showLoadDialog(String newtitle, String message) {
        if (mLoadingDialog == null) {
            mLoadingDialog = createLoadingDialog(this, newtitle);
        }
        dialogProgress.setVisibility(View.VISIBLE);
        imageProgress.setVisibility(View.GONE);
        dialogTitle.setVisibility(View.VISIBLE);
        if (newtitle == null) {
            dialogTitle.setText(getString(R.string.sp_media_diglog_title));
        } else {
            dialogTitle.setText(newtitle);
        }
        if (message == null) {
            tipTextView.setText(getString(R.string.please_wait));
        } else {
            tipTextView.setText(message);
        }
        if (mLoadingDialog != null)
            mLoadingDialog.show();
    }

    /**
     * Does nothing when no loading dialog exists. Otherwise it switches the dialog to a result
     * view, cancels the connect timeout and, 1000 ms later, dismisses the dialog and returns
     * RESULT_OK if a device was shown as connected.
     */
    private void showTipDialog(String newtitle) {
        if (mLoadingDialog == null) {
            return;
        }
        // The failure icon is set only for the timeout message. Other tips keep the image given by
        // the dialog layout.
        if (newtitle.equals(getString(R.string.sp_ky_timeout_err))) {
            imageProgress.setImageResource(R.mipmap.flaut);
        }
        dialogProgress.setVisibility(View.GONE);
        imageProgress.setVisibility(View.VISIBLE);
        dialogTitle.setVisibility(View.INVISIBLE);
        tipTextView.setText(newtitle);
        mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoadDialog();
                if (isconnect) {
                    scanLeDeviceEnd();
                    Intent intent = new Intent(bluetoothConnectDialogActivity.this, KylinActivity.class);
                    intent.putExtra("code", "connect");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }, 1000);
    }


    /**
     * The field is cleared only when the dialog was showing, so a created but hidden dialog is
     * kept for reuse.
     */
    private void dismissLoadDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            Logger.i(TAG, "dismissLoadDialog");
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    /**
     * Removes the device by address, then posts MSG_UPDATA so the list is rebuilt from the
     * remaining entries.
     */
    private void clearupBluetoothMap(BluetoothModel item) {
        if (devMap == null) return;
        devMap.remove(item.deviceAddress);
        clearupBluetoothMap();
    }

    private void clearupBluetoothMap() {
        if (devMap == null) return;
        mHandler.sendEmptyMessage(MSG_UPDATA);
    }

    public void hideDeviceState() {
        mTvConnectedState.setText("");
        mTvConnectedName.setText("");
        mRlDeviceConnected.setVisibility(View.GONE);
    }

    public void showDeviceState(String name, String address) {
        // If either value is empty, the method returns before isconnect is set, so no RESULT_OK
        // finish follows.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(address)) {
            return;
        }

        isconnect = true;

        mRlDeviceConnected.setVisibility(View.VISIBLE);
        mTvConnectedName.setText(name);
        mTvConnectedState.setVisibility(View.VISIBLE);
        mTvConnectedState.setText(R.string.sp_bleconnected);
        mTvConnectedState.setTextColor(getResources().getColor(R.color.sp_colorOrange));
    }

    /**
     * The progress view is shown through the handler. Discovery starts only if it is not already
     * running.
     */
    private synchronized void scanLeDevice() {
        Logger.i(TAG, "scanLeDevice");
        if (mBluetoothAdapter == null) return;
        mHandler.sendEmptyMessage(MSG_SHOW_LOADING_VIEW);
        if (!mBluetoothAdapter.isDiscovering())
            mBluetoothAdapter.startDiscovery();
    }

    private synchronized void scanLeDeviceEnd() {
        Logger.i(TAG, "scanLeDeviceEnd");
        if (mBluetoothAdapter == null) return;
        // Hides the progress view directly, so callers must be on the main thread, as the handler
        // and onPause are.
        mScanningProgress.setVisibility(View.GONE);
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    @Override
    public void onClick(View v) {


    }
}
