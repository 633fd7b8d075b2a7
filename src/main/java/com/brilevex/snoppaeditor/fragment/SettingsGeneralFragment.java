/*
 * Shows the connected gimbal's firmware version and activation details, and runs a firmware
 * upgrade over Bluetooth for two boards, called B (main board) and M (motor) in the code. The
 * update button calls prepareUpdateFile, which finds the package files in the download folder or
 * starts a download. initWhichUpdata then compares the versions in the file names with the
 * device's versions to choose B, M, both or none, and prepareStartUpdate splits the chosen files
 * into chunks and sends the start command. After that, device broadcasts drive the flow:
 * updateStartSendFirst sends the first packet, sendFirmwareData_B/M handle each packet reply, and
 * updateEnd either switches from B to M or finishes. RxTimer intervals retry writes that fail at
 * once, and Handler delayed messages resend when the device does not reply.
 */
package com.brilevex.snoppaeditor.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.brilevex.common.model.atom.m2model.FirmWareVersionInfo;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.common.utils.NetworkUtil;
import com.brilevex.atom2.utils.RxTimer;
import com.brilevex.common.utils.UrlUtils;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.activity.M2bluetoothConnectDialogActivity;
import com.brilevex.snoppaeditor.activity.WebViewAcitivity;
import com.brilevex.snoppaeditor.dialog.CustomPopupWindow;
import com.brilevex.snoppaeditor.helper.AppUtils;
import com.brilevex.snoppaeditor.helper.M2BluetoothLeHelper;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.snoppaeditor.myutils.PhoneOrientationChangeUtils;
import com.brilevex.snoppaeditor.myutils.utilstool;
import com.brilevex.snoppaeditor.myview.M2UpdateProgressView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class SettingsGeneralFragment extends BaseFragmnet implements View.OnClickListener {
    private static final String TAG = "M2Ojiect_Sgfragment";
    private TextView update_bt;
    private TextView cureent_version, tv_latest_version;
    private TextView tv_update_date, tv_rom_size, tv_update_content;
    private View new_version_view, open_connect_activity, app_quick_start;
    private TextView exit_app;
    private String filePath_b = null;//b主板升级包路径
    private String filePath_m = null;//m电机升级包路径
    /**
     * Replaced with the "ATOM/" subfolder each time prepareUpdateFile runs. Package paths are
     * built by joining this folder with a file name.
     */
    private String fileAbsolutePath = UrlUtils.ATOM_FILEABSOLUTEPATH;
    /**
     * prepareUpdateFile treats a null result as "no package present" and starts a download.
     */
    private Vector<String> files = null;//下载升级包文件夹下的所有文件名集合

    private Dialog updatingDialog;

    /**
     * Handler message codes. RESEND_MESSAGE_START reissues the start command and RESEND_MESSAGE
     * resends the current packet. The two result codes reset the upgrade state and the screen.
     */
    private static final int UPDATA_SUCCEED_MESSAGE = 3;
    private static final int UPDATA_FAILD_MESSAGE = 2;
    private static final int RESEND_MESSAGE = 1;
    private static final int RESEND_MESSAGE_START = 4;

    private M2UpdateProgressView cpv_circle_progress_view;
    private TextView updateprogresstextview;

    private View previewtrackdialogwholeview;//监听整体，用来处理横竖屏

    /**
     * Starts at 1 rather than 0, so updateProgress never divides by zero before getDataQueue
     * records the real count.
     */
    private int packageSize_B = 1;//b主板升级数据总包数
    private FileInputStream fileInputStream_B;//将文件转换为流
    private ArrayList<byte[]> dataQueue_B;//b主板数据包队列
    /**
     * One-based packet number sent to the device. The matching chunk is
     * dataQueue_B.get(currentPackage_B - 1).
     */
    private int currentPackage_B = 1;//当前升级包索引

    private int packageSize_M = 1;//
    private FileInputStream fileInputStream_M;//将文件转换为流
    private ArrayList<byte[]> dataQueue_M;//m电机数据包队列
    private int currentPackage_M = 1;//当前升级包索引

    /**
     * Plain static ints used as constants. UPDATA_B and UPDATA_M are also passed to getDataQueue
     * to choose which package size field it fills.
     */
    private static int UPDATA_M = 1;//电机升级
    private static int UPDATA_B = 0;//主板升级
    private static int UPDATA_BOTH = 2;//两个都需要升级
    private static int UPDATA_NONE = 3;//都不需要升级
    /**
     * Board currently being flashed. When both boards are upgraded it starts as UPDATA_B, and
     * updateEnd switches it to UPDATA_M.
     */
    private int currentUpdata_Pageka = UPDATA_B;//当前升级的板子

    /**
     * Set by onActivityCreated from the version check, and set back to true after a failure. While
     * false, the update button does nothing.
     */
    private boolean isAbleUpdate = true;//是否可以升级
    /**
     * Set to true for the whole session by prepareStartUpdate. Blocks a second click, and
     * sendFirmwareData_B uses it to tell a normal packet reply from a late one.
     */
    private boolean isUpdating = false;//升级中
    private boolean hasUpdatePack;//是否查询到升级包

    /**
     * Written by initWhichUpdata. onClick falls back to UPDATA_BOTH when that check returns false.
     */
    private int UPDATA_WHICH = UPDATA_BOTH;//升级信息

    private TextView activateinfo, activateinfodata;
    private View activateinfoview;

    private CustomPopupWindow customPopupWindow;

    /**
     * Time of the last ACTION_DOWN on the activation view, or of the last popup. The touch
     * listener measures the 5 second hold from here.
     */
    private long downpresstime;

    private View app_push_message;

    /**
     * Each "SendSucceed" flag stores the result of the last write attempt for its matching RxTimer
     * below. The timer's action reads the flag to decide whether to retry, cancel, or give up.
     */
    private boolean requestMainboardVersionSendSucceed;
    private boolean requestMotorVersionSendSucceed;
    private boolean startUpdateSendSucceed;
    private boolean sendDataQueueTimerSendSucceed;
    private boolean sendUpdateEndDataSendSucceed;
    private RxTimer requestMainboardVersionTimer;
    private RxTimer requestMotorVersionTimer;
    private RxTimer sendDataQueueTimer;
    private RxTimer startUpdateTimer;
    private RxTimer sendUpdateEndDataTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout params are not applied from the
        // container.
        View view = inflater.inflate(R.layout.settingsgeneralfragment, null);
        customPopupWindow = new CustomPopupWindow(getActivity());
        update_bt = view.findViewById(R.id.btn_check_or_update);
        cureent_version = view.findViewById(R.id.cureent_version);
        activateinfo = view.findViewById(R.id.activateinfo);
        activateinfodata = view.findViewById(R.id.activateinfodata);
        activateinfoview = view.findViewById(R.id.activateinfoview);

        app_push_message = view.findViewById(R.id.app_push_message);

        // Activation details come from the cached device state in the helper singleton. A null
        // serial number is shown as unknown.
        if (M2YunTaiHelper.getInstance().activateSNInfoString == null) {
            activateinfo.setText("SN:" + getString(R.string.m2_unknow));
        } else {
            activateinfo.setText("SN:" + M2YunTaiHelper.getInstance().activateSNInfoString);
        }
        if (M2YunTaiHelper.getInstance().activateDATAInfoString == null) {
            activateinfodata.setVisibility(View.GONE);
        } else {
            // "0-0-0" is treated as not activated. Any other value is shown after a "20" prefix,
            // so "24-5-1" is displayed as "2024-5-1".
            if ("0-0-0".equals(M2YunTaiHelper.getInstance().activateDATAInfoString)) {
                activateinfodata.setText(R.string.m2_inactivated);
            } else {
                activateinfodata.setText(getString(R.string.m2_date) + "20" + M2YunTaiHelper.getInstance().activateDATAInfoString);
            }
        }
        tv_latest_version = view.findViewById(R.id.tv_latest_version);
        tv_update_date = view.findViewById(R.id.tv_update_date);
        tv_rom_size = view.findViewById(R.id.tv_rom_size);
        tv_update_content = view.findViewById(R.id.tv_update_content);
        exit_app = view.findViewById(R.id.exit_app);
        new_version_view = view.findViewById(R.id.new_version_view);
        open_connect_activity = view.findViewById(R.id.open_connect_activity);
        app_quick_start = view.findViewById(R.id.app_quick_start);

        open_connect_activity.setOnClickListener(this);
        app_quick_start.setOnClickListener(this);

        exit_app.setOnClickListener(this);
        update_bt.setOnClickListener(this);
        app_push_message.setOnClickListener(this);

        activateinfoview.setOnTouchListener(activateinfoTouchListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Compares the device's cached version with the latest known version. The result decides
        // whether the new-version panel is shown and whether the update button works.
        FirmWareVersionInfo firmWareVersionInfo = M2YunTaiHelper.getInstance().yuntaifirmWareVersionInfo;
        FirmWareVersionInfo latestFirmWareVersionInfo = M2YunTaiHelper.getInstance().latestFirmWareVersionInfo;
        if (firmWareVersionInfo != null) {
            String firmwareVersion = firmWareVersionInfo.latestVersion;
            String latestFirmwareVersion = null;

            if (latestFirmWareVersionInfo != null) {
                latestFirmwareVersion = latestFirmWareVersionInfo.latestVersion;
            }

            if (firmwareVersion == null) {
                cureent_version.setText(R.string.m2_unknown_version);
            } else {
                cureent_version.setText(firmwareVersion);
            }

            boolean needUpdate = AppUtils.checkFirmwareUpdate(firmwareVersion, latestFirmwareVersion);

            if (needUpdate) {//需要更新
                // When an update is due, the version of each board is requested up front, ahead of
                // any click on the update button.
                requestMainboardVersion();
                requestMotorVersion();
                isAbleUpdate = true;
                new_version_view.setVisibility(View.VISIBLE);
                tv_latest_version.setText(getString(R.string.m2_latest_version) + "：" + latestFirmWareVersionInfo.latestVersion);
                tv_update_date.setText(getString(R.string.m2_update_data) + "：" + latestFirmWareVersionInfo.releaseDate);
                tv_rom_size.setText(getString(R.string.m2_file_size) + latestFirmWareVersionInfo.romSize + "kb");
                tv_update_content.setText(latestFirmWareVersionInfo.releaseDescription);
            } else {//不用更新
                isAbleUpdate = false;
                new_version_view.setVisibility(View.GONE);
            }
        } else {//firmWareVersionInfo为空。主板硬件异常或者未连接主板
            // With no device version info the panel stays hidden and the update button is
            // disabled.
            isAbleUpdate = false;
            new_version_view.setVisibility(View.GONE);
            cureent_version.setText(getString(R.string.m2_unknown_version));
        }
        // Tells the helper that no upgrade is running when this page opens.
        M2YunTaiHelper.getInstance().sendNotificationBtUpdata(false);
    }

    /**
     * Sends the main board version request once. Only if that write fails does it start a retry
     * interval of 10 timer units. Each tick retries while the tick number is at most 5 and the
     * write still fails. The timer cancels itself on the first success or once the tick number
     * passes 5.
     */
    private void requestMainboardVersion() {
        requestMainboardVersionSendSucceed = M2YunTaiHelper.getInstance().requestYunTaiVersion_B();
        if (!requestMainboardVersionSendSucceed) {
            if (requestMainboardVersionTimer == null) {
                requestMainboardVersionTimer = new RxTimer();
            }
            // Cancelling before interval makes sure a repeat call replaces the earlier schedule
            // instead of adding a second one.
            requestMainboardVersionTimer.cancel();
            requestMainboardVersionTimer.interval(10, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    if (!requestMainboardVersionSendSucceed && number <= 5) {
                        requestMainboardVersionSendSucceed = M2YunTaiHelper.getInstance().requestYunTaiVersion_B();
                        if (!requestMainboardVersionSendSucceed) {
                            return;
                        }
                    }
                    requestMainboardVersionTimer.cancel();
                }
            }, "requestMainboardVersionTimer");
        }
    }

    /**
     * Same retry scheme as requestMainboardVersion, but for the motor board's version request.
     */
    private void requestMotorVersion() {
        requestMotorVersionSendSucceed = M2YunTaiHelper.getInstance().requestYunTaiVersion_M();
        if (!requestMotorVersionSendSucceed) {
            if (requestMotorVersionTimer == null) {
                requestMotorVersionTimer = new RxTimer();
            }
            requestMotorVersionTimer.cancel();
            requestMotorVersionTimer.interval(10, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    if (!requestMotorVersionSendSucceed && number <= 5) {
                        requestMotorVersionSendSucceed = M2YunTaiHelper.getInstance().requestYunTaiVersion_M();
                        if (!requestMotorVersionSendSucceed) {
                            return;
                        }
                    }
                    requestMotorVersionTimer.cancel();
                }
            }, "requestMotorVersionTimer");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so upgrade broadcasts reach this fragment
        // only between those two calls.
        getActivity().registerReceiver(receiver, makeIntentFilter());
    }

    //准备升级包，如果没有则下载
    private void prepareUpdateFile() {
        // Rebuilt each time so the folder path never gains a second "ATOM/" suffix.
        fileAbsolutePath = UrlUtils.ATOM_FILEABSOLUTEPATH+"ATOM/";
        Log.e(TAG, "prepareUpdateFile: ddd ="+ FileUtil.IsFile(fileAbsolutePath));
        if (FileUtil.IsFile(fileAbsolutePath)) {//目录存在
            // Any file whose name contains "AtomD" becomes the motor package, and every other file
            // becomes the main board package. If several files match, the last one in the list
            // wins.
            files = FileUtil.GetM2FileNames(fileAbsolutePath);
            if (files == null) {//文件夹存在但未有升级包
                String url = M2YunTaiHelper.getInstance().latestFirmWareVersionInfo.romUrl;
                // Resets the helper's download counter before each new download.
                NetworkUtil.downLoadM2Num = 0;
                if (url != null) {
                    NetworkUtil.downLoadM2Firmware(url, getActivity(), false);
                }
            } else {
                for (int i = 0; i < files.size(); i++) {
                    String filename = files.get(i);
                    if (filename.contains("AtomD")) {
                        filePath_m = fileAbsolutePath + filename;
                    } else {
                        filePath_b = fileAbsolutePath + filename;
                    }
                }
            }
        } else {//目录不存在,下载升级包
            // The download runs in the background and this click does not wait for it. The popup
            // tells the user no package is available yet, and the update proceeds only on a later
            // click.
            String url = M2YunTaiHelper.getInstance().latestFirmWareVersionInfo.romUrl;
            NetworkUtil.downLoadM2Num = 0;
            if (url != null) {
                NetworkUtil.downLoadM2Firmware(url, getActivity(), false);
            }
            customPopupWindow.showPopupWindow(getString(R.string.m2_not_find_update_pakage_new), degress);
        }
    }

    /**
     * Returns false, leaving UPDATA_WHICH unchanged, when either package path or either board
     * version is missing. Otherwise it sets UPDATA_WHICH from the two comparisons and returns
     * true.
     */
    private boolean initWhichUpdata() {
        if (filePath_m == null) {
            customPopupWindow.showPopupWindow(getString(R.string.m2_not_find_update_pakage_new), degress);
            return false;
        }
        if (filePath_b == null) {
            customPopupWindow.showPopupWindow(getString(R.string.m2_not_find_update_pakage_new), degress);
            return false;
        }

        // Creates an empty info object so the field reads below cannot hit null. Its board
        // versions are then null, so the method returns false.
        if (M2YunTaiHelper.getInstance().yuntaifirmWareVersionInfo == null) {
            M2YunTaiHelper.getInstance().yuntaifirmWareVersionInfo = new FirmWareVersionInfo();
        }
        String firmwareVersion_b = M2YunTaiHelper.getInstance().yuntaifirmWareVersionInfo.B_latestVersion;
        String firmwareVersion_m = M2YunTaiHelper.getInstance().yuntaifirmWareVersionInfo.M_latestVersion;
        if (firmwareVersion_m == null) {
            return false;
        }
        if (firmwareVersion_b == null) {
            return false;
        }
        //从filePath_b获取版本号
        String latestFirmwareVersion_b = filePath_b.substring(filePath_b.lastIndexOf("AtomC_") + 6, filePath_b.lastIndexOf(".bin"));
        //从filePath_m获取版本号
        String latestFirmwareVersion_m = filePath_m.substring(filePath_m.lastIndexOf("AtomD_") + 6, filePath_m.lastIndexOf(".bin"));
        //检测主板是否升级，版本号高于现在的版本则升级
        boolean b_needUpdate = AppUtils.checkFirmwareUpdate(firmwareVersion_b, latestFirmwareVersion_b.replace("_", ".").toLowerCase());
        //检测电机是否升级，版本号高于现在的版本则升级
        boolean m_needUpdate = AppUtils.checkFirmwareUpdate(firmwareVersion_m, latestFirmwareVersion_m.replace("_", ".").toLowerCase());
        if (b_needUpdate && m_needUpdate) {
            UPDATA_WHICH = UPDATA_BOTH;
        } else if (b_needUpdate) {
            UPDATA_WHICH = UPDATA_B;
        } else if (m_needUpdate) {
            UPDATA_WHICH = UPDATA_M;
        } else {
            UPDATA_WHICH = UPDATA_NONE;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_check_or_update:
                if (!isAbleUpdate) {
                    return;
                }
                if (isUpdating) {
                    return;
                }
                // The package paths must be resolved before initWhichUpdata reads them.
                // hasUpdatePack is cleared on every click so a result from an earlier click cannot
                // start a new upgrade.
                prepareUpdateFile();
                hasUpdatePack = false;
                // With the fallback to UPDATA_BOTH, the upgrade needs both paths to be set and
                // both files to exist.
                if (initWhichUpdata() == false) {//没有检测到升级包
                    UPDATA_WHICH = UPDATA_BOTH;
                }
                // When UPDATA_WHICH is UPDATA_NONE, none of these branches match, hasUpdatePack
                // stays false and nothing starts.
                if (UPDATA_WHICH == UPDATA_BOTH) {//需要同时升级
                    if (filePath_b == null || filePath_m == null) {
                        return;
                    }
                    File file_b = new File(filePath_b);
                    File file_m = new File(filePath_m);
                    if (file_b.exists() && file_m.exists()) {
                        hasUpdatePack = true;
                    } else {
                        customPopupWindow.showPopupWindow(getString(R.string.m2_not_find_update_pakage_new), degress);
                    }
                } else if (UPDATA_WHICH == UPDATA_B) {//需要升级主板
                    if (filePath_b == null) {
                        return;
                    }
                    File file_b = new File(filePath_b);
                    if (!file_b.exists()) {
                        customPopupWindow.showPopupWindow(getString(R.string.m2_not_find_update_pakage_new), degress);
                    } else {
                        hasUpdatePack = true;
                    }
                } else if (UPDATA_WHICH == UPDATA_M) {//需要升级电机
                    if (filePath_m == null) {
                        return;
                    }
                    File file_m = new File(filePath_m);
                    if (!file_m.exists()) {
                        customPopupWindow.showPopupWindow(getString(R.string.m2_not_find_update_pakage_new), degress);
                    } else {
                        hasUpdatePack = true;
                    }
                }
                if (hasUpdatePack) {
                    // The screen is kept on for the whole upgrade. Both the failure and the
                    // success handler clear this flag.
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    showUpdatingDialog();
                    // The helper's battery query is paused here, and both result handlers in
                    // mHandler start it again.
                    M2YunTaiHelper.getInstance().stopElectricQuery();
                    M2YunTaiHelper.getInstance().sendNotificationBtUpdata(true);
                    prepareStartUpdate();
                }
                break;
            case R.id.exit_app:
                //退出程序
                getActivity().sendBroadcast(new Intent("exit_app"));
                getActivity().finish();
                break;
            case R.id.open_connect_activity:
                startActivity(new Intent(getActivity(), M2bluetoothConnectDialogActivity.class));
                getActivity().sendBroadcast(new Intent("settingsactivity_finish"));
                break;
            case R.id.app_quick_start:
                Intent intent = new Intent(getActivity(), WebViewAcitivity.class);
                intent.putExtra("weburl", "https://service.gimbal-vendor.example/static/atomguide.html");
                startActivity(intent);
                break;
            case R.id.app_push_message:
                // The message query runs only when the network is connected. Otherwise the click
                // does nothing.
                if (utilstool.isNetworkConnected(getActivity())) {
                    utilstool.querymessage(getActivity(), M2YunTaiHelper.getInstance().customer_code, false);
                }
                break;
        }
    }

    /**
     * Returns null when the file is missing or cannot be opened. getDataQueue turns a null stream
     * into a null queue, and prepareStartUpdate then reports failure.
     */
    private FileInputStream getInputStream(File file) {
        FileInputStream fis = null;
        try {
            if (!file.exists()) return null;
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fis;
    }

    /**
     * Shown only once, even if called again while already visible. The dialog cannot be cancelled,
     * so it is closed only by the failure or success handler.
     */
    private void showUpdatingDialog() {
        if (updatingDialog != null && updatingDialog.isShowing()) {
            return;
        }
        updatingDialog = new Dialog(getActivity(), R.style.NoDialogTitle);
        updatingDialog.setCancelable(false);
        updatingDialog.setCanceledOnTouchOutside(false);
        updatingDialog.setContentView(R.layout.m2updatingdialog);
        cpv_circle_progress_view = updatingDialog.findViewById(R.id.m2_cpv_circle_progress_view);
        updateprogresstextview = updatingDialog.findViewById(R.id.updateprogresstextview);
        previewtrackdialogwholeview = updatingDialog.findViewById(R.id.previewtrackdialogwholeview);
        // Shown and dismissed in a pair: show broadcasts "settingsactivity_invisible" and dismiss
        // broadcasts "settingsactivity_visible".
        updatingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                //通知设置页面可见
                getActivity().sendBroadcast(new Intent("settingsactivity_visible"));
            }
        });
        // Rotates the dialog content to the current degress value before showing it.
        // changOrientation does the same on later orientation changes.
        PhoneOrientationChangeUtils.normalChangeView(degress, previewtrackdialogwholeview);
        utilstool.dialogSetHideBottomUIMenu(updatingDialog);
        updatingDialog.show();
        //通知设置页面不可见
        getActivity().sendBroadcast(new Intent("settingsactivity_invisible"));
    }

    @Override
    public void changOrientation(int degress) {
        PhoneOrientationChangeUtils.normalChangeView(degress, previewtrackdialogwholeview);
    }

    //准备升级数据，并发送开始升级指令
    private synchronized void prepareStartUpdate() {
        isUpdating = true;
        sendStartCount = 0;
        if (UPDATA_WHICH == UPDATA_BOTH) {
            //分别创建获取升级b,m的输入流
            fileInputStream_B = getInputStream(new File(filePath_b));
            fileInputStream_M = getInputStream(new File(filePath_m));
            //分别给B,M发送升级数据准备
            dataQueue_B = getDataQueue(filePath_b, fileInputStream_B, UPDATA_B);
            dataQueue_M = getDataQueue(filePath_m, fileInputStream_M, UPDATA_M);
            //首先升级B，决定升级到m
            currentUpdata_Pageka = UPDATA_B;
            if (dataQueue_B != null && dataQueue_M != null) {
                //开始升级b,m的数据,先直接升级B进行升级
                startUpdate(true);
            } else {
                mHandler.sendEmptyMessage(UPDATA_FAILD_MESSAGE);
            }
            try {
                fileInputStream_B.close();
                fileInputStream_M.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (UPDATA_WHICH == UPDATA_B) {
            //分别创建获取升级b的输入流
            fileInputStream_B = getInputStream(new File(filePath_b));
            //给B发送升级数据准备
            dataQueue_B = getDataQueue(filePath_b, fileInputStream_B, UPDATA_B);
            //首先升级B
            currentUpdata_Pageka = UPDATA_B;
            if (dataQueue_B != null) {
                //开始升级b的数据,先直接升级B进行升级
                startUpdate(true);
            } else {
                mHandler.sendEmptyMessage(UPDATA_FAILD_MESSAGE);
            }
            try {
                fileInputStream_B.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (UPDATA_WHICH == UPDATA_M) {
            //分别创建获取升级m的输入流
            fileInputStream_M = getInputStream(new File(filePath_m));
            //给M发送升级数据准备
            dataQueue_M = getDataQueue(filePath_m, fileInputStream_M, UPDATA_M);
            //首先升级M
            currentUpdata_Pageka = UPDATA_M;
            if (dataQueue_M != null) {
                //开始升级m的数据,先直接升级M进行升级
                startUpdate(false);
            } else {
                mHandler.sendEmptyMessage(UPDATA_FAILD_MESSAGE);
            }
            try {
                fileInputStream_M.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both counters are checked with "> MaxReSendTime" before they are incremented, so the handler
     * allows six resends before giving up. sendPakegeCount returns to 0 whenever a packet reply
     * arrives.
     */
    int sendPakegeCount = 0;//b,m总共最多发5次
    int sendStartCount = 0;//b,m总共最多发5次
    private final int MaxReSendTime = 5;//总共最多5次


    /**
     * Sends the start command for the main board (ismain true) or the motor. If the write fails,
     * it retries every 500 timer units and reports failure once the tick number passes 5. In every
     * case it arms RESEND_MESSAGE_START for 3000 ms. If "firmware_upgrade_start" does not arrive
     * by then, the handler calls this method again.
     */
    private synchronized void startUpdate(boolean ismain) {
        //升级开始
        startUpdateSendSucceed = M2YunTaiHelper.getInstance().startFirmware_Upgrade(ismain);
        if (!startUpdateSendSucceed) {
            if (startUpdateTimer == null) {
                startUpdateTimer = new RxTimer();
            }
            startUpdateTimer.cancel();
            startUpdateTimer.interval(500, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    if (number > 5 && !startUpdateSendSucceed) {
                        startUpdateTimer.cancel();
                        //发送广播升级失败
                        mHandler.sendEmptyMessage(UPDATA_FAILD_MESSAGE);
                        return;
                    }
                    if (startUpdateSendSucceed) {
                        startUpdateTimer.cancel();
                        return;
                    }
                    startUpdateSendSucceed = M2YunTaiHelper.getInstance().startFirmware_Upgrade(ismain);
                    return;
                }
            }, "startUpdateTimer");
        }
        // Removed by updateStartSendFirst when the device confirms the start, and by
        // sendUpdateEndData and updateEnd.
        mHandler.sendEmptyMessageDelayed(RESEND_MESSAGE_START, 3000);
    }

    /**
     * Runs when the device broadcasts "firmware_upgrade_start". It cancels the pending start
     * resend and packet resend, resets the active board to packet 1, and after 2000 ms sends
     * packet 1 through the resend path, which sends exactly the index it is given.
     */
    private synchronized void updateStartSendFirst() {
        mHandler.removeMessages(RESEND_MESSAGE_START);
        mHandler.removeMessages(RESEND_MESSAGE);
        //开始发送升级数据
        if (currentUpdata_Pageka == UPDATA_B) {
            currentPackage_B = 1;
        } else {
            currentPackage_M = 1;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentUpdata_Pageka == UPDATA_B) {
                    sendFirmwareData_B(1, false);
                } else {
                    sendFirmwareData_M(1, false);
                }
            }
        }, 2000);
    }

    /**
     * Handles a motor packet reply. Unless this is the reply to the last packet, the target index
     * must be within 1..size: returnIndex + 1 after a success, or returnIndex for a resend.
     * Out-of-range replies are ignored. For example, with 10 packets a success for 3 sends packet
     * 4, and a success while currentPackage_M is 10 sends the end command.
     */
    private synchronized void sendFirmwareData_M(int returnIndex, boolean nextPakega) {
        Log.e(TAG, "sendFirmwareData_M: returnIndex =" + returnIndex);
        if (!(nextPakega && currentPackage_M == packageSize_M)
                && !isValidPackageIndex(nextPakega ? returnIndex + 1 : returnIndex, dataQueue_M)) {
            return;
        }
        //移出之前的定时任务
        mHandler.removeMessages(RESEND_MESSAGE);
        if (nextPakega) {
            if (currentPackage_M == packageSize_M) {
                //m更新完成，发送结束数据
                sendUpdateEndData(false);
            } else {
                //m更新未完成，继续发送下一条
                currentPackage_M = returnIndex + 1;
                sendDataQueue(currentPackage_M, false, dataQueue_M);
            }
        } else {//重发数据，继续发m的当前包
            currentPackage_M = returnIndex;
            sendDataQueue(currentPackage_M, false, dataQueue_M);
        }
        updateProgress();
    }

    /**
     * Same flow as sendFirmwareData_M, plus an isUpdating check. While updating, the reply moves
     * on to the next packet, resends, or ends. When not updating, every call sends the main board
     * end command, whatever packet it has reached.
     */
    private synchronized void sendFirmwareData_B(int returnIndex, boolean nextPakega) {
        Log.e(TAG, "sendFirmwareData_B: returnIndex =" + returnIndex + ",currentPackage_B =" + currentPackage_B + ",nextPakega =" + nextPakega);
        if (isUpdating && !(nextPakega && currentPackage_B == packageSize_B)
                && !isValidPackageIndex(nextPakega ? returnIndex + 1 : returnIndex, dataQueue_B)) {
            return;
        }
        mHandler.removeMessages(RESEND_MESSAGE);
        if (isUpdating) {
            if (nextPakega) {
                if (currentPackage_B == packageSize_B) {
                    //b更新完成
                    sendUpdateEndData(true);
                } else {
                    //告诉发送数据间隔完成，继续发送下一条数据
                    currentPackage_B = returnIndex + 1;
                    sendDataQueue(currentPackage_B, true, dataQueue_B);
                }
            } else {//重发数据，继续发B的当前包
                currentPackage_B = returnIndex;
                sendDataQueue(currentPackage_B, true, dataQueue_B);
            }
            updateProgress();
        } else {
            if (currentPackage_B == packageSize_B) {
                //b更新完成，发送结束数据
                sendUpdateEndData(true);
            } else {
                //b更新未完成，取消更新
                sendUpdateEndData(true);
            }
        }
    }

    /**
     * Packet numbers are one-based, so valid values run from 1 to the queue size. A null queue is
     * never valid.
     */
    private boolean isValidPackageIndex(int index, ArrayList<byte[]> dataQueue) {
        return dataQueue != null && index >= 1 && index <= dataQueue.size();
    }

    /**
     * Writes one chunk. If the write fails, it retries every 100 timer units. Once the tick number
     * passes 30 without success, it sends the end command, clears isUpdating and reports failure.
     * It then arms a single RESEND_MESSAGE for 5000 ms, which resends this packet if no reply
     * arrives.
     */
    private synchronized void sendDataQueue(int index, boolean ismain, ArrayList<byte[]> dataQueue) {
        if (!isValidPackageIndex(index, dataQueue)) {
            return;
        }
        sendDataQueueTimerSendSucceed = M2BluetoothLeHelper.getInstance().sendFirmwareUpdateData(index, dataQueue.get(index - 1), ismain);
        if (!sendDataQueueTimerSendSucceed) {
            if (sendDataQueueTimer == null) {
                sendDataQueueTimer = new RxTimer();
            }
            sendDataQueueTimer.cancel();
            sendDataQueueTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    Log.e(TAG, "run: reSendTime =" + number);
                    if (number > 30 && !sendDataQueueTimerSendSucceed) {
                        sendDataQueueTimer.cancel();
                        sendUpdateEndData(ismain);
                        isUpdating = false;
                        //发送广播升级失败
                        mHandler.sendEmptyMessage(UPDATA_FAILD_MESSAGE);
                        return;
                    }
                    if (sendDataQueueTimerSendSucceed) {
                        sendDataQueueTimer.cancel();
                        return;
                    }
                    sendDataQueueTimerSendSucceed = M2BluetoothLeHelper.getInstance().sendFirmwareUpdateData(index, dataQueue.get(index - 1), ismain);
                    return;
                }
            }, "sendDataQueueTimer");
        }
        // Removed before being posted, so at most one packet resend is ever pending.
        mHandler.removeMessages(RESEND_MESSAGE);
        mHandler.sendEmptyMessageDelayed(RESEND_MESSAGE, 5000);
    }

    /**
     * Computes integer percentages over packets sent. In both mode the motor's count is offset by
     * the main board's total. For example, with 40 B packets and 60 M packets, B packet 20 gives
     * 20*100/100 = 20, and M packet 30 gives (30+40)*100/100 = 70. Nothing is drawn until the
     * dialog views exist.
     */
    private void updateProgress() {
        int progress = 0;
        if (cpv_circle_progress_view != null && updateprogresstextview != null) {
            if (UPDATA_WHICH == UPDATA_BOTH) {
                if (currentUpdata_Pageka == UPDATA_B) {
                    progress = currentPackage_B * 100 / (packageSize_B + packageSize_M);
                } else {
                    progress = (currentPackage_M + packageSize_B) * 100 / (packageSize_B + packageSize_M);
                }
            } else if (UPDATA_WHICH == UPDATA_B) {
                progress = currentPackage_B * 100 / packageSize_B;
            } else if (UPDATA_WHICH == UPDATA_M) {
                progress = currentPackage_M * 100 / packageSize_M;
            }
            cpv_circle_progress_view.setProgress(progress);
            updateprogresstextview.setText(progress + "%");
        }
    }

    /**
     * Stops any pending packet retry first, so no data is written after the end command. The end
     * command is retried every 500 timer units, and failure is reported once the tick number
     * passes 5. The device's "firmware_upgrade_end" reply then reaches updateEnd.
     */
    private synchronized void sendUpdateEndData(boolean ismain) {
        if (sendDataQueueTimer != null) {
            sendDataQueueTimer.cancel();
            sendDataQueueTimer = null;
        }
        sendUpdateEndDataSendSucceed = M2YunTaiHelper.getInstance().EndFirmware_Upgrade(ismain);
        if (!sendUpdateEndDataSendSucceed) {
            if (sendUpdateEndDataTimer == null) {
                sendUpdateEndDataTimer = new RxTimer();
            }
            sendUpdateEndDataTimer.cancel();
            sendUpdateEndDataTimer.interval(500, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    if (number > 5 && !sendUpdateEndDataSendSucceed) {
                        sendUpdateEndDataTimer.cancel();
                        isUpdating = false;
                        //发送广播升级失败
                        mHandler.sendEmptyMessage(UPDATA_FAILD_MESSAGE);
                        return;
                    }
                    if (sendUpdateEndDataSendSucceed) {
                        sendUpdateEndDataTimer.cancel();
                        return;
                    }
                    sendUpdateEndDataSendSucceed = M2YunTaiHelper.getInstance().EndFirmware_Upgrade(ismain);
                    return;
                }
            }, "sendUpdateEndDataTimer");
        }
        mHandler.removeMessages(RESEND_MESSAGE);
        mHandler.removeMessages(RESEND_MESSAGE_START);
    }

    /**
     * Called with the "upgrade" extra of "firmware_upgrade_end". Zero is treated as failure.
     * Otherwise, in both mode a finished B moves on to M, and M or a single board finishes with
     * success. sendStartCount is reset so the motor's start command gets its own six retries.
     */
    private synchronized void updateEnd(int upgrade) {
        mHandler.removeMessages(RESEND_MESSAGE);
        mHandler.removeMessages(RESEND_MESSAGE_START);
        sendStartCount = 0;
        if (upgrade == 0) {
            //取消升级
            isUpdating = false;
            mHandler.sendEmptyMessage(UPDATA_FAILD_MESSAGE);//发送广播升级失败
        } else {
            if (UPDATA_WHICH == UPDATA_BOTH) {
                if (currentUpdata_Pageka == UPDATA_B) {
                    // The board must be switched before startUpdate, because the start resend
                    // handler and the later packet replies read currentUpdata_Pageka.
                    currentUpdata_Pageka = UPDATA_M;
                    //开始升级M进行升级
                    startUpdate(false);
                    isUpdating = true;
                } else {
                    customPopupWindow.showPopupWindow(getString(R.string.m2_update_complete), degress);
                    isUpdating = false;
                    mHandler.sendEmptyMessage(UPDATA_SUCCEED_MESSAGE);//发送广播升级完成
                }
            } else {
                customPopupWindow.showPopupWindow(getString(R.string.m2_update_complete), degress);
                isUpdating = false;
                mHandler.sendEmptyMessage(UPDATA_SUCCEED_MESSAGE);//发送广播升级完成
            }
        }
    }

    //创建一个数据队列，将文件数据按每一MaxByte截取，
    //方便在设备通知发送数据的时候让数据队列中的数据获取发送
    private synchronized ArrayList<byte[]> getDataQueue(String filepath, FileInputStream inputStream, int updatecode) {
        ArrayList<byte[]> listDatas = new ArrayList<byte[]>();
        try {
            if (inputStream == null) {
                customPopupWindow.showPopupWindow("fileInputStream_B=null", degress);
                return null;
            }
            // An empty file yields a null queue, so prepareStartUpdate reports failure instead of
            // starting an upgrade with no packets.
            if (inputStream.available() < 1) {
                return null;
            }

            int otherPackage = 0;//非Max倍多余的字节
            int fullPackage = inputStream.available() / M2BluetoothLeHelper.getInstance().MaxByte;
            int remainderBytes = inputStream.available() % M2BluetoothLeHelper.getInstance().MaxByte;

            if (remainderBytes != 0) {//文件的大小不是Max的整倍，则最后一份包不足Max个字节
                otherPackage = 1;
            }
            int packageSize = fullPackage + otherPackage;

            for (int i = 0; i < packageSize; i++) {
                byte[] byteArray = new byte[M2BluetoothLeHelper.getInstance().MaxByte];//定义包大小为Max的字节数组
                try {
                    int length = inputStream.read(byteArray, 0, byteArray.length);
                    if (length == -1) {
                        break;
                    } else if (length != byteArray.length) {//没有读满就跳出 说明到达最后数据
                        inputStream.close();
                        //重新打开文件输入流
                        inputStream = null;
                        try {
                            inputStream = new FileInputStream(filepath);
                        } catch (IOException e) {
                            e.printStackTrace();
                            continue;
                        }
                        //文件的输入流跳过前面byte长度的数据
                        inputStream.skip(M2BluetoothLeHelper.getInstance().MaxByte * i);
                        byteArray = new byte[length];
                        length = inputStream.read(byteArray, 0, byteArray.length);
                        inputStream.close();
                        if (length == -1) {
                            break;
                        }
                    }
                    listDatas.add(byteArray);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The computed packet count is stored per board. The last-packet check in
            // sendFirmwareData_B/M and the progress math use these fields.
            if (updatecode == UPDATA_B) {
                packageSize_B = packageSize;
            } else {
                packageSize_M = packageSize;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return listDatas;
    }

    /**
     * Turns device broadcasts into the next step of the upgrade. Each action listed in
     * makeIntentFilter has one case here.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {//接收固件升级相关广播
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "receiver sgfaction=" + action);
            if (action == null)
                return;
            switch (action) {
                case "firmware_upgrade_start":
                    updateStartSendFirst();
                    break;
                case "firmware_upgrade_end":
                    // A missing "upgrade" extra defaults to 0, which updateEnd treats as failure.
                    int upgrade = intent.getIntExtra("upgrade", 0);
                    updateEnd(upgrade);
                    break;
                case "firmware_upgrade_failed":
                    mHandler.removeMessages(RESEND_MESSAGE);
                    mHandler.sendEmptyMessage(UPDATA_FAILD_MESSAGE);//发送广播升级失败
                    break;
                case "firmware_upgrade_packet_transmission":
                    // Any packet reply resets the resend counter, so the six-resend limit counts
                    // only consecutive silences.
                    sendPakegeCount = 0;
                    int nextPakega;
                    // A status of 1 moves on to the next packet, and any other status resends
                    // returnIndex. The reply is routed to whichever board is currently being
                    // flashed.
                    int returnIndex = intent.getIntExtra("index", 1);//返回需要升级的包索引
                    int status = intent.getIntExtra("upgrade", 0);//返回数据滞位状态,成功是1
                    if (status == 1) {//升级包发送成功,继续发送下一条
                        nextPakega = 1;
                    } else {//升级包未成功,重发当前包
                        nextPakega = 0;
                    }
                    if (currentUpdata_Pageka == UPDATA_B) {
                        sendFirmwareData_B(returnIndex, nextPakega == 1 ? true : false);
                    } else {
                        sendFirmwareData_M(returnIndex, nextPakega == 1 ? true : false);
                    }
                    break;
                // Ignored unless an upgrade is running. During an upgrade, it sends the end
                // command for the active board and then reports failure.
                case "com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS":
                    if (!isUpdating) {
                        return;
                    }
                    //结束升级
                    if (currentUpdata_Pageka == UPDATA_B) {//升级B
                        sendUpdateEndData(true);
                    } else {//升级M
                        sendUpdateEndData(false);
                    }
                    //取消升级
                    mHandler.sendEmptyMessage(UPDATA_FAILD_MESSAGE);
                    break;
            }
        }
    };

    /**
     * Must stay in step with the cases in receiver. An action added there but not here is never
     * delivered.
     */
    private IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("firmware_upgrade_start");
        intentFilter.addAction("firmware_upgrade_end");
        intentFilter.addAction("firmware_upgrade_failed");
        intentFilter.addAction("firmware_upgrade_packet_transmission");
        intentFilter.addAction("com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS");
        return intentFilter;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Clearing every handler message and cancelling
        // every timer stops delayed resends and retries from running against a destroyed fragment.
        getActivity().unregisterReceiver(receiver);
        mHandler.removeCallbacksAndMessages(null);
        if (requestMainboardVersionTimer != null) {
            requestMainboardVersionTimer.cancel();
        }
        requestMainboardVersionTimer = null;
        if (requestMotorVersionTimer != null) {
            requestMotorVersionTimer.cancel();
        }
        requestMotorVersionTimer = null;
        if (startUpdateTimer != null) {
            startUpdateTimer.cancel();
        }
        startUpdateTimer = null;
        if (sendDataQueueTimer != null) {
            sendDataQueueTimer.cancel();
        }
        sendDataQueueTimer = null;
        if (sendUpdateEndDataTimer != null) {
            sendUpdateEndDataTimer.cancel();
        }
        sendUpdateEndDataTimer = null;
    }

    /**
     * The no-argument constructor binds the handler to the Looper of the thread that constructs
     * the fragment. The delayed resend messages and the result handling all run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RESEND_MESSAGE_START:
                    // The count is checked before it is incremented, so the start command is
                    // re-sent six times before failure is reported.
                    if (sendStartCount > MaxReSendTime) {
                        mHandler.sendEmptyMessage(UPDATA_FAILD_MESSAGE);
                        return;
                    }
                    sendStartCount++;
                    // Cleared before startUpdate, which posts a new RESEND_MESSAGE_START, so only
                    // one stays pending.
                    mHandler.removeMessages(RESEND_MESSAGE_START);
                    if (currentUpdata_Pageka == UPDATA_B) {
                        startUpdate(true);
                    } else {
                        startUpdate(false);
                    }
                    Log.e(TAG, "handleMessagecount" + "RESEND_MESSAGE_START: sendStartCount =" + sendStartCount);
                    break;
                case RESEND_MESSAGE:
                    //重复发送最后一包数据
                    if (currentUpdata_Pageka == UPDATA_B) {
                        if (sendPakegeCount > MaxReSendTime) {
                            sendUpdateEndData(true);
                            mHandler.sendEmptyMessage(UPDATA_FAILD_MESSAGE);
                            return;
                        }
                        // Resends the current packet through the resend path. Because the target
                        // index equals currentPackage_B, the range check passes whenever the queue
                        // holds it.
                        sendFirmwareData_B(currentPackage_B, false);
                    } else {
                        if (sendPakegeCount > MaxReSendTime) {
                            sendUpdateEndData(false);
                            mHandler.sendEmptyMessage(UPDATA_FAILD_MESSAGE);
                            return;
                        }
                        sendFirmwareData_M(currentPackage_M, false);
                    }
                    sendPakegeCount++;
                    Log.e(TAG, "handleMessagecount " + "RESEND_MESSAGE: sendPakegeCount =" + sendPakegeCount + "currentUpdata_Pageka =" + currentUpdata_Pageka);
                    break;
                // Resets the session so the update button works again, closes the dialog, and
                // restores the screen flag and the helper's battery query changed in onClick.
                case UPDATA_FAILD_MESSAGE://升级失败
                    mHandler.removeMessages(RESEND_MESSAGE_START);
                    mHandler.removeMessages(RESEND_MESSAGE);
                    if(updatingDialog!=null){
                        updatingDialog.dismiss();
                    }
                    isAbleUpdate = true;
                    isUpdating = false;
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    M2YunTaiHelper.getInstance().sendNotificationBtUpdata(false);
                    M2YunTaiHelper.getInstance().startElectricQuery();
                    break;
                // Shows the latest version as current and copies it into the cached device info,
                // so the version check sees this board as up to date.
                case UPDATA_SUCCEED_MESSAGE://升级成功
                    isUpdating = false;
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if(updatingDialog!=null){
                        updatingDialog.dismiss();
                    }
                    new_version_view.setVisibility(View.GONE);
                    cureent_version.setText(M2YunTaiHelper.getInstance().latestFirmWareVersionInfo.latestVersion);
                    M2YunTaiHelper.getInstance().yuntaifirmWareVersionInfo.latestVersion = M2YunTaiHelper.getInstance().latestFirmWareVersionInfo.latestVersion;
                    M2YunTaiHelper.getInstance().sendNotificationBtUpdata(false);
                    M2YunTaiHelper.getInstance().startElectricQuery();
                    break;
            }
        }
    };

    /**
     * Holding a finger on the activation view and moving it for more than 5 seconds shows the
     * customer code. The timer then restarts, so the popup can appear again every 5 seconds while
     * the hold continues. Returning true consumes every touch event on the view.
     */
    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener activateinfoTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downpresstime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (System.currentTimeMillis() - downpresstime > 5 * 1000) {
                        customPopupWindow.showPopupWindow(M2YunTaiHelper.getInstance().customer_code, degress);
                        downpresstime = System.currentTimeMillis();
                    }
                    break;
            }
            return true;
        }
    };
}
