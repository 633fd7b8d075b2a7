/*
 * Builds a camera settings panel for ISO, shutter speed, exposure compensation and white balance.
 * Each setting is kept as a list position plus an auto flag in the shared shootingModelParameter
 * of the Atom2Account singleton. The panel has two modes, chosen by clickSelectItem: an overview
 * row (clickItemView) that shows the four current values, or an editing mode that shows one scroll
 * picker with the showPickView summary strip. Picker callbacks write the new position and auto
 * flag into the shared state, redraw the strip and overview texts through changeShowPickViewUI,
 * and report the chosen value to the registered ProfessionalRegulationLisener. derecitonChange and
 * onLayout rotate and mirror the panel for the orientation held in currentDegress, and every other
 * method uses view fields that onCreateView binds.
 */
package com.brilevex.atom2.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.customview.scrollerview.DoubleLineStringScrollPicker;
import com.brilevex.atom2.customview.scrollerview.DoubleLineStringScrollPicker.DoubleLineItem;
import com.brilevex.atom2.customview.scrollerview.LineBgScrollPicker;
import com.brilevex.atom2.customview.scrollerview.ScrollPickerView;
import com.brilevex.atom2.customview.scrollerview.WBScrollPicker;
import com.brilevex.atom2.utils.DataLoadsUtils;
import com.brilevex.common.model.atom2.Atom2Account;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener for the overview rows and the auto/manual label, and
 * OnPickerViewListener for the four value pickers. All taps and picker events therefore arrive in
 * this one object, and the handlers tell them apart by view id.
 */
public class ProfessionalRegulationLayout extends AbsLinearView implements View.OnClickListener, ScrollPickerView.OnPickerViewListener {
    private static final String TAG = "ProfessionalRegulationL";
    /**
     * Root area whose touch listener returns the panel to overview mode.
     */
    private View whole_view;
    /**
     * Container that layoutChange rotates, translates and mirrors as one block when the
     * orientation changes.
     */
    private View rotateView;
    /**
     * Visible only in editing mode, together with showPickView and intervalImage.
     */
    private View seekbarLayout;
    /**
     * Label showing auto or manual for the setting being edited; tapping it moves that setting's
     * picker back to its auto position.
     */
    private TextView autoText;
    private ImageView intervalImage;
    private TextView modelName;
    /**
     * Copies of the lists from DataLoadsUtils. A stored position in shootingModelParameter is an
     * index into the matching list, so it must stay below that list's size or the get calls in
     * onCreateView, onSelected and onMoveSelected throw.
     */
    private List<String> isoList;
    private LineBgScrollPicker isoPickView;
    private List<String> shutterList;
    private LineBgScrollPicker shutterPickView;
    private List<String> evList;
    private LineBgScrollPicker evPickView;
    /**
     * For white balance the panel shows only the position, mapping entries 0 to 4 to icons, and
     * passes the list string to the listener.
     */
    private List<String> wbList;
    private WBScrollPicker wbPickView;

    /**
     * Summary strip of four two-line items in the fixed order ISO, S, EV, WB; its positions 0 to 3
     * are the same indexes that clickSelectItem and changeAutoTextUI use.
     */
    private DoubleLineStringScrollPicker showPickView;
    /**
     * Overview row with the four tappable setting items; its visibility is what decides whether
     * the panel is in overview or editing mode.
     */
    private View clickItemView;
    private View isoItem;
    private TextView isoName;
    private TextView isoValueView;

    private View shutterItem;
    private TextView shutterName;
    private TextView shutterValueView;
    private View evItem;
    private TextView evName;
    private TextView evValueView;
    private View wbItem;
    private TextView wbName;
    private ImageView wbValueView;

    public ProfessionalRegulationLayout(Context context) {
        super(context);
    }

    public ProfessionalRegulationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfessionalRegulationLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int setContentResID() {
        return R.layout.atom2_professionalregulationlayout;
    }

    @Override
    public void onCreateView() {

        // Each list is filled into a new ArrayList before any picker receives it, because later
        // lookups by stored position read these lists.
        isoList = new ArrayList<>();
        isoList.addAll(DataLoadsUtils.getInstance().getISOList());
        shutterList = new ArrayList<>();
        shutterList.addAll(DataLoadsUtils.getInstance().getShutterList(getContext()));
        evList = new ArrayList<>();
        evList.addAll(DataLoadsUtils.getInstance().getEVList());
        wbList = new ArrayList<>();
        wbList.addAll(DataLoadsUtils.getInstance().getWBList());

        whole_view = findViewById(R.id.whole_view);
        rotateView = findViewById(R.id.rotateView);
        seekbarLayout = findViewById(R.id.seekbarLayout);
        intervalImage = (ImageView) findViewById(R.id.intervalImage);
        modelName = (TextView) findViewById(R.id.modelName);
        autoText = (TextView) findViewById(R.id.autoText);
        isoPickView = (LineBgScrollPicker) findViewById(R.id.isoPickView);
        shutterPickView = (LineBgScrollPicker) findViewById(R.id.shutterPickView);
        evPickView = (LineBgScrollPicker) findViewById(R.id.evPickView);
        wbPickView = (WBScrollPicker) findViewById(R.id.wbPickView);
        showPickView = (DoubleLineStringScrollPicker) findViewById(R.id.showPickView);

        isoPickView.setLineModel(0);
        shutterPickView.setLineModel(1);
        evPickView.setLineModel(1);
        isoPickView.setData(isoList);
        shutterPickView.setData(shutterList);
        evPickView.setData(evList);
        wbPickView.setData(wbList);

        clickItemView = findViewById(R.id.clickItemView);
        isoItem = findViewById(R.id.isoItem);
        isoName = (TextView) findViewById(R.id.isoName);
        isoValueView = (TextView) findViewById(R.id.isoValue);

        shutterItem = findViewById(R.id.shutterItem);
        shutterName = (TextView) findViewById(R.id.shutterName);
        shutterValueView = (TextView) findViewById(R.id.shutterValue);
        evItem = findViewById(R.id.evItem);
        evName = (TextView) findViewById(R.id.evName);
        evValueView = (TextView) findViewById(R.id.evValue);
        wbItem = findViewById(R.id.wbItem);
        wbName = (TextView) findViewById(R.id.wbName);
        wbValueView = (ImageView) findViewById(R.id.wbValue);

        rotateView.setOnClickListener(this);
        autoText.setOnClickListener(this);
        isoItem.setOnClickListener(this);
        shutterItem.setOnClickListener(this);
        evItem.setOnClickListener(this);
        wbItem.setOnClickListener(this);

        // Start in overview mode: -1 takes the default branch of clickSelectItem, which hides all
        // pickers and leaves autoText unchanged.
        clickSelectItem(-1);
        whole_view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the root returns to overview; returning false leaves the event
                // unconsumed so child views still receive it.
                clickSelectItem(-1);
                return false;
            }
        });

        isoPickView.setOnPickerViewListener(this);
        shutterPickView.setOnPickerViewListener(this);
        evPickView.setOnPickerViewListener(this);
        wbPickView.setOnPickerViewListener(this);
        // Tapping an item in the summary strip opens the editor for that setting, with positions 0
        // to 3 matching ISO, S, EV and WB.
        showPickView.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                clickSelectItem(position);
            }
        });

        // Seed the strip and overview texts from the saved positions with ISO selected. This reads
        // isoList, shutterList and evList at those positions, so the lists must already be filled
        // and the saved positions in range.
        changeShowPickViewUI(0, isoList.get(Atom2Account.getInstance().userInfo.shootingModelParameter.isoPosition),
                shutterList.get(Atom2Account.getInstance().userInfo.shootingModelParameter.shutterPosition),
                evList.get(Atom2Account.getInstance().userInfo.shootingModelParameter.evPosition),
                Atom2Account.getInstance().userInfo.shootingModelParameter.wbPosition);
        // Restore each picker to its saved position with the NoInformLisenter variant, so that,
        // going by its name, start-up does not run onSelected, rewrite the auto flags or call the
        // host listener.
        isoPickView.setSelectedPositionNoInformLisenter(Atom2Account.getInstance().userInfo.shootingModelParameter.isoPosition);
        shutterPickView.setSelectedPositionNoInformLisenter(Atom2Account.getInstance().userInfo.shootingModelParameter.shutterPosition);
        evPickView.setSelectedPositionNoInformLisenter(Atom2Account.getInstance().userInfo.shootingModelParameter.evPosition);
        wbPickView.setSelectedPositionNoInformLisenter(Atom2Account.getInstance().userInfo.shootingModelParameter.wbPosition);
    }

    /**
     * Rebuilds the four summary items and the overview texts, then updates autoText for index. For
     * ISO, shutter and EV, the caller's string is used only when that setting's auto flag is set.
     * Otherwise the value is re-read from the list at the stored position, so a position the
     * caller has just written is shown even though callers pass strings read before writing it.
     * Example: isoAuto false and isoPosition 3 shows isoList.get(3), whatever isoValue was passed.
     */
    private void changeShowPickViewUI(int index, String isoValue, String shutterValue, String evValue, int wbPosition) {
        Log.d(TAG, "changeShowPickViewUI: position =" + index + ",isoValue =" + isoValue + ",shutterValue =" + shutterValue + ",evValue =" + evValue + ",wbPosition=" + wbPosition);
        DoubleLineItem isoItemData;
        DoubleLineItem shutterItemData;
        DoubleLineItem evItemData;
        DoubleLineItem wbItemData;
        List<DoubleLineItem> list = new ArrayList<>();
        if (Atom2Account.getInstance().userInfo.shootingModelParameter.isoAuto) {
            // An ISO value of "0" is shown as AUTO in the strip and, further down, in the overview
            // text.
            if (isoValue.equals("0")) {
                isoItemData = new DoubleLineItem("ISO", "AUTO");
            } else {
                isoItemData = new DoubleLineItem("ISO", isoValue);
            }
        } else {
            isoValue = isoList.get(Atom2Account.getInstance().userInfo.shootingModelParameter.isoPosition);
            if (isoValue.equals("0")) {
                isoItemData = new DoubleLineItem("ISO", "AUTO");
            } else {
                isoItemData = new DoubleLineItem("ISO", isoValue);
            }
        }

        if (Atom2Account.getInstance().userInfo.shootingModelParameter.shutterAuto) {
            shutterItemData = new DoubleLineItem("S", shutterValue);
        } else {
            shutterValue = shutterList.get(Atom2Account.getInstance().userInfo.shootingModelParameter.shutterPosition);
            shutterItemData = new DoubleLineItem("S", shutterValue);
        }

        if (Atom2Account.getInstance().userInfo.shootingModelParameter.evAuto) {
            evItemData = new DoubleLineItem("EV", evValue);
        } else {
            evValue = evList.get(Atom2Account.getInstance().userInfo.shootingModelParameter.evPosition);
            evItemData = new DoubleLineItem("EV", evValue);
        }

        // The WB strip item carries the position number as its text, for example "2", not the list
        // string.
        wbItemData = new DoubleLineItem("WB", "" + wbPosition);
        list.add(isoItemData);
        list.add(shutterItemData);
        list.add(evItemData);
        list.add(wbItemData);
        showPickView.setData(list, index);
        // Overview texts: ISO "0" becomes AUTO and EV "0" becomes "0.0", while the EV strip item
        // built above keeps the raw string.
        if (isoValue.equals("0")) {
            isoValueView.setText("AUTO");
        } else {
            isoValueView.setText(isoValue);
        }
        shutterValueView.setText(shutterValue);
        if (evValue.equals("0")) {
            evValueView.setText("0.0");
        } else {
            evValueView.setText(evValue);
        }
        // Positions 0 to 4 each map to an icon; any other position leaves the previous background
        // in place.
        switch (wbPosition) {
            case 0:
                wbValueView.setBackgroundResource(R.mipmap.icon_auto_aaa);
                break;
            case 1:
                wbValueView.setBackgroundResource(R.mipmap.icon_bulb_c);
                break;
            case 2:
                wbValueView.setBackgroundResource(R.mipmap.icon_lamp_c);
                break;
            case 3:
                wbValueView.setBackgroundResource(R.mipmap.icon_sun_c);
                break;
            case 4:
                wbValueView.setBackgroundResource(R.mipmap.icon_cloudy_c);
                break;
        }

        // Keeps the auto/manual label in step with the setting the strip now shows.
        changeAutoTextUI(index);

    }

    /**
     * Updates overview texts with values reported while the camera chooses them itself. It does so
     * only when the overview row is visible and only for settings whose auto flag is set; a null
     * argument leaves its text unchanged. EV "0" is shown as "0.0" as elsewhere, but ISO is
     * written as given, with no AUTO mapping.
     */
    public void cameraCallbackCameraParameraterChange(String isoValue, String shutterValue, String evValue) {
        if (clickItemView != null && clickItemView.getVisibility() == VISIBLE) {
            if (Atom2Account.getInstance().userInfo.shootingModelParameter.isoAuto) {
                if (isoValue != null) {
                    isoValueView.setText(isoValue);
                }
            }
            if (Atom2Account.getInstance().userInfo.shootingModelParameter.shutterAuto) {
                if (shutterValue != null) {
                    shutterValueView.setText(shutterValue);
                }
            }
            if (Atom2Account.getInstance().userInfo.shootingModelParameter.evAuto) {
                if (evValue != null) {
                    if (evValue.equals("0")) {
                        evValueView.setText("0.0");
                    } else {
                        evValueView.setText(evValue);
                    }
                }
            }
        }
    }

    /**
     * Sets autoText for setting position 0 to 3 (ISO, shutter, EV, WB). It shows the auto string
     * in colour C_F6544D when that setting's auto flag is set, otherwise the manual string in
     * white. Any other position, such as the -1 used for overview mode, leaves the label
     * unchanged.
     */
    private void changeAutoTextUI(int position) {
        Log.d(TAG, "changeAutoTextUI: index =" + position);
        switch (position) {
            case 0:
                if (Atom2Account.getInstance().userInfo.shootingModelParameter.isoAuto) {
                    autoText.setText(R.string.auto);
                    autoText.setTextColor(getResources().getColor(R.color.C_F6544D));
                } else {
                    autoText.setText(R.string.manual);
                    autoText.setTextColor(getResources().getColor(R.color.white));
                }
                break;
            case 1:
                if (Atom2Account.getInstance().userInfo.shootingModelParameter.shutterAuto) {
                    autoText.setText(R.string.auto);
                    autoText.setTextColor(getResources().getColor(R.color.C_F6544D));
                } else {
                    autoText.setText(R.string.manual);
                    autoText.setTextColor(getResources().getColor(R.color.white));
                }
                break;
            case 2:
                if (Atom2Account.getInstance().userInfo.shootingModelParameter.evAuto) {
                    autoText.setText(R.string.auto);
                    autoText.setTextColor(getResources().getColor(R.color.C_F6544D));
                } else {
                    autoText.setText(R.string.manual);
                    autoText.setTextColor(getResources().getColor(R.color.white));
                }
                break;
            case 3:
                if (Atom2Account.getInstance().userInfo.shootingModelParameter.wbAuto) {
                    autoText.setText(R.string.auto);
                    autoText.setTextColor(getResources().getColor(R.color.C_F6544D));
                } else {
                    autoText.setText(R.string.manual);
                    autoText.setTextColor(getResources().getColor(R.color.white));
                }
                break;

        }
    }

    /**
     * Switches modes: 0 to 3 opens the editor for ISO, shutter, EV or WB, and any other value
     * returns to overview. All four pickers are hidden first, so at most one is visible
     * afterwards. onClick relies on this when it finds the setting to reset by checking picker
     * visibility.
     */
    private void clickSelectItem(int position) {
        Log.d(TAG, "clickSelectItem: position =" + position);
        isoPickView.setVisibility(GONE);
        shutterPickView.setVisibility(GONE);
        evPickView.setVisibility(GONE);
        wbPickView.setVisibility(GONE);
        changeAutoTextUI(position);
        switch (position) {
            case 0:
                // In editing mode the listener is told true only at orientation 0 and false at any
                // other angle.
                if (currentDegress == 0) {
                    if (professionalRegulationLisener != null) {
                        professionalRegulationLisener.perfessionalShowItemClickView(true);
                    }
                } else {
                    if (professionalRegulationLisener != null) {
                        professionalRegulationLisener.perfessionalShowItemClickView(false);
                    }
                }
                isoPickView.setVisibility(VISIBLE);
                seekbarLayout.setVisibility(VISIBLE);
                showPickView.setVisibility(VISIBLE);
                intervalImage.setVisibility(VISIBLE);
                clickItemView.setVisibility(GONE);
                // Moves the strip's selection to the setting being edited, so it matches the
                // picker just shown.
                showPickView.setSelectedPosition(0, true);
                modelName.setText("ISO");
                break;
            case 1:
                if (currentDegress == 0) {
                    if (professionalRegulationLisener != null) {
                        professionalRegulationLisener.perfessionalShowItemClickView(true);
                    }
                } else {
                    if (professionalRegulationLisener != null) {
                        professionalRegulationLisener.perfessionalShowItemClickView(false);
                    }
                }
                shutterPickView.setVisibility(VISIBLE);
                seekbarLayout.setVisibility(VISIBLE);
                showPickView.setVisibility(VISIBLE);
                intervalImage.setVisibility(VISIBLE);
                clickItemView.setVisibility(GONE);
                showPickView.setSelectedPosition(1, true);
                modelName.setText("S");
                break;
            case 2:
                if (currentDegress == 0) {
                    if (professionalRegulationLisener != null) {
                        professionalRegulationLisener.perfessionalShowItemClickView(true);
                    }
                } else {
                    if (professionalRegulationLisener != null) {
                        professionalRegulationLisener.perfessionalShowItemClickView(false);
                    }
                }
                evPickView.setVisibility(VISIBLE);
                seekbarLayout.setVisibility(VISIBLE);
                showPickView.setVisibility(VISIBLE);
                intervalImage.setVisibility(VISIBLE);
                clickItemView.setVisibility(GONE);
                showPickView.setSelectedPosition(2, true);
                modelName.setText("EV");
                break;
            case 3:
                if (currentDegress == 0) {
                    if (professionalRegulationLisener != null) {
                        professionalRegulationLisener.perfessionalShowItemClickView(true);
                    }
                } else {
                    if (professionalRegulationLisener != null) {
                        professionalRegulationLisener.perfessionalShowItemClickView(false);
                    }
                }
                wbPickView.setVisibility(VISIBLE);
                seekbarLayout.setVisibility(VISIBLE);
                showPickView.setVisibility(VISIBLE);
                intervalImage.setVisibility(VISIBLE);
                clickItemView.setVisibility(GONE);
                showPickView.setSelectedPosition(3, true);
                modelName.setText("WB");
                break;
            // Overview mode hides the strip, the seek bar area and the interval image, and reports
            // true whatever the orientation.
            default:
                clickItemView.setVisibility(VISIBLE);
                showPickView.setVisibility(GONE);
                seekbarLayout.setVisibility(GONE);
                intervalImage.setVisibility(GONE);
                if (professionalRegulationLisener != null) {
                    professionalRegulationLisener.perfessionalShowItemClickView(true);
                }
                break;
        }

    }

    /**
     * Tells callers whether the panel is in overview mode rather than editing one setting.
     */
    public boolean clickItemViewIsVisible() {
        if (clickItemView.getVisibility() == VISIBLE) {
            return true;
        }
        return false;
    }

    /**
     * Reapplies the orientation after every layout pass, because the translation in layoutChange
     * depends on the current sizes of this view and of rotateView.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutChange(currentDegress);
    }

    /**
     * Applies orientation degress to rotateView at once: it rotates by -degress and, for 90 or
     * 270, shifts the view from the centre using integer division. Example: a 1080 by 1920 panel
     * with a 200-wide rotateView gives translationX 540 - 100 = 440 and translationY -(960 - 100)
     * = -860. Every other angle gives 0 and 0. Both offsets use rotateView's width.
     */
    private void layoutChange(int degress) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(rotateView, "rotation", -degress);
        animatorSet.playTogether(objectAnimator);
        float animatorTranslationX = 0;
        float animatorTranslationY = 0;
        if (degress == 90 || degress == 270) {
            animatorTranslationX = getWidth() / 2 - rotateView.getWidth() / 2;
            animatorTranslationY = -(getHeight() / 2 - rotateView.getWidth() / 2);
        }

        animatorSet.playTogether(ObjectAnimator.ofFloat(rotateView, "translationX", 0, animatorTranslationX));
        animatorSet.playTogether(ObjectAnimator.ofFloat(rotateView, "translationY", 0, animatorTranslationY));
        // At 90 degrees rotateView is also flipped about X, and the mode name, auto label, strip
        // and overview row are each flipped about Y. Every other angle sets these back to 0, so
        // turning away from 90 does not leave them mirrored.
        if (degress == 90) {
            animatorSet.playTogether(ObjectAnimator.ofFloat(rotateView, "rotationX", 180));
            animatorSet.playTogether(ObjectAnimator.ofFloat(modelName, "rotationY", 180));
            animatorSet.playTogether(ObjectAnimator.ofFloat(autoText, "rotationY", 180));
            animatorSet.playTogether(ObjectAnimator.ofFloat(showPickView, "rotationY", 180));
            animatorSet.playTogether(ObjectAnimator.ofFloat(clickItemView, "rotationY", 180));
        } else {
            animatorSet.playTogether(ObjectAnimator.ofFloat(rotateView, "rotationX", 0));
            animatorSet.playTogether(ObjectAnimator.ofFloat(modelName, "rotationY", 0));
            animatorSet.playTogether(ObjectAnimator.ofFloat(autoText, "rotationY", 0));
            animatorSet.playTogether(ObjectAnimator.ofFloat(showPickView, "rotationY", 0));
            animatorSet.playTogether(ObjectAnimator.ofFloat(clickItemView, "rotationY", 0));
        }
        // Duration 0 makes the whole set land at once, so the repeated calls from onLayout show no
        // visible animation.
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    /**
     * Stores the orientation that clickSelectItem and onLayout read, then applies it. Overview
     * names and values are aligned right at 90 degrees and left otherwise. If this panel is
     * visible, the listener gets the same value clickSelectItem would send: true in overview mode,
     * otherwise true only at 0 degrees.
     */
    @Override
    public void derecitonChange(int degress) {
        currentDegress = degress;
        layoutChange(degress);
        LinearLayout.LayoutParams isoNameParams = (LinearLayout.LayoutParams) isoName.getLayoutParams();
        LinearLayout.LayoutParams isoValueParams = (LinearLayout.LayoutParams) isoValueView.getLayoutParams();

        LinearLayout.LayoutParams shutterNameParams = (LinearLayout.LayoutParams) shutterName.getLayoutParams();
        LinearLayout.LayoutParams shutterValueParams = (LinearLayout.LayoutParams) shutterValueView.getLayoutParams();

        LinearLayout.LayoutParams evNameParams = (LinearLayout.LayoutParams) evName.getLayoutParams();
        LinearLayout.LayoutParams evValueParams = (LinearLayout.LayoutParams) evValueView.getLayoutParams();

        LinearLayout.LayoutParams wbNameParams = (LinearLayout.LayoutParams) wbName.getLayoutParams();
        LinearLayout.LayoutParams wbValueParams = (LinearLayout.LayoutParams) wbValueView.getLayoutParams();

        if (degress == 90) {
            isoNameParams.gravity = Gravity.RIGHT;
            isoValueParams.gravity = Gravity.RIGHT;

            shutterNameParams.gravity = Gravity.RIGHT;
            shutterValueParams.gravity = Gravity.RIGHT;

            evNameParams.gravity = Gravity.RIGHT;
            evValueParams.gravity = Gravity.RIGHT;

            wbNameParams.gravity = Gravity.RIGHT;
            wbValueParams.gravity = Gravity.RIGHT;
            showPickView.setTextRight(true);
        } else {
            isoNameParams.gravity = Gravity.LEFT;
            isoValueParams.gravity = Gravity.LEFT;

            shutterNameParams.gravity = Gravity.LEFT;
            shutterValueParams.gravity = Gravity.LEFT;

            evNameParams.gravity = Gravity.LEFT;
            evValueParams.gravity = Gravity.LEFT;

            wbNameParams.gravity = Gravity.LEFT;
            wbValueParams.gravity = Gravity.LEFT;
            showPickView.setTextRight(false);
        }

        // Each params object is set back on its view so that the changed gravity is applied in a
        // new layout pass.
        isoName.setLayoutParams(isoNameParams);
        isoValueView.setLayoutParams(isoValueParams);

        shutterName.setLayoutParams(shutterNameParams);
        shutterValueView.setLayoutParams(shutterValueParams);

        evName.setLayoutParams(evNameParams);
        evValueView.setLayoutParams(evValueParams);

        wbName.setLayoutParams(wbNameParams);
        wbValueView.setLayoutParams(wbValueParams);

        if (getVisibility() == VISIBLE) {
            if (clickItemView.getVisibility() == VISIBLE) {
                if (professionalRegulationLisener != null) {
                    professionalRegulationLisener.perfessionalShowItemClickView(true);
                }
            } else {
                if (currentDegress == 0) {
                    if (professionalRegulationLisener != null) {
                        professionalRegulationLisener.perfessionalShowItemClickView(true);
                    }
                } else {
                    if (professionalRegulationLisener != null) {
                        professionalRegulationLisener.perfessionalShowItemClickView(false);
                    }
                }
            }
        }
    }

    /**
     * Callbacks to the host. perfessionalShowItemClickView carries true in overview mode or at
     * orientation 0, and false when editing at another angle. Each of the four change methods
     * receives the chosen string from the matching list.
     */
    public interface ProfessionalRegulationLisener {
        void perfessionalShowItemClickView(boolean isPortrait);

        void professionalChangeISO(String isoValue);

        void professionalChangeShutter(String shutterValue);

        void professionalChangeEV(String evValue);

        void professionalChangeWB(String wbValue);
    }

    /**
     * Null until setProfessionalRegulationLisener is called; every call site checks for null, so
     * the panel also runs with no host listener.
     */
    private ProfessionalRegulationLisener professionalRegulationLisener;

    public void setProfessionalRegulationLisener(ProfessionalRegulationLisener professionalRegulationLisener) {
        this.professionalRegulationLisener = professionalRegulationLisener;
    }

    /**
     * The four overview items open their editor by index 0 to 3; autoText resets whichever picker
     * is visible to its auto position.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.isoItem) {
            clickSelectItem(0);
        } else if (id == R.id.shutterItem) {
            clickSelectItem(1);
        } else if (id == R.id.evItem) {
            clickSelectItem(2);
        } else if (id == R.id.wbItem) {
            clickSelectItem(3);
        } else if (id == R.id.autoText) {
            // Picker visibility identifies the setting being edited. clickSelectItem keeps at most
            // one picker visible and none in overview mode, so a tap in overview mode changes
            // nothing.
            if (isoPickView.getVisibility() == VISIBLE) {
                Atom2Account.getInstance().userInfo.shootingModelParameter.isoAuto = true;
                isoPickView.setSelectedPosition(0);
                changeAutoTextUI(0);
            } else if (shutterPickView.getVisibility() == VISIBLE) {
                Atom2Account.getInstance().userInfo.shootingModelParameter.shutterAuto = true;
                shutterPickView.setSelectedPosition(0);
                changeAutoTextUI(1);
            } else if (evPickView.getVisibility() == VISIBLE) {
                // EV's auto position is the entry "0.0", found by a linear scan; if the list has
                // no such entry the picker is set to position 0.
                int position = 0;
                for (int i = 0; i < evList.size(); i++) {
                    String data = evList.get(i);
                    if ("0.0".equals(data)) {
                        position = i;
                        break;
                    }
                }
                Atom2Account.getInstance().userInfo.shootingModelParameter.evAuto = true;
                evPickView.setSelectedPosition(position);
                changeAutoTextUI(2);
            } else if (wbPickView.getVisibility() == VISIBLE) {
                Atom2Account.getInstance().userInfo.shootingModelParameter.wbAuto = true;
                wbPickView.setSelectedPosition(0);
                changeAutoTextUI(3);
            }
        }
    }

    /**
     * Handles a selection reported through onSelected. The three strings are read from the stored
     * positions before the new index is written, so they hold the previous values, and
     * changeShowPickViewUI re-reads the list for any setting not in auto. The new index also sets
     * the auto flag: index 0 for ISO, shutter and WB, and for EV the entry whose text is "0.0".
     * Example: the shutter picker selects 0, which sets shutterPosition 0 and shutterAuto true,
     * and the listener gets shutterList.get(0).
     */
    @Override
    public void onSelected(ScrollPickerView scrollPickerView, int index) {
        Log.d(TAG, "onSelected: position =" + index);
        String isoValue = isoList.get(Atom2Account.getInstance().userInfo.shootingModelParameter.isoPosition);
        String shutterValue = shutterList.get(Atom2Account.getInstance().userInfo.shootingModelParameter.shutterPosition);
        String evValue = evList.get(Atom2Account.getInstance().userInfo.shootingModelParameter.evPosition);
        if (scrollPickerView.getId() == R.id.isoPickView) {
            Atom2Account.getInstance().userInfo.shootingModelParameter.isoPosition = index;
            if (index == 0) {
                Atom2Account.getInstance().userInfo.shootingModelParameter.isoAuto = true;
            } else {
                Atom2Account.getInstance().userInfo.shootingModelParameter.isoAuto = false;
            }
            changeShowPickViewUI(0, isoValue, shutterValue, evValue, Atom2Account.getInstance().userInfo.shootingModelParameter.wbPosition);
            if (professionalRegulationLisener != null) {
                professionalRegulationLisener.professionalChangeISO(isoList.get(index));
            }
        } else if (scrollPickerView.getId() == R.id.shutterPickView) {
            Atom2Account.getInstance().userInfo.shootingModelParameter.shutterPosition = index;
            if (index == 0) {
                Atom2Account.getInstance().userInfo.shootingModelParameter.shutterAuto = true;
            } else {
                Atom2Account.getInstance().userInfo.shootingModelParameter.shutterAuto = false;
            }
            // For shutter the listener is called before the display refresh; for the other three
            // settings it is called after.
            if (professionalRegulationLisener != null) {
                professionalRegulationLisener.professionalChangeShutter(shutterList.get(index));
            }
            changeShowPickViewUI(1, isoValue, shutterValue, evValue, Atom2Account.getInstance().userInfo.shootingModelParameter.wbPosition);
        } else if (scrollPickerView.getId() == R.id.evPickView) {
            Atom2Account.getInstance().userInfo.shootingModelParameter.evPosition = index;
            if ("0.0".equals(evList.get(index))) {
                Atom2Account.getInstance().userInfo.shootingModelParameter.evAuto = true;
            } else {
                Atom2Account.getInstance().userInfo.shootingModelParameter.evAuto = false;
            }
            changeShowPickViewUI(2, isoValue, shutterValue, evValue, Atom2Account.getInstance().userInfo.shootingModelParameter.wbPosition);
            if (professionalRegulationLisener != null) {
                professionalRegulationLisener.professionalChangeEV(evList.get(index));
            }
        } else if (scrollPickerView.getId() == R.id.wbPickView) {
            // WB passes the stored position that was just written, so the icon and the strip item
            // both show the new choice.
            Atom2Account.getInstance().userInfo.shootingModelParameter.wbPosition = index;
            if (index == 0) {
                Atom2Account.getInstance().userInfo.shootingModelParameter.wbAuto = true;
            } else {
                Atom2Account.getInstance().userInfo.shootingModelParameter.wbAuto = false;
            }
            changeShowPickViewUI(3, isoValue, shutterValue, evValue, Atom2Account.getInstance().userInfo.shootingModelParameter.wbPosition);
            if (professionalRegulationLisener != null) {
                professionalRegulationLisener.professionalChangeWB(wbList.get(index));
            }
        }
    }


    /**
     * Handles onMoveSelected: it writes the passing index into the stored position and redraws the
     * display. It leaves the auto flags alone and does not call the host listener; of the two
     * picker handlers, only onSelected does that.
     */
    @Override
    public void onMoveSelected(ScrollPickerView scrollPickerView, int index) {
        Log.d(TAG, "onMoveSelected: position =" + index);
        String isoValue = isoList.get(Atom2Account.getInstance().userInfo.shootingModelParameter.isoPosition);
        String shutterValue = shutterList.get(Atom2Account.getInstance().userInfo.shootingModelParameter.shutterPosition);
        String evValue = evList.get(Atom2Account.getInstance().userInfo.shootingModelParameter.evPosition);
        if (scrollPickerView.getId() == R.id.isoPickView) {
            Atom2Account.getInstance().userInfo.shootingModelParameter.isoPosition = index;
            changeShowPickViewUI(0, isoValue, shutterValue, evValue, Atom2Account.getInstance().userInfo.shootingModelParameter.wbPosition);
        } else if (scrollPickerView.getId() == R.id.shutterPickView) {
            Atom2Account.getInstance().userInfo.shootingModelParameter.shutterPosition = index;
            changeShowPickViewUI(1, isoValue, shutterValue, evValue, Atom2Account.getInstance().userInfo.shootingModelParameter.wbPosition);
        } else if (scrollPickerView.getId() == R.id.evPickView) {
            Atom2Account.getInstance().userInfo.shootingModelParameter.evPosition = index;
            changeShowPickViewUI(2, isoValue, shutterValue, evValue, Atom2Account.getInstance().userInfo.shootingModelParameter.wbPosition);
        } else if (scrollPickerView.getId() == R.id.wbPickView) {
            Atom2Account.getInstance().userInfo.shootingModelParameter.wbPosition = index;
            changeShowPickViewUI(3, isoValue, shutterValue, evValue, Atom2Account.getInstance().userInfo.shootingModelParameter.wbPosition);
        }
    }

    /**
     * While a picker is touched, the strip's double drawing of its selected item is switched off,
     * and onTouchUp switches it back on.
     */
    @Override
    public void onTouchDown() {
        Log.e(TAG, "asdfad onTouchDown: ");
        showPickView.setSelectPositionDrawDouble(false);
    }

    @Override
    public void onTouchUp() {
        Log.e(TAG, "asdfad onTouchUp: ");
        showPickView.setSelectPositionDrawDouble(true);
    }
}
