/*
 * Shows a manual camera settings menu with four rows: ISO, shutter, F and white balance (WB).
 * Tapping a row opens a shared StringScrollPicker, or a NewBitmapScrollPicker for WB, filled from
 * ManualModeMenuUtils and AtomAcount camera parameters. Scrolling writes the chosen value back
 * through ManualModeMenuUtils, and the F value also goes to M2Camera2. A second input path,
 * ReceiverModleKey plus rockerDirection, cycles the current row through 0..3 on a connect overlay,
 * steps the same pickers, and pushes state with M2YunTaiHelper.sendSettingParameterToBt. The
 * shared fields mancalmode_statu_value (current row), mancalmode_statu_value_old (row whose picker
 * is open) and usingYintaiControl tie both paths together. A Handler closes the picker or the
 * overlay after 3 s of inactivity.
 */
package com.brilevex.snoppaeditor.mylayout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.atom.m2model.WhiteBalance;
import com.brilevex.atom2.utils.RxTimer;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.snoppaeditor.myutils.BottomMenuVideoUtils;
import com.brilevex.snoppaeditor.myutils.CameraUtils;
import com.brilevex.snoppaeditor.myutils.ManualModeMenuUtils;
import com.brilevex.snoppaeditor.myutils.NewBitmapScrollItem;
import com.brilevex.snoppaeditor.myutils.UtilFunction;
import com.brilevex.snoppaeditor.myview.NewBitmapScrollPicker;
import com.brilevex.snoppaeditor.myview.ScrollPickerView;
import com.brilevex.snoppaeditor.myview.StringScrollPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Menu view for the four manual parameters. initData must fill bitmapItemList before initView
 * runs, because initViewData and initTextColor read its size.
 */
public class ManualModeMenu extends BaseMenuView implements View.OnClickListener, ScrollPickerView.OnMoveSelectedListener, ScrollPickerView.OnMoveScaleListener, ScrollPickerView.OnTouchListener {
    private static final String TAG = "ManualModeMenu";
    private LinearLayout ll_mancalmode_iso;
    private LinearLayout ll_mancalmode_shuuter;
    private LinearLayout ll_mancalmode_f;
    private LinearLayout ll_mancalmode_wb;
    private TextView tv_mancalmode_iso_key;
    private TextView tv_mancalmode_shuuter_key;
    private TextView tv_mancalmode_f_key;
    private TextView tv_mancalmode_wb_key;
    private TextView tv_mancalmode_iso_value;
    private TextView tv_mancalmode_shuuter_value;
    private TextView tv_mancalmode_f_value;
    private ImageView tv_mancalmode_wb_value;
    private StringScrollPicker string_mancalmode_scrollview;
    private NewBitmapScrollPicker bitmap_mancalmode_scrollview;
    private View scroll_whole_view;
    private View middleview;
    private TextView connect_manual_model_value;
    private TextView connect_manual_model_name;
    private ImageView nullview;
    private ImageView connect_manual_model_value_bitmap;
    private View manua_mode_connet_control_view;
    /**
     * Time of the last accepted tap, used for a 300 ms debounce. It starts at -1, so the first tap
     * always passes.
     */
    private long ON_CLICK_LAST = -1;
    private ArrayList<String> isoDataList;
    private ArrayList<String> exposureTimeDataList;
    private ArrayList<String> focalLengthDataList;
    private Vibrator vibrator;
    /**
     * Arguments for switchSrollView. 0 shows the string picker, 1 shows the bitmap picker, 2 hides
     * both.
     */
    private static final int STRING_SROLLVIEW_STATU = 0;
    private static final int BITMAP_SROLLVIEW_STATU = 1;
    private static final int GONE_SROLLVIEW_STATU = 2;
    /**
     * Row whose values are being edited: 0 ISO, 1 shutter, 2 F, 3 WB, -1 none. scrollToValue
     * dispatches on this field, not on which picker fired.
     */
    private int mancalmode_statu_value = -1;
    /**
     * Row whose picker is currently open, or -1. selectedMode compares against it so that a second
     * tap on the same row closes the picker.
     */
    private int mancalmode_statu_value_old = -1;
    /**
     * While true, onClick ignores taps and scrollToValue updates the WB row icon even when the
     * bitmap picker is hidden.
     */
    private boolean usingYintaiControl;//正在用摇杆调控检测
    /**
     * Handler message codes. 1 hides the connect overlay and 2 closes the open picker. Both are
     * posted with 3000 ms delays and cancelled with removeMessages to restart the countdown.
     */
    private static final int DISSMISS_CONNECT_VIEW = 1;
    private static final int DISSMISS_SCROLL_VIEW = 2;
    /**
     * Retry timer for sendSettingParameterToBt, created lazily and set back to null when the retry
     * loop ends.
     */
    private RxTimer rxTimer;
    /**
     * Result of the latest send. It is shared with the retry callback, which reads it to decide
     * whether to stop.
     */
    private boolean sendSucceed;
    /**
     * Five WB entries, each holding an unselected and a selected icon. Their order defines the WB
     * positions used by the bitmap picker and by getWhiteBalancePosition lookups.
     */
    private ArrayList<NewBitmapScrollItem> bitmapItemList;

    public ManualModeMenu(Context context) {
        super(context);
    }

    public ManualModeMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManualModeMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int setContentResID() {
        return R.layout.manualmodeview;
    }

    @Override
    public void onCreateView() {
        initView();
    }

    @Override
    public void initData() {
        bitmapItemList = new ArrayList<NewBitmapScrollItem>();
        Bitmap btm = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_auto);
        Bitmap btm1 = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_bulb);
        Bitmap btm2 = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_lamp);
        Bitmap btm3 = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_sun);
        Bitmap btm4 = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_cloudy);
        Bitmap btm5 = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_auto_selected);
        Bitmap btm6 = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_bulb_selected);
        Bitmap btm7 = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_lamp_selected);
        Bitmap btm8 = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_sun_selected);
        Bitmap btm9 = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_cloudy_selected);
        List<Bitmap> bitmapList = new ArrayList<Bitmap>();
        bitmapList.add(btm);
        bitmapList.add(btm1);
        bitmapList.add(btm2);
        bitmapList.add(btm3);
        bitmapList.add(btm4);
        bitmapList.add(btm5);
        bitmapList.add(btm6);
        bitmapList.add(btm7);
        bitmapList.add(btm8);
        bitmapList.add(btm9);
        // The list was just created, so clear() leaves it empty before the five pairs are added.
        bitmapItemList.clear();
        for (int i = 0; i < 5; i++) {
            NewBitmapScrollItem newBitmapScrollItem = new NewBitmapScrollItem();
            newBitmapScrollItem.setUnselect(bitmapList.get(i));
            newBitmapScrollItem.setSelect(bitmapList.get(i + 5));
            bitmapItemList.add(newBitmapScrollItem);
        }
    }

    @Override
    public void onClick(View v) {
        // Drops taps closer than 300 ms to the previous accepted one. For example, taps at 1000
        // and 1200 ms accept only the first.
        if (System.currentTimeMillis() - ON_CLICK_LAST < 300) return;
        // Row taps are ignored while the rocker drives the overlay, so the two inputs don't fight
        // over mancalmode_statu_value.
        if (usingYintaiControl) return;
        ON_CLICK_LAST = System.currentTimeMillis();
        int id = v.getId();
        if (id == R.id.ll_mancalmode_iso) {
            clickItemPosition(0);
            // Cancels any pending close before re-posting it, so only the latest 3 s countdown
            // fires.
            mHandler.removeMessages(DISSMISS_SCROLL_VIEW);
            mHandler.sendEmptyMessageDelayed(DISSMISS_SCROLL_VIEW, 3000);
        } else if (id == R.id.ll_mancalmode_shuuter) {
            clickItemPosition(1);
            mHandler.removeMessages(DISSMISS_SCROLL_VIEW);
            mHandler.sendEmptyMessageDelayed(DISSMISS_SCROLL_VIEW, 3000);
        } else if (id == R.id.ll_mancalmode_f) {
            clickItemPosition(2);
            mHandler.removeMessages(DISSMISS_SCROLL_VIEW);
            mHandler.sendEmptyMessageDelayed(DISSMISS_SCROLL_VIEW, 3000);
        } else if (id == R.id.ll_mancalmode_wb) {
            clickItemPosition(3);
            mHandler.removeMessages(DISSMISS_SCROLL_VIEW);
            mHandler.sendEmptyMessageDelayed(DISSMISS_SCROLL_VIEW, 3000);
        }
    }

    /**
     * Sets the current row, then runs selectedMode for visibility, colours and toggle, then
     * selectedValue to fill the picker and texts. selectedMode must come first because it resets
     * all colours through initTextColor.
     */
    private void clickItemPosition(int position) {
        mancalmode_statu_value = position;
        selectedMode(position);
        selectedValue(position);
    }


    @Override
    public void onMoveSelected(ScrollPickerView view, int position, boolean isSelected) {
        if (isSelected) {
            return;
        }
        vibrator.vibrate(pattern, -1);
    }

    @Override
    public void scaleValue(int position, float scale, int viewMax) {
        onMoveScale(position, scale, viewMax);
    }

    @Override
    public void touchDown() {
        mHandler.removeMessages(DISSMISS_SCROLL_VIEW);
    }

    @Override
    public void touchUp() {
        Log.e(TAG, "touchUp: ");
        mHandler.removeMessages(DISSMISS_SCROLL_VIEW);
        mHandler.sendEmptyMessageDelayed(DISSMISS_SCROLL_VIEW, 3000);
    }

    /**
     * Runs the delayed close actions on the thread that created the view.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Ends rocker control: the overlay goes back to top margin 0 and is hidden, and a
                // false setting flag is sent.
                case DISSMISS_CONNECT_VIEW:
                    usingYintaiControl = false;
                    changeManua_Mode_Connet_View_Location(usingYintaiControl);
                    manua_mode_connet_control_view.setVisibility(View.INVISIBLE);
                    nullview.setVisibility(View.INVISIBLE);
                    sendSettingParameterToBt(false);
                    break;
                // Closes an open picker by replaying clickItemPosition on the same row. Since
                // mancalmode_statu_value_old equals that row, selectedMode takes its close branch.
                // Example: tap ISO sets old = 0; 3 s later clickItemPosition(0) hides the picker
                // and sets old = -1.
                case DISSMISS_SCROLL_VIEW:
                    if (string_mancalmode_scrollview.getVisibility() == View.VISIBLE || bitmap_mancalmode_scrollview.getVisibility() == View.VISIBLE) {
                        clickItemPosition(mancalmode_statu_value);
                    }
                    break;
            }
        }
    };

    /**
     * Finds the child views and wires listeners. Both pickers send selections to
     * MySelectedListener and touches to this view. The list data must be loaded before
     * initViewData reads it, hence the order of the last three calls.
     */
    private void initView() {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        scroll_whole_view = findViewById(R.id.scroll_whole_view);
        middleview = findViewById(R.id.middleview);
        connect_manual_model_value = (TextView) findViewById(R.id.connect_manual_model_value);
        connect_manual_model_name = (TextView) findViewById(R.id.connect_manual_model_name);
        connect_manual_model_value_bitmap = (ImageView) findViewById(R.id.connect_manual_model_value_bitmap);
        string_mancalmode_scrollview = (StringScrollPicker) findViewById(R.id.ssp_mancalmode);
        bitmap_mancalmode_scrollview = (NewBitmapScrollPicker) findViewById(R.id.ssp_mancalmode1);
        string_mancalmode_scrollview.setOnMoveSelectedListener(this);
        string_mancalmode_scrollview.setOnMoveScaleListener(this);
        bitmap_mancalmode_scrollview.setOnMoveSelectedListener(this);
        string_mancalmode_scrollview.setOnTouchListener(this);
        bitmap_mancalmode_scrollview.setOnTouchListener(this);
        bitmap_mancalmode_scrollview.setDrawLine(true);
        string_mancalmode_scrollview.setDrawLine(true);
        ll_mancalmode_iso = (LinearLayout) findViewById(R.id.ll_mancalmode_iso);
        ll_mancalmode_shuuter = (LinearLayout) findViewById(R.id.ll_mancalmode_shuuter);
        ll_mancalmode_f = (LinearLayout) findViewById(R.id.ll_mancalmode_f);
        ll_mancalmode_wb = (LinearLayout) findViewById(R.id.ll_mancalmode_wb);
        tv_mancalmode_iso_key = (TextView) findViewById(R.id.tv_mancalmode_iso_key);
        tv_mancalmode_shuuter_key = (TextView) findViewById(R.id.tv_mancalmode_shuuter_key);
        tv_mancalmode_f_key = (TextView) findViewById(R.id.tv_mancalmode_f_key);
        tv_mancalmode_wb_key = (TextView) findViewById(R.id.tv_mancalmode_wb_key);
        tv_mancalmode_iso_value = (TextView) findViewById(R.id.tv_mancalmode_iso_value);
        tv_mancalmode_shuuter_value = (TextView) findViewById(R.id.tv_mancalmode_shuuter_value);
        tv_mancalmode_f_value = (TextView) findViewById(R.id.tv_mancalmode_f_value);
        tv_mancalmode_wb_value = (ImageView) findViewById(R.id.tv_mancalmode_wb_value);
        nullview = (ImageView) findViewById(R.id.nullview1);
        manua_mode_connet_control_view = findViewById(R.id.manua_mode_connet_view);
        string_mancalmode_scrollview.setOnSelectedListener(new MySelectedListener());
        bitmap_mancalmode_scrollview.setOnSelectedListener(new MySelectedListener());
        ll_mancalmode_iso.setOnClickListener(this);
        ll_mancalmode_shuuter.setOnClickListener(this);
        ll_mancalmode_f.setOnClickListener(this);
        ll_mancalmode_wb.setOnClickListener(this);
        initListData();
        initViewData();
        initTextColor();
    }

    /**
     * Refreshes the four row values from ManualModeMenuUtils, passing -1 as the list index to each
     * getter.
     */
    private void initViewData() {
        String isoValue = ManualModeMenuUtils.getInstance().getISOValue(getResources(), isoDataList, -1);
        tv_mancalmode_iso_value.setText(ManualModeMenuUtils.getInstance().getISOValue(getResources(), isoDataList, -1));
        ManualModeMenuUtils.getInstance().getExposureTimeValue(getResources(), exposureTimeDataList, -1);
        // While ISO reads "auto", the shutter row shows "auto" instead of an exposure value.
        if (Objects.equals(isoValue, "auto")) {
            tv_mancalmode_shuuter_value.setText("auto");
        } else {
            tv_mancalmode_shuuter_value.setText(ManualModeMenuUtils.getInstance().getExposureTimeValue(getResources(), exposureTimeDataList, -1));
        }
        tv_mancalmode_f_value.setText(ManualModeMenuUtils.getInstance().getFocalLengthListValue(focalLengthDataList, -1));
        // Listener is optional. When set, it is told after the F text is refreshed.
        if (changeFouchLengthListener != null)
            changeFouchLengthListener.changeFouch();
        int whiteBalancePosition = ManualModeMenuUtils.getInstance().getWhiteBalancePosition();
        // The size check skips the icon when the stored WB position is beyond the five bitmap
        // entries.
        if (bitmapItemList.size() > whiteBalancePosition) {
            tv_mancalmode_wb_value.setImageBitmap(bitmapItemList.get(whiteBalancePosition).getUnselect());
        }
    }

    /**
     * Upper bound for focal length in onMoveScale. A value of 0 disables scaling there.
     */
    private float max_focal_length;
    /**
     * Legacy camera WB list. It gates the bitmap picker when Camera2 is not in use and supplies
     * the overlay text in scrollToValue.
     */
    private ArrayList<WhiteBalance> whiteBalanceCameraList;
    /**
     * Camera2 WB list. It gates the bitmap picker when CameraUtils reports Camera2 in use.
     */
    private ArrayList<Integer> whiteBalanceCamera2List;

    /**
     * Re-reads every list from the singletons. This replaces an exposure list that scrollToValue
     * may have cleared when ISO was set to "auto".
     */
    private void initListData() {
        max_focal_length = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_focal_length();
        isoDataList = ManualModeMenuUtils.getInstance().getISOList(getResources());
        exposureTimeDataList = ManualModeMenuUtils.getInstance().getExposureTime(context, getResources());
        focalLengthDataList = ManualModeMenuUtils.getInstance().getFocalLengthList();
        whiteBalanceCamera2List = AtomAcount.getInstance().userInfo.camera2Parameters.getWhiteBalanceList();
        whiteBalanceCameraList = AtomAcount.getInstance().userInfo.LcameraParameters.getUsedWhiteBalanceList();
    }

    /**
     * Uses INVISIBLE rather than GONE, so the pickers keep their layout space. Any value other
     * than 0, 1 or 2 changes nothing.
     */
    private void switchSrollView(int value) {
        switch (value) {
            case STRING_SROLLVIEW_STATU:
                string_mancalmode_scrollview.setVisibility(View.VISIBLE);
                bitmap_mancalmode_scrollview.setVisibility(View.INVISIBLE);
                break;
            case BITMAP_SROLLVIEW_STATU:
                string_mancalmode_scrollview.setVisibility(View.INVISIBLE);
                bitmap_mancalmode_scrollview.setVisibility(View.VISIBLE);
                break;
            case GONE_SROLLVIEW_STATU:
                string_mancalmode_scrollview.setVisibility(View.INVISIBLE);
                bitmap_mancalmode_scrollview.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Public reset: reloads lists, values and colours, closes both pickers, and forgets the
     * current and open rows.
     */
    public void change() {
        initListData();
        initViewData();
        initTextColor();
        switchSrollView(GONE_SROLLVIEW_STATU);
        // The overlay is hidden by posting a message, so the hide and the false send run after
        // this method returns, on the handler.
        if (manua_mode_connet_control_view.getVisibility() == View.VISIBLE) {
            mHandler.sendEmptyMessage(DISSMISS_CONNECT_VIEW);
        }
        mancalmode_statu_value = -1;
        mancalmode_statu_value_old = -1;
    }

    /**
     * Restores the idle look: grey keys, white values and the unselected WB icon. Callers then
     * highlight only the active row in orange.
     */
    private void initTextColor() {
        tv_mancalmode_iso_key.setTextColor(getResources().getColor(R.color.gray_9));
        tv_mancalmode_shuuter_key.setTextColor(getResources().getColor(R.color.gray_9));
        tv_mancalmode_f_key.setTextColor(getResources().getColor(R.color.gray_9));
        tv_mancalmode_wb_key.setTextColor(getResources().getColor(R.color.gray_9));
        tv_mancalmode_iso_value.setTextColor(getResources().getColor(R.color.white));
        tv_mancalmode_shuuter_value.setTextColor(getResources().getColor(R.color.white));
        tv_mancalmode_f_value.setTextColor(getResources().getColor(R.color.white));
        int whiteBalancePosition = ManualModeMenuUtils.getInstance().getWhiteBalancePosition();
        if (bitmapItemList.size() > whiteBalancePosition) {
            tv_mancalmode_wb_value.setImageBitmap(bitmapItemList.get(whiteBalancePosition).getUnselect());
        }
    }

    /**
     * Opens the row's picker and highlights it, or closes it when the same row is chosen twice in
     * a row. Afterwards it hides the picker again if there is no data to show.
     */
    private void selectedMode(int position) {
        initTextColor();
        int currentModelID = AppControlModel.getInstance().currentModelID;
        switch (position) {
            case 0://iso
                // Second activation of the open row: hides the picker, and the -1 lets the next
                // tap open it again.
                if (mancalmode_statu_value_old == position) {
                    switchSrollView(GONE_SROLLVIEW_STATU);
                    mancalmode_statu_value_old = -1;
                } else {
                    switchSrollView(STRING_SROLLVIEW_STATU);
                    tv_mancalmode_iso_key.setTextColor(getResources().getColor(R.color.orange));
                    tv_mancalmode_iso_value.setTextColor(getResources().getColor(R.color.orange));
                    mancalmode_statu_value_old = position;
                }
                if (isoDataList.size() == 0) {
                    string_mancalmode_scrollview.setVisibility(View.INVISIBLE);
                }
                break;
            case 1://shuuter
                if (mancalmode_statu_value_old == position) {
                    switchSrollView(GONE_SROLLVIEW_STATU);
                    mancalmode_statu_value_old = -1;
                } else {
                    switchSrollView(STRING_SROLLVIEW_STATU);
                    tv_mancalmode_shuuter_key.setTextColor(getResources().getColor(R.color.orange));
                    tv_mancalmode_shuuter_value.setTextColor(getResources().getColor(R.color.orange));
                    mancalmode_statu_value_old = position;
                }
                // The shutter picker also stays hidden while ISO reads "auto", matching the
                // shutter text set elsewhere.
                if (exposureTimeDataList.size() == 0 || "auto".equals(tv_mancalmode_iso_value.getText())) {
                    string_mancalmode_scrollview.setVisibility(View.INVISIBLE);
                }
                break;
            case 2://f
                if (mancalmode_statu_value_old == position) {
                    switchSrollView(GONE_SROLLVIEW_STATU);
                    mancalmode_statu_value_old = -1;
                } else {
                    tv_mancalmode_f_key.setTextColor(getResources().getColor(R.color.orange));
                    tv_mancalmode_f_value.setTextColor(getResources().getColor(R.color.orange));
                    switchSrollView(STRING_SROLLVIEW_STATU);
                    mancalmode_statu_value_old = position;
                }
                if (focalLengthDataList.size() == 0) {
                    string_mancalmode_scrollview.setVisibility(View.INVISIBLE);
                }
                break;
            case 3://wb
                if (mancalmode_statu_value_old == position) {
                    switchSrollView(GONE_SROLLVIEW_STATU);
                    mancalmode_statu_value_old = -1;
                    int whiteBalancePosition = ManualModeMenuUtils.getInstance().getWhiteBalancePosition();
                    if (bitmapItemList.size() > whiteBalancePosition) {
                        tv_mancalmode_wb_value.setImageBitmap(bitmapItemList.get(whiteBalancePosition).getUnselect());
                    }
                } else {
                    tv_mancalmode_wb_key.setTextColor(getResources().getColor(R.color.orange));
                    // The selected variant of the WB icon marks the row as active. The close
                    // branch above switches back to the unselected variant.
                    int whiteBalancePosition = ManualModeMenuUtils.getInstance().getWhiteBalancePosition();
                    if (bitmapItemList.size() > whiteBalancePosition) {
                        tv_mancalmode_wb_value.setImageBitmap(bitmapItemList.get(whiteBalancePosition).getSelect());
                    }
                    switchSrollView(BITMAP_SROLLVIEW_STATU);
                    mancalmode_statu_value_old = position;
                }
                // Uses the WB list of the active camera API. An empty list hides both pickers.
                if (CameraUtils.getInstance().isUseCamera2()) {
                    if (whiteBalanceCamera2List.size() == 0) {
                        switchSrollView(GONE_SROLLVIEW_STATU);
                    }
                } else {
                    if (whiteBalanceCameraList.size() == 0) {
                        switchSrollView(GONE_SROLLVIEW_STATU);
                    }
                }
                break;
        }
    }

    /**
     * Loads the row's list into the picker and scrolls it to the stored value. It also copies that
     * value to the row and to the overlay text.
     */
    private void selectedValue(int position) {
        switch (position) {
            case 0://iso
                String isoValue = ManualModeMenuUtils.getInstance().getISOValue(getResources(), isoDataList, -1);
                if (isoValue != null) {
                    if (isoDataList.size() > 0) {
                        string_mancalmode_scrollview.setData(isoDataList);
                        // getIndex returns 0 when the value is not in the list, so an unknown
                        // value selects the first entry.
                        string_mancalmode_scrollview.setSelectedPosition(getIndex(isoDataList, isoValue));
                    }
                    tv_mancalmode_iso_value.setText(isoValue);
                    connect_manual_model_value.setText(isoValue);
                    connect_manual_model_value_bitmap.setVisibility(View.INVISIBLE);
                    connect_manual_model_value.setVisibility(View.VISIBLE);
                }
                break;
            case 1://shuuter
                String exposureTimeValue = ManualModeMenuUtils.getInstance().getExposureTimeValue(getResources(), exposureTimeDataList, -1);
                // Picker data is only replaced when there are exposure values and ISO is not
                // "auto". The row and overlay texts are still updated.
                if (exposureTimeDataList.size() > 0 && !"auto".equals(tv_mancalmode_iso_value.getText())) {
                    string_mancalmode_scrollview.setData(exposureTimeDataList);
                    string_mancalmode_scrollview.setSelectedPosition(getIndex(exposureTimeDataList, exposureTimeValue));
                }
                tv_mancalmode_shuuter_value.setText(exposureTimeValue);
                connect_manual_model_value.setText(exposureTimeValue);
                connect_manual_model_value_bitmap.setVisibility(View.INVISIBLE);
                connect_manual_model_value.setVisibility(View.VISIBLE);

                break;
            case 2://f
                String focalLengthListValue = ManualModeMenuUtils.getInstance().getFocalLengthListValue(focalLengthDataList, -1);
                if (focalLengthListValue != null) {
                    if (focalLengthDataList.size() > 0) {
                        string_mancalmode_scrollview.setData(focalLengthDataList);
                        string_mancalmode_scrollview.setSelectedPosition(getIndex(focalLengthDataList, focalLengthListValue));
                    }
                    tv_mancalmode_f_value.setText(focalLengthListValue);
                    connect_manual_model_value.setText(focalLengthListValue);
                    connect_manual_model_value_bitmap.setVisibility(View.INVISIBLE);
                    connect_manual_model_value.setVisibility(View.VISIBLE);
                }

                break;
            case 3://wb
                String whiteBalanceValue = ManualModeMenuUtils.getInstance().getWhiteBalanceValue(getResources(), -1);
                int whiteBalancePosition = ManualModeMenuUtils.getInstance().getWhiteBalancePosition();
                // When Camera2 is in use but its list is empty, the else branch still loads the
                // bitmaps if the legacy list has entries.
                if (CameraUtils.getInstance().isUseCamera2() && whiteBalanceCamera2List.size() > 0) {
                    bitmap_mancalmode_scrollview.setData(bitmapItemList);
                    bitmap_mancalmode_scrollview.setSelectedPosition(whiteBalancePosition);
                } else if (whiteBalanceCameraList.size() > 0) {
                    bitmap_mancalmode_scrollview.setData(bitmapItemList);
                    bitmap_mancalmode_scrollview.setSelectedPosition(whiteBalancePosition);
                }
                // In WB mode the overlay shows the bitmap, so this text stays hidden.
                connect_manual_model_value.setText(whiteBalanceValue);
                connect_manual_model_value_bitmap.setVisibility(View.VISIBLE);
                connect_manual_model_value.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Shared by both pickers. The settled position is applied to whichever row
     * mancalmode_statu_value names.
     */
    private class MySelectedListener implements ScrollPickerView.OnSelectedListener {
        @Override
        public void onSelected(ScrollPickerView scrollPickerView, int position) {
            scrollToValue(position);
        }
    }

    /**
     * Applies a settled picker position to the current row's setting and mirrors the value into
     * the row and the overlay.
     */
    private void scrollToValue(int position) {
        switch (mancalmode_statu_value) {
            case 0://iso
                ManualModeMenuUtils.getInstance().setISO(position, getResources(), true);
                String isoValue = ManualModeMenuUtils.getInstance().getISOValue(getResources(), isoDataList, position);
                // Choosing "auto" clears the exposure list. This keeps the shutter picker hidden
                // and stops selectedValue from loading it until a manual ISO reloads the list
                // below.
                if ("auto".equals(isoValue)) {
                    tv_mancalmode_shuuter_value.setText("auto");
                    exposureTimeDataList.clear();
                } else {
                    tv_mancalmode_shuuter_value.setText(ManualModeMenuUtils.getInstance().getExposureTimeValue(getResources(), exposureTimeDataList, -1));
                    exposureTimeDataList = ManualModeMenuUtils.getInstance().getExposureTime(context, getResources());
                }
                tv_mancalmode_iso_value.setText(isoValue);
                connect_manual_model_value.setText(isoValue);
                connect_manual_model_value_bitmap.setVisibility(View.INVISIBLE);
                connect_manual_model_value.setVisibility(View.VISIBLE);
                break;
            case 1://shuuter
                ManualModeMenuUtils.getInstance().setExposureTime(position, exposureTimeDataList, getResources());
                // Position is range-checked against the list before reading it. The setter above
                // is called before this check.
                if (exposureTimeDataList.size() > position) {
                    tv_mancalmode_shuuter_value.setText(exposureTimeDataList.get(position));
                    connect_manual_model_value.setText(exposureTimeDataList.get(position));
                }
                connect_manual_model_value_bitmap.setVisibility(View.INVISIBLE);
                connect_manual_model_value.setVisibility(View.VISIBLE);

                break;
            case 2://f
                ManualModeMenuUtils.getInstance().setFocalLength(position);
                // Tells the optional listener that the focal length changed.
                if (changeFouchLengthListener != null)
                    changeFouchLengthListener.changeFouch();
                if (focalLengthDataList.size() > position) {
                    tv_mancalmode_f_value.setText(focalLengthDataList.get(position));
                    connect_manual_model_value.setText(focalLengthDataList.get(position));
                }
                connect_manual_model_value_bitmap.setVisibility(View.INVISIBLE);
                connect_manual_model_value.setVisibility(View.VISIBLE);
                break;
            case 3://wb
                // Overlay text comes from the legacy WB list, with "" when position is past its
                // end. The picker itself shows bitmapItemList.
                String value = whiteBalanceCameraList.size() > position ? whiteBalanceCameraList.get(position).getValue() : "";

                ManualModeMenuUtils.getInstance().setWhiteBalance(getResources(), position);
                // The row icon is refreshed only while the bitmap picker is open or rocker control
                // is on.
                if (bitmap_mancalmode_scrollview.getVisibility() == View.VISIBLE || usingYintaiControl) {
                    if (bitmapItemList.size() > position) {
                        tv_mancalmode_wb_value.setImageBitmap(bitmapItemList.get(position).getSelect());
                    } else if (bitmapItemList.size() > position) {
                        tv_mancalmode_wb_value.setImageBitmap(bitmapItemList.get(position).getUnselect());
                    }
                }
                if (bitmapItemList.size() > position) {
                    // The overlay always uses the unselected icon variant.
                    connect_manual_model_value_bitmap.setImageBitmap(bitmapItemList.get(position).getUnselect());
                }
                connect_manual_model_value.setText(value);
                connect_manual_model_value_bitmap.setVisibility(View.VISIBLE);
                connect_manual_model_value.setVisibility(View.INVISIBLE);

                break;
        }
    }

    /**
     * Returns the index of the first WhiteBalance whose getValue equals value, or 0 when none
     * matches.
     */
    private int getIndex(List<WhiteBalance> data, String value, boolean isWhiteBalance) {
        int position = 0;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getValue().equals(value)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Parses value as an Integer and returns its index in data. A non-digit string or an absent
     * number returns 0. Example: data [3200, 5600] with "5600" returns 1, and "abc" returns 0.
     */
    private int getIndex(List<Integer> data, String value, String type) {
        int position = 0;
        boolean digitsOnly = TextUtils.isDigitsOnly(value);
        if (!digitsOnly) {
            return 0;
        }
        if (data.contains(Integer.valueOf(value))) {
            position = data.indexOf(Integer.valueOf(value));
        }
        return position;
    }

    /**
     * Returns the index of value in data, or 0 when absent. Example: ["auto", "100", "200"] with
     * "200" returns 2, and "300" returns 0.
     */
    private int getIndex(List<String> data, String value) {
        int position = 0;
        if (data.contains(value)) {
            position = data.indexOf(value);
        }
        return position;
    }

    /**
     * Moves the picker area and overlay for recording UI, unless M2YunTaiHelper reports a real
     * connection, in which case nothing moves.
     */
    public void startRecoderChangeUI(boolean isShow) {
        if (M2YunTaiHelper.getInstance().isBtRealConnect()) return;
        switchViewLocation(isShow);
        changeManua_Mode_Connet_View_Location(isShow);
    }

    /**
     * Only in the recorder's init status does isShow pick the layout. In any other status the
     * shown layout is forced.
     */
    public void setConnectUI(boolean isShow) {
        if (BottomMenuVideoUtils.getInstance().currentRecorderStatue == BottomMenuVideoUtils.is_Init_Recorder_Statu) {
            switchViewLocation(isShow);
            changeManua_Mode_Connet_View_Location(isShow);
        } else {
            switchViewLocation(true);
            changeManua_Mode_Connet_View_Location(true);
        }
        // Hiding also ends rocker control, so row taps work again.
        if (!isShow) {
            nullview.setVisibility(INVISIBLE);
            manua_mode_connet_control_view.setVisibility(INVISIBLE);
            usingYintaiControl = false;
        }
    }

    /**
     * Places the overlay 80 dp below its anchor when shown and at 0 dp otherwise. The existing
     * LayoutParams are edited and then set back so the view is laid out again.
     */
    private void changeManua_Mode_Connet_View_Location(boolean isShow) {
        RelativeLayout.LayoutParams manua_mode_connet_view = (RelativeLayout.LayoutParams) manua_mode_connet_control_view
                .getLayoutParams();
        if (isShow) {
            manua_mode_connet_view.topMargin = UtilFunction.dip2px(context, 80);
        } else {
            manua_mode_connet_view.topMargin = UtilFunction.dip2px(context, 0);
        }

        manua_mode_connet_control_view.setLayoutParams(manua_mode_connet_view);
    }

    /**
     * Closes an open picker at once by posting the close message. It does nothing if neither
     * picker is visible.
     */
    public void clickScreenListener() {
        mHandler.sendEmptyMessage(DISSMISS_SCROLL_VIEW);
    }

    /**
     * Last rocker direction seen. A repeat of the same value is ignored, so another step needs
     * some other value in between.
     */
    private int oldDirection = -1;

    /**
     * Handles a rocker key press. The first press opens the overlay on the current row, or ISO if
     * none. Later presses advance the row, and a press past WB closes control. Example: row 2 with
     * overlay visible gives row 3 (WB); the next press gives 4, which exits and resets the row to
     * 0.
     */
    public void ReceiverModleKey() {
        // Cancels the pending overlay hide. Only the branches that keep the overlay re-post it.
        mHandler.removeMessages(DISSMISS_CONNECT_VIEW);
        if (manua_mode_connet_control_view.getVisibility() != View.VISIBLE) {
            manua_mode_connet_control_view.setVisibility(View.VISIBLE);
            nullview.setVisibility(View.VISIBLE);
            mancalmode_statu_value = mancalmode_statu_value < 0 ? 0 : mancalmode_statu_value;
            sendSettingParameterToBt(true);//发送手机当前的参数
            rockerChangeModel(mancalmode_statu_value);
            usingYintaiControl = true;
            // Pickers are hidden in rocker mode. Clearing the open row makes a later tap open, not
            // close, a picker.
            switchSrollView(GONE_SROLLVIEW_STATU);
            mancalmode_statu_value_old = -1;
            changeManua_Mode_Connet_View_Location(true);
            mHandler.sendEmptyMessageDelayed(DISSMISS_CONNECT_VIEW, 3000);
        } else {
            mancalmode_statu_value++;
            // Leaving rocker mode does the same work as the DISSMISS_CONNECT_VIEW handler, and
            // also resets colours and the row to 0.
            if (mancalmode_statu_value > 3) {
                usingYintaiControl = false;
                changeManua_Mode_Connet_View_Location(usingYintaiControl);
                manua_mode_connet_control_view.setVisibility(View.INVISIBLE);
                nullview.setVisibility(View.INVISIBLE);
                mancalmode_statu_value = 0;
                initTextColor();
                sendSettingParameterToBt(false);
            } else {
                mHandler.sendEmptyMessageDelayed(DISSMISS_CONNECT_VIEW, 3000);
                rockerChangeModel(mancalmode_statu_value);
                sendSettingParameterToBt(true);

            }
        }
    }

    /**
     * Sends the setting flag through M2YunTaiHelper, but not while AppControlModel.showingMenu is
     * true. On failure it retries on an RxTimer interval of 20 until a send succeeds or the tick
     * count passes 5.
     */
    protected void sendSettingParameterToBt(boolean b) {
        if (AppControlModel.getInstance().showingMenu) return;
        sendSucceed = M2YunTaiHelper.getInstance().sendSettingParameterToBt(b);
        if (!sendSucceed) {
            if (rxTimer == null) {
                rxTimer = new RxTimer();
            }
            // Cancels any earlier retry loop first, so only one loop runs and it retries the
            // latest flag b.
            rxTimer.cancel();
            rxTimer.interval(20, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    // Gives up once the tick number exceeds 5 without success, then drops the
                    // timer so the next failure creates a fresh one.
                    if (number > 5 && !sendSucceed) {
                        rxTimer.cancel();
                        rxTimer = null;
                        return;
                    }
                    if (sendSucceed) {
                        rxTimer.cancel();
                        rxTimer = null;
                        return;
                    }
                    sendSucceed = M2YunTaiHelper.getInstance().sendSettingParameterToBt(b);
                }
            }, "sendSettingParameterToBt");
        }
    }

    /**
     * Highlights the given row, loads its picker through selectedValue, and sets the overlay label
     * and value. WB shows a bitmap, all other rows show text.
     */
    private void rockerChangeModel(int mancalmode_statu_value) {
        initTextColor();
        switch (mancalmode_statu_value) {
            case 0://iso
                tv_mancalmode_iso_key.setTextColor(getResources().getColor(R.color.orange));
                tv_mancalmode_iso_value.setTextColor(getResources().getColor(R.color.orange));
                // selectedValue fills the (hidden) string picker and the overlay text, so
                // rockerDirection can step from the stored value.
                selectedValue(0);
                connect_manual_model_name.setText("ISO");
                connect_manual_model_value_bitmap.setVisibility(View.INVISIBLE);
                connect_manual_model_value.setVisibility(View.VISIBLE);
                break;
            case 1://shuuter
                tv_mancalmode_shuuter_key.setTextColor(getResources().getColor(R.color.orange));
                tv_mancalmode_shuuter_value.setTextColor(getResources().getColor(R.color.orange));
                selectedValue(1);
                connect_manual_model_name.setText("SHUUTER");
                connect_manual_model_value_bitmap.setVisibility(View.INVISIBLE);
                connect_manual_model_value.setVisibility(View.VISIBLE);
                break;
            case 2://f
                selectedValue(2);
                tv_mancalmode_f_key.setTextColor(getResources().getColor(R.color.orange));
                tv_mancalmode_f_value.setTextColor(getResources().getColor(R.color.orange));
                connect_manual_model_name.setText("F");
                connect_manual_model_value_bitmap.setVisibility(View.INVISIBLE);
                connect_manual_model_value.setVisibility(View.VISIBLE);
                break;
            case 3://wb
                selectedValue(3);
                tv_mancalmode_wb_key.setTextColor(getResources().getColor(R.color.orange));
                // The row gets the selected icon and the overlay gets the unselected one, both
                // taken from the stored WB position.
                int whiteBalancePosition = ManualModeMenuUtils.getInstance().getWhiteBalancePosition();
                if (bitmapItemList.size() > whiteBalancePosition) {
                    tv_mancalmode_wb_value.setImageBitmap(bitmapItemList.get(whiteBalancePosition).getSelect());
                }
                connect_manual_model_name.setText("WB");
                connect_manual_model_value_bitmap.setVisibility(View.VISIBLE);
                connect_manual_model_value.setVisibility(View.INVISIBLE);
                if (bitmapItemList.size() > whiteBalancePosition) {
                    connect_manual_model_value_bitmap.setImageBitmap(bitmapItemList.get(whiteBalancePosition).getUnselect());
                }
                break;
        }
    }

    /**
     * Steps the current row's picker while the overlay is visible: 1 selects the previous item and
     * 2 the next. Each accepted move restarts the 3 s overlay hide.
     */
    public void rockerDirection(int direction) {
        if (oldDirection == direction) {
            return;
        }
        // Recorded before the visibility check, so a direction received while the overlay is
        // hidden still suppresses a repeat later.
        oldDirection = direction;
        if (manua_mode_connet_control_view.getVisibility() != View.VISIBLE) {
            return;
        }
        mHandler.removeMessages(DISSMISS_CONNECT_VIEW);
        mHandler.sendEmptyMessageDelayed(DISSMISS_CONNECT_VIEW, 3000);
        if (direction == 1) {
            switch (mancalmode_statu_value) {
                case 0:
                    // Steps only when the row has data. Rows 0 to 2 share the string picker and
                    // row 3 uses the bitmap picker.
                    if (isoDataList != null && isoDataList.size() > 0) {
                        string_mancalmode_scrollview.selectLast(false);
                    }
                    break;
                case 1:
                    if (exposureTimeDataList != null && exposureTimeDataList.size() > 0) {
                        string_mancalmode_scrollview.selectLast(false);
                    }
                    break;
                case 2:
                    if (focalLengthDataList != null && focalLengthDataList.size() > 0) {
                        string_mancalmode_scrollview.selectLast(false);
                    }
                    break;
                case 3:
                    if (bitmapItemList != null && bitmapItemList.size() > 0) {
                        bitmap_mancalmode_scrollview.selectLast(false);
                    }
                    break;
            }
        } else if (direction == 2) {
            switch (mancalmode_statu_value) {
                case 0:
                    if (isoDataList != null && isoDataList.size() > 0) {
                        string_mancalmode_scrollview.selectNext(false);
                    }
                    break;
                case 1:
                    if (exposureTimeDataList != null && exposureTimeDataList.size() > 0) {
                        string_mancalmode_scrollview.selectNext(false);
                    }
                    break;
                case 2:
                    if (focalLengthDataList != null && focalLengthDataList.size() > 0) {
                        string_mancalmode_scrollview.selectNext(false);
                    }
                    break;
                case 3:
                    if (bitmapItemList != null && bitmapItemList.size() > 0) {
                        bitmap_mancalmode_scrollview.selectNext(false);
                    }
                    break;
            }
        }
    }


    /**
     * Shown layout: middleview 80 dp down and the picker area at 0. Hidden layout: middleview at 0
     * and the picker area 44 dp down.
     */
    private void switchViewLocation(boolean isShow) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scroll_whole_view
                .getLayoutParams();
        RelativeLayout.LayoutParams middleViewLayoutParams = (RelativeLayout.LayoutParams) middleview
                .getLayoutParams();
        if (isShow) {
            middleViewLayoutParams.topMargin = UtilFunction.dip2px(context, 80);
            layoutParams.topMargin = UtilFunction.dip2px(context, 0);
        } else {
            middleViewLayoutParams.topMargin = UtilFunction.dip2px(context, 0);
            layoutParams.topMargin = UtilFunction.dip2px(context, 44);

        }
        scroll_whole_view.setLayoutParams(layoutParams);
        middleview.setLayoutParams(middleViewLayoutParams);

    }

    // Maps the picker position to a focal length between 0 and max_focal_length
    private void onMoveScale(int position, float scale, int viewMax) {
        // Returns without touching the camera when there is no focal range.
        if (max_focal_length == 0) return;

        if (mancalmode_statu_value == 2) {
            // Only the F parameter (2) is driven by scaling. Example with max 10, viewMax 100:
            // position 50 and scale 200 gives 5 - 0.02 = 4.98. Position 0 and scale 100 gives
            // -0.01, which is clamped at 0.
            float focal_length = ((max_focal_length * position / 100) - scale / viewMax / 10);
            if (focal_length < 0) {
                focal_length = 0;
            }
            // Upper clamp. For example, with max 10, a position of 120 and a scale of 0 give 12,
            // which becomes 10.
            if (focal_length > max_focal_length) {
                focal_length = max_focal_length;
            }
            // The clamped value goes straight to M2Camera2. The F row text is not updated here.
            M2Camera2.getInstance().setFocalLength(focal_length, true, null);
        }
    }

    /**
     * Optional observer, checked for null before each call.
     */
    private ChangeFouchLengthListener changeFouchLengthListener;

    public void setChangeFouchLengthListener(ChangeFouchLengthListener listener) {
        this.changeFouchLengthListener = listener;
    }

    /**
     * Callback run after the F value is refreshed in initViewData or changed in scrollToValue.
     */
    public interface ChangeFouchLengthListener {
        void changeFouch();
    }

    @Override
    public void onDirectionChange(Activity act, int direction) {

    }


}
