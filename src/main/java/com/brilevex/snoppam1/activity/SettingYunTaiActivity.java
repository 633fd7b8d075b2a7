/*
 * Lets the user edit four yuntai values (horizontal and vertical follow, horizontal and vertical
 * regulation), loaded from M1Account when the activity starts and written back to it on destroy.
 * Releasing any seek bar packs all four values into one command for YunTaiHelper. A Handler then
 * resends that command every 100 ms until a yuntai_parameter_setting_return broadcast sets the
 * reply flag or the retries run out. A second button asks for confirmation and sends an adjust
 * command, and later broadcasts move AdjustWaitDialog between waiting, success and failure. The
 * receiver, the Handler runnables and the dialogs share the value fields and the reply flag, all
 * on the main thread.
 */
package com.brilevex.snoppam1.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilevex.common.base.SimpleTitleActivity;
import com.brilevex.common.m1.M1Account;
import com.brilevex.snoppam1.R;
import com.brilevex.common.utils.Logger;
import com.brilevex.snoppam1.utils.YunTaiHelper;
import com.brilevex.common.widget.CenterTextView;

/**
 *
 * 功 能： 云台设置界面
 */

public class SettingYunTaiActivity extends SimpleTitleActivity implements View.OnClickListener {

    private final String TAG = SettingYunTaiActivity.class.getSimpleName();
    private TextView mTvYuntaiAdjust;//云台调节
    private TextView tv_speed_adjust;// 校准速调节
    private TextView mTvHorizontalFollow;//水平跟随值
    private TextView mTvVerticalFollow;//垂直跟随值
    private TextView mTvHorizontalRegulation;//水平调节值
    private TextView mTvVerticalRegulation;//垂直调节值
    private SeekBar mSbHorizontalFollow;//水平跟随值设置
    private SeekBar mSbVerticalFollow;//垂直跟随值设置
    private SeekBar mSbHorizontalRegulate;//水平调节值设置
    private SeekBar mSbVerticalRegulate;//垂直调节值设置

    /*** 需要发送的数据*/
    // X 轴跟随
    private int valueHorizontalFollow;
    // Y 轴跟随
    private int valueVerticalFollow;
    // X 轴调节
    private int valueHorizontalRegulation;
    // Y 轴调节
    private int valueVerticalRegulation;
    //云台调整
    private AdjustWaitDialog adjustWaitDialog;
    /**
     * Created while the activity is constructed on the main thread, so every runnable posted here
     * runs on the UI thread and can touch views and the shared fields without locking.
     */
    private Handler handler = new Handler();
    // 云台参数设置标志阀
    private boolean yunTaiParaSetRespond = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);
    }

    @Override
    protected int setContentResID() {
        return R.layout.activity_setting_yuntai;
    }

    @Override
    protected void initView() {
        // The dialog is built only when the field is still null, so it is created once per
        // activity instance. It must exist before the receiver is registered, because every
        // receiver branch dereferences it.
        super.initView();
        setViewText(getString(R.string.sp_setting_yuntai), null, null);
        initViewAfterLayout();
        initDataAfterLayout();
        initEventAfterLayout();
        if (null == adjustWaitDialog) {
            adjustWaitDialog = new AdjustWaitDialog();
            adjustWaitDialog.initDialog();
        }
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEvent() {

    }

    /**
     * Lists the three reply actions handled by the receiver. Any new reply action must be added
     * both here and to the switch in onReceive, or it will never be delivered.
     */
    private IntentFilter createInetentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("yuntai_parameter_setting_return");
        filter.addAction("yuntai_adjust_return");
        filter.addAction("yuntai_adjust_result_return");
        return filter;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread because the receiver is registered without a handler. That
            // keeps its writes to yunTaiParaSetRespond ordered with the retry runnable's reads.
            switch (intent.getAction()) {
                case "yuntai_parameter_setting_return":
                    // Only sets the flag; the retry runnable posted in onStopTrackingTouch checks
                    // it on its next tick and stops resending.
                    yunTaiParaSetRespond = true;
                    break;
                case "yuntai_adjust_return":
                    // A missing extra counts as false, so the wait dialog is shown only when the
                    // reply explicitly carries true.
                    boolean isOpen = intent.getBooleanExtra("yuntai_reply_data", false);
                    if (isOpen) {
                        // 显示等待调整结果的弹框
                        adjustWaitDialog.changeAdjustDialogState(AdjustWaitDialog.ADJUST_WAIT);
                        adjustWaitDialog.showDialog();
                    }
                    // 3分钟后隐藏弹框
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adjustWaitDialog.hideDialog();
                        }
                    }, 3 * 60 * 1000);
                    break;
                case "yuntai_adjust_result_return":
                    // A missing extra again counts as false, so a reply without data is shown as a
                    // failure. Both result states schedule their own hide through hideDialog.
                    boolean adjustResoult = intent.getBooleanExtra("yuntai_reply_data", false);
                    // 蓝牙回传的结果为true为调整成功，为false为调整失败
                    if (adjustResoult) {
                        adjustWaitDialog.changeAdjustDialogState(AdjustWaitDialog.ADJUST_SUCCESS);
                    } else {
                        adjustWaitDialog.changeAdjustDialogState(AdjustWaitDialog.ADJUST_FALUT);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // 获取当前账号已有的云台参数
        valueHorizontalFollow = M1Account.getInstance().userInfo.yunTaiModel.horizontalFollow;
        valueVerticalFollow = M1Account.getInstance().userInfo.yunTaiModel.verticalFollow;
        valueHorizontalRegulation = M1Account.getInstance().userInfo.yunTaiModel.horizontalRegulate;
        valueVerticalRegulation = M1Account.getInstance().userInfo.yunTaiModel.verticalRegulate;
        mSbHorizontalFollow.setProgress(valueHorizontalFollow);
        mSbVerticalFollow.setProgress(valueVerticalFollow);
        mSbHorizontalRegulate.setProgress(valueHorizontalRegulation);
        mSbVerticalRegulate.setProgress(valueVerticalRegulation);
        // Registration is paired with unregisterReceiver in onStop, so replies are handled only
        // between onStart and onStop. Replies that arrive while stopped are missed, and the retry
        // loop then keeps resending until it gives up.
        registerReceiver(receiver, createInetentFilter());
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }

    @Override
    public void onAppBackgroundListener(boolean isBackground) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onDestroy() {
        // 保存当前的云台调节值
        M1Account.getInstance().userInfo.yunTaiModel.horizontalFollow = valueHorizontalFollow;
        M1Account.getInstance().userInfo.yunTaiModel.verticalFollow = valueVerticalFollow;
        M1Account.getInstance().userInfo.yunTaiModel.horizontalRegulate = valueHorizontalRegulation;
        M1Account.getInstance().userInfo.yunTaiModel.verticalRegulate = valueVerticalRegulation;
        M1Account.getInstance().updataAccount(false);
        // Pending retry and hide runnables are dropped, and the dialog is dismissed at once.
        handler.removeCallbacksAndMessages(null);
        // Uses dismiss rather than the hide used elsewhere, so the dialog is fully released before
        // the activity goes away.
        adjustWaitDialog.adjustDialog.dismiss();
        Logger.d(TAG, "保存的数据" + "valueHorizontalFollow = " + valueHorizontalFollow + " ;valueVerticalFollow = " + valueVerticalFollow
                + " ;valueHorizontalRegulation =" + valueHorizontalRegulation + " ;valueVerticalRegulation =" + valueVerticalRegulation);
        super.onDestroy();
    }

    private boolean sendYunTaiParameter() {
        // Builds one command byte followed by four argument bytes, always in the order horizontal
        // follow, vertical follow, horizontal regulation, vertical regulation. Casting to byte
        // keeps the low 8 bits, so a progress of 200 goes out as -56, which is still bit pattern
        // 0xC8. The boolean result is ignored by every caller shown here.
        byte[] command = {(byte) 0x87};
        byte[] args = {(byte) valueHorizontalFollow, (byte) valueVerticalFollow, (byte) valueHorizontalRegulation,
                (byte) valueVerticalRegulation};
        return YunTaiHelper.getInstance().sendYunTaiParameter(command, args);
    }

    private void initViewAfterLayout() {
        mTvYuntaiAdjust = (TextView) findViewById(R.id.tv_yuntai_adjust);//云台调节
        tv_speed_adjust = (TextView) findViewById(R.id.tv_speed_adjust);//校准速调节
        mTvHorizontalFollow = (TextView) findViewById(R.id.tv_horizontal_follow);//水平跟随值
        mTvVerticalFollow = (TextView) findViewById(R.id.tv_vertical_follow);//垂直跟随值
        mTvHorizontalRegulation = (TextView) findViewById(R.id.tv_horizontal_regulation);//水平调节值
        mTvVerticalRegulation = (TextView) findViewById(R.id.tv_vertical_regulation);//垂直调节值
        mSbHorizontalFollow = (SeekBar) findViewById(R.id.sb_horizontal_follow);//水平跟随值设置
        mSbVerticalFollow = (SeekBar) findViewById(R.id.sb_vertical_follow);//垂直跟随值设置
        mSbHorizontalRegulate = (SeekBar) findViewById(R.id.sb_horizontal_regulate);//水平调节值设置
        mSbVerticalRegulate = (SeekBar) findViewById(R.id.sb_vertical_regulate);//垂直调节值设置
    }

    /**
     * Sets the bars from the current field values. onStart sets them again from the account each
     * time the activity starts.
     */
    private void initDataAfterLayout() {
        setViewText(getString(R.string.sp_setting_yuntai), null, null);
        mSbHorizontalFollow.setProgress(valueHorizontalFollow);
        mSbVerticalFollow.setProgress(valueVerticalFollow);
        mSbHorizontalRegulate.setProgress(valueHorizontalRegulation);
        mSbVerticalRegulate.setProgress(valueVerticalRegulation);
    }

    /**
     * One listener instance serves all four bars and tells them apart by view id.
     */
    private void initEventAfterLayout() {
        mTvYuntaiAdjust.setOnClickListener(this);
        tv_speed_adjust.setOnClickListener(this);
        SetOnSeekBarChangeListener onSeekBarChangeListener = new SetOnSeekBarChangeListener();
        mSbHorizontalFollow.setOnSeekBarChangeListener(onSeekBarChangeListener);
        mSbVerticalFollow.setOnSeekBarChangeListener(onSeekBarChangeListener);
        mSbHorizontalRegulate.setOnSeekBarChangeListener(onSeekBarChangeListener);
        mSbVerticalRegulate.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // overridePendingTransition is called right after finish so the slide-out animation
        // replaces the default exit transition.
        if (id == R.id.iv_setting_back) {
            finish();
            overridePendingTransition(R.anim.move_in_left, R.anim.move_out_right);
        } else if (id == R.id.tv_yuntai_adjust) {//云台调整
            // Only opens a confirmation dialog. The adjust command itself is sent from that
            // dialog's confirm button.
            showTrashDialog(getString(R.string.sp_yuntai_adjust_hint));
        } else if (id == R.id.tv_speed_adjust) {//校准速调节
            Intent intent = new Intent(this, SpeedAdjusetActivity.class);
            startActivity(intent);
        }
    }

    private void showTrashDialog(String msg) {
        final Dialog trashDialog = new Dialog(this, R.style.NoDialogTitle);
        // Not cancelable, so the Back key cannot close it; the user must tap either cancel or
        // confirm.
        trashDialog.setCancelable(false);
        trashDialog.setContentView(R.layout.dialog_thrash_file);// 设置自定义的dialog弹出框样式
        TextView markWords = (TextView) trashDialog.findViewById(R.id.tv_trash_mark_words);
        TextView sureView = (TextView) trashDialog.findViewById(R.id.tv_trash_sure);
        TextView cancelView = (TextView) trashDialog.findViewById(R.id.tv_trash_cancel);
        // 弹出框文字显示
        markWords.setText(msg);
        sureView.setText(getString(R.string.sp_adjust));
        // 取消按钮
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trashDialog.dismiss();
            }
        });
        // 调整云台按钮
        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a one-byte command with a one-byte argument through the same helper used
                // for the parameters. The wait dialog is not opened here; it appears only when a
                // yuntai_adjust_return broadcast later arrives with true.
                byte[] command = {(byte) 0xa0};
                byte[] args = {0x01};
                YunTaiHelper.getInstance().sendYunTaiParameter(command, args);
                trashDialog.dismiss();
            }
        });
        trashDialog.show();
    }

    /**
     * Routes each bar to its label and value field by view id. Only the release of a touch sends
     * anything, so programmatic setProgress calls update the labels but never transmit.
     */
    private class SetOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int id = seekBar.getId();
            String value = "" + progress;
            if (id == R.id.sb_horizontal_regulate) {
                mTvHorizontalRegulation.setText(value);
                valueHorizontalRegulation = progress;
            } else if (id == R.id.sb_horizontal_follow) {
                mTvHorizontalFollow.setText(value);
                valueHorizontalFollow = progress;
            } else if (id == R.id.sb_vertical_regulate) {
                mTvVerticalRegulation.setText(value);
                valueVerticalRegulation = progress;
            } else if (id == R.id.sb_vertical_follow) {
                mTvVerticalFollow.setText(value);
                valueVerticalFollow = progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Reads the final progress again at release so the value sent matches where the thumb
            // stopped, even if the last progress callback was skipped.
            int id = seekBar.getId();
            int progress = seekBar.getProgress();
            if (id == R.id.sb_horizontal_regulate) {
                valueHorizontalRegulation = progress;
            } else if (id == R.id.sb_horizontal_follow) {
                valueHorizontalFollow = progress;
            } else if (id == R.id.sb_vertical_regulate) {
                valueVerticalRegulation = progress;
            } else if (id == R.id.sb_vertical_follow) {
                valueVerticalFollow = progress;
            }
            sendYunTaiParameter();
            // Clears the reply flag after the first send, so only a reply broadcast that arrives
            // after this point can stop the retries below.
            yunTaiParaSetRespond = false;
            // A one-element array lets the anonymous runnable keep a mutable counter across its
            // reposts. Each drag release gets a fresh counter and its own runnable chain.
            final int[] times = {0};
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The first tick runs at 300 ms and later ticks every 100 ms. Trace with no
                    // reply: times goes 1 to 6 at 300, 400, 500, 600, 700 and 800 ms, resending
                    // each time, and stops once times is 6. That gives at most 7 transmissions
                    // including the first one.
                    ++times[0];
                    if (!yunTaiParaSetRespond) {
                        sendYunTaiParameter();
                        if (times[0] > 5) {
                            times[0] = 0;
                            handler.removeCallbacks(this);
                        } else {
                            handler.postDelayed(this, 100);
                        }
                        Logger.d(TAG, "重发云台指令");
                    } else {
                        handler.removeCallbacks(this);
                        times[0] = 0;
                    }
                }
            }, 300);
        }
    }

    // 云台调整等待及结果弹框
    private class AdjustWaitDialog {
        private AdjustWaitDialog showAdjustWaitDialog;

        private Dialog adjustDialog;
        private ProgressBar adjustProgress;
        private ImageView adjustResult;
        private CenterTextView adjustDescribe;
        // 开始等待adjust结果
        public static final int ADJUST_WAIT = 0;
        // adjust成功
        public static final int ADJUST_SUCCESS = 1;
        // adjust失败
        public static final int ADJUST_FALUT = 3;

        public void initDialog() {
            adjustDialog = new Dialog(SettingYunTaiActivity.this, R.style.NoDialogTitle);
            // Not cancelable, so the dialog closes only through the delayed hide calls or the
            // dismiss in onDestroy.
            adjustDialog.setCancelable(false);
            adjustDialog.setContentView(R.layout.dialog_adjust_state);
            adjustDescribe = (CenterTextView) adjustDialog.findViewById(R.id.tv_adjust_describe);
            adjustProgress = (ProgressBar) adjustDialog.findViewById(R.id.pb_adjust_wait);
            adjustResult = (ImageView) adjustDialog.findViewById(R.id.iv_adjust_result);
        }

        public void showDialog() {
            adjustDialog.show();
        }

        public void hideDialog() {
            // Hides after a 2000 ms delay so a success or failure result stays readable before it
            // disappears. hide keeps the dialog and its views, so a later showDialog can reuse
            // them.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adjustDialog.hide();
                }
            }, 2000);
        }

        public void changeAdjustDialogState(int key) {
            // The wait state shows the spinner and hides the result icon. The two result states do
            // the opposite and schedule a hide. Any other key leaves the dialog unchanged.
            switch (key) {
                case ADJUST_WAIT:
                    adjustDescribe.setText(getString(R.string.sp_adjust_wait_describe));
                    adjustProgress.setVisibility(View.VISIBLE);
                    adjustResult.setVisibility(View.GONE);
                    break;
                case ADJUST_SUCCESS:
                    adjustProgress.setVisibility(View.GONE);
                    adjustResult.setVisibility(View.VISIBLE);
                    adjustResult.setImageResource(R.mipmap.suceess);
                    adjustDescribe.setText(getString(R.string.sp_adjust_success));
                    hideDialog();
                    break;
                case ADJUST_FALUT:
                    adjustProgress.setVisibility(View.GONE);
                    adjustResult.setVisibility(View.VISIBLE);
                    adjustResult.setImageResource(R.mipmap.flaut);
                    adjustDescribe.setText(getString(R.string.sp_adjust_faultt));
                    hideDialog();
                    break;
                default:
                    break;
            }
        }
    }

}
