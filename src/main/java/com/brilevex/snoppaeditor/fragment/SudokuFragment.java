/*
 * Takes nine photos in a grid while a motorised gimbal turns between positions, then stitches them
 * into one spherical panorama. A start request arrives as a broadcast, and the fragment sends the
 * start command to the gimbal. After that, each gimbal broadcast naming a reached position
 * triggers a focus and a capture into a temporary folder. Each finished capture queues its path
 * and asks for the next turn, until the ninth shot ends the run. A background thread feeds queued
 * shots into the native stitcher as they arrive, and a second thread re-stitches every JPEG in the
 * folder if that stalls. Commands are resent on timers, Handler messages act as watchdogs, and
 * shared flags (forcedStop, isAddSucceed, the global compounding and isTakingPicture) coordinate
 * the threads and dialogs.
 */
package com.brilevex.snoppaeditor.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.utils.CameraParametersUtils;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.common.utils.ImageStruct;
import com.brilevex.common.utils.NDKLoader;
import com.brilevex.common.utils.Panorama;
import com.brilevex.atom2.utils.RxTimer;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.dialog.CustomPopupWindow;
import com.brilevex.snoppaeditor.dialog.PreviewTrackDialog;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.snoppaeditor.myutils.BottomMenuPictureUtils;
import com.brilevex.snoppaeditor.myutils.CameraUtils;
import com.brilevex.snoppaeditor.myutils.PhoneOrientationChangeUtils;
import com.brilevex.snoppaeditor.myutils.utilstool;
import com.brilevex.snoppaeditor.myview.Jumpoint;
import com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * @describe sudoku（数独）拍照
 */

public class SudokuFragment extends BaseFragmnet {

    private static final String TAG = "SudokuFragment";
    /**
     * Set first thing in onDestroy, so the handler drops any message that worker threads or timers
     * deliver after teardown.
     */
    private boolean hasDestroy;

    /**
     * Passes the new angle to the root views of both dialogs. Each view stays null until its
     * dialog has been shown for the first time.
     */
    @Override
    public void changOrientation(int degress_change) {
        //横竖屏切换,进度dialog方向要重新定位
        PhoneOrientationChangeUtils.takePictureImageGridChangeDirection(sudokupituredialogview, degress_change, getActivity());
        //横竖屏切换,进度dialog方向要重新定位
        PhoneOrientationChangeUtils.updateUiToOrientationChangeDialogView(degress_change, compoundBitmapDialogWholeview);
    }

    private Context mContext;
    private int landscape = 60;//YAW左右旋转
    private int lengthways = 40;//俯仰角旋转
    /**
     * One shot per grid cell (picture1 to picture9). This is both the stop condition in
     * sendTakePhotoNextOrder and the image count given to the native stitcher.
     */
    private int totalPhoto = 9;//需要拍摄的数量
    /**
     * Set to 0 when the gimbal acknowledges the start. After that it holds the 1-based position
     * from each turn broadcast, so 9 means the last cell has been shot.
     */
    private int currentPhotoIndex;//当前拍摄的图片序号
    /**
     * Runs after each capture finishes. It does nothing while the index is still 0, because no
     * position has been reported yet. It colours the cell just shot, and after the ninth shot it
     * ends the run with compounding instead of asking for another turn. Otherwise it passes the
     * current index to the gimbal helper and starts a resend timer if that call returns false.
     */
    private void sendTakePhotoNextOrder() {
        Log.d(TAG, "sendTakePhotoNextOrder: currentPhotoIndex = "+currentPhotoIndex);
        if (currentPhotoIndex == 0) {
            return;
        }
        //设置拍摄当前位置图片框的背景位橙色
        setPictureImageBackgroundColor(currentPhotoIndex);
        // Example: the turn broadcast reported index 9, so 9 == totalPhoto and the run ends with
        // stitching (isCompound true).
        if (currentPhotoIndex == totalPhoto) {
            analogPanoramicEnd(true);//拍摄结束
            return;
        }
        // A false return starts the retry below. The position actually reached comes back later as
        // the turn-index broadcast handled in myReceiver.
        sendTakePhotoNextOrderSendSucceed = M2YunTaiHelper.getInstance().request_AnalogPanoram_TurnTOIndex(currentPhotoIndex);
        if (!sendTakePhotoNextOrderSendSucceed) {
            if (sendTakePhotoNextOrderRxTimer == null) {
                sendTakePhotoNextOrderRxTimer = new RxTimer();
            }
            // Cancelled before re-arming, so a timer left from an earlier attempt never runs
            // beside the new one.
            sendTakePhotoNextOrderRxTimer.cancel();
            sendTakePhotoNextOrderRxTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    // Ticks whose counter is 4 or less resend the command. The first tick above 4
                    // that still has no success aborts the run.
                    if (number > 4 && !sendTakePhotoNextOrderSendSucceed) {//不回应
                        sendTakePhotoNextOrderRxTimer.cancel();//retry no response
                        if (sudokuPitureDialog != null && sudokuPitureDialog.isShowing()) {
                            sudokuPitureDialog.dismiss();
                        }
                        // Ending without compounding deletes the shots and stops the incremental
                        // thread. The reset that follows broadcasts completion and clears all
                        // pending handler messages.
                        analogPanoramicEnd(false);
                        reSetOriginalStatu();
                    } else {
                        if (sendTakePhotoNextOrderSendSucceed) {
                            sendTakePhotoNextOrderRxTimer.cancel();
                        }else{
                            sendTakePhotoNextOrderSendSucceed = M2YunTaiHelper.getInstance().request_AnalogPanoram_TurnTOIndex(currentPhotoIndex);
                        }
                    }
                }
            },"sendTakePhotoNextOrder");
        }
    }
    /**
     * Each command has a retry timer and a success flag. The timer's action reads the flag, and
     * every resend overwrites it.
     */
    private RxTimer startAnalogPanoramicRxTimer;
    private boolean startAnalogPanoramicSendSucceed;
    private RxTimer analogPanoramicEndRxTimer;
    private boolean analogPanoramicEndSendSucceed;
    private RxTimer sendTakePhotoNextOrderRxTimer;
    private boolean sendTakePhotoNextOrderSendSucceed;

    /**
     * Folder for the individual shots, assigned in onCreate. It ends in a slash so CompoundThread
     * can append "*.jpg" to it.
     */
    private String temporaryPath;
    /**
     * Marks a run as active, clears the recorded paths, prepares the folders, shows the grid
     * dialog and starts a fresh incremental-stitch thread. Only then does it send the start
     * command, so the thread is already waiting when the first shot is queued. Retries follow the
     * same scheme as the other commands.
     */
    public void start_Analog_Panoramic() {
        Log.d(TAG, "start_Analog_Panoramic: ");
        // Set before anything is sent, so the receiver's start case ignores repeated requests and
        // the capture-complete listener accepts results.
        BottomMenuPictureUtils.getInstance().isTakingPicture = true;
        pathList.clear();
        CameraUtils.getInstance().createdDirWithPath(temporaryPath,true);

        if (!SaveMediaUtils.isUseSDcard()) {
            File file = new File(SaveMediaUtils.getBrilevexInternalPath() + "sudoku/");
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        showDialog();

        //开启用于合成图片的线程
        if (compoundVector != null) {
            compoundVector.clear();
        }else{
            compoundVector = new Vector<>();
        }
        // The constructor resets isAddSucceed and forcedStop, which belong to the fragment, so it
        // must run before start().
        newCompoundThread = new NewCompoundThread();
        newCompoundThread.start();


        startAnalogPanoramicSendSucceed = M2YunTaiHelper.getInstance().analogPanoramicStart( landscape, lengthways);//发起开始拍摄全景
        if (!startAnalogPanoramicSendSucceed) {
            if (startAnalogPanoramicRxTimer == null) {
                startAnalogPanoramicRxTimer = new RxTimer();
            }
            startAnalogPanoramicRxTimer.cancel();
            startAnalogPanoramicRxTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(long number) {

                    // On giving up, forcedStop makes the incremental thread leave its loop at the
                    // next check.
                    if (number > 4 && !startAnalogPanoramicSendSucceed) {//不回应
                        startAnalogPanoramicRxTimer.cancel();//retry no response
                        if (newCompoundThread != null) {
                            forcedStop = true;
                            newCompoundThread = null;
                        }
                        if (sudokuPitureDialog!=null&&sudokuPitureDialog.isShowing()) {
                            sudokuPitureDialog.dismiss();
                        }
                        reSetOriginalStatu();
                    }else{
                        if (startAnalogPanoramicSendSucceed) {//已回应
                            startAnalogPanoramicRxTimer.cancel();
                        }else{
                            startAnalogPanoramicSendSucceed = M2YunTaiHelper.getInstance().analogPanoramicStart(landscape,lengthways);
                        }
                    }
                }
            },"startAnalogPanoramic");
        }
    }

    /**
     * Sends the end command, retrying like the start. Without waiting for an acknowledgement, it
     * clears isTakingPicture and then either stitches (isCompound true, after the ninth shot) or
     * discards the shots. The false case comes from onPause, the capture timeout, a failed turn
     * request and a failed folder creation.
     */
    private void analogPanoramicEnd(boolean isCompound) {
        Log.d(TAG, "analogPanoramicEnd: ");
        analogPanoramicEndSendSucceed = M2YunTaiHelper.getInstance().analogPanoramicEnd();
        if (!analogPanoramicEndSendSucceed) {
            if (analogPanoramicEndRxTimer == null) {
                analogPanoramicEndRxTimer = new RxTimer();
            }
            analogPanoramicEndRxTimer.cancel();
            analogPanoramicEndRxTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    if (number > 4 && !analogPanoramicEndSendSucceed) {//不回应
                        analogPanoramicEndRxTimer.cancel();//retry no response
                        if (sudokuPitureDialog!=null&&sudokuPitureDialog.isShowing()) {
                            sudokuPitureDialog.dismiss();
                        }
                        // A showing compound dialog means stitching is under way. In that case
                        // only the completion broadcast is sent and the temporary shots are kept
                        // for the stitcher; otherwise a full reset deletes them.
                        if (AppControlModel.getInstance().compounding) {
                            finishAnologPanormic(false);
                        } else {
                            reSetOriginalStatu();
                        }
                    }else{
                        if (analogPanoramicEndSendSucceed) {//已回应
                            analogPanoramicEndRxTimer.cancel();
                        }else{
                            analogPanoramicEndSendSucceed = M2YunTaiHelper.getInstance().analogPanoramicEnd();
                        }
                    }
                }
            },"analogPanoramicEnd");
        }
        // Cleared at once, so capture-complete callbacks that arrive later no longer queue paths
        // or request turns.
        BottomMenuPictureUtils.getInstance().isTakingPicture = false;
        if (isCompound) {
            compoundBitmap();
        }else{
            if (temporaryPath != null) {
                deleteDirWihtFile(new File(temporaryPath));
            }
            if (newCompoundThread != null) {
                forcedStop = true;
                newCompoundThread = null;
            }
        }
    }

    /**
     * Removing every handler message cancels all watchdogs, the compound timeout and any pending
     * stitch polling, as well as the delayed capture-complete runnables.
     */
    private void reSetOriginalStatu() {//中断拍摄，重新开始
        Log.d(TAG, "reSetOriginalStatu: ");
        finishAnologPanormic(false);
        BottomMenuPictureUtils.getInstance().isTakingPicture = false;
        mhander.removeCallbacksAndMessages(null);
        if (temporaryPath != null) {
            deleteDirWihtFile(new File(temporaryPath));
        }
    }

    /**
     * Sends "take_picture_complete" with the isdestroy extra. That extra is true only when called
     * from onDestroy.
     */
    private void finishAnologPanormic(boolean isDestroy) {
        Log.d(TAG, "finishAnologPanormic: ");
        Intent intent = new Intent("take_picture_complete");
        intent.putExtra("isdestroy", isDestroy);
        getActivity().sendBroadcast(intent);
    }

    /**
     * The four actions must match the strings in the receiver's first switch, so a new action has
     * to be added in both places.
     */
    private IntentFilter makeIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("analog_panoramic_start_data");
        filter.addAction("analog_panoramic_end_data");
        filter.addAction("analog_panoramic_yuntai_turn_index_data");
        filter.addAction("activity_note_start_sudoku");
        return filter;
    }

    /**
     * Called from analogPanoramicEnd(true). It arms the compound timeout (10*60*1000 = 600000 ms)
     * and shows the progress dialog, which sets the global compounding flag.
     */
    private void compoundBitmap() {
        Log.d(TAG, "compoundBitmap: ");
        mhander.sendEmptyMessageDelayed(MSG_COMPOUND_OUT_TIME, compound_time_out);
        showCompoundBitmapDialog();
        //边拍边合成的线程仍在运行时等待其完成，否则重新整体拼接
        if (currentPhotoIndex == totalPhoto && newCompoundThread != null && !forcedStop) {
            Log.d(TAG, "compoundBitmap: isAddSucceed = " + isAddSucceed);
            // If isAddSucceed is already true, the incremental thread holds all nine images and
            // will post its own success or failure. Only otherwise does polling start in
            // MSG_NEW_COMPOUND_THREAD, with the first check after 1000 ms.
            if (!isAddSucceed) {
                mhander.sendEmptyMessageDelayed(MSG_NEW_COMPOUND_THREAD, 1000);
            }
        } else {
            Log.d(TAG, "compoundBitmap: 111");
            // Fallback used when the run ended with fewer than nine shots or the incremental
            // thread has stopped. It stitches every JPEG in the temporary folder in one pass.
            new CompoundThread().start();
        }
    }

    /**
     * Paths of this run's captures in capture order, cleared at each start. CompoundThread uses it
     * for its first-shot check and to wait until every file exists.
     */
    private ArrayList<String> pathList = new ArrayList<>();
    /**
     * Handles gimbal and activity broadcasts on the main thread.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {//广播监听来自云台的数据
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            Log.d(TAG, "onReceiveactiong: actiong =" + action);
            int type = -1;
            // Maps the action string to a small code for the second switch. Unknown actions keep
            // -1 and fall through to default.
            switch (action) {
                //   开启模拟全景
                case "analog_panoramic_start_data":
                    type = 0;
                    break;
                case "analog_panoramic_end_data":
                    type = 1;
                    break;
                case "analog_panoramic_yuntai_turn_index_data":
                    type = 2;
                    break;
                case "activity_note_start_sudoku":
                    type = 3;
                    break;
                default:
                    break;
            }
            switch (type) {
                case 0://     已启动全景的模拟
                    // Every gimbal report restarts the watchdog, so more than yuntaiReponseTime
                    // (10000 ms) of silence between reports aborts the run.
                    mhander.removeMessages(MSG_YT_NORESPONSE);
                    mhander.sendEmptyMessageDelayed(MSG_YT_NORESPONSE,yuntaiReponseTime);
                    // Index 0 makes sendTakePhotoNextOrder ignore captures until the first
                    // position report. The capture-complete listener is installed here.
                    currentPhotoIndex = 0;
                    setCompletePhotoListenr(true);
                    break;
                case 1://     已结束全景的模拟
                    mhander.removeMessages(MSG_YT_NORESPONSE);
                    // The end acknowledgement is passed on as MSG_END_SUCCEED, which closes the
                    // grid dialog.
                    mhander.sendEmptyMessage(MSG_END_SUCCEED);
                    break;
                case 2://     已转到某一标记位置
                    mhander.removeMessages(MSG_YT_NORESPONSE);
                    mhander.sendEmptyMessageDelayed(MSG_YT_NORESPONSE,yuntaiReponseTime);

                    // Defaults to 1 when the extra is missing.
                    int index = intent.getIntExtra("index_number", 1);
                    // A repeated report of the same position takes no second picture. The watchdog
                    // has already been restarted above.
                    if (index == currentPhotoIndex) {
                        return;
                    }
                    currentPhotoIndex = index;
                    CameraUtils.getInstance().saveMediaPath(false, 4, context);
                    CameraUtils.getInstance().setShowSaveToast(false);
                    // Focus is locked before capturing. The 8000 ms capture timeout armed next is
                    // removed again by the capture-complete listener.
                    M2Camera2.getInstance().lockFocus();//先对焦一下
                    mhander.removeMessages(MSG_TAKE_PICTURE_TIME_OUT);
                    mhander.sendEmptyMessageDelayed(MSG_TAKE_PICTURE_TIME_OUT,8000);
                    // The folder may have been deleted by a cancel or a timeout after the run
                    // started. If it cannot be recreated, the run ends.
                    File file = new File(temporaryPath);
                    if (!file.exists()) {
                        if (!file.mkdirs()) {
                            // If the folder cannot be created the run is ended without
                            // compounding, and no capture is requested.
                            analogPanoramicEnd(false);
                            return;
                        }
                    }
                    CameraUtils.getInstance().takeAnalogPanoramic(temporaryPath,currentPhotoIndex);
                    // Records the path the camera utility now reports; the capture-complete
                    // listener reads the same getter when it queues the shot.
                    pathList.add(CameraUtils.getInstance().getCurrentPath());//保存路径

                    break;
                case 3://     开始拍摄
                    // A start request is honoured only when no run is active and no stitch dialog
                    // is showing. The watchdog is armed before the start command is sent.
                    if (BottomMenuPictureUtils.getInstance().isTakingPicture) {
                    }else{
                        if (compoundBitmapDialog != null && compoundBitmapDialog.isShowing()) {//正在合成
                        }else {
                            mhander.removeMessages(MSG_YT_NORESPONSE);
                            mhander.sendEmptyMessageDelayed(MSG_YT_NORESPONSE,yuntaiReponseTime);
                            start_Analog_Panoramic();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Incremental stitcher of the current run, or null once it has been told to stop.
     */
    private NewCompoundThread newCompoundThread;
    private int yuntaiReponseTime = 10000;
    /**
     * Message codes only need to be distinct within mhander.
     */
    private final static int MSG_END_SUCCEED = 4;
    private final static int MSG_COMPOUND_FAILED = 5;
    private final static int MSG_COMPOUND_SUCCEED = 6;
    private final static int MSG_COMPOUND_OUT_TIME = 7;
    private final static int MSG_YT_NORESPONSE = 8;
    private final static int MSG_TAKE_PICTURE_TIME_OUT = 9;
    private final static int MSG_NEW_COMPOUND_THREAD = 10;
    /**
     * Counts polls that found the queue empty or the thread stopped. It is reset when the capture
     * listener is installed or removed, and when the fallback stitch starts.
     */
    private int newCompoundThreadCount;
    /**
     * Set by NewCompoundThread once all nine images have been handed to the stitcher, and read on
     * the main thread.
     */
    private boolean isAddSucceed;
    /**
     * Set by the main thread to stop NewCompoundThread, and by that thread itself when it gives
     * up. It is cleared only in the NewCompoundThread constructor.
     */
    private boolean forcedStop;
    /**
     * Bound to the looper of the thread that creates the fragment. Worker threads post their
     * results here so that dialogs are touched only on that thread.
     */
    private Handler mhander = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (hasDestroy) {
                return;
            }
            Log.d(TAG, "handleMessage: msg ="+msg.what);
            switch (msg.what) {
                // No gimbal report for 10 s: closes the grid, stops the incremental thread and
                // drops queued paths. The temporary folder is not deleted here.
                case MSG_YT_NORESPONSE:
                    if (sudokuPitureDialog != null && sudokuPitureDialog.isShowing()) {
                        sudokuPitureDialog.dismiss();
                    }
                    finishAnologPanormic(false);
                    BottomMenuPictureUtils.getInstance().isTakingPicture = false;
                    if (newCompoundThread!=null) {
                        forcedStop = true;
                        newCompoundThread = null;
                    }
                    if (compoundVector != null) {
                        compoundVector.clear();
                    }
                    break;
                case MSG_NEW_COMPOUND_THREAD:
                    // Any duplicate poll is removed, so only one polling chain runs at a time.
                    mhander.removeMessages(MSG_NEW_COMPOUND_THREAD);
                    Log.d(TAG, "handleMessage: isAddSucceed = "+isAddSucceed+" , newCompoundThreadCount = "+newCompoundThreadCount);
                    // Polls once per second. The counter only grows on polls that find the queue
                    // empty or the incremental thread stopped, so after three such polls without isAddSucceed the full re-stitch
                    // takes over. While images are still being fed in, it keeps waiting.
                    if (isAddSucceed || newCompoundThreadCount >=3) {
                        // Once isAddSucceed is true, nothing more is scheduled, because the
                        // incremental thread posts the final result itself.
                        if (!isAddSucceed) {
                            Log.d(TAG, "handleMessage: new CompoundThread().start();");
                            newCompoundThreadCount = 0;
                            new CompoundThread().start();
                        }
                    } else {
                        // Example: if the thread stopped after five shots, the polls at 1 s, 2 s
                        // and 3 s raise the count to 1, 2 and 3, and the poll at 4 s starts
                        // CompoundThread. An empty queue also counts while the thread is still
                        // adding the last image.
                        if (forcedStop || (compoundVector != null && compoundVector.size()<1)) {
                            newCompoundThreadCount++;
                        }
                        mhander.sendEmptyMessageDelayed(MSG_NEW_COMPOUND_THREAD,1000);
                    }
                    break;
                case MSG_END_SUCCEED:
                    if (sudokuPitureDialog != null && sudokuPitureDialog.isShowing()) {
                        sudokuPitureDialog.dismiss();
                    }
                    finishAnologPanormic(false);
                    break;
                // Posted by either stitching thread. Both result messages also cancel the
                // 10-minute timeout.
                case MSG_COMPOUND_FAILED:
                    if (compoundBitmapDialog != null && compoundBitmapDialog.isShowing()) {
                        compoundBitmapDialog.dismiss();
                    }
                    customPopupWindow.showPopupWindow(getString(R.string.m2_compound_failed), degress);
                    mhander.removeMessages(MSG_COMPOUND_OUT_TIME);
                    break;
                case MSG_COMPOUND_SUCCEED:
                    if (compoundBitmapDialog != null && compoundBitmapDialog.isShowing()) {
                        compoundBitmapDialog.dismiss();
                    }
                    customPopupWindow.showPopupWindow(getString(R.string.m2_compound_complete), degress);
                    mhander.removeMessages(MSG_COMPOUND_OUT_TIME);
                    break;
                // Stitching took more than 10 minutes. Dismissing the dialog clears compounding
                // through its dismiss listener, and the shots are deleted, but the stitching
                // thread itself is not stopped.
                case MSG_COMPOUND_OUT_TIME:
                    if (compoundBitmapDialog != null && compoundBitmapDialog.isShowing()) {
                        compoundBitmapDialog.dismiss();
                    }
                    if (temporaryPath != null) {
                        deleteDirWihtFile(new File(temporaryPath));
                    }
                    break;
                // No capture completed within 8000 ms of the request. The run ends without
                // stitching, and everything is reset.
                case MSG_TAKE_PICTURE_TIME_OUT://拍摄超时
                    if (sudokuPitureDialog != null && sudokuPitureDialog.isShowing()) {
                        sudokuPitureDialog.dismiss();
                    }
                    analogPanoramicEnd(false);
                    reSetOriginalStatu();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Full re-stitch of all JPEGs in the temporary folder, used when incremental stitching did not
     * finish.
     */
    private class CompoundThread extends Thread {
        private String lastPath;
        public CompoundThread() {
            // The first shot's path is taken at construction and checked after stitching to detect
            // that the folder was removed in the meantime.
            if (pathList != null && pathList.size()>0) {//第一张照片的路径
                lastPath = pathList.get(0);
            }
        }

        @Override
        public void run() {
            // Spins until every recorded shot exists on disk, or until compounding turns false
            // because the dialog was dismissed. With an empty pathList it passes at once.
            while (AppControlModel.getInstance().compounding && !isSaveBitmap()) {
            }
            long oldtime = System.nanoTime();
            ImageStruct bk = new ImageStruct();

            // Code 0 means success, and the result is filled into bk.
            int code = NDKLoader.stitchP(bk, temporaryPath+"*.jpg");

            // If the first shot is gone (cancel or timeout deleted the folder), the thread ends
            // without posting any result.
            if (lastPath != null) {
                File file = new File(lastPath);
                if (!file.exists()) {
                    return;
                }
            }
            Log.i(TAG, "stitch code:" + code + "run: " + (System.nanoTime() - oldtime));
            if (code == 0) {
                //生成文件的逻辑
                int outQuality = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureQuality();
                Bitmap bitmap = NDKLoader.struct2Bitmap(bk, true);
                // Reserves a new media path for the panorama; getCurrentPath returns it on the
                // next line.
                CameraUtils.getInstance().saveMediaPath(false, 4, mContext);
                CameraUtils.getInstance().setShowSaveToast(true);
                String path = CameraUtils.getInstance().getCurrentPath();
                File file = new File(path);
                OutputStream os = null;
                try {
                    // Paths under the internal root are written directly. Other paths go through a
                    // Storage Access Framework URI, and a missing stream becomes a
                    // FileNotFoundException and is handled as a failure.
                    if (path.contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                        os = new FileOutputStream(file);
                    }else {
                        Uri uri = SaveMediaUtils.createOutputMediaFileSAF(path);
                        if (uri != null && BrilevexApp.getContext()!=null && BrilevexApp.getContext().getContentResolver()!=null) {
                            os = BrilevexApp.getContext().getContentResolver().openOutputStream(uri);
                        }
                    }
                    if (os != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100 - (outQuality * 20), os);
                        os.flush();
                        os.close();
                        bitmap.recycle();
                        CameraUtils.getInstance().saveMedia(path,true);
                    } else {
                        throw new FileNotFoundException(path);
                    }
                    // Success is posted before the individual shots are deleted.
                    mhander.sendEmptyMessage(MSG_COMPOUND_SUCCEED);

                    deleteDirWihtFile(new File(temporaryPath));//删除拍摄过程中的多张图片
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    deleteDirWihtFile(new File(temporaryPath));
                    mhander.sendEmptyMessage(MSG_COMPOUND_FAILED);
                } catch (IOException e) {
                    e.printStackTrace();
                    deleteDirWihtFile(new File(temporaryPath));
                    mhander.sendEmptyMessage(MSG_COMPOUND_FAILED);
                }catch (Exception e) {
                    e.printStackTrace();
                    deleteDirWihtFile(new File(temporaryPath));
                    mhander.sendEmptyMessage(MSG_COMPOUND_FAILED);
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The success path already recycled the bitmap, so recycling is guarded by
                    // isRecycled.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }

            }else {
                // A non-zero stitch code deletes the shots and posts failure.
                deleteDirWihtFile(new File(temporaryPath));
                mhander.sendEmptyMessage(MSG_COMPOUND_FAILED);
            }
        }
    }
    /**
     * Scratch field reused by isSaveBitmap for each path.
     */
    private File file;
    /**
     * Returns true only if every recorded path exists. An empty list returns true, and duplicate
     * paths make no difference.
     */
    private boolean isSaveBitmap() {
        boolean process = true;
        for (String path: pathList) {
            file = new File(path);
            if (!file.exists() ) {
                process = false;
            }
        }

        return process;
    }
    /**
     * Depth-first removal of a folder tree. It returns silently for null, a missing path or a
     * plain file. Delete results are ignored, so the folder can remain if one of its files cannot
     * be removed.
     */
    private void deleteDirWihtFile(File dir) {//清除文件夹及其内部全部文件
        Log.d(TAG, "deleteDirWihtFile: ");
        if (dir == null)
            return;
        if (!dir.exists())
            return;
        if (!dir.isDirectory())
            return;
        try {
            // 先清除文件夹的所有文件
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile())
                        file.delete(); // 删除所有文件
                    else if (file.isDirectory())
                        deleteDirWihtFile(file); // 递规的方式删除文件夹
                }
            }
            dir.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private CustomPopupWindow customPopupWindow;
    /**
     * The receiver stays registered from creation to onDestroy. RECEIVER_NOT_EXPORTED, available
     * from API 33, keeps it from receiving other apps' broadcasts. temporaryPath is set here, and
     * start_Analog_Panoramic depends on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(myReceiver, makeIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(myReceiver, makeIntentFilter());
        }
        temporaryPath = SaveMediaUtils.getBrilevexInternalPath()+ "temporary/";
        mContext = getActivity();
        customPopupWindow = new CustomPopupWindow(getActivity());
    }

    /**
     * Leaving the screen during an active run with a connected gimbal ends the run without
     * stitching, which deletes the shots taken so far.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (M2YunTaiHelper.getInstance().isBtRealConnect() && BottomMenuPictureUtils.getInstance().isTakingPicture) {
            analogPanoramicEnd(false);
        }
    }

    /**
     * Delay in ms between a capture-complete callback and queuing its path and requesting the next
     * turn.
     */
    private int interval_time = 100;
    /**
     * The order matters: hasDestroy goes first so late messages are dropped. Then the destroy
     * broadcast is sent and all messages are removed before the receiver is unregistered. Removing
     * the capture listener also stops the incremental thread, and all three retry timers are
     * cancelled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        hasDestroy = true;
        finishAnologPanormic(true);
        BottomMenuPictureUtils.getInstance().isTakingPicture = false;
        mhander.removeCallbacksAndMessages(null);
        getActivity().unregisterReceiver(myReceiver);
        setCompletePhotoListenr(false);

        if (startAnalogPanoramicRxTimer != null) {
            startAnalogPanoramicRxTimer.cancel();
        }
        startAnalogPanoramicRxTimer = null;
        if (analogPanoramicEndRxTimer != null) {
            analogPanoramicEndRxTimer.cancel();
        }
        analogPanoramicEndRxTimer = null;
        if (sendTakePhotoNextOrderRxTimer != null) {
            sendTakePhotoNextOrderRxTimer.cancel();
        }
        sendTakePhotoNextOrderRxTimer = null;
    }
    /**
     * With true, it installs the capture-complete listener that drives the next turn. With false,
     * it removes the listener, stops the incremental thread and drops queued paths. Both cases
     * reset the poll counter.
     */
    private void setCompletePhotoListenr(boolean start) {
        Log.d(TAG, "setCompletePhotoListenr: ");
        if (start) {
            M2Camera2.getInstance().setCompleteTakePhotoListener(new M2Camera2.CompleteTakePhotoListener() {
                @Override
                public void complete() {
                    // Captures that finish when no run is active are ignored.
                    if (BottomMenuPictureUtils.getInstance().isTakingPicture) {
                        // After interval_time (100 ms), on mhander's thread, the capture timeout
                        // is cleared, the current path is queued for the incremental stitcher and
                        // the next turn is requested.
                        mhander.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mhander.removeMessages(MSG_TAKE_PICTURE_TIME_OUT);
                                if (compoundVector != null) {
                                    compoundVector.add(CameraUtils.getInstance().getCurrentPath());
                                }
                                sendTakePhotoNextOrder();//发送拍摄下一张指令
                            }
                        },interval_time);
                    }
                }
            });
        }else{
            M2Camera2.getInstance().setCompleteTakePhotoListener(null);

            if (newCompoundThread!=null) {
                forcedStop = true;
                newCompoundThread = null;
            }
            if (compoundVector != null) {
                compoundVector.clear();
            }
        }
        newCompoundThreadCount =0;

    }

    /**
     * Grid dialog shown during a run, with one image cell per position.
     */
    private Dialog sudokuPitureDialog;
    private ImageView picture1;
    private ImageView picture2;
    private ImageView picture3;
    private ImageView picture4;
    private ImageView picture5;
    private ImageView picture6;
    private ImageView picture7;
    private ImageView picture8;
    private ImageView picture9;
    private View sudokupituredialogview;
    /**
     * Index 0 to 8 corresponds to cells 1 to 9, matching the 1-based photo index minus one.
     */
    private List<ImageView> pictureImageList;
    /**
     * Returns if the grid is already showing; otherwise each run builds a new dialog. The window
     * fills the screen minus the notch and is shifted down by the notch height. Example: with a
     * height of 2400 and a notch of 80, it is 2320 tall at y=80.
     */
    private void  showDialog() {
        Log.d(TAG, "showDialog: ");
        if (sudokuPitureDialog!= null && sudokuPitureDialog.isShowing()) {
            return;
        }
        sudokuPitureDialog  = new Dialog(getActivity(),R.style.MatchParentDialog);
        sudokuPitureDialog.setCancelable(false);
        sudokuPitureDialog.setCanceledOnTouchOutside(false);
        Window window = sudokuPitureDialog.getWindow();
        window.setContentView(R.layout.sudokupicturedialog);
        int width = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        int height = CameraParametersUtils.getIntance().getScreenSize().getHeight();

        int notchHeight = CameraParametersUtils.getIntance().getNotchHeight();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width  = width;
        wlp.height = height-notchHeight;
        wlp.y = notchHeight;

        window.setAttributes(wlp);
        picture1 = sudokuPitureDialog.findViewById(R.id.picture1);
        picture2 = sudokuPitureDialog.findViewById(R.id.picture2);
        picture3 = sudokuPitureDialog.findViewById(R.id.picture3);
        picture4 = sudokuPitureDialog.findViewById(R.id.picture4);
        picture5 = sudokuPitureDialog.findViewById(R.id.picture5);
        picture6 = sudokuPitureDialog.findViewById(R.id.picture6);
        picture7 = sudokuPitureDialog.findViewById(R.id.picture7);
        picture8 = sudokuPitureDialog.findViewById(R.id.picture8);
        picture9 = sudokuPitureDialog.findViewById(R.id.picture9);
        sudokupituredialogview = sudokuPitureDialog.findViewById(R.id.sudokupituredialogview);

        if (pictureImageList == null) {
            pictureImageList = new ArrayList<>();
        }
        pictureImageList.clear();
        pictureImageList.add(picture1);
        pictureImageList.add(picture2);
        pictureImageList.add(picture3);
        pictureImageList.add(picture4);
        pictureImageList.add(picture5);
        pictureImageList.add(picture6);
        pictureImageList.add(picture7);
        pictureImageList.add(picture8);
        pictureImageList.add(picture9);
        // Every cell starts as white_50, and cells turn orange as their shots complete.
        initPictureImageLinearView();
        PhoneOrientationChangeUtils.takePictureImageGridChangeDirection(sudokupituredialogview,degress,getActivity());
        //隐藏底部虚拟导航键
        utilstool.dialogSetHideBottomUIMenu(sudokuPitureDialog);
        sudokuPitureDialog.show();
    }

    private void initPictureImageLinearView() {
        Log.d(TAG, "initPictureImageLinearView: ");
        int size = pictureImageList.size();
        for (int i=0; i<size; i++) {
            pictureImageList.get(i).setBackgroundResource(R.color.white_50);
        }
    }

    private View compoundBitmapDialogWholeview;
    /**
     * Converts the 1-based photo index to a list index, so 9 becomes 8. A value of 0 or above 9,
     * or a null cell, throws, and the exception is caught and logged. If the list was never built,
     * it is rebuilt from the cell fields.
     */
    private void setPictureImageBackgroundColor(int photoIndex) {
        Log.d(TAG, "setPictureImageBackgroundColor: photoIndex ="+photoIndex);
        int index = photoIndex -1;
        if (pictureImageList == null) {
            pictureImageList = new ArrayList<>();
            pictureImageList.clear();
            pictureImageList.add(picture1);
            pictureImageList.add(picture2);
            pictureImageList.add(picture3);
            pictureImageList.add(picture4);
            pictureImageList.add(picture5);
            pictureImageList.add(picture6);
            pictureImageList.add(picture7);
            pictureImageList.add(picture8);
            pictureImageList.add(picture9);
        }
        try {
            pictureImageList.get(index).setBackgroundResource(R.color.orange);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private PreviewTrackDialog compoundBitmapDialog;
    /**
     * Returns if the dialog is already showing. The global compounding flag is set true here and
     * cleared by the dismiss listener. That flag releases CompoundThread's wait and steers the
     * give-up branch in analogPanoramicEnd.
     */
    private void showCompoundBitmapDialog() {
        Log.d(TAG, "showCompoundBitmapDialog: ");
        if (compoundBitmapDialog!= null && compoundBitmapDialog.isShowing()) {
            return;
        }
        compoundBitmapDialog = null;
        compoundBitmapDialog = new PreviewTrackDialog(getActivity(),R.style.NoDialogTitlAndTransparent);
        utilstool.dialogSetHideBottomUIMenu(compoundBitmapDialog);
        compoundBitmapDialog.show();
        AppControlModel.getInstance().compounding = true;
        compoundBitmapDialog.setCanceledOnTouchOutside(false);
        compoundBitmapDialog.setCancelable(false);
        View view = compoundBitmapDialog.getDialogView();
        Jumpoint jumpoint =  view.findViewById(R.id.jumpoint);
        TextView describe =  view.findViewById(R.id.describe);
        describe.setText(getString(R.string.m2_compound));
        compoundBitmapDialogWholeview = view.findViewById(R.id.previewtrackdialogwholeview);
        jumpoint.setUpdateUI();
        ImageView cancle_preview =  view.findViewById(R.id.cancle_preview);
        // Cancel closes the dialog and deletes the shots. A CompoundThread that then finds the
        // first shot missing ends without posting a result.
        cancle_preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compoundBitmapDialog.dismiss();
                try {
                    deleteDirWihtFile(new File(temporaryPath));//只删除文件夹以及下面的文件
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        compoundBitmapDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppControlModel.getInstance().compounding = false;
                jumpoint.stopUpdateUI();
            }
        });
        PhoneOrientationChangeUtils.updateUiToOrientationChangeDialogView(degress, compoundBitmapDialogWholeview);

    }


    /**
     * Shared queue: the main thread appends paths and NewCompoundThread removes from the head.
     * Vector's synchronized methods make single calls atomic, and FIFO order gives each shot its
     * stitch slot.
     */
    private Vector<String> compoundVector;
    private int compound_time_out = 10*60*1000;
    /**
     * Adds each shot to a native panorama session as soon as it is queued. Once all nine are
     * added, it stitches, blends and posts the result. Any early exit calls onCompleted, which
     * sets forcedStop and makes the main thread's polling fall back to CompoundThread.
     */
    private class NewCompoundThread extends Thread {
        private int index;
        private String path;
        /**
         * Resets the fragment-wide flags that this thread and the polling share.
         */
        private NewCompoundThread() {
            isAddSucceed = false;
            forcedStop = false;
            index = 0;
            path = null;
        }
        @Override
        public void run() {
            if (mContext == null) {
                onCompleted();
                return;
            }
            // The output path is reserved before any shot arrives. It is registered as media only
            // after a successful blend.
            CameraUtils.getInstance().saveMediaPath(false, 4, mContext);//先保存路径，拍摄完成后再显示
            String sudokuFilePath = CameraUtils.getInstance().getCurrentPath();
            if (TextUtils.isEmpty(sudokuFilePath)) {
                onCompleted();
                return;
            }

            String spherical = "spherical";//"cylindrical" 圆柱 、 "spherical"  球形
            // Opens a session for totalPhoto images with spherical projection and the reserved
            // output path. A result of 0 or below is treated as failure.
            long initResult = Panorama.initpanorama(totalPhoto,2,1, spherical, sudokuFilePath);

            if (initResult <= 0) {
                Log.e(TAG, "NewCompoundThread_run: initResult = "+initResult);
                onCompleted();
                return;
            }
            while (true) {
                try {
                    if (forcedStop) {
                        onCompleted();
                        break;
                    }
                    if (compoundVector == null) {
                        onCompleted();
                        break;
                    }
                    Log.d(TAG, "NewCompoundThread_run: compoundVector.size() = "+compoundVector.size()+" , index = "+index);
                    // With an empty queue, the thread sleeps 300 ms and checks again, unless all
                    // nine have already been added.
                    if (compoundVector.size()<1) {
                        if (index == totalPhoto) {
                            isAddSucceed = true;
                            break;
                        }else {
                            Thread.sleep(300);
                        }
                    } else {
                        if (index == totalPhoto) {
                            isAddSucceed = true;
                            break;
                        }
                        // index counts images taken, and the stitch slot is index-1: the first
                        // shot goes to slot 0 and the ninth to slot 8.
                        path = compoundVector.remove(0);
                        index++;
                        Log.d(TAG, "NewCompoundThread_run: path = "+path);
                        if (TextUtils.isEmpty(path)) {
                            onCompleted();
                            break;
                        }
                        if (index >=1) {
                            File file = new File(path);
                            if (!file.exists()) {
                                onCompleted();
                                break;
                            }
                        }
                        int addResult = Panorama.addimg(initResult,path,index-1);
                        if (addResult != 0) {
                            Log.e(TAG, "NewCompoundThread_run: addResult = "+addResult);
                            onCompleted();
                            break;
                        }
                        if (index == totalPhoto) {
                            isAddSucceed = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "NewCompoundThread_run: index = "+index+" , totalPhoto = "+totalPhoto+" , isAddSucceed = "+isAddSucceed);
            // onCompleted resets index to 0, so any early exit skips stitching. Only the path that
            // added all nine images reaches this block.
            if (index == totalPhoto) {
                int compoundResult = Panorama.stitching(initResult);
                if (compoundResult == 0) {
                    // Stitching success alone is not enough: the blend must also succeed before
                    // the file is registered and success is posted.
                    if (blend(temporaryPath, sudokuFilePath)) {
                        CameraUtils.getInstance().saveMedia(sudokuFilePath,true);//保存历史图片
                        mhander.sendEmptyMessage(MSG_COMPOUND_SUCCEED);
                        deleteDirWihtFile(new File(temporaryPath));//删除拍摄过程中的多张图片
                    }else {
                        Log.e(TAG, "NewCompoundThread_run: compoundResult = "+compoundResult);
                        deleteDirWihtFile(new File(temporaryPath));
                        mhander.sendEmptyMessage(MSG_COMPOUND_FAILED);
                    }
                } else {
                    Log.e(TAG, "NewCompoundThread_run: compoundResult = "+compoundResult);
                    deleteDirWihtFile(new File(temporaryPath));
                    mhander.sendEmptyMessage(MSG_COMPOUND_FAILED);
                }
                onCompleted();
            }
        }


        /**
         * Reopens a session from data in inPath and pushes the images using the CPU core count, or
         * 4 if that lookup throws. It then blends into originalFilePath and returns true only when
         * every step returns success. Only negative handles are rejected here.
         */
        private boolean blend(String inPath, String originalFilePath) {
            String spherical = "spherical";
            long handler = Panorama.initfromyaml(inPath, spherical);
            if (handler < 0) {
                Log.e(TAG, "blend: handler = "+handler);
                return false;
            }
            int numCores = 4;
            try {
                numCores = FileUtil.getNumCores();
            } catch (Exception e) {
                e.printStackTrace();
            }
            int ret = Panorama.pushimg(handler, numCores);
            if (ret != 0) {
                Log.e(TAG, "blend: ret = "+ret);
                return false;
            }
            int stitchResult = Panorama.blend(handler,originalFilePath,true);
            Log.d(TAG, "blend: stitchResult = "+stitchResult);
            return stitchResult == 0;
        }

        /**
         * Setting forcedStop also tells the main-thread polling that this thread has stopped, and
         * resetting index keeps the stitch step after the loop from running.
         */
        private void onCompleted() {
            Log.d(TAG, "NewCompoundThread_run: onCompleted");
            forcedStop = true;
            path = null;
            index = 0;
        }
    }
}
