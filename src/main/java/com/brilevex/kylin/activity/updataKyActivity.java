/*
 * Shows firmware versions for a main board and two boards labelled A and B. It works out which
 * downloaded firmware files are newer than what each board reports, and streams those files to the
 * device over Bluetooth through YunTaiHelper. On creation it fills the views, registers a
 * broadcast receiver and starts a chain of per-file version queries whose replies arrive as
 * broadcasts. Pressing the update button builds the file list and sends a start command; each
 * acknowledgement broadcast then triggers the next 200-byte packet. A main-thread Handler supplies
 * timeouts, resends and progress updates, sharing the activity's counters and file stream with the
 * receiver.
 */
package com.brilevex.kylin.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brilevex.common.KylinBluetooth.YunTaiHelper;
import com.brilevex.common.model.ky.FirmWareKyVersionInfo;
import com.brilevex.common.utils.AppUtils;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.common.utils.Logger;
import com.brilevex.common.utils.NetworkUtil;
import com.brilevex.common.utils.ToastUtils;
import com.brilevex.common.utils.UrlUtils;
import com.brilevex.kylin.R;
import com.brilevex.kylin.utils.KylinUtils;
import com.brilevex.kylin.view.UpdateProgressView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Acts as its own click listener for the back and check/update buttons; the receiver and handler
 * fields below drive the actual transfer.
 */
public class updataKyActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView btnBack;
    private Button mCheckOrUpdateBt;
    private TextView mCurrentVersionTv;
    private TextView mLatestVersionTv;
    private TextView mUpdateDateTv;
    private TextView mRomSizeTv;
    private TextView mUpdateContentTv;
    private View ll_update_info_container;
    private TextView mTvCurrentVersion_A;
    private TextView mTvLatestVersion_A;
    private TextView mTvUpdateDate_A;
    private TextView mTvRomSize_A;
    private TextView mTvUpdateContent_A;
    private View ll_update_info_container_a;
    private TextView mTvCurrentVersion_B;
    private TextView mTvLatestVersion_B;
    private TextView mTvUpdateDate_B;
    private TextView mTvRomSize_B;
    private TextView mTvUpdateContent_B;
    private View ll_update_info_container_b;

    /**
     * Set true only when queryLittleVersion has walked past the last file in the firmware folder;
     * while it is false the update button refuses to start and restarts the scan instead.
     */
    private boolean initDataComplete;

    /**
     * Index into allfiles of the next file whose board should be asked for its version; the
     * no-response timeout steps it back by one so the same file is asked again.
     */
    private int hasChekCount;
    private final String TAG = "updataDebug";

    private Dialog updatingDialog;
    /**
     * Set when the reply for the current packet arrives; the 2 s wait-respond check resends only
     * while it is false, and sendDataPackage clears it before every send.
     */
    private boolean sendFirmwareUpdateReturn = false;

    private UpdateProgressView cpv_circle_progress_view;
    private TextView updateprogresstextview;

    private boolean isAbleUpdate = false;//现在是否可以升级固件
    /**
     * Same flag for board A and board B, decided in initDataToView; when all three are false the
     * update button simply closes the screen.
     */
    private boolean isAbleUpdate_A = false;
    private boolean isAbleUpdate_B = false;

    /**
     * Full path of the file being sent now; null after initUpdateData means nothing could be
     * totalled, which onClick reports as a missing package.
     */
    private String filePath = null;
    private FileInputStream fileInputStream;
    /**
     * Stream kept open across the packets of the current file by readInputStream;
     * closeUpdateInputStream closes and nulls it before each new file.
     */
    private FileInputStream updateFileInputStream;
    private String fileAbsolutePath = UrlUtils.KY_FILEABSOLUTEPATH;//文件所在目录的绝对路径
    /**
     * Packet count of the current file, ceil(bytes / 192); a start reply equal to it marks the
     * last packet.
     */
    private int packageSize = 0;
    /**
     * Last acknowledged packet number; -1 until the start reply moves it to 0, and each later
     * reply adds one so it can be matched against the number the board sends back.
     */
    private int sendData = -1;
    /**
     * Total packets across all files plus 1, filled by getAllPackageSize; starting at 1 keeps the
     * progress divisor nonzero, and the final-file check compares updatePackgesize + 1 against it.
     */
    private int allPackgesize = 1;
    /**
     * Packets counted so far; progress is updatePackgesize * 100 / allPackgesize.
     */
    private int updatePackgesize = 0;
    private String fileName = null;
    /**
     * Name containing KY04, which initUpdateData sends before every other file.
     */
    private String ky04UpdateFileName = null;
    /**
     * Names chosen for sending, filled by oneByoneCheck and initUpdateData without duplicates;
     * each is joined to fileAbsolutePath when opened.
     */
    Vector<String> updateFileList = new Vector<String>();
    Vector<String> allfiles = null;
    /**
     * filesize is the list length after the KY04 entry is taken out; curSize indexes the next
     * non-KY04 file to send.
     */
    private int filesize = 0, curSize = 0;
    /**
     * Board command derived from the current file name by KylinUtils.getCmdFromName and passed to
     * the start and end commands.
     */
    private byte cmd = 0;
    /**
     * Static queue of 20-byte frames for one packet; readInputStream appends ten and
     * sendMessageQueue drains them in order.
     */
    public static ArrayList<byte[]> dataQueue;

    private static final int msg_update_progress = 1, msg_send_wait_respond_time = 2, msg_wait_updata_prepare_time = 3, msg_query_little_version_no_respon = 4, msg_wait_do_senddata = 5;//当前界面使用的handler消息常量
    /**
     * Consecutive wait-respond timeouts for the current packet; reset to 0 when a reply is seen.
     */
    private int times = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window feature and fullscreen flags are set before super.onCreate and setContentView,
        // since requestWindowFeature must come before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updata_ky);
        // initView must run before initDataToView, which writes into the views; the receiver is
        // registered before initData so the reply to the first version query is not missed.
        initView();
        initDataToView();
        registerReceiver(receiver, makeIntentFilter());
        initData();
    }

    private void initView() {
        btnBack = findViewById(R.id.btn_back);
        mCheckOrUpdateBt = findViewById(R.id.btn_check_or_update_port);
        mCurrentVersionTv = findViewById(R.id.tv_current_version);
        mLatestVersionTv = findViewById(R.id.tv_latest_version);
        mUpdateDateTv = findViewById(R.id.tv_update_date);
        mRomSizeTv = findViewById(R.id.tv_rom_size);
        mUpdateContentTv = findViewById(R.id.tv_update_content);
        ll_update_info_container = findViewById(R.id.ll_update_info_container);

        mTvCurrentVersion_A = findViewById(R.id.tv_current_version_a);
        mTvLatestVersion_A = findViewById(R.id.tv_latest_version_a);
        mTvUpdateDate_A = findViewById(R.id.tv_update_date_a);
        mTvRomSize_A = findViewById(R.id.tv_rom_size_a);
        mTvUpdateContent_A = findViewById(R.id.tv_update_content_a);
        ll_update_info_container_a = findViewById(R.id.ll_update_info_container_a);

        mTvCurrentVersion_B = findViewById(R.id.tv_current_version_b);
        mTvLatestVersion_B = findViewById(R.id.tv_latest_version_b);
        mTvUpdateDate_B = findViewById(R.id.tv_update_date_b);
        mTvRomSize_B = findViewById(R.id.tv_rom_size_b);
        mTvUpdateContent_B = findViewById(R.id.tv_update_content_b);
        ll_update_info_container_b = findViewById(R.id.ll_update_info_container_b);

        // Both buttons route to onClick in this activity.
        btnBack.setOnClickListener(this);
        mCheckOrUpdateBt.setOnClickListener(this);
    }

    private void initDataToView() {
        // Reads the three server version records held by the YunTaiHelper singleton; any of them
        // may be null, which hides that board's section and withholds its update.
        FirmWareKyVersionInfo firmWareKyVersionInfo = YunTaiHelper.getInstance().firmWareKyVersionInfo;
        FirmWareKyVersionInfo firmWareKyVersionInfoA = YunTaiHelper.getInstance().firmWareKyVersionInfo_A;
        FirmWareKyVersionInfo firmWareKyVersionInfoB = YunTaiHelper.getInstance().firmWareKyVersionInfo_B;

        if (firmWareKyVersionInfo != null) {
            mCurrentVersionTv.setText(getString(R.string.sp_ky_now_ver) + YunTaiHelper.getInstance().version);
            mLatestVersionTv.setText(getString(R.string.sp_ky_latest_version) + "：" + firmWareKyVersionInfo.getLatestVersion());
            mUpdateDateTv.setText(getString(R.string.sp_ky_update_date) + "：" + firmWareKyVersionInfo.getReleaseDate());
            mRomSizeTv.setText(getString(R.string.sp_ky_update_size) + "：" + firmWareKyVersionInfo.getRomSize() + "kb");
            mUpdateContentTv.setText(getString(R.string.sp_ky_update_log) + firmWareKyVersionInfo.getReleaseDescription());

            // checkFirmwareUpdate decides whether the current version is older than the server
            // one; only then is the info block shown and the folder checked for files.
            if (AppUtils.checkFirmwareUpdate(YunTaiHelper.getInstance().version, firmWareKyVersionInfo.getLatestVersion())) {//需要升级
                File file = new File(UrlUtils.KY_FILEABSOLUTEPATH);
                String[] firmwareFiles = file.list();
                // File.list returns null for a missing folder, so both a missing and an empty
                // folder start the main firmware download from the server ROM URL.
                if (!file.exists() || (file.exists() && (firmwareFiles == null || firmwareFiles.length < 1))) {
                    NetworkUtil.downLoadKyFirmware(YunTaiHelper.getInstance().firmWareKyVersionInfo.getRomUrl(), null);
                }
                isAbleUpdate = true;
                ll_update_info_container.setVisibility(View.VISIBLE);
            } else {
                isAbleUpdate = false;
                ll_update_info_container.setVisibility(View.GONE);
            }
        } else {//没有通讯协议的title
            // Without server info only the current version is shown and no update is offered.
            if (YunTaiHelper.getInstance().version != null) {
                mCurrentVersionTv.setText(getString(R.string.sp_ky_now_ver) + YunTaiHelper.getInstance().version);
            }
            isAbleUpdate = false;
        }

        if (firmWareKyVersionInfoA != null) {
            // Board A is shown only when YunTaiHelper reports it present; otherwise its label and
            // info block stay hidden and it is never offered.
            if (YunTaiHelper.has_new_broad_a) {
                mTvCurrentVersion_A.setText("A" + getString(R.string.sp_ky_now_ver) + YunTaiHelper.getInstance().version_new_A);
                mTvLatestVersion_A.setText(getString(R.string.sp_ky_latest_version) + "：" + firmWareKyVersionInfoA.getLatestVersion());
                mTvUpdateDate_A.setText(getString(R.string.sp_ky_update_date) + "：" + firmWareKyVersionInfoA.getReleaseDate());
                mTvRomSize_A.setText(getString(R.string.sp_ky_update_size) + "：" + firmWareKyVersionInfoA.getRomSize() + "kb");
                mTvUpdateContent_A.setText(getString(R.string.sp_ky_update_log) + firmWareKyVersionInfoA.getReleaseDescription());

                if (firmWareKyVersionInfoA != null) {
                    isAbleUpdate_A = AppUtils.checkFirmwareUpdate(YunTaiHelper.getInstance().version_new_A, firmWareKyVersionInfoA.getLatestVersion());
                }
                if (isAbleUpdate_A) {//需要升级
                    //判断文件是否存在
                    String fileName = FileUtil.GetFileContain(UrlUtils.KY_FILEABSOLUTEPATH, "0A");
                    // A file whose name contains 0A counts as already downloaded; board A's ROM is
                    // downloaded only when none is found.
                    if (fileName == null) {
                        NetworkUtil.downLoadKyFirmware(YunTaiHelper.getInstance().firmWareKyVersionInfo_A.getRomUrl(), null);
                    }
                    ll_update_info_container_a.setVisibility(View.VISIBLE);
                } else {
                    ll_update_info_container_a.setVisibility(View.GONE);
                }
                mTvCurrentVersion_A.setVisibility(View.VISIBLE);
            } else {
                isAbleUpdate_A = false;
                mTvCurrentVersion_A.setVisibility(View.GONE);
                ll_update_info_container_a.setVisibility(View.GONE);
            }

        } else {
            isAbleUpdate_A = false;
            ll_update_info_container_a.setVisibility(View.GONE);
            mTvCurrentVersion_A.setVisibility(View.GONE);
        }
        if (firmWareKyVersionInfoB != null) {
            // Same logic as board A, keyed on has_new_broad_b and file names containing 0B.
            if (YunTaiHelper.has_new_broad_b) {
                mTvCurrentVersion_B.setText("B" + getString(R.string.sp_ky_now_ver) + YunTaiHelper.getInstance().version_new_B);
                mTvLatestVersion_B.setText(getString(R.string.sp_ky_latest_version) + "：" + firmWareKyVersionInfoB.getLatestVersion());
                mTvUpdateDate_B.setText(getString(R.string.sp_ky_update_date) + "：" + firmWareKyVersionInfoB.getReleaseDate());
                mTvRomSize_B.setText(getString(R.string.sp_ky_update_size) + "：" + firmWareKyVersionInfoB.getRomSize() + "kb");
                mTvUpdateContent_B.setText(getString(R.string.sp_ky_update_log) + firmWareKyVersionInfoB.getReleaseDescription());
                if (firmWareKyVersionInfoB != null) {
                    isAbleUpdate_B = AppUtils.checkFirmwareUpdate(YunTaiHelper.getInstance().version_new_B, firmWareKyVersionInfoB.getLatestVersion());
                }
                if (isAbleUpdate_B) {//需要升级
                    //判断文件是否存在
                    String fileName = FileUtil.GetFileContain(UrlUtils.KY_FILEABSOLUTEPATH, "0B");
                    if (fileName == null) {
                        NetworkUtil.downLoadKyFirmware(YunTaiHelper.getInstance().firmWareKyVersionInfo_B.getRomUrl(), null);
                    }
                    ll_update_info_container_b.setVisibility(View.VISIBLE);
                } else {
                    ll_update_info_container_b.setVisibility(View.GONE);
                }
                mTvCurrentVersion_B.setVisibility(View.VISIBLE);
            } else {
                isAbleUpdate_B = false;
                mTvCurrentVersion_B.setVisibility(View.GONE);
                ll_update_info_container_b.setVisibility(View.GONE);
            }
        } else {
            isAbleUpdate_B = false;
            mTvCurrentVersion_B.setVisibility(View.GONE);
            ll_update_info_container_b.setVisibility(View.GONE);
        }

        // The button reads Back when no board needs an update, matching onClick, which then just
        // finishes.
        if (!isAbleUpdate && !isAbleUpdate_A && !isAbleUpdate_B) {
            mCheckOrUpdateBt.setText(getString(R.string.sp_ky_back));
        } else {
            mCheckOrUpdateBt.setText(getString(R.string.sp_ky_firmware_check_and_update));
        }
    }

    private int carIndex = 0;//读取单片机数据使用的次数，根据这个值读取了多少次数据，就能读多少数据
    /**
     * With 10 frames a packet is 200 bytes: 192 file bytes plus 8 bytes of start marker, length,
     * packet number, CRC and end marker.
     */
    public int coachLists = 10;//升级命令一次性发送多少个20字节的数据包

    /**
     * Starts the version scan only when the firmware folder exists and its length is nonzero;
     * otherwise initDataComplete stays false and the update button calls this again.
     */
    private void initData() {
        Log.w(TAG, "initData: ");
        initDataComplete = false;
        fileAbsolutePath = UrlUtils.KY_FILEABSOLUTEPATH;
        File file = new File(fileAbsolutePath);
        if (file.exists() && file.length() > 0) {
            hasChekCount = 0;
            // Both the file index and the no-response counter restart from zero so a repeat scan
            // walks every file again.
            query_little_version_no_respon_count = 0;
            queryLittleVersion();
        }
    }

    /**
     * Asks the board matching allfiles[hasChekCount] for its version and advances the index; the
     * reply broadcast calls oneByoneCheck, which calls back here, so the scan moves one file per
     * reply until the index passes the end.
     */
    private void queryLittleVersion() {
        allfiles = FileUtil.GetAllFileName(fileAbsolutePath);
        Log.e(TAG, "queryLittleVersion: allfiles.size =" + allfiles.size() + ",hasChekCount =" + hasChekCount);
        if (allfiles == null || allfiles.size() == 0) {
            return;
        }
        // The 100 ms no-response timeout is armed before the end check, so each early return below
        // removes it again.
        handler.sendEmptyMessageDelayed(msg_query_little_version_no_respon, 100);

        if (hasChekCount >= allfiles.size()) {
            handler.removeMessages(msg_query_little_version_no_respon);
            initDataComplete = true;
            return;
        }
        String fileName = allfiles.get(hasChekCount);
        // KY0A and KY0B files are not queried here because initUpdateData adds them whenever they
        // exist; up to two such names in a row are stepped over.
        if (fileName.contains("KY0A") || fileName.contains("KY0B")) {
            hasChekCount++;
            if (hasChekCount >= allfiles.size()) {
                handler.removeMessages(msg_query_little_version_no_respon);
                initDataComplete = true;
                return;
            }
            fileName = allfiles.get(hasChekCount);
        }
        if (fileName.contains("KY0A") || fileName.contains("KY0B")) {//整体板可能有2个
            hasChekCount++;
            if (hasChekCount >= allfiles.size()) {
                handler.removeMessages(msg_query_little_version_no_respon);
                initDataComplete = true;
                return;
            }
            fileName = allfiles.get(hasChekCount);
        }
        Log.e(TAG, "queryLittleVersion: nextFileName =" + fileName + ",hasChekCount =" + hasChekCount + ",allfiles.size() =" + allfiles.size());
        // The index is advanced before the query so the next reply moves on; a timeout undoes this
        // step.
        hasChekCount++;
        YunTaiHelper.getInstance().getLatestVersion(KylinUtils.getCmdFromName(fileName));
    }

    private int query_little_version_no_respon_count = 0;//查询小板版本无回应的次数
    /**
     * Created during construction on the main thread, so every message below runs on the UI
     * thread, the same thread that delivers the broadcasts to the receiver.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msg_update_progress://更新升级进度的ui
                    // Integer percentage, e.g. 5 of 11 packets gives 5 * 100 / 11 = 45.
                    int progress = updatePackgesize * 100 / allPackgesize;
                    if (cpv_circle_progress_view != null) {
                        cpv_circle_progress_view.setProgress(progress);
                    }
                    if (updateprogresstextview != null) {
                        updateprogresstextview.setText(progress + "%");
                    }
                    // At 100 % the labels show the server's latest versions; the A and B labels
                    // are touched only when visible, which initDataToView allows only when their
                    // server info was present.
                    if (progress == 100) {
                        if (YunTaiHelper.getInstance().firmWareKyVersionInfo != null) {
                            mCurrentVersionTv.setText(getString(R.string.sp_ky_now_ver) + YunTaiHelper.getInstance().firmWareKyVersionInfo.getLatestVersion());
                        }
                        if (mTvCurrentVersion_A.getVisibility() == View.VISIBLE) {
                            mTvCurrentVersion_A.setText("A" + getString(R.string.sp_ky_now_ver) + YunTaiHelper.getInstance().firmWareKyVersionInfo_A.getLatestVersion());
                        }
                        if (mTvCurrentVersion_B.getVisibility() == View.VISIBLE) {
                            mTvCurrentVersion_B.setText("B" + getString(R.string.sp_ky_now_ver) + YunTaiHelper.getInstance().firmWareKyVersionInfo_B.getLatestVersion());
                        }
                    }
                    break;
                case msg_send_wait_respond_time://等待升级数据的回复
                    Log.d(TAG, "handleMessage: msg_send_wait_respond_time times =" + times);
                    // Runs 2 s after each packet send. Without a reply the same packet is resent
                    // with isReSend set, up to ten times (times 0 to 9); the eleventh timeout
                    // shows the error and ends the update.
                    if (!sendFirmwareUpdateReturn) {//没有收到升级数据回复
                        if (times < 10) {
                            sendDataPackage(true);
                        } else {
                            ToastUtils.show(updataKyActivity.this, getString(R.string.sp_ky_kyupdate_error));
                            handler.removeMessages(msg_send_wait_respond_time);
                            Log.e(TAG, "onReceive: firwareUpdateOver333");
                            firwareUpdateOver();
                        }
                        times++;
                    } else {//已经收到了升级数据回复
                        // Flag and retry count are reset so the next packet starts fresh.
                        sendFirmwareUpdateReturn = false;
                        times = 0;
                    }
                    break;
                case msg_wait_updata_prepare_time://等待发送固件更新命令
                    Log.d(TAG, "handleMessage: msg_wait_updata_prepare_time ");
                    // Posted 3 s after a start command; a start reply of 0 removes it, so reaching
                    // here means the board never answered and the update is ended.
                    handler.removeMessages(msg_wait_updata_prepare_time);
                    firwareUpdateOver();
                    break;
                case msg_query_little_version_no_respon://查询传统板的版本超时
                    Log.d(TAG, "handleMessage: msg_query_little_version_no_respon query_little_version_no_respon_count =" + query_little_version_no_respon_count);
                    // Each timeout re-asks the same file by stepping hasChekCount back; the sixth
                    // timeout in a row stops the scan with initDataComplete still false. Any reply
                    // resets the count in oneByoneCheck.
                    query_little_version_no_respon_count++;
                    handler.removeMessages(msg_query_little_version_no_respon);
                    if (query_little_version_no_respon_count > 5) {
                        return;
                    }
                    hasChekCount--;
                    queryLittleVersion();
                    break;
                case msg_wait_do_senddata:
                    // Delayed first packet for KY0A and KY0B files, followed by the same
                    // bookkeeping as the immediate first send in the receiver.
                    sendDataPackage(false);
                    sendData = 0;
                    updatePackgesize++;
                    break;
            }
        }
    };

    /**
     * result is the board number from the version reply; for 1, 2, 3, 4, 7 and 15 the board's
     * reported version is compared with the version in the matching KYxx file name, any other
     * value adds nothing, and the scan continues either way.
     */
    private void oneByoneCheck(byte result) {//查询单个小板的版本回应
        // Cancels the pending no-response timeout and resets its counter because this board did
        // answer.
        handler.removeMessages(msg_query_little_version_no_respon);
        query_little_version_no_respon_count = 0;
        //已经查询完，是否需要升级。符合升级的放到升级列表中
        String fileName = null;//服务器上获取的升级文件名
        String currentVersion = "";//当前板子的版本
        String serverVersion = "";//服务器上的版本
        if (result == 1) {
            fileName = FileUtil.GetFileName(fileAbsolutePath, "KY01");
            if (fileName != null) {
                // The version is the text from the last V up to the last dot, e.g. a name ending
                // in _V1.2.3.bin gives V1.2.3.
                serverVersion = fileName.substring(fileName.lastIndexOf("V"), fileName.lastIndexOf("."));
            } else {
                serverVersion = "V0.0.0";
            }
            currentVersion = YunTaiHelper.getInstance().version_01;
            if (AppUtils.checkFirmwareUpdate(currentVersion, serverVersion)) {//有更新
                // The list takes the name found by GetFileContain, checked for null and
                // duplicates, so a repeated reply for the same board adds it once.
                fileName = FileUtil.GetFileContain(fileAbsolutePath, "KY01");
                if (fileName != null && !updateFileList.contains(fileName)) {
                    updateFileList.add(fileName);
                }
            }
        } else if (result == 2) {
            fileName = FileUtil.GetFileName(fileAbsolutePath, "KY02");
            if (fileName != null) {
                serverVersion = fileName.substring(fileName.lastIndexOf("V"), fileName.lastIndexOf("."));
            } else {
                serverVersion = "0.0.0";
            }
            currentVersion = YunTaiHelper.getInstance().version_02;
            if (AppUtils.checkFirmwareUpdate(currentVersion, serverVersion)) {//有更新
                fileName = FileUtil.GetFileContain(fileAbsolutePath, "KY02");
                if (fileName != null && !updateFileList.contains(fileName)) {
                    updateFileList.add(fileName);
                }
            }
        } else if (result == 3) {
            fileName = FileUtil.GetFileName(fileAbsolutePath, "KY03");
            if (fileName != null) {
                serverVersion = fileName.substring(fileName.lastIndexOf("V"), fileName.lastIndexOf("."));
            } else {
                serverVersion = "0.0.0";
            }
            currentVersion = YunTaiHelper.getInstance().version_03;
            if (AppUtils.checkFirmwareUpdate(currentVersion, serverVersion)) {//有更新
                fileName = FileUtil.GetFileContain(fileAbsolutePath, "KY03");
                if (fileName != null && !updateFileList.contains(fileName)) {
                    updateFileList.add(fileName);
                }
            }
        } else if (result == 4) {
            fileName = FileUtil.GetFileName(fileAbsolutePath, "KY04");
            if (fileName != null) {
                serverVersion = fileName.substring(fileName.lastIndexOf("V"), fileName.lastIndexOf("."));
            } else {
                serverVersion = "0.0.0";
            }
            currentVersion = YunTaiHelper.getInstance().version_04;
            if (AppUtils.checkFirmwareUpdate(currentVersion, serverVersion)) {//有更新
                fileName = FileUtil.GetFileContain(fileAbsolutePath, "KY04");
                if (fileName != null && !updateFileList.contains(fileName)) {
                    updateFileList.add(fileName);
                }
            }
        } else if (result == 7) {
            fileName = FileUtil.GetFileName(fileAbsolutePath, "KY07");
            if (fileName != null) {
                serverVersion = fileName.substring(fileName.lastIndexOf("V"), fileName.lastIndexOf("."));
            } else {
                serverVersion = "0.0.0";
            }
            currentVersion = YunTaiHelper.getInstance().version_07;
            if (AppUtils.checkFirmwareUpdate(currentVersion, serverVersion)) {//有更新
                fileName = FileUtil.GetFileContain(fileAbsolutePath, "KY07");
                if (fileName != null && !updateFileList.contains(fileName)) {
                    updateFileList.add(fileName);
                }
            }
        } else if (result == 15) {
            fileName = FileUtil.GetFileName(fileAbsolutePath, "KY15");
            if (fileName != null) {
                serverVersion = fileName.substring(fileName.lastIndexOf("V"), fileName.lastIndexOf("."));
            } else {
                serverVersion = "0.0.0";
            }
            currentVersion = YunTaiHelper.getInstance().version_15;
            if (AppUtils.checkFirmwareUpdate(currentVersion, serverVersion)) {//有更新
                fileName = FileUtil.GetFileContain(fileAbsolutePath, "KY15");
                if (fileName != null && !updateFileList.contains(fileName)) {
                    updateFileList.add(fileName);
                }
            }
        }

        for (int i = 0; i < updateFileList.size(); i++) {
            Log.e(TAG, "oneByoneCheck: 需要更新的板， " + i + "，fileName =" + updateFileList.get(i));
        }
        // Continues the scan with the next file; this call is what chains one query per reply.
        queryLittleVersion();
    }

    private void initUpdateData() {//初始化开始升级需要的数据
        // A and B board files are added whenever present, without a version check, alongside what
        // the scan collected.
        String fileName = FileUtil.GetFileContain(fileAbsolutePath, "KY0A");
        String fileNameB = FileUtil.GetFileContain(fileAbsolutePath, "KY0B");
        if (fileName != null && !updateFileList.contains(fileName)) {
            updateFileList.add(fileName);
        }
        if (fileNameB != null && !updateFileList.contains(fileNameB)) {
            updateFileList.add(fileNameB);
        }
        // A KY04 name kept from an earlier attempt is put back, since it was removed from the list
        // further down last time.
        if (ky04UpdateFileName != null && !updateFileList.contains(ky04UpdateFileName)) {
            updateFileList.add(ky04UpdateFileName);
        }
        String ky04FileName = null;
        for (int i = 0; i < updateFileList.size(); i++) {
            if (updateFileList.get(i).contains("KY04")) {
                ky04FileName = updateFileList.get(i);
                break;
            }
        }
        // ky04UpdateFileName ends up null when the list has no KY04 entry.
        ky04UpdateFileName = ky04FileName;

        // Counters reset before a run: sendData -1 so the start reply brings it to 0, and times 0
        // for fresh retries.
        allPackgesize = 1;
        updatePackgesize = 0;
        sendData = -1;
        times = 0;
        // The total includes the KY04 file because it is counted before being removed. A return of
        // 0 means a file was missing or empty; an empty list leaves the total at 1 and reaches the
        // no-files branch below.
        allPackgesize = getAllPackageSize(updateFileList);
        if (allPackgesize < 1) {
            filePath = null;
            return;
        }
        // KY04 is taken out so curSize indexes only the remaining files; it is sent first, and its
        // success reply does not advance curSize, so the next send takes entry 0.
        if (ky04FileName != null) {
            updateFileList.remove(ky04FileName);
        }
        filesize = updateFileList.size();
        curSize = 0;
        if (!TextUtils.isEmpty(ky04FileName)) {
            cmd = KylinUtils.getCmdFromName(ky04FileName);
            this.fileName = ky04FileName;
            // fileAbsolutePath is joined directly with the name, with no separator added here.
            filePath = fileAbsolutePath + this.fileName;
        } else {
            if (filesize > 0) {
                fileName = updateFileList.get(curSize);
                cmd = KylinUtils.getCmdFromName(fileName);
                this.fileName = fileName;
                filePath = fileAbsolutePath + this.fileName;
            } else { // 没有固件被更新
                ToastUtils.show(updataKyActivity.this, getString(R.string.sp_ky_kyupdate_error));
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing all pending messages stops timeouts and delayed sends from acting on a finished
        // activity.
        handler.removeCallbacksAndMessages(null);
        if (filePath != null) {
            closeUpdateInputStream();
        }
        // Clears the keep-screen-on flag that onClick set when an update started, and unregisters
        // the receiver registered in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "updateAction=" + action);
            // Action strings are mapped to a status first; an unlisted action keeps -1 and passes
            // through the second switch untouched.
            int status = -1;
            switch (action) {
                case "lanya_firmwareupdate_data_return":
                    status = 2;
                    break;
                case "yuntai_firmwareupdate_start_return":
                    status = 1;
                    break;
                case "ky_apply_firmware_version_return_little":
                    status = 0;
                    break;
                case "ky_firmwareupdate_alldata_return":
                    status = 3;
                    break;
                case "destroyactivity":
                    status = 4;
                    break;
            }

            switch (status) {
                case 0:
                    // Board number from the version reply, -1 if the extra is missing; handled by
                    // oneByoneCheck.
                    byte result = intent.getByteExtra("data", (byte) -1);
                    oneByoneCheck(result);
                    break;
                case 1://收到开始升级固件的命令回复
                    // The reply value is the packet number the board acknowledges; 0 answers the
                    // start command itself.
                    int start = intent.getIntExtra("yuntai_reply_data", -1);
                    // sendData advances on every start-return broadcast and is matched against the
                    // reply; the wait timeout is cancelled first since the board answered.
                    sendData = sendData + 1;
                    handler.removeMessages(msg_send_wait_respond_time);
                    Log.d(TAG, "onReceive: action =" + action + ",start1 =" + start + ",sendData =" + sendData + ",updatePackgesize=" + updatePackgesize + ",packageSize =" + packageSize);
                    if (start == 0) {//开始升级，发送第一包
                        handler.removeMessages(msg_wait_updata_prepare_time);
                        // A and B files wait 2 s before the first packet via msg_wait_do_senddata;
                        // other files send at once. Either way sendData becomes 0 and
                        // updatePackgesize counts the first packet.
                        if (filePath.contains("KY0A") || filePath.contains("KY0B")) {
                            //延迟发送
                            handler.removeMessages(msg_wait_do_senddata);
                            handler.sendEmptyMessageDelayed(msg_wait_do_senddata, 2000);
                        } else {
                            sendDataPackage(false);
                            sendData = 0;
                            updatePackgesize++;
                        }
                    } else if (sendData == start) {//收到当前包的回复
                        sendFirmwareUpdateReturn = true;
                        times = 0;
                        handler.sendEmptyMessage(msg_update_progress);
                        if (start == packageSize) {//最后一包
                            updatePackgesize++;//收到回复才加1
                            Log.e(TAG, "发送固件升级结束 = " + YunTaiHelper.getInstance().updateVersionOver(cmd));
                        } else {
                            updatePackgesize++;//收到回复才加1
                            sendDataPackage(false);
                        }
                    }
                    break;
                case 2://升级固件的回复
                    // Result for one file, sent after its end command.
                    boolean succ = intent.getBooleanExtra("yuntai_reply_data", false);
                    Log.e(TAG, "蓝牙回复当前板升级成功 succeed = " + succ + ",fileName =" + fileName);
                    handler.removeMessages(msg_send_wait_respond_time);
                    if (succ) {
                        // Pauses 1 s before the next file. The KY04 file does not advance curSize,
                        // since it was removed from updateFileList.
                        SystemClock.sleep(1000);
                        if (!fileName.contains("KY04")) {
                            curSize++;
                        }
                        // Each file counted packageSize + 1 (first send plus every reply), so one
                        // is taken back here. With files of 6 and 4 packets, total 11: after the
                        // first, 7 - 1 = 6 and 6 + 1 < 11 moves on; after the second, 11 - 1 = 10
                        // and 10 + 1 >= 11 ends the run.
                        updatePackgesize = updatePackgesize - 1;
                        if (updatePackgesize + 1 >= allPackgesize) {//所有的升级都已经结束
                            updatePackgesize = allPackgesize;
                            Log.e(TAG, "发送整体升级完成了");
                            YunTaiHelper.getInstance().updatedAllDataOver();//升级固件结束,curSize == filesize
                        } else {
                            Log.e(TAG, "上一个固件升级完成了,curSize==" + curSize + ",filesize==" + filesize);
                            if (curSize <= filesize) {//开始下一个固件升级
                                // Past the list end no file is left, so the overall end command is
                                // sent.
                                if(curSize > updateFileList.size()-1) {
                                    YunTaiHelper.getInstance().updatedAllDataOver();//升级固件结束,curSize == filesize
                                    return;
                                }
                                fileName = updateFileList.get(curSize);
                                cmd = KylinUtils.getCmdFromName(fileName);
                                filePath = fileAbsolutePath + fileName;
                                // closeUpdateInputStream resets carIndex to 0 so the new file's
                                // packets are numbered from 1 again.
                                closeUpdateInputStream();
                                Log.e(TAG, "cmd==" + cmd + ",filePath==" + filePath + ",fileName==" + fileName);
                                prepareStartUpdate(filePath);
                            }
                        }
                    } else {
                        Log.e(TAG, "onReceive: firwareUpdateOver555");
                        firwareUpdateOver();
                    }
                    break;
                case 3://整体固件升级结果回复
                    // Final result for the whole run.
                    handler.removeMessages(msg_send_wait_respond_time);
                    boolean allfirmwareUpdateReturn = intent.getBooleanExtra("yuntai_reply_data", false);
                    if (allfirmwareUpdateReturn) {//升级整体固件成功
                        // On success the stored board versions become the server versions, every
                        // info block is hidden, the button turns into Back and all downloaded
                        // firmware is deleted, so a later visit offers no update.
                        if (YunTaiHelper.getInstance().firmWareKyVersionInfo != null) {
                            YunTaiHelper.getInstance().version = YunTaiHelper.getInstance().firmWareKyVersionInfo.getLatestVersion();//设置为服务器最新版本
                        }
                        if (YunTaiHelper.getInstance().firmWareKyVersionInfo_A != null) {
                            YunTaiHelper.getInstance().version_new_A = YunTaiHelper.getInstance().firmWareKyVersionInfo_A.getLatestVersion();
                        }
                        if (YunTaiHelper.getInstance().firmWareKyVersionInfo_B != null) {
                            YunTaiHelper.getInstance().version_new_B = YunTaiHelper.getInstance().firmWareKyVersionInfo_B.getLatestVersion();
                        }
                        ll_update_info_container.setVisibility(View.GONE);
                        ll_update_info_container_a.setVisibility(View.GONE);
                        ll_update_info_container_b.setVisibility(View.GONE);
                        mCheckOrUpdateBt.setText(getString(R.string.sp_ky_back));
                        // Dismissing fires the dialog's listener, which restarts the heartbeat
                        // stopped when the update began.
                        if (updatingDialog != null && updatingDialog.isShowing()) {
                            updatingDialog.dismiss();
                        }
                        FileUtil.deleteAllFiles(new File(UrlUtils.KY_FILEABSOLUTEPATH));//升级结束后删除所有的固件
                        isAbleUpdate = false;
                        isAbleUpdate_A = false;
                        isAbleUpdate_B = false;
                    } else {
                        Log.e(TAG, "onReceive: firwareUpdateOver111");
                        firwareUpdateOver();
                    }
                    mCheckOrUpdateBt.setVisibility(View.VISIBLE);
                    Log.d(TAG, "蓝牙回复 整体结束= " + allfirmwareUpdateReturn);
                    break;
                case 4:
                    // A destroyactivity broadcast closes this screen.
                    finish();
                    break;
            }
        }
    };

    /**
     * Registers exactly the five actions the receiver maps to a status.
     */
    private IntentFilter makeIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("yuntai_firmwareupdate_start_return");
        intentFilter.addAction("lanya_firmwareupdate_data_return");
        intentFilter.addAction("ky_firmwareupdate_alldata_return");
        intentFilter.addAction("ky_apply_firmware_version_return_little");
        intentFilter.addAction("destroyactivity");
        return intentFilter;
    }

    private void showUpdatingDialog() {
        // At most one updating dialog is shown.
        if (updatingDialog != null && updatingDialog.isShowing()) {
            return;
        }
        // The dialog cannot be cancelled by back or outside touches, so it closes only through the
        // success or failure paths.
        updatingDialog = new Dialog(this, R.style.NoDialogTitle);
        updatingDialog.setCancelable(false);
        updatingDialog.setCanceledOnTouchOutside(false);
        updatingDialog.setContentView(R.layout.updatingdialog);
        // The progress views live in the dialog, so msg_update_progress null-checks them for the
        // time before it exists.
        cpv_circle_progress_view = updatingDialog.findViewById(R.id.cpv_circle_progress_view);
        updateprogresstextview = updatingDialog.findViewById(R.id.updateprogresstextview);
        updatingDialog.show();
        updatingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                YunTaiHelper.getInstance().startHeartBeat();
            }
        });
        // The button stays hidden until firwareUpdateOver or the success result makes it visible
        // again.
        mCheckOrUpdateBt.setVisibility(View.INVISIBLE);
    }

    /**
     * Common failure end: closes the dialog, which restarts the heartbeat through its listener,
     * shows the button and the error toast. The counters stay as they are until the next button
     * press resets them in initUpdateData.
     */
    private void firwareUpdateOver() {
        Log.d(TAG, "firwareUpdateOver: ");
        if (updatingDialog != null && updatingDialog.isShowing()) {
            updatingDialog.dismiss();
        }
        mCheckOrUpdateBt.setVisibility(View.VISIBLE);
        ToastUtils.show(updataKyActivity.this, getString(R.string.sp_ky_kyupdate_error));
    }

    /**
     * Re-arms the 2 s reply timeout before sending, then reads and sends packet carIndex, the same
     * packet again when isReSend is true.
     */
    private void sendDataPackage(boolean isReSend) {
        handler.removeMessages(msg_send_wait_respond_time);
        handler.sendEmptyMessageDelayed(msg_send_wait_respond_time, 2000);
        sendFirmwareUpdateReturn = false;
        int retrunCar = readInputStream(new File(filePath), isReSend);
        Logger.e(TAG, "sendDataPackage=" + retrunCar + ",isReSend =" + isReSend);
        // At end of file nothing is sent and a further timeout check is queued after 1 s, in
        // addition to the 2 s one.
        if (retrunCar == -1) {//升级数据已读完
            handler.sendEmptyMessageDelayed(msg_send_wait_respond_time, 1000);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                overridePendingTransition(R.anim.move_in_left, R.anim.move_out_right);
                break;
            case R.id.btn_check_or_update_port:
                // With nothing to update the button behaves like Back.
                if (!isAbleUpdate && !isAbleUpdate_A && !isAbleUpdate_B) {
                    finish();
                    overridePendingTransition(R.anim.move_in_left, R.anim.move_out_right);
                    return;
                }
                // Sending needs a Bluetooth connection.
                if (!YunTaiHelper.getInstance().isConnect()) {
                    ToastUtils.show(this, getString(R.string.sp_ky_ble_unconnect));
                    return;
                }
                if (!initDataComplete) {//如果没有准备好数据
                    ToastUtils.show(this, "Preparation is not complete, please hold on");
                    // Restarts the version scan; the user must press again once it completes.
                    initData();
                    return;
                }
                initUpdateData();//需要升级的固件信息
                // filePath is null when no file could be totalled.
                if (filePath != null) {
                    // 设置屏幕常亮。
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // Resets the packet index and stream and stops the heartbeat for the transfer;
                    // the dialog's dismiss listener restarts it.
                    closeUpdateInputStream();
                    YunTaiHelper.getInstance().stopHeartBeat();
                    boolean prepareStart = prepareStartUpdate(filePath);
                    if (prepareStart) {
                        showUpdatingDialog();
                    } else {
                        ToastUtils.show(this, getString(R.string.sp_ky_kyupdate_error));
                    }
                } else {
                    ToastUtils.show(updataKyActivity.this, getString(R.string.sp_ky_firmware_not_find_package));
                }
                break;
        }
    }

    /**
     * Counts the file's packets, sends the board start command(s) and arms the 3 s prepare
     * timeout; the start reply in the receiver then sends the first packet.
     */
    private boolean prepareStartUpdate(String path) {
        Log.e(TAG, "prepareStartUpdate  filePath= " + path);
        boolean astart = false, bstart = false;
        fileInputStream = null;
        fileInputStream = getInputStream(new File(path));
        try {
            if (fileInputStream == null) {
                ToastUtils.show(updataKyActivity.this, getString(R.string.sp_ky_kyupdate_error));
                return false;
            } else if (fileInputStream.available() < 1) {
                ToastUtils.show(updataKyActivity.this, getString(R.string.sp_ky_kyupdate_error));
                sendFirmwareUpdateEnd(cmd);
                return false;
            } else {
                // packageSize is ceil(bytes / 192): e.g. 1000 bytes gives 1000 / 192 = 5 with
                // remainder 40, so 6 packets.
                packageSize = fileInputStream.available() / (coachLists * 20 - 8);
                if ((fileInputStream.available() % (coachLists * 20 - 8) == 0)) {

                } else {//如果有余数，就要多加一个包
                    packageSize = packageSize + 1;
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            // This stream is used only for sizing and is closed here; readInputStream opens its
            // own.
            closeStream(fileInputStream);
        }

        // cmd values 10 and 11 also get the A or B start command, with 100 ms pauses on each side,
        // before the general start command; astart and bstart are only logged.
        if (cmd == 10) {//启动A、B固件升级
            SystemClock.sleep(100);
            astart = updateVersionStart_A();
            SystemClock.sleep(100);
        }
        if (cmd == 11) {
            SystemClock.sleep(100);
            bstart = updateVersionStart_B();
            SystemClock.sleep(100);
        }

        Log.e(TAG, "prepareStartUpdate " +
                "allPackgesize = " + allPackgesize + ",packageSize =" + packageSize
                + ",cmd =" + cmd + ",astart =" + astart + ",bstart =" + bstart);

        // If the first start attempt fails, sendFirmwareUpdate tries up to ten more times; success
        // arms the 3 s timeout that ends the update unless a start reply cancels it.
        boolean start = YunTaiHelper.getInstance().updateVersionStart(cmd);
        if (start || sendFirmwareUpdate(cmd)) {//发送升级开始，有重试次数
            handler.sendEmptyMessageDelayed(msg_wait_updata_prepare_time, 3000);
            Log.d(TAG, "申请固件升级 开始成功？= " + start + ",cmd =" + cmd);
        } else {
            Log.e(TAG, "onReceive: firwareUpdateOver222");
            firwareUpdateOver();
            ToastUtils.show(updataKyActivity.this, getString(R.string.sp_ky_kyupdate_error));
            return false;
        }
        return true;
    }

    /**
     * Adds each listed file's ceil(bytes / 192) to allPackgesize, which the caller sets to 1
     * first, and returns the sum: files of 1000 and 500 bytes add 6 and 3, giving 10. A missing or
     * empty file returns 0 at once, and packageSize is left holding the last file's count.
     */
    private int getAllPackageSize(Vector<String> vector) {
        for (int i = 0; i < vector.size(); i++) {
            Log.e(TAG, "getAllPackageSize: all  postion =" + i + ",path=" + vector.get(i));
        }
        for (int i = 0; i < vector.size(); i++) {
            FileInputStream fileInputStream = getInputStream(new File(fileAbsolutePath + vector.get(i)));
            try {
                if (fileInputStream == null) {
                    ToastUtils.show(updataKyActivity.this, getString(R.string.sp_ky_kyupdate_error));
                    return 0;
                } else if (fileInputStream.available() < 1) {
                    ToastUtils.show(updataKyActivity.this, getString(R.string.sp_ky_kyupdate_error));
                    // An empty file also sends the end command for whatever cmd currently holds.
                    sendFirmwareUpdateEnd(cmd);
                    return 0;
                } else {
                    packageSize = fileInputStream.available() / (coachLists * 20 - 8);
                    if ((fileInputStream.available() % (coachLists * 20 - 8) == 0)) {

                    } else {//如果有余数，就要多加一个包
                        packageSize = packageSize + 1;
                    }
                }
                allPackgesize = allPackgesize + packageSize;
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                closeStream(fileInputStream);
            }
        }
        Log.e(TAG, "getAllPackageSize: allPackgesize =" + allPackgesize);
        return allPackgesize;
    }

    /**
     * Reads the next 192-byte chunk of the file, or re-reads the current one when isReSend, splits
     * it into ten 20-byte frames and sends them; returns the packet number carIndex, or -1 at end
     * of file.
     */
    private int readInputStream(File filePath, boolean isReSend) {//返回当前读取到第几包数据
        int car = coachLists * 20 - 8;//每次从文件读取coachLists * 20 - 8字节

        byte[] buf = new byte[car];

        try {
            // A resend reopens the file and skips (carIndex - 1) * 192 bytes, e.g. packet 3 skips
            // 384, so the same chunk is read again under the same number.
            if (isReSend && carIndex > 0) {//重传，才需要重置updateFileInputStream，并且不增加包序号
                updateFileInputStream.close();
                updateFileInputStream = null;
            }

            // A normal send numbers packets from 1, since closeUpdateInputStream leaves carIndex
            // at 0.
            if (!isReSend) carIndex++;//重传，不增加

            if (updateFileInputStream == null) {
                updateFileInputStream = new FileInputStream(filePath);
                if (isReSend && ((carIndex - 1) > 0)) {
                    updateFileInputStream.skip((carIndex - 1) * car);
                }
            }

            if (dataQueue == null) {
                dataQueue = new ArrayList<>();
            }
            int request_length = updateFileInputStream.read(buf, 0, buf.length);
            // A short final read holds less than a full chunk; the bytes past that length in buf
            // are zeroed below so every packet still carries 192 bytes.
            if (request_length != car && request_length != -1) {//不够数据buf根据具体的长度截取
                updateFileInputStream.close();
                updateFileInputStream = null;
                updateFileInputStream = new FileInputStream(filePath);
                byte[] tail = new byte[request_length];
                updateFileInputStream.skip(updateFileInputStream.available() - tail.length);
                request_length = updateFileInputStream.read(tail, 0, tail.length);
                System.arraycopy(buf, 0, tail, 0, tail.length);
                //把后面的补0
                for (int i = tail.length; i < car; i++) {
                    buf[i] = 0x00;
                }
            }

            // End of file: no frames are queued.
            if (request_length == -1) {
                return -1;
            }

            Logger.d(TAG, "retrun car length = " + request_length + ",读取数据的次数 = " + carIndex);
            for (int i = 0; i < coachLists; i++) {
                // First frame: 0x55 start byte, packet length 200 (10 * 20, as one byte), carIndex
                // in four little-endian bytes, then file bytes 0 to 13.
                if (i == 0) {
                    byte[] b = new byte[20];
                    b[0] = 0x55;
                    b[1] = (byte) (20 * coachLists & 0xFF);
                    b[2] = (byte) (carIndex & 0xFF);
                    b[3] = (byte) (carIndex >> 8 & 0xFF);
                    b[4] = (byte) (carIndex >> 16 & 0xFF);
                    b[5] = (byte) (carIndex >> 24 & 0xFF);

                    System.arraycopy(buf, 0, b, 6, 14);

                    dataQueue.add(b);
                } else if (i < coachLists - 1) {
                    byte[] b = new byte[20];
                    System.arraycopy(buf, (i - 1) * 20 + 14, b, 0, 20);

                    dataQueue.add(b);
                } else if (i == coachLists - 1) {
                    byte[] b = new byte[20];
                    System.arraycopy(buf, (i - 1) * 20 + 14, b, 0, 18);

                    b[18] = createCRC(buf, carIndex);
                    b[19] = 0x5a;

                    dataQueue.add(b);
                }
            }

            // All ten queued frames are sent before this method returns.
            sendMessageQueue();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Read errors are only printed; the packet number is returned regardless.
        return carIndex;
    }

    /**
     * Sends the head frame, retrying every 2 ms; if the first attempt and eleven retries all fail
     * the whole queue is dropped and the packet is left to the reply timeout. On success it waits
     * 2 ms, removes the head and recurses once per frame.
     */
    private void sendMessageQueue() {
        try {
            if (dataQueue.size() > 0) {
                boolean bReturn = YunTaiHelper.getInstance().updateSendDate(dataQueue.get(0));
                int errorTimes = 0;
                while (!bReturn) {
                    errorTimes++;
                    Log.w(TAG, "发送消息异常 errorTimes== " + errorTimes);
                    SystemClock.sleep(2);
                    bReturn = YunTaiHelper.getInstance().updateSendDate(dataQueue.get(0));
                    if (bReturn) break;
                    if (errorTimes > 10) {
                        Log.w(TAG, "一帧发送消息超过10次的异常");
                        dataQueue.clear();
                        return;
                    }
                }
                SystemClock.sleep(2);
                if (bReturn) {
                    dataQueue.remove(0);
                    sendMessageQueue();
                }
            }
        } catch (IndexOutOfBoundsException e) {
            dataQueue.clear();
        }
    }

    /**
     * CRC-8 with polynomial 0x4D, start value 0xFF, most significant bit first and no final XOR,
     * over a length byte, the four-byte packet number and the data. For 192 data bytes the length
     * byte is 192 + 8 = 200, the same length and index bytes frame 0 carries in positions 1 to 5.
     */
    private byte createCRC(byte[] src, int CarCount) {
        byte[] bb = new byte[src.length + 5];
        bb[0] = (byte) ((src.length + 8) & 0xFF);
        bb[1] = (byte) (CarCount & 0xFF);
        bb[2] = (byte) (CarCount >> 8 & 0xFF);
        bb[3] = (byte) (CarCount >> 16 & 0xFF);
        bb[4] = (byte) (CarCount >> 24 & 0xFF);
        System.arraycopy(src, 0, bb, 5, src.length);

        byte crc = (byte) 0xff;//初始值0xff
        for (byte b : bb) {
            crc ^= b;
            for (int i = 8; i > 0; --i) {//遍历8位
                if ((crc & (0x80)) != 0) {//如果最高位为1
                    crc = (byte) ((crc << 1) ^ 0x4D);//左移位，异或0x4d
                } else {
                    crc <<= 1;//左移一位
                }

            }
        }
        return crc;
    }

    /**
     * 打开数据文件的输入流
     */
    private FileInputStream getInputStream(File file) {
        FileInputStream fileInputStream = null;
        try {
            // A missing file yields null, which callers treat as an error; callers close the
            // stream they get.
            if (!file.exists()) {
                return null;
            }
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fileInputStream;
    }

    /**
     * Also resets carIndex to 0, which starts packet numbering over for the next file.
     */
    private void closeUpdateInputStream() {
        Log.d(TAG, "closeUpdateInputStream: ");
        carIndex = 0;
        if (updateFileInputStream != null) {
            try {
                updateFileInputStream.close();
                updateFileInputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void closeStream(FileInputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries the end command up to ten times, 10 ms apart, returning false if none succeed.
     */
    private boolean sendFirmwareUpdateEnd(byte cmd) {//发送固件更新结束命令，有重试次数
        int endTimes = 0;
        while (true) {
            if (!YunTaiHelper.getInstance().updateVersionOver(cmd)) {
                SystemClock.sleep(10);
                endTimes++;
                if (endTimes > 9) {
                    break;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Up to ten attempts, 10 ms apart; prepareStartUpdate calls it only after one direct attempt
     * has failed.
     */
    private boolean sendFirmwareUpdate(byte cmd) {//发送固件开始命令，有重试次数
        int endTimes = 0;
        while (true) {
            if (!YunTaiHelper.getInstance().updateVersionStart(cmd)) {//开始命令没有发送成功
                SystemClock.sleep(10);
                endTimes++;
                if (endTimes > 9) {
                    break;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Board A start command, tried up to six times 10 ms apart, since the loop breaks once
     * endTimes exceeds 5.
     */
    private boolean updateVersionStart_A() {
        int endTimes = 0;
        while (true) {
            if (!YunTaiHelper.getInstance().updateVersionStart_A()) {//开始命令没有发送成功
                SystemClock.sleep(10);
                endTimes++;
                if (endTimes > 5) {
                    break;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Same six-attempt retry for board B's start command.
     */
    private boolean updateVersionStart_B() {
        int endTimes = 0;
        while (true) {
            if (!YunTaiHelper.getInstance().updateVersionStart_B()) {//开始命令没有发送成功
                SystemClock.sleep(10);
                endTimes++;
                if (endTimes > 5) {
                    break;
                }
            } else {
                return true;
            }
        }
        return false;
    }
}
