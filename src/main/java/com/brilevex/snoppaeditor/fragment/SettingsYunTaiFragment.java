/*
 * Runs a settings screen for a device reached through M2YunTaiHelper: level and drift calibration,
 * a contextual-model picker with custom area and speed values, and remappable keys and rocker
 * directions. Each picker selection is first written into the shared AtomAcount
 * userInfo.HcameraParameter record and then sent to the device, and onCreateView restores every
 * picker from that same record. Calibration runs in one dialog as a small state machine (prepare,
 * doing, finish) driven by its button, by result broadcasts and by a Handler timeout. A broadcast
 * receiver registered in onCreate and unregistered in onDestroy delivers calibration results and
 * the connection event that closes the dialog.
 */
package com.brilevex.snoppaeditor.fragment;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.atom2.utils.RxTimer;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.dialog.CustomPopupWindow;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.snoppaeditor.mylayout.ScrollSelectLayout;
import com.brilevex.snoppaeditor.myutils.PhoneOrientationChangeUtils;
import com.brilevex.snoppaeditor.myutils.utilstool;
import com.brilevex.snoppaeditor.myview.Jumpoint;
import com.brilevex.snoppaeditor.myview.ScrollPickerView;
import com.brilevex.snoppaeditor.myview.StringScrollPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks for the two calibration entries and the custom-key expander; orientation changes
 * arrive through changOrientation, which it overrides from BaseFragmnet.
 */
public class SettingsYunTaiFragment extends BaseFragmnet implements View.OnClickListener {

    private static final String TAG = "SettingsYunTaiFragment";
    private TextView level_calibration;
    private TextView drift_calibration;
    private Dialog startadjustingDialog;
    private View start_adjustingdialog_view;
    private ImageView adjust_hint_top_image;
    private TextView adjust_hint_top_text;
    private TextView adjust_start_hint;
    private TextView adjust_end_hint;
    private TextView start_ajust_bt;
    private View view_doing_adjust;
    private Jumpoint jumpoint;
    private CustomPopupWindow customPopupWindow;
    private TextView yuntai_calibration;
    private View custom_contextual_model;
    private View custom_key;
    private ImageView downorup;
    private ScrollSelectLayout pickview_model;
    private StringScrollPicker landscape_area;
    private StringScrollPicker landscape_speed;
    private StringScrollPicker lengthways_area;
    private StringScrollPicker lengthways_speed;
    private ScrollSelectLayout custom_key_short_press;
    private ScrollSelectLayout custom_key_long_press;
    /**
     * True after the level calibration entry is clicked, false after drift calibration; it picks
     * the dialog texts, the request sent and whether a power-on request follows at the end.
     */
    private boolean ishorizon;
    /**
     * Last rotation passed to changOrientation, reused for every popup and for the dialog layout;
     * it stays 0 until the first orientation callback.
     */
    private int degress;
    private ScrollSelectLayout custom_key_short_press_2;
    private ScrollSelectLayout custom_key_long_press_2;
    private ScrollSelectLayout custom_key_horizon;
    private ScrollSelectLayout custom_key_vertical;
    private View custom_key_view;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate rather than with the view, so it stays active across view
        // recreation until the matching unregister in onDestroy.
        getActivity().registerReceiver(myReceiver,makeFilter());
    }
    /**
     * Both calibration result actions are handled the same way by the receiver, so either one
     * finishes whichever calibration is running.
     */
    private IntentFilter makeFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("yuntai_drift_calibration");
        intentFilter.addAction("yuntai_horizontal_alignment");
        intentFilter.addAction("yuntai_contextual_model");
        intentFilter.addAction("com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS");
        return intentFilter;
    }
    /**
     * Result of the last calibration request send, read right after it is set to choose between
     * the doing state and the failure popup.
     */
    private boolean sendSucced;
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
            switch (action) {
                case "yuntai_drift_calibration":
                case "yuntai_horizontal_alignment":
                    // A missing extra counts as failure; the result is applied only while the
                    // dialog is showing, so a broadcast that arrives after the dialog closed
                    // changes nothing, and moving to finish also clears the pending timeout.
                    boolean success = intent.getBooleanExtra("success", false);
                    if (startadjustingDialog != null && startadjustingDialog.isShowing()) {
                        changeAdjustDialogView(finishAdjust, success);
                    }
                    break;
                case "yuntai_contextual_model":
                    intent.getIntExtra("model", 0);
                    break;
                case "com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS":
                    // A drift calibration that has not started yet keeps its dialog open
                    if (startadjustingDialog != null && startadjustingDialog.isShowing()
                            && (ishorizon || adjustStatu != prepareAdjust)) {
                        // Dismissing also runs the OnDismissListener set in
                        // startAdjustingDialogFunction, which sends the visible broadcast and
                        // stops the Jumpoint animation.
                        startadjustingDialog.dismiss();
                        mHandler.removeMessages(msg_adjust_time_out);
                        AppControlModel.getInstance().horizontal_alignment = false;
                        AppControlModel.getInstance().drift_calibration = false;
                    }
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before initContextualModel, because the pickers get their entry lists
        // in setScrollViewDate before positions from the stored record are applied.
        View rootView = inflater.inflate(R.layout.settingsyuntaifragment, null);
        initView(rootView);
        initContextualModel();
        return rootView;
    }

    private void initContextualModel() {
        // Stored values are indices into the lists built in setScrollViewDate: model 0, 1 or 2,
        // area and speed 0 to 2, keys 0 to 6, rocker directions 0 or 1.
        pickview_model.setSelectedPosition(AtomAcount.getInstance().userInfo.HcameraParameter.contextualModelIndex);
        landscape_area.setSelectedPosition(AtomAcount.getInstance().userInfo.HcameraParameter.landscapeArea);
        landscape_speed.setSelectedPosition(AtomAcount.getInstance().userInfo.HcameraParameter.landscapeSpeed);
        lengthways_speed.setSelectedPosition(AtomAcount.getInstance().userInfo.HcameraParameter.lengthwaysSpeed);
        lengthways_area.setSelectedPosition(AtomAcount.getInstance().userInfo.HcameraParameter.lengthwaysArea);

        custom_key_short_press.setSelectedPosition(AtomAcount.getInstance().userInfo.HcameraParameter.key1_s);
        custom_key_long_press.setSelectedPosition(AtomAcount.getInstance().userInfo.HcameraParameter.key1_l);
        custom_key_short_press_2.setSelectedPosition(AtomAcount.getInstance().userInfo.HcameraParameter.key2_s);
        custom_key_long_press_2.setSelectedPosition(AtomAcount.getInstance().userInfo.HcameraParameter.key2_l);

        custom_key_horizon.setSelectedPosition(AtomAcount.getInstance().userInfo.HcameraParameter.rocker_horizontal);
        custom_key_vertical.setSelectedPosition(AtomAcount.getInstance().userInfo.HcameraParameter.rocker_vertical);
        // The model, area and speed listeners are attached only after the stored positions are
        // applied; the key and rocker listeners were already attached in initView.
        pickview_model.setOnSelectedListener(mContextualModelChangeListener);
        landscape_area.setOnSelectedListener(mlandscape_areaChangeListener);
        landscape_speed.setOnSelectedListener(mlandscape_speedChangeListener);
        lengthways_area.setOnSelectedListener(lengthways_areaChangeListener);
        lengthways_speed.setOnSelectedListener(lengthways_speedChangeListener);
    }

    /**
     * Creates the popup used for error messages, binds the views, wires the click entries and then
     * attaches the key listeners and fills every picker with its entries.
     */
    private void initView(View contentView) {
        customPopupWindow = new CustomPopupWindow(getActivity());
        level_calibration = contentView.findViewById(R.id.level_calibration);
        level_calibration.setOnClickListener(this);
        drift_calibration = contentView.findViewById(R.id.drift_calibration);
        drift_calibration.setOnClickListener(this);
        custom_contextual_model = contentView.findViewById(R.id.custom_contextual_model);
        custom_key = contentView.findViewById(R.id.custom_key);
        custom_key_view = contentView.findViewById(R.id.custom_key_view);
        yuntai_calibration = contentView.findViewById(R.id.yuntai_calibration);
        downorup = contentView.findViewById(R.id.downorup);
        yuntai_calibration.setOnClickListener(this);
        custom_key.setOnClickListener(this);
        pickview_model = contentView.findViewById(R.id.pickview_model);
        landscape_area = contentView.findViewById(R.id.landscape_area);
        landscape_speed = contentView.findViewById(R.id.landscape_speed);
        lengthways_area = contentView.findViewById(R.id.lengthways_area);
        lengthways_speed = contentView.findViewById(R.id.lengthways_speed);

        custom_key_short_press = contentView.findViewById(R.id.custom_key_short_press);
        custom_key_long_press = contentView.findViewById(R.id.custom_key_long_press);
        custom_key_short_press_2 = contentView.findViewById(R.id.custom_key_short_press_2);
        custom_key_long_press_2 = contentView.findViewById(R.id.custom_key_long_press_2);
        custom_key_horizon = contentView.findViewById(R.id.custom_key_horizon);
        custom_key_vertical = contentView.findViewById(R.id.custom_key_vertical);
        setKeyScrollListener();
        setScrollViewDate();
    }

    /**
     * Each key picker stores its position and sends a fixed slot number with the action number
     * position + 1: key1 short is slot 1, key1 long 2, key2 short 3, key2 long 4; for example
     * picking the third entry (position 2) on key2 long press sends (4, 3).
     */
    private void setKeyScrollListener() {
        custom_key_short_press.setOnSelectedListener(new ScrollSelectLayout.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                AtomAcount.getInstance().userInfo.HcameraParameter.key1_s = position;
                M2YunTaiHelper.getInstance().settingssCustom_Key_Model(1, position + 1);
            }
        });
        custom_key_long_press.setOnSelectedListener(new ScrollSelectLayout.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                AtomAcount.getInstance().userInfo.HcameraParameter.key1_l = position;
                M2YunTaiHelper.getInstance().settingssCustom_Key_Model(2, position + 1);
            }
        });
        custom_key_short_press_2.setOnSelectedListener(new ScrollSelectLayout.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                AtomAcount.getInstance().userInfo.HcameraParameter.key2_s = position;
                M2YunTaiHelper.getInstance().settingssCustom_Key_Model(3, position + 1);
            }
        });
        custom_key_long_press_2.setOnSelectedListener(new ScrollSelectLayout.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                AtomAcount.getInstance().userInfo.HcameraParameter.key2_l = position;
                M2YunTaiHelper.getInstance().settingssCustom_Key_Model(4, position + 1);
            }
        });
        custom_key_horizon.setOnSelectedListener(new ScrollSelectLayout.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                // Any position other than 0 counts as reversed; the list has two entries, so
                // position 1 means reversed, and the horizontal rocker passes false as the first
                // argument while the vertical one passes true.
                boolean isReversed = position == 0 ? false : true;
                AtomAcount.getInstance().userInfo.HcameraParameter.rocker_horizontal = position;
                M2YunTaiHelper.getInstance().setRockerDirection(false, isReversed);
            }
        });
        custom_key_vertical.setOnSelectedListener(new ScrollSelectLayout.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                AtomAcount.getInstance().userInfo.HcameraParameter.rocker_vertical = position;
                boolean isReversed = position == 0 ? false : true;
                M2YunTaiHelper.getInstance().setRockerDirection(true, isReversed);
            }
        });
    }

    /**
     * The order of entries added here fixes what each stored and sent index means, so reordering a
     * list changes the values sent to the device and misreads values already saved.
     */
    private void setScrollViewDate() {
        List<String> pickview_model_list = new ArrayList<>();
        pickview_model_list.clear();
        pickview_model_list.add(getString(R.string.m2_runing_model));
        pickview_model_list.add(getString(R.string.m2_walk_model));
        pickview_model_list.add(getString(R.string.m2_custom));
        pickview_model.setData(pickview_model_list);
        List<String> list_1 = new ArrayList<>();
        list_1.clear();
        list_1.clear();
        list_1.add(getString(R.string.m2_little));
        list_1.add(getString(R.string.m2_middle));
        list_1.add(getString(R.string.m2_big));
        // The same area list backs both area pickers, and the same speed list backs both speed
        // pickers.
        landscape_area.setData(list_1);
        lengthways_area.setData(list_1);
        List<String> list_2 = new ArrayList<>();
        list_2.clear();
        list_2.add(getString(R.string.m2_slow));
        list_2.add(getString(R.string.m2_middle));
        list_2.add(getString(R.string.m2_fast));
        lengthways_speed.setData(list_2);
        landscape_speed.setData(list_2);

        // These seven actions are shared by all four key pickers, so the action numbers sent run
        // from 1 for the first entry to 7 for the last.
        List<String> key_short_press_list = new ArrayList<>();
        key_short_press_list.add(getString(R.string.m2_key_model_change));
        key_short_press_list.add(getString(R.string.m2_key_landscape_switch));
        key_short_press_list.add(getString(R.string.m2_key_wireless_charging_switch));
        key_short_press_list.add(getString(R.string.m2_key_switch_back_and_forth_180_degrees));
        key_short_press_list.add(getString(R.string.m2_key_switch_the_front_and_rear_cameras));
        key_short_press_list.add(getString(R.string.m2_key_adjust_parameter));
        key_short_press_list.add(getString(R.string.m2_scenarios));
        custom_key_short_press.setData(key_short_press_list);
        custom_key_long_press.setData(key_short_press_list);
        custom_key_short_press_2.setData(key_short_press_list);
        custom_key_long_press_2.setData(key_short_press_list);
        List<String> key_short_horizon_list = new ArrayList<>();
        // Two entries only; the rocker listeners treat position 0 as default and any other
        // position as reversed.
        key_short_horizon_list.add(getString(R.string.m2_default));
        key_short_horizon_list.add(getString(R.string.m2_reverse));
        custom_key_horizon.setData(key_short_horizon_list);
        custom_key_vertical.setData(key_short_horizon_list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver from onCreate, drops a pending timeout so the handler no longer
        // touches the dialog, and stops any power-on retry timer.
        getActivity().unregisterReceiver(myReceiver);
        mHandler.removeMessages(msg_adjust_time_out);
        if (rxTimer != null) {
            rxTimer.cancel();
        }
        rxTimer = null;
    }

    /**
     * adjustStatu starts at -1, matching none of the three states, until the first dialog is
     * built; msg_adjust_time_out and doingAdjust share the value 1 but are used in separate
     * places.
     */
    private static final int msg_adjust_time_out = 1;
    private static final int prepareAdjust = 0;
    private static final int doingAdjust = 1;
    private static final int finishAdjust = 2;
    private int adjustStatu = -1;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * fragment; the timeout only turns into a failed finish while the dialog is still showing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == msg_adjust_time_out) {
                mHandler.removeMessages(msg_adjust_time_out);
                if (startadjustingDialog != null && startadjustingDialog.isShowing()){
                    changeAdjustDialogView(finishAdjust, false);
                }
            }
        }
    };


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.level_calibration) {
            ishorizon = true;
            // The calibration dialog opens only with a live connection; otherwise a popup, rotated
            // by the current degress, reports that the device is not connected.
            if (M2YunTaiHelper.getInstance().isBtRealConnect()) {
                startAdjustingDialogFunction();
            } else {
                customPopupWindow.showPopupWindow(getString(R.string.m2_equipment_not_connected), degress);
            }
        } else if (id == R.id.drift_calibration) {
            ishorizon = false;
            if (M2YunTaiHelper.getInstance().isBtRealConnect()) {
                startAdjustingDialogFunction();
            } else {
                customPopupWindow.showPopupWindow(getString(R.string.m2_equipment_not_connected), degress);
            }

        } else if (id == R.id.custom_key) {
            // Toggles the custom-key section and swaps the arrow icon to match its new visibility.
            if (custom_key_view.getVisibility() == View.VISIBLE) {
                custom_key_view.setVisibility(View.GONE);
                downorup.setBackgroundResource(R.mipmap.icon_down);
            } else {
                custom_key_view.setVisibility(View.VISIBLE);
                downorup.setBackgroundResource(R.mipmap.menu_icon_up);
            }
        }
    }
    /**
     * Each custom area or speed listener stores its own value and then resends the whole custom
     * set through setContextualModel, so the other three values come from the stored record.
     */
    private ScrollPickerView.OnSelectedListener mlandscape_areaChangeListener = new ScrollPickerView.OnSelectedListener() {
        @Override
        public void onSelected(ScrollPickerView scrollPickerView, int position) {
            AtomAcount.getInstance().userInfo.HcameraParameter.landscapeArea = position;
            setContextualModel();
        }
    };
    private ScrollPickerView.OnSelectedListener mlandscape_speedChangeListener = new ScrollPickerView.OnSelectedListener() {
        @Override
        public void onSelected(ScrollPickerView scrollPickerView, int position) {
            AtomAcount.getInstance().userInfo.HcameraParameter.landscapeSpeed = position;
            setContextualModel();
        }
    };
    private ScrollPickerView.OnSelectedListener lengthways_areaChangeListener = new ScrollPickerView.OnSelectedListener() {
        @Override
        public void onSelected(ScrollPickerView scrollPickerView, int position) {
            AtomAcount.getInstance().userInfo.HcameraParameter.lengthwaysArea = position;
            setContextualModel();
        }
    };
    private ScrollPickerView.OnSelectedListener lengthways_speedChangeListener = new ScrollPickerView.OnSelectedListener() {
        @Override
        public void onSelected(ScrollPickerView scrollPickerView, int position) {
            AtomAcount.getInstance().userInfo.HcameraParameter.lengthwaysSpeed = position;
            setContextualModel();
        }
    };

    /**
     * Sends model 2 with the arguments in the order landscape speed, lengthways speed, landscape
     * area, lengthways area; for example landscape area big (2), landscape speed slow (0),
     * lengthways area little (0), lengthways speed fast (2) sends (2, 0, 2, 2, 0).
     */
    private void setContextualModel() {
        M2YunTaiHelper.getInstance().requestYunTai_Contextual_Model_Setingg
                (2,
                        AtomAcount.getInstance().userInfo.HcameraParameter.landscapeSpeed,
                        AtomAcount.getInstance().userInfo.HcameraParameter.lengthwaysSpeed,
                        AtomAcount.getInstance().userInfo.HcameraParameter.landscapeArea,
                        AtomAcount.getInstance().userInfo.HcameraParameter.lengthwaysArea);
    }

    private ScrollSelectLayout.OnSelectedListener mContextualModelChangeListener = new ScrollSelectLayout.OnSelectedListener() {
        @Override
        public void onSelected(ScrollPickerView scrollPickerView, int position) {
            AtomAcount.getInstance().userInfo.HcameraParameter.contextualModelIndex = position;
            // The two preset models hide the custom panel and send zeros for all four values; only
            // position 2 shows the panel and sends the stored custom values, and any other
            // position just stores the index.
            switch (position) {
                case 0:
                    custom_contextual_model.setVisibility(View.GONE);
                    M2YunTaiHelper.getInstance().requestYunTai_Contextual_Model_Setingg
                            (0,
                                    0,
                                    0,
                                    0,
                                    0);
                    break;
                case 1:
                    custom_contextual_model.setVisibility(View.GONE);
                    M2YunTaiHelper.getInstance().requestYunTai_Contextual_Model_Setingg
                            (1,
                                    0,
                                    0,
                                    0,
                                    0);
                    break;
                case 2:
                    custom_contextual_model.setVisibility(View.VISIBLE);
                    setContextualModel();
                    break;
            }
        }
    };

    /**
     * Returns early if a dialog is already showing, so repeated taps never stack dialogs;
     * otherwise it builds a new Dialog each time and rebinds all dialog view fields to it.
     */
    private void startAdjustingDialogFunction() {
        if (startadjustingDialog != null && startadjustingDialog.isShowing()) {
            return;
        }
        startadjustingDialog = new Dialog(getActivity(), R.style.NoDialogTitle);
        startadjustingDialog.setCancelable(false);
        startadjustingDialog.setContentView(R.layout.adjust_start_hint_dialog);
        start_adjustingdialog_view = startadjustingDialog.findViewById(R.id.start_adjustingdialog_view);
        adjust_hint_top_image = (ImageView) startadjustingDialog.findViewById(R.id.adjust_hint_top_image);
        adjust_hint_top_text = (TextView) startadjustingDialog.findViewById(R.id.adjust_hint_top_text);
        adjust_start_hint = (TextView) startadjustingDialog.findViewById(R.id.adjust_start_hint);
        adjust_end_hint = (TextView) startadjustingDialog.findViewById(R.id.adjust_end_hint);
        view_doing_adjust = startadjustingDialog.findViewById(R.id.view_doing_adjust);
        start_ajust_bt = (TextView) startadjustingDialog.findViewById(R.id.start_ajust_bt);
        jumpoint = (Jumpoint) startadjustingDialog.findViewById(R.id.jumpoint);
        // Must run before show so the texts match the chosen calibration; in the prepare state the
        // success flag is not read.
        changeAdjustDialogView(prepareAdjust, true);
        start_ajust_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's action depends on the state: in prepare it sends the request, in
                // finish it closes the dialog, and during doing it is hidden.
                if (adjustStatu == prepareAdjust) {
                    if (ishorizon) {
                        sendSucced = M2YunTaiHelper.getInstance().requestYunTai_HORIZONTAL_ALIGNMENT(1);
                        // The AppControlModel flag is set before the send result is checked, so a
                        // failed send clears both flags again and closes the dialog after showing
                        // a popup.
                        AppControlModel.getInstance().horizontal_alignment = true;
                    } else {
                        sendSucced = M2YunTaiHelper.getInstance().requestYunTai_DRIFT_CALIBRATION(1);
                        AppControlModel.getInstance().drift_calibration = true;
                    }
                    if (sendSucced) {
                        changeAdjustDialogView(doingAdjust, true);
                    } else {
                        int msg_id = ishorizon ? R.string.m2_faile_horizontal_calibration : R.string.m2_drift_calibration_failure;
                        customPopupWindow.showPopupWindow(getString(msg_id), degress);
                        AppControlModel.getInstance().horizontal_alignment = false;
                        AppControlModel.getInstance().drift_calibration = false;
                        startadjustingDialog.dismiss();
                    }
                } else if (adjustStatu == finishAdjust) {
                    // After a level calibration the power-on request is sent whether it succeeded
                    // or failed, matching the restart button text; a drift calibration just
                    // closes.
                    if (ishorizon) {
                        requestYunTai_Power_On();
                    }
                    startadjustingDialog.dismiss();
                }
            }
        });
        startadjustingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Runs for every way the dialog closes: the button, cancel in prepare, or the
                // match-success broadcast, so flags, timeout and animation are always reset there.
                getActivity().sendBroadcast(new Intent("settingsactivity_visible"));
                AppControlModel.getInstance().horizontal_alignment = false;
                AppControlModel.getInstance().drift_calibration = false;
                mHandler.removeMessages(msg_adjust_time_out);
                jumpoint.stopUpdateUI();
            }
        });
        // The dialog is shown before the invisible broadcast is sent, and the visible broadcast in
        // the dismiss listener restores it.
        utilstool.dialogSetHideBottomUIMenu(startadjustingDialog);
        startadjustingDialog.show();
        getActivity().sendBroadcast(new Intent("settingsactivity_invisible"));
        // Applies the current degress rotation to the newly built dialog view.
        PhoneOrientationChangeUtils.updateUiToOrientationChangeDialogView(degress, start_adjustingdialog_view);
    }


    /**
     * Records the new state first, so the button and the receiver act on it, and clears any
     * pending timeout on every call so only the doing state keeps one armed.
     */
    private void changeAdjustDialogView(int statu, boolean adjustSucced) {
        Log.d(TAG, "changeAdjustDialogView: statu =" + statu + ",adjustSucced =" + adjustSucced);
        adjustStatu = statu;
        mHandler.removeMessages(msg_adjust_time_out);
        switch (statu) {
            case prepareAdjust:
                if (ishorizon) {
                    adjust_hint_top_image.setBackgroundResource(R.mipmap.gimbal);
                    adjust_start_hint.setText(R.string.m2_adjust_hint_string_1);
                    adjust_hint_top_text.setVisibility(View.GONE);
                } else {
                    adjust_hint_top_image.setBackgroundResource(R.mipmap.gimbal_py);
                    adjust_start_hint.setText(getString(R.string.m2_start_ajust_hint_2));
                    adjust_hint_top_text.setVisibility(View.VISIBLE);
                }
                adjust_hint_top_image.setVisibility(View.VISIBLE);
                start_ajust_bt.setVisibility(View.VISIBLE);
                adjust_start_hint .setVisibility(View.VISIBLE);
                adjust_end_hint.setVisibility(View.GONE);
                view_doing_adjust.setVisibility(View.GONE);
                // The prepare state can be cancelled by back or an outside touch; the doing state
                // turns both off so a running calibration can only end by result, timeout or match
                // success.
                startadjustingDialog.setCancelable(true);
                startadjustingDialog.setCanceledOnTouchOutside(true);
                break;
            case doingAdjust:
                // Calibration times out after two minutes without a result
                mHandler.sendEmptyMessageDelayed(msg_adjust_time_out, 120000);
                start_ajust_bt.setVisibility(View.GONE);
                adjust_start_hint.setVisibility(View.GONE);
                view_doing_adjust.setVisibility(View.VISIBLE);
                jumpoint.setUpdateUI();
                startadjustingDialog.setCancelable(false);
                startadjustingDialog.setCanceledOnTouchOutside(false);
                break;
            case finishAdjust:
                // Stops the Jumpoint animation started in the doing state and shows the button
                // again with a finishing text.
                jumpoint.stopUpdateUI();
                start_ajust_bt.setVisibility(View.VISIBLE);
                view_doing_adjust.setVisibility(View.GONE);
                adjust_end_hint.setVisibility(View.VISIBLE);
                if (adjustSucced) {
                    if (ishorizon) {
                        adjust_end_hint.setText(R.string.m2_adjust_succeed_restart_yuntai);
                        start_ajust_bt.setText(R.string.m2_restart_yuntai);
                    } else {
                        adjust_end_hint.setText(R.string.m2_adjust_succeed_py_hint);
                        start_ajust_bt.setText(R.string.m2_sure_1);
                        // For drift calibration the top image and text are hidden in both result
                        // cases, leaving only the end hint and the confirm button.
                        adjust_hint_top_image.setVisibility(View.GONE);
                        adjust_hint_top_text.setVisibility(View.GONE);
                    }
                } else {
                    if (ishorizon) {
                        adjust_end_hint.setText(R.string.m2_adjust_faild_restart_yuntai);
                        start_ajust_bt.setText(R.string.m2_restart_yuntai);
                    } else {
                        adjust_end_hint.setText(R.string.m2_adjust_faild_py_hint);
                        start_ajust_bt.setText(R.string.m2_sure_1);
                        adjust_hint_top_image.setVisibility(View.GONE);
                        adjust_hint_top_text.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Result of the latest power-on send, shared between the first attempt and the timer callback
     * so retries stop once one send succeeds.
     */
    private boolean sendSucceed;

    private RxTimer rxTimer;

    /**
     * Tries once directly; only if that send fails is a timer created when needed, any earlier run
     * cancelled, and an interval started under the tag passed last.
     */
    private void requestYunTai_Power_On() {
        sendSucceed = M2YunTaiHelper.getInstance().requestYunTai_Power_On();
        if (!sendSucceed) {
            if (rxTimer == null) rxTimer = new RxTimer();
            rxTimer.cancel();
            // Retry a few more times until the power-on request is sent
            rxTimer.interval(20, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    // Keeps resending while the tick number is at most 5 and no send has
                    // succeeded; after that it cancels the timer and clears the field, so the next
                    // call creates a new one.
                    if (number <= 5 && !sendSucceed) {
                        sendSucceed = M2YunTaiHelper.getInstance().requestYunTai_Power_On();
                    } else {
                        rxTimer.cancel();
                        rxTimer = null;
                    }
                }
            }, "requestYunTai_Power_On");
        }
    }

    @Override
    public void changOrientation(int degress) {
        this.degress = degress;
        PhoneOrientationChangeUtils.updateUiToOrientationChangeDialogView(degress, start_adjustingdialog_view);
    }
}
