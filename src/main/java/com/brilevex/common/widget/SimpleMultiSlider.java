/*
 * A four-tab settings control in which one shared SeekBar edits whichever tab is selected:
 * time-lapse interval, a count shown in steps of 25, exposure time, or angle. Each tab keeps its
 * slider-domain value in parms, bounded by parmsLow and parmsHigh, and the SeekBar shows that
 * value minus the tab's low bound. User drags flow from onProgressChanged into the matching
 * setter, which stores the value, updates the tab's label and reports a converted value to the
 * listener. Outside callers use the same setters with isSeekbar false, which first convert their
 * value into the slider domain with the static change methods. On the exposure tab, touches are
 * blocked until a nonzero exposure is set or a confirmation dialog is accepted.
 */
package com.brilevex.common.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brilevex.common.R;

public class SimpleMultiSlider extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
    /**
     * These four indexes select a tab's entry in parms, parmsLow, parmsHigh and sliderDrawables,
     * and index times 3 gives the start of that tab's triple in views.
     */
    public static final int INDEX_TIME_LAPSE_INTERVAL = 0;
    public static final int INDEX_SUM = 1;
    public static final int INDEX_EXPOSURE_TIME = 2;
    public static final int INDEX_ANGLE = 3;
    private TextView tv_auto;
    private TextView tv_speed_title;
    private TextView tv_speed;
    private ImageView iv_speed;
    private LinearLayout ll_speed;
    private TextView tv_angle_title;
    private TextView tv_angle;
    private ImageView iv_angle;
    private LinearLayout ll_angle;
    private TextView tv_exposure_time_title;
    private TextView tv_exposure_time;
    private ImageView iv_exposure_time;
    private LinearLayout ll_exposure_time;
    private TextView tv_time_lapse_interval_title;
    private TextView tv_time_lapse_interval;
    private ImageView iv_time_lapse_interval;
    private LinearLayout ll_time_lapse_interval;
    private SeekBar seekBar;
    /**
     * Slider-domain value per tab, kept within the inclusive bounds in parmsLow and parmsHigh.
     * These are not the values sent to the listener.
     */
    private int[] parms = {5, 1, 0, 0};
    private int[] parmsLow = {5, 1, 0, -180};
    private int[] parmsHigh = {70, 40, 200, 180};
    // Three views per tab: value text, title text, indicator image
    private View views[] = new View[12];
    private Drawable sliderDrawables[] = new Drawable[4];
    private int selectIndex = 0;
    /**
     * True once a nonzero exposure is set or the dialog is confirmed. While it is false, drags on
     * the exposure tab are blocked. Setting exposure back to 0 clears it again.
     */
    private boolean flag_b_door = false;
    /**
     * Set while the confirmation dialog is open, so a gesture's many touch events open only one
     * dialog.
     */
    private boolean flag_show_dialog = false;
    /**
     * Decided once at ACTION_DOWN and kept for the rest of that gesture.
     */
    private boolean flag_block_gesture = false;
    private int textEnableColor;
    private int colorAuto;
    private int colorNoAuto;

    public SimpleMultiSlider(Context context) {
        super(context);
        // No AttributeSet here, so initCustomAttrs falls back to its default colors.
        initCustomAttrs(context, null);
        init();
    }

    public SimpleMultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCustomAttrs(context, attrs);
        init();
    }

    public SimpleMultiSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCustomAttrs(context, attrs);
        init();
    }

    public SimpleMultiSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initCustomAttrs(context, attrs);
        init();
    }

    private void init() {
        // Passing this as the root attaches the inflated layout directly to this FrameLayout.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.simple_multi_slider, this);
        initView(view);
        initListener();
        sliderDrawables[INDEX_TIME_LAPSE_INTERVAL] = getContext().getResources().getDrawable(R.drawable.seekbar_linear_photo_interval, null);
        sliderDrawables[INDEX_SUM] = getContext().getResources().getDrawable(R.drawable.seekbar_linear_photo_speed, null);
        sliderDrawables[INDEX_EXPOSURE_TIME] = getContext().getResources().getDrawable(R.drawable.seekbar_linear_photo_exposure_time, null);
        sliderDrawables[INDEX_ANGLE] = getContext().getResources().getDrawable(R.drawable.seekbar_linear_photo_angle, null);
    }

    private void initView(View view) {
        seekBar = view.findViewById(R.id.sb_pram);
        seekBar.setOnTouchListener(this);
        ll_angle = view.findViewById(R.id.ll_angle);
        ll_exposure_time = view.findViewById(R.id.ll_exposure_time);
        ll_speed = view.findViewById(R.id.ll_speed);
        ll_time_lapse_interval = view.findViewById(R.id.ll_time_lapse_interval);
        tv_angle = view.findViewById(R.id.tv_angle);
        tv_exposure_time = view.findViewById(R.id.tv_exposure_time);
        tv_speed = view.findViewById(R.id.tv_speed);
        tv_time_lapse_interval = view.findViewById(R.id.tv_time_lapse_interval);
        tv_angle_title = view.findViewById(R.id.tv_angle_title);
        tv_exposure_time_title = view.findViewById(R.id.tv_exposure_time_title);
        tv_speed_title = view.findViewById(R.id.tv_speed_title);
        tv_time_lapse_interval_title = view.findViewById(R.id.tv_time_lapse_interval_title);
        iv_angle = view.findViewById(R.id.iv_angle);
        iv_exposure_time = view.findViewById(R.id.iv_exposure_time);
        iv_speed = view.findViewById(R.id.iv_speed);
        iv_time_lapse_interval = view.findViewById(R.id.iv_time_lapse_interval);
        tv_auto = view.findViewById(R.id.tv_auto);

        views[INDEX_TIME_LAPSE_INTERVAL * 3] = tv_time_lapse_interval;
        views[INDEX_TIME_LAPSE_INTERVAL * 3 + 1] = tv_time_lapse_interval_title;
        views[INDEX_TIME_LAPSE_INTERVAL * 3 + 2] = iv_time_lapse_interval;
        views[INDEX_SUM * 3] = tv_speed;
        views[INDEX_SUM * 3 + 1] = tv_speed_title;
        views[INDEX_SUM * 3 + 2] = iv_speed;
        views[INDEX_EXPOSURE_TIME * 3] = tv_exposure_time;
        views[INDEX_EXPOSURE_TIME * 3 + 1] = tv_exposure_time_title;
        views[INDEX_EXPOSURE_TIME * 3 + 2] = iv_exposure_time;
        views[INDEX_ANGLE * 3] = tv_angle;
        views[INDEX_ANGLE * 3 + 1] = tv_angle_title;
        views[INDEX_ANGLE * 3 + 2] = iv_angle;
        // The tab starts at index 0, interval: max 70 - 5 = 65 and progress 5 - 5 = 0. Labels are
        // not filled in until a setter runs.
        seekBar.setMax(parmsHigh[selectIndex] - parmsLow[selectIndex]);
        seekBar.setProgress(parms[selectIndex] - parmsLow[selectIndex]);
    }

    private void initListener() {
        ll_time_lapse_interval.setOnClickListener(this);
        ll_speed.setOnClickListener(this);
        ll_angle.setOnClickListener(this);
        ll_exposure_time.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
    }

    private void initCustomAttrs(Context context, AttributeSet attrs) {
        // A null attrs is accepted here; every colour then falls back to white.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SimpleMultiSlider);
        textEnableColor = typedArray.getColor(R.styleable.SimpleMultiSlider_enable_text_color, Color.WHITE);
        colorAuto = typedArray.getColor(R.styleable.SimpleMultiSlider_auto_color, Color.WHITE);
        colorNoAuto = typedArray.getColor(R.styleable.SimpleMultiSlider_no_auto_color, Color.WHITE);
        // Recycling returns the TypedArray to the framework's pool and must come after the last
        // read.
        typedArray.recycle();
    }

    public interface pramChangeListener {
        /**
         * index is one of the INDEX constants. param is the boxed int from the matching change
         * method with isToParms false. This fires on every user step and on every external set.
         */
        void onPramChange(int index, Object param);

        /**
         * Fires only when the SeekBar finishes a drag.
         */
        void onPramChangeStop();
    }

    private pramChangeListener listener = null;

    public void setListener(pramChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_angle) {
            changeTab(INDEX_ANGLE);
        } else if (v.getId() == R.id.ll_speed) {
            changeTab(INDEX_SUM);
        } else if (v.getId() == R.id.ll_exposure_time) {
            changeTab(INDEX_EXPOSURE_TIME);
        } else if (v.getId() == R.id.ll_time_lapse_interval) {
            changeTab(INDEX_TIME_LAPSE_INTERVAL);
        }
    }

    /**
     * index must be 0 to 3, or the views lookup throws. The old selectIndex is read first to dim
     * the previous tab, so selectIndex is updated only at the end.
     */
    public void changeTab(int index) {
        ((TextView) views[selectIndex * 3]).setTextColor(textEnableColor);
        ((TextView) views[selectIndex * 3 + 1]).setTextColor(textEnableColor);
        ((ImageView) views[selectIndex * 3 + 2]).setVisibility(INVISIBLE);
        ((TextView) views[index * 3]).setTextColor(Color.WHITE);
        ((TextView) views[index * 3 + 1]).setTextColor(Color.WHITE);
        ((ImageView) views[index * 3 + 2]).setVisibility(VISIBLE);
        // Max is set before progress because setProgress clamps to the current max. For example,
        // going from interval (max 65) to angle with progress 180 would otherwise be clamped to
        // 65. These programmatic changes pass fromUser false, so they do not call back into the
        // setters.
        seekBar.setMax(parmsHigh[index] - parmsLow[index]);
        seekBar.setProgress(parms[index] - parmsLow[index]);
        seekBar.setProgressDrawable(sliderDrawables[index]);
        // A relayout is requested so the SeekBar is drawn with the newly swapped progress
        // drawable.
        seekBar.requestLayout();
        if (index == INDEX_EXPOSURE_TIME) {
            tv_auto.setVisibility(VISIBLE);
        } else {
            tv_auto.setVisibility(GONE);
        }
        selectIndex = index;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Ignores programmatic progress changes, such as those from changeTab, so they do not
        // overwrite parms or notify the listener.
        if (!fromUser) {
            return;
        }
        // Progress is an offset from the tab's low bound. For angle, progress 0 gives -180 and
        // progress 360 gives 180.
        int pro = progress + parmsLow[selectIndex];
        switch (selectIndex) {
            case INDEX_TIME_LAPSE_INTERVAL:
                setTimeLapseInterval(pro, true);
                break;
            case INDEX_SUM:
                setSum(pro, true);
                break;
            case INDEX_EXPOSURE_TIME:
                setExposureTime(pro, true);
                break;
            case INDEX_ANGLE:
                setAngle(pro, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A gesture consumed by onTouch never reaches the SeekBar, so no stop is reported for it.
        if (listener != null) {
            listener.onPramChangeStop();
        }
    }


    /**
     * In the slider domain, 5 to 70 maps to 10 to 1200. The label shows that number divided by 10.
     * Whole results are printed through integer division, without a decimal part: slider 5 gives
     * 10 and the label "1". Other results are printed as a float: slider 6 gives 11 and the label
     * "1.1".
     */
    public void setTimeLapseInterval(int interval, boolean isSeekbar) {
        if (isSeekbar) {
            parms[INDEX_TIME_LAPSE_INTERVAL] = interval;
            float f = changeTimeLapseInterval(parms[INDEX_TIME_LAPSE_INTERVAL], false) / 10f;
            if ((int) f == f) {
                tv_time_lapse_interval.setText(changeTimeLapseInterval(parms[INDEX_TIME_LAPSE_INTERVAL], false) / 10 + getContext().getString(R.string.sp_ky_time_lapse_photo_per_s));
            } else {
                tv_time_lapse_interval.setText(changeTimeLapseInterval(parms[INDEX_TIME_LAPSE_INTERVAL], false) / 10f + getContext().getString(R.string.sp_ky_time_lapse_photo_per_s));
            }
        } else {
            // An external value is first turned into a slider position. For example, 700 becomes
            // (700 - 300) / 50 + 52 = 60.
            parms[INDEX_TIME_LAPSE_INTERVAL] = changeTimeLapseInterval(interval, true);
            float f = changeTimeLapseInterval(parms[INDEX_TIME_LAPSE_INTERVAL], false) / 10f;
            if ((int) f == f) {
                tv_time_lapse_interval.setText(changeTimeLapseInterval(parms[INDEX_TIME_LAPSE_INTERVAL], false) / 10 + getContext().getString(R.string.sp_ky_time_lapse_photo_per_s));
            } else {
                tv_time_lapse_interval.setText(changeTimeLapseInterval(parms[INDEX_TIME_LAPSE_INTERVAL], false) / 10f + getContext().getString(R.string.sp_ky_time_lapse_photo_per_s));
            }
        }
        if (listener != null) {
            // The listener gets the converted value, not the slider position: for example 11 for
            // slider 6.
            listener.onPramChange(INDEX_TIME_LAPSE_INTERVAL, changeTimeLapseInterval(parms[INDEX_TIME_LAPSE_INTERVAL], false));
        }

    }

    // Piecewise mapping between the slider value and the interval in tenths of a second,
    // with coarser steps for larger intervals.
    public static int changeTimeLapseInterval(int value, boolean isToParms) {
        // Going to the slider, the pieces meet at 30 → 25 and 300 → 52. Integer division rounds
        // down between steps, so 345 gives 53, which maps back to 350.
        if (isToParms) {
            if (value <= 30) {
                return value - 5;
            } else if (value <= 300) {
                return (value - 30) / 10 + 25;
            } else {
                return (value - 300) / 50 + 52;
            }
        } else {
            // Going from the slider: 25 → 30, 26 → 40, 52 → 300, 53 → 350 and 70 → 1200. This
            // gives unit steps up to 30, steps of 10 up to 300 and steps of 50 after that.
            if (value <= 25) {
                return value + 5;
            } else if (value <= 52) {
                return (value - 25) * 10 + 30;
            } else {
                return (value - 52) * 50 + 300;
            }
        }
    }

    public void setSum(int sum, boolean isSeekbar) {
        if (isSeekbar) {
            parms[INDEX_SUM] = sum;
            // The slider covers 1 to 40, and the label shows 25 to 1000.
            tv_speed.setText(sum * 25 + getContext().getString(R.string.sp_ky_time_lapse_photo));
        } else {
            // Integer division truncates, so 60 is stored as 2 and then shown and reported as 50.
            parms[INDEX_SUM] = changeSum(sum, true);
            tv_speed.setText(parms[INDEX_SUM] * 25 + getContext().getString(R.string.sp_ky_time_lapse_photo));
        }
        if (listener != null) {
            listener.onPramChange(INDEX_SUM, changeSum(parms[INDEX_SUM], false));
        }
    }

    public static int changeSum(int value, boolean isToParms) {
        if (isToParms) {
            return value / 25;
        } else {
            return value * 25;
        }
    }

    public void setExposureTime(int exposureTime, boolean isSeekbar) {
        // Any nonzero exposure counts as confirmed, so later drags on this tab are not blocked. A
        // value of 0 re-arms the block for the next gesture.
        if (exposureTime != 0) {
            flag_b_door = true;
        } else {
            flag_b_door = false;
        }
        tv_auto.setTextColor(exposureTime == 0 ? colorAuto : colorNoAuto);
        if (isSeekbar) {
            parms[INDEX_EXPOSURE_TIME] = exposureTime;
            // 0 shows the auto text. Otherwise the slider value is shown times 0.5: slider 3 gives
            // "1.5" and slider 2 gives "1.0".
            tv_exposure_time.setText(exposureTime == 0 ? getContext().getString(R.string.sp_ky_time_lapse_exposure_time_auto) : exposureTime * 0.5 + getContext().getString(R.string.sp_ky_time_lapse_s));
        } else {
            parms[INDEX_EXPOSURE_TIME] = changeExposure(exposureTime, true);
            tv_exposure_time.setText(exposureTime == 0 ? getContext().getString(R.string.sp_ky_time_lapse_exposure_time_auto) : parms[INDEX_EXPOSURE_TIME] * 0.5 + getContext().getString(R.string.sp_ky_time_lapse_s));
        }
        if (listener != null) {
            // Reports the slider value times 5: slider 3 sends 15.
            listener.onPramChange(INDEX_EXPOSURE_TIME, changeExposure(parms[INDEX_EXPOSURE_TIME], false));
        }
    }

    public static int changeExposure(int value, boolean isToParm) {
        if (isToParm) {
            // Integer division truncates to the slider step: 12 becomes 2.
            return value / 5;
        } else {
            return value * 5;
        }
    }

    public void setAngle(int angle, boolean isSeekbar) {
        if (isSeekbar) {
            parms[INDEX_ANGLE] = angle;
            tv_angle.setText(angle + getContext().getString(R.string.sp_ky_time_lapse_angle));
        } else {
            // Angle uses the same numbers in both domains. The SeekBar covers 0 to 360 as an
            // offset from -180.
            parms[INDEX_ANGLE] = changeAngle(angle, true);
            tv_angle.setText(angle + getContext().getString(R.string.sp_ky_time_lapse_angle));
        }
        if (listener != null) {
            listener.onPramChange(INDEX_ANGLE, changeAngle(parms[INDEX_ANGLE], false));
        }
    }

    public static int changeAngle(int value, boolean isToParm) {
        return value;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A gesture that starts while the exposure tab is shown and a long exposure is not yet
        // confirmed is consumed whole so the thumb cannot move, and a confirmation dialog is offered
        // instead. Returning false lets the SeekBar handle the touch normally.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Returning true below keeps the event from the SeekBar's own touch handling, so the
            // thumb stays put for the whole gesture. This holds even if the dialog is confirmed
            // mid-gesture, since the flag is only recomputed on the next ACTION_DOWN.
            flag_block_gesture = selectIndex == INDEX_EXPOSURE_TIME && !flag_b_door;
        }
        if (flag_block_gesture) {
            if (!flag_b_door) {
                // This runs on every consumed event while the value is unconfirmed. The
                // flag_show_dialog guard inside limits it to one dialog.
                tryToChangeBDoor();
            }
            return true;
        }
        return false;
    }

    private void tryToChangeBDoor() {
        // Prevents stacking dialogs while one is already open.
        if (flag_show_dialog) {
            return;
        }
        flag_show_dialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.sp_media_diglog_title));
        builder.setMessage(getContext().getString(R.string.sp_ky_time_lapse_message_make_sure_b));
        builder.setPositiveButton(getContext().getString(R.string.sp_ky_time_lapse_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only confirmation unlocks the tab, and the unlock takes effect from the next
                // touch-down.
                flag_b_door = true;
                flag_show_dialog = false;
            }
        });
        // This resets the guard on every dismissal, including cancel and back, so a later blocked
        // touch can offer the dialog again.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                flag_show_dialog = false;
            }
        });
        builder.create().show();
    }
}
