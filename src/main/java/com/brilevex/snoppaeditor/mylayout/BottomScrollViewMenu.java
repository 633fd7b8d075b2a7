/*
 * Mode picker that fills a SingleLineStringScrollPicker with mode names for either video or photo
 * capture. It reports the chosen mode's string resource id through OnSelectedPositionListener.
 * residList and PickList are kept as parallel lists, so a picker position maps straight to a mode
 * id. Touch on the picker is blocked either by setDisallowTouch or by camera configuration
 * callbacks, and each finished scroll gives a short vibration.
 */
package com.brilevex.snoppaeditor.mylayout;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;

import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.camera.M2Camera;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.myutils.CameraUtils;
import com.brilevex.snoppaeditor.myview.ScrollPickerView;
import com.brilevex.snoppaeditor.myview.SingleLineStringScrollPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Description:滑动条
 */
public class BottomScrollViewMenu extends BaseMenuView implements ScrollPickerView.OnSelectedListener,
        ScrollPickerView.OnMoveSelectedListener, ScrollPickerView.OnTouchListener {


    /**
     * Display names in picker order; entry i is the text of residList entry i.
     */
    private List<String> PickList;
    private List<Integer> residList;

    private OnSelectedPositionListener onSelectedPositionListener;
    private SingleLineStringScrollPicker pickview;
    private Vibrator vibrator;
    /**
     * Set by setDisallowTouch. While it is true, camera config callbacks leave the picker's touch
     * state alone, so the explicit block wins.
     */
    private boolean touchDisallowed;
    private boolean isSupportBackFocus;
    private boolean isSupportFrontFocus;

    public BottomScrollViewMenu(Context context) {
        super(context);
    }

    public BottomScrollViewMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomScrollViewMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Focus support for each facing is read once here. initPickList uses these flags to decide
     * whether light field is offered.
     */
    @Override
    public void initData() {
        PickList = new ArrayList<>();
        residList = new ArrayList<>();
        isSupportBackFocus = AtomAcount.getInstance().userInfo.camera2Parameters.isSupportBackFocus();
        isSupportFrontFocus = AtomAcount.getInstance().userInfo.camera2Parameters.isSupportFrontFocus();
    }

    @Override
    public void onCreateView() {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        pickview = absView.findViewById(R.id.pickview);
        touchDisallowed = false;
        setConfigListener();
        pickview.setOnMoveSelectedListener(this);
        pickview.setOnTouchListener(this);
        pickview.setOnSelectedListener(this);
        // Builds the list for the stored capture mode without moving the selection (select=false).
        if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
            initPickList(true, false);
        } else {
            initPickList(false, false);
        }

    }

    @Override
    public int setContentResID() {
        return R.layout.bottomscrollviewmenu;
    }


    @Override
    public void onSelected(ScrollPickerView scrollPickerView, int position) {
        // Ignores positions not present in residList, such as 5 when photo mode holds only five
        // entries (0 to 4).
        if (residList.size() <= position) {
            return;
        }
        if (null != onSelectedPositionListener) {
            onSelectedPositionListener.switchFunction(residList.get(position));
        }
    }

    @Override
    public void onMoveSelected(ScrollPickerView scrollPickerView, int position, boolean isMoving) {
        // Vibrates once, only when movement has stopped and only while the picker is visible. The
        // -1 repeat index means the pattern plays once.
        if (isMoving) {
            return;
        }

        if (pickview.getVisibility() == VISIBLE) {
            vibrator.vibrate(pattern, -1);
        }
    }

    @Override
    public void touchDown() {
        if (onSelectedPositionListener != null) {
            onSelectedPositionListener.touchDown();
        }
    }

    @Override
    public void touchUp() {
        if (onSelectedPositionListener != null) {
            onSelectedPositionListener.touchUp();
        }
    }

    @Override
    public void onDirectionChange(final Activity activity, final int degrees) {

    }

    //设置是否允许接触事件
    public void setDisallowTouch(boolean disallowTouch) {
        // The value is also pushed to the picker at once. Passing false lets the next camera
        // config callback decide again.
        touchDisallowed = disallowTouch;
        Log.e(TAG, "setDisallowTouch:dffddf allow =" + touchDisallowed);
        if (pickview != null) {
            pickview.setDisallowTouch(disallowTouch);
        }
    }

    public String getSelectedItem() {
        if (pickview == null) {
            return null;
        }
        return (String) pickview.getSelectedItem();
    }


    private void setConfigListener() {
        M2Camera2.getInstance().setCameraConfigListener("bottomScrollView", new M2Camera2.CameraConfigListener() {
            @Override
            public void onConfig(boolean canuse) {

                if (!touchDisallowed) {
                    pickview.setDisallowTouch(!canuse);
                }
            }
        });
        M2Camera.getInstance().setCameraConfigListener("bottomScrollView", new M2Camera.CameraConfigListener() {
            @Override
            public void onConfig(boolean canuse) {
                if (!touchDisallowed) {
                    pickview.setDisallowTouch(!canuse);
                }
            }
        });
    }

    /**
     * 组件滑动
     */
    public void setPickviewScroll(boolean bo) {
        // true moves to the next item and false to the previous one; the true argument is passed
        // through to the picker's select calls.
        if (bo) {
            pickview.selectNext(true);
        } else {
            pickview.selectLast(true);
        }
    }

    public boolean setPickviewSelection(int index) {
        return pickview.setSelectedPosition(index);
    }

    /**
     * isChange=true hides the picker with INVISIBLE, so it keeps its space in the layout.
     */
    public void recoderChangeUI(boolean isChange) {
        if (isChange) {
            pickview.setVisibility(INVISIBLE);
        } else {
            pickview.setVisibility(VISIBLE);
        }
    }

    public int getPickviewSelection() {
        return pickview.getmSelected();
    }


    /**
     * 更改底部组件内容
     */
    public void initPickList(boolean isVideo_mode, boolean select) {
        // Rebuilds both lists from scratch and hands the names to the picker. index ends as the
        // last position whose id equals AppControlModel.currentModelID, or 0 if none matches, and
        // it is applied only when select is true. Example: in video mode, ordinary film gives
        // index 0 and face tracking gives 4.
        Log.d(TAG, "initPickList: isVideo_mode =" + isVideo_mode);
        Log.d(TAG, "initPickList: " + AtomAcount.getInstance().userInfo.camera2Parameters.getHighVideoSizes().size() + " , " + CameraUtils.getInstance().isFrontCamera());
        if (PickList == null) {
            PickList = new ArrayList<>();
        }
        if (residList == null) {
            residList = new ArrayList<>();
        }

        residList.clear();
        PickList.clear();
        int index = 0;
        if (isVideo_mode) {
            residList.add(R.string.m2_ordinary_film);
            residList.add(R.string.m2_static_time_delay);
            residList.add(R.string.m2_dynamic_time_delay);
            residList.add(R.string.m2_object_tracking);
            residList.add(R.string.m2_face_tracking);
            // Slow motion is appended last, only when high-speed video sizes exist, the OS is at
            // least API 23 (M), and the upper-cased device model does not contain the excluded
            // string.
            if (AtomAcount.getInstance().userInfo.camera2Parameters.getHighVideoSizes().size() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Build.MODEL.toUpperCase(Locale.US).contains("ASUS_I01WD")) {
                        residList.add(R.string.m2_slow_motion);
                    }
                }
            }
            for (int i = 0; i < residList.size(); i++) {
                PickList.add(getContext().getString(residList.get(i)));
                if (AppControlModel.getInstance().currentModelID == residList.get(i)) {
                    index = i;
                }
            }
            pickview.setData(PickList);

        } else {
            residList.add(R.string.m2_ordinary_photo);
            boolean isfront;
            int cameraId = AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId();
            // Camera id 1 is treated as the front camera; any other id is treated as the back
            // camera.
            isfront = cameraId == 1 ? true : false;
            residList.add(R.string.m2_light_painting);
            // Light field is left out when the active facing lacks focus support, which shifts
            // later positions: night exposure then sits at 2 instead of 3. Callers should
            // therefore map positions through residList, not fixed numbers.
            if (isfront && !isSupportFrontFocus || (!isfront && !isSupportBackFocus)) {

            } else {
                residList.add(R.string.m2_light_field);
            }
            residList.add(R.string.m2_night_exposure);
            residList.add(R.string.m2_analog_panoramic);
            residList.add(R.string.m2_sudoku);
            for (int i = 0; i < residList.size(); i++) {
                PickList.add(getContext().getString(residList.get(i)));
                if (AppControlModel.getInstance().currentModelID == residList.get(i)) {
                    index = i;
                }
            }
            pickview.setData(PickList);
        }

        if (select) {
            pickview.setSelectedPosition(index);
        }

    }

    public void setOnSelectedPositionListener(OnSelectedPositionListener onSelectedPositionListener) {
        this.onSelectedPositionListener = onSelectedPositionListener;
    }

    public interface OnSelectedPositionListener {
        void switchFunction(int resID);

        void touchDown();

        void touchUp();
    }
}
