package com.brilevex.snoppaeditor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.brilevex.snoppaeditor.helper.M2YunTaiMessage;

/**
 * Base of the album, media, video and web pages: a fullscreen window like BasicAcitivity, without
 * the orientation sensor. The gimbal's record key closes the page (after releaseVideo), so the
 * camera screen comes back.
 */
public class BasicAcitivityNoSensor extends AppCompatActivity {

    private BroadcastReceiver recordKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (M2YunTaiMessage.RECORD_KEY.equals(intent.getAction())) {
                releaseVideo();
                finish();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        registerReceiver(recordKeyReceiver, new IntentFilter(M2YunTaiMessage.RECORD_KEY));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(recordKeyReceiver);
    }

    /**
     * 隐藏虚拟按键和状态栏
     */
    protected void hideBottomUIMenu() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * 关闭页面前释放正在播放的视频，播放页重写
     */
    public void releaseVideo() {
    }
}
