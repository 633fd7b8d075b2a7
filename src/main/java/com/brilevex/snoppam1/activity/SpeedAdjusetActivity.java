/*
 * Runs a six-step calibration in which each tap on next_btn sends a device command through the
 * YunTaiHelper singleton and waits for a result. onClick sends 0xA1 with the current step number,
 * arms a 30-second timeout, shows a StateDialoog and advances clickNUM. The result arrives as a
 * sticky EventBus Message in getMatchDate, which cancels the timeout. On success it moves the
 * pager, progress ring and labels forward and acknowledges with 0xA2; on failure it resets to step
 * 1, acknowledges, then sends the 0xA1 0x00 abort. Every send reads the shared order and data
 * fields, so each path overwrites them just before calling sendYunTaiParameter.
 */
package com.brilevex.snoppam1.activity;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.brilevex.common.base.SimpleTitleActivity;
import com.brilevex.common.utils.ToastUtils;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.model.ReplyA1;
import com.brilevex.common.utils.Logger;
import com.brilevex.snoppam1.utils.YunTaiHelper;
import com.brilevex.snoppam1.view.MyViewPager;
import com.brilevex.snoppam1.view.StateDialoog;
import com.brilevex.snoppam1.view.ZoomOutPageTransformer;
import com.brilevex.snoppam1.widget.CircleProgressView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpeedAdjusetActivity extends SimpleTitleActivity implements View.OnClickListener {

    /**
     * getMatchDate compares the Integer carried in message.obj against MATCH_SUCC and MATCH_FAIL;
     * any other value falls through both branches with only the timeout cancelled.
     */
    public static int MATCH_SUCC = 1;
    public static int MATCH_FAIL = 2;
    public static final String TAG = "SpeedAdjusetActivity";
    private MyViewPager myViewPager;
    private CircleProgressView next_btn;
    private TextView index_tv;
    private int clickNUM = 1;
    /**
     * Shared command buffer rewritten before every send; its length varies, with one byte for a
     * step request and two for a reply or abort.
     */
    byte[] order = {(byte) 0xA1};
    byte[] data = {0x01};
    private TextView speed_next_tv;
    private StateDialoog dialoog;
    /**
     * Created during field initialisation on the main thread, so both runnables run on the UI
     * thread and may touch views directly.
     */
    final Handler handler = new Handler();
    /**
     * Only counts runs of runnable; onClick and getMatchDate do not use it.
     */
    private int sendTimes = 0;
    private Drawable[] drawables;
    private TextView adjustTips;

    /**
     * Each run sends the current order and data once and counts it. Once the count reaches 5,
     * stopsend cancels any pending posts and zeroes the count.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            sendTimes++;
            YunTaiHelper.getInstance().sendYunTaiParameter(order, data);
            Logger.d(TAG, sendTimes + "次了");
            if (sendTimes >= 5) {

                Logger.d(TAG, sendTimes + "次了，停止发送");

                stopsend();

            }
        }
    };
    // Aborts the calibration and resets the steps when no result arrives in time
    Runnable outTimeRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.d(TAG, "30秒超时，校准失败");
            // dialoog is first assigned in onClick, so a timeout posted before any tap, such as
            // the one posted from onConfigurationChanged, returns here without sending or
            // resetting.
            if (dialoog == null || myViewPager == null || next_btn == null) {
                return;
            }
            // Abort command: order 0xA1 0x00 with an empty payload, the same pair onDestroy and
            // the failure branch send.
            order = new byte[]{(byte) 0xA1, 0x00};
            data = new byte[]{};
            YunTaiHelper.getInstance().sendYunTaiParameter(order, data);
            dialoog.changeAdjustDialogState(3, null);
            myViewPager.setCurrentItem(0);
            index_tv.setText("(1/6)");
            speed_next_tv.setText(getString(R.string.next1));
            clickNUM = 1;
            next_btn.setProgress(0);
        }
    };


    @Override
    protected int setContentResID() {
        // The landscape layout is used only for ORIENTATION_LANDSCAPE; portrait and undefined
        // orientations both get the portrait layout.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            return R.layout.activity_speed_adjuset_lan;
        }else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            return R.layout.activity_speed_adjuset;
        }
        return R.layout.activity_speed_adjuset;
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // onResume registers again only if not already registered, because EventBus throws when
        // the same subscriber is registered twice.
        EventBus.getDefault().register(this);

    }

    @Override
    protected void initView() {
        super.initView();
        setViewText(getString(R.string.level_adjust), null, null);
        index_tv = (TextView) findViewById(R.id.index_tv);
        next_btn = (CircleProgressView) findViewById(R.id.next_btn);
        myViewPager = (MyViewPager) findViewById(R.id.adjust_iv);
        speed_next_tv = findViewById(R.id.speed_next_tv);
        adjustTips = findViewById(R.id.adjust_tips);
        next_btn.setOnClickListener(this);
        next_btn.setProgress(0);
        myViewPager.setPageTransformer(true,new ZoomOutPageTransformer());
    }

    @Override
    protected void initData() {
        // One image per calibration step. The adapter's page count comes from this array's length,
        // so six entries give pages 0 to 5.
        drawables = new Drawable[] {
                getDrawable(R.mipmap.speed1),
                getDrawable(R.mipmap.speed2),
                getDrawable(R.mipmap.speed3),
                getDrawable(R.mipmap.speed4),
                getDrawable(R.mipmap.speed5),
                getDrawable(R.mipmap.speed6)
        };
        myViewPager.setAdapter(new Myadapter());

    }

    @Override
    protected void initEvent() {


    }

    @Override
    public void onAppBackgroundListener(boolean background) {

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.next_btn) {

            // Without a connection nothing is sent and no timeout is armed, so clickNUM stays on
            // the current step.
            if (!YunTaiHelper.getInstance().isBluetoothConnect) {
                ToastUtils.show(this, getResources().getString(R.string.sp_ble_unconnect));
                return;
            }

            // A fresh dialog is made on every tap; getMatchDate and outTimeRunnable act on
            // whichever one was made last.
            dialoog = new StateDialoog(SpeedAdjusetActivity.this);
            // The payload byte equals the step number. For example, clickNUM 3 sends order 0xA1
            // with data 0x03.
            switch (clickNUM) {
                case 1:
                    order = new byte[]{(byte) 0xA1};
                    data = new byte[]{0x01};
                    YunTaiHelper.getInstance().sendYunTaiParameter(order, data);
                    break;
                case 2:
                    order = new byte[]{(byte) 0xA1};
                    data = new byte[]{0x02};
                    YunTaiHelper.getInstance().sendYunTaiParameter(order, data);
                    break;
                case 3:
                    order = new byte[]{(byte) 0xA1};
                    data = new byte[]{0x03};
                    YunTaiHelper.getInstance().sendYunTaiParameter(order, data);
                    break;
                case 4:
                    order = new byte[]{(byte) 0xA1};
                    data = new byte[]{0x04};
                    YunTaiHelper.getInstance().sendYunTaiParameter(order, data);
                    break;
                case 5:
                    order = new byte[]{(byte) 0xA1};
                    data = new byte[]{0x05};
                    YunTaiHelper.getInstance().sendYunTaiParameter(order, data);
                    break;
                case 6:
                    order = new byte[]{(byte) 0xA1};
                    data = new byte[]{0x06};
                    YunTaiHelper.getInstance().sendYunTaiParameter(order, data);
                    break;
            }


            Logger.d(TAG, clickNUM + "app发起校验" + order[0]);
            // Posted on every tap. A result arriving in getMatchDate removes all pending posts of
            // this runnable, so only an unanswered step aborts after 30 000 ms.
            handler.postDelayed(outTimeRunnable, 30 * 1000);

            dialoog.showDialog();
            // Advanced before the result arrives, so the next tap requests the following step.
            // Failure and timeout set it back to 1.
            clickNUM++;
        }
    }


    private void startsend() {
        sendTimes = 0;
        // A zero delay queues a single run at the front of the handler's next pass rather than
        // running it inline.
        handler.postDelayed(runnable, 0);
    }

    private void stopsend() {
        handler.removeCallbacks(runnable);
        sendTimes = 0;
    }


    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getreplyA1(ReplyA1 mReplyA1) {
        // data1 0 is logged as the abort response; values 1 to 6 are logged as step numbers.
        switch (mReplyA1.data1) {
            case 0:
                Logger.d(TAG, sendTimes + "收到云台中止响应了");
                break;
            case 1:
                Logger.d(TAG, (int) mReplyA1.data1 + "收到云台响应步骤数了");
                break;
            case 2:
                Logger.d(TAG, (int) mReplyA1.data1 + "收到云台响应步骤数了");
                break;
            case 3:
                Logger.d(TAG, (int) mReplyA1.data1 + "收到云台响应步骤数了");
                break;
            case 4:
                Logger.d(TAG, (int) mReplyA1.data1 + "收到云台响应步骤数了");
                break;
            case 5:
                Logger.d(TAG, (int) mReplyA1.data1 + "收到云台响应步骤数了");
                break;
            case 6:
                Logger.d(TAG, (int) mReplyA1.data1 + "收到云台响应步骤数了");
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getMatchDate(Message message) {
        // Removed first so the same result is not delivered again when onResume re-registers,
        // which would re-apply the step.
        EventBus.getDefault().removeStickyEvent(message);
        // Requires message.obj to be an Integer; the cast unboxes it.
        int MATCH_STATUS = (int) message.obj;
        Logger.d(TAG, "收到云台校验结果");
        handler.removeCallbacks(outTimeRunnable);
        // Restores this activity as the click target; in the step-6 case it is then replaced by
        // MyClick.
        next_btn.setOnClickListener(this);
        if (MATCH_STATUS == MATCH_SUCC) {
            dialoog.changeAdjustDialogState(5, " ");
            // message.what is the step just confirmed, and page indexes start at 0, so it shows
            // the next step's image. For example, what 3 shows page 3, sets progress to 50, shows
            // "(4/6)" and replies 0xA2 0x03 with data 0x01.
            myViewPager.setCurrentItem(message.what);
            switch (message.what) {
                case 1:
                    order = new byte[]{(byte) 0xA2, 0x01};
                    data = new byte[]{0x01};
                    next_btn.setProgress(17);
                    index_tv.setText("(2/6)");
                    speed_next_tv.setText(getString(R.string.next2));
                    break;
                case 2:
                    order = new byte[]{(byte) 0xA2, 0x02};
                    data = new byte[]{0x01};
                    next_btn.setProgress(35);
                    index_tv.setText("(3/6)");
                    speed_next_tv.setText(getString(R.string.next3));
                    break;
                case 3:
                    order = new byte[]{(byte) 0xA2, 0x03};
                    data = new byte[]{0x01};
                    next_btn.setProgress(50);
                    index_tv.setText("(4/6)");
                    speed_next_tv.setText(getString(R.string.next4));
                    break;
                case 4:
                    order = new byte[]{(byte) 0xA2, 0x04};
                    data = new byte[]{0x01};
                    next_btn.setProgress(67);
                    index_tv.setText("(5/6)");
                    speed_next_tv.setText(getString(R.string.next5));
                    break;
                case 5:
                    order = new byte[]{(byte) 0xA2, 0x05};
                    data = new byte[]{0x01};
                    next_btn.setProgress(83);
                    index_tv.setText("(6/6)");
                    speed_next_tv.setText(getString(R.string.next6));
                    break;
                case 6:
                    order = new byte[]{(byte) 0xA2, 0x06};
                    data = new byte[]{0x01};
                    next_btn.setProgress(100);
                    index_tv.setText("(6/6)");
                    speed_next_tv.setText(getString(R.string.sp_complete));
                    adjustTips.setText("");
                    dialoog.changeAdjustDialogState(1, getString(R.string.sp_adjust_success));
                    // After the last step the same button closes the screen instead of sending
                    // another request.
                    next_btn.setOnClickListener(new MyClick());
                    break;
            }
            Logger.d(TAG, "云台校验成功后APP回复" + order[1]);
            // The acknowledgement 0xA2 with the step number goes out after the UI update and uses
            // the order set in the switch.
            YunTaiHelper.getInstance().sendYunTaiParameter(order, data);

        } else if (MATCH_STATUS == MATCH_FAIL) {
            // Resets the UI and clickNUM exactly as outTimeRunnable does, so the user restarts
            // from step 1.
            dialoog.changeAdjustDialogState(3, null);
            myViewPager.setCurrentItem(0);
            index_tv.setText("(1/6)");
            speed_next_tv.setText(getString(R.string.next1));
            clickNUM = 1;
            next_btn.setProgress(0);
            switch (message.what) {
                case 1:
                    order = new byte[]{(byte) 0xA2, 0x01};
                    data = new byte[]{0x01};
                    break;
                case 2:
                    order = new byte[]{(byte) 0xA2, 0x02};
                    data = new byte[]{0x01};
                    break;
                case 3:
                    order = new byte[]{(byte) 0xA2, 0x03};
                    data = new byte[]{0x01};
                    break;
                case 4:
                    order = new byte[]{(byte) 0xA2, 0x04};
                    data = new byte[]{0x01};
                    break;
                case 5:
                    order = new byte[]{(byte) 0xA2, 0x05};
                    data = new byte[]{0x01};
                    break;
                case 6:
                    order = new byte[]{(byte) 0xA2, 0x06};
                    data = new byte[]{0x01};
                    break;
            }
            Logger.d(TAG, "云台校验成失败APP回复" + order[1]);
            // The acknowledgement must be sent before the abort below, because both use the shared
            // order and data fields and the abort overwrites them.
            YunTaiHelper.getInstance().sendYunTaiParameter(order, data);

            order = new byte[]{(byte) 0xA1, 0x00};
            data = new byte[]{};
            Logger.d(TAG, "发送终止校准指令");
            YunTaiHelper.getInstance().sendYunTaiParameter(order, data);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume registers again, so events reach the activity only while it is in the
        // foreground.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        if (dialoog != null) {
            dialoog.hide();
            dialoog = null;
        }
        super.onDestroy();
        // Sends the abort on every destroy, including after a successful run, so the device leaves
        // calibration whenever this screen closes.
        order = new byte[]{(byte) 0xA1, 0x00};
        data = new byte[]{};
        YunTaiHelper.getInstance().sendYunTaiParameter(order, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("adjust","on speed adjust config change.......");
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            setContentView(R.layout.activity_speed_adjuset_lan);
            initView();
            initData();
            // A zero delay runs outTimeRunnable at once. If a dialog exists, this sends the abort
            // and returns to step 1, so rotating restarts the calibration.
            handler.postDelayed(outTimeRunnable, 0);
        }else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            setContentView(R.layout.activity_speed_adjuset);
            initView();
            initData();
            handler.postDelayed(outTimeRunnable, 0);
        }else {
            setContentView(R.layout.activity_speed_adjuset);
            initView();
            initData();
            handler.postDelayed(outTimeRunnable, 0);
        }

    }

    /**
     * Installed on next_btn only after step 6 succeeds, turning the final tap into finish.
     */
    class MyClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            SpeedAdjusetActivity.this.finish();
        }
    }

    private class Myadapter extends PagerAdapter{
        @Override
        public int getCount() {
            return drawables.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // instantiateItem returns the ImageView itself as the key, so identity comparison is
            // enough.
            return view==o;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(SpeedAdjusetActivity.this);
            imageView.setImageDrawable(drawables[position]);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Reports every page as gone, so a notifyDataSetChanged call would make the pager
            // destroy and re-instantiate every page instead of reusing it.
            return POSITION_NONE;
        }
    }

}
