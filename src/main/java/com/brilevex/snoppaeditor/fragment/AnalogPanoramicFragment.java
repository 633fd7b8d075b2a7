/*
 * Runs a gimbal-driven multi-shot panorama capture and stitches the shots into one saved image. A
 * start broadcast calls start_Analog_Panoramic, which sends the start order through
 * M2YunTaiHelper. The gimbal's replies arrive as broadcasts, and myReceiver turns each one into a
 * capture. Each finished capture is reported through the M2Camera2 completion listener, which
 * queues its path in compoundVector and sends the order for the next index. NewCompoundThread
 * drains that queue while shooting continues, and CompoundThread stitches the whole temporary
 * folder when the incremental stitch cannot finish. mhander carries timeouts and worker results
 * back, while forcedStop, isAddSucceed, isTakingPicture and AppControlModel.compounding are shared
 * between the UI side and the worker threads.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.brilevex.snoppaeditor.mylayout.MyScrollerView;
import com.brilevex.snoppaeditor.myutils.BottomMenuPictureUtils;
import com.brilevex.snoppaeditor.myutils.CameraUtils;
import com.brilevex.snoppaeditor.myutils.PhoneOrientationChangeUtils;
import com.brilevex.snoppaeditor.myutils.UtilFunction;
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

public class AnalogPanoramicFragment extends BaseFragmnet implements View.OnClickListener {
    private static String TAG = "AnalogPanoramicFragment";
    /**
     * Horizontal sweep in degrees sent with the start order; onclickItem sets it to 90, 180, 270
     * or 360 and derives totalPhoto from it.
     */
    private int landscape = 90;
    /**
     * Vertical value sent with the start order next to landscape; nothing in this class changes it
     * from 0.
     */
    private int lengthways = 0;
    /**
     * Number of shots in one run, landscape / 30 + 1, so 4 for the default 90-degree sweep. It
     * sizes the progress strip, decides when the last shot ends the run, and tells the native
     * stitcher how many images to expect.
     */
    private int totalPhoto = 4;
    /**
     * Delay in milliseconds between a capture completing and its path being queued and the next
     * turn order being sent.
     */
    private int interval_time = 100;
    private MyScrollerView myscrollerview;
    /**
     * hasDestroy makes mhander drop every message after onDestroy. forcedStop ends the
     * NewCompoundThread loop and stops MSG_NEW_COMPOUND_THREAD from polling further.
     */
    private boolean hasDestroy,forcedStop;
    private boolean hasinitview;
    private CustomPopupWindow customPopupWindow;
    /**
     * Thirteen progress slots in the remaining-picture dialog, enough for the 13 shots of the
     * 360-degree choice; showDialog collects them into pictureImageList in this order.
     */
    private ImageView picture1, picture2, picture3, picture4, picture5, picture6, picture7, picture8, picture9, picture10, picture11, picture12, picture13;
    private View pictureiamgelinearview, iv_analog_panoramic_cursor_view, whole_view, compoundBitmapDialogWholeview;
    private Context mContext;
    private ImageView iv_analog_panoramic_cursor;
    /**
     * Set by NewCompoundThread once all totalPhoto images were added to the native panorama.
     * mhander reads it to decide whether the whole-folder CompoundThread must run instead.
     */
    private boolean isAddSucceed;
    private NewCompoundThread newCompoundThread;
    /**
     * Queue of finished capture paths, filled by the completion listener and drained from the
     * front by NewCompoundThread. Vector's synchronized methods let both threads add and remove
     * without further locking.
     */
    private Vector<String> compoundVector;
    /**
     * Counts MSG_NEW_COMPOUND_THREAD polls that found the queue empty; after 3 such polls
     * CompoundThread is started. It is reset to 0 whenever the completion listener is set or
     * cleared.
     */
    private int newCompoundThreadCount;

    @Override
    public void setMyScrollerViewTouchEvent(MotionEvent event, boolean clicked) {
        if (myscrollerview != null) {
            // Ignored until onCreateView has found the scroller; the event is passed on together
            // with the current degress.
            myscrollerview.onTouchEvent(event, degress, clicked);
        }
    }

    @Override
    public void changOrientation(int orientation) {
        // Orientation changes that arrive before onCreateView would reach null views, so they are
        // dropped. After that, the compound dialog, the scroller width and the progress strip are
        // all re-laid out for the new orientation.
        if (!hasinitview) {//如果view 没有初始化 的话
            return;
        }
        PhoneOrientationChangeUtils.updateUiToOrientationChangeDialogView(orientation, compoundBitmapDialogWholeview);
        changeViewSize(M2YunTaiHelper.getInstance().isBtRealConnect());
        PhoneOrientationChangeUtils.takePictureImageLinearChangeDirection(pictureiamgelinearview, orientation, getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with no capture-completion listener and a zeroed retry counter; the listener is
        // installed only when the gimbal confirms a start. The receiver registered below lives
        // until onDestroy.
        setCompletePhotoListenr(false);
        getActivity().registerReceiver(myReceiver, makeIntentFilter());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires the views and listeners, then restores the last chosen sweep. Setting hasinitview
        // here makes the orientation and connection callbacks stop returning early.
        View view = inflater.inflate(R.layout.analogpanoramicfragment, null);
        customPopupWindow = new CustomPopupWindow(getActivity());
        myscrollerview = (MyScrollerView) view.findViewById(R.id.myscrollerview);
        iv_analog_panoramic_cursor = (ImageView) view.findViewById(R.id.iv_analog_panoramic_cursor);
        iv_analog_panoramic_cursor_view = view.findViewById(R.id.iv_analog_panoramic_cursor_view);
        if (AppControlModel.getInstance().bottomScrollVisible) {//滚动联屏幕的可视状态
            iv_analog_panoramic_cursor_view.setVisibility(View.INVISIBLE);
        } else {
            iv_analog_panoramic_cursor_view.setVisibility(isShowCursorView ? View.VISIBLE : View.INVISIBLE);
        }
        whole_view = view.findViewById(R.id.whole_view);
        hasinitview = true;
        iv_analog_panoramic_cursor.setOnClickListener(this);
        iv_analog_panoramic_cursor_view.setOnClickListener(this);
        bt_90 = (Button) view.findViewById(R.id.bt_90);
        bt_180 = (Button) view.findViewById(R.id.bt_180);
        bt_270 = (Button) view.findViewById(R.id.bt_270);
        bt_360 = (Button) view.findViewById(R.id.bt_360);
        bt_90.setOnClickListener(this);
        bt_180.setOnClickListener(this);
        bt_270.setOnClickListener(this);
        bt_360.setOnClickListener(this);
        setScrollerViewVisibleListener();
        // Every shot of one run is written to this folder. Both stitchers read from it, and it is
        // deleted after stitching or when a run is abandoned.
        temporaryPath = SaveMediaUtils.getBrilevexInternalPath() + "temporary/";
        mContext = getActivity();
        if (M2YunTaiHelper.getInstance().isBtRealConnect()) {
            changeViewSize(true);
        } else {
            changeViewSize(false);
        }
        // Reapplies the saved choice, 0 to 3, so landscape and totalPhoto are set before any run
        // can start.
        onclickItem(AtomAcount.getInstance().userInfo.HcameraParameter.analogpanoramic_position);
        return view;
    }

    @Override
    public void setCursorViewVisible(boolean visible) {
        if (iv_analog_panoramic_cursor_view == null) return;
        // The cursor shows only when the caller asks for it and no recording has hidden it through
        // starRecoder.
        if (visible && isShowCursorView) {
            iv_analog_panoramic_cursor_view.setVisibility(View.VISIBLE);
        } else {
            iv_analog_panoramic_cursor_view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen in the middle of a run ends the gimbal sequence without stitching,
        // which also deletes the shots taken so far.
        if (M2YunTaiHelper.getInstance().isBtRealConnect()) {//如果是已经连接了的话，
            if (BottomMenuPictureUtils.getInstance().isTakingPicture) {//如果是在模拟全景中
                analogPanoramicEnd(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set first so that any message still queued on mhander is ignored. The broadcast then
        // reports the end with isdestroy true, and the three retry timers are cancelled so none of
        // them resends an order after the fragment is gone.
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

    private void reSetOriginalStatu() {
        Log.d(TAG, "reSetOriginalStatu: ");
        // Returns to idle after a failure. It shows the scroller, reports completion, clears the
        // taking flag, drops every pending timeout on mhander and removes the temporary shots.
        finishAnologPanormic(false);
        BottomMenuPictureUtils.getInstance().isTakingPicture = false;
        mhander.removeCallbacksAndMessages(null);
        if (temporaryPath != null) {
            deleteDirWihtFile(new File(temporaryPath));
        }

    }

    private void setCompletePhotoListenr(boolean can) {
        Log.d(TAG, "setCompletePhotoListenr: ");
        // With true, each completed capture is acted on only while a run is active. With false,
        // the listener is removed, a running NewCompoundThread is told to stop and the queued
        // paths are discarded. Both cases reset the empty-poll counter.
        if (can) {
            M2Camera2.getInstance().setCompleteTakePhotoListener(new M2Camera2.CompleteTakePhotoListener() {
                @Override
                public void complete() {
                    if (BottomMenuPictureUtils.getInstance().isTakingPicture) {//需要应答了才执行
                        // Waits interval_time before moving on. It then cancels the picture
                        // timeout, queues the just-saved path for the incremental stitcher, and
                        // sends the next turn order, which ends the run after the last shot.
                        mhander.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mhander.removeMessages(MSG_TAKE_PICTURE_TIME_OUT);
                                if (compoundVector != null) {
                                    String currentPath = CameraUtils.getInstance().getCurrentPath();
                                    compoundVector.add(currentPath);
                                }
                                sendTakePhotoNextOrder();
                            }
                        }, interval_time);
                    }

                }
            });

        } else {
            // Dropping the thread reference does not stop the thread itself; forcedStop is what
            // makes its loop finish.
            M2Camera2.getInstance().setCompleteTakePhotoListener(null);
            if (newCompoundThread != null) {
                forcedStop = true;
                newCompoundThread = null;
            }
            if (compoundVector != null) {
                compoundVector.clear();
            }
        }
        newCompoundThreadCount = 0;
    }

    private void finishAnologPanormic(boolean isDestory) {
        Log.d(TAG, "finishAnologPanormic: ");
        // Shows the scroller that was hidden at start and broadcasts take_picture_complete,
        // carrying isDestory as the isdestroy extra.
        myscrollerview.setVisibility(View.VISIBLE);
        Intent intent = new Intent("take_picture_complete");
        intent.putExtra("isdestroy", isDestory);
        getActivity().sendBroadcast(intent);
    }

    private Dialog showRemainPicturedialog;

    private void showDialog() {
        Log.d(TAG, "showDialog: ");
        // If the dialog is already on screen it is left as it is, so a second call does not stack
        // dialogs.
        if (showRemainPicturedialog != null && showRemainPicturedialog.isShowing()) {
            return;
        }
        showRemainPicturedialog = new Dialog(getActivity(), R.style.MatchParentDialog);
        showRemainPicturedialog.setCancelable(false);
        showRemainPicturedialog.setCanceledOnTouchOutside(false);
        Window dialog_window = showRemainPicturedialog.getWindow();
        dialog_window.setContentView(R.layout.analogpanoraamicdialog);
        int mScreenWidth = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        int mScreenheight = CameraParametersUtils.getIntance().getScreenSize().getHeight();
        int notchHeight = CameraParametersUtils.getIntance().getNotchHeight();
        //设置window的宽高
        WindowManager.LayoutParams lp = dialog_window.getAttributes();
        // The window is sized to the full screen minus the notch and moved down by the notch
        // height.
        lp.width = mScreenWidth;
        lp.height = mScreenheight - notchHeight;
        lp.y = notchHeight;
        dialog_window.setAttributes(lp);

        picture1 = (ImageView) showRemainPicturedialog.findViewById(R.id.picture1);
        picture2 = (ImageView) showRemainPicturedialog.findViewById(R.id.picture2);
        picture3 = (ImageView) showRemainPicturedialog.findViewById(R.id.picture3);
        picture4 = (ImageView) showRemainPicturedialog.findViewById(R.id.picture4);
        picture5 = (ImageView) showRemainPicturedialog.findViewById(R.id.picture5);
        picture6 = (ImageView) showRemainPicturedialog.findViewById(R.id.picture6);
        picture7 = (ImageView) showRemainPicturedialog.findViewById(R.id.picture7);
        picture8 = (ImageView) showRemainPicturedialog.findViewById(R.id.picture8);
        picture9 = (ImageView) showRemainPicturedialog.findViewById(R.id.picture9);
        picture10 = (ImageView) showRemainPicturedialog.findViewById(R.id.picture10);
        picture11 = (ImageView) showRemainPicturedialog.findViewById(R.id.picture11);
        picture12 = (ImageView) showRemainPicturedialog.findViewById(R.id.picture12);
        picture13 = (ImageView) showRemainPicturedialog.findViewById(R.id.picture13);

        pictureiamgelinearview = showRemainPicturedialog.findViewById(R.id.pictureiamgelinearview);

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
        pictureImageList.add(picture10);
        pictureImageList.add(picture11);
        pictureImageList.add(picture12);
        pictureImageList.add(picture13);
        PhoneOrientationChangeUtils.takePictureImageLinearChangeDirection(pictureiamgelinearview, degress, getActivity());
        // Shows one empty slot per planned shot before any shot is taken.
        initPictureImageLinearView(totalPhoto);
        utilstool.dialogSetHideBottomUIMenu(showRemainPicturedialog);
        showRemainPicturedialog.show();
    }

    private void initPictureImageLinearView(int photocurrentIndex) {
        Log.d(TAG, "initPictureImageLinearView: ");
        if (pictureImageList == null) {
            return;
        }
        int length = pictureImageList.size();
        // Slots are filled from the end, so the first size - photocurrentIndex slots are hidden.
        // With 13 slots and 4 shots, slots 0 to 8 are hidden and 9 to 12 show; with 13 shots all
        // of them show. Every slot is reset to the unfilled colour.
        for (int i = 0; i < length; i++) {
            pictureImageList.get(i).setBackgroundResource(R.color.white_50);
            if (i < length - photocurrentIndex) {
                pictureImageList.get(i).setVisibility(View.INVISIBLE);
            } else {
                pictureImageList.get(i).setVisibility(View.VISIBLE);
            }
        }
    }

    private void setPictureImageBackgroundColor(int photocurrentIndex) {
        Log.d(TAG, "setPictureImageBackgroundColor: photoIndex =" + photocurrentIndex);
        if (pictureImageList == null) {
            return;
        }
        // Maps a 1-based shot number onto the visible tail of the strip. With 13 slots and
        // totalPhoto 4, shot 1 gives 13 - 4 + 1 - 1 = 9, the first visible slot, and shot 4 gives
        // 12. Results outside the list are skipped.
        int currentIndex = pictureImageList.size() - totalPhoto + photocurrentIndex - 1;
        if (currentIndex < 0) {
            return;
        }
        if (currentIndex < pictureImageList.size()) {
            try {
                pictureImageList.get(currentIndex).setBackgroundResource(R.color.orange);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showCompoundBitmapDialog() {
        Log.d(TAG, "showCompoundBitmapDialog: ");
        // Only one stitch progress dialog exists at a time; a call while it is showing changes
        // nothing.
        if (compoundBitmapDialog != null && compoundBitmapDialog.isShowing()) {
            return;
        }
        compoundBitmapDialog = null;
        compoundBitmapDialog = new PreviewTrackDialog(getActivity(), R.style.NoDialogTitlAndTransparent);
        utilstool.dialogSetHideBottomUIMenu(compoundBitmapDialog);
        compoundBitmapDialog.show();
        // compounding stays true while this dialog is up. CompoundThread's wait loop depends on
        // it, and the dismiss listener below clears it.
        AppControlModel.getInstance().compounding = true;
        compoundBitmapDialog.setCanceledOnTouchOutside(false);
        compoundBitmapDialog.setCancelable(false);
        final View view = compoundBitmapDialog.getDialogView();
        final Jumpoint jumpoint = (Jumpoint) view.findViewById(R.id.jumpoint);
        compoundBitmapDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppControlModel.getInstance().compounding = false;
                jumpoint.stopUpdateUI();
            }
        });
        TextView describe = (TextView) view.findViewById(R.id.describe);
        describe.setText(getString(R.string.m2_compound));
        compoundBitmapDialogWholeview = view.findViewById(R.id.previewtrackdialogwholeview);
        jumpoint.setUpdateUI();
        ImageView cancle_preview = (ImageView) view.findViewById(R.id.cancle_preview);
        cancle_preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compoundBitmapDialog.dismiss();
                try {
                    // Deleting the shots after a cancel lets a running CompoundThread find its
                    // first path gone and return without posting a result.
                    deleteDirWihtFile(new File(temporaryPath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        PhoneOrientationChangeUtils.updateUiToOrientationChangeDialogView(degress, compoundBitmapDialogWholeview);
    }

    private PreviewTrackDialog compoundBitmapDialog;

    @Override
    public void fragmentSetScrollerGone(boolean isgone) {
        if (myscrollerview == null) {
            return;
        }
        myscrollerview.setScrollerGone(isgone);
    }

    public void start_Analog_Panoramic() {//开始模拟全景摄像
        Log.d(TAG, "start_Analog_Panoramic: ");
        // The run is marked active first because the completion listener and the start-request
        // guard both read this flag. Paths left over from the previous run are then cleared.
        BottomMenuPictureUtils.getInstance().isTakingPicture = true;
        myscrollerview.setVisibility(View.INVISIBLE);
        pathList.clear();
        CameraUtils.getInstance().createdDirWithPath(temporaryPath, true);
        if (!SaveMediaUtils.isUseSDcard()) {//如果是内置存储模式
            File file = new File(SaveMediaUtils.getBrilevexInternalPath() + "analogPanoramic/");
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        showDialog();
        if (compoundVector != null) {
            compoundVector.clear();
        } else {
            compoundVector = new Vector<>();
        }
        // The incremental stitcher starts before the gimbal is asked to move, so it is already
        // waiting on compoundVector when the first shot arrives. Its constructor resets
        // isAddSucceed and forcedStop.
        newCompoundThread = new NewCompoundThread();
        newCompoundThread.start();
        // If this first send fails, the RxTimer below resends it. A successful start is confirmed
        // later by an analog_panoramic_start_data broadcast.
        startAnalogPanoramicSendSucceed = M2YunTaiHelper.getInstance().analogPanoramicStart(landscape, lengthways);
        if (!startAnalogPanoramicSendSucceed) {
            if (startAnalogPanoramicRxTimer == null) {
                startAnalogPanoramicRxTimer = new RxTimer();
            }
            startAnalogPanoramicRxTimer.cancel();
            startAnalogPanoramicRxTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    // Gives up once the tick number passes 5 without a successful send: the
                    // listener is cleared, the dialog dismissed and the state reset. Each earlier
                    // tick either stops the timer after a success or tries the send again.
                    if (number > 5 && !startAnalogPanoramicSendSucceed) {//多次发送都无效的话
                        startAnalogPanoramicRxTimer.cancel();
                        setCompletePhotoListenr(false);
                        if (showRemainPicturedialog != null && showRemainPicturedialog.isShowing()) {
                            showRemainPicturedialog.dismiss();
                        }
                        reSetOriginalStatu();
                    } else {
                        if (startAnalogPanoramicSendSucceed) {//确定发送成功了，退出轮询
                            startAnalogPanoramicRxTimer.cancel();
                        } else {
                            startAnalogPanoramicSendSucceed = M2YunTaiHelper.getInstance().analogPanoramicStart(landscape, lengthways);
                        }
                    }
                }
            }, "start_Analog_Panoramic");
        }
    }


    private boolean startAnalogPanoramicSendSucceed;
    private RxTimer startAnalogPanoramicRxTimer;
    private boolean analogPanoramicEndSendSucceed;
    private RxTimer analogPanoramicEndRxTimer;
    private RxTimer sendTakePhotoNextOrderRxTimer;
    private boolean sendTakePhotoNextOrderSendSucceed;

    private void analogPanoramicEnd(boolean needCompound) {
        Log.d(TAG, "analogPanoramicEnd: ");
       //结束模拟全景
        analogPanoramicEndSendSucceed = M2YunTaiHelper.getInstance().analogPanoramicEnd();
        if (!analogPanoramicEndSendSucceed) {
            if (analogPanoramicEndRxTimer == null) {
                analogPanoramicEndRxTimer = new RxTimer();
            }
            analogPanoramicEndRxTimer.cancel();
            analogPanoramicEndRxTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    if (number > 5 && !analogPanoramicEndSendSucceed) {//多次发送都无效的话
                        analogPanoramicEndRxTimer.cancel();
                        if (showRemainPicturedialog != null && showRemainPicturedialog.isShowing()) {
                            showRemainPicturedialog.dismiss();
                        }
                        // If stitching has already begun, only the capture UI is restored so the
                        // stitch can finish. Otherwise everything is reset, which also deletes the
                        // shots.
                        if (AppControlModel.getInstance().compounding) {
                            finishAnologPanormic(false);
                        } else {
                            reSetOriginalStatu();
                        }
                    } else {
                        if (analogPanoramicEndSendSucceed) {//确定发送成功了，退出轮询
                            analogPanoramicEndRxTimer.cancel();
                        } else {
                            analogPanoramicEndSendSucceed = M2YunTaiHelper.getInstance().analogPanoramicEnd();
                        }
                    }
                }
            }, "analogPanoramicEnd");
        }
        BottomMenuPictureUtils.getInstance().isTakingPicture = false;
        // true only when the last shot completed. Every other caller ends without stitching,
        // discards the shots and stops the incremental stitcher.
        if (needCompound) {
            compoundBitmap();
        } else {
            if (temporaryPath != null) {
                deleteDirWihtFile(new File(temporaryPath));
            }
            if (newCompoundThread != null) {
                forcedStop = true;
                newCompoundThread = null;
            }
        }
    }

    private int currentPhotoIndex;

    private void sendTakePhotoNextOrder() {
        Log.d(TAG, "sendTakePhotoNextOrder: currentPhotoIndex = " + currentPhotoIndex);
        // Index 0 means the gimbal has not yet reported a position, so there is nothing to
        // advance. currentPhotoIndex is changed only by the start and turn broadcasts.
        if (currentPhotoIndex == 0) {
            return;
        }
        setPictureImageBackgroundColor(currentPhotoIndex);
        // The shot just completed was the last one, for example shot 4 of 4, so the run ends and
        // stitching begins.
        if (currentPhotoIndex == totalPhoto) {
            analogPanoramicEnd(true);
            return;
        }
        // A turn broadcast that repeats currentPhotoIndex is ignored by myReceiver, so only a
        // reply carrying a different index_number triggers the next capture.
        sendTakePhotoNextOrderSendSucceed = M2YunTaiHelper.getInstance().request_AnalogPanoram_TurnTOIndex(currentPhotoIndex);
        if (!sendTakePhotoNextOrderSendSucceed) {
            if (sendTakePhotoNextOrderRxTimer == null) {
                sendTakePhotoNextOrderRxTimer = new RxTimer();
            }
            sendTakePhotoNextOrderRxTimer.cancel();
            sendTakePhotoNextOrderRxTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    if (number > 5 && !sendTakePhotoNextOrderSendSucceed) {//多次发送都无效的话
                        sendTakePhotoNextOrderRxTimer.cancel();
                        if (showRemainPicturedialog != null && showRemainPicturedialog.isShowing()) {
                            showRemainPicturedialog.dismiss();
                        }
                        // Giving up ends the run without stitching and then resets the fragment.
                        analogPanoramicEnd(false);
                        reSetOriginalStatu();
                    } else {
                        if (sendTakePhotoNextOrderSendSucceed) {//确定发送成功了，退出轮询
                            sendTakePhotoNextOrderRxTimer.cancel();
                        } else {
                            sendTakePhotoNextOrderSendSucceed = M2YunTaiHelper.getInstance().request_AnalogPanoram_TurnTOIndex(currentPhotoIndex);
                        }
                    }
                }
            }, "sendTakePhotoNextOrder");
        }
    }

    /**
     * Message codes for mhander. The values 0 to 3 are used only as local codes inside myReceiver,
     * never as handler messages.
     */
    private final static int MSG_END_SUCCEED = 4;
    private final static int MSG_COMPOUND_FAILED = 5;
    private final static int MSG_COMPOUND_OUT_TIME = 7;
    private final static int MSG_COMPOUND_SUCCEED = 6;
    private final static int MSG_YT_NORESPONSE = 8;
    private final static int MSG_TAKE_PICTURE_TIME_OUT = 9;
    private final static int MSG_NEW_COMPOUND_THREAD = 10;

    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Each action is first mapped to a small code. An unknown action keeps -1 and falls
            // through both switches without doing anything.
            int message = -1;
            Log.d(TAG, "onReceiveactiong: actiong =" + action);
            switch (action) {
                case "analog_panoramic_start_data"://开始模拟全景
                    message = 0;
                    break;
                case "analog_panoramic_end_data":
                    message = 1;
                    break;
                case "analog_panoramic_yuntai_turn_index_data":
                    message = 2;
                    break;
                case "activity_note_start_analog_panoramic":
                    message = 3;
                    break;
            }
            switch (message) {
                case 0://开始模拟全景
                    mhander.removeMessages(MSG_YT_NORESPONSE);
                    mhander.sendEmptyMessageDelayed(MSG_YT_NORESPONSE, yuntaiReponseTime);//10s没有响应就需要提示错误
                    // Every confirmed start resets the shot index and installs the completion
                    // listener, so only captures taken after the confirmation are acted on.
                    currentPhotoIndex = 0;
                    setCompletePhotoListenr(true);
                    break;
                case 1://结束模拟全景
                    mhander.removeMessages(MSG_YT_NORESPONSE);
                    mhander.sendEmptyMessage(MSG_END_SUCCEED);
                    break;
                case 2://模拟全景旋转到某个角度
                    mhander.removeMessages(MSG_YT_NORESPONSE);
                    mhander.sendEmptyMessageDelayed(MSG_YT_NORESPONSE, yuntaiReponseTime);//10s没有响应就需要提示错误
                    // A missing extra is read as index 1.
                    int currentIndex = intent.getIntExtra("index_number", 1);
                    if (currentIndex == currentPhotoIndex)//发送了很多次，接收前面几次时，什么也不做
                        return;
                    currentPhotoIndex = currentIndex;
                    CameraUtils.getInstance().saveMediaPath(false, 5, context);//给照片添加名字
                    CameraUtils.getInstance().setShowSaveToast(false);
                    M2Camera2.getInstance().lockFocus();//在移动完成之前就对焦了
                    mhander.removeMessages(MSG_TAKE_PICTURE_TIME_OUT);
                    // If the camera does not report completion within 8 seconds,
                    // MSG_TAKE_PICTURE_TIME_OUT ends and resets the run; the completion listener
                    // cancels this timeout.
                    mhander.sendEmptyMessageDelayed(MSG_TAKE_PICTURE_TIME_OUT, 8000);
                    File file = new File(temporaryPath);
                    if (!file.exists()) {
                        // A previous reset may have removed the folder. If it cannot be created
                        // again, the run ends without stitching.
                        if (!file.mkdirs()) {
                            analogPanoramicEnd(false);
                            return;
                        }
                    }
                    CameraUtils.getInstance().takeAnalogPanoramic(temporaryPath, currentPhotoIndex);
                    // pathList records every shot path for CompoundThread, which waits until all
                    // of them exist on disk.
                    pathList.add(CameraUtils.getInstance().getCurrentPath());
                    break;
                case 3:
                    // The request is ignored while a run or a stitch is still in progress, so
                    // repeated start requests do not overlap.
                    if (BottomMenuPictureUtils.getInstance().isTakingPicture) {
                        return;
                    }
                    if (compoundBitmapDialog != null && compoundBitmapDialog.isShowing()) {
                        return;
                    }
                    mhander.removeMessages(MSG_YT_NORESPONSE);
                    mhander.sendEmptyMessageDelayed(MSG_YT_NORESPONSE, yuntaiReponseTime);//10s没有响应就需要提示错误
                    start_Analog_Panoramic();
                    break;
            }
        }
    };
    /**
     * Milliseconds the gimbal has to answer each start or turn before MSG_YT_NORESPONSE aborts the
     * run.
     */
    private int yuntaiReponseTime = 10000;
    private int compound_time_out = 600000;//合成时间超过10min 就结束

    private IntentFilter makeIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("analog_panoramic_start_data");
        intentFilter.addAction("analog_panoramic_end_data");
        intentFilter.addAction("analog_panoramic_yuntai_turn_index_data");
        intentFilter.addAction("activity_note_start_analog_panoramic");
        return intentFilter;
    }

    private Handler mhander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // After onDestroy every message is dropped, including results posted by stitch threads
            // that are still running.
            if (hasDestroy) {
                return;
            }
            Log.d(TAG, "handleMessage: msg =" + msg.what);
            switch (msg.what) {
                case MSG_END_SUCCEED:
                    if (showRemainPicturedialog != null && showRemainPicturedialog.isShowing()) {
                        showRemainPicturedialog.dismiss();
                    }
                    finishAnologPanormic(false);
                    break;
                case MSG_COMPOUND_SUCCEED://合成成功
                    if (compoundBitmapDialog != null && compoundBitmapDialog.isShowing()) {
                        compoundBitmapDialog.dismiss();
                    }
                    // Both result messages cancel the compound timeout armed in compoundBitmap.
                    customPopupWindow.showPopupWindow(getString(R.string.m2_compound_complete), degress);
                    mhander.removeMessages(MSG_COMPOUND_OUT_TIME);
                    break;
                case MSG_COMPOUND_FAILED://合成失败
                    if (compoundBitmapDialog != null && compoundBitmapDialog.isShowing()) {
                        compoundBitmapDialog.dismiss();
                    }
                    customPopupWindow.showPopupWindow(getString(R.string.m2_compound_failed), degress);
                    mhander.removeMessages(MSG_COMPOUND_OUT_TIME);
                    break;
                case MSG_COMPOUND_OUT_TIME://合成超时
                    if (compoundBitmapDialog != null && compoundBitmapDialog.isShowing()) {
                        compoundBitmapDialog.dismiss();
                    }
                    // On timeout the dialog is dismissed, which clears compounding through its
                    // listener, and the shots are deleted.
                    if (temporaryPath != null) {
                        deleteDirWihtFile(new File(temporaryPath));
                    }
                    break;
                case MSG_YT_NORESPONSE://云台没有响应
                    if (showRemainPicturedialog != null && showRemainPicturedialog.isShowing()) {
                        showRemainPicturedialog.dismiss();
                    }
                    finishAnologPanormic(false);
                    BottomMenuPictureUtils.getInstance().isTakingPicture = false;
                    // With no gimbal answer, the capture UI is restored and the taking flag
                    // cleared. The incremental stitcher is told to stop and its queue emptied, but
                    // the temporary folder is left as it is.
                    if (newCompoundThread != null) {
                        forcedStop = true;
                        newCompoundThread = null;
                    }
                    if (compoundVector != null) {
                        compoundVector.clear();
                    }
                    break;
                case MSG_TAKE_PICTURE_TIME_OUT:
                    if (showRemainPicturedialog != null && showRemainPicturedialog.isShowing()) {
                        showRemainPicturedialog.dismiss();
                    }
                    // With no completion within 8 seconds, the run ends without stitching and
                    // everything pending on mhander is dropped.
                    analogPanoramicEnd(false);
                    reSetOriginalStatu();
                    break;
                case MSG_NEW_COMPOUND_THREAD:
                    mhander.removeMessages(MSG_NEW_COMPOUND_THREAD);
                    Log.d(TAG, "handleMessage: isAddSucceed = " + isAddSucceed + " , newCompoundThreadCount = " + newCompoundThreadCount);
                    // Polls once a second while the incremental stitcher is still adding images.
                    // Only polls that find the queue empty are counted. After 3 of them, or as
                    // soon as the stitcher stops early through forcedStop, CompoundThread stitches
                    // the whole folder. Once isAddSucceed is true, polling ends and
                    // NewCompoundThread posts the result itself.
                    if (!isAddSucceed && newCompoundThreadCount < 3 && !forcedStop) {
                        if (compoundVector != null && compoundVector.size() < 1) {

                            newCompoundThreadCount++;
                        }
                        mhander.sendEmptyMessageDelayed(MSG_NEW_COMPOUND_THREAD, 1000);
                    } else {
                        if (!isAddSucceed) {
                            Log.d(TAG, "handleMessage: new CompoundThread().start();");
                            newCompoundThreadCount = 0;
                            new CompoundThread().start();
                        }
                    }
                    break;
            }
        }
    };
    private String temporaryPath;
    /**
     * Paths of the shots requested in the current run; cleared at each start.
     */
    private ArrayList<String> pathList = new ArrayList<>();

    private List<ImageView> pictureImageList;

    private void compoundBitmap() {
        Log.d(TAG, "compoundBitmap: ");
        myscrollerview.setScrollerGone(true);
        // Armed before the dialog is shown, so a stitch that never reports is cut off after
        // compound_time_out.
        mhander.sendEmptyMessageDelayed(MSG_COMPOUND_OUT_TIME, compound_time_out);
        showCompoundBitmapDialog();
        // The incremental stitcher is relied on only when every shot was taken and it is still
        // running; otherwise CompoundThread stitches the folder directly. If isAddSucceed is
        // already true, nothing more is scheduled, because NewCompoundThread finishes and reports
        // on its own.
        if (currentPhotoIndex == totalPhoto && newCompoundThread != null && !forcedStop) {
            Log.d(TAG, "compoundBitmap: isAddSucceed = " + isAddSucceed);
            if (!isAddSucceed) {
                mhander.sendEmptyMessageDelayed(MSG_NEW_COMPOUND_THREAD, 1000);
            }
        } else {
            Log.d(TAG, "compoundBitmap: 111");
            new CompoundThread().start();
        }
    }

    private File file;

    private boolean isSaveBitmap() {
        boolean isSavePath = true;
        // Returns true when every recorded shot exists on disk, and also for an empty list. The
        // last file checked is left in the file field.
        for (String path : pathList) {
            file = new File(path);
            if (!file.exists()) {
                isSavePath = false;
            }
        }
        return isSavePath;
    }

    private class CompoundThread extends Thread {
        private String lastPath;

        CompoundThread() {
            // Remembers the first shot path so the thread can tell, after stitching, whether a
            // cancel deleted the folder.
            if (pathList != null && pathList.size() > 0) {
                lastPath = pathList.get(0);
            }
        }

        @Override
        public void run() {
            // Spins until every shot is on disk or the progress dialog is dismissed, which clears
            // compounding.
            while (
                    AppControlModel.getInstance().compounding && !isSaveBitmap()) {
            }
            long start = System.nanoTime();
            ImageStruct struct = new ImageStruct();
            // Stitches every jpg in the temporary folder in one native call; a result of 0 means
            // success and fills struct.
            int result = NDKLoader.stitchP(struct, temporaryPath + "*.jpg");
            // If the first shot is gone, the run was cancelled or reset in the meantime, so the
            // result is dropped without posting a message.
            if (lastPath != null && !new File(lastPath).exists()) {
                return;
            }
            Log.i(TAG, "stitch code:" + result + "run: " + (System.nanoTime() - start));
            if (result == 0) {
                int quality = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureQuality();
                Bitmap bitmap = NDKLoader.struct2Bitmap(struct, true);
                CameraUtils.getInstance().saveMediaPath(false, 5, mContext);
                CameraUtils.getInstance().setShowSaveToast(true);
                String path = CameraUtils.getInstance().getCurrentPath();
                File file = new File(path);
                OutputStream os = null;
                try {
                    // Paths on the internal storage root are written directly. Any other path goes
                    // through a content URI, and if no stream can be opened nothing is written and
                    // failure is posted.
                    if (path.contains(SaveMediaUtils.Internal_SD_Card_Root)) {//SD卡
                        os = new FileOutputStream(file);
                    } else {
                        Uri saveUri = SaveMediaUtils.createOutputMediaFileSAF(path);
                        if (saveUri != null && BrilevexApp.getContext() != null && BrilevexApp.getContext().getContentResolver() != null) {
                            os = BrilevexApp.getContext().getContentResolver().openOutputStream(saveUri);
                        }
                    }
                    if (os != null) {
                        // pictureQuality is scaled to JPEG quality as 100 - quality * 20, so 1
                        // gives 80 and 0 gives 100.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100 - quality * 20, os);
                        os.flush();
                        os.close();
                        bitmap.recycle();
                        CameraUtils.getInstance().saveMedia(path, true);
                    }
                    // A null stream means nothing was written, which is reported as failure. The
                    // shots are deleted in either case.
                    mhander.sendEmptyMessage(os != null ? MSG_COMPOUND_SUCCEED : MSG_COMPOUND_FAILED);
                    deleteDirWihtFile(new File(temporaryPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    deleteDirWihtFile(new File(temporaryPath));
                    mhander.sendEmptyMessage(MSG_COMPOUND_FAILED);
                } catch (IOException e) {
                    e.printStackTrace();
                    deleteDirWihtFile(new File(temporaryPath));
                    mhander.sendEmptyMessage(MSG_COMPOUND_FAILED);
                } catch (Exception e) {
                    e.printStackTrace();
                    deleteDirWihtFile(new File(temporaryPath));
                    mhander.sendEmptyMessage(MSG_COMPOUND_FAILED);
                } finally {
                    // On success the stream was already closed above; closing it here covers the
                    // paths that threw an exception.
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            } else {
                deleteDirWihtFile(new File(temporaryPath));
                mhander.sendEmptyMessage(MSG_COMPOUND_FAILED);
            }
        }
    }

    private void deleteDirWihtFile(File dir) {
        Log.d(TAG, "deleteDirWihtFile: ");
        try {
            // Only directories are handled. Files inside are deleted and subfolders are handled
            // recursively before the folder itself is removed, and any exception is only logged.
            if (dir == null || !dir.exists() || !dir.isDirectory())
                return;
            //获取所有的文件
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        file.delete();
                    } else if (file.isDirectory()) {
                        deleteDirWihtFile(file); // 递规的方式删除文件夹
                    }
                }
            }
            dir.delete();// 删除目录本身
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isShowCursorView = true;

    /**
     * The flag is always recorded, so onCreateView and setCursorViewVisible keep the cursor hidden.
     */
    @Override
    public void starRecoder() {
        isShowCursorView = false;
        if (iv_analog_panoramic_cursor_view != null) {
            iv_analog_panoramic_cursor_view.setVisibility(View.INVISIBLE);
        } else
            isShowCursorView = false;
    }

    /**
     * The flag is always recorded. If the view exists, the cursor is shown only while the bottom
     * scroller is hidden.
     */
    @Override
    public void stopRecoder() {
        isShowCursorView = true;
        if (iv_analog_panoramic_cursor_view != null) {
            if (!AppControlModel.getInstance().bottomScrollVisible)//没有隐藏
                iv_analog_panoramic_cursor_view.setVisibility(View.VISIBLE);
        } else
            isShowCursorView = true;
    }

    private Button bt_90, bt_180, bt_270, bt_360;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_analog_panoramic_cursor://光标
            case R.id.iv_analog_panoramic_cursor_view://滑动光标
                // Both cursor views toggle the bottom scroller.
                myscrollerview.setScroller();
                break;
            case R.id.bt_90:
                onclickItem(0);
                break;
            case R.id.bt_180:
                onclickItem(1);
                break;
            case R.id.bt_270:
                onclickItem(2);
                break;
            case R.id.bt_360:
                onclickItem(3);
                break;
        }
    }

    private void onclickItem(int position) {
        bt_90.setBackgroundResource(R.drawable.bg_panoramic);
        bt_180.setBackgroundResource(R.drawable.bg_panoramic);
        bt_270.setBackgroundResource(R.drawable.bg_panoramic);
        bt_360.setBackgroundResource(R.drawable.bg_panoramic);
        // The choice is written back to the user's camera parameters so that onCreateView restores
        // it next time.
        AtomAcount.getInstance().userInfo.HcameraParameter.analogpanoramic_position=position;
        switch (position) {
            case 0:
                landscape = 90;
                // One shot every 30 degrees plus one: 90 gives 4, 180 gives 7, 270 gives 10 and
                // 360 gives 13, matching the 13 progress slots. A position outside 0 to 3 leaves
                // every button unselected and keeps the previous values.
                totalPhoto = landscape / 30 + 1;
                bt_90.setBackgroundResource(R.drawable.bg_panoramic_selected);
                break;
            case 1:
                landscape = 180;
                totalPhoto = landscape / 30 + 1;

                bt_180.setBackgroundResource(R.drawable.bg_panoramic_selected);
                break;
            case 2:
                landscape = 270;
                totalPhoto = landscape / 30 + 1;
                bt_270.setBackgroundResource(R.drawable.bg_panoramic_selected);
                break;
            case 3:
                landscape = 360;
                totalPhoto = landscape / 30 + 1;
                bt_360.setBackgroundResource(R.drawable.bg_panoramic_selected);
                break;
        }
    }

    private void setScrollerViewVisibleListener() {//底部滑动view的隐藏与显示
        Log.d(TAG, "setScrollerViewVisibleListener: ");
        hideBottomUIMenu();
        myscrollerview.setOnMyScrollerViewVisibleListener(new MyScrollerView.OnMyScrollerViewVisibleListener() {
            @Override
            public void ScrollerViewVisible(boolean visible) {
                // The arrow icon follows the scroller state, and the state is broadcast as
                // bottomscrollerviewvisible with a visible extra.
                iv_analog_panoramic_cursor.setImageResource(visible ? R.mipmap.icon_down : R.mipmap.icon_up);
                getActivity().sendBroadcast(new Intent("bottomscrollerviewvisible").putExtra("visible", visible));
            }
        });
    }

    @Override
    public void setConnectChangeUI(boolean hasconnect) {
        if (!hasinitview) {//如果view 没有初始化 的话
            return;
        }
        changeViewSize(hasconnect);
    }

    private void changeViewSize(boolean hasconnect) {
        Log.d(TAG, "changeViewSize: hasconnect =" + hasconnect);
        RelativeLayout.LayoutParams mylayoutparames = (RelativeLayout.LayoutParams) myscrollerview.getLayoutParams();
        int selectItemWidth;
        // With the gimbal connected the scroller is 320 dp wide; without it the scroller spans the
        // screen width, and the background differs between the two cases.
        if (hasconnect) {
            selectItemWidth = UtilFunction.dip2px(getActivity(), 320);
            mylayoutparames.width = selectItemWidth;
            whole_view.setBackgroundResource(R.drawable.bg_adjust_a);
        } else {//没有连接云台
            int width = CameraParametersUtils.getIntance().getScreenSize().getWidth();
            selectItemWidth = width;
            mylayoutparames.width = selectItemWidth;
            whole_view.setBackgroundResource(R.drawable.bg_adjust_b);
        }
        myscrollerview.setLayoutParams(mylayoutparames);
    }

    private class NewCompoundThread extends Thread {
        private int index;
        private String path;

        private NewCompoundThread() {
            // Resets the shared flags on the creating thread before run starts, so a stop set for
            // the previous run does not end this one at once.
            isAddSucceed = false;
            forcedStop = false;
            index = 0;
            path = null;
        }

        @Override
        public void run() {
            // Every early exit calls onCompleted, which sets forcedStop, so the handler's poll
            // switches to CompoundThread.
            if (mContext == null) {
                onCompleted();
                return;
            }
            long handler;
            CameraUtils.getInstance().saveMediaPath(false, 5, mContext);//给照片添加名字
            String outputPath = CameraUtils.getInstance().getCurrentPath();
            if (TextUtils.isEmpty(outputPath)) {
                onCompleted();
                return;
            }
            // Opens a native panorama that expects totalPhoto images and writes to a fresh media
            // path; a result of 0 or less is an error.
            handler = Panorama.initpanorama(totalPhoto, 1, 1, "spherical", outputPath);
            if (handler <= 0) {
                Log.e(TAG, "NewCompoundThread_run: initResult = " + handler);
                onCompleted();
                return;
            }
            while (true) {
                try {
                    // Checked on every pass, so a stop set from the UI side ends the loop; while
                    // the queue is empty that is at most one 300 ms sleep later.
                    if (forcedStop || compoundVector == null) {
                        onCompleted();
                        break;
                    }
                    Log.d(TAG, "NewCompoundThread_run: compoundVector.size() = " + compoundVector.size() + " , " +
                            "index = " + index);
                    // When the queue is empty the thread waits 300 ms and looks again, unless all
                    // images were already added.
                    if (compoundVector.size() < 1) {
                        if (index == totalPhoto) {//防止解析文件出错，index没有加1
                            isAddSucceed = true;
                            break;
                        }
                        Thread.sleep(300);
                    } else {
                        if (index == totalPhoto) {//防止解析文件出错，index没有加1
                            isAddSucceed = true;
                            break;
                        }
                        // Paths are taken from the front, so shots are added in capture order.
                        // After the increment, index is 1-based and is passed to the native side
                        // 0-based, so the first shot goes in as 0.
                        path = compoundVector.remove(0);
                        index++;
                        Log.d(TAG, "NewCompoundThread_run: path = " + path);
                        if (TextUtils.isEmpty(path)) {
                            onCompleted();
                            break;
                        }
                        if (index < 1 || !new File(path).exists()) {
                            onCompleted();
                            break;
                        }
                        // Any non-zero result abandons the incremental stitch. With isAddSucceed
                        // still false, the handler then falls back to CompoundThread.
                        int addResult = Panorama.addimg(handler, path, index - 1);
                        if (addResult != 0) {
                            Log.e(TAG, "NewCompoundThread_run: addResult = " + addResult);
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
            Log.d(TAG, "NewCompoundThread_run: index = " + index + " , " +
                    "totalPhoto = " + totalPhoto + " , isAddSucceed = " + isAddSucceed);
            // onCompleted resets index to 0, so after any failed exit from the loop this block is
            // skipped and no result is posted from this thread.
            if (index == totalPhoto && isAddSucceed) {
                int compoundResult = Panorama.stitching(handler);
                // Both the native stitching step and blend must succeed. The shots are deleted in
                // either case.
                if (compoundResult != 0 || !blend(temporaryPath, outputPath)) {
                    Log.e(TAG, "NewCompoundThread_run: compoundResult = " + compoundResult);
                    deleteDirWihtFile(new File(temporaryPath));
                    mhander.sendEmptyMessage(MSG_COMPOUND_FAILED);
                } else {
                    CameraUtils.getInstance().saveMedia(outputPath, true);
                    mhander.sendEmptyMessage(MSG_COMPOUND_SUCCEED);
                    deleteDirWihtFile(new File(temporaryPath));
                }
                onCompleted();
            }
        }

        private boolean blend(String yaml, String outputPath) {
            // Rebuilds the panorama from the data under the temporary folder and blends it into
            // outputPath. A negative handle fails at once.
            long handler = Panorama.initfromyaml(yaml, "spherical");
            if (handler < 0) {
                Log.e(TAG, "blend: handler = " + handler);
                return false;
            }
            // pushimg is given the device's core count, or 4 if it cannot be read.
            int num = 4;
            try {
                num = FileUtil.getNumCores();
            } catch (Exception e) {
                e.printStackTrace();
            }
            int ret = Panorama.pushimg(handler, num);
            if (ret != 0) {
                Log.e(TAG, "blend: ret = " + ret);
                return false;
            }
            // Only a blend result of 0 counts as success.
            int stitchResult = Panorama.blend(handler, outputPath, true);
            Log.d(TAG, "blend: stitchResult = " + stitchResult);
            return stitchResult == 0;
        }

        private void onCompleted() {
            Log.d(TAG, "NewCompoundThread_run: onCompleted");
            // Marks the thread as finished for the handler's poll and clears the per-run state. It
            // is called on both success and failure paths.
            forcedStop = true;
            path = null;
            index = 0;
        }
    }
}
