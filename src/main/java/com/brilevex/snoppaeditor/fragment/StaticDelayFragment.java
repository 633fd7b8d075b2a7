/*
 * Builds the settings panel for a still-subject time-lapse: scroll pickers for shooting interval,
 * photo count, gimbal lock mode and exposure time, plus a keep-screen-bright checkbox. Picker
 * moves write the chosen position and value into the shared AtomAcount user parameters, and the
 * count picker also refreshes the text giving the length of the resulting video.
 * Bluetooth-connection and orientation callbacks resize the sliding MyScrollerView panel and
 * switch the pickers between 5 and 7 visible rows, but only after onCreateView has built the
 * views. While recording, a Handler dims the screen 5 seconds after the start or the last touch
 * unless the keep-bright setting is on, and stopRecoder or onDestroy restore the brightness.
 */
package com.brilevex.snoppaeditor.fragment;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.utils.CameraParametersUtils;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.dialog.CustomPopupWindow;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.snoppaeditor.mylayout.MyScrollerView;
import com.brilevex.snoppaeditor.myutils.BottomMenuVideoUtils;
import com.brilevex.snoppaeditor.myutils.CameraUtils;
import com.brilevex.snoppaeditor.myutils.ManualModeMenuUtils;
import com.brilevex.snoppaeditor.myutils.UtilFunction;
import com.brilevex.snoppaeditor.myview.ScrollPickerView;
import com.brilevex.snoppaeditor.myview.StringScrollPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * 静物延时的Fragment
 */
public class StaticDelayFragment extends BaseFragmnet implements View.OnClickListener, ScrollPickerView.OnMoveSelectedListener {
    private static final String TAG = "StaticDelayFragment";
    private View exposure_whole_view;
    private View changebagroudview;
    private StringScrollPicker pickerView_exposure_time;
    private StringScrollPicker pickerView_interval;
    private StringScrollPicker pickerView_lock;
    private StringScrollPicker pickerView_picture_count;
    private MyScrollerView myscrollerview;
    private ImageView iv_static_delay_cursor;
    private View iv_static_delay_cursor_view;
    private View checkbox_view;
    private CheckBox checkbox;
    //要拍摄的照片总数
    private int sumPicture;
    private TextView tv_result_video;
    /**
     * Starts false and is only ever set to true, so the visibility listener reloads the picker
     * data and resizes the panel just the first time the panel is shown after creation.
     */
    private boolean preScrollViewVisible = false;
    protected CustomPopupWindow customPopupWindow;
    /**
     * Set by initScrollViewData when an exposure list exists; changeViewSize reads it to give the
     * panel room for the exposure row.
     */
    private boolean hasExposureView;//是否包含曝光view
    private Vibrator vibrator;
    /**
     * Set only after initView has run, so changOrientation and setConnectChangeUI do nothing
     * before the views exist and never touch null views.
     */
    private boolean hasinitview;
    /**
     * Vibrator pattern of a 1 ms wait then 20 ms on; the -1 passed to vibrate means it is not
     * repeated.
     */
    private long[] pattern = {1, 20};
    /**
     * False while recording; setCursorViewVisible and initView consult it so the cursor stays
     * hidden until stopRecoder.
     */
    private boolean isShowCursorView = true;
    private static final int msg_low_screen_bright = 1;
    /**
     * Only one message type is handled: it calls UtilFunction.setLight with level 5, the delayed
     * dim scheduled by touchScreen, starRecoder and the checkbox listener.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msg_low_screen_bright:
                    UtilFunction.setLight(getActivity(), 5);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The vibrator must be fetched here because onMoveSelected uses it as soon as the pickers
        // report a selection.
        vibrator = (Vibrator) getActivity().getSystemService(Service.VIBRATOR_SERVICE);
        View view = inflater.inflate(R.layout.staticdelayfragment, null);
        customPopupWindow = new CustomPopupWindow(getActivity());
        initView(view);
        // Flag is raised only after initView so the resize callbacks cannot run on unbuilt views.
        hasinitview = true;
        // Panel size and picker row count both follow whether the gimbal Bluetooth link is really
        // connected at creation time.
        boolean isBtRealConnect = M2YunTaiHelper.getInstance().isBtRealConnect();
        changeViewSize(isBtRealConnect);
        changeScrollViewState(isBtRealConnect);
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending dim message is removed so it cannot fire after the fragment is gone, and
        // brightness is restored only when the keep-bright setting is off, since with it on the
        // screen was never dimmed.
        vibrator.cancel();
        mhandler.removeMessages(msg_low_screen_bright);
        if (!AtomAcount.getInstance().userInfo.HcameraParameter.Long_Bright_Static) {
            UtilFunction.setLight(getActivity(), UtilFunction.getScreenBrightness(getActivity()));
        }
    }

    @Override
    public void setMyScrollerViewTouchEvent(MotionEvent event, boolean hasconnected) {
        // Forwards the touch together with the inherited degress rotation; ignored until initView
        // has found the scroller.
        if (myscrollerview != null) {
            myscrollerview.onTouchEvent(event, degress, hasconnected);
        }
    }

    @Override
    public void touchScreen() {
        // Only while the recorder status differs from the init status does a touch restore
        // brightness; removing the old message first keeps a single pending dim, so each touch
        // restarts the 5-second countdown.
        if (!AtomAcount.getInstance().userInfo.HcameraParameter.Long_Bright_Static) {
            if (BottomMenuVideoUtils.getInstance().currentRecorderStatue != BottomMenuVideoUtils.is_Init_Recorder_Statu) {
                UtilFunction.setLight(getActivity(), UtilFunction.getScreenBrightness(getActivity()));
                mhandler.removeMessages(msg_low_screen_bright);
                mhandler.sendEmptyMessageDelayed(msg_low_screen_bright, 5000);
            }
        }
    }

    @Override
    public void starRecoder() {
        // Schedules the first dim 5 seconds after recording starts, unless keep-bright is on.
        if (!AtomAcount.getInstance().userInfo.HcameraParameter.Long_Bright_Static) {
            mhandler.sendEmptyMessageDelayed(msg_low_screen_bright, 5000);
        }
        // The flag is cleared even when the view is not built yet, so initView later hides the
        // cursor.
        isShowCursorView = false;
        if (iv_static_delay_cursor_view != null) {
            iv_static_delay_cursor_view.setVisibility(View.INVISIBLE);
        } else {
            isShowCursorView = false;
        }
    }

    @Override
    public void stopRecoder() {
        // Cancels the pending dim and restores brightness, mirroring starRecoder.
        if (!AtomAcount.getInstance().userInfo.HcameraParameter.Long_Bright_Static) {
            UtilFunction.setLight(getActivity(), UtilFunction.getScreenBrightness(getActivity()));
            mhandler.removeMessages(msg_low_screen_bright);
        }
        isShowCursorView = true;
        if (iv_static_delay_cursor_view != null) {
            iv_static_delay_cursor_view.setVisibility(View.VISIBLE);
        } else {
            isShowCursorView = true;
        }
    }

    @Override
    public void setCursorViewVisible(boolean visible) {
        // The cursor is shown only when the caller asks for it and no recording is in progress.
        if (iv_static_delay_cursor_view == null) {
            return;
        }
        if (visible && isShowCursorView) {
            iv_static_delay_cursor_view.setVisibility(View.VISIBLE);
        } else {
            iv_static_delay_cursor_view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both the cursor icon and its surrounding view toggle the sliding panel.
            case R.id.iv_static_delay_cursor_view:
            case R.id.iv_static_delay_cursor:
                myscrollerview.setScroller();
                break;
            case R.id.checkbox_view:
                // The surrounding view widens the tap area; toggling here fires the checkbox's
                // change listener just like a direct tap.
                checkbox.setChecked(!checkbox.isChecked());
                break;
            default:
                break;
        }
    }

    private void initView(View view) {
        exposure_whole_view = view.findViewById(R.id.exposure_whole_view);
        changebagroudview = view.findViewById(R.id.changebagroudview);
        myscrollerview = (MyScrollerView) view.findViewById(R.id.myscrollerview);
        iv_static_delay_cursor = (ImageView) view.findViewById(R.id.iv_static_delay_cursor);
        iv_static_delay_cursor_view = view.findViewById(R.id.iv_static_delay_cursor_view);
        // While the bottom scroller is visible the cursor starts hidden; otherwise it follows the
        // recording flag.
        if (AppControlModel.getInstance().bottomScrollVisible) {
            iv_static_delay_cursor_view.setVisibility(View.INVISIBLE);
        } else {
            iv_static_delay_cursor_view.setVisibility(isShowCursorView ? View.VISIBLE : View.INVISIBLE);
        }

        tv_result_video = (TextView) view.findViewById(R.id.tv_result_video);
        myscrollerview.setOnMyScrollerViewVisibleListener(myScrollerViewVisibleListener);
        pickerView_interval = (StringScrollPicker) view.findViewById(R.id.ssp_static_delay_interval);
        pickerView_lock = (StringScrollPicker) view.findViewById(R.id.ssp_static_delay_lock);
        pickerView_picture_count = (StringScrollPicker) view.findViewById(R.id.ssp_static_delay_picture_count);
        pickerView_exposure_time = (StringScrollPicker) view.findViewById(R.id.ssp_static_delay_exposure_time);
        iv_static_delay_cursor.setOnClickListener(this);
        iv_static_delay_cursor_view.setOnClickListener(this);
        pickerView_interval.setOnMoveSelectedListener(this);
        pickerView_lock.setOnMoveSelectedListener(this);
        pickerView_picture_count.setOnMoveSelectedListener(this);
        pickerView_exposure_time.setOnMoveSelectedListener(this);
        checkbox_view = view.findViewById(R.id.checkbox_view);
        checkbox_view.setOnClickListener(this);
        checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Persists the choice, then cancels any pending dim; turning it on restores
                // brightness at once, turning it off schedules a dim only while recording, when
                // the status differs from the init status.
                AtomAcount.getInstance().userInfo.HcameraParameter.Long_Bright_Static = isChecked;
                mhandler.removeMessages(msg_low_screen_bright);
                if (isChecked) {
                    UtilFunction.setLight(getActivity(), UtilFunction.getScreenBrightness(getActivity()));
                } else {
                    if (BottomMenuVideoUtils.getInstance().currentRecorderStatue != BottomMenuVideoUtils.is_Init_Recorder_Statu) {
                        mhandler.sendEmptyMessageDelayed(msg_low_screen_bright, 5000);
                    }
                }
            }
        });

        // Must run after all views above are found, since it fills the pickers and the result
        // text.
        initScrollViewData();
    }


    /**
     * Parallel to the picker labels: the picker position is the index, so the lists must be filled
     * in the same order as the label lists.
     */
    private List<Float> delay_interval_list_data = new ArrayList<>();//间隔
    private List<Integer> delay_picture_count_list_data = new ArrayList<>();//数量

    private void initScrollViewData() {
        List<String> delay_interval_list = new ArrayList<>();
        List<String> delay_picture_count_list = new ArrayList<>();
        List<String> delay_lock_list = new ArrayList<>();

        // Interval values are 0.5 followed by 1 to 120, giving 121 entries; position 0 is 0.5 s
        // and position n is n seconds, e.g. position 10 gives 10.
        delay_interval_list.add("0.5");
        delay_interval_list_data.add(0.5f);
        for (float i = 1; i <= 120; i++) {
            delay_interval_list.add("" + (int) i);
            delay_interval_list_data.add(i);
        }
        // Photo counts run from 0 to 1000 in steps of 25, giving 41 entries; 0 is labelled ∞, and
        // position 4 gives 100.
        for (int i = 0; i <= 1000; i = i + 25) {
            String data = "" + i;
            if (i == 0) {
                data = "∞";
            }
            delay_picture_count_list.add(data);
            delay_picture_count_list_data.add(i);
        }

        pickerView_interval.setData(delay_interval_list);
        pickerView_picture_count.setData(delay_picture_count_list);
        delay_lock_list.add(getString(R.string.m2_fixed_yuntai));
        delay_lock_list.add(getString(R.string.m2_walk_yuntai));
        pickerView_lock.setData(delay_lock_list);

        // Lock picker position 0 is the fixed-gimbal entry and position 1 the walking entry,
        // matching onMoveSelected.
        if (AtomAcount.getInstance().userInfo.HcameraParameter.has_lock_yuntai) {
            pickerView_lock.setSelectedPosition(0);
        } else {
            pickerView_lock.setSelectedPosition(1);
        }
        // Saved positions are used directly as indexes; photo_number_position must lie in 0..40 or
        // the get below throws.
        pickerView_interval.setSelectedPosition(AtomAcount.getInstance().userInfo.HcameraParameter.photo_interval_position);
        int photo_number_position = AtomAcount.getInstance().userInfo.HcameraParameter.photo_number_position;
        pickerView_picture_count.setSelectedPosition(photo_number_position);

        sumPicture = delay_picture_count_list_data.get(photo_number_position);
        // Video length in milliseconds at 30 frames per second with integer division, e.g. 100
        // pictures gives 100*1000/30 = 3333.
        String formatvideoLong = UtilFunction.formatetime((sumPicture * 1000 / 30));
        // A count of 0 means unlimited, so no video length can be shown.
        if (sumPicture == 0) {
            tv_result_video.setVisibility(View.INVISIBLE);
        } else {
            tv_result_video.setVisibility(View.VISIBLE);
            tv_result_video.setText(getString(R.string.m2_create_vidio_need_time) + formatvideoLong);
        }

        // The saved camera2 exposure list is used first, and the ManualModeMenuUtils list only
        // when that one is empty.
        exposureList.clear();
        exposureList=AtomAcount.getInstance().userInfo.camera2Parameters.getExposureTimeDataList();
        if(exposureList.size()<1){
            exposureList=ManualModeMenuUtils.getInstance().getExposureTime(getActivity(),getResources());
        }

        Log.d(TAG, "initScrollViewData: "+exposureList.size());
        // With no exposure labels the whole exposure row is hidden and hasExposureView makes
        // changeViewSize pick the shorter heights.
        if (exposureList.size() < 1) {
            exposure_whole_view.setVisibility(View.GONE);
            hasExposureView = false;
        } else {
            exposure_whole_view.setVisibility(View.VISIBLE);
            hasExposureView = true;
            pickerView_exposure_time.setData(exposureList);
            String exposureTime = getExposureTimeIndex();
            Log.d(TAG, "initScrollViewData: exposureTime = "+exposureTime);
            // If the current exposure label is not in the list, the picker falls back to position
            // 0.
            int exposureIndex = 0;
            if (exposureList.contains(exposureTime)) {
                exposureIndex = exposureList.indexOf(exposureTime);
            }
            pickerView_exposure_time.setSelectedPosition(exposureIndex);
        }

        // Applying a manual exposure while ISO is automatic first stores the camera's current ISO,
        // so it stays fixed; then the exposure is set from the picked position and a
        // light_painting_exposure broadcast is sent.
        pickerView_exposure_time.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView pickerView, int position) {
                boolean isAutoIso=AtomAcount.getInstance().userInfo.camera2Parameters.isAutoIso();
                Log.d(TAG, "onSelected: "+isAutoIso+" , "+M2Camera2.getInstance().getCurrentISO()+" , "+exposureList);
                if(isAutoIso){
                    AtomAcount.getInstance().userInfo.camera2Parameters.setIsoValue(M2Camera2.getInstance().getCurrentISO());
                }
                ManualModeMenuUtils.getInstance().setExposureTime(position, exposureList, getResources());
                Intent intent =new Intent("light_painting_exposure");
                getActivity().sendBroadcast(intent);
            }
        });
        // Set last; CompoundButton calls the change listener only when the state actually changes,
        // so the brightness logic runs only if the saved value differs from the box.
        checkbox.setChecked(AtomAcount.getInstance().userInfo.HcameraParameter.Long_Bright_Static);
    }


    //初始化的时候取当前曝光时间
    private String getExposureTimeIndex() {
        // Labels and values come from two resource arrays read by the same index, so both must
        // have equal length and order.
        String[] exposuretime = getActivity().getResources().getStringArray(R.array.exposuretime_entrise);
        Long exposureTime=M2Camera2.getInstance().getCurrentExposureTime();
        // Without Camera2 the first label is returned without reading any value.
        if(!CameraUtils.getInstance().isUseCamera2()){
            return exposuretime[0];
        }
        // With no current exposure value, an empty list also gives the first label; otherwise
        // 3000000 is used as the value to match.
        if (exposureTime==null) {
            if(exposureList.size()<1){
                return exposuretime[0];
            }
            exposureTime=3000000L;
        }
        int index=0;
        int exposuretime_values[]= getActivity().getResources().getIntArray(R.array.exposuretime_values);
        // Scans from the last index down and keeps the first index whose value is at least
        // exposureTime; e.g. with values 100, 50, 10 and exposure 40 it skips index 2 and stops at
        // index 1; if none match, index 0 is kept.
        for (int i=exposuretime_values.length-1;i>=0;i--){
            if(exposureTime<=exposuretime_values[i]){
                index=i;
                break;
            }
        }
        return exposuretime[index];
    }


    /**
     * Each call updates the arrow icon and broadcasts bottomscrollerviewvisible with the visible
     * extra; only the first change to visible reloads the data and resizes.
     */
    private MyScrollerView.OnMyScrollerViewVisibleListener myScrollerViewVisibleListener = new MyScrollerView.OnMyScrollerViewVisibleListener() {
        @Override
        public void ScrollerViewVisible(boolean visiblestatu) {
            Log.d(TAG, "ScrollerViewVisible: " + visiblestatu);
            iv_static_delay_cursor.setImageResource(visiblestatu ? R.mipmap.icon_down : R.mipmap.icon_up);
            getActivity().sendBroadcast(new Intent("bottomscrollerviewvisible").putExtra("visible", visiblestatu));
            if (preScrollViewVisible != visiblestatu) {
                if (visiblestatu) {
                    initScrollViewData();
                    preScrollViewVisible = visiblestatu;
                    changeViewSize(M2YunTaiHelper.getInstance().isBtRealConnect());
                }
            }
        }
    };

    /**
     * Connected: 372 dp with the exposure row or 299 dp without at rotation 0 or 180, 30 dp less
     * at other rotations, width 320 dp. Not connected: same heights without the rotation cut, and
     * width is the screen width from CameraParametersUtils, used as pixels without dip conversion.
     */
    private void changeViewSize(boolean bt_real_connect) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) myscrollerview.getLayoutParams();
        if (bt_real_connect) {
            if (hasExposureView) {
                if (degress == 0 || degress == 180) {
                    params.height = UtilFunction.dip2px(getActivity(), 372);
                } else {
                    params.height = UtilFunction.dip2px(getActivity(), 342);
                }
            } else {
                if (degress == 0 || degress == 180) {
                    params.height = UtilFunction.dip2px(getActivity(), 299);
                } else {
                    params.height = UtilFunction.dip2px(getActivity(), 269);
                }
            }
            params.width = UtilFunction.dip2px(getActivity(), 320);
            changebagroudview.setBackgroundResource(R.drawable.bg_adjust_a);
        } else {
            int height=CameraParametersUtils.getIntance().getScreenSize().getWidth();
            if (hasExposureView) {
                params.height = UtilFunction.dip2px(getActivity(), 372);
            } else {
                params.height = UtilFunction.dip2px(getActivity(), 299);
            }
            params.width = height;
            changebagroudview.setBackgroundResource(R.drawable.bg_adjust_b);
        }
        myscrollerview.setLayoutParams(params);
    }

    //根据连接状态改变滚轮的显示数量
    private void changeScrollViewState(boolean bt_real_connect) {
        // The center position is the middle row index: 2 of 5 rows when connected, 3 of 7
        // otherwise.
        if (bt_real_connect) {
            pickerView_interval.setVisibleItemCount(5);
            pickerView_interval.setCenterPosition(2);
            pickerView_picture_count.setVisibleItemCount(5);
            pickerView_picture_count.setCenterPosition(2);
            pickerView_exposure_time.setVisibleItemCount(5);
            pickerView_exposure_time.setCenterPosition(2);
            pickerView_lock.setVisibleItemCount(5);
            pickerView_lock.setCenterPosition(2);
        } else {
            pickerView_interval.setVisibleItemCount(7);
            pickerView_interval.setCenterPosition(3);
            pickerView_picture_count.setVisibleItemCount(7);
            pickerView_picture_count.setCenterPosition(3);
            pickerView_exposure_time.setVisibleItemCount(7);
            pickerView_exposure_time.setCenterPosition(3);
            pickerView_lock.setVisibleItemCount(7);
            pickerView_lock.setCenterPosition(3);
        }
    }

    @Override
    public void changOrientation(int orientation) {
        // The orientation argument is not read; changeViewSize takes rotation from the inherited
        // degress.
        if (!hasinitview) {
            return;
        }
        boolean isBtRealConnect = M2YunTaiHelper.getInstance().isBtRealConnect();
        changeViewSize(isBtRealConnect);
        changeScrollViewState(isBtRealConnect);
    }

    @Override
    public void fragmentSetScrollerGone(boolean gone) {
        // Calls before initView has found the scroller are ignored.
        if (myscrollerview == null) {
            return;
        }
        myscrollerview.setScrollerGone(gone);
    }

    @Override
    public void setConnectChangeUI(boolean isconnect) {
        // Uses the connection state passed in rather than asking M2YunTaiHelper again.
        if (!hasinitview) {
            return;
        }
        changeViewSize(isconnect);
        changeScrollViewState(isconnect);
    }

    @Override
    public void onMoveSelected(ScrollPickerView pickerView, int position, boolean isScroll) {
        // The position indexes the parallel data lists built in initScrollViewData; exposure is
        // applied by the onSelected listener instead, so its case does nothing here.
        switch (pickerView.getId()) {
            case R.id.ssp_static_delay_interval:
                AtomAcount.getInstance().userInfo.HcameraParameter.photo_interval_position = position;
                AtomAcount.getInstance().userInfo.HcameraParameter.photo_interval = delay_interval_list_data.get(position);
                break;
            case R.id.ssp_static_delay_picture_count:
                AtomAcount.getInstance().userInfo.HcameraParameter.photo_number = delay_picture_count_list_data.get(position);
                AtomAcount.getInstance().userInfo.HcameraParameter.photo_number_position = position;

                // Recomputes the video-length text the same way as initScrollViewData.
                sumPicture = delay_picture_count_list_data.get(position);
                String formatvideoLong = UtilFunction.formatetime((sumPicture * 1000 / 30));
                if (sumPicture == 0) {
                    tv_result_video.setVisibility(View.INVISIBLE);
                } else {
                    tv_result_video.setVisibility(View.VISIBLE);
                    tv_result_video.setText(getString(R.string.m2_create_vidio_need_time) + formatvideoLong);
                }
                break;
            case R.id.ssp_static_delay_exposure_time:
                break;
            case R.id.ssp_static_delay_lock:
                // Position 0 is the fixed-gimbal entry, so it sets the lock flag to true.
                if (position == 0) {
                    AtomAcount.getInstance().userInfo.HcameraParameter.has_lock_yuntai = true;
                } else {
                    AtomAcount.getInstance().userInfo.HcameraParameter.has_lock_yuntai = false;
                }
                break;
            default:

                break;
        }
        // A short vibration is given only when isScroll is false.
        if (!isScroll) {
            vibrator.vibrate(pattern, -1);
        }
    }


    /**
     * Labels shown by the exposure picker; initScrollViewData replaces it, and its order is the
     * position order passed to setExposureTime.
     */
    private ArrayList<String> exposureList = new ArrayList<>();

}
