/*
 * Shows a light-painting control panel inside a collapsible scroller, with two pickers. One picker
 * holds ISO values from ManualModeMenuUtils and the other holds fixed strength values from 0.2 to
 * 4.0. Each strength selection is stored in the shared AtomAcount camera parameters and broadcast
 * as an Intent. The panel is narrower and its pickers show 5 items while M2YunTaiHelper reports a
 * real Bluetooth connection; otherwise it is screen-wide with 7 items. starRecoder and stopRecoder
 * hide and show the cursor handle through isShowCursorView, and hasinitview makes connection and
 * orientation callbacks wait until onCreateView has found the views.
 */
package com.brilevex.snoppaeditor.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.utils.CameraParametersUtils;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.snoppaeditor.mylayout.MyScrollerView;
import com.brilevex.snoppaeditor.myutils.ManualModeMenuUtils;
import com.brilevex.snoppaeditor.myutils.UtilFunction;
import com.brilevex.snoppaeditor.myview.ScrollPickerView;
import com.brilevex.snoppaeditor.myview.StringScrollPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 光绘
 */

public class LightPaintingFragment extends BaseFragmnet implements View.OnClickListener, ScrollPickerView.OnMoveSelectedListener {
    private View whole_view;
    private MyScrollerView myscrollerview;
    private ImageView iv_light_painting_cursor;
    /**
     * False between starRecoder and stopRecoder; onCreateView and setCursorViewVisible show the
     * cursor handle only while this is true.
     */
    private boolean isShowCursorView = true;
    /**
     * Set in onCreateView once both pickers are found; setConnectChangeUI and changOrientation do
     * nothing before that, because the pickers would still be null.
     */
    private boolean hasinitview;
    private Vibrator vibrator;
    /**
     * Vibrator pattern of a 1 ms delay followed by a 20 ms pulse; vibrate is called with repeat
     * index -1, so it plays once.
     */
    long[] pattern = {1, 20};
    private View iv_light_painting_cursor_view;
    private RelativeLayout light_painting_exposure_view;
    @Override
    public void starRecoder() {
        // The flag is always stored, so onCreateView and setCursorViewVisible keep the cursor hidden.
        isShowCursorView = false;
        if (iv_light_painting_cursor_view != null) {
            iv_light_painting_cursor_view.setVisibility(View.INVISIBLE);
        } else {
            isShowCursorView = false;
        }
    }

    @Override
    public void stopRecoder() {
        isShowCursorView = true;
        if (iv_light_painting_cursor_view != null) {
            iv_light_painting_cursor_view.setVisibility(View.VISIBLE);
        } else {
            isShowCursorView = true;
        }
    }



    @Override
    public void setMyScrollerViewTouchEvent(MotionEvent ev, boolean isConnect) {
        if(myscrollerview!=null){
            // Forwards the raw touch to the scroller together with the inherited degress value and
            // the connection flag.
            myscrollerview.onTouchEvent(ev,degress,isConnect);
        }
    }

    @Override
    public void setCursorViewVisible(boolean ishow) {
        if (iv_light_painting_cursor_view == null) return;
        // A show request is honoured only when no recording is active, so the caller cannot reveal
        // the handle during a recording.
        if (ishow && isShowCursorView) {
            iv_light_painting_cursor_view.setVisibility(View.VISIBLE);
        } else {
            iv_light_painting_cursor_view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        View view = inflater.inflate(R.layout.lightpaintingfragment, null);
        whole_view = view.findViewById(R.id.whole_view);
        myscrollerview = view.findViewById(R.id.myscrollerview);
        iv_light_painting_cursor = view.findViewById(R.id.iv_light_painting_cursor);
        light_painting_exposure_view=view.findViewById(R.id.light_painting_exposure_view);
        iv_light_painting_cursor_view = view.findViewById(R.id.iv_light_painting_cursor_view);
        // While the app-wide bottom scroller is visible, the cursor handle starts hidden whatever
        // the recording state is.
        boolean bottomScrollVisible = AppControlModel.getInstance().bottomScrollVisible;
        if (bottomScrollVisible) {
            iv_light_painting_cursor_view.setVisibility(View.INVISIBLE);
        } else {
            iv_light_painting_cursor_view.setVisibility(isShowCursorView ? View.VISIBLE : View.INVISIBLE);
        }

        // The arrow image and the cursor handle are both routed to the same scroller call in
        // onClick.
        iv_light_painting_cursor.setOnClickListener(this);
        iv_light_painting_cursor_view.setOnClickListener(this);

        exposure_pickerview = view.findViewById(R.id.exposure_pickerview);
        strength_pickerview = view.findViewById(R.id.strength_pickerview);
        hasinitview = true;
        exposure_pickerview.setOnMoveSelectedListener(this);
        strength_pickerview.setOnMoveSelectedListener(this);

        // initExposureList may hide the exposure row and set the scroller height to 100dp;
        // changeViewSize later sets only the width, so that height is kept.
        setScrollerViewVisibleListener();
        initExposureList();
        initStrengthList();
        // Makes the initial width, background and picker item count match the current connection
        // state.
        if (M2YunTaiHelper.getInstance().isBtRealConnect()) {
            changeViewSize(true);
            changeScrollViewState(true);
        } else {
            changeViewSize(false);
            changeScrollViewState(false);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_light_painting_cursor || id == R.id.iv_light_painting_cursor_view) {
            myscrollerview.setScroller();
        }
    }

    private void setScrollerViewVisibleListener() {
        myscrollerview.setOnMyScrollerViewVisibleListener(new MyScrollerView.OnMyScrollerViewVisibleListener() {
            @Override
            public void ScrollerViewVisible(boolean isVisible) {
                // The arrow points down while the panel is visible and up while it is hidden; the
                // state is also broadcast as "bottomscrollerviewvisible" with the boolean extra
                // "visible".
                iv_light_painting_cursor.setImageResource(isVisible ? R.mipmap.icon_down : R.mipmap.icon_up);
                getActivity().sendBroadcast(new Intent("bottomscrollerviewvisible").putExtra("visible", isVisible));
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The vibrator is obtained in onCreateView; cancel stops any pulse still playing.
        vibrator.cancel();
    }

    @Override
    public void fragmentSetScrollerGone(boolean isGone) {
        if (myscrollerview == null) return;
        myscrollerview.setScrollerGone(isGone);
    }

    @Override
    public void setConnectChangeUI(boolean isconnect) {
        if (!hasinitview) return;
        changeViewSize(isconnect);
        changeScrollViewState(isconnect);
    }


    @Override
    public void changOrientation(int orientation) {
        if (!hasinitview) return;
        boolean isConnect = M2YunTaiHelper.getInstance().isBtRealConnect();
        changeViewSize(isConnect);
        changeScrollViewState(isConnect);
    }

    /**
     * The centre index is always the middle row: with 5 visible items it is index 2, and with 7 it
     * is index 3.
     */
    private void changeScrollViewState(boolean isConnect) {
        if (isConnect) {
            exposure_pickerview.setVisibleItemCount(5);
            exposure_pickerview.setCenterPosition(2);
            strength_pickerview.setVisibleItemCount(5);
            strength_pickerview.setCenterPosition(2);
        } else {
            exposure_pickerview.setVisibleItemCount(7);
            exposure_pickerview.setCenterPosition(3);
            strength_pickerview.setVisibleItemCount(7);
            strength_pickerview.setCenterPosition(3);
        }
    }

    private void changeViewSize(boolean isConnect) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) myscrollerview.getLayoutParams();
        if (isConnect) {
            // Connected: a fixed 320dp width with background a. Disconnected: the full screen
            // width reported by CameraParametersUtils with background b.
            layoutParams.width = UtilFunction.dip2px(getActivity(), 320);
            whole_view.setBackgroundResource(R.drawable.bg_adjust_a);
        } else {
            int screenWidth = CameraParametersUtils.getIntance().getScreenSize().getWidth();
            layoutParams.width = screenWidth;
            whole_view.setBackgroundResource(R.drawable.bg_adjust_b);
        }
        myscrollerview.setLayoutParams(layoutParams);
    }

    @Override
    public void onMoveSelected(ScrollPickerView scrollPickerView, int position, boolean isScrolling) {
        // Vibrates only when isScrolling is false, so intermediate scroll moves produce no tick.
        if (isScrolling) return;
        vibrator.vibrate(pattern, -1);
    }


    private StringScrollPicker exposure_pickerview;
    private StringScrollPicker strength_pickerview;
    private List<String> exposureList = new ArrayList<>();
    private List<String> strengthList = new ArrayList<>();


    /**
     * Parses the chosen entry, for example "1.5" to 1.5f, stores it as lightPaintStrength, and
     * broadcasts it under the extra key "strenght".
     */
    private ScrollPickerView.OnSelectedListener strengthSelectedListener = new ScrollPickerView.OnSelectedListener() {
        @Override
        public void onSelected(ScrollPickerView scrollPickerView, int position) {
            AtomAcount.getInstance().userInfo.HcameraParameter.lightPaintStrength = Float.valueOf(strengthList.get(position));
            Intent intent = new Intent("light_painting_strength");
            intent.putExtra("strenght", Float.valueOf(strengthList.get(position)));
            getActivity().sendBroadcast(intent);
        }
    };

    private ScrollPickerView.OnSelectedListener exposureSelectedListener = new ScrollPickerView.OnSelectedListener() {
        @Override
        public void onSelected(ScrollPickerView scrollPickerView, int position) {

        }
    };


    /**
     * The list is replaced by the one from getISOList. If that list is empty, the exposure row is
     * removed and the picker gets no data or listener.
     */
    private void initExposureList() {
        exposureList.clear();
        exposureList = ManualModeMenuUtils.getInstance().getISOList(getResources());
        if (exposureList.size() < 1) {
            light_painting_exposure_view.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams= (RelativeLayout.LayoutParams) myscrollerview.getLayoutParams();
            layoutParams.height= UtilFunction.dip2px(getActivity(),100);
            myscrollerview.setLayoutParams(layoutParams);
            return;
        }
        exposure_pickerview.setData(exposureList);
        MyExposureSelectedListener myExposureSelectedListener = new MyExposureSelectedListener();
        exposure_pickerview.setOnSelectedListener(myExposureSelectedListener);

        // If the value returned for -1 is not in the list, position stays 0, the first entry.
        String value = ManualModeMenuUtils.getInstance().getISOValue(getResources(), exposureList, -1);
        int position = 0;
        if (exposureList.contains(value)) {
            position = exposureList.indexOf(value);
        }
        // At position 0 the listener's first-call skip is turned off, so the first selection it
        // receives also applies setISO.
        if(position==0){
            myExposureSelectedListener.setFrist(false);
        }
        exposure_pickerview.setSelectedPosition(position);

    }

    private void initStrengthList() {
        strengthList.clear();
        strengthList.add("0.2");
        strengthList.add("0.4");
        strengthList.add("0.6");
        strengthList.add("0.8");
        strengthList.add("1.0");
        strengthList.add("1.5");
        strengthList.add("2.0");
        strengthList.add("2.5");
        strengthList.add("3.0");
        strengthList.add("3.5");
        strengthList.add("4.0");

        strength_pickerview.setData(strengthList);
        strength_pickerview.setOnSelectedListener(strengthSelectedListener);
        float lightPaintStrength = AtomAcount.getInstance().userInfo.HcameraParameter.lightPaintStrength;
        // String.valueOf(1.5f) gives "1.5" and 1.0f gives "1.0", matching the list entries. A
        // stored value that is not in the list, such as 0.3f, yields -1 and falls back to position
        // 1 ("0.4").
        int position = strengthList.indexOf(String.valueOf(lightPaintStrength));
        if (position == -1) {
            position = 1;
        }
        strength_pickerview.setSelectedPosition(position);
    }


    /**
     * Skips setISO on its first callback unless setFrist(false) was called. Every callback,
     * including the first, broadcasts "light_painting_exposure" without extras.
     */
    private class MyExposureSelectedListener implements ScrollPickerView.OnSelectedListener {
        private boolean isFrist = true;
        public void setFrist(boolean frist){
            isFrist=frist;
        }

        @Override
        public void onSelected(ScrollPickerView scrollPickerView, int position) {

            if (!isFrist) {
                ManualModeMenuUtils.getInstance().setISO(position, getResources(), true);
            }
            // Cleared after any call, so every later selection applies setISO with the picker
            // position.
            isFrist=false;
            Intent intent = new Intent("light_painting_exposure");
            getActivity().sendBroadcast(intent);
        }
    }


}
