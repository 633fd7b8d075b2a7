/*
 * Hosts the camera screen and ties it to the gimbal helper. On creation it initializes
 * YunTaiHelper, asks the user to turn on Bluetooth if it is off, adds CameraMainFragment, and
 * posts a firmware-version query whose parsed reply is stored on the shared M1Account model. While
 * resumed, it registers on EventBus, binds YunTaiService and listens for two broadcasts. A
 * firmware-version return compares the device version with the stored latest version, and a
 * successful match re-requests the device version. Sticky DeviceActivite events drive an
 * activation dialog and result toasts. Each registration made in onResume is undone in onPause,
 * and onDestroy closes the helpers.
 */
package com.brilevex.snoppam1.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.View;

import com.brilevex.common.base.BaseActivity;
import com.brilevex.common.helper.m1.FunctionCamera;
import com.brilevex.common.m1.M1Account;
import com.brilevex.common.model.m1.FirmWareVersionInfo;
import com.brilevex.common.utils.OkHttpUtils;
import com.brilevex.common.utils.ToastUtils;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.application.MoneApp;
import com.brilevex.snoppam1.fragment.CameraMainFragment;
import com.brilevex.snoppam1.model.DeviceActivite;
import com.brilevex.snoppam1.service.YunTaiService;
import com.brilevex.snoppam1.utils.AppUtils;
import com.brilevex.snoppam1.utils.DisplayUtil;
import com.brilevex.common.utils.Logger;
import com.brilevex.snoppam1.utils.YunTaiHelper;
import com.brilevex.snoppam1.view.dialog.MyDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends BaseActivity {
    private static final String TAG = CameraActivity.class.getSimpleName();
    private String codeSim;
    private long mExitTime;
    /**
     * Created lazily in onResume and set to null after the user confirms, so the next resume
     * builds a fresh dialog.
     */
    private MyDialog myDialog;

    /*判断是否开启GPS*/
    private final int REQUEST_GPS_CODE = 2;
    /*判断是否开启蓝牙*/
    private final int REQUEST_BLUETOOTH = 3;

    private CameraMainFragment cameraMainFragment = null;
    private Bundle savedInstanceState = null;

    private Handler mHandler = new Handler();

    /**
     * Command and payload buffers handed to sendYunTaiParameter. Each send in getvoiceDate
     * replaces both before the call.
     */
    byte[] order = new byte[]{(byte) 0xA1, 0x01};
    byte[] data = new byte[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored before anything else because startMainCameraFragment reads it. A non-null bundle
        // means the activity is being recreated, and the fragment is then not added again here.
        this.savedInstanceState = savedInstanceState;
        // Runs before super.onCreate, so the helper exists and any Bluetooth prompt is launched
        // before the base class sets up the layout.
        initM1();

        super.onCreate(savedInstanceState,false);
        DisplayUtil.hideNativeButton(this);
        startMainCameraFragment();

        // The request is asynchronous and its reply lands in M1Account. Until it arrives, the
        // firmware-version broadcast finds no info and skips the update check.
        requestFirmwareInfo();
    }

    private void initM1() {
        Logger.i(TAG, "startMain");
        YunTaiHelper.initialize(MoneApp.getContext());

        // Only launches the system enable prompt. The user's answer comes back as an activity
        // result under REQUEST_BLUETOOTH.
        if (!YunTaiHelper.getInstance().isBluetoothEnabled()) {
            requestBluetoot();
        }
    }

    private void requestBluetoot() {
        Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enabler, REQUEST_BLUETOOTH);
    }

    /**
     * Opens the system location settings screen, with its result tagged REQUEST_GPS_CODE.
     */
    private void requestGPS() {
        Logger.i(TAG, "RequestGPS");
        Intent gpsintent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(gpsintent, REQUEST_GPS_CODE);
    }

    @Override
    protected int setContentResID() {
        return R.layout.activity_camera;
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void startMainCameraFragment() {
        cameraMainFragment = new CameraMainFragment();

        // isAdded is false on the instance just created, so in practice this test depends only on
        // whether a saved state exists.
        if (savedInstanceState == null && !cameraMainFragment.isAdded()) {
            getFragmentManager().beginTransaction().add(R.id.fl_camera, cameraMainFragment, "camera2").commit();
            getFragmentManager().beginTransaction().replace(R.id.fl_camera, cameraMainFragment).commit();

        }
    }

    @Override
    protected void initEvent() {
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        Logger.i(TAG, "onConfigurationChanged");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reused across resumes unless the confirm handler cleared it.
        if (myDialog == null) {
            myDialog = new MyDialog(CameraActivity.this);
        }

        // EventBus throws if the same subscriber registers twice. That is why onPause must
        // unregister, along with the unbind and the receiver removal, for every resume.
        EventBus.getDefault().register(this);
        bindService(new Intent(CameraActivity.this, YunTaiService.class), yuntaiServiceConnection, BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("yuntai_apply_firmware_version_return");
        filter.addAction("com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS");
        registerReceiver(mReceiver, filter);

        // Asks the device for its version. The receiver registered above handles the
        // firmware-version return action.
        YunTaiHelper.getInstance().requestYunTaiVersion();
    }

    /**
     * Sticky, so an event posted before registration is delivered as soon as onResume registers.
     * It is removed immediately so the next resume's register does not deliver it again. With
     * data1 1, the command is sent and the dialog is shown. With data1 2, data2 values of 1, 0 and
     * 2 show the success, failure and retry-limit toasts. Any other value does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getvoiceDate(DeviceActivite deviceActivite) {
        EventBus.getDefault().removeStickyEvent(deviceActivite);
        switch (deviceActivite.data1) {
            case 1:
                order = new byte[]{(byte) 0x99,0x01,0x01};
                data = new byte[0];
                // The first command is sent as soon as the event arrives, whether or not the
                // dialog can be shown.
                YunTaiHelper.getInstance().sendYunTaiParameter(order, data);

                // After a confirm, myDialog is null. A later case-1 event in the same resumed
                // period therefore sends the command but shows no dialog until onResume creates a
                // new one.
                if (myDialog != null && !myDialog.isShowing()) {
                    myDialog.setDialog_content(getString(R.string.activity_before_use));
                    myDialog.setConfrimText(getString(R.string.activity_now));
                    myDialog.setOnConfrimClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Confirm sends the second command, shows the in-progress toast, and
                            // drops the dialog.
                            order = new byte[]{(byte) 0x99, 0x02, 0x01};
                            data = new byte[0];
                            YunTaiHelper.getInstance().sendYunTaiParameter(order, data);
                            ToastUtils.show(CameraActivity.this, R.string.activity_ing, 3000);

                            if (myDialog != null) {
                                myDialog.dismiss();
                                myDialog = null;
                            }
                            // Hides the navigation buttons again after the dialog closes.
                            DisplayUtil.hideNativeButton(CameraActivity.this);
                        }
                    });
                    // Touching outside cannot dismiss the dialog, so confirm is the only way out
                    // that this code provides.
                    myDialog.setCanceledOnTouchOutside(false);
                    myDialog.show();
                }
                break;
            case 2:
                if (deviceActivite.data2 == 1) {
                    ToastUtils.show(CameraActivity.this, R.string.activity_success, 3000);
                } else if (deviceActivite.data2 == 0) {
                    ToastUtils.show(CameraActivity.this, R.string.activity_fail, 3000);
                } else if (deviceActivite.data2 == 2) {//重试已达上限，请检查网络
                    ToastUtils.show(CameraActivity.this, R.string.activity_fail_retry_network, 3000);
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume in full. Removing any of these three calls would leave a double
        // registration or a leaked binding on the next resume.
        EventBus.getDefault().unregister(this);
        unbindService(yuntaiServiceConnection);
        unregisterReceiver(mReceiver);
    }

    private String getCode() {
        // getSubscriberId needs the phone-state permission and can return null, for example when
        // no SIM is present.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = telephonyManager.getSubscriberId();
        return imsi;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals("yuntai_apply_firmware_version_return")) {
                Logger.w(TAG, "固件升级查询");
                // Reads the info that requestFirmwareInfo's response stored. It stays null until
                // that reply has been parsed.
                FirmWareVersionInfo info = M1Account.getInstance().userInfo.yunTaiModel.firmWareVersionInfo;
                if (info != null) {
                    String latestVersion = info.getLatestVersion();
                    AppUtils.checkFirmwareUpdate(CameraActivity.this, M1Account.getInstance().userInfo.yunTaiModel.version, latestVersion);
                }
            } else if (action.equals("com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS")) {
                // The extra defaults to false when absent, so only an explicit true triggers a new
                // version request.
                boolean state = intent.getBooleanExtra("extra_data_match_state", false);
                Logger.i(TAG, "ACTION_MATCH_SUCCESS=" + state);
                if (state) {
                    YunTaiHelper.getInstance().requestYunTaiVersion();
                }
            }
        }
    };

    @Override
    public void onAppBackgroundListener(boolean isInBackGround) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and releases the recording, the gimbal helper and the camera
        // helper.
        YunTaiHelper.getInstance().stopRecoding();
        YunTaiHelper.getInstance().close();
        FunctionCamera.getInstance().close();
    }

    /**
     * Posts the product id together with three auth headers. The signature is the MD5 of a fixed
     * prefix concatenated with the timestamp, so each request's signature changes with its
     * timestamp.
     */
    private void requestFirmwareInfo() {
        Map<String, String> bodyMap = new HashMap<String, String>();
        bodyMap.put("product_id", "8");

        String url = "https://service.example/user/auth.do?cmd=queryromversion";
        String timestamp = AppUtils.getTimeStamp();
        String auth_signature = AppUtils.getMD5Str("YOUR_SIGNING_SECRET" + timestamp);
        Map<String, String> headMap = new HashMap<String, String>();
        headMap.put("auth-deviceid", "YOUR_APP_DEVICE_ID");
        headMap.put("auth-timestamp", timestamp);
        headMap.put("auth-signature", auth_signature);

        // Both callbacks may run off the main thread. onFailure hops to the UI thread only to log.
        OkHttpUtils.post(bodyMap, url, headMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d(TAG, "onFailure");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.e(TAG, "网络连接失败");
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                Logger.d(TAG, "请求返回的数据 = " + responseData);
                try {
                    JSONObject object = new JSONObject(responseData);
                    // An empty object such as {} stops here, and any previously stored info is
                    // kept.
                    if (object.length() < 1) {
                        Logger.w(TAG, "firmWareVersion update info is empty");
                        return;
                    }
                    // Keys missing from the reply leave their fields unset. An empty rom_size
                    // string is skipped as well.
                    FirmWareVersionInfo information = new FirmWareVersionInfo();

                    if (object.has("current_version")) {
                        information.setLatestVersion(object.getString("current_version"));
                    }
                    if (object.has("release_date")) {
                        information.setReleaseDate(object.getString("release_date"));
                    }
                    if (object.has("release_description")) {
                        information.setReleaseDescription(object.getString("release_description"));
                    }
                    if (object.has("rom_size") && object.getString("rom_size").length() > 0) {
                        information.setRomSize(object.getString("rom_size"));
                    }
                    if (object.has("rom_url")) {
                        information.setRomUrl(object.getString("rom_url"));
                    }

                    // Written from the callback thread and later read by mReceiver on the main
                    // thread.
                    M1Account.getInstance().userInfo.yunTaiModel.firmWareVersionInfo = information;
                } catch (JSONException e) {
                    // Malformed JSON is only printed, and the previously stored info stays in
                    // place.
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * The connection only logs. BIND_AUTO_CREATE keeps the service created while this activity
     * holds the binding between onResume and onPause.
     */
    private final ServiceConnection yuntaiServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.i(TAG, "YuntaiServiceConnection onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
}
