/*
 * Lets the user set up a wide-angle capture on the gimbal. Two seek bars set the horizontal and
 * vertical sweep angles, and two scroll pickers set the photo count per row and per column. All
 * four values are copied between fields and the shared KyAccount model. The confirm button sends
 * start or cancel through YunTaiHelper. A broadcast receiver, registered in onStart and removed in
 * onStop, turns gimbal replies into one of two UI states: showCancel locks every control and the
 * host activity's tabs while a run is active, and showOk unlocks them.
 */
package com.brilevex.kylin.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.common.KylinBluetooth.KyAccount;
import com.brilevex.common.KylinBluetooth.YunTaiHelper;
import com.brilevex.common.view.scrollerview.ScrollPickerView;
import com.brilevex.common.view.scrollerview.StringScrollPicker;
import com.brilevex.kylin.R;
import com.brilevex.kylin.activity.KySettingActivity;
import com.brilevex.kylin.activity.KylinActivity;
import com.brilevex.kylin.fragment.base.BaseFragment;
import com.brilevex.kylin.view.CircleView;
import com.brilevex.kylin.view.Jumpoint;
import com.brilevex.kylin.view.MyHorizontalSeekBar;

import java.util.ArrayList;
import java.util.List;

public class WideAngleFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "WideAngle";
    private MyHorizontalSeekBar horizontalAngleSeekBar;
    private MyHorizontalSeekBar verticalAngleSeekBar;

    private StringScrollPicker horizontalPicker;

    private StringScrollPicker verticalPicker;
    private Jumpoint jumpoint;
    private TextView totalPhotoCount;
    private TextView remainPhotoCount;
    private TextView btnConfirm;

    private ImageView btnSetting;
    /**
     * Sweep angle in degrees from the horizontal seek bar, configured for 60..360. It is seeded
     * from the model in onStart, updated when a drag ends, and sent with the start command.
     */
    private int horizontalAngle;

    private int verticalAngle;

    /**
     * Photo count, kept as the picker position plus one, so horizontal counts run 1..24 and
     * vertical counts run 1..10. The product of the two counts is the total shown to the user.
     */
    private int horizontalPhotoNum;

    private int verticalPhotoNum;

    private TextView horizontaltext, verticaltext;
    private View horizontalPicker_add, horizontalPicker_sub, verticalPicker_add, verticalPicker_sub;


    private View angle_cam_view;
    private TextView horizon_angle_tv, vertical_angle_tv;
    private CircleView circleView;
    private ImageView cam_a, cam_b,vertical_line,horizon_line;

    /**
     * Visible only while a capture runs. showCancel shows it and showOk hides it, swapping it with
     * the total-count text.
     */
    private View cancle_visible_view;


    @Override
    public View initView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wide_angle, null);
        initViewAfterLayout(view);
        return view;
    }

    @Override
    public void fillDate() {

    }

    private void initViewAfterLayout(View view) {
        horizontalAngleSeekBar = (MyHorizontalSeekBar) view.findViewById(R.id.sb_horizontal_angle);
        horizontalAngleSeekBar.setMaxprogress(30);
        verticalAngleSeekBar = (MyHorizontalSeekBar) view.findViewById(R.id.sb_vertical_angle);
        verticalAngleSeekBar.setMaxprogress(6);
        // Later setMaxprogress calls replace the earlier ones, so the final ranges are 60..360 for
        // the horizontal bar and 60..120 for the vertical bar.
        horizontalAngleSeekBar.setHorizontalSeekBarChangeListener(horizontalSeekBarListner);
        horizontalAngleSeekBar.setMaxprogress(360);
        horizontalAngleSeekBar.setMinprogress(60);
        horizontalAngleSeekBar.setGeshu(30);
        verticalAngleSeekBar.setHorizontalSeekBarChangeListener(verticalSeekBarListner);
        verticalAngleSeekBar.setMaxprogress(120);
        verticalAngleSeekBar.setMinprogress(60);
        verticalAngleSeekBar.setGeshu(6);

        btnSetting = (ImageView) view.findViewById(R.id.btn_back);
        btnSetting.setOnClickListener(this);
        btnConfirm = (TextView) view.findViewById(R.id.tv_wide_angle_ok);
        btnConfirm.setOnClickListener(this);

        horizontalPicker = (StringScrollPicker) view.findViewById(R.id.horizontal_picker);
        horizontalPicker_sub = view.findViewById(R.id.horizontal_picker_sub);
        horizontalPicker_sub.setOnClickListener(this);
        horizontalPicker_add = view.findViewById(R.id.horizontal_picker_add);
        horizontalPicker_add.setOnClickListener(this);
        // This listener only resizes the picker while a finger is down. openOtherTouch re-installs
        // it after a locked period ends.
        horizontalPicker.setOnTouchListener(mHorizontalPickerTouchListener);

        verticalPicker = (StringScrollPicker) view.findViewById(R.id.vertical_picker);
        verticalPicker_sub = view.findViewById(R.id.vertical_picker_sub);
        verticalPicker_sub.setOnClickListener(this);
        verticalPicker_add = view.findViewById(R.id.vertical_picker_add);
        verticalPicker_add.setOnClickListener(this);
        verticalPicker.setOnTouchListener(mVerticalPickerTouchListener);


        horizontalPicker.setVertical(true);
        verticalPicker.setVertical(true);

        jumpoint = (Jumpoint) view.findViewById(R.id.jumpoint);
        totalPhotoCount = (TextView) view.findViewById(R.id.total_photo_count_text);
        remainPhotoCount = (TextView) view.findViewById(R.id.wide_angle_remain_count);

        cancle_visible_view = view.findViewById(R.id.cancle_visible_view);

        // Entries are the strings "1".."24" here and "1".."10" below, so position p stands for a
        // count of p + 1. The clamps in onClick use the same bounds, which keeps every position
        // passed to setSelectedPosition inside the list.
        List<String> initHorizontalList = new ArrayList<String>();
        for (int i = 1; i < 25; i++) {
            initHorizontalList.add("" + i);
        }
        horizontalPicker.setData(initHorizontalList);

        List<String> initverticalList = new ArrayList<String>();
        for (int i = 1; i < 11; i++) {
            initverticalList.add("" + i);
        }
        verticalPicker.setData(initverticalList);

        horizontalPicker.setOnSelectedListener(horizontalselectedListener);
        verticalPicker.setOnSelectedListener(verticalselectedListener);
        horizontaltext = (TextView) view.findViewById(R.id.horizontaltext);
        verticaltext = (TextView) view.findViewById(R.id.verticaltext);

        angle_cam_view = view.findViewById(R.id.angle_cam_view);
        horizon_angle_tv = (TextView) view.findViewById(R.id.horizon_angle_tv);
        vertical_angle_tv = (TextView) view.findViewById(R.id.vertical_angle_tv);
        cam_a = (ImageView) view.findViewById(R.id.cam_a);
        cam_b = (ImageView) view.findViewById(R.id.cam_b);
        circleView = (CircleView) view.findViewById(R.id.circleview);
        vertical_line=(ImageView) view.findViewById(R.id.vertical_line);
        horizon_line=(ImageView) view.findViewById(R.id.horizon_line);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Values are reloaded from the shared model on every start, so changes made elsewhere
        // before returning to this screen are shown here.
        horizontalAngle = KyAccount.getInstance().userInfo.kyModel.wideAngleHorizontalDegree;
        verticalAngle = KyAccount.getInstance().userInfo.kyModel.wideAngleVerticalDegree;
        horizontalPhotoNum = KyAccount.getInstance().userInfo.kyModel.wideAngleHorizontalNum;
        verticalPhotoNum = KyAccount.getInstance().userInfo.kyModel.wideAngleVerticalNum;

        horizontalAngleSeekBar.setProgress(horizontalAngle);
        verticalAngleSeekBar.setProgress(verticalAngle);

        // Counts are stored 1-based, so a stored count of 5 selects position 4.
        horizontalPicker.setSelectedPosition(horizontalPhotoNum - 1);
        verticalPicker.setSelectedPosition(verticalPhotoNum - 1);

        updateTotalPhotoCount();

        // RECEIVER_NOT_EXPORTED exists from API 33. It keeps the receiver from getting these
        // actions from other apps. Older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, makeFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, makeFilter());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This pairs with the registration in onStart. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two calls must stay in matching
        // lifecycle callbacks.
        getActivity().unregisterReceiver(receiver);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The last field values are written back to the model and saved once more when the
        // fragment is destroyed. This comes in addition to the saves made after each individual
        // change.
        KyAccount.getInstance().userInfo.kyModel.wideAngleHorizontalDegree = horizontalAngle;
        KyAccount.getInstance().userInfo.kyModel.wideAngleVerticalDegree = verticalAngle;
        KyAccount.getInstance().userInfo.kyModel.wideAngleHorizontalNum = horizontalPhotoNum;
        KyAccount.getInstance().userInfo.kyModel.wideAngleVerticalNum = verticalPhotoNum;
        KyAccount.getInstance().updataAccount(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the locked, cancel-labelled state when the screen returns while the last
        // known state was a running capture. For example, this happens after coming back from the
        // settings screen.
        if(flag_processing){
            showCancel();
        }
    }

    private IntentFilter makeFilter() {

        IntentFilter filter = new IntentFilter();
        // These four reply actions are the only ones the receiver maps to commands.
        filter.addAction("virtual_fullpicture_cancel_return");
        filter.addAction("virtual_fullpicture_query_return");
        filter.addAction("virtual_fullpicture_start_return");
        filter.addAction("virtual_fullpicture_yuntai_return");
        return filter;
    }

    /**
     * When true, the next tap on the confirm button starts a capture; when false, it cancels one.
     */
    private boolean isClickSureBt = true;

    /**
     * Set by showCancel and cleared by showOk. onResume reads it to restore the running-state UI.
     */
    public boolean flag_processing = false;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Any action not listed keeps the value -1, so neither branch of the second switch
            // runs.
            int command = -1;
            switch (action) {
                case "virtual_fullpicture_cancel_return":
                    command = 0;
                    break;
                case "virtual_fullpicture_query_return":
                    command = 1;
                    break;
                case "virtual_fullpicture_start_return":
                    command = 2;
                    break;
                case "virtual_fullpicture_yuntai_return":
                    command = 3;
                    break;
            }

            switch (command) {
                case 0:
                    showOk();
                    break;
                case 1:
                    // When the first element is 1, the screen switches to the running state and
                    // shows the second element as the remaining count. Any other first value
                    // leaves the UI unchanged.
                    int[] queryReply = intent.getIntArrayExtra("yuntai_reply_data");
                    if (queryReply[0] == 1) {
                        showCancel();
                        updateRemainPhotoCount(queryReply[1]);
                    }
                    break;
                case 2:
                    showCancel();
                    break;
                case 3:
                    // A positive reply updates the remaining count. Zero, a negative value, or a
                    // missing extra (which defaults to 0) switches back to the idle state.
                    int reply_data = intent.getIntExtra("yuntai_reply_data", 0);
                    if (reply_data > 0) {
                        updateRemainPhotoCount(reply_data);
                    } else {
                        showOk();
                    }
                    break;
            }
        }
    };

    /**
     * Idle state: hides the remaining-count area, restores the confirm label, re-enables touch,
     * and arms the button to start.
     */
    private void showOk() {
        cancle_visible_view.setVisibility(View.GONE);
        totalPhotoCount.setVisibility(View.VISIBLE);
        btnConfirm.setText(R.string.sp_ky_sure);
        jumpoint.setStopUpdate();
        // Restores touch on the seek bars, pickers and buttons, then re-enables the host
        // activity's tabs.
        openOtherTouch();
        flag_processing=false;
        isClickSureBt = true;
    }

    /**
     * Running state: shows the remaining-count area, relabels the button as cancel, blocks the
     * other controls, and arms the button to cancel.
     */
    private void showCancel() {
        cancle_visible_view.setVisibility(View.VISIBLE);
        totalPhotoCount.setVisibility(View.GONE);
        btnConfirm.setText(R.string.sp_cancel);
        jumpoint.setUpdateUI(getActivity());
        stopOtherTouch();
        flag_processing=true;
        isClickSureBt = false;
    }

    private MyHorizontalSeekBar.OnHorizontalSeekBarChangeListener horizontalSeekBarListner = new MyHorizontalSeekBar.OnHorizontalSeekBarChangeListener() {

        @Override
        public void OnMoveListener(float progress) {
            // While dragging, the preview overlay follows the current value, and the seek bar's
            // own text is suppressed until the finger lifts.
            setAngleCamViewVisible(true, false, (int) progress);
            horizontalAngleSeekBar.setDrawText(false);
        }

        @Override
        public void onStopTrackingTouch(float progress) {
            // The angle is committed only when the drag ends. Intermediate move values never reach
            // the field or the model.
            horizontalAngle = (int) progress;
            setAngleCamViewVisible(false, false, (int) progress);
            horizontalAngleSeekBar.setDrawText(true);
            // Saves right away, so the value survives even if onDestroy never runs.
            KyAccount.getInstance().userInfo.kyModel.wideAngleHorizontalDegree = horizontalAngle;
            KyAccount.getInstance().updataAccount(false);
        }
    };

    private MyHorizontalSeekBar.OnHorizontalSeekBarChangeListener verticalSeekBarListner = new MyHorizontalSeekBar.OnHorizontalSeekBarChangeListener() {

        @Override
        public void OnMoveListener(float progress) {
            setAngleCamViewVisible(true, true, (int) progress);
            verticalAngleSeekBar.setDrawText(false);
        }

        @Override
        public void onStopTrackingTouch(float progress) {
            verticalAngle = (int) progress;
            // With visible false, the status argument has no effect; the call only hides the
            // preview.
            setAngleCamViewVisible(false, false, (int) progress);
            verticalAngleSeekBar.setDrawText(true);
            KyAccount.getInstance().userInfo.kyModel.wideAngleVerticalDegree = verticalAngle;
            KyAccount.getInstance().updataAccount(false);
        }
    };


    private ScrollPickerView.OnSelectedListener horizontalselectedListener = new ScrollPickerView.OnSelectedListener() {

        @Override
        public void onSelected(ScrollPickerView scrollPickerView, int position) {
            // Example: position 4 gives 5 horizontal photos. With 3 vertical photos, the total
            // text shows 15.
            horizontalPhotoNum = position + 1;
            updateTotalPhotoCount();
            KyAccount.getInstance().userInfo.kyModel.wideAngleHorizontalNum = horizontalPhotoNum;
            KyAccount.getInstance().updataAccount(false);
        }
    };

    private ScrollPickerView.OnSelectedListener verticalselectedListener = new ScrollPickerView.OnSelectedListener() {

        @Override
        public void onSelected(ScrollPickerView scrollPickerView, int position) {
            // Mirrors the horizontal listener: converts the position to a count, refreshes the
            // total, and saves the model.
            verticalPhotoNum = position + 1;
            updateTotalPhotoCount();
            KyAccount.getInstance().userInfo.kyModel.wideAngleVerticalNum = verticalPhotoNum;
            KyAccount.getInstance().updataAccount(false);
        }
    };


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_wide_angle_ok) {

            // Each tap alternates between start and cancel; showOk() and showCancel() set
            // isClickSureBt to the state the gimbal reports.
            if (isClickSureBt) {
                // The arguments are passed in this order: the two counts first, then the two
                // angles.
                YunTaiHelper.getInstance().startVirtureFullPicture(horizontalPhotoNum, verticalPhotoNum, horizontalAngle, verticalAngle);
                // Shows the full planned count as the remaining count before any reply arrives.
                // For example, 4 × 2 shows 8.
                updateRemainPhotoCount(horizontalPhotoNum * verticalPhotoNum);
            } else {
                YunTaiHelper.getInstance().cancelVirtureFullPicture();
            }
            isClickSureBt = !isClickSureBt;
        } else if (id == R.id.horizontal_picker_add) {
            // Clamps to 24, the last picker entry, so the position passed below stays within the
            // list.
            horizontalPhotoNum++;
            if (horizontalPhotoNum > 24) {
                horizontalPhotoNum = 24;
            }

            horizontalPicker.setSelectedPosition(horizontalPhotoNum - 1);
        } else if (id == R.id.horizontal_picker_sub) {
            // Clamps at 1, so the position passed to the picker never goes below 0.
            horizontalPhotoNum--;
            if (horizontalPhotoNum < 1) {
                horizontalPhotoNum = 1;
            }
            horizontalPicker.setSelectedPosition(horizontalPhotoNum - 1);
        } else if (id == R.id.vertical_picker_add) {
            verticalPhotoNum++;
            // Clamps to 10, the length of the vertical picker list.
            if (verticalPhotoNum > 10) {
                verticalPhotoNum = 10;
            }
            verticalPicker.setSelectedPosition(verticalPhotoNum - 1);
        } else if (id == R.id.vertical_picker_sub) {
            verticalPhotoNum--;
            if (verticalPhotoNum < 1) {
                verticalPhotoNum = 1;
            }
            verticalPicker.setSelectedPosition(verticalPhotoNum - 1);
        } else if (id == R.id.btn_back) {
            getActivity().startActivity(new Intent(getActivity(), KySettingActivity.class));
        }
    }

    private void updateTotalPhotoCount() {
        // Integer product of the two counts, between 1 and 240 for in-range values.
        int total = horizontalPhotoNum * verticalPhotoNum;
        String text = getString(R.string.tv_ky_photo_total_count) + total;
        totalPhotoCount.setText(text);
    }

    private void updateRemainPhotoCount(int num) {
        // The remaining count comes either from the start tap or from gimbal replies.
        String text = getString(R.string.tv_ky_photo_remain_count) + num;
        remainPhotoCount.setText(text);
    }

    private void stopOtherTouch() {
        // Installs touch listeners that return true, which consume every touch so none of the
        // blocked views react. The cast requires the host activity to be a KylinActivity.
        changeMainElementTouch(true);
        ((KylinActivity) getActivity()).setTabsTouchable(false);
    }

    /**
     * Replaces the touch listener on all nine controls with one that returns the given flag. true
     * swallows events; false lets each view handle them normally.
     */
    private void changeMainElementTouch(final boolean flag) {
        horizontalAngleSeekBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The captured flag is fixed when the listener is created. Changing the lock state
                // means calling this method again.
                return flag;
            }
        });
        verticalAngleSeekBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return flag;
            }
        });
        horizontalPicker.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return flag;
            }
        });
        verticalPicker.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return flag;
            }
        });
        horizontalPicker_add.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return flag;
            }
        });
        horizontalPicker_sub.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return flag;
            }
        });
        verticalPicker_add.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return flag;
            }
        });
        verticalPicker_sub.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return flag;
            }
        });
        btnSetting.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return flag;
            }
        });
    }

    private void openOtherTouch() {
        // The pickers must get their resizing listeners back after the pass-through ones installed
        // by changeMainElementTouch(false). Reversing the order would leave the pickers without
        // the expand and collapse behaviour.
        changeMainElementTouch(false);
        horizontalPicker.setOnTouchListener(mHorizontalPickerTouchListener);
        verticalPicker.setOnTouchListener(mVerticalPickerTouchListener);
        ((KylinActivity) getActivity()).setTabsTouchable(true);

    }

    // Shows the angle preview while a seek bar is dragged; status selects the vertical-angle preview
    private void setAngleCamViewVisible(boolean visible, boolean status, int num) {
        // The preview shows half the sweep on each side. For example, 120 becomes "±60°". Integer
        // division truncates, so 75 shows ±37.
        int halfNum = num / 2;
        if (visible) {
            horizon_angle_tv.setVisibility(View.GONE);
            vertical_angle_tv.setVisibility(View.GONE);
            cam_a.setVisibility(View.GONE);
            cam_b.setVisibility(View.GONE);
            horizon_line.setVisibility(View.GONE);
            vertical_line.setVisibility(View.GONE);
            if (status) {
                cam_a.setVisibility(View.VISIBLE);
                vertical_line.setVisibility(View.VISIBLE);
                horizon_angle_tv.setVisibility(View.VISIBLE);
                // The vertical drag writes into horizon_angle_tv and uses cam_a and vertical_line
                // with setHozon(false). The horizontal drag uses the mirrored views with
                // setHozon(true).
                horizon_angle_tv.setText("±" + halfNum + "°");
                circleView.setHozon(false);
                circleView.setCurrentDegree(halfNum);
            } else {
                cam_b.setVisibility(View.VISIBLE);
                horizon_line.setVisibility(View.VISIBLE);
                vertical_angle_tv.setVisibility(View.VISIBLE);
                vertical_angle_tv.setText("±" + halfNum + "°");
                circleView.setHozon(true);
                circleView.setCurrentDegree(halfNum);
            }
            angle_cam_view.setVisibility(View.VISIBLE);
        } else {
            angle_cam_view.setVisibility(View.GONE);
        }
    }

    /**
     * On press, the picker expands to three visible items centred on index 1 and hides the step
     * buttons and label. On release, it collapses back to one item.
     */
    private View.OnTouchListener mHorizontalPickerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    horizontalPicker_add.setVisibility(View.GONE);
                    horizontalPicker_sub.setVisibility(View.GONE);
                    horizontaltext.setVisibility(View.INVISIBLE);
                    horizontalPicker.setVisibleItemCount(3);
                    horizontalPicker.setCenterPosition(1);

                    break;
                case MotionEvent.ACTION_UP:
                    horizontalPicker_add.setVisibility(View.VISIBLE);
                    horizontalPicker_sub.setVisibility(View.VISIBLE);
                    horizontaltext.setVisibility(View.VISIBLE);
                    horizontalPicker.setVisibleItemCount(1);
                    horizontalPicker.setCenterPosition(0);

                    break;
            }
            // Returning false leaves the event to the picker, so scrolling still works while the
            // layout changes.
            return false;
        }
    };

    /**
     * Vertical counterpart of the horizontal picker listener, with the same press and release
     * behaviour.
     */
    private View.OnTouchListener mVerticalPickerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    verticalPicker_add.setVisibility(View.GONE);
                    verticalPicker_sub.setVisibility(View.GONE);
                    verticaltext.setVisibility(View.INVISIBLE);
                    verticalPicker.setVisibleItemCount(3);
                    verticalPicker.setCenterPosition(1);

                    break;
                case MotionEvent.ACTION_UP:
                    verticalPicker_add.setVisibility(View.VISIBLE);
                    verticalPicker_sub.setVisibility(View.VISIBLE);
                    verticaltext.setVisibility(View.VISIBLE);
                    verticalPicker.setVisibleItemCount(1);
                    verticalPicker.setCenterPosition(0);
                    break;
            }
            // Does not consume the event, so the vertical picker still scrolls and reports
            // selections.
            return false;
        }
    };


}
