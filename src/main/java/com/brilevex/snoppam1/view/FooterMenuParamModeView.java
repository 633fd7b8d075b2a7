/*
 * A footer menu of camera parameter buttons (exposure, flash, timelapse, rotation, white balance,
 * focus/zoom, ISO) that opens one shared drag seekbar to edit the chosen value. showMenu(byte,
 * CameraModel) has to run before any button is tapped, because the editor methods read
 * cameraModel, and only that overload sets it. Tapping a button opens its editor through
 * showFunctionSet, which hides the other buttons and sets isFunctionSet. Each editor reads the
 * current value from the shared CameraProfile, positions the seekbar, sends the value to
 * FunctionCamera, and installs a listener that updates the camera while dragging and saves the
 * profile through M1Account on release. changeCameraParamUi turns the profile into icon choices
 * and the is*Enable flags, and onClick uses those flags to decide whether a second tap closes the
 * editor or reopens it.
 */
package com.brilevex.snoppam1.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevex.common.helper.m1.CameraHelper;
import com.brilevex.common.helper.m1.FunctionCamera;
import com.brilevex.common.m1.M1Account;
import com.brilevex.common.model.m1.CameraModel;
import com.brilevex.common.model.m1.CameraProfile;
import com.brilevex.common.utils.ToastUtils;
import com.brilevex.common.view.scrollerview.StringScrollPicker;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.utils.CameraDisplayAnimotion;
import com.brilevex.common.utils.Logger;
import com.brilevex.snoppam1.utils.YunTaiHelper;
import com.brilevex.snoppam1.view.base.BaseMenuView;

public class FooterMenuParamModeView extends BaseMenuView implements View.OnClickListener {
    /**
     * All seven buttons are added to widgetList, so the orientation update and the show/hide loops
     * in showMenu and showFunctionSet cover each of them.
     */
    public ImageView shutterView, flashView, delayedView, rotationView, whitebalanceView, focusView, isoView;

    /**
     * seekbarLayout wraps both seekbar variants, and showSeekbar picks between the drag layout and
     * the picker; every editor in this class uses the drag variant.
     */
    public LinearLayout seekbarLayout, seekbarDragLayout;
    public TextView seekBarDragNum;
    public MySeekBar seekbarDrag;
    public StringScrollPicker seekbarPickerView;
    /**
     * Shared profile from M1Account; the editors change its fields in place and pass the same
     * object to updataCameraProfile to persist it.
     */
    private CameraProfile cameraProfile;
    /**
     * Picker width in pixels, refreshed on every global layout pass by the listener added in
     * onCreateView.
     */
    private int seekbarWidth = 0;

    public FooterMenuParamModeView(Context context) {
        super(context);
    }

    public FooterMenuParamModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FooterMenuParamModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Set only by showMenu(byte, CameraModel); the change methods dereference it, so that overload
     * must run before any editor opens.
     */
    private CameraModel cameraModel;

    @Override
    public void onCreateView() {
        shutterView = absView.findViewById(R.id.view_footer_parammode_shutter_image);
        flashView = absView.findViewById(R.id.view_footer_parammode_flash_image);
        delayedView = absView.findViewById(R.id.view_footer_parammode_delayed_image);
        rotationView = absView.findViewById(R.id.view_footer_parammode_rotation_image);
        whitebalanceView = absView.findViewById(R.id.view_footer_parammode_whitebalance_image);
        focusView = absView.findViewById(R.id.view_footer_parammode_focus_image);
        isoView = absView.findViewById(R.id.view_footer_parammode_iso_image);

        seekbarLayout = absView.findViewById(R.id.view_footer_parammode_seekbar_layout);

        seekbarDragLayout = absView.findViewById(R.id.view_footer_parammode_seekbar_type_drag);
        seekbarDrag = absView.findViewById(R.id.view_footer_parammode_seekbar);
        seekBarDragNum = absView.findViewById(R.id.view_footer_parammode_seekbar_num);

        seekbarPickerView = absView.findViewById(R.id.view_footer_parammode_seekbar_type_scrollpicker);
        // The picker is made horizontal, non-circular and inertial, with six visible items.
        seekbarPickerView.setHorizontal(true);
        seekbarPickerView.setIsCirculation(false);
        seekbarPickerView.setInertiaScroll(true);
        seekbarPickerView.setVisibleItemCount(6);
        seekbarPickerView.setTextSize(35, 50);

        widgetList.add(shutterView);
        widgetList.add(flashView);
        widgetList.add(delayedView);
        widgetList.add(rotationView);
        widgetList.add(whitebalanceView);
        widgetList.add(focusView);
        widgetList.add(isoView);

        shutterView.setOnClickListener(this);
        flashView.setOnClickListener(this);
        delayedView.setOnClickListener(this);
        rotationView.setOnClickListener(this);
        whitebalanceView.setOnClickListener(this);
        focusView.setOnClickListener(this);
        isoView.setOnClickListener(this);

        // 获取控件的宽度
        seekbarPickerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                seekbarWidth = seekbarPickerView.getWidth();
            }
        });
    }

    @Override
    public int setContentResID() {
        return R.layout.view_footer_parammode;
    }

    @Override
    public void onDirectionChange(Activity context, int defaultOrientation) {
        // Rotates every button registered in widgetList to match the new orientation.
        CameraDisplayAnimotion.updateUiToOrientationChange(defaultOrientation, widgetList);
    }

    @Override
    public void initData() {
        super.initData();
        // The profile is also reloaded in showMenu(byte, CameraModel), so each opening of the menu
        // works on the current account profile.
        cameraProfile = M1Account.getInstance().userInfo.cameraProfile;
    }

    /**
     * Recomputed from the profile by changeCameraParamUi and cleared by showMenu; true means that
     * parameter is off its automatic or zero value.
     */
    private boolean isFocusEnable = false, isShutterEnable = false, isIsoEnable = false, isWBEnable = false;

    @Override
    public void onClick(View v) {
        // While an editor is open, tapping a button whose flag is false returns to the full row
        // through showMenu, and a true flag reopens its editor. Delayed and rotation always return
        // to the row while editing, and flash toggles in every state.
        int id = v.getId();
        if (id == R.id.view_footer_parammode_shutter_image) {
            if (isFunctionSet && !isShutterEnable) {
                showMenu(MODE_VIDEO);
            } else {
                changeShutter();
            }
        } else if (id == R.id.view_footer_parammode_flash_image) {
            changeFlash();
        } else if (id == R.id.view_footer_parammode_delayed_image) {
            if (isFunctionSet) {
                showMenu(MODE_VIDEO);
            } else {
                changeTimelapse();
            }
        } else if (id == R.id.view_footer_parammode_rotation_image) {
            if (isFunctionSet) {
                showMenu(MODE_VIDEO);
            } else {
                changeRotation();
            }
        } else if (id == R.id.view_footer_parammode_whitebalance_image) {
            if (isFunctionSet && !isWBEnable) {
                showMenu(MODE_VIDEO);
            } else {
                changeWB();
            }
        } else if (id == R.id.view_footer_parammode_focus_image) {
            if (isFunctionSet && !isFocusEnable) {
                showMenu(MODE_VIDEO);
            } else {
                changeFocus();
            }
        } else if (id == R.id.view_footer_parammode_iso_image) {
            if (isFunctionSet && !isIsoEnable) {
                showMenu(MODE_VIDEO);
            } else {
                changeIso();
            }
        }
    }

    /**
     * Label of the exposure entry that matches the profile, shown above the seekbar; it keeps its
     * previous text when no entry matches.
     */
    private String exposure = "0";

    private void changeShutter() {
        // Cameras with leve above 1 get a toast, and no editor opens; changeIso has the same
        // guard.
        if (cameraModel.leve > 1) {
            ToastUtils.show(getContext(), getContext().getString(R.string.camera_not_support_parameter_set));
            return;
        }
        showSeekbar(R.id.view_footer_parammode_seekbar_type_drag);
        int exposure = this.cameraProfile.exposure;
        // Max is length minus one, so the progress is an index into getExPosureData.
        seekbarDrag.setMax(cameraModel.getExPosureData().length - 1);
        String[] exPosureDatas = cameraModel.getExPosureData();
        int currentProgress = 0;
        for (int i = 0; i < exPosureDatas.length; i++) {
            String data = exPosureDatas[i];
            // An auto entry counts as 0, and any other entry is parsed as an int. The first entry
            // equal to the profile exposure sets the progress. Example: for entries auto, -1, 1
            // and a stored exposure of 1, the loop stops at i = 2. If nothing matches, the
            // progress stays 0.
            int value = CameraHelper.Helper.isAuto(data) ? 0 : Integer.parseInt(data);
            if (value == exposure) {
                this.exposure = data;
                currentProgress = i;
                break;
            }
        }
        seekBarDragNum.setText(this.exposure);
        seekbarDrag.setProgress(currentProgress);
        // Sends the stored exposure as soon as the editor opens, so the camera matches the seekbar
        // before any drag.
        FunctionCamera.getInstance().setExposure(this.cameraProfile.exposure);
        seekbarDrag.setOnMyScrollChangeListener(new MySeekBar.OnMyScrollChangeListener() {
            public void onStartChange(int mx) {
            }

            public void onStopChange(int mx) {
                M1Account.getInstance().updataCameraProfile(cameraProfile);
            }

            public void onScrollChange(int mx) {
                // Each drag step writes the profile and sends the exposure at once, but the
                // profile is saved only on release in onStopChange.
                if (CameraHelper.Helper.isAuto(cameraModel.getExPosureData()[mx])) {
                    cameraProfile.exposure = 0;
                } else {
                    cameraProfile.exposure = Integer.valueOf(cameraModel.getExPosureData()[mx]);
                }
                // The label shows the number, so an auto entry reads 0 while dragging, whereas
                // opening the editor shows the entry's own text.
                seekBarDragNum.setText("" + cameraProfile.exposure);
                FunctionCamera.getInstance().setExposure(cameraProfile.exposure);
                changeCameraParamUi();
            }
        });
        showFunctionSet(shutterView);
    }

    private void changeExposure() {
    }

    private void changeRotation() {
        showSeekbar(R.id.view_footer_parammode_seekbar_type_drag);
        // The seekbar range 0..200 maps to a rotation of -100..100 through an offset of 100.
        // Example: a stored rotation of -30 gives progress 70, and dragging to 150 gives 50.
        final Long rotation = this.cameraProfile.rotation;
        seekbarDrag.setMax(200);
        seekbarDrag.setOnMyScrollChangeListener(new MySeekBar.OnMyScrollChangeListener() {
            public void onStartChange(int mx) {
            }

            public void onStopChange(int mx) {
                // The profile's rotation is written and saved only on release, while the gimbal
                // angle follows each drag step.
                cameraProfile.rotation = mx - 100;
                M1Account.getInstance().updataCameraProfile(cameraProfile);
            }

            public void onScrollChange(int mx) {
                int va = mx - 100;
                seekBarDragNum.setText(va + "");
                YunTaiHelper yunTaiHelper = YunTaiHelper.getInstance();
                // The cast keeps the value, since -100..100 fits in a byte.
                yunTaiHelper.panoramaAngle = (byte) va;
            }
        });
        seekBarDragNum.setText(rotation + "");
        int pro = rotation.intValue() + 100;
        seekbarDrag.setProgress(pro);
        YunTaiHelper yunTaiHelper = YunTaiHelper.getInstance();
        yunTaiHelper.panoramaAngle = rotation.byteValue();
        showFunctionSet(rotationView);
    }

    /**
     * Label of the matched timelapse entry.
     */
    private String timelapse = "0.5";

    private void changeTimelapse() {
        showSeekbar(R.id.view_footer_parammode_seekbar_type_drag);
        // The profile stores tenths, so a stored 5 becomes 0.5f; a negative value falls back to
        // 0.5f.
        float timelapse = this.cameraProfile.timelapse / 10f;
        if (timelapse < 0) {
            timelapse = 0.5f;
        }
        int currentProgress = 0;
        for (int i = 0; i < cameraModel.timelapseDatas.length; i++) {
            // Compares the parsed entry exactly as a float; with no match the progress stays at
            // index 0.
            if (Float.valueOf(cameraModel.timelapseDatas[i]) == timelapse) {
                this.timelapse = cameraModel.timelapseDatas[i];
                currentProgress = i;
                break;
            }
        }
        seekbarDrag.setMax(cameraModel.timelapseDatas.length - 1);
        seekbarDrag.setProgress(currentProgress);
        seekBarDragNum.setText(cameraModel.timelapseDatas[currentProgress]);
        // timelapse is reset to the selected entry, so the camera gets the value shown; when
        // nothing matched, that is the first entry.
        timelapse = Float.valueOf(cameraModel.timelapseDatas[currentProgress]);
        FunctionCamera.getInstance().setTimelapse(timelapse);
        seekbarDrag.setOnMyScrollChangeListener(new MySeekBar.OnMyScrollChangeListener() {
            public void onStartChange(int mx) {
            }

            public void onStopChange(int mx) {
                // On release setTimelapse stores cameraProfile.timelapse in tenths and saves it.
                float value = Float.valueOf(cameraModel.timelapseDatas[mx]);
                FunctionCamera.getInstance().setTimelapse(value);
            }

            // Dragging only changes the label; the camera gets the value on release.
            public void onScrollChange(int mx) {
                seekBarDragNum.setText(cameraModel.timelapseDatas[mx]);
            }
        });
        changeCameraParamUi();
        showFunctionSet(delayedView);
    }

    /**
     * White balance label; it keeps its previous text when the profile index is 0 or isWBEnable is
     * false.
     */
    private String wb = "auto";
    private String iso = "auto";

    private void changeWB() {
        showSeekbar(R.id.view_footer_parammode_seekbar_type_drag);
        // Runs before the check below so that isWBEnable reflects the current profile rather than
        // a stale flag.
        changeCameraParamUi();
        if (cameraProfile.whiteBalance > 0 && isWBEnable) {
            // profile.whiteBalance is an index into cameraModel.whiteBalance, and index 0 is left
            // as the default label.
            wb = cameraModel.whiteBalance[cameraProfile.whiteBalance];
        }
        seekBarDragNum.setText(wb);
        seekbarDrag.setMax(cameraModel.whiteBalance.length - 1);
        // The progress is the profile index itself, since max is the array length minus one.
        seekbarDrag.setProgress(cameraProfile.whiteBalance);
        FunctionCamera.getInstance().setWhiteBalance(wb);
        seekbarDrag.setOnMyScrollChangeListener(new MySeekBar.OnMyScrollChangeListener() {
            public void onStartChange(int mx) {
            }

            public void onStopChange(int mx) {
                M1Account.getInstance().updataCameraProfile(cameraProfile);
            }

            public void onScrollChange(int seekChange) {
                // Each drag step writes the index into the profile and sends its label; the
                // profile is saved on release.
                cameraProfile.whiteBalance = seekChange;
                wb = cameraModel.whiteBalance[cameraProfile.whiteBalance];
                FunctionCamera.getInstance().setWhiteBalance(wb);
                seekBarDragNum.setText(wb);
            }
        });
        changeCameraParamUi();
        showFunctionSet(whitebalanceView);
    }

    private void changeIso() {
        if (cameraModel.leve > 1) {
            ToastUtils.show(getContext(), getContext().getString(R.string.camera_not_support_parameter_set));
            return;
        }
        showSeekbar(R.id.view_footer_parammode_seekbar_type_drag);
        // A negative value is clamped to 0 so it can index isoDatas.
        if (cameraProfile.iso < 0) {
            cameraProfile.iso = 0;
        }
        iso = cameraModel.isoDatas[cameraProfile.iso];
        seekBarDragNum.setText(cameraModel.isoDatas[cameraProfile.iso]);
        seekbarDrag.setMax(cameraModel.isoDatas.length - 1);
        seekbarDrag.setProgress(cameraProfile.iso);
        // Sends the label held in iso, which is isoDatas[cameraProfile.iso].
        FunctionCamera.getInstance().setIso(iso);
        seekbarDrag.setOnMyScrollChangeListener(new MySeekBar.OnMyScrollChangeListener() {
            public void onStartChange(int mx) {
            }

            public void onStopChange(int mx) {
                cameraProfile.iso = mx;
                M1Account.getInstance().updataCameraProfile(cameraProfile);
            }

            public void onScrollChange(int mx) {
                iso = cameraModel.isoDatas[mx];
                FunctionCamera.getInstance().setIso(iso);
                seekBarDragNum.setText(iso);
                changeCameraParamUi();
            }
        });
        showFunctionSet(isoView);
    }

    private void changeFocus() {
        // This editor drives zoom: the range is 0..maxZoom, the progress is profile.focus, and the
        // profile is saved as soon as it opens.
        showSeekbar(R.id.view_footer_parammode_seekbar_type_drag);
        seekBarDragNum.setText(cameraProfile.focus + "");
        seekbarDrag.setMax(cameraModel.maxZoom);
        seekbarDrag.setProgress(cameraProfile.focus);
        M1Account.getInstance().updataCameraProfile(cameraProfile);
        seekbarDrag.setOnMyScrollChangeListener(new MySeekBar.OnMyScrollChangeListener() {
            public void onStartChange(int mx) {
            }

            public void onStopChange(int mx) {
                // profile.focus is written only on release, while setZoom follows every drag step.
                cameraProfile.focus = mx;
                M1Account.getInstance().updataCameraProfile(cameraProfile);
            }

            public void onScrollChange(int seekChange) {
                seekBarDragNum.setText(seekChange + "");
                FunctionCamera.getInstance().setZoom(seekChange);
                changeCameraParamUi();
            }
        });
        showFunctionSet(focusView);
    }

    private void changeFlash() {
        // Toggles flash in the profile and sends it to the camera without opening a seekbar.
        cameraProfile.flash = !cameraProfile.flash;
        FunctionCamera.getInstance().setFlash(cameraProfile.flash);
        changeCameraParamUi();
    }

    /**
     * Maps the profile to icons and flags: focus > 0, exposure != 0, whiteBalance > 0 and iso > 0
     * pick the "_m" icon and set the flag. Exposure uses != 0, so negative values also count as
     * set.
     */
    private void changeCameraParamUi() {
        if (cameraProfile.focus > 0) {
            isFocusEnable = true;
            focusView.setImageResource(R.mipmap.focus_m);
        } else {
            isFocusEnable = false;
            focusView.setImageResource(R.mipmap.focus);
        }
        if (cameraProfile.exposure != 0) {
            isShutterEnable = true;
            shutterView.setImageResource(R.mipmap.exposure_m);
        } else {
            isShutterEnable = false;
            shutterView.setImageResource(R.mipmap.exposure);
        }
        if (cameraProfile.whiteBalance > 0) {
            isWBEnable = true;
            whitebalanceView.setImageResource(R.mipmap.wb_m);
        } else {
            isWBEnable = false;
            whitebalanceView.setImageResource(R.mipmap.wb);
        }
        if (cameraProfile.flash) {
            flashView.setImageResource(R.mipmap.flashon);
        } else {
            flashView.setImageResource(R.mipmap.flashoff);
        }
        if (cameraProfile.iso > 0) {
            isIsoEnable = true;
            isoView.setImageResource(R.mipmap.iso_m);
        } else {
            isIsoEnable = false;
            isoView.setImageResource(R.mipmap.iso);
        }
    }

    /**
     * The last mode passed to showMenu; it is stored only.
     */
    private byte MODE_VIDEO = 0;

    /**
     * Entry point for opening the menu with a camera model; it also refreshes the profile before
     * building the row.
     */
    public void showMenu(byte MODE_VIDEO, CameraModel cameraModel) {
        this.cameraModel = cameraModel;
        this.cameraProfile = M1Account.getInstance().userInfo.cameraProfile;
        showMenu(MODE_VIDEO);
    }

    /**
     * Resets to the full button row: it shows all buttons, then hides some based on the gimbal's
     * shoot order byte. For 9, 7 and any other value, delayed and rotation are hidden; for 8,
     * flash and focus are hidden instead. It ends by clearing the flags and hiding the seekbar, so
     * the next tap opens an editor.
     */
    public void showMenu(final byte MODE_VIDEO) {
        this.MODE_VIDEO = MODE_VIDEO;
        byte shootmode = M1Account.getInstance().userInfo.yunTaiModel.shootOrder.data1;
        Logger.i(TAG, "showFunctionView=" + shootmode);
        //全部显示
        for (View view : widgetList) {
            view.setVisibility(View.VISIBLE);
        }
        switch (shootmode) {
            case 9:
            {
                delayedView.setVisibility(View.GONE);
                rotationView.setVisibility(View.GONE);
                flashView.setVisibility(View.VISIBLE);
                focusView.setVisibility(View.VISIBLE);
            }
            break;
            case 7:
            {
                delayedView.setVisibility(View.GONE);
                rotationView.setVisibility(View.GONE);
                flashView.setVisibility(View.VISIBLE);
                focusView.setVisibility(View.VISIBLE);
            }
            break;
            case 8:
            {
                delayedView.setVisibility(View.VISIBLE);
                rotationView.setVisibility(View.VISIBLE);
                flashView.setVisibility(View.GONE);
                focusView.setVisibility(View.GONE);
            }
            break;
            default:
                delayedView.setVisibility(View.GONE);
                rotationView.setVisibility(View.GONE);
                flashView.setVisibility(View.VISIBLE);
                focusView.setVisibility(View.VISIBLE);
        }
        isShutterEnable = false;
        isFocusEnable = false;
        isIsoEnable = false;
        isWBEnable = false;
        isFunctionSet = false;
        seekbarLayout.setVisibility(View.GONE);
    }

    /**
     * True while an editor is open; showFunctionSet sets it and showMenu clears it.
     */
    boolean isFunctionSet = false;

    /**
     * Hides every other button by comparing ids, sets the editing flag, refreshes the icons, then
     * shows the selected button and the seekbar.
     */
    private void showFunctionSet(View selectView) {
        for (View view : widgetList) {
            if (view.getId() != selectView.getId()) {
                view.setVisibility(View.GONE);
            }
        }
        isFunctionSet = true;
        changeCameraParamUi();
        selectView.setVisibility(View.VISIBLE);
        seekbarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * An id other than the two seekbar ids leaves both variants unchanged.
     */
    private void showSeekbar(int id) {
        if (id == R.id.view_footer_parammode_seekbar_type_drag) {
            seekbarPickerView.setVisibility(View.GONE);
            seekbarDragLayout.setVisibility(View.VISIBLE);
        } else if (id == R.id.view_footer_parammode_seekbar_type_scrollpicker) {
            seekbarDragLayout.setVisibility(View.GONE);
            seekbarPickerView.setVisibility(View.VISIBLE);
        }
    }
}
