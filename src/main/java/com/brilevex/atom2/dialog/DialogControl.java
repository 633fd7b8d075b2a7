/*
 * Keeps one reference per dialog type of the camera-control screen and creates, queries, updates
 * and dismisses those dialogs on request. Most show methods construct a new dialog only when the
 * previous one is missing or no longer visible; others replace the reference every time, and a few
 * update the visible dialog in place instead. Other code checks whether anything is visible
 * through hasDialogShow, which also closes two dialog types as a side effect. derecitonChange
 * pushes an orientation change to every dialog that is currently visible.
 */
package com.brilevex.atom2.dialog;

import android.content.Context;
import android.util.Log;

import com.brilevex.atom2.R;
import com.brilevex.atom2.myinterface.BleConnectErrorDialogLisener;
import com.brilevex.atom2.myinterface.GestureStartStopDialogLisener;
import com.brilevex.atom2.myinterface.NightExposureDialogLisener;
import com.brilevex.atom2.myinterface.ResetBeautyDialogLisener;
import com.brilevex.atom2.myinterface.TakingPictureInterface;
import com.brilevex.common.model.atom2.Atom2FirmWareVersionInfo;

public class DialogControl {
    private static final String TAG = "DialogControl";
    /**
     * Each field holds the last instance created for its type and is never cleared, except the
     * heat alert reference; isShowing() on it is what decides whether that dialog is treated as
     * active.
     */
    private GestureHintDialog gestureHintDialog;
    private AiHintDialog aiHintDialog;
    private FirmWareUpdateDialog firmWareUpdateDialog;
    private ProcessingDialog trackDelayProcessingDialog;
    private TakingPictureDialog takingPictureDialog;
    private GestureStartStopDialog gestureStartStopDialog;
    private PanoramicDialog panoramicDialog;
    private NightExposureDialog nightExposureDialog;
    private HintDialog hintDialog;
    private RockerFirstHintDialog rockerFirstHintDialog;
    private YuntaiPushStateHintDialog yuntaiPushStateHintDialog;
    private ControlRockerDialog controlRockerDialog;
    private ResetBeautyDialog resetBeautyDialog;
    private YuntaiHeatAlertDialog yuntaiHeatAlertDialog;
    private BleConnectErrorDialog bleConnectErrorDialog;



    /**
     * Builds a new dialog on every call, so a visible earlier instance stays on screen but is no
     * longer reachable for dismissal or orientation updates through this class.
     */
    public void showResetBeautyDialog(Context context, int orentation, ResetBeautyDialogLisener resetBeautyDialogLisener) {
        resetBeautyDialog = new ResetBeautyDialog(context, R.style.NoDialogTitlAndTransparent, orentation, resetBeautyDialogLisener);
    }

    public void showAiHintDialog(Context context, int orentation) {
        // Creates a new dialog only when none exists or the old one has been closed; a second call
        // while one is visible keeps it, and the new context and orientation are ignored.
        if (aiHintDialog == null || !aiHintDialog.isShowing()) {
            aiHintDialog = new AiHintDialog(context, R.style.NoDialogTitlAndTransparent, orentation);
        }
    }

    public void showGestureHintDialog(Context context, int orentation) {
        if (gestureHintDialog == null || !gestureHintDialog.isShowing()) {
            gestureHintDialog = new GestureHintDialog(context, R.style.NoDialogTitlAndTransparent, orentation);
        }
    }


    public void showTrackDelayProcessingDialog(Context context, int orentation) {
        if (trackDelayProcessingDialog == null || !trackDelayProcessingDialog.isShowing()) {
            trackDelayProcessingDialog = new ProcessingDialog(context, R.style.NoDialogTitlAndTransparent, orentation);
        }
    }

    /**
     * Does nothing when the dialog was never created or is already closed, so repeated calls are
     * harmless.
     */
    public void dismissTrackDelayProcessingDialog() {
        if (trackDelayProcessingDialog != null && trackDelayProcessingDialog.isShowing()) {
            trackDelayProcessingDialog.dismiss();
        }
    }


    /**
     * Always replaces the reference, like showResetBeautyDialog; later queries and dismissals only
     * see the newest instance.
     */
    public void showTakingPictureDialog(Context context, int orentation, int time, boolean hasLoadingView, TakingPictureInterface takingPictureInterface) {
        takingPictureDialog = new TakingPictureDialog(context, R.style.NoDialogTitlAndTransparent,
                orentation, time, hasLoadingView, takingPictureInterface);
    }

    public void dissmissTakingPictureDialog() {
        if (takingPictureDialog != null && takingPictureDialog.isShowing()) {
            takingPictureDialog.dismiss();
        }
    }

    public boolean takingPictureDialogIsShowing() {
        return takingPictureDialog != null && takingPictureDialog.isShowing();
    }

    public void showPanoramicDialog(Context context, int orentation) {
        if (panoramicDialog == null || !panoramicDialog.isShowing()) {
            panoramicDialog = new PanoramicDialog(context, R.style.NoDialogTitlAndTransparent, orentation);
        }
    }

    /**
     * Forwards the result only while the panoramic dialog is visible; calls made after it has
     * closed are dropped without effect.
     */
    public void panoramicDialogShowCompoundResult(boolean isSucceed) {
        if (panoramicDialog != null && panoramicDialog.isShowing()) {
            panoramicDialog.showCompoundResult(isSucceed);
        }
    }

    public boolean panoramicDialogIsShow() {
        return panoramicDialog != null && panoramicDialog.isShowing();
    }

    /**
     * Recording counts only when the dialog is visible and its recorder view reports visible, so a
     * closed dialog always reads false.
     */
    public boolean panoramicDialogisRecodering(){
        return panoramicDialog != null && panoramicDialog.isShowing()&&panoramicDialog.isRecoderViewVisible();
    }
    public boolean nightExposureDialogisRecodering(){
        return nightExposureDialog != null && nightExposureDialog.isShowing()&&nightExposureDialog.isRecoderViewVisible();
    }
    /**
     * Like the other panoramic forwarders, the remaining-picture count is ignored when the dialog
     * is not visible.
     */
    public void panoramicDialogUpdateRemainPictureUI(int count) {
        if (panoramicDialog != null && panoramicDialog.isShowing()) {
            panoramicDialog.updateRemainPictureUI(count);
        }
    }

    public void panoramicDialogShowCompoundView() {
        if (panoramicDialog != null && panoramicDialog.isShowing()) {
            panoramicDialog.showCompoundView();
        }
    }

    public boolean nightExposureDialogIsShow() {
        return nightExposureDialog != null && nightExposureDialog.isShowing();
    }

    public void nightExposureDialogShowResultView(boolean isSucceed) {
        if (nightExposureDialog != null && nightExposureDialog.isShowing()) {
            nightExposureDialog.showResultView(isSucceed);
        }
    }

    /**
     * The listener is bound only when a new dialog is built; a call while one is visible keeps the
     * old listener.
     */
    public void showNightExposureDialog(Context context, int orentation, NightExposureDialogLisener nightExposureDialogLisener) {
        if (nightExposureDialog == null || !nightExposureDialog.isShowing()) {
            nightExposureDialog = new NightExposureDialog(context, R.style.NoDialogTitlAndTransparent, orentation, nightExposureDialogLisener);
        }
    }

    /**
     * Reuses a visible hint dialog by changing its text, so rapid hints update one dialog instead
     * of stacking new ones; otherwise a new dialog is built.
     */
    public void showHintDialog(Context context, int orentation, int hintStringRes) {
        if (hintDialog != null && hintDialog.isShowing()) {
            hintDialog.setHint(hintStringRes);
        } else {
            hintDialog = new HintDialog(context, R.style.NoDialogTitlAndTransparent, orentation, hintStringRes);
        }
    }

    /**
     * Same reuse rule as the shorter overload, also passing the auto-dismiss flag to either the
     * existing or the new dialog.
     */
    public void showHintDialog(Context context, int orentation, int hintStringRes, boolean autoDissmiss) {
        if (hintDialog != null && hintDialog.isShowing()) {
            hintDialog.setHint(hintStringRes, autoDissmiss);
        } else {
            hintDialog = new HintDialog(context, R.style.NoDialogTitlAndTransparent, orentation, hintStringRes, autoDissmiss);
        }
    }


    /**
     * Returns a code for the first visible dialog in a fixed priority order, so when several are
     * visible only the highest-priority one is reported: firmware update gives 1, taking picture
     * 2, gesture start/stop 3, gesture hint 4, AI hint 5, push-state hint 6, processing 8,
     * panoramic 9, night exposure 10, control rocker 11, reset beauty 12, rocker first hint 13,
     * connection error 14, heat alert 15, and none gives -1. The hint dialog is not checked. For
     * example, with both the panoramic and night exposure dialogs visible the result is 9.
     */
    public int hasDialogShow() {
        if (firmWareUpdateDialog != null && firmWareUpdateDialog.isShowing()) {
            Log.d(TAG, "keyclick clickYuntaiConfirmKey: firmWareUpdateDialog show");
            return 1;
        } else if (takingPictureDialog != null && takingPictureDialog.isShowing()) {
            Log.d(TAG, "keyclick clickYuntaiConfirmKey: takingPictureDialog show");
            return 2;
        } else if (gestureStartStopDialog != null && gestureStartStopDialog.isShowing()) {
            Log.d(TAG, "keyclick clickYuntaiConfirmKey: gestureStartStopDialog show");
            return 3;
        } else if (gestureHintDialog != null && gestureHintDialog.isShowing()) {
            Log.d(TAG, "keyclick clickYuntaiConfirmKey: gestureHintDialog show");
            return 4;
        } else if (aiHintDialog != null && aiHintDialog.isShowing()) {
            Log.d(TAG, "keyclick clickYuntaiConfirmKey: aiHintDialog show");
            return 5;
        } else if (yuntaiPushStateHintDialog != null && yuntaiPushStateHintDialog.isShowing()) {
            Log.d(TAG, "keyclick clickYuntaiConfirmKey: yuntaiPushStateHintDialog show");
            return 6;
        } else if (trackDelayProcessingDialog != null && trackDelayProcessingDialog.isShowing()) {
            Log.d(TAG, "keyclick clickYuntaiConfirmKey: processingDialog show");
            return 8;
        } else if (panoramicDialog != null && panoramicDialog.isShowing()) {
            Log.d(TAG, "keyclick clickYuntaiConfirmKey: panoramicDialog show");
            return 9;
        } else if (nightExposureDialog != null && nightExposureDialog.isShowing()) {
            Log.d(TAG, "keyclick clickYuntaiConfirmKey: nightExposureDialog show");
            return 10;
        } else if (controlRockerDialog != null && controlRockerDialog.isShowing()) {
            // Unlike the other branches, this one also closes the dialog it found, so a query with
            // the rocker dialog on top both reports 11 and removes it.
            Log.d(TAG, "keyclick clickYuntaiConfirmKey: controlRockerDialog show");
            controlRockerDialog.dismiss();
            return 11;
        } else if (resetBeautyDialog != null && resetBeautyDialog.isShowing()) {
            resetBeautyDialog.dismiss();
            Log.d(TAG, "keyclick clickYuntaiConfirmKey: resetBeautyDialog show");
            return 12;
        } else if (rockerFirstHintDialog != null && rockerFirstHintDialog.isShowing()) {
            Log.d(TAG, "keyclick clickYuntaiConfirmKey: rockerFirstHintDialog show");
            return 13;
        }else if( bleConnectErrorDialog != null && bleConnectErrorDialog.isShowing()){
            Log.d(TAG, "keyclick clickYuntaiConfirmKey: bleConnectErrorDialog show");
            return 14;
        }else if( yuntaiHeatAlertDialog != null && yuntaiHeatAlertDialog.isShowing() ){
            Log.d(TAG, "keyclick clickYuntaiConfirmKey: yuntaiHeatAlertDialog show");
            return 15;
        }
        return -1;
    }

    public boolean gestureStartStopDialogIsShow() {
        return gestureStartStopDialog != null && gestureStartStopDialog.isShowing();
    }

    /**
     * Always builds a new dialog and replaces the reference, even when one is already visible.
     */
    public void showGestureStartStopDialog(Context context,
                                           int orentation,
                                           GestureStartStopDialogLisener gestureStartStopDialogLisener) {
        gestureStartStopDialog = new GestureStartStopDialog(context, R.style.NoDialogTitlAndTransparent, orentation, gestureStartStopDialogLisener);
    }

    public void showRockerFirstHintDialog(Context context, int orentation, int activityWidth, int activityHeight) {
        if (rockerFirstHintDialog == null || !rockerFirstHintDialog.isShowing()) {
            rockerFirstHintDialog = new RockerFirstHintDialog(context, R.style.NoDialogTitlAndTransparent, orentation, activityWidth, activityHeight);
        }
    }

    /**
     * Uses separate if statements rather than else-if, so every visible dialog receives the new
     * orientation, not just the first one found.
     */
    public void derecitonChange(int orietation) {
        if (firmWareUpdateDialog != null && firmWareUpdateDialog.isShowing()) {
            firmWareUpdateDialog.derecitonChange(orietation);
        }
        if (takingPictureDialog != null && takingPictureDialog.isShowing()) {
            takingPictureDialog.derecitonChange(orietation);
        }
        if (gestureStartStopDialog != null && gestureStartStopDialog.isShowing()) {
            gestureStartStopDialog.derecitonChange(orietation);
        }
        if (gestureHintDialog != null && gestureHintDialog.isShowing()) {
            gestureHintDialog.derecitonChange(orietation);
        }

        if (aiHintDialog != null && aiHintDialog.isShowing()) {
            aiHintDialog.derecitonChange(orietation);
        }
        if (yuntaiPushStateHintDialog != null && yuntaiPushStateHintDialog.isShowing()) {
            yuntaiPushStateHintDialog.derecitonChange(orietation);
        }
        if( yuntaiHeatAlertDialog != null && yuntaiHeatAlertDialog.isShowing() ){
            yuntaiHeatAlertDialog.derecitonChange(orietation);
        }

        if (controlRockerDialog != null && controlRockerDialog.isShowing()) {
            controlRockerDialog.derecitonChange(orietation);
        }

        if (trackDelayProcessingDialog != null && trackDelayProcessingDialog.isShowing()) {
            trackDelayProcessingDialog.derecitonChange(orietation);
        }

        if (panoramicDialog != null && panoramicDialog.isShowing()) {
            panoramicDialog.derecitonChange(orietation);
        }
        if (nightExposureDialog != null && nightExposureDialog.isShowing()) {
            nightExposureDialog.derecitonChange(orietation);
        }
        if (resetBeautyDialog != null && resetBeautyDialog.isShowing()) {
            resetBeautyDialog.derecitonChange(orietation);
        }
        if (hintDialog != null && hintDialog.isShowing()) {
            hintDialog.derecitonChange(orietation);
        }
        if (rockerFirstHintDialog != null && rockerFirstHintDialog.isShowing()) {
            rockerFirstHintDialog.derecitonChange(orietation);
        }
        if( bleConnectErrorDialog != null && bleConnectErrorDialog.isShowing() ){
            bleConnectErrorDialog.derecitonChange(orietation);
        }

    }

    public boolean controlRockerDialogIsShow() {
        return controlRockerDialog != null && controlRockerDialog.isShowing();
    }

    /**
     * Changes the push type on a visible dialog instead of opening a second one; the constructor
     * here takes state before orientation and no style.
     */
    public void showYuntaiPushStateDialog(Context context, int orentation, int state) {
        if (yuntaiPushStateHintDialog != null && yuntaiPushStateHintDialog.isShowing()) {
            yuntaiPushStateHintDialog.setPushType(state);
        } else {
            yuntaiPushStateHintDialog = new YuntaiPushStateHintDialog(context, state, orentation);
        }
    }

    /**
     * Builds the heat alert only when the reference is null, not when it is merely closed, so
     * after its first creation no new alert appears until resetYuntaiHeatAlertDialog has cleared
     * the field.
     */
    public void showYuntaiHeatAlertDialog(Context context, int orentation, int showType){
        if( yuntaiHeatAlertDialog == null ){
            yuntaiHeatAlertDialog = new YuntaiHeatAlertDialog(context, orentation, showType);
        }
    }

    /**
     * Clears the reference only once the alert is no longer visible, which lets the next
     * showYuntaiHeatAlertDialog build a fresh one; a visible alert is left in place.
     */
    public void resetYuntaiHeatAlertDialog(){
        if( yuntaiHeatAlertDialog != null && !yuntaiHeatAlertDialog.isShowing() ){
            yuntaiHeatAlertDialog = null;
        }
    }


    public boolean bleConnectErrorDialogIsShow(){
        return bleConnectErrorDialog != null && bleConnectErrorDialog.isShowing();
    }

    /**
     * Replaces the reference on every call, and the dialog is built without the style resource the
     * others use.
     */
    public  void showBleConnectErrorDialog(Context context, int orentation,int activityWidth ,int activityHeight,BleConnectErrorDialogLisener lisener){
        bleConnectErrorDialog = new BleConnectErrorDialog(context,orentation,activityWidth,activityHeight,lisener);
    }





    public void dissMissRockerFirstHintDialog() {
        if (rockerFirstHintDialog != null && rockerFirstHintDialog.isShowing()) {
            rockerFirstHintDialog.dismiss();
        }
    }

    /**
     * A forceUpdateValue of exactly 1 turns on the force flag; any other value, such as 0 or 2,
     * passes false.
     */
    public void showFirmWareUpdateDialog(Context context, int orentation, int forceUpdateValue, Atom2FirmWareVersionInfo updateInfo,
                                         Atom2FirmWareVersionInfo forceInfo) {
        firmWareUpdateDialog = new FirmWareUpdateDialog(context, R.style.NoDialogTitlAndTransparent, orentation,
                false, forceUpdateValue == 1, updateInfo, forceInfo);
    }


    /**
     * Closes the push-state dialog only when it is displaying the protect or zero-lose state;
     * other states stay visible.
     */
    public void yuntaiPushWorkingOrder() {
        if (yuntaiPushStateHintDialog != null && yuntaiPushStateHintDialog.isShowing()) {
            if (yuntaiPushStateHintDialog.showProtect
                    || yuntaiPushStateHintDialog.showZeroLose) {
                yuntaiPushStateHintDialog.dismiss();
            }
        }
    }

    /**
     * Closes the push-state dialog for the low-battery or failed-portrait-switch states, and
     * closes any visible heat alert without clearing its reference.
     */
    public void yuntaiKeyRecoderClick() {
        if (yuntaiPushStateHintDialog != null && yuntaiPushStateHintDialog.isShowing()) {
            if (yuntaiPushStateHintDialog.showLowBattery
                    || yuntaiPushStateHintDialog.showSwitchPortraitFaile) {
                yuntaiPushStateHintDialog.dismiss();
            }
        }
        if( yuntaiHeatAlertDialog != null && yuntaiHeatAlertDialog.isShowing()){
            yuntaiHeatAlertDialog.dismiss();
        }
    }


    /**
     * Switches a visible rocker dialog between gesture and rocker control in place; otherwise
     * builds a new one in the requested mode.
     */
    public void changeControlSlideViewModel(Context context, int orentation, boolean isGestureControl) {
        if (controlRockerDialog != null && controlRockerDialog.isShowing()) {
            controlRockerDialog.changeControlUI(isGestureControl);
        } else {
            controlRockerDialog = new ControlRockerDialog(context, R.style.NoDialogTitlAndTransparent, orentation, isGestureControl);
        }
    }

}
