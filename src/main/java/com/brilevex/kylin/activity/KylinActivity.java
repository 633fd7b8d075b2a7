/*
 * Hosts four tab fragments in one container and runs a firmware-version check for the device
 * reached through YunTaiHelper. Binding KyService triggers getLatestVersion. Replies come back as
 * broadcasts, and each one does one of three things: starts an HTTP query for one board's latest
 * firmware, chains a further device query, or switches tabs when the device reports work in
 * progress. Each HTTP callback stores its parsed result on the YunTaiHelper singleton and posts a
 * message to the handler, which compares that result with the version the device reported. onClick
 * and the receiver share tab state through index and currentTabIndex, and index must be set before
 * changeTabFragemt runs.
 */
package com.brilevex.kylin.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brilevex.common.KylinBluetooth.YunTaiHelper;
import com.brilevex.common.KylinBluetooth.service.KyService;
import com.brilevex.common.base.BaseActivity;
import com.brilevex.common.model.ky.FirmWareKyVersionInfo;
import com.brilevex.common.utils.AppUtils;
import com.brilevex.common.utils.Logger;
import com.brilevex.common.utils.OkHttpUtils;
import com.brilevex.common.utils.UpdateVersionUtil;
import com.brilevex.kylin.KylinApp;
import com.brilevex.kylin.R;
import com.brilevex.kylin.fragment.ControlFragment;
import com.brilevex.kylin.fragment.SetUpFragment;
import com.brilevex.kylin.fragment.TimeLapseFragment;
import com.brilevex.kylin.fragment.WideAngleFragment;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class KylinActivity extends BaseActivity implements View.OnClickListener {


    ControlFragment controlFragment;
    SetUpFragment setUpFragment;
    TimeLapseFragment timeLapseFragment;
    WideAngleFragment wideAngleFragment;
    /**
     * Array order fixes the tab indices: 0 control, 1 time lapse, 2 wide angle, 3 setup.
     * imagebuttons and relativeLayouts use the same positions.
     */
    Fragment[] fragments;
    private ImageView[] imagebuttons;
    /**
     * Index of the tab now shown. It starts at 0, which matches the control fragment added in
     * initView.
     */
    private int currentTabIndex;
    private RelativeLayout[] relativeLayouts;
    /**
     * Target tab, written by onClick or the receiver just before changeTabFragemt reads it.
     */
    int index;
    /**
     * Message codes for the handler. Each one picks which firmware info field and which device
     * version are compared.
     */
    private static final int msg_old_board_check = 0x01;
    private static final int msg_new_board_a_check = 0x02;
    private static final int msg_new_board_b_check = 0x03;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,false);
        Intent bleServiceIntent = new Intent(this,  KyService.class);
        // BIND_AUTO_CREATE creates KyService if it is not already running. onServiceConnected then
        // starts the version query, and onDestroy undoes the binding.
        this.bindService(bleServiceIntent, yuntaiServiceConnection, BIND_AUTO_CREATE);
        // Every action here must match one of the string comparisons in onReceive exactly, or the
        // broadcast is received but ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ky_apply_firmware_version_return");
        filter.addAction("ky_apply_firmware_version_return_new_a");
        filter.addAction("ky_apply_firmware_version_return_new_b");
        filter.addAction("time_lapse_state_query_return");
        filter.addAction("time_lapse_finish_return");
        filter.addAction("com.brilevex.bluetooth.le.ky.ACTION_MATCH_SUCCESS");
        filter.addAction("virtual_fullpicture_query_return");
        filter.addAction("open_updatekyActivity");
        filter.addAction("showFirmwareKyUpdateDialog");
        // From API 33 a runtime receiver can declare whether it is exported. RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver,filter);
        }
    }

    @Override
    protected int setContentResID() {
        return R.layout.activity_kylin;
    }

    @Override
    protected void initView() {
        setUpFragment = new SetUpFragment();
        controlFragment = new ControlFragment();
        timeLapseFragment = new TimeLapseFragment();
        wideAngleFragment = new WideAngleFragment();
        fragments = new Fragment[] {controlFragment,timeLapseFragment,wideAngleFragment,setUpFragment};
        imagebuttons = new ImageView[4];
        imagebuttons[0] = (ImageView)findViewById(R.id.ib_weixin);
        imagebuttons[1] = (ImageView)findViewById(R.id.iv_time_lapse);
        imagebuttons[2] = (ImageView)findViewById(R.id.wide_angle_tab);
        imagebuttons[3] = (ImageView)findViewById(R.id.ib_contact_list);

        // Highlights the first tab so it matches controlFragment, which is shown below.
        imagebuttons[0].setSelected(true);
        relativeLayouts = new RelativeLayout[4];
        relativeLayouts[0] = (RelativeLayout)findViewById(R.id.re_weixin);
        relativeLayouts[1] = (RelativeLayout)findViewById(R.id.re_time_lapse);
        relativeLayouts[2] = (RelativeLayout)findViewById( R.id.wide_angle_page);
        relativeLayouts[3] = (RelativeLayout)findViewById(R.id.re_contact_list);
        // After recreation the FragmentManager brings back fragments from saved state. Removing
        // them in the same transaction stops them stacking with the new instances in the
        // container.
        FragmentTransaction initFt = getSupportFragmentManager().beginTransaction();
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            initFt.remove(restored);
        }
        // Only controlFragment is added now. changeTabFragemt adds each other fragment the first
        // time its tab is selected.
        initFt.add(R.id.fragment_container,controlFragment)
                .show(controlFragment).commit();
        for (RelativeLayout relativeLayout : relativeLayouts){
            relativeLayout.setOnClickListener(this);
        }
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEvent() {

    }

    /**
     * Hides the current fragment, adds the target if it is not yet attached, then shows it.
     * Example: going from 0 to 2 for the first time hides controlFragment, adds and shows
     * wideAngleFragment, and sets currentTabIndex to 2. When index equals currentTabIndex no
     * transaction is made and only the tab highlight is refreshed.
     */
    public void changeTabFragemt() {
        if(currentTabIndex != index) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(fragments[currentTabIndex]);
            if (!fragments[index].isAdded()) {
                ft.add(R.id.fragment_container, fragments[index]);
            }
            ft.show(fragments[index]).commit();
        }
        // Deselecting before selecting means that when both indices are equal the tab still ends
        // up selected.
        imagebuttons[currentTabIndex].setSelected(false);
        imagebuttons[index].setSelected(true);
        currentTabIndex = index;
    }

    @Override
    public void onAppBackgroundListener(boolean flag) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes and disconnects the helper and releases its firmware info. Then the receiver and
        // the service binding are released, pairing with the registration and binding in onCreate.
        YunTaiHelper.getInstance().close();
        YunTaiHelper.getInstance().disconnect();
        YunTaiHelper.getInstance().relaseFirmWareInfo();
        unregisterReceiver(mReceiver);
        unbindService(yuntaiServiceConnection);
    }


    /**
     * Once the service is connected the helper can talk to the device, so the version request is
     * sent from here.
     */
    private final ServiceConnection yuntaiServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.i(TAG, "YuntaiServiceConnection onServiceConnected");
            try {
                // Any exception is only logged, so in that case no firmware reply broadcasts
                // follow and no update check happens.
                YunTaiHelper.getInstance().getLatestVersion();
            }catch (Exception e){
                Log.e(TAG, e.toString());
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {


        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i(TAG, "broadcastreceviver on reciver action:" + action);
            // For this action the firmware query starts, then a time-lapse state query is sent.
            // Its reply, time_lapse_state_query_return, in turn sends the virtual full picture
            // query, so the three device queries run as a chain.
            if (action.equals("ky_apply_firmware_version_return")) {
                requestKyFirmwareInfo();
                YunTaiHelper.getInstance().timelapseStateQuery();
            }
            else if (action.equals("ky_apply_firmware_version_return_new_a")) {
                requestKyFirmwareInfo_new_A();
            }
            else if (action.equals("ky_apply_firmware_version_return_new_b")) {
                requestKyFirmwareInfo_new_B();
            }
            else if (action.equals("time_lapse_state_query_return")) {
                YunTaiHelper.getInstance().queryVirtureFullPicture();
                // A missing extra reads as 0. Only a state of 2 switches to tab 1 and sets the
                // fragment's progressing flag before the switch.
                int time_state = intent.getIntExtra("yuntai_reply_data",0);
                Log.i(TAG, "yuntai timelapse state:" + time_state);
                if(time_state == 2)
                {
                    KylinActivity.this.index = 1;
                    timeLapseFragment.flag_progressing = true;
                    changeTabFragemt();
                }
            }
            else if(action.equals("virtual_fullpicture_query_return")) {
                // When the first reply value is 1, the activity moves to tab 2 and marks the
                // wide-angle fragment as processing.
                int data[] = intent.getIntArrayExtra("yuntai_reply_data");
                if (data[0] == 1) {
                    KylinActivity.this.index = 2;
                    wideAngleFragment.flag_processing = true;
                    changeTabFragemt();
                }
            }
            else if(action.equals("open_updatekyActivity")) {
                startActivity(new Intent(KylinActivity.this,updataKyActivity.class));
            }
            else if(action.equals("showFirmwareKyUpdateDialog")) {
                // Passes the latest version, or null if no firmware info for the old board has
                // been stored yet.
                UpdateVersionUtil.showFirmwareKyUpdateDialog(context, YunTaiHelper.getInstance().firmWareKyVersionInfo!=null?YunTaiHelper.getInstance().firmWareKyVersionInfo.getLatestVersion():null,false);
            }
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity. Posting
     * to it moves the update checks out of OkHttp's callback thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each case reads one board's stored info and device version. When the info is null no
            // response has been parsed yet, so that board is skipped.
            switch (msg.what) {
                case msg_old_board_check: {
                    FirmWareKyVersionInfo firmWareKyVersionInfo = YunTaiHelper.getInstance().firmWareKyVersionInfo;
                    if (firmWareKyVersionInfo != null) {
                        AppUtils.checkKyFirmwareUpdate(KylinActivity.this, YunTaiHelper.getInstance().version, firmWareKyVersionInfo.getLatestVersion(), YunTaiHelper.getInstance().firmWareKyVersionInfo.getRomUrl());
                    }
                }
                break;
                case msg_new_board_a_check: {
                    FirmWareKyVersionInfo firmWareKyVersionInfo_a = YunTaiHelper.getInstance().firmWareKyVersionInfo_A;
                    if (firmWareKyVersionInfo_a != null) {
                        AppUtils.checkKyFirmwareUpdate_A(KylinActivity.this, YunTaiHelper.getInstance().version_new_A, firmWareKyVersionInfo_a.getLatestVersion(), YunTaiHelper.getInstance().firmWareKyVersionInfo_A.getRomUrl());
                    }
                }
                break;
                case msg_new_board_b_check: {
                    FirmWareKyVersionInfo firmWareKyVersionInfo_b = YunTaiHelper.getInstance().firmWareKyVersionInfo_B;
                    if (firmWareKyVersionInfo_b != null) {
                        AppUtils.checkKyFirmwareUpdate_B(KylinActivity.this, YunTaiHelper.getInstance().version_new_B, firmWareKyVersionInfo_b.getLatestVersion(), YunTaiHelper.getInstance().firmWareKyVersionInfo_B.getRomUrl());
                    }
                }
                break;
            }
        }

    };


    /**
     * product_id comes from the app type. "Pro" sends 99, and "M", any other value or null
     * (Objects.equals tolerates null) sends 9. The parsed reply goes to firmWareKyVersionInfo and
     * triggers msg_old_board_check.
     */
    private void requestKyFirmwareInfo() {
        Map<String, String> param = new HashMap<>();
        Log.e(TAG, "requestKyFirmwareInfo: KylinApp.getInstance().getType() ="+KylinApp.getInstance().getType());
        if (Objects.equals(KylinApp.getInstance().getType(), "M")){
            param.put("product_id", "9");
        }else if (Objects.equals(KylinApp.getInstance().getType(), "Pro")){
            param.put("product_id", "99");
        }else {
            param.put("product_id", "9");
        }
        // The signature is an MD5 of a fixed prefix joined with the timestamp. Both headers must
        // therefore come from the same getTimeStamp call so the server can match them.
        Map<String, String> header = new HashMap<>();
        // 当前时间戳
        String time_stamp = AppUtils.getTimeStamp();
        // 生成签名
        String Signature = AppUtils.getMD5Str("SIGNING_SALT_PLACEHOLDER" + time_stamp);
        // 身份信息
        header.put("auth-deviceid", "APP_DEVICE_ID_PLACEHOLDER");
        header.put("auth-timestamp", time_stamp);
        header.put("auth-signature", Signature);
        // Asynchronous post whose callbacks run off the main thread. A failure is only logged, so
        // no update check follows.
        OkHttpUtils.post(param, "https://service.vendor.example/app/user/auth.do?cmd=queryromversion", header, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d(TAG, "onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only the keys present in the reply are copied. A missing key leaves that field
                // at whatever FirmWareKyVersionInfo starts with.
                String json = response.body().string();
                Logger.d(TAG, "请求返回的数据 = " + json);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(json);
                    FirmWareKyVersionInfo firmWareKyVersionInfo = new FirmWareKyVersionInfo();
                    if(jsonObject.has("current_version")){
                        firmWareKyVersionInfo.setLatestVersion(jsonObject.getString("current_version"));
                    }
                    if(jsonObject.has("release_date")){
                        firmWareKyVersionInfo.setReleaseDate(jsonObject.getString("release_date"));
                    }
                    if(jsonObject.has("release_description")){
                        firmWareKyVersionInfo.setReleaseDescription(jsonObject.getString("release_description"));
                    }
                    if(jsonObject.has("rom_size")){
                        firmWareKyVersionInfo.setRomSize(jsonObject.getString("rom_size"));
                    }
                    if(jsonObject.has("rom_url")){
                        firmWareKyVersionInfo.setRomUrl(jsonObject.getString("rom_url"));
                    }
                    // The info is stored before the message is sent because the handler reads it
                    // back from the singleton, not from the message.
                    YunTaiHelper.getInstance().firmWareKyVersionInfo = firmWareKyVersionInfo;
                    KylinActivity.this.handler.sendEmptyMessage(msg_old_board_check);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same flow as requestKyFirmwareInfo, but product_id is fixed at 8998, the result goes to
     * firmWareKyVersionInfo_A, and msg_new_board_a_check triggers the A-board comparison.
     */
    private void requestKyFirmwareInfo_new_A() {
        Map<String, String> param = new HashMap<>();
        param.put("product_id", "8998");
        Map<String, String> header = new HashMap<>();
        // 当前时间戳
        String time_stamp = AppUtils.getTimeStamp();
        // 生成签名
        String Signature = AppUtils.getMD5Str("SIGNING_SALT_PLACEHOLDER" + time_stamp);
        // 身份信息
        header.put("auth-deviceid", "APP_DEVICE_ID_PLACEHOLDER");
        header.put("auth-timestamp", time_stamp);
        header.put("auth-signature", Signature);
        OkHttpUtils.post(param, "https://service.vendor.example/app/user/auth.do?cmd=queryromversion", header, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d(TAG, "onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                Logger.d(TAG, "请求返回的数据 = " + json);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(json);
                    FirmWareKyVersionInfo firmWareKyVersionInfo = new FirmWareKyVersionInfo();
                    if(jsonObject.has("current_version")){
                        firmWareKyVersionInfo.setLatestVersion(jsonObject.getString("current_version"));
                    }
                    if(jsonObject.has("release_date")){
                        firmWareKyVersionInfo.setReleaseDate(jsonObject.getString("release_date"));
                    }
                    if(jsonObject.has("release_description")){
                        firmWareKyVersionInfo.setReleaseDescription(jsonObject.getString("release_description"));
                    }
                    if(jsonObject.has("rom_size")){
                        firmWareKyVersionInfo.setRomSize(jsonObject.getString("rom_size"));
                    }
                    if(jsonObject.has("rom_url")){
                        firmWareKyVersionInfo.setRomUrl(jsonObject.getString("rom_url"));
                    }
                    YunTaiHelper.getInstance().firmWareKyVersionInfo_A = firmWareKyVersionInfo;
                    KylinActivity.this.handler.sendEmptyMessage(msg_new_board_a_check);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same flow with product_id 8999. The result is stored in firmWareKyVersionInfo_B and checked
     * through msg_new_board_b_check.
     */
    private void requestKyFirmwareInfo_new_B() {
        Map<String, String> param = new HashMap<>();
        param.put("product_id", "8999");
        Map<String, String> header = new HashMap<>();
        // 当前时间戳
        String time_stamp = AppUtils.getTimeStamp();
        // 生成签名
        String Signature = AppUtils.getMD5Str("SIGNING_SALT_PLACEHOLDER" + time_stamp);
        // 身份信息
        header.put("auth-deviceid", "APP_DEVICE_ID_PLACEHOLDER");
        header.put("auth-timestamp", time_stamp);
        header.put("auth-signature", Signature);
        OkHttpUtils.post(param, "https://service.vendor.example/app/user/auth.do?cmd=queryromversion", header, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d(TAG, "onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                Logger.d(TAG, "请求返回的数据 = " + json);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(json);
                    FirmWareKyVersionInfo firmWareKyVersionInfo = new FirmWareKyVersionInfo();
                    if(jsonObject.has("current_version")){
                        firmWareKyVersionInfo.setLatestVersion(jsonObject.getString("current_version"));
                    }
                    if(jsonObject.has("release_date")){
                        firmWareKyVersionInfo.setReleaseDate(jsonObject.getString("release_date"));
                    }
                    if(jsonObject.has("release_description")){
                        firmWareKyVersionInfo.setReleaseDescription(jsonObject.getString("release_description"));
                    }
                    if(jsonObject.has("rom_size")){
                        firmWareKyVersionInfo.setRomSize(jsonObject.getString("rom_size"));
                    }
                    if(jsonObject.has("rom_url")){
                        firmWareKyVersionInfo.setRomUrl(jsonObject.getString("rom_url"));
                    }
                    YunTaiHelper.getInstance().firmWareKyVersionInfo_B = firmWareKyVersionInfo;
                    KylinActivity.this.handler.sendEmptyMessage(msg_new_board_b_check);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Disabling a tab clears both its clickability and its listener. Enabling it restores this
     * activity as the listener, so a tab tap cannot switch fragments while tabs are locked.
     */
    public void setTabsTouchable(boolean touchable) {
        for (RelativeLayout r : relativeLayouts) {
            r.setClickable(touchable);
            r.setOnClickListener(touchable ? this: null);
         }
    }

    /**
     * Maps the clicked tab layout to index and refills an empty fragment slot before switching. An
     * id that matches no tab leaves index unchanged, so changeTabFragemt only refreshes the
     * highlight.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.re_weixin) {
            index = 0;
        }
        if (id == R.id.re_contact_list) {
            index = 3;
            if(fragments[index] == null)
                fragments[index] = new SetUpFragment();
        }

        if (id == R.id.re_time_lapse) {
            index = 1;
            if(fragments[index] == null)
                fragments[index] = new TimeLapseFragment();

        }
        if (id ==  R.id.wide_angle_page) {
            index = 2;
            if(fragments[index] == null)
                fragments[index] = new WideAngleFragment();

        }

        changeTabFragemt();
    }

    // 忽略系统字体缩放，保持默认字体大小
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calling getResources here runs its reset whenever the new configuration carries a
        // non-default font scale.
        if(newConfig.fontScale != 1 )
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        // When fontScale differs from 1, the configuration is replaced with setToDefaults values.
        // Every field is reset, not only the font scale, and fontScale returns to 1.
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1 )
        {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }
}
