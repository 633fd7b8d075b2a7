/*
 * Lets the user draw a motion curve and set time-lapse parameters (interval, photo count,
 * exposure, angle), then drives the TimeLapseHelper service with them. Commands go to the helper
 * as startService intents, each with an action string and extras. The bound connection is used
 * only to register this fragment as the helper's listener, so state codes and progress come back
 * through onStateChange and onProgressChange. Curve points are converted from the curve view's
 * output size (srcRect) to the fixed desRect through CurveUtils before they are sent. Two flags
 * hold the shared UI state: flag_progressing (a run is active) and flag_previewing (a preview is
 * active); clicks and helper state codes set and clear them. Parameters are loaded from KyAccount
 * in fillDate and written back in onDestroy.
 */
package com.brilevex.kylin.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brilevex.common.KylinBluetooth.KyAccount;
import com.brilevex.common.KylinBluetooth.StateListener;
import com.brilevex.common.KylinBluetooth.TimeLapseHelper;
import com.brilevex.common.utils.CurveUtils;
import com.brilevex.common.utils.ToastUtils;
import com.brilevex.common.view.dialog.LoadingDialog;
import com.brilevex.common.widget.SimpleMultiSlider;
import com.brilevex.common.widget.curve.CurveHorizontalScrollView;
import com.brilevex.common.widget.curve.CurveView;
import com.brilevex.kylin.R;
import com.brilevex.kylin.activity.KySettingActivity;
import com.brilevex.kylin.activity.KylinActivity;
import com.brilevex.kylin.fragment.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Slider, curve-view and helper callbacks all arrive at this one object, so they all read and
 * write the same parameter fields and flags.
 */
public class TimeLapseFragment extends BaseFragment implements View.OnClickListener, SimpleMultiSlider.pramChangeListener, CurveView.PointSelectListener, StateListener, CurveView.PointListener {

    /**
     * Upper limit on points asked for in a preview: with sumPhoto 500, a preview requests 192
     * points while a real start requests all 500.
     */
    public static final int PREVIEW_POINT_NUM = 192;
    private CurveHorizontalScrollView horizontalScrollView;
    private SimpleMultiSlider simpleMultiSlider;
    private CurveView curveView;
    private TextView submit;
    private TimeLapseHelper timeLapseHelper;
    private ServiceConnection connection;
    /**
     * Set by startTimeLapse or by helper state 99; cleared by cancelTimeLapse or state 9. It
     * decides whether the submit button opens the start dialog or the cancel dialog.
     */
    public boolean flag_progressing = false;
    public boolean flag_previewing = false;

    private TextView tipsForProgress;
    private ProgressBar progressBar;
    private LinearLayout ll_preview;
    private LinearLayout ll_clear;
    private View clear;
    private View preview;
    private FrameLayout fl_content;
    private View tipsView;
    private ImageView back;


    //云台参数
    private int interval = 10;
    /**
     * While this is 0, checkParms fails, so neither start nor preview sends anything.
     */
    private int sumPhoto = 0;
    private int exposure_time = 0;
    private int angle = 0;
    //目标点坐标区间
    private Rect desRect = new Rect(0, 600, 3600, -600);
    //原始点坐标区间
    private Rect srcRect = null;
    /**
     * Earliest time in ms when another angle change may send parameters; 0 means none has been
     * sent yet.
     */
    private long next_send_parms_time = 0;

    // 发送单点间隔（减少拖动时单点的发送次数）
    private int send_single_point_interval = 20;
    /**
     * Loading dialog shown while a full point list is sent. State 5, state 3, the 60-second timer,
     * or the next start dismisses it.
     */
    private LoadingDialog.Builder loaddingDialogBuilder;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Fields already hold the latest slider values through onPramChange, so values that were
        // changed but never sent are stored as well.
        KyAccount.getInstance().userInfo.kyModel.timeLapseInterval = interval;
        KyAccount.getInstance().userInfo.kyModel.timeLapseSumPhoto = sumPhoto;
        KyAccount.getInstance().userInfo.kyModel.timeLapseAngle = angle;
        KyAccount.getInstance().userInfo.kyModel.timeLapseExposureTime = exposure_time;
        KyAccount.getInstance().updataAccount(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_time_lapse, null);
        bindView(view);
        initListener();
        // The application context holds the binding, and the same connection object is kept so
        // onDestroyView can unbind it.
        Intent intent = new Intent(getContext(), TimeLapseHelper.class);
        getContext().getApplicationContext().bindService(intent, connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Assumes the returned binder is a TimeLapseHelper.MyBind; any other binder type
                // throws ClassCastException here.
                timeLapseHelper = ((TimeLapseHelper.MyBind) iBinder).getHelper();
                timeLapseHelper.setListener(TimeLapseFragment.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // With the helper null, startSendPoint returns early; the single-point paths still
                // send, because they use startService only.
                timeLapseHelper = null;
            }
        }, Context.BIND_AUTO_CREATE);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view's bind ends with it, and the helper no longer reports to this fragment.
        if (timeLapseHelper != null) timeLapseHelper.setListener(null);
        getContext().getApplicationContext().unbindService(connection);
    }

    private void bindView(View view) {
        simpleMultiSlider = (SimpleMultiSlider) view.findViewById(R.id.simple_multi_slider);
        curveView = (CurveView) view.findViewById(R.id.curve_view);
        submit = (TextView) view.findViewById(R.id.tv_time_lapse_ok);
        tipsForProgress = (TextView) view.findViewById(R.id.tv_time_lapse_tips);
        horizontalScrollView = (CurveHorizontalScrollView) view.findViewById(R.id.hsv_curve_view);
        tipsView = view.findViewById(R.id.ll_time_lapse_tips);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_progress);
        ll_preview = (LinearLayout) view.findViewById(R.id.ll_time_lapse_preview);
        ll_clear = (LinearLayout) view.findViewById(R.id.ll_time_lapse_clear);
        clear = view.findViewById(R.id.ib_time_lapse_clear);
        preview = view.findViewById(R.id.ib_time_lapse_preview);
        back = (ImageView) view.findViewById(R.id.btn_back);
        fl_content = (FrameLayout) view.findViewById(R.id.fl_time_lapse_content);


    }

    private void initListener() {
        clear.setOnClickListener(this);
        preview.setOnClickListener(this);
        ll_preview.setOnClickListener(this);
        ll_clear.setOnClickListener(this);
        submit.setOnClickListener(this);
        simpleMultiSlider.setListener(this);
        curveView.setPointSelectListener(this);
        curveView.setPointListener(this);
        back.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If a run was active when the fragment left the screen, the cancel-state UI and the touch
        // blocking are restored.
        if (flag_progressing) {//时光回到上一次状态
            tipsView.setVisibility(View.VISIBLE);
            submit.setTextColor(getContext().getResources().getColor(R.color.sp_colorWhite));
            submit.setText(getContext().getString(R.string.sp__ky_cancel));
            stopOtherTouch();
            ToastUtils.showShort(getContext(), getString(R.string.sp_time_lapse_busy_other_work));
        }
    }

    @Override
    public void fillDate() {
        this.angle = KyAccount.getInstance().userInfo.kyModel.timeLapseAngle;
        this.exposure_time = KyAccount.getInstance().userInfo.kyModel.timeLapseExposureTime;
        this.interval = KyAccount.getInstance().userInfo.kyModel.timeLapseInterval;
        this.sumPhoto = KyAccount.getInstance().userInfo.kyModel.timeLapseSumPhoto;
        // The loaded values are pushed into the slider first, then sendParms sends them to the
        // helper.
        simpleMultiSlider.setAngle(angle, false);
        simpleMultiSlider.setExposureTime(exposure_time, false);
        simpleMultiSlider.setTimeLapseInterval(interval, false);
        simpleMultiSlider.setSum(sumPhoto, false);
        simpleMultiSlider.changeTab(0);
        sendParms();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_time_lapse_clear:
            case R.id.ib_time_lapse_clear:
                // Clears both the drawn curve and the helper's static waiting data; the preview
                // icon is reset only if a preview was active.
                curveView.clear();
                TimeLapseHelper.clearWaiting();
                if (flag_previewing) {
                    flag_previewing = false;
                    preview.setBackgroundResource(R.mipmap.icon_eye_normal);
                }
                break;
            case R.id.ll_time_lapse_preview:
            case R.id.ib_time_lapse_preview:
                // A second preview request while one is running shows the busy toast and returns
                // before the curve is restarted.
                if (flag_previewing) {
                    ToastUtils.showShort(getContext(), getString(R.string.sp_time_lapse_busy_other_work));
                    return;
                }
                curveView.start();
                preview();
                break;
            case R.id.tv_time_lapse_ok:
                if (flag_progressing)
                    confirm4cancelTimeLapse();
                else
                    confirm4startTimeLapse();
                break;
            case R.id.btn_back:
                getActivity().startActivity(new Intent(getActivity(), KySettingActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * The dialog cannot be dismissed by outside touch or back, so only its two buttons close it;
     * confirming sends action_stop.
     */
    private void confirm4cancelTimeLapse() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.sp_time_lapase_notice));
        builder.setMessage(getString(R.string.sp_time_lapse_sure_to_cancel));
        builder.setPositiveButton(getString(R.string.sp_ky_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTimeLapse(true);
            }
        });
        builder.setNegativeButton(getString(R.string.sp_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Same dialog form as the cancel one; confirming runs startTimeLapse.
     */
    private void confirm4startTimeLapse() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.sp_time_lapase_notice));
        builder.setMessage(getString(R.string.sp_time_lapse_sure_to_start));
        builder.setPositiveButton(getString(R.string.sp_ky_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startTimeLapse();
            }
        });
        builder.setNegativeButton(getString(R.string.sp_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    private void startTimeLapse() {
        // Starts the curve if it is not already shown, then reads its points; an empty list
        // returns silently, before any parameter check.
        if (!curveView.isStartShow())
            curveView.start();

        List<PointF> points = curveView.getCurvePointList();
        if (points.isEmpty()) {
            return;
        } else {
            // The UI switches to the cancel state before any data is sent; one point takes the
            // single-point path, two or more go as a list.
            if (!checkParms()) return;
            flag_progressing = true;
            tipsView.setVisibility(View.VISIBLE);
            submit.setTextColor(getContext().getResources().getColor(R.color.sp_colorWhite));
            submit.setText(getContext().getString(R.string.sp__ky_cancel));
            if (points.size() < 2) {
                startSinglePointTimelapse(true, points.get(0));
            } else {
                startSendPoint(true, points);
            }
            stopOtherTouch();
        }
    }

    //屏蔽相机其他控件
    private void stopOtherTouch() {
        // Setting a click listener, even null, makes a View clickable, so the visible overlay
        // takes touches meant for the controls beneath it.
        fl_content.setVisibility(View.VISIBLE);
        fl_content.setOnClickListener(null);
        ((KylinActivity) getActivity()).setTabsTouchable(false);
    }

    //取消屏蔽相机其他控件
    private void openOtherTouch() {
        fl_content.setVisibility(View.GONE);
        ((KylinActivity) getActivity()).setTabsTouchable(true);
    }

    /**
     * 发送点集给TimeLapseHelper服务
     */
    private void startSendPoint(boolean isProgressing, List<PointF> points) {
        // Recomputed from the curve view's current output size on every send, and before the
        // helper null check.
        srcRect = new Rect(0, 0, curveView.getOutputWidth(), curveView.getOutputHeight());
        if (timeLapseHelper == null) return;

        if (!points.isEmpty()) {

            int temp_sumPhoto;
            if (!isProgressing && sumPhoto >= PREVIEW_POINT_NUM)
                temp_sumPhoto = PREVIEW_POINT_NUM;//预览最多只发PREVIEW_POINT_NUM个数据
            else
                temp_sumPhoto = sumPhoto;

            if (isProgressing) {

                // Any earlier dialog is dismissed first, so only one loading dialog is referenced
                // at a time.
                if (loaddingDialogBuilder != null) {
                    loaddingDialogBuilder.dismissDialog();
                    loaddingDialogBuilder = null;
                }
                loaddingDialogBuilder = new LoadingDialog.Builder(getContext(), false);
                loaddingDialogBuilder.setTipsRes(
                        this.getString(R.string.sp_time_lapase_notice), this.getString(R.string.sp_time_lapse_sending_data), 0);
                loaddingDialogBuilder.createDialog();

                // Fallback that dismisses the dialog after 60000 ms if no state 5 arrives; the
                // task runs on the Timer's own background thread.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (loaddingDialogBuilder != null) {
                            loaddingDialogBuilder.dismissDialog();
                            loaddingDialogBuilder = null;
                        }
                    }
                }, 60000);
            }

            // Maps the points from srcRect to desRect, passing temp_sumPhoto as the count.
            List<Point> formatPoints = CurveUtils.getFormatPointList(points, srcRect,desRect, temp_sumPhoto);

            Intent intent = new Intent(getActivity(), TimeLapseHelper.class);
            intent.setAction(isProgressing ? "action_start" : "action_preview");
            // Copied into an ArrayList because putParcelableArrayListExtra requires that type.
            intent.putParcelableArrayListExtra("ARG_POINTS", new ArrayList<>(formatPoints));
            getActivity().startService(intent);
        }
    }

    private void startSinglePointTimelapse(boolean isProgressing, PointF pointF) {
        srcRect = new Rect(0, 0, curveView.getOutputWidth(), curveView.getOutputHeight());
        // A lone point is converted the same way but sent under the single-point actions with the
        // ARG_POINT extra.
        Point point = CurveUtils.getFormatPoint(pointF, srcRect,desRect);

        Intent intent = new Intent(getActivity(), TimeLapseHelper.class);
        intent.setAction(isProgressing ? "action_single_start" : "action_single_preview");
        intent.putExtra("ARG_POINT", point);
        getActivity().startService(intent);
    }

    //预览
    private void preview() {

        // The curve is started only when it is not shown yet and no preview is running.
        if (!curveView.isStartShow() && flag_previewing == false)
            curveView.start();
        List<PointF> pointFS = curveView.getCurvePointList();
        if (pointFS.isEmpty()) {
            return;
        }
        if (!checkParms()) return;
        // Set before the data goes out; a clear click or state 9 resets it together with the eye
        // icon.
        flag_previewing = true;
        preview.setBackgroundResource(R.mipmap.icon_eye_selected);
        if (pointFS.size() < 2)
            startSinglePointTimelapse(false, pointFS.get(0));
        else
            startSendPoint(false, pointFS);
    }

    //取消时光拍照
    private void cancelTimeLapse(boolean flag_sendCommand) {
        // flag_sendCommand is false for state 3, where the helper reported the failure itself, so
        // no action_stop is sent; true comes from the cancel dialog.
        tipsView.setVisibility(View.GONE);
        flag_progressing = false;
        submit.setTextColor(getContext().getResources().getColor(R.color.sp_colorOrange));
        submit.setText(getContext().getString(R.string.sp_ky_sure));
        if (flag_sendCommand) {
            Intent intent = new Intent(getActivity(), TimeLapseHelper.class);
            intent.setAction("action_stop");
            getActivity().startService(intent);
        }
        openOtherTouch();
    }

    //发送云台参数
    private void sendParms() {
        // All four parameters go in one intent, so each send replaces the whole set on the helper
        // side.
        Intent intent = new Intent(getActivity(), TimeLapseHelper.class);
        intent.setAction("action_set_prams");
        intent.putExtra("ARG_TOTALPHOTO", sumPhoto);
        intent.putExtra("ARG_ANGLE", angle);
        intent.putExtra("ARG_INTERVAL", interval);
        intent.putExtra("ARG_EXPOSURETIME", exposure_time);
        getActivity().startService(intent);
    }

    @Override
    public void onPramChange(int type, Object value) {
        // Type codes: 0 interval, 1 photo count, 2 exposure, 3 angle. Only angle sends right away,
        // at most once per 100 ms: changes at 0, 50 and 120 ms send at 0 (next allowed 100), skip
        // 50, and send at 120. The others wait for onPramChangeStop.
        switch (type) {
            case 0:
                this.interval = (int) value;
                break;
            case 1:
                this.sumPhoto = (int) value;
                break;
            case 2:
                this.exposure_time = (int) value;
                break;
            case 3:
                this.angle = (int) value;
                if (next_send_parms_time == 0 || System.currentTimeMillis() > next_send_parms_time) {
                    next_send_parms_time = System.currentTimeMillis() + 100L;
                    sendParms();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPramChangeStop() {
        // The send on release delivers the final values, including angle changes the 100 ms
        // throttle skipped.
        sendParms();
    }


    @Override
    public void onPointSelect(boolean isSelect) {
        // While a point is selected, horizontal scrolling is turned off, so a drag moves the point
        // instead of the view.
        horizontalScrollView.setEnableScroll(!isSelect);
    }


    @Override
    public void onStateChange(int state) {
        // Handled codes: 1 parameter timeout, 3 single-point timeout (reset without a stop
        // command), 9 run finished, 99 helper already running, 5 data sent, 8 busy. Any other code
        // is ignored.
        switch (state) {
            case 1:
                ToastUtils.showShort(getContext(), getString(R.string.sp_time_lapse_parms_time_out));
                break;
            case 3:
                ToastUtils.showShort(getContext(), getString(R.string.sp_time_lapse_send_single_point_time_out));
                cancelTimeLapse(false);
                if (loaddingDialogBuilder != null) {
                    loaddingDialogBuilder.dismissDialog();
                    loaddingDialogBuilder = null;
                }
                break;
            case 9:
                // getContext() returns null once the fragment is detached, and the resource
                // lookups would then throw; the catch logs and goes on.
                try {
                    if (flag_progressing) {
                        tipsView.setVisibility(View.GONE);
                        flag_progressing = false;
                        submit.setTextColor(getContext().getResources().getColor(R.color.sp_colorOrange));
                        submit.setText(getContext().getString(R.string.sp_ky_sure));
                        openOtherTouch();
                    }
                    if (flag_previewing) {
                        flag_previewing = false;
                        preview.setBackgroundResource(R.mipmap.icon_eye_normal);
                    }
                } catch (Exception e) {
                    Log.e("TIMELAPSE", "on timelapse completed");
                    e.printStackTrace();
                }
                break;
            case 99:
                try {
                    // Switches to the running UI only once, so repeated 99 codes do not stack
                    // toasts.
                    if (!flag_progressing) {
                        flag_progressing = true;
                        tipsView.setVisibility(View.VISIBLE);
                        submit.setTextColor(getContext().getResources().getColor(R.color.sp_colorWhite));
                        submit.setText(getContext().getString(R.string.sp__ky_cancel));
                        stopOtherTouch();
                        ToastUtils.showShort(getContext(), getString(R.string.sp_time_lapse_busy_other_work));
                    }
                } catch (Exception e) {
                    Log.e("TIMELAPSE", "on timelapse proccessing");
                }
                break;
            case 5:
                if (loaddingDialogBuilder != null) {
                    loaddingDialogBuilder.dismissDialog();
                    loaddingDialogBuilder = null;
                }
                break;
            case 8:
                ToastUtils.showShort(getContext(), getString(R.string.sp_time_lapse_busy_other_work));
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChange(int process) {
        // The helper's value is passed to the bar without any scaling.
        progressBar.setProgress(process);
    }

    @Override
    public void onPointMove(PointF pointF) {
        // Countdown throttle: the counter starts at 20 and drops by one per move, and a point is
        // sent when it reaches 0, so one move in 21 is sent. The count carries over between drags.
        if (send_single_point_interval == 0) {
            send_single_point_interval = 20;
            srcRect = new Rect(0, 0, curveView.getOutputWidth(), curveView.getOutputHeight());
            Point point = CurveUtils.getFormatPoint(pointF, srcRect,desRect);
            sendSinglePoint4Preview(point);
        } else
            send_single_point_interval -= 1;
    }

    @Override
    public void onNewPoint(PointF pointF) {
        // A newly added point is sent at once, with no throttle.
        srcRect = new Rect(0, 0, curveView.getOutputWidth(), curveView.getOutputHeight());
        Point point = CurveUtils.getFormatPoint(pointF, srcRect,desRect);
        sendSinglePoint4Preview(point);
    }

    /**
     * Sends one converted point under action_send_single_point.
     */
    private void sendSinglePoint4Preview(Point point) {
        Intent intent = new Intent(getActivity(), TimeLapseHelper.class);
        intent.setAction("action_send_single_point");
        intent.putExtra("ARG_POINT", point);
        getActivity().startService(intent);
    }

    private boolean checkParms() {
        // Only the photo count is validated; interval, exposure and angle are accepted as they
        // are.
        if (sumPhoto == 0) {
            ToastUtils.showShort(getContext(), "请设置拍照张数");
            return false;
        }

        return true;
    }

}
