/*
 * Drives a settings panel and a start/stop exchange for a tracked delay video mode. The user's
 * choices of interval, start and end angle, duration, resolution and screen-always-on are written
 * as indices or strings into the shared Atom2Account parameter object, and the panel rotates with
 * device orientation. clickStartStopTrackDelay resets state and sends a take-photo-point order
 * through Communication; the owner then feeds device replies into the response and yuntai methods,
 * which start or stop recording through TrackDelayVideoLisener. Each failed send is retried on its
 * own RxTimer, a 10-second handler message hides the processing dialog if no reply comes, and
 * reSetStatus clears all of it. onCreateView must run first, since it creates the handler and
 * finds every view.
 */
package com.brilevex.atom2.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.adapter.GridViewAdapter;
import com.brilevex.atom2.communication.Communication;
import com.brilevex.atom2.customview.MyGridView;
import com.brilevex.atom2.customview.scrollerview.ScrollPickerView;
import com.brilevex.atom2.customview.scrollerview.StringScrollPicker;
import com.brilevex.atom2.utils.DataLoadsUtils;
import com.brilevex.common.utils.DateUtils;
import com.brilevex.atom2.utils.MyAnimationUtils;
import com.brilevex.atom2.utils.RxTimer;
import com.brilevex.common.model.atom2.Atom2Account;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TrackDelayVideoLayout extends ShootingModelBaseView implements View.OnClickListener {
    private static final String TAG = "TrackDelayVideoLayout";
    /**
     * The only message kind the handler acts on: posted 10000 ms ahead whenever an order is sent,
     * and removed by each reply method, so it fires only when the device stays silent.
     */
    private static final int MSG_SEND_ORDER_TIMEOUT = 1;
    private MyHandler mHandler;

    /**
     * One RxTimer per outgoing order so that each retry loop can be cancelled on its own;
     * reSetStatus cancels and nulls every one of them.
     */
    private RxTimer requestSiglePointTimer;
    private RxTimer responseFinishTimeLapseRxTimer;
    private RxTimer sendTakePhotoPointRxTimer;
    private RxTimer sendStartOrderTimer;
    private RxTimer yuntaiRotateOriginalStateTimer;
    private RxTimer checkProgressTimer;
    private RxTimer cancleTimeLapseTimer;

    /**
     * Set only by clickStartStopTrackDelay when starting, and read when the start-position reply
     * arrives to decide whether recording should begin.
     */
    private boolean isStarting;
    /**
     * Guards against starting the recorder twice if the start-position reply arrives more than
     * once during one run.
     */
    private boolean isTurnOver;

    /**
     * Holds the layout only through a WeakReference, so pending delayed messages do not keep a
     * detached view alive.
     */
    private static class MyHandler extends Handler {
        private WeakReference<TrackDelayVideoLayout> weakReference;

        MyHandler(TrackDelayVideoLayout shootingModelDurationVideoLayout) {
            weakReference = new WeakReference<>(shootingModelDurationVideoLayout);
        }

        @Override
        public void handleMessage(Message msg) {
            TrackDelayVideoLayout shootingModelDurationVideoLayout = weakReference.get();
            // Skips the message if the layout has been collected or its handler is gone, so a late
            // timeout does nothing.
            if (shootingModelDurationVideoLayout == null || shootingModelDurationVideoLayout.mHandler == null) return;
            Log.d(TAG, "handleMessage: msg.what =" +msg.what);
            switch (msg.what) {
                case MSG_SEND_ORDER_TIMEOUT:
                    // Timeout path: no reply came within 10 seconds of sending an order, so only
                    // the dialog is hidden; timers and flags are left as they are.
                    if(shootingModelDurationVideoLayout.trackDelayVideoLisener != null) shootingModelDurationVideoLayout.trackDelayVideoLisener.trackDelayVideoLayoutDismissProcessingDialog();
                    break;
            }

        }
    }

    /**
     * Callbacks to the hosting screen; every reply method returns early when no listener is set,
     * so it must be registered before starting.
     */
    public interface TrackDelayVideoLisener {
        void trackDelayVideoLayoutStartRecoder();

        void trackDelayVideoLayoutStopRecoder();

        void trackDelayVideoLayoutShowProcessingDialog();

        void trackDelayVideoLayoutDismissProcessingDialog();
    }

    private TrackDelayVideoLisener trackDelayVideoLisener;

    public void setTrackDelayVideoLisener(TrackDelayVideoLisener trackDelayVideoLisener) {
        this.trackDelayVideoLisener = trackDelayVideoLisener;
    }

    private TextView videoDuration;
    private ScrollView parameterLayout;
    private MyGridView resolutionGrid;
    private GridViewAdapter resolutionAdapter;
    private List<String> resolutionList;
    private MyGridView screenAlwaysOnGrid;
    private GridViewAdapter screenAlwaysOnAdapter;
    private List<String> screenAlwaysOnList;
    private StringScrollPicker shootingIntervalPick;//拍摄间隔 秒
    private List<String> shootingIntervalList;//拍摄间隔 秒
    private StringScrollPicker shootingStartAnglePick;//开始位置 度
    private List<String> shootingStartAngleList;//开始位置 度
    private StringScrollPicker shootingEndAnglePick;//结束位置 度
    private List<String> shootingEndAngleList;//结束位置 度
    private StringScrollPicker shootingDurationPick;//拍摄时长
    private List<String> shootingDurationList;//拍摄时长

    /**
     * Last measured size of the parameter panel, compared in onLayout to detect when orientation
     * placement must be redone.
     */
    private int oldWidth;
    private int oldHeight;

    public TrackDelayVideoLayout(Context context) {
        super(context);
    }

    public TrackDelayVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrackDelayVideoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int setContentResID() {
        return R.layout.atom2_trackdelayvideo_layout;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels pending timeouts and retry loops so none of them fire against a view that has
        // left the window.
        reSetStatus();
    }

    @Override
    public void onCreateView() {
        mHandler = new MyHandler(this);

        parameterLayout = findViewById(R.id.parameterLayout);
        // Making the panel clickable lets it consume touches inside itself, so only touches
        // outside it reach the layout's own touch listener below.
        parameterLayout.setOnClickListener(this);
        parameterLayout.setVisibility(INVISIBLE);
        resolutionGrid = findViewById(R.id.resolutionGrid);
        screenAlwaysOnGrid = findViewById(R.id.screenAlwaysOnGrid);
        shootingStartAnglePick = findViewById(R.id.shootingStartAnglePick);
        shootingEndAnglePick = findViewById(R.id.shootingEndAnglePick);
        shootingIntervalPick = findViewById(R.id.shootingIntervalPick);
        shootingDurationPick = findViewById(R.id.shootingDurationPick);
        videoDuration = findViewById(R.id.videoDuration);
        resolutionList = new ArrayList<>();
        screenAlwaysOnList = new ArrayList<>();
        shootingIntervalList = new ArrayList<>();
        shootingStartAngleList = new ArrayList<>();
        shootingEndAngleList = new ArrayList<>();
        shootingDurationList = new ArrayList<>();
        // The resolution list must be rebuilt before it is copied, since getResolutionList returns
        // what setResolutionList prepared.
        DataLoadsUtils.getInstance().setResolutionList();
        resolutionList.addAll(DataLoadsUtils.getInstance().getResolutionList());
        screenAlwaysOnList.addAll(DataLoadsUtils.getInstance().getScreenAlwaysOnList(context));
        shootingIntervalList.addAll(DataLoadsUtils.getInstance().getDelayStringList());
        shootingStartAngleList.addAll(DataLoadsUtils.getInstance().getDelayAngleStringList());
        // Start and end pickers share the same angle strings but each gets its own list copy.
        shootingEndAngleList.addAll(DataLoadsUtils.getInstance().getDelayAngleStringList());
        shootingDurationList.addAll(DataLoadsUtils.getInstance().getDelayDurationStringList(true));
        shootingStartAnglePick.setData(shootingStartAngleList);
        shootingEndAnglePick.setData(shootingEndAngleList);
        shootingIntervalPick.setData(shootingIntervalList);
        shootingDurationPick.setData(shootingDurationList);
        shootingStartAnglePick.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int index) {
                // Only the index is stored; sendStartTrackDelayOrder later maps it to an angle
                // value through getDelayAngleIntervalList.
                Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayStartAngle = index;
            }
        });
        shootingEndAnglePick.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int index) {
                Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayEndAngle = index;
            }
        });
        shootingIntervalPick.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int index) {
                // Interval and duration both feed the estimated video length, so these two
                // listeners refresh it and the start and end angle listeners do not.
                Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayInterval = index;
                if (shootingModelParameterChangeLisener != null) {
                    shootingModelParameterChangeLisener.showParameter1(shootingIntervalList.get(index));
                }
                updateVideoDurationText();

            }
        });
        shootingDurationPick.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int index) {
                Atom2Account.getInstance().userInfo.shootingModelParameter.shootingTrackDelayDurationg = index;
                if (shootingModelParameterChangeLisener != null) {
                    shootingModelParameterChangeLisener.showParameter2(shootingDurationList.get(index));
                }
                updateVideoDurationText();
            }
        });
        updateVideoDurationText();
        resolutionAdapter = new GridViewAdapter(context, resolutionList, 1);
        screenAlwaysOnAdapter = new GridViewAdapter(context, screenAlwaysOnList, 1);
        resolutionGrid.setAdapter(resolutionAdapter);
        screenAlwaysOnGrid.setAdapter(screenAlwaysOnAdapter);
        resolutionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String resolution = resolutionList.get(position);
                // Selection is highlighted even when unchanged; the early return below only skips
                // rewriting the camera parameter and notifying the listener.
                resolutionAdapter.setSelectPosition(position);
                if (Objects.equals(Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution, resolution))
                    return;
                Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution = resolution;
                Atom2Account.getInstance().userInfo.cameraParameter.setResolutionsIndex(Atom2Account.getInstance().userInfo.currentShootingModel, resolution);
                if (shootingModelParameterChangeLisener != null)
                    shootingModelParameterChangeLisener.showParameter3(resolution);
            }
        });
        screenAlwaysOnGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                screenAlwaysOnAdapter.setSelectPosition(position);
                // The grid position itself is stored as the keep-screen-on setting, so list order
                // must match what readers of delayKeepScreenOn expect.
                Atom2Account.getInstance().userInfo.shootingModelParameter.delayKeepScreenOn = position;
                if (shootingModelParameterChangeLisener != null)
                    shootingModelParameterChangeLisener.showParameter4(screenAlwaysOnList.get(position));
            }
        });

        // While the panel is shown, a touch on the layout outside it is swallowed: the down event
        // is consumed so the up event arrives here, and the up event hides the panel.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (parameterLayout.getVisibility() == VISIBLE)
                            return true;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (parameterLayout.getVisibility() == VISIBLE) {
                            showParameterView(false);
                            return true;
                        }
                        break;
                }
                return false;
            }
        });


        initData();
    }

    /**
     * Maps the stored duration and interval indices to their integer values and shows the
     * resulting clip length. A duration value of 0 shows the infinity sign instead of a time.
     */
    private void updateVideoDurationText() {
        int duratingIndex = DataLoadsUtils.getInstance().getDelayDurationListInterger(true).get(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingTrackDelayDurationg);
        int intervalIndex = DataLoadsUtils.getInstance().getDelayIntervalListInteger().get(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayInterval);
        if(duratingIndex == 0){
            videoDuration.setText(getContext().getString(R.string.video_duration) + "\u221E");
        }else {
            // Shot count is duration minutes times 60000 divided by the interval, then divided by
            // 30 and scaled to milliseconds, all in integer math. Example: 10 minutes at 2000
            // gives 600000 / 2000 = 300 shots, 300 / 30 = 10, times 1000 = 10000 ms. Truncation
            // matters: 1 minute at 3000 gives 20 shots, and 20 / 30 = 0, so the text shows zero
            // time.
            long time = (duratingIndex * 60 * 1000) / intervalIndex / 30 * 1000;
            videoDuration.setText(getContext().getString(R.string.video_duration) + DateUtils.formatetimeHMS(time));
        }
    }

    /**
     * Restores every control from the saved parameters; runs at the end of onCreateView, after all
     * lists and adapters exist.
     */
    private void initData() {
        shootingIntervalPick.setSelectedPosition(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayInterval);
        shootingStartAnglePick.setSelectedPosition(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayStartAngle);
        shootingEndAnglePick.setSelectedPosition(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayEndAngle);
        shootingDurationPick.setSelectedPosition(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingTrackDelayDurationg);
        // Falls back to the first resolution when the saved one is not in the current list, then
        // writes that choice back so the account and the camera parameter agree with the grid. The
        // list must hold at least one entry.
        int resolutionIndex = 0;
        for (int i = 0; i < resolutionList.size(); i++) {
            if (Objects.equals(Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution, resolutionList.get(i))) {
                resolutionIndex = i;
                break;
            }
        }
        Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution = resolutionList.get(resolutionIndex);
        Atom2Account.getInstance().userInfo.cameraParameter.setResolutionsIndex(Atom2Account.getInstance().userInfo.currentShootingModel, resolutionList.get(resolutionIndex));
        resolutionAdapter.setSelectPosition(resolutionIndex);
        screenAlwaysOnAdapter.setSelectPosition(Atom2Account.getInstance().userInfo.shootingModelParameter.delayKeepScreenOn);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The panel's size is zero before the first layout, and the 90 and 270 placements depend
        // on it, so orientation placement is redone whenever the measured size changes.
        if (oldWidth != parameterLayout.getWidth() || oldHeight != parameterLayout.getHeight()) {
            derecitonChange(currentDegress);
            oldWidth = parameterLayout.getWidth();
            oldHeight = parameterLayout.getHeight();
        }
    }

    /**
     * Places and rotates the panel for a device rotation of 0, 90 or 270 degrees; any other value
     * leaves margin and height untouched and only applies the rotation.
     */
    @Override
    public void derecitonChange(int degress) {
        currentDegress = degress;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parameterLayout.getLayoutParams();
        AnimatorSet animatorSet = new AnimatorSet();
        switch (degress) {
            case 0:
                // Upright: panel sits 48dp below the top at its natural height with translation
                // cleared.
                params.topMargin = (int) dp2px(48);
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                animatorSet.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationY", 0));
                animatorSet.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationX", 0));
                break;
            case 270:
                params.topMargin = 0;
                // Sideways: the panel's height is set to the layout's width minus 58dp, so after
                // rotating it spans the screen's long side.
                params.height = (int) (getWidth() - dp2px(58));
                // Rotation pivots on the center, so the panel is shifted by half the difference
                // between its width and new height to line up its rotated edges. Example: width
                // 1000 and height 800 give (1000 - 800) / 2 = 100, plus 10dp down and 38dp left.
                // The 90 branch mirrors the horizontal shift.
                animatorSet.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationY", (parameterLayout.getWidth() - params.height) / 2 + dp2px(10)));
                animatorSet.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationX", (parameterLayout.getWidth() - params.height) / 2 - dp2px(38)));
                break;
            case 90:
                params.topMargin = 0;
                params.height = (int) (getWidth() - dp2px(58));
                animatorSet.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationY", (parameterLayout.getWidth() - params.height) / 2 + dp2px(10)));
                animatorSet.playTogether(ObjectAnimator.ofFloat(parameterLayout, "translationX", -(parameterLayout.getWidth() - params.height) / 2 + dp2px(38)));
                break;
        }
        parameterLayout.setLayoutParams(params);
        animatorSet.playTogether(ObjectAnimator.ofFloat(parameterLayout, "rotation", -degress));
        // A zero duration applies the translations and rotation at once rather than animating
        // them.
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    /**
     * May be called before the views exist: it creates the list if needed and touches the adapter
     * only once initViewComplete is set. Unlike initData, it does not write the fallback
     * resolution back into the account.
     */
    @Override
    public void loadCameraParameterData(boolean update) {
        DataLoadsUtils.getInstance().setResolutionList();
        if (resolutionList == null)
            resolutionList = new ArrayList<>();
        resolutionList.clear();
        resolutionList.addAll(DataLoadsUtils.getInstance().getResolutionList());
        // Index 0 is used when the saved resolution is absent from the refreshed list.
        int resolutionIndex = 0;
        for (int i = 0; i < resolutionList.size(); i++) {
            if (Objects.equals(Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution, resolutionList.get(i))) {
                resolutionIndex = i;
                break;
            }
        }
        if (shootingModelParameterChangeLisener != null)
            shootingModelParameterChangeLisener.showParameter3(resolutionList.get(resolutionIndex));
        if (initViewComplete) {
            resolutionAdapter.setData(resolutionList, resolutionIndex);
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Only opens the panel; closing is done by the outside-touch handling set up in onCreateView.
     */
    public void clickPamaraterItemView() {
        if (parameterLayout.getVisibility() != VISIBLE) {
            showParameterView(true);
        }

    }

    /**
     * Visibility is set right after starting the fade, so touch handling sees the new state
     * immediately.
     */
    private void showParameterView(boolean isShow) {
        if (isShow) {
            MyAnimationUtils.fade_in(context, parameterLayout);
            parameterLayout.setVisibility(VISIBLE);
        } else {
            MyAnimationUtils.fade_out(context, parameterLayout);
            parameterLayout.setVisibility(INVISIBLE);
        }
    }

    /**
     * Returns to idle: drops every pending handler message, clears both run flags and cancels and
     * nulls every retry timer. Called on detach, before each start and after finish, cancel or
     * disconnect.
     */
    public void reSetStatus() {
        Log.d(TAG, "reSetStatus: isStarting =" +isStarting);
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        isStarting = false;
        isTurnOver = false;
        if (requestSiglePointTimer != null) requestSiglePointTimer.cancel();
        requestSiglePointTimer = null;
        if (responseFinishTimeLapseRxTimer != null) responseFinishTimeLapseRxTimer.cancel();
        responseFinishTimeLapseRxTimer = null;
        if (sendTakePhotoPointRxTimer != null) sendTakePhotoPointRxTimer.cancel();
        sendTakePhotoPointRxTimer = null;
        if (sendStartOrderTimer != null) sendStartOrderTimer.cancel();
        sendStartOrderTimer = null;
        if (yuntaiRotateOriginalStateTimer != null) yuntaiRotateOriginalStateTimer.cancel();
        yuntaiRotateOriginalStateTimer = null;
        if (checkProgressTimer != null) checkProgressTimer.cancel();
        checkProgressTimer = null;
        if (cancleTimeLapseTimer != null) cancleTimeLapseTimer.cancel();
        cancleTimeLapseTimer = null;

    }

    /**
     * A start resets first, so leftover retry loops or a previous run's flags cannot affect the
     * new run. When both flags are false nothing happens.
     */
    public void clickStartStopTrackDelay(boolean isStart, boolean isStop) {
        Log.d(TAG, "clickStartStopTrackDelay: start =" +isStart);
        if (isStart) {
            reSetStatus();
            isStarting = true;
            sendStartTrackDelayOrder();
        } else if(isStop) {
            cancelTimeLapsePhoto();
        }

    }

    public void bleDisconnect() {
        Log.e(TAG, "bleDisconnect: sdfasfadf");
        // Drops the pending timeout before hiding the dialog so the timeout cannot fire and hide
        // it a second time.
        mHandler.removeMessages(MSG_SEND_ORDER_TIMEOUT);
        if (trackDelayVideoLisener != null) trackDelayVideoLisener.trackDelayVideoLayoutDismissProcessingDialog();
        reSetStatus();
    }


    /**
     * Sends the start order: shows the processing dialog, arms the 10-second timeout and sends the
     * start angle, end angle, shot count and interval. If the first send fails, it keeps retrying
     * on sendTakePhotoPointRxTimer.
     */
    private void sendStartTrackDelayOrder() {
        Log.d(TAG, "sendStartTrackDelayOrder");
        if(trackDelayVideoLisener == null) return;
        // Cleared again here so the next start-position reply can start recording.
        isTurnOver = false;
        mHandler.removeMessages(MSG_SEND_ORDER_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_SEND_ORDER_TIMEOUT, 10000);
        trackDelayVideoLisener.trackDelayVideoLayoutShowProcessingDialog();
        int time_interval = DataLoadsUtils.getInstance().getDelayIntervalListInteger().get(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayInterval);
        // Shot count is duration minutes times 60000 divided by the interval value. Example: 10
        // minutes with 2000 gives 300 shots; a duration value of 0 gives 0. Both values are
        // captured once and reused by every retry.
        int sumPhoto = (DataLoadsUtils.getInstance().getDelayDurationListInterger(true).get(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingTrackDelayDurationg) * 60 * 1000 / time_interval);
        // Angle indices are mapped to their values through getDelayAngleIntervalList; each retry
        // reads the indices again from the account.
        boolean isSuccess = Communication.getInstance().sendTakePhotoPoint(DataLoadsUtils.getInstance().getDelayAngleIntervalList().get(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayStartAngle), DataLoadsUtils.getInstance().getDelayAngleIntervalList().get(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayEndAngle), sumPhoto, time_interval);
        if (!isSuccess) {
            if (sendTakePhotoPointRxTimer == null) sendTakePhotoPointRxTimer = new RxTimer();
            sendTakePhotoPointRxTimer.cancel();
            sendTakePhotoPointRxTimer.interval(50, new RxTimer.RxAction() {
                        @Override
                        public void action(long number) {
                            boolean success = Communication.getInstance().sendTakePhotoPoint(DataLoadsUtils.getInstance().getDelayAngleIntervalList().get(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayStartAngle), DataLoadsUtils.getInstance().getDelayAngleIntervalList().get(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayEndAngle), sumPhoto, time_interval);
                            // Stops retrying on the first success or once the tick number passes
                            // 5. On giving up, the dialog is hidden, though the 10-second timeout
                            // stays armed.
                            if (success || number > 5) {
                                sendTakePhotoPointRxTimer.cancel();
                                if(!success) trackDelayVideoLisener.trackDelayVideoLayoutDismissProcessingDialog();

                            }
                        }
                    }

            );
        }

    }

    /**
     * Reply to the start order: the timeout is cancelled either way, and only a failure hides the
     * dialog; on success the dialog stays until the start-position reply arrives.
     */
    public void startTrakcDelayResponse(boolean success) {
        Log.d(TAG, "startTrakcDelayResponse: succeed =" + success);
        if(trackDelayVideoLisener == null) return;
        mHandler.removeMessages(MSG_SEND_ORDER_TIMEOUT);
        if(!success) trackDelayVideoLisener.trackDelayVideoLayoutDismissProcessingDialog();
    }

    /**
     * The device has reached the start position: recording begins once per run, the dialog is
     * hidden, and a confirmation is sent through yunTaiRotateOriginalState, retried until it
     * succeeds or the tick number passes 5.
     */
    public void yuntaiRotateToStartingPositionResponse() {
        Log.d(TAG, "yuntaiRotateToStartingPositionResponse: isStarting =" +isStarting+",isTurnOver =" + isTurnOver);
        if(trackDelayVideoLisener == null) return;
        mHandler.removeMessages(MSG_SEND_ORDER_TIMEOUT);
        // Requires a start from clickStartStopTrackDelay; a reply that arrives while not starting
        // only hides the dialog and sends the confirmation.
        if (isStarting && !isTurnOver) {
            isTurnOver = true;
            trackDelayVideoLisener.trackDelayVideoLayoutStartRecoder();
        }
        trackDelayVideoLisener.trackDelayVideoLayoutDismissProcessingDialog();
        if (!Communication.getInstance().yunTaiRotateOriginalState()) {
            if (yuntaiRotateOriginalStateTimer == null)
                yuntaiRotateOriginalStateTimer = new RxTimer();
            yuntaiRotateOriginalStateTimer.cancel();
            yuntaiRotateOriginalStateTimer.interval(20, new RxTimer.RxAction() {
                        @Override
                        public void action(long number) {
                            if (Communication.getInstance().yunTaiRotateOriginalState() || number > 5) {
                                yuntaiRotateOriginalStateTimer.cancel();
                            }
                        }
                    }

            );
        }
    }


    /**
     * Forwards the device's current photo index back through Communication, retrying on a failed
     * send. A new call cancels the previous retry loop, so only the latest index keeps being
     * retried.
     */
    public void yunTaiCheckProgress(int currnetPhotoIndex) {
        Log.d(TAG, "yunTaiCheckProgress: currnetPhotoIndex =" +currnetPhotoIndex);
        if (!Communication.getInstance().yunTaiCheckProgress(currnetPhotoIndex)) {
            if (checkProgressTimer == null) checkProgressTimer = new RxTimer();
            checkProgressTimer.cancel();
            checkProgressTimer.interval(20, new RxTimer.RxAction() {
                        @Override
                        public void action(long number) {
                            if (Communication.getInstance().yunTaiCheckProgress(currnetPhotoIndex) || number > 5) {
                                checkProgressTimer.cancel();
                            }
                        }
                    }

            );
        }
    }

    /**
     * The device reports the run finished: the dialog is hidden, recording stops and state is
     * reset before the finish acknowledgement is sent.
     */
    public void timelapseFinishResponse() {
        Log.d(TAG, "timelapseFinishResponse:  isStarting =" +isStarting);
        if(trackDelayVideoLisener == null) return;
        trackDelayVideoLisener.trackDelayVideoLayoutDismissProcessingDialog();
        trackDelayVideoLisener.trackDelayVideoLayoutStopRecoder();
        mHandler.removeMessages(MSG_SEND_ORDER_TIMEOUT);
        // Reset must come before the retry timer is created below; after it, reSetStatus would
        // cancel and null that timer.
        reSetStatus();
        if (!Communication.getInstance().finishTimeLapse()) {
            if (responseFinishTimeLapseRxTimer == null)
                responseFinishTimeLapseRxTimer = new RxTimer();
            responseFinishTimeLapseRxTimer.cancel();
            responseFinishTimeLapseRxTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    if (Communication.getInstance().finishTimeLapse() || number > 5) {
                        responseFinishTimeLapseRxTimer.cancel();
                    }
                }
            });
        }
    }

    //取消延时摄影，发送失败时重试
    public void cancelTimeLapsePhoto() {
        // Arms the timeout before sending, so the dialog shown just after is hidden after 10
        // seconds if no cancel reply arrives.
        Log.e(TAG, "cancelTimeLapsePhoto: ");
        if(trackDelayVideoLisener == null) return;
        mHandler.removeMessages(MSG_SEND_ORDER_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_SEND_ORDER_TIMEOUT, 10000);
        boolean isSuccess = Communication.getInstance().cancelTimeLapsePhoto();
        trackDelayVideoLisener.trackDelayVideoLayoutShowProcessingDialog();
        if (!isSuccess) {
            if (cancleTimeLapseTimer == null) cancleTimeLapseTimer = new RxTimer();
            cancleTimeLapseTimer.cancel();
            // Gives up after the tick number passes 5 and then hides the dialog; the timeout
            // message remains pending.
            cancleTimeLapseTimer.interval(100, new RxTimer.RxAction() {
                        @Override
                        public void action(long number) {
                            boolean success = Communication.getInstance().cancelTimeLapsePhoto();
                            if (success || number > 5) {
                                cancleTimeLapseTimer.cancel();
                                if(!success) trackDelayVideoLisener.trackDelayVideoLayoutDismissProcessingDialog();
                            }
                        }
                    }

            );
        }
    }

    /**
     * Reply to a cancel order: hides the dialog and resets, but does not stop the recorder, unlike
     * yuntaiCancleDelay and timelapseFinishResponse.
     */
    public void timelapseCancleResponse() {
        Log.d(TAG, "timelapseCancleResponse: ");
        if(trackDelayVideoLisener == null) return;
        trackDelayVideoLisener.trackDelayVideoLayoutDismissProcessingDialog();
        mHandler.removeMessages(MSG_SEND_ORDER_TIMEOUT);
        reSetStatus();
    }

    /**
     * The device cancelled the delay on its own side, so recording is stopped here as well as the
     * dialog hidden and state reset.
     */
    public void yuntaiCancleDelay() {
        Log.d(TAG, "yuntaiCancleDelay: ");
        if(trackDelayVideoLisener == null) return;
        trackDelayVideoLisener.trackDelayVideoLayoutDismissProcessingDialog();
        trackDelayVideoLisener.trackDelayVideoLayoutStopRecoder();
        mHandler.removeMessages(MSG_SEND_ORDER_TIMEOUT);
        reSetStatus();
    }
}
