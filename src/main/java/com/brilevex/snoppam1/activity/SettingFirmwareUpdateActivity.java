/*
 * Drives a package-by-package firmware transfer to a Bluetooth-connected device and shows its
 * progress in a portrait or landscape ring. A tap on the update button opens the firmware file
 * through BluetoothLeHelper, splits its size into packages and sends a start request. Broadcasts
 * from the transport then drive the loop: each accepted package triggers the next, and the last
 * one is followed by an end request. The helper is created only when the bound YunTaiService
 * connects, so the update path relies on onResume having bound it first. Shared flags such as
 * isStartedUpdate and isRemoveBackground control back navigation, pausing and the progress
 * display.
 */
package com.brilevex.snoppam1.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilevex.common.base.SimpleTitleActivity;
import com.brilevex.common.m1.M1Account;
import com.brilevex.common.model.m1.FirmWareVersionInfo;
import com.brilevex.common.utils.ToastUtils;
import com.brilevex.common.utils.UrlUtils;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.service.YunTaiService;
import com.brilevex.snoppam1.utils.AppUtils;
import com.brilevex.snoppam1.utils.BluetoothLeHelper;
import com.brilevex.common.utils.Logger;
import com.brilevex.snoppam1.utils.YunTaiHelper;
import com.brilevex.snoppam1.widget.CircleProgressView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SettingFirmwareUpdateActivity extends SimpleTitleActivity implements View.OnClickListener {

    /**
     * Message codes for the handler: MS_FIRMWARE_UPDATE_SPEED carries a progress percentage in
     * arg1, and SEND_RESPOND_TIME marks one tick of the no-response timer.
     */
    private static final int MS_FIRMWARE_UPDATE_SPEED = 5;
    private static final int SEND_RESPOND_TIME = 3;

    /**
     * Static handle to the live screen, set in onCreate and cleared in onDestroy only when it
     * still points at this object, so destroying an older instance does not wipe a newer one.
     */
    public static SettingFirmwareUpdateActivity instance;

    private final String TAG = "SettingFirmwareUpdateActivity";
    private final String CHANGE = "SettingFirmwareUpdateActivity[CHANGE]";

    private RelativeLayout mRlUpdateProgressContainerPart;
    private RelativeLayout mRlUpdateProgressContainerLand;
    private CircleProgressView mCpvCircleProgressViewP;
    private CircleProgressView mCpvCircleProgressViewL;
    private Button mBtnCheckOrUpdatePort;
    private Button mBtnCheckOrUpdateLand;
    private TextView mTvCurrentVersion;
    private TextView mTvLatestVersion;
    private TextView mTvUpdateDate;
    private TextView mTvRomSize;
    private TextView mTvUpdateContent;
    private TextView mTvFixed;//修复
    private TextView mTvIncresed;//增加
    private TextView mTvOptimize;//优化

    private boolean isPortrait;//是否竖屏
    private YunTaiService mYunTaiService;
    private BluetoothLeHelper mBlueHelper;
    /**
     * Set when the transport acknowledges a data package and cleared by each send, so a timer tick
     * that finds it false counts the package as unanswered.
     */
    private boolean sendFirmwareUpdateReturn = false;//蓝牙收到返回
    private boolean sendFirmwareEndReturn = false;//获取云台返回

    /**
     * Store location of the firmware file; when it is null, a tap on update shows the
     * package-not-found toast instead of starting.
     */
    private String filePath = UrlUtils.M1_FIRMWARE_STORE_ADDRESS;
    /**
     * Number of packages the firmware file splits into; it starts at 1 so the progress division
     * has a nonzero divisor before prepareStartUpdate computes the real count.
     */
    private int packageSize = 1;
    /**
     * Index returned by BluetoothLeHelper.readInputStream after each send; it is compared with
     * packageSize to decide when to send the end request.
     */
    private int currentPackage = 0;
    /**
     * Cleared on pause, on destroy, on the end reply and after too many rejections; while it is
     * true, back navigation asks for confirmation instead of leaving.
     */
    private boolean isStartedUpdate = false;//是否在更新中
    /**
     * Set in onPause and cleared when an update starts, so acknowledgments that arrive after the
     * screen was left do not set isStartedUpdate again.
     */
    private boolean isRemoveBackground = false;

    FileInputStream fileInputStream;
    /**
     * Reset to 0 whenever the update stream is closed or a new update starts; message 2 logs it.
     */
    int read=0;

    /**
     * Built with the default constructor, so messages run on the looper of the thread that creates
     * the activity, which is the main thread; progress updates and timer resends both pass through
     * it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 2:
                    ToastUtils.show(SettingFirmwareUpdateActivity.this, getString(R.string.sp_complete));
                    Logger.d(TAG, "read total = " + read);
                    break;
                // Each tick with no acknowledgment resends the package while times is below 10 and
                // keeps counting. Any acknowledgment resets the count. Example: ticks 1 to 10
                // resend; ticks 11 to 16 only count; on the 16th, times becomes 16 and the branch
                // below ends the update.
                case SEND_RESPOND_TIME:
                    if (!sendFirmwareUpdateReturn) {
                        Logger.w(TAG, "未响应重发次数 = " + times);
                        if (times < 10) {
                            sendDataPackage(true);
                        }
                        sendUnRespond++;
                        times++;

                    } else {
                        sendFirmwareUpdateReturn = false;
                        times = 0;
                    }
                    // Once times passes 15, the timer is stopped, the countdown is switched off,
                    // the transfer is marked over and a failure is sent to the device.
                    if (times > 15) {
                        stopSendRespondTimer();
                        mBlueHelper.switchTimeDown(false);
                        Logger.w(TAG, "未响应10次后的停止");
                        ToastUtils.show(SettingFirmwareUpdateActivity.this, getString(R.string.sp_firmware_error));
                        stopSendRespondTimer();
                        firwareUpdateOver();

                        mBlueHelper.sendFirmwareUpdateFail();


                    }

                    break;
                case MS_FIRMWARE_UPDATE_SPEED:
                    // Multiplying before dividing keeps integer precision. For example, 3 of 6
                    // packages gives 300 / 6 = 50. The value reaches 100 only when currentPackage
                    // equals packageSize.
                    // arg1 holds this value, computed by the receiver when the acknowledgment arrived.
                    int progress = msg.arg1;
                    // Only the ring of the current orientation is updated; onConfigurationChanged
                    // copies a finished 100 to both rings when the screen rotates.
                    if (isPortrait) {
                        mCpvCircleProgressViewP.setProgress(progress);
                    } else {
                        mCpvCircleProgressViewL.setProgress(progress);
                    }

                    // At 100 the latest version, saved earlier by updateInfoUi, is shown as the
                    // current version.
                    if (progress == 100) {
                        mTvCurrentVersion.setText("Brilevex " + latestFirmwareVersion);
                    }
                    break;
            }


        }
    };

    /**
     * Clears the running flag so back navigation and rotation treat the transfer as finished; it
     * does not close the stream or notify the device.
     */
    private void firwareUpdateOver() {//固件升级结束
        isStartedUpdate = false;
    }

    /**
     * Starts at most one repeating SendRespondRunnable, first run after time milliseconds;
     * isStartTimer blocks a second start until stopSendRespondTimer runs.
     */
    public void startSendRespondTimer(int time) {
       if (!isStartTimer) {
            isStartTimer = true;
            Logger.d(TAG, "开启定时器");
            sendRespondRunnable = new SendRespondRunnable(time);
            handler.postDelayed(sendRespondRunnable, time);
        }
    }

    /**
     * Removing the pending runnable also ends its chain of reposts; if no runnable was ever
     * created, the flag is left unchanged.
     */
    private void stopSendRespondTimer() {
        if(sendRespondRunnable != null) {
            isStartTimer = false;
            Logger.d(TAG, "停止计时器");
            handler.removeCallbacks(sendRespondRunnable);
        }
    }


    /**
     * mBlueHelper is created only here, once the service connects; every update step uses it, so
     * the connection must come first.
     */
    ServiceConnection conn = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            mYunTaiService = ((YunTaiService.LocalBinder) service).getService();
            mBlueHelper = new BluetoothLeHelper(SettingFirmwareUpdateActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);
        instance = this;
        // From Android 13, a receiver registered at runtime must state whether other apps may send
        // to it; RECEIVER_NOT_EXPORTED keeps these update broadcasts within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, makeIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, makeIntentFilter());
        }
    }

    @Override
    public void onAppBackgroundListener(boolean isAppOnForeground) {

    }

    @Override
    protected int setContentResID() {
        return R.layout.activity_setting_firmware_update;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        super.initView();

        // Views are looked up first because the data and event steps below set text and listeners
        // on them.
        initViewAfterLayout();
        initDataAfterLayout();
        initEventAfterLayout();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 根据屏幕方向和固件版本刷新界面
     */
    public void onWindowFocusChanged(boolean isChange) {
        super.onWindowFocusChanged(isChange);
        // Runs each time the window gains or loses focus, so the visible container, the button
        // labels and isAbleUpdate are recomputed every time.
        Configuration mConfiguration = this.getResources().getConfiguration();
        switch (mConfiguration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT://竖屏
                isPortrait = true;
                mRlUpdateProgressContainerPart.setVisibility(View.VISIBLE);
                mRlUpdateProgressContainerLand.setVisibility(View.GONE);
                break;
            case Configuration.ORIENTATION_LANDSCAPE://横屏
                isPortrait = false;
                mRlUpdateProgressContainerPart.setVisibility(View.GONE);
                mRlUpdateProgressContainerLand.setVisibility(View.VISIBLE);
                break;
        }

        // The button becomes Back when no version info is loaded or AppUtils.checkFirmwareUpdate
        // finds no newer firmware than the stored version; isAbleUpdate then makes a tap on it
        // finish the screen.
        FirmWareVersionInfo firmWareVersionInfo = M1Account.getInstance().userInfo.yunTaiModel.firmWareVersionInfo;

        if (firmWareVersionInfo != null) {
            String latestVersion = firmWareVersionInfo.getLatestVersion();
            if (!AppUtils.checkFirmwareUpdate(M1Account.getInstance().userInfo.yunTaiModel.version, latestVersion)) {
                mBtnCheckOrUpdatePort.setText(getString(R.string.sp_back));
                mBtnCheckOrUpdateLand.setText(getString(R.string.sp_back));
                isAbleUpdate = false;
            } else {
                mBtnCheckOrUpdatePort.setText(getString(R.string.sp_firmware_check_and_update));
                mBtnCheckOrUpdateLand.setText(getString(R.string.sp_firmware_check_and_update));
                isAbleUpdate = true;
            }
        } else {
            mBtnCheckOrUpdatePort.setText(getString(R.string.sp_back));
            mBtnCheckOrUpdateLand.setText(getString(R.string.sp_back));
            isAbleUpdate = false;
        }

        updateInfoUi();

    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only one ring receives progress updates, so a finished value on either ring is copied to
        // both before the visible container switches.
        if (mCpvCircleProgressViewL.getProgress() == 100 || mCpvCircleProgressViewP.getProgress() == 100) {
            mCpvCircleProgressViewL.setProgress(100);
            mCpvCircleProgressViewP.setProgress(100);
        }
        Configuration mConfiguration = newConfig;
        int ori = mConfiguration.orientation;  //获取屏幕方向
        if (ori == mConfiguration.ORIENTATION_LANDSCAPE) {
            isPortrait = false;
            mRlUpdateProgressContainerPart.setVisibility(View.GONE);
            mRlUpdateProgressContainerLand.setVisibility(View.VISIBLE);
            // During an update, the button of the newly shown orientation is replaced by its ring,
            // since the start step hid only the button of the orientation in use at that time.
            if (isStartedUpdate) {
                mBtnCheckOrUpdateLand.setVisibility(View.GONE);
                mCpvCircleProgressViewL.setVisibility(View.VISIBLE);
            }
        } else if (ori == mConfiguration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
            mRlUpdateProgressContainerPart.setVisibility(View.VISIBLE);
            mRlUpdateProgressContainerLand.setVisibility(View.GONE);
            if (isStartedUpdate) {
                mBtnCheckOrUpdatePort.setVisibility(View.GONE);
                mCpvCircleProgressViewP.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Binding is requested on every resume; the connection callback is what creates
        // mBlueHelper.
        bindService(new Intent(this, YunTaiService.class), conn, Context.BIND_AUTO_CREATE);

        // Any pending no-response timer is cancelled on return to the screen.
        stopSendRespondTimer();


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends the transfer state: the flag is cleared, isRemoveBackground
        // stops later acknowledgments from marking the update as running, and the helper's update
        // stream is closed once the helper exists.
        isStartedUpdate = false;
        isRemoveBackground = true;
        if (filePath != null && mBlueHelper != null) {
            mBlueHelper.closeUpdateInputStream();
            read = 0;
        }
    }

    @Override
    protected void onDestroy() {
        isStartedUpdate = false;
        // The respond timer would otherwise keep ticking and reach instance after it is cleared.
        stopSendRespondTimer();
        // These calls pair with bindService in onResume and registerReceiver in onCreate.
        unbindService(conn);
        unregisterReceiver(receiver);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Each orientation container has its own ring and button, and all are found here by id.
     */
    private void initViewAfterLayout() {
        mRlUpdateProgressContainerPart = (RelativeLayout) findViewById(R.id.rl_update_progress_container_part);
        mRlUpdateProgressContainerLand = (RelativeLayout) findViewById(R.id.rl_update_progress_container_land);
        mCpvCircleProgressViewP = (CircleProgressView) findViewById(R.id.cpv_circle_progress_view_part);
        mCpvCircleProgressViewL = (CircleProgressView) findViewById(R.id.cpv_circle_progress_view_land);
        mBtnCheckOrUpdatePort = (Button) findViewById(R.id.btn_check_or_update_port);
        mBtnCheckOrUpdateLand = (Button) findViewById(R.id.btn_check_or_update_land);
        mTvCurrentVersion = (TextView) findViewById(R.id.tv_current_version);
        mTvLatestVersion = (TextView) findViewById(R.id.tv_latest_version);
        mTvUpdateDate = (TextView) findViewById(R.id.tv_update_date);
        mTvRomSize = (TextView) findViewById(R.id.tv_rom_size);
        mTvUpdateContent = (TextView) findViewById(R.id.tv_update_content);
        mTvFixed = (TextView) findViewById(R.id.tv_fixed);
        mTvIncresed = (TextView) findViewById(R.id.tv_incresed);
        mTvOptimize = (TextView) findViewById(R.id.tv_optimize);
    }

    private void initDataAfterLayout() {
        // Sets the title through SimpleTitleActivity and shows the device's stored version as the
        // current one.
        setViewText(getString(R.string.sp_firmware_update), null, null);
        mTvCurrentVersion.setText("Brilevex " + M1Account.getInstance().userInfo.yunTaiModel.version);
    }

    /**
     * The rings get click listeners too, because a tap on them closes the screen when no transfer
     * is running.
     */
    private void initEventAfterLayout() {
        mBtnCheckOrUpdatePort.setOnClickListener(this);
        mBtnCheckOrUpdateLand.setOnClickListener(this);
        mCpvCircleProgressViewP.setOnClickListener(this);
        mCpvCircleProgressViewL.setOnClickListener(this);
    }

    /**
     * These five transport actions feed the receiver; any other broadcast does not reach it.
     */
    private IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("yuntai_firmwareupdate_start_return");
        intentFilter.addAction("yuntai_firmwareupdate_data_return");
        intentFilter.addAction("yuntai_firmwareupdate_end_return");
        intentFilter.addAction("lanya_firmwareupdate_data_return");
        intentFilter.addAction("yuntai_firmwareupdate_fail_active");
        return intentFilter;
    }

    @Override
    public void onClick(View v) {
        // Taps on the back icon, a ring or the button leave the screen unless a transfer is
        // running; in that case the back icon asks for confirmation and the rings ignore the tap.
        switch (v.getId()) {
            case R.id.iv_setting_back:
                if (isStartedUpdate) {
                    showTrashDialog(getString(R.string.sp_firmware_exit_dialog));
                } else {
                    finish();
                    overridePendingTransition(R.anim.move_in_left, R.anim.move_out_right);
                }
                break;
            case R.id.cpv_circle_progress_view_land:
                if (isStartedUpdate) return;
                finish();
                overridePendingTransition(R.anim.move_in_left, R.anim.move_out_right);
                break;
            case R.id.cpv_circle_progress_view_part:
                if (isStartedUpdate) return;
                finish();
                overridePendingTransition(R.anim.move_in_left, R.anim.move_out_right);
                break;
            case R.id.btn_check_or_update_land:
            case R.id.btn_check_or_update_port:
                // When no update is available the button reads Back, so a tap just finishes the
                // screen.
                if (!isAbleUpdate) {
                    finish();
                    overridePendingTransition(R.anim.move_in_left, R.anim.move_out_right);
                    return;
                }
                if (isStartedUpdate) return;

                if (filePath != null) {

                    // The screen is kept on for the transfer, and any stream left open from an
                    // earlier attempt is closed before a new one starts.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    mBlueHelper.closeUpdateInputStream();//关闭输入流

                    read = 0;//read回0
                    isRemoveBackground = false;
                    Logger.d(TAG, "filePath = " + filePath);

                    // From Android 6, storage access is a runtime permission; without it the flow
                    // stops here and resumes in onRequestPermissionsResult under code 101.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int selfPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (selfPermission != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                            return;
                        }
                    }
                    // The heartbeat is stopped before the transfer starts, and the ring replaces
                    // the button for the current orientation only.
                    YunTaiHelper.getInstance().stopHeartBeat();
                    prepareStartUpdate(filePath);
                    if (isPortrait) {
                        mBtnCheckOrUpdatePort.setVisibility(View.GONE);
                        mCpvCircleProgressViewP.setVisibility(View.VISIBLE);
                    } else {
                        mBtnCheckOrUpdateLand.setVisibility(View.GONE);
                        mCpvCircleProgressViewL.setVisibility(View.VISIBLE);
                    }
                } else {
                    ToastUtils.show(this, getString(R.string.sp_firmware_not_find_package));
                }
                Logger.d(TAG, "filePath = " + filePath);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.d(TAG, "llalalalaal申请权限啦");
        // Repeats the start steps of onClick once storage access is granted; keeping the screen on
        // and resetting the stream were already done before the request.
        switch(requestCode) {
            case 101:
                if(permissions.length > 0 && grantResults.length > 0
                        && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isRemoveBackground = false;
                    YunTaiHelper.getInstance().stopHeartBeat();
                    prepareStartUpdate(filePath);
                    if (isPortrait) {
                        mBtnCheckOrUpdatePort.setVisibility(View.GONE);
                        mCpvCircleProgressViewP.setVisibility(View.VISIBLE);
                    } else {
                        mBtnCheckOrUpdateLand.setVisibility(View.GONE);
                        mCpvCircleProgressViewL.setVisibility(View.VISIBLE);
                    }
                } else  {
                    Toast.makeText(this, R.string.sp_apply_write_power, Toast.LENGTH_SHORT).show();
                }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 更新UI,需要在请求了云台版本信息好后才能去更新ui，应该存一个状态，更新之前判空
     */
    private boolean isAbleUpdate = true;
    private String latestFirmwareVersion = "";
    /**
     * Fills the version, date, size and description texts from the stored version info and records
     * the latest version for the display at 100; nothing changes when the info is missing.
     */
    private void updateInfoUi() {
        Logger.i(TAG,"updateInfoUi");
        final FirmWareVersionInfo firmWareVersionInfo = M1Account.getInstance().userInfo.yunTaiModel.firmWareVersionInfo;
        if (firmWareVersionInfo == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                latestFirmwareVersion = firmWareVersionInfo.getLatestVersion();
                mTvLatestVersion.setText(getString(R.string.sp_latest_version) + "：" + firmWareVersionInfo.getLatestVersion());
                mTvUpdateDate.setText(getString(R.string.sp_update_date) + "：" + firmWareVersionInfo.getReleaseDate());
                mTvRomSize.setText(getString(R.string.sp_update_size) + "：" + firmWareVersionInfo.getRomSize() + "kb");
                mTvUpdateContent.setText(firmWareVersionInfo.getReleaseDescription());
            }
        });


    }

    /**
     * 准备开始更新
     */

    private void prepareStartUpdate(String file_path) {
        Logger.d(TAG, "文件路径 = " + file_path);
        // Opens the firmware file through the helper. A null stream or an empty file ends with an
        // error toast, and the empty case also sends the end request.
        fileInputStream = mBlueHelper.getInputStream(new File(file_path));
        Logger.d(TAG, "dataPackageList = " + packageSize);
        try {
            if (fileInputStream == null) {
                ToastUtils.show(this, getString(R.string.sp_firmware_error));
                return;
            }
            if (fileInputStream.available() < 1) {
                ToastUtils.show(this, getString(R.string.sp_firmware_error));
                mBlueHelper.sendFirmwareUpdateEnd();
                return;
            }
            // Each package carries coachLists * 20 - 5 bytes, and the count is rounded up. For
            // example, with coachLists of 2 a package holds 35 bytes, so a 100-byte file gives 100
            // / 35 = 2 with a remainder, hence 3 packages.
            if (fileInputStream.available() % (mBlueHelper.coachLists * 20 -5) == 0) {
                packageSize = fileInputStream.available() / (mBlueHelper.coachLists * 20-5);
            } else {
                packageSize = fileInputStream.available() / (mBlueHelper.coachLists * 20-5) + 1;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The start request only asks the device; data is sent only after the start_return
        // broadcast confirms it. A refused request is followed by a fail message, with a toast
        // when that send succeeds.
        boolean isUpdate = mBlueHelper.sendFirmwareUpdateStart();
        if (!isUpdate) {
            if (mBlueHelper.sendFirmwareUpdateFail()) {
                ToastUtils.show(this, getString(R.string.sp_firmware_error));
            }
        }

        Logger.d(TAG, "申请固件升级 = " + isUpdate);
        // currentPackage is reset so progress for this run starts from zero.
        currentPackage = 0;
    }

    private boolean isStartTimer = false;
    SendRespondRunnable sendRespondRunnable = null;

    /**
     * 是否等待重发
     * 发送数据包
     */
    private boolean sendAginWait = false;
    private int reSendTimes = 0;

    /**
     * Passes isResend to the helper, which reads the next package or repeats the current one, and
     * stores the index it returns. Clearing the acknowledgment flag makes the next timer tick
     * treat this package as unanswered until a reply arrives.
     */
    private void sendDataPackage(boolean isResend) {
        currentPackage = mBlueHelper.readInputStream(new File(filePath), isResend);
        Logger.d(TAG, "sendDataPackage=" + currentPackage);
        sendFirmwareUpdateReturn = false;
    }

    private boolean isLoadingDesc = false;


    /**
     * Confirmation dialog that cannot be cancelled: Cancel keeps the transfer going, and Sure
     * sends the end request to the device and closes the screen.
     */
    private void showTrashDialog(String msg) {
        final Dialog trashDialog = new Dialog(this, R.style.NoDialogTitle); // 创建自定义样式dialog
        trashDialog.setCancelable(false);
        trashDialog.setContentView(R.layout.dialog_thrash_file);
        TextView tvMarkWods = (TextView) trashDialog.findViewById(R.id.tv_trash_mark_words);
        TextView tvSure = (TextView) trashDialog.findViewById(R.id.tv_trash_sure);
        TextView tvCancel = (TextView) trashDialog.findViewById(R.id.tv_trash_cancel);
        tvMarkWods.setText(msg);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trashDialog.dismiss();
            }
        });
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trashDialog.dismiss();
                mBlueHelper.sendFirmwareUpdateEnd();
                finish();
            }
        });
        trashDialog.show();
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are first mapped to codes 0 to 4 for the second switch; an unlisted action
            // keeps -1 and matches no case.
            final String action = intent.getAction();
            int num = -1;
            Logger.i(TAG, "action=" + action);
            switch (action) {
                case "yuntai_firmwareupdate_start_return":
                    num = 0;
                    break;
                case "yuntai_firmwareupdate_data_return":
                    num = 1;
                    break;
                case "lanya_firmwareupdate_data_return":
                    num = 2;
                    break;
                case "yuntai_firmwareupdate_end_return":
                    num = 3;
                    break;
                case "yuntai_firmwareupdate_fail_active":
                    num = 4;
                    break;
            }
           switch (num) {
                case 0:
                    // Start reply: the static flag records that a reply came, and a positive reply
                    // switches on the countdown and sends the first package.
                    BluetoothLeHelper.applyFirmwareUpdateReturn = true;
                    boolean data = intent.getBooleanExtra("yuntai_reply_data", false);
                    Logger.d(TAG, "Start = ========= " + data);
                    if (data) {
                        mBlueHelper.switchTimeDown(true);
                        sendDataPackage(false);
                    }


                    break;
                case 1:
                    //蓝牙传输层返回
                    if (!isRemoveBackground) {
                        isStartedUpdate = true;
                    }
                    sendFirmwareUpdateReturn = true;
                    sendAginWait = false;
                    stopSendRespondTimer();
                    times  = 0;
                    //是否接受包
                    boolean isReceivePackage = intent.getBooleanExtra("yuntai_reply_data",false);
                    //包数
                    String packageNum = intent.getStringExtra("yuntai_reply_times");
                    Logger.d(TAG, "currentPackage = " + currentPackage + "  ;packageTimes = " + packageNum + " ;data1 = " + isReceivePackage);
                    if(isReceivePackage){//接受包
                        Message message = new Message();
                        message.what = MS_FIRMWARE_UPDATE_SPEED;
                        // Progress is computed here rather than in the handler, because the send
                        // below changes currentPackage before the queued message is handled.
                        message.arg1 = currentPackage * 100 / packageSize;
                        handler.sendMessage(message);

                        Logger.d(TAG, "currentPackage = " + currentPackage + "          " + packageSize);
                        // After the last package the end request goes out 300 ms later; otherwise
                        // the next package is sent at once.
                        if (currentPackage == packageSize) {
                            handler.postDelayed(new Runnable() {//延迟发送
                                @Override
                                public void run() {
                                    boolean isEnd = mBlueHelper.sendFirmwareUpdateEnd();
                                    Logger.d(TAG, "发送固件升级结束 = " + isEnd);

                                }
                            }, 300);

                        } else {
                           sendDataPackage(false);
                        }
                        reSendTimes = 0;//重发为0
                    }else {//是否重发
                        sendAgain++;
                        reSendTimes++;
                        if (reSendTimes>10) {
                            Logger.w(TAG, "补发十次后停止");
                            isStartedUpdate = false;
                            mBlueHelper.switchTimeDown(false);
                        } else {
                           sendDataPackage(true);
                        }
                    }



                    break;
                case 2:
                    // The transport-level reply is only logged.
                    boolean recevie = intent.getBooleanExtra("yuntai_reply_data", false);
                    Logger.d(TAG, "蓝牙回复 = " + recevie);

                    break;
                case 3:
                   Logger.e(TAG,"固件升级结束");

                    // The end reply clears the running flag; on success it only logs the
                    // diagnostic counters.
                    sendFirmwareEndReturn = true;
                    isStartedUpdate = false;
                    boolean end = intent.getBooleanExtra("yuntai_reply_data", false);
                    Logger.d(TAG, "end = " + end);
                    if (end) {

                        Logger.w(TAG, "停止固件升级结束");
                        Logger.w(TAG, "触发补发 = " + sendAgain + " ; 发送失败 = " + sendError);
                        Logger.w(TAG, "未响应的补发 = " + sendUnRespond);
                    }

                    break;

                case 4:
                    // Failure reported by the device: its byte, or 1 when absent, is passed back
                    // to the helper, and an error toast is shown.
                    byte data1 = intent.getByteExtra("yuntai_reply_data",(byte)1);

                    mBlueHelper.returnFirmwareUpdateFail(data1);
                    Logger.w(TAG,"升级失败");
                    ToastUtils.showLong(SettingFirmwareUpdateActivity.this, getString(R.string.sp_firmware_error));
                    break;
            }

        }
    };






    /**
     * Reposts itself every time milliseconds, each run queuing one SEND_RESPOND_TIME message,
     * until stopSendRespondTimer removes it.
     */
    private class SendRespondRunnable implements Runnable {
        int time = 0;
        SendRespondRunnable(int time) {
            this.time = time;
        }
        @Override
        public void run() {
            Message message = new Message();
            message.what = SEND_RESPOND_TIME;
            handler.sendMessage(message);
            handler.postDelayed(this, time);
        }
    }

    @Override
    protected void initEvent() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The system back key behaves like the back icon: a running transfer needs confirmation,
        // otherwise the screen finishes. Repeats of a held key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            Logger.d(TAG, "点击系统返回键");
            if (isStartedUpdate) {
                showTrashDialog(getString(R.string.sp_firmware_exit_dialog));
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Diagnostic counters logged when the end reply arrives; times also drives the resend limit in
     * the handler.
     */
    int sendError = 0;//发送给云台错误个数
    int sendAgain = 0;//触发补发次数
    int sendUnRespond = 0;//超时未接到返回
    int times = 0;//每个包发送次数

}
