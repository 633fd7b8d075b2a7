/*
 * Builds a remote-control screen whose joystick, arrow images, zoom, photo and video buttons and
 * lock-head switch send commands through the YunTaiHelper singleton. initView inflates the layout,
 * and initViewAfterLayout binds the views and attaches every touch and change listener. Joystick
 * angles light arrow images and become seven-byte packets carrying signed X and Y values. The
 * switch state comes back by broadcast: onResume registers a receiver and queries the device,
 * onPause unregisters it, and each reply sets the switch. A non-cancelable dialog is shown when
 * the account's statNum is zero.
 */
package com.brilevex.kylin.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.brilevex.common.KylinBluetooth.KyAccount;
import com.brilevex.common.KylinBluetooth.YunTaiHelper;
import com.brilevex.common.widget.DistinguishSwitch;
import com.brilevex.kylin.R;
import com.brilevex.kylin.activity.KySettingActivity;
import com.brilevex.kylin.fragment.base.BaseFragment;
import com.brilevex.kylin.view.ControlDialog;
import com.brilevex.kylin.view.NewRockerView;

/**
 * 控制 - 操作中心
 */

public class ControlFragment extends BaseFragment {

    /**
     * Joystick whose angle callbacks drive both the arrow images and the rocker packets.
     */
    NewRockerView rockerView;
    /**
     * Arrow images that only reflect the joystick sector; btnBack opens the settings screen.
     */
    ImageView rockeUp, rockerDown, rockerRight, rockerLeft, btnBack;
    ImageView zoomDown, zoomUp;
    ImageView photo, camera;
    DistinguishSwitch switch_round_follow;
    /**
     * Position of the last ACTION_DOWN on the photo button, compared against touchSlop during
     * ACTION_MOVE.
     */
    private int mLastDownX;
    private int mLastDownY;
    /**
     * Wall-clock time of the photo press, used on release to tell a long press from a short one.
     */
    private long mDownTime;
    private boolean isMove = false;
    /**
     * Hold length in milliseconds above which a photo release is logged as a long press.
     */
    public final static int MIN_CLICK_DELAY_TIME = 2000;
    /**
     * Builder for the first-launch dialog; stays null unless statNum is zero.
     */
    ControlDialog.Builder builder;
    /**
     * Receiver created anew on each onResume; onPause unregisters whichever instance was stored
     * last, so the two calls must stay paired.
     */
    private BroadcastReceiver receiver;
    /**
     * 触发长按的最小滑动距离
     */
    private int touchSlop;

    @Override
    public void fillDate() {
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params come from the fragment
        // container, not from the XML root.
        View root = inflater.inflate(R.layout.fragment_control, null);
        initViewAfterLayout(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        //YT 锁头或者跟随请求返回的广播注册
        registerChecker();
    }

    @Override
    public void onPause() {
        super.onPause();
        //注销广播
        getContext().unregisterReceiver(receiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved switch state is applied only if the switch field is already set when onCreate
        // runs.
        if (savedInstanceState != null && switch_round_follow != null) {
            boolean b = savedInstanceState.getBoolean("lock", false);
            switch_round_follow.setChecked(b);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same "lock" key that onCreate reads back.
        outState.putBoolean("lock", switch_round_follow.isChecked());
    }

    public void initViewAfterLayout(View view) {
        rockerView = (NewRockerView) view.findViewById(R.id.rocker);
        rockeUp = (ImageView) view.findViewById(R.id.rocker_up);
        rockerDown = (ImageView) view.findViewById(R.id.rocker_down);
        rockerRight = (ImageView) view.findViewById(R.id.rocker_right);
        rockerLeft = (ImageView) view.findViewById(R.id.rocker_left);

        zoomDown = (ImageView) view.findViewById(R.id.zoom_down);
        zoomUp = (ImageView) view.findViewById(R.id.zoom_up);

        photo = (ImageView) view.findViewById(R.id.photo);
        camera = (ImageView) view.findViewById(R.id.camera);
        btnBack = (ImageView) view.findViewById(R.id.btn_back);
        switch_round_follow = (DistinguishSwitch) view.findViewById(R.id.sw_round_follow);
        // Only changes the switch reports as clicks send lockHeadMode; when isClick is false, as
        // for a state set from a broadcast reply, nothing is sent.
        switch_round_follow.setOnCheckedChangeListenter(new DistinguishSwitch.OnCheckChangeDistinguishListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked, boolean isClick) {
                if (isClick) {
                    YunTaiHelper.getInstance().lockHeadMode(isChecked);
                }
            }
        });

        // Listeners are attached only after every view above has been looked up, since each
        // handler uses its view field.
        rockerListener();
        zoomUpTouch();
        zoomDownTouch();
        photoTouch();
        cameraTouch();
        zoomUp.setImageResource(R.mipmap.zoom_up);
        zoomDown.setImageResource(R.mipmap.zoom_down);

        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent2 = new Intent(getActivity(), KySettingActivity.class);
                getActivity().startActivity(intent2);
            }
        });

        // The dialog appears only when statNum is zero; its dismiss handler calls
        // updataAppStartNum unless IsstatNum is already set.
        if (KyAccount.getInstance() != null && KyAccount.getInstance().userInfo.statNum == 0) {
            builder = ControlDialog.Builder.createBuilder(getActivity());
            builder.isCancelable =false;
            builder.setOnDismissListener(new ControlDialog.Builder.onDismissListener() {
                @Override
                public void onDismiss() {
                    if (!KyAccount.getInstance().userInfo.IsstatNum) {
                        KyAccount.getInstance().updataAppStartNum();
                    }
                    builder.dismissDialog();
                }
            });
            builder.createDialog();
        }
    }

    public void cameraTouch() {
        // Returning true on ACTION_DOWN keeps the ACTION_UP events coming to this listener, so the
        // press and release images pair up.
        camera.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        camera.setImageResource(R.mipmap.icon_video_hover);
                        // The same empty payload is sent on press and on release.
                        YunTaiHelper.getInstance().sendZoomIn(new byte[]{});
                        break;
                    case MotionEvent.ACTION_UP:
                        camera.setImageResource(R.mipmap.icon_video);
                        YunTaiHelper.getInstance().sendZoomIn(new byte[]{});
                        break;
                }
                return true;
            }
        });
    }

    public void photoTouch() {
        photo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        photo.setImageResource(R.mipmap.icon_photo_hover);
                        mLastDownX = x;
                        mLastDownY = y;
                        // System.currentTimeMillis is used here and on release, so the hold length
                        // is measured in wall-clock milliseconds.
                        mDownTime = System.currentTimeMillis();
                        isMove = false;
                        YunTaiHelper.getInstance().sendZoomIn(new byte[]{});
                        // SystemClock.sleep blocks the thread that delivers the touch event, so
                        // this pause delays the UI by 100 ms on each press.
                        SystemClock.sleep(100);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A move larger than touchSlop in either axis marks the press as moved;
                        // isMove is set here but not read elsewhere in this class.
                        if (Math.abs(x - mLastDownX) > touchSlop
                                || Math.abs(y - mLastDownY) > touchSlop) {
                            //防止误触发
                            isMove = true;
                            break;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        photo.setImageResource(R.mipmap.icon_photo);
                        // Example: a release 2500 ms after the press exceeds 2000 and logs
                        // isLongPressUp; a release after 800 ms logs noisLongPressUp.
                        if (System.currentTimeMillis() - mDownTime > MIN_CLICK_DELAY_TIME) {
                            Log.d("ddd", "isLongPressUp");
                        } else {
                            Log.d("ddd", "noisLongPressUp");
                        }
                        // On release the payload is sent three times with 30 ms pauses between
                        // sends, blocking the touch thread about 60 ms.
                        YunTaiHelper.getInstance().sendZoomIn(new byte[]{});
                        SystemClock.sleep(30);
                        YunTaiHelper.getInstance().sendZoomIn(new byte[]{});
                        SystemClock.sleep(30);
                        YunTaiHelper.getInstance().sendZoomIn(new byte[]{});
                        break;
                }
                return true;
            }
        });
    }

    public void zoomUpTouch() {
        // Press swaps in the zoom_up_clink image and sends; release restores zoom_up and sends
        // again.
        zoomUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        YunTaiHelper.getInstance().sendZoomIn(new byte[]{});
                        zoomUp.setImageResource(R.mipmap.zoom_up_clink);
                        break;
                    case MotionEvent.ACTION_UP:
                        YunTaiHelper.getInstance().sendZoomIn(new byte[]{});
                        zoomUp.setImageResource(R.mipmap.zoom_up);
                        break;
                }
                return true;
            }
        });
    }

    public void zoomDownTouch() {
        // Mirrors zoomUpTouch for the zoom-down image pair.
        zoomDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        YunTaiHelper.getInstance().sendZoomIn(new byte[]{});
                        zoomDown.setImageResource(R.mipmap.zoom_down_clink);
                        break;
                    case MotionEvent.ACTION_UP:
                        YunTaiHelper.getInstance().sendZoomIn(new byte[]{});
                        zoomDown.setImageResource(R.mipmap.zoom_down);
                        break;
                }
                return true;
            }
        });
    }


    public void rockerListener() {
        rockerView.setOnAngleChangeListener(new NewRockerView.OnAngleChangeListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void angle(double angle, float xdegree, float ydegree) {
                // The four single-arrow checks run first and set each arrow to hover or normal;
                // the diagonal checks below only add hover images. For example, at 45 degrees all
                // four arrows are reset, then status5 lights up and right.
                boolean status = (angle >= 0 && angle <= 15) | (angle > 345 && angle <= 360);
                if (status) {
                    rockerRight.setImageResource(R.mipmap.right_rocker_hover);
                } else {
                    rockerRight.setImageResource(R.mipmap.right_rocker);
                }

                // Each axis sector is 30 degrees wide, centred on 0, 90, 180 and 270; the diagonal
                // sectors between them are 60 degrees wide.
                boolean status2 = angle > 165 && angle <= 195;
                if (status2) {
                    rockerLeft.setImageResource(R.mipmap.left__rocker_hover);
                } else {
                    rockerLeft.setImageResource(R.mipmap.left_rocker);
                }

                boolean status3 = angle > 75 && angle <= 105;
                if (status3) {
                    rockeUp.setImageResource(R.mipmap.up_rocker_hover);
                } else {
                    rockeUp.setImageResource(R.mipmap.up);
                }


                boolean status4 = angle > 255 && angle <= 285;
                if (status4) {
                    rockerDown.setImageResource(R.mipmap.down_rocker_hover);
                } else {
                    rockerDown.setImageResource(R.mipmap.down);
                }

                boolean status5 = angle > 15 && angle <= 75;
                if (status5) {
                    rockeUp.setImageResource(R.mipmap.up_rocker_hover);
                    rockerRight.setImageResource(R.mipmap.right_rocker_hover);
                }

                boolean status6 = angle > 105 && angle <= 165;
                if (status6) {
                    rockeUp.setImageResource(R.mipmap.up_rocker_hover);
                    rockerLeft.setImageResource(R.mipmap.left__rocker_hover);
                }


                boolean status7 = angle > 195 && angle <= 255;
                if (status7) {
                    rockerDown.setImageResource(R.mipmap.down_rocker_hover);
                    rockerLeft.setImageResource(R.mipmap.left__rocker_hover);
                }
                boolean status8 = angle > 285 && angle <= 345;
                if (status8) {
                    rockerDown.setImageResource(R.mipmap.down_rocker_hover);
                    rockerRight.setImageResource(R.mipmap.right_rocker_hover);
                }
                // The degree values are scaled by 2000 and truncated toward zero, so xdegree 0.5
                // gives x = 1000.
                int x = (int) (2000 * xdegree);
                int y = (int) (2000 * ydegree);

                // When both scaled values truncate to 0, no packet is sent, although the arrow
                // images above have already been updated.
                if (x == 0 && y == 0) {
                    return;
                }

                Log.e("angle==", angle + "");

                // Each value is split little-endian into low and high bytes, with Y negated.
                // Example: y = 500 gives -500, so yLow is 0x0C and yhigh 0xFE; x = 1000 gives xLow
                // 0xE8 and xhigh 0x03.
                byte yLow = (byte) (-y & 0xff);
                byte yhigh = (byte) (-y >> 8 & 0xff);
                byte xLow = (byte) (x & 0xff);
                byte xhigh = (byte) (x >> 8 & 0xff);

                // In the left and right sectors only the X bytes are sent, and the Y bytes are
                // zeroed.
                if ((angle > 165 && angle <= 195) | (angle > 345 && angle <= 360) | (angle >= 0 && angle <= 15)) {
                    Log.e("control", "");
                    byte[] bs = {(byte) 0x01, (byte) 0xAA, 0x22, (byte) (0), (byte) 0, xLow, xhigh};
                    YunTaiHelper.getInstance().sendRockerDate(bs);
                } else if (angle > 75 && angle <= 105 | (angle > 255 && angle <= 285)) {
                    byte[] bs = {(byte) 0x01, (byte) 0xAA, 0x22, yLow, yhigh, (byte) 0, (byte) 0};
                    YunTaiHelper.getInstance().sendRockerDate(bs);
                    Log.e("control", "");
                } else if (angle > 15 && angle <= 75 | angle > 105 && angle <= 165 | angle > 195 && angle <= 255 | angle > 285 && angle <= 345) {
                    Log.e("control", "");
                    byte[] bs = {(byte) 0x01, (byte) 0xAA, 0x22, yLow, yhigh, xLow, xhigh};
                    YunTaiHelper.getInstance().sendRockerDate(bs);
                }
            }

            @Override
            public void onFinish() {
                // On release of the joystick, every arrow returns to its normal image.
                rockeUp.setImageResource(R.mipmap.up);
                rockerDown.setImageResource(R.mipmap.down);
                rockerLeft.setImageResource(R.mipmap.left_rocker);
                rockerRight.setImageResource(R.mipmap.right_rocker);
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The joystick is removed from layout while the fragment is hidden; when it is shown
        // again, the lock state is re-queried so the switch matches the device.
        if (hidden) {
            rockerView.setVisibility(View.GONE);
        } else {
            rockerView.setVisibility(View.VISIBLE);
            YunTaiHelper.getInstance().lockHeadModeQuery();
        }
    }

    private void registerChecker() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("kylin_lock_head_query_return");
        intentFilter.addAction("kylin_lock_head_return");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;
                switch (action) {
                    case "kylin_lock_head_return":
                    case "kylin_lock_head_query_return":
                        // Both the query reply and the lock command reply carry the state in
                        // "yuntai_reply_data"; a missing extra reads as unlocked.
                        boolean isLock = intent.getBooleanExtra("yuntai_reply_data", false);
                        switch_round_follow.setChecked(isLock);
                        break;
                }
            }
        };
        // From API 33 (TIRAMISU) a dynamically registered receiver must declare its export flag;
        // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, intentFilter);
        }
        // The query is sent after registration, so its reply cannot arrive before the receiver is
        // listening.
        YunTaiHelper.getInstance().lockHeadModeQuery();
    }

}
