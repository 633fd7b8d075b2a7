/*
 * Lets the user edit gimbal settings on five seek bars that mirror fields of KyAccount's kyModel,
 * and toggle a switch that sends camera battery open or close commands. onStart loads the stored
 * values into fields and bars and registers a receiver. Dragging only updates the fields.
 * Releasing a bar either sends the zoom speed alone, or packs the four follow and regulate values
 * into an 8-byte packet and resends it until the receiver reports a reply. onStop and onDestroy
 * copy the fields back into kyModel, and only onDestroy then calls updataAccount(false).
 */
package com.brilevex.kylin.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import com.brilevex.common.KylinBluetooth.KyAccount;
import com.brilevex.common.KylinBluetooth.YunTaiHelper;
import com.brilevex.common.utils.Logger;
import com.brilevex.kylin.R;
import com.brilevex.kylin.activity.KySettingActivity;
import com.brilevex.kylin.fragment.base.BaseFragment;
import com.brilevex.kylin.view.BubbleHorizontalSeekBar;

public class SetUpFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

  private final String TAG = "SetUpFragment";

  private int valueHorizontalFollow; //水平跟随
  private int valueVerticalFollow; //垂直跟随
  private int valueHorizontalRegulation; //水平调节
  private int valueVerticalRegulation; //垂直调节
  private int valueZoomSpeed; // 0-7
  /**
   * Cleared after each first packet send, set by the receiver, and read by the resend runnable to
   * decide whether to keep resending.
   */
  private boolean yunTaiParaSetRespond = false; // 云台指令返回标记
  private BubbleHorizontalSeekBar mSbHorizontalFollow, mSbVerticalFollow, mSbHorizontalRegulate, mSbVerticalRegulate, mSbZoomAdjust;

  /**
   * A no-argument Handler binds to the Looper of the thread that builds the fragment, so resend
   * runnables run on that thread.
   */
  private Handler handler = new Handler();
  ImageView BtnBack;
  SwitchCompat swichcompat;

  @Override
  public View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_setup, null);
    initViewAfterLayout(view);
    return view;
  }

  @Override
  public void fillDate() {

  }

  public void initViewAfterLayout(View view) {
    BtnBack = (ImageView) view.findViewById(R.id.btn_back);
    mSbHorizontalFollow = (BubbleHorizontalSeekBar) view.findViewById(R.id.sb_horizontal_follow);
    mSbVerticalFollow = (BubbleHorizontalSeekBar) view.findViewById(R.id.sb_vertical_follow);
    mSbHorizontalRegulate = (BubbleHorizontalSeekBar) view.findViewById(R.id.sb_horizontal_regulate);
    mSbVerticalRegulate = (BubbleHorizontalSeekBar) view.findViewById(R.id.sb_vertical_regulate);
    mSbZoomAdjust = (BubbleHorizontalSeekBar) view.findViewById(R.id.sb_zoom_adjust);
    // Each bar gets min 0 and a max equal to its geshu: zoom 0–7, follow 0–100, regulate 0–30. All
    // of these fit in a signed byte for the packet.
    mSbZoomAdjust.setMaxprogress(7);
    mSbZoomAdjust.setMinprogress(0);
    mSbZoomAdjust.setGeshu(7);

    mSbHorizontalFollow.setMaxprogress(100);
    mSbHorizontalFollow.setMinprogress(0);
    mSbHorizontalFollow.setGeshu(100);

    mSbVerticalFollow.setMaxprogress(100);
    mSbVerticalFollow.setMinprogress(0);
    mSbVerticalFollow.setGeshu(100);

    mSbHorizontalRegulate.setMaxprogress(30);
    mSbHorizontalRegulate.setMinprogress(0);
    mSbHorizontalRegulate.setGeshu(30);

    mSbVerticalRegulate.setMaxprogress(30);
    mSbVerticalRegulate.setMinprogress(0);
    mSbVerticalRegulate.setGeshu(30);


    swichcompat = (SwitchCompat) view.findViewById(R.id.swichcompat);
    // At this point the fields hold whatever they held before; onStart overwrites them and the
    // bars from kyModel, including the zoom bar that is not set here.
    mSbHorizontalFollow.setProgress(valueHorizontalFollow);
    mSbVerticalFollow.setProgress(valueVerticalFollow);
    mSbHorizontalRegulate.setProgress(valueHorizontalRegulation);
    mSbVerticalRegulate.setProgress(valueVerticalRegulation);
    // One listener instance serves all five bars and tells them apart by view id.
    BubbleHorizontalSeekBar.OnHorizontalSeekBarChangeListener seekBarChangeListener = new OnSeekBarChangeListener();
    mSbHorizontalFollow.setHorizontalSeekBarChangeListener(seekBarChangeListener);
    mSbVerticalFollow.setHorizontalSeekBarChangeListener(seekBarChangeListener);
    mSbHorizontalRegulate.setHorizontalSeekBarChangeListener(seekBarChangeListener);
    mSbVerticalRegulate.setHorizontalSeekBarChangeListener(seekBarChangeListener);
    mSbZoomAdjust.setHorizontalSeekBarChangeListener(seekBarChangeListener);

    BtnBack.setOnClickListener(this);
    swichcompat.setOnCheckedChangeListener(this);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Requires userInfo and kyModel to be non-null, since each line dereferences them.
    valueHorizontalFollow = KyAccount.getInstance().userInfo.kyModel.horizontalFollow;
    valueVerticalFollow = KyAccount.getInstance().userInfo.kyModel.verticalFollow;
    valueHorizontalRegulation = KyAccount.getInstance().userInfo.kyModel.horizontalRegulate;
    valueVerticalRegulation = KyAccount.getInstance().userInfo.kyModel.verticalRegulate;
    valueZoomSpeed = KyAccount.getInstance().userInfo.kyModel.zoomSpeed;
    mSbHorizontalFollow.setProgress(valueHorizontalFollow);
    mSbVerticalFollow.setProgress(valueVerticalFollow);
    mSbHorizontalRegulate.setProgress(valueHorizontalRegulation);
    mSbVerticalRegulate.setProgress(valueVerticalRegulation);
    mSbZoomAdjust.setProgress(valueZoomSpeed);
    // Registered on every start and unregistered in onStop, so the two calls stay paired.
    getActivity().registerReceiver(receiver, createInetentFilter());
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_back:
        // Opens KySettingActivity as a new activity rather than popping this screen.
        Intent intent = new Intent(getActivity(), KySettingActivity.class);
        getActivity().startActivity(intent);
        break;
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Sends on every toggle; no reply is awaited and the helper's result is not checked.
    if (isChecked) {
      YunTaiHelper.getInstance().sendOpenCameraBattery();
    } else {
      YunTaiHelper.getInstance().sendCloseCameraBattery();
    }
  }

  private class OnSeekBarChangeListener implements BubbleHorizontalSeekBar.OnHorizontalSeekBarChangeListener {
    @Override
    public void OnMoveListener(BubbleHorizontalSeekBar horizontalSeekBar, float pos) {
      int id = horizontalSeekBar.getId();
      int progress = (int) pos;
      if (id == R.id.sb_horizontal_regulate) {
        valueHorizontalRegulation = progress;
      } else if (id == R.id.sb_horizontal_follow) {
        valueHorizontalFollow = progress;
      } else if (id == R.id.sb_vertical_regulate) {
        valueVerticalRegulation = progress;
      } else if (id == R.id.sb_vertical_follow) {
        valueVerticalFollow = progress;
      } else if (id == R.id.sb_zoom_adjust) {
        valueZoomSpeed = progress;
      }
    }

    @Override
    public void onStopTrackingTouch(final BubbleHorizontalSeekBar horizontalSeekBar, float pos) {
      int id = horizontalSeekBar.getId();
      int progress = (int) pos;
      if (id == R.id.sb_horizontal_regulate) {
        valueHorizontalRegulation = progress;
      } else if (id == R.id.sb_horizontal_follow) {
        valueHorizontalFollow = progress;
      } else if (id == R.id.sb_vertical_regulate) {
        valueVerticalRegulation = progress;
      } else if (id == R.id.sb_vertical_follow) {
        valueVerticalFollow = progress;
      } else if (id == R.id.sb_zoom_adjust) {
        valueZoomSpeed = progress;
        // Zoom speed uses its own helper call; on true kyModel is updated at once, on false the
        // field falls back to the last stored zoom speed.
        if (YunTaiHelper.getInstance().setZoomSpeed(valueZoomSpeed)) {
          KyAccount.getInstance().userInfo.kyModel.zoomSpeed = valueZoomSpeed;
        } else {
          valueZoomSpeed = KyAccount.getInstance().userInfo.kyModel.zoomSpeed;
        }
        // Returning here keeps a zoom change out of the 8-byte packet and the resend loop.
        return;
      }
      sendYunTaiParameter();
      // The flag is cleared after the first send, so only a reply that arrives after this line
      // stops the resends.
      yunTaiParaSetRespond = false;
      // A one-element array lets the anonymous runnable change the counter it captures.
      final int[] times = {0};
      // 未收到云台回应时重发参数
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // Trace without any reply: run 1 at 300 ms, then every 100 ms; runs 1 to 5 resend and
          // repost, and run 6 (times 6 > 5) resends and stops. That makes at most seven sends, the
          // last near 800 ms.
          times[0]++;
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
            // A reply was seen, so stop without sending again and reset the counter.
            handler.removeCallbacks(this);
            times[0] = 0;
          }


        }
      }, 300);
    }
  }

  private IntentFilter createInetentFilter() {
    IntentFilter intentFilter = new IntentFilter();
    // This action string must match the one the gimbal code broadcasts, or the flag never becomes
    // true.
    intentFilter.addAction("yuntai_parameter_setting_return");
    return intentFilter;
  }


  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      switch (action) {
        case "yuntai_parameter_setting_return": //云台参数设置返回
          yunTaiParaSetRespond = true;
          Log.e("云台设置回调", "true");
          break;
      }
    }
  };


  private boolean sendYunTaiParameter() {
    // Bytes 0–3 are fixed, and bytes 4–7 carry the current field values, each cast to a byte; e.g.
    // 100 becomes 0x64.
    byte[] commond = new byte[8];
    commond[0] = (byte) 0x01;//包头
    commond[1] = (byte) 0xAA;//包头
    commond[2] = (byte) 0x13;//命令码
    commond[3] = (byte) 0x01;
    commond[4] = (byte) valueHorizontalFollow;//水平跟随
    commond[5] = (byte) valueVerticalFollow;//垂直跟随
    commond[6] = (byte) valueHorizontalRegulation;//水平调节
    commond[7] = (byte) valueVerticalRegulation;//垂直调节
    return YunTaiHelper.getInstance().sendKyLinParameter(commond);
  }


  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }


  @Override
  public void onStop() {
    super.onStop();
    // Only the in-memory model is updated here; zoom is skipped because a successful setZoomSpeed
    // already stored it.
    KyAccount.getInstance().userInfo.kyModel.horizontalFollow = valueHorizontalFollow;
    KyAccount.getInstance().userInfo.kyModel.verticalFollow = valueVerticalFollow;
    KyAccount.getInstance().userInfo.kyModel.horizontalRegulate = valueHorizontalRegulation;
    KyAccount.getInstance().userInfo.kyModel.verticalRegulate = valueVerticalRegulation;
    // Balances the registerReceiver call in onStart.
    getActivity().unregisterReceiver(receiver);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The four follow and regulate values are persisted only here. Zoom
    // is also saved when setZoomSpeed succeeds.
    KyAccount.getInstance().userInfo.kyModel.horizontalFollow = valueHorizontalFollow;
    KyAccount.getInstance().userInfo.kyModel.verticalFollow = valueVerticalFollow;
    KyAccount.getInstance().userInfo.kyModel.horizontalRegulate = valueHorizontalRegulation;
    KyAccount.getInstance().userInfo.kyModel.verticalRegulate = valueVerticalRegulation;
    // After a failed setZoomSpeed the field was reverted, so this writes back the stored value
    // unchanged.
    KyAccount.getInstance().userInfo.kyModel.zoomSpeed = valueZoomSpeed;
    // Called with false only here, after all five values are in kyModel.
    KyAccount.getInstance().updataAccount(false);
  }
}
