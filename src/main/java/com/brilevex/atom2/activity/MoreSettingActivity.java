/*
 * Shows and edits the connected device's control settings: rocker speed, zoom/focus speed and
 * rocker direction reversal. It also opens two calibration dialogs, the firmware update screen and
 * a web guide. Values are read from and written into the shared Atom2Account user parameters.
 * Rocker speed and direction are also sent through the Communication singleton, and a failed send
 * is retried on an RxTimer. Device replies and link changes arrive as BroadcastActionEvent posts
 * delivered on the main thread by EventBus, and they repaint the choices, switches, firmware hint
 * and any open calibration dialog.
 */
package com.brilevex.atom2.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.communication.Communication;
import com.brilevex.atom2.dialog.ExitNullDialog;
import com.brilevex.atom2.dialog.HintDialog;
import com.brilevex.atom2.dialog.InfraredSensoCalibrationDialog;
import com.brilevex.atom2.dialog.OneKeyAdjustDialog;
import com.brilevex.atom2.model.BroadcastActionEvent;
import com.brilevex.atom2.utils.RxTimer;
import com.brilevex.atom2.utils.UpdateVersionUtil;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.atom2.Atom2FirmWareVersionInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 选项设置
 */
public class MoreSettingActivity extends BasiActivity implements View.OnClickListener {
    private static final String TAG = "MoreSettingActivitylog";
    private TextView complete;
    private View onekeyCalibration;
    private View infraredSensorCalibration;
    private View operatingGuide;
    private View firmwareUpdate;
    private TextView firmwareUpdateText;
    private TextView speedFast;
    private TextView speedMiddle;
    private TextView speedSlow;
    private TextView zoomFocusFast;
    private TextView zoomFocusMiddle;
    private TextView zoomFocusSlow;
    private Switch horizontalReverseSwitch;
    private Switch verticalReverseSwitch;

    /**
     * Kept so that events, orientation changes and a disconnect can reach the dialog while it
     * shows; a new one is built only when none is showing.
     */
    private OneKeyAdjustDialog oneKeyAdjustDialog;
    private InfraredSensoCalibrationDialog infraredSensorCalibrationDialog;
    /**
     * Retry timers for the last rocker speed and direction sends. Each failed send cancels the
     * previous timer of its kind before replacing it, so at most one retry of each kind runs at a
     * time.
     */
    private RxTimer setRockerSpeedTimer;
    private RxTimer setRockerDirectionTimer;
    /**
     * One hint dialog is shared by the not-connected and remove-phone paths: if it is showing,
     * only its text is swapped, otherwise a new one is created, so hints never stack.
     */
    private HintDialog hintDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atom2_more_settings_layout);
        initView();
        // Order matters: initView binds the views that initData writes to. initData runs before
        // initLisenter, so its setChecked calls on the switches fire no listener and send no
        // direction command to the device.
        initData();
        initLisenter();
        // Registered last, so no event handler can run before the switches and text views it
        // touches are bound.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timers stops pending retries from calling Communication after the screen
        // is gone.
        EventBus.getDefault().unregister(this);
        if (setRockerSpeedTimer != null) {
            setRockerSpeedTimer.cancel();
        }
        if (setRockerDirectionTimer != null) {
            setRockerDirectionTimer.cancel();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a dialog that is showing is laid out again; the flag is true for landscape and
        // false for any other orientation.
        if (oneKeyAdjustDialog != null && oneKeyAdjustDialog.isShowing()) {
            oneKeyAdjustDialog.resetView(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
        if (infraredSensorCalibrationDialog != null && infraredSensorCalibrationDialog.isShowing()) {
            infraredSensorCalibrationDialog.resetView(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void broadcastAction(BroadcastActionEvent event) {
        // Events with a null action are dropped, and actions not listed below fall through the
        // switch without effect.
        String action = event.getAction();
        if (null == action) {
            return;
        }
        switch (action) {
            case "yuntai_onekey_alignment":
                int onekeyProgress = event.getAnInt1();
                Log.e(TAG, "broadcastAction: YUNTAI_ONEKEY_ALIGNMENT state =" + onekeyProgress);
                // Maps the reported state to dialog status: 0 gives status 2 with retry, 1 gives
                // status 1 with retry, and any other value (for example 3) gives status 2 without
                // retry. updateAdjustStatu drops it when the dialog is not showing.
                if (onekeyProgress == 0) {
                    updateAdjustStatu(2, true);
                } else if (onekeyProgress == 1) {
                    updateAdjustStatu(1, true);
                } else {
                    updateAdjustStatu(2, false);
                }
                break;
            case "yunta_infrared_sensor_calibration":
                // The infrared status byte is passed straight to the dialog, and only while that
                // dialog is showing.
                if (infraredSensorCalibrationDialog != null && infraredSensorCalibrationDialog.isShowing()) {
                    infraredSensorCalibrationDialog.updateAdjustStatu(event.getaByte());
                }
                break;
            case "yuntai_onekey_alignment_progress":
                int progress = event.getAnInt1();
                if (oneKeyAdjustDialog != null && oneKeyAdjustDialog.isShowing()) {
                    oneKeyAdjustDialog.updateProgress(progress);
                }
                Log.e(TAG, "broadcastAction: YUNTAI_ONEKEY_ALIGNMENT_PROGRESS progress =" + progress);
                break;
            case "action_bleconnect_state_change":
                // The firmware row is refreshed on every link change, whether the link came up or
                // went down.
                changeUpdateItemUI();
                // On disconnect, any open calibration dialog is closed and the not-connected hint
                // is shown. A hint dialog already on screen is reused rather than a second one created.
                if (!event.isaBoolean()) {
                    if (oneKeyAdjustDialog != null && oneKeyAdjustDialog.isShowing()) {
                        oneKeyAdjustDialog.dismiss();
                        if (hintDialog == null || !hintDialog.isShowing()) {
                            hintDialog = new HintDialog(this, R.style.NoDialogTitlAndTransparent, 0, R.string.equipment_not_connected);
                        } else {
                            hintDialog.setHint(R.string.equipment_not_connected);
                        }
                    }
                    // If both dialogs were showing, the first branch already created the hint, so
                    // this branch only resets its text.
                    if (infraredSensorCalibrationDialog != null && infraredSensorCalibrationDialog.isShowing()) {
                        infraredSensorCalibrationDialog.dismiss();
                        if (hintDialog == null || !hintDialog.isShowing()) {
                            hintDialog = new HintDialog(this, R.style.NoDialogTitlAndTransparent, 0, R.string.equipment_not_connected);
                        } else {
                            hintDialog.setHint(R.string.equipment_not_connected);
                        }
                    }

                }
                break;
            case "atom2_query_server_firmaware_return":
                changeUpdateItemUI();
                break;
            case "atom2_firmaware_exception_state":
                changeUpdateItemUI();
                break;
            case "rocker_speed_return":
                // The position just stored in the account is repainted. changeRockerSpeed writes
                // the same value back, so nothing is sent to the device here.
                changeRockerSpeed(Atom2Account.getInstance().userInfo.yuntaiParam.rockerSpeedPosition);
                break;
            case "rocker_direction_return":
                // The listeners are attached by now, so a setChecked that changes a switch's state
                // fires its listener. That listener writes the account field and calls
                // setRockerDirection again; an unchanged state fires nothing.
                horizontalReverseSwitch.setChecked(Atom2Account.getInstance().userInfo.yuntaiParam.rocker_horizontal == 1);
                verticalReverseSwitch.setChecked(Atom2Account.getInstance().userInfo.yuntaiParam.rocker_vertical == 1);
                break;
            case "recoder_key":
                // The key is ignored while either calibration dialog is mid-adjustment, so it
                // cannot leave the screen during calibration.
                if ((oneKeyAdjustDialog != null && oneKeyAdjustDialog.isShowing() && oneKeyAdjustDialog.isAdjusting()) ||
                        (infraredSensorCalibrationDialog != null && infraredSensorCalibrationDialog.isShowing() && infraredSensorCalibrationDialog.isAdjusting())) {
                    return;
                }
                // Only a true flag opens the exit dialog, and that dialog's dismiss callback
                // finishes this activity.
                if (event.isaBoolean()) {
                    new ExitNullDialog(this, new ExitNullDialog.ExitNullDialogLisener() {
                        @Override
                        public void dissmiss() {
                            finish();
                        }
                    });

                }
                break;
            case "yunta_push_remove_phone":
                if (null != hintDialog && hintDialog.isShowing()) {
                    hintDialog.setHint(R.string.remove_phone_try_again);
                } else {
                    hintDialog = new HintDialog(this, R.style.NoDialogTitlAndTransparent, 0, R.string.remove_phone_try_again);
                }
                break;
        }
    }

    private void initView() {
        // Binds every view used later; initData, initLisenter and the event handler all
        // dereference these fields without null checks.
        complete = findViewById(R.id.complete);
        onekeyCalibration = findViewById(R.id.onekeyCalibration);
        infraredSensorCalibration = findViewById(R.id.infraredSensorCalibration);
        operatingGuide = findViewById(R.id.operatingGuide);
        firmwareUpdate = findViewById(R.id.firmwareUpdate);
        firmwareUpdateText = findViewById(R.id.firmwareUpdateText);
        speedFast = findViewById(R.id.speedFast);
        speedMiddle = findViewById(R.id.speedMiddle);
        speedSlow = findViewById(R.id.speedSlow);
        zoomFocusFast = findViewById(R.id.zoomFocusFast);
        zoomFocusMiddle = findViewById(R.id.zoomFocusMiddle);
        zoomFocusSlow = findViewById(R.id.zoomFocusSlow);
        horizontalReverseSwitch = findViewById(R.id.horizontalReverseSwitch);
        verticalReverseSwitch = findViewById(R.id.verticalReverseSwitch);
    }

    private void initData() {
        // Stored positions drive the first paint. For the direction switches, the value 1 means
        // checked and any other value means unchecked.
        changeRockerSpeed(Atom2Account.getInstance().userInfo.yuntaiParam.rockerSpeedPosition);
        changezoomFocusSpeed(Atom2Account.getInstance().userInfo.yuntaiParam.zoomFoucingSpeedPosition);
        horizontalReverseSwitch.setChecked(Atom2Account.getInstance().userInfo.yuntaiParam.rocker_horizontal == 1);
        verticalReverseSwitch.setChecked(Atom2Account.getInstance().userInfo.yuntaiParam.rocker_vertical == 1);
        changeUpdateItemUI();
    }

    private void changeUpdateItemUI() {
        // While not connected, the row shows the not-connected text and stops taking clicks. While
        // connected, it becomes clickable, and the update hint shows only when both version infos
        // exist, both have state 0 and checkVersionUpdate returns non-zero. Every other case hides
        // it.
        if (Communication.getInstance().isBtRealConnect()) {
            firmwareUpdate.setClickable(true);
            Atom2FirmWareVersionInfo yuntaiOnlineVersionInfo = Communication.getInstance().getYuntaifirmWareVersionInfo();
            Atom2FirmWareVersionInfo conteollerOnlineVersionInfo = Communication.getInstance().getLatestFirmWareVersionInfo();
            if (yuntaiOnlineVersionInfo != null && conteollerOnlineVersionInfo != null) {
                if (yuntaiOnlineVersionInfo.state == 0 && conteollerOnlineVersionInfo.state == 0) {
                    // The argument order is the controller's version info first, then the yuntai
                    // version info.
                    if (UpdateVersionUtil.checkVersionUpdate(conteollerOnlineVersionInfo, yuntaiOnlineVersionInfo) == 0) {
                        firmwareUpdateText.setVisibility(View.GONE);
                    } else {
                        firmwareUpdateText.setVisibility(View.VISIBLE);
                        firmwareUpdateText.setText(R.string.device_can_update);
                    }
                } else {
                    firmwareUpdateText.setVisibility(View.GONE);
                }
            } else {
                firmwareUpdateText.setVisibility(View.GONE);
            }
        } else {
            firmwareUpdateText.setVisibility(View.VISIBLE);
            firmwareUpdateText.setText(R.string.equipment_not_connected);
            firmwareUpdate.setClickable(false);
        }
    }

    private void initLisenter() {
        // The buttons and rows share this activity's onClick; the two switches use their own
        // change listeners.
        complete.setOnClickListener(this);
        onekeyCalibration.setOnClickListener(this);
        infraredSensorCalibration.setOnClickListener(this);
        operatingGuide.setOnClickListener(this);
        speedFast.setOnClickListener(this);
        speedMiddle.setOnClickListener(this);
        speedSlow.setOnClickListener(this);
        zoomFocusFast.setOnClickListener(this);
        zoomFocusMiddle.setOnClickListener(this);
        zoomFocusSlow.setOnClickListener(this);
        firmwareUpdate.setOnClickListener(this);
        horizontalReverseSwitch.setOnCheckedChangeListener(horizontalReverseSwitchLisener);
        verticalReverseSwitch.setOnCheckedChangeListener(verticalReverseSwitchLisener);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Ids not listed here do nothing.
        int id = v.getId();
        if (id == R.id.complete) {
            finish();
        } else if (id == R.id.onekeyCalibration) {
            onekeyCalibration();
        } else if (id == R.id.infraredSensorCalibration) {
            infraredSensorCalibration();
        } else if (id == R.id.firmwareUpdate) {
            startActivity(new Intent(this, FirmwareUpdateActivity.class));
        } else if (id == R.id.operatingGuide) {
            Intent intent = new Intent(this, WebViewAcitivity.class);
            intent.putExtra("weburl", "https://service.example/static/guide.html");
            startActivity(intent);
        } else if (id == R.id.speedFast) {
            // Rocker speed numbering is 2 fast, 1 middle and 0 slow. The send is attempted first;
            // the stored position and highlight change even when the link is down or the send
            // fails.
            setRockerSpeed(2);
            changeRockerSpeed(2);
        } else if (id == R.id.speedMiddle) {
            setRockerSpeed(1);
            changeRockerSpeed(1);
        } else if (id == R.id.speedSlow) {
            setRockerSpeed(0);
            changeRockerSpeed(0);
        } else if (id == R.id.zoomFocusFast) {
            // Zoom/focus numbering runs the other way: 0 fast, 1 middle and 2 slow. The choice is
            // only stored in the account and repainted; no Communication call is made here.
            changezoomFocusSpeed(0);
        } else if (id == R.id.zoomFocusMiddle) {
            changezoomFocusSpeed(1);
        } else if (id == R.id.zoomFocusSlow) {
            changezoomFocusSpeed(2);
        }
    }

    private CompoundButton.OnCheckedChangeListener horizontalReverseSwitchLisener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Stores 1 for reversed and 0 for normal, then sends with vertical = false for the
            // horizontal axis.
            Atom2Account.getInstance().userInfo.yuntaiParam.rocker_horizontal = isChecked ? 1 : 0;
            setRockerDirection(false, isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener verticalReverseSwitchLisener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Same as the horizontal listener, but it sends with vertical = true.
            Atom2Account.getInstance().userInfo.yuntaiParam.rocker_vertical = isChecked ? 1 : 0;
            setRockerDirection(true, isChecked);
        }
    };

    /**
     * Returns at once when the link is down. If the first send returns false, RxTimer calls the
     * action at an interval of 100 with the captured speed, until a send succeeds or the tick
     * number exceeds 5.
     */
    private void setRockerSpeed(int cur) {
        if (!Communication.getInstance().isBtRealConnect()) {
            return;
        }
        if (!Communication.getInstance().setRockerSpeed(cur)) {
            if (setRockerSpeedTimer != null) {
                setRockerSpeedTimer.cancel();
            }
            setRockerSpeedTimer = new RxTimer();
            setRockerSpeedTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    if (Communication.getInstance().setRockerSpeed(cur)) {
                        // The field is read at tick time. Any later call cancels this timer before
                        // replacing the field, so the cancel here targets the live timer.
                        setRockerSpeedTimer.cancel();
                    } else {
                        // Bounds the retries: a tick numbered 6 or higher cancels the timer even
                        // though the send still failed.
                        if (number > 5) {
                            setRockerSpeedTimer.cancel();
                        }
                    }
                }
            }, "setRockerSpeed");
        }

    }

    /**
     * Uses the same send-then-retry scheme as setRockerSpeed, with the vertical and reverse flags
     * captured for each retry.
     */
    private void setRockerDirection(boolean vertical, boolean reverse) {
        if (!Communication.getInstance().isBtRealConnect()) {
            return;
        }
        if (!Communication.getInstance().setRockerDirection(vertical, reverse)) {
            if (setRockerDirectionTimer != null) {
                setRockerDirectionTimer.cancel();
            }
            setRockerDirectionTimer = new RxTimer();
            setRockerDirectionTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    if (Communication.getInstance().setRockerDirection(vertical, reverse)) {
                        setRockerDirectionTimer.cancel();
                    } else {
                        if (number > 5) {
                            setRockerDirectionTimer.cancel();
                        }
                    }
                }
            }, "setRockerDirection");
        }
    }

    /**
     * When connected, opens the one-key dialog; otherwise shows the not-connected hint on the
     * shared hint dialog.
     */
    private void onekeyCalibration() {
        if (Communication.getInstance().isBtRealConnect()) {
            startAdjustingDialogFunction();
        } else {
            if (hintDialog != null && hintDialog.isShowing()) {
                hintDialog.setHint(R.string.equipment_not_connected);
            } else {
                hintDialog = new HintDialog(this, R.style.NoDialogTitlAndTransparent, 0, R.string.equipment_not_connected);
            }
        }
    }

    private void infraredSensorCalibration() {
        if (Communication.getInstance().isBtRealConnect()) {
            startInfraredSensorCalibration();
        } else {
            if (hintDialog != null && hintDialog.isShowing()) {
                hintDialog.setHint(R.string.equipment_not_connected);
            } else {
                hintDialog = new HintDialog(this, R.style.NoDialogTitlAndTransparent, 0, R.string.equipment_not_connected);
            }
        }
    }

    private void startAdjustingDialogFunction() {
        // A second tap while the dialog shows is ignored. The orientation is read once here, and
        // onConfigurationChanged handles later changes.
        if (oneKeyAdjustDialog != null && oneKeyAdjustDialog.isShowing()) {
            return;
        }
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        oneKeyAdjustDialog = new OneKeyAdjustDialog(this, R.style.NoDialogTitlAndTransparent, landscape);
    }

    private void startInfraredSensorCalibration() {
        if (infraredSensorCalibrationDialog != null && infraredSensorCalibrationDialog.isShowing()) {
            return;
        }
        // The landscape flag is taken from the current configuration, as for the one-key dialog.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        infraredSensorCalibrationDialog = new InfraredSensoCalibrationDialog(this, R.style.NoDialogTitlAndTransparent, landscape);

    }

    /**
     * Forwards status and retry flag only to a showing dialog; events arriving with no dialog open
     * are dropped.
     */
    private void updateAdjustStatu(int progress, boolean isRetry) {
        if (oneKeyAdjustDialog != null && oneKeyAdjustDialog.isShowing()) {
            oneKeyAdjustDialog.updateAdjustStatu(progress, isRetry);
        }
    }

    /**
     * Stores the position, resets all three options to white text on a transparent background,
     * then highlights the chosen one. A position outside 0 to 2 is still stored but leaves none
     * highlighted.
     */
    private void changeRockerSpeed(int pos) {
        Atom2Account.getInstance().userInfo.yuntaiParam.rockerSpeedPosition = pos;
        speedFast.setTextColor(getResources().getColor(R.color.white));
        speedMiddle.setTextColor(getResources().getColor(R.color.white));
        speedSlow.setTextColor(getResources().getColor(R.color.white));
        speedFast.setBackgroundResource(R.drawable.transparen_bg);
        speedMiddle.setBackgroundResource(R.drawable.transparen_bg);
        speedSlow.setBackgroundResource(R.drawable.transparen_bg);
        switch (pos) {
            case 0:
                speedSlow.setBackgroundResource(R.drawable.more_settings_block_bt_bg);
                speedSlow.setTextColor(getResources().getColor(R.color.C_F6544D));
                break;
            case 1:
                speedMiddle.setBackgroundResource(R.drawable.more_settings_block_bt_bg);
                speedMiddle.setTextColor(getResources().getColor(R.color.C_F6544D));
                break;
            case 2:
                speedFast.setBackgroundResource(R.drawable.more_settings_block_bt_bg);
                speedFast.setTextColor(getResources().getColor(R.color.C_F6544D));
                break;
        }
    }

    /**
     * Uses the same reset-then-highlight scheme, but case 0 lights the fast option and case 2 the
     * slow one, the reverse of the rocker speed mapping.
     */
    private void changezoomFocusSpeed(int pos) {
        Atom2Account.getInstance().userInfo.yuntaiParam.zoomFoucingSpeedPosition = pos;
        zoomFocusFast.setTextColor(getResources().getColor(R.color.white));
        zoomFocusMiddle.setTextColor(getResources().getColor(R.color.white));
        zoomFocusSlow.setTextColor(getResources().getColor(R.color.white));
        zoomFocusFast.setBackgroundResource(R.drawable.transparen_bg);
        zoomFocusMiddle.setBackgroundResource(R.drawable.transparen_bg);
        zoomFocusSlow.setBackgroundResource(R.drawable.transparen_bg);
        switch (pos) {
            case 0:
                zoomFocusFast.setBackgroundResource(R.drawable.more_settings_block_bt_bg);
                zoomFocusFast.setTextColor(getResources().getColor(R.color.C_F6544D));
                break;
            case 1:
                zoomFocusMiddle.setBackgroundResource(R.drawable.more_settings_block_bt_bg);
                zoomFocusMiddle.setTextColor(getResources().getColor(R.color.C_F6544D));
                break;
            case 2:
                zoomFocusSlow.setBackgroundResource(R.drawable.more_settings_block_bt_bg);
                zoomFocusSlow.setTextColor(getResources().getColor(R.color.C_F6544D));
                break;
        }
    }
}
