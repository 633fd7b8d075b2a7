/*
 * Hosts a three-page settings screen (camera, YunTai and general fragments) in a full-screen
 * window with the navigation bar hidden. Tapping a tab label or its indicator view switches pages
 * without animation. Both taps and swipes go through chageTitleSelectColor, so the highlighted
 * indicator follows the current page. An orientation listener snaps sensor angles to quarter turns
 * and rotates the root view only when the snapped angle changes. A broadcast receiver, registered
 * in onCreate and unregistered in onDestroy, lets other components hide, show or close the screen,
 * and AppControlModel.needReturnPreviewView stays true while the activity lives.
 */
package com.brilevex.snoppaeditor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.fragment.SettingsCameraFragment;
import com.brilevex.snoppaeditor.fragment.SettingsGeneralFragment;
import com.brilevex.snoppaeditor.fragment.SettingsYunTaiFragment;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.myutils.PhoneOrientationChangeUtils;
import com.brilevex.snoppaeditor.myview.ViewPagerSlide;

public class M2SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "M2SettingsActivitydebug";
    private TextView camera, yuntai, general;
    private View camera_view, yuntai_view, general_view, settingsactivity_view;
    private ViewPagerSlide fragmentviewpage;
    private OrientationEventListener mOrientationListener;//注册监听
    /**
     * Last quarter-turn angle applied to the root view; starting at 0 means an initial upright
     * reading causes no rotation call.
     */
    private int olddeletion = 0;
    /**
     * Latest snapped angle from the listener, always one of 0, 90, 180 or 270 once set.
     */
    private int degress;
    /**
     * Visibility actions toggle the root view only, leaving the pager and its fragments alive;
     * "settingsactivity_finish" closes the screen unconditionally.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("settingsactivity_invisible")) {
                settingsactivity_view.setVisibility(View.INVISIBLE);
            } else if (action.equals("settingsactivity_visible")) {
                settingsactivity_view.setVisibility(View.VISIBLE);
            } else if (action.equals("settingsactivity_finish")) {
                finish();
            } else if(action.equals("record_key")){
                // A "record_key" broadcast closes the screen only when the shared model reports no
                // update, horizontal alignment or drift calibration in progress, so those
                // operations keep the settings open.
                if(!AppControlModel.getInstance().updating && !AppControlModel.getInstance().horizontal_alignment
                        && !AppControlModel.getInstance().drift_calibration){
                    M2SettingsActivity.this.finish();
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SystemUiGone();
        setContentView(R.layout.m2settingslayout);
        // Must run before the intent handling below, because fragmentviewpage and the indicator
        // views are assigned there.
        intiView();
        SetOrientationListener();
        Intent intent = getIntent();
        if (null != intent) {
            // The "update" extra picks the starting page index; with no extra it falls back to 0,
            // the camera page. For example, 2 opens the general page and highlights the right-hand
            // indicator.
            int anInt = intent.getIntExtra("update", 0);
            fragmentviewpage.setCurrentItem(anInt);
            chageTitleSelectColor(anInt);
        }
        registerReceiver();
        // Set true here and reset to false in onDestroy, so it marks the lifetime of this screen.
        AppControlModel.getInstance().needReturnPreviewView = true;
    }

    private void SystemUiGone() {
        // The navigation bar returns on user interaction, which fires the listener below to hide
        // it again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                int uiOptions;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    uiOptions = 0x00001000 | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                } else {
                    // Pre-KitKat devices lack the immersive flags, so low-profile mode is used
                    // instead.
                    uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
                getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            }
        });
    }

    private void SetOrientationListener() {
        mOrientationListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int interim) {
                // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported for example when
                // the device lies flat.
                if (interim == -1) return;
                // Only angles within 10 degrees of a quarter turn count, and the bounds are
                // exclusive; anything else returns and keeps the previous angle. For example, 85
                // snaps to 90, while 45 or exactly 10 is ignored.
                if (interim > 350 || interim < 10) {
                    degress = 0;
                } else if (interim > 80 && interim < 100) {
                    degress = 90;
                } else if (interim > 170 && interim < 190) {
                    degress = 180;
                } else if (interim > 260 && interim < 280) {
                    degress = 270;
                } else {
                    return;
                }
                // Rotating only on a change avoids re-laying out the view on every sensor event
                // within the same quarter.
                if (olddeletion != degress) {
                    PhoneOrientationChangeUtils.normalChangeView(degress, settingsactivity_view);
                    olddeletion = degress;
                }
            }
        };
        // Devices without a usable sensor get the listener disabled, so the view keeps its layout
        // orientation.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }
        else {
            mOrientationListener.disable();
        }
    }


    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy: M2settingsactivity");
        super.onDestroy();
        if(mOrientationListener!=null){
            mOrientationListener.disable();
        }
        // Pairs with the registration made in onCreate.
        unregisterReceiver(myReceiver);
        AppControlModel.getInstance().needReturnPreviewView = false;
    }

    private void intiView() {
        camera = findViewById(R.id.camera);
        yuntai = findViewById(R.id.yuntai);
        general = findViewById(R.id.general);
        camera_view = findViewById(R.id.camera_view);
        yuntai_view = findViewById(R.id.yuntai_view);
        general_view = findViewById(R.id.general_view);
        camera.setOnClickListener(this);
        yuntai.setOnClickListener(this);
        general.setOnClickListener(this);
        camera_view.setOnClickListener(this);
        yuntai_view.setOnClickListener(this);
        general_view.setOnClickListener(this);

        settingsactivity_view = findViewById(R.id.settingsactivity_view);
        fragmentviewpage = findViewById(R.id.fragmentviewpage);
        fragmentviewpage.setSlide(true);
        // The adapter serves three pages, positions 0 to 2. getItem is called only when the
        // fragment manager has no fragment for a position yet, so each fragment is normally
        // created once.
        fragmentviewpage.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Log.e(TAG, "getItem:position = " + position);
                switch (position) {
                    case 0:
                        return new SettingsCameraFragment();
                    case 1:
                        return new SettingsYunTaiFragment();
                    case 2:
                        return new SettingsGeneralFragment();
                    default:
                        return new SettingsCameraFragment();
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles are just the page index as text, for example "1".
                return position + "";
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        fragmentviewpage.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                chageTitleSelectColor(position);
            }
        });
        // Highlights the first page by default; onCreate may then replace it from the intent
        // extra.
        chageTitleSelectColor(0);
    }

    @Override
    public void onClick(View v) {
        // A tab label and its indicator view share one case, so tapping either selects the same
        // page.
        switch (v.getId()) {
            case R.id.camera:
            case R.id.camera_view:
                chageTitleSelectColor(0);//点击状态切换
                // The explicit highlight call is needed because setCurrentItem on the
                // already-shown page does not fire onPageSelected.
                fragmentviewpage.setCurrentItem(0, false);//直接切换fragment，无动画
                break;
            case R.id.yuntai:
            case R.id.yuntai_view:
                chageTitleSelectColor(1);
                fragmentviewpage.setCurrentItem(1, false);
                break;
            case R.id.general:
            case R.id.general_view:
                chageTitleSelectColor(2);
                fragmentviewpage.setCurrentItem(2, false);
                break;
        }
    }


    //切换点击状态的方法
    private void chageTitleSelectColor(int position) {
        //先清除所有下标的背景
        camera_view.setBackgroundResource(0);
        yuntai_view.setBackgroundResource(0);
        general_view.setBackgroundResource(0);
        // Exactly one indicator gets an orange drawable; a position outside 0 to 2 leaves all
        // indicators cleared.
        switch (position) {
            case 0:
                camera_view.setBackgroundResource(R.drawable.bg_org_left);
                break;
            case 1:
                yuntai_view.setBackgroundResource(R.drawable.bg_org_midle);
                break;
            case 2:
                general_view.setBackgroundResource(R.drawable.bg_org_right);
                break;
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("settingsactivity_invisible");
        filter.addAction("settingsactivity_visible");
        filter.addAction("settingsactivity_finish");
        filter.addAction("record_key");
        // This resolves to Context.registerReceiver with the filter, not to this no-argument
        // helper.
        registerReceiver(myReceiver, filter);

    }

}
