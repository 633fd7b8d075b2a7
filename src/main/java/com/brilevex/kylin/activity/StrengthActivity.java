/*
 * Lets the user pick one of four strength rows and sends the picked row index to the device
 * through YunTaiHelper. initView binds the views, initData attaches StrengthAdapter and its tap
 * listener, and initEvent wires the tips icon and the bottom button. The account's
 * userInfo.statNum steers the flow: at 0 the tips dialog opens on entry and the button leads on to
 * KylinActivity; otherwise the button only closes the screen. A broadcast receiver is active only
 * while the screen is resumed.
 */
package com.brilevex.kylin.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.brilevex.common.KylinBluetooth.KyAccount;
import com.brilevex.common.KylinBluetooth.YunTaiHelper;
import com.brilevex.common.base.BaseActivity;
import com.brilevex.kylin.R;
import com.brilevex.kylin.adapter.StrengthAdapter;
import com.brilevex.kylin.view.StrengthDialog;

public class StrengthActivity extends BaseActivity {
    StrengthAdapter strengthAdapter;
    ImageView strenghTips;
    Button btnSure;
    Context context;
    RecyclerView recyclerView;
    StrengthDialog.Builder builder;
    /**
     * Index of the last tapped row, 0 to 3 for the adapter's four rows; it stays 0 until the first
     * tap.
     */
    int PidLv = 0;

    public void onCreate(Bundle savedInstanceState, PersistableBundle persistableBundle) {
        super.onCreate(savedInstanceState, persistableBundle);
    }

    @Override
    protected int setContentResID() {
        return R.layout.activity_strength;
    }

    @Override
    protected void initData() {
        strengthAdapter = new StrengthAdapter(this);
        recyclerView.setAdapter(strengthAdapter);
        context = this;
        strengthAdapter.setOnItemClickListener(new StrengthAdapter.OnItemClickListener() {
            @Override
            public void onItem(int position) {
                PidLv = position;
                // Five-byte command whose last byte is the tapped row index, so tapping the third
                // row puts 2 in the final slot; each tap sends a new command.
                byte [] sendPosition=new byte[]{(byte)0x01,(byte)0xAA ,(byte)0x13,(byte)0x02,(byte)PidLv};
                YunTaiHelper.getInstance().sendKyLinPidParameter(sendPosition);
            }
        });
        btnSure.setText(getString(R.string.sp_ky_back));

        if (KyAccount.getInstance().userInfo.statNum == 0) {
            // The builder is created lazily once and shared with the tips icon handler, so both
            // paths open dialogs from the same builder.
            if(builder==null){
                builder=StrengthDialog.Builder.createBuilder(context);
            }
            builder.createDialog();
            btnSure.setText(getString(R.string.sp_ky_sure));
        }
    }

    @Override
    protected void initView() {
        recyclerView = findViewById(R.id.recycler_strength);
        strenghTips = findViewById(R.id.strengh_tips);
        btnSure = findViewById(R.id.btn_sure);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // The item animator is then told not to animate changes, so the adapter's
        // notifyItemChanged calls redraw rows in place without a cross-fade.
        recyclerView.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    @Override
    protected void initEvent() {
        //提示接钮
        strenghTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(builder==null){
                    builder=StrengthDialog.Builder.createBuilder(context);
                }
                builder.createDialog();
            }
        });

        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("isBluetoothMatch==", "" + YunTaiHelper.getInstance().isBluetoothMatch);
                if (KyAccount.getInstance().userInfo.statNum == 0) {
                    Intent intent = new Intent(context, KylinActivity.class);
                    StrengthActivity.this.startActivity(intent);
                    finish();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public void onAppBackgroundListener(boolean isRunForegroud) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered on every resume and unregistered in onPause, so strength
        // broadcasts are handled only while this screen is in front; the two calls must stay
        // paired or unregisterReceiver throws.
        registerReceiver(mReceiver, makeIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the true action acts, opening KylinActivity when statNum is 0; unlike the
            // button, this path leaves this screen open, and the false and cmd actions fall into
            // empty branches.
            if (action.equals("action_strength_true")) {
                Log.e("电机强度","true");
                if(KyAccount.getInstance().userInfo.statNum==0){
                    StrengthActivity.this.startActivity(new Intent(StrengthActivity.this,KylinActivity.class));
                }
            } else if (action.equals("action_strength_false")) {
            } else if (action.equals("action_strength_cmd")) {

            }
        }
    };

    /**
     * Lists the three actions mReceiver tells apart; a new action must be added here as well as in
     * onReceive to be delivered.
     */
    private IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_strength_false");
        intentFilter.addAction("action_strength_true");
        intentFilter.addAction("action_strength_cmd");
        return intentFilter;
    }
}
