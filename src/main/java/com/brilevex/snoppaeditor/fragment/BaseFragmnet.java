/*
 * Base fragment that tracks device orientation, snaps sensor angles to 0, 90, 180 or 270 and calls
 * changOrientation only when the snapped value changes. It also holds empty hooks that subclasses
 * override for recording, cursor, scroller, touch and connection UI, plus a helper that hides the
 * navigation bar. The listener is created in onCreate and disabled in onDestroy.
 */
package com.brilevex.snoppaeditor.fragment;

import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.brilevex.atom2.camera2.Device;

public class BaseFragmnet extends Fragment {


    /**
     * Last snapped angle; subclasses read it, for example to pass it into scroller touch handling.
     */
    protected int degress;
    /**
     * Last angle reported to changOrientation. It starts at 0, so an initial snap to 0 does not
     * fire the hook.
     */
    private int olddeletion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SetOrientationListener();
    }

    private OrientationEventListener mOrientationListener;

    private void SetOrientationListener() {
        mOrientationListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // 记录屏幕的方向
                if (orientation == ORIENTATION_UNKNOWN)
                    return;


                // Each bucket is the open range within 10 degrees of a right angle. Readings in
                // between return early and keep the previous value: 85 gives 90, then 101 is
                // ignored and degress stays 90. Exactly 350 or 10 also falls outside every bucket.
                if (orientation > 350 || orientation < 10) {

                    degress = 0;

                } else if (orientation > 80 && orientation < 100) {

                    degress = 90;

                } else if (orientation > 170 && orientation < 190) {

                    degress = 180;

                } else if (orientation > 260 && orientation < 280) {

                    degress = 270;

                } else {
                    return;
                }


                if (olddeletion != degress) {

                    changOrientation(degress);

                    olddeletion = degress;

                }
            }
        };

        // The listener is only enabled when the sensor can report orientation; otherwise degress
        // stays 0.
        if (mOrientationListener.canDetectOrientation()) {

            mOrientationListener.enable();

        } else {

            mOrientationListener.disable();
        }
    }


    public void setCursorViewVisible(boolean isShow) {

    }

    public void starRecoder() {
    }

    public void stopRecoder() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
    }

    /**
     * No-op hook, called with the new snapped angle.
     */
    public void changOrientation(int orien) {


    }

    public void setMyScrollerViewTouchEvent(MotionEvent e, boolean isSelect) {

    }

    public void fragmentSetScrollerGone(boolean gone) {

    }

    public void touchScreen(){

    }

    public void setConnectChangeUI(boolean connect){

    }

    protected void hideBottomUIMenu() {
        // 隐藏虚拟按键，并且全屏

        if (getActivity() == null) {
            return;
        }

        // On SDK levels strictly between Honeycomb and KitKat only the navigation bar is hidden.
        // KitKat and later add sticky immersive mode and fullscreen, and Honeycomb or lower is
        // left unchanged.
        if (Device.getInstance().getDeviceSDK() > Build.VERSION_CODES.HONEYCOMB && Device.getInstance().getDeviceSDK() < Build.VERSION_CODES.KITKAT) { // lower api

            View v = getActivity().getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        } else if (Device.getInstance().getDeviceSDK() >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getActivity().getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

    }


}
