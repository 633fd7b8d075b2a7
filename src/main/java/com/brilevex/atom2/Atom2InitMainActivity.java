/*
 * Requests a permission set at launch, then stores the real screen size and a notch height in the
 * CameraParametersUtils singleton and picks a pixel format before opening Atom2Activity. After
 * permission is granted, initCameraParameter reads "pixels" from the "welcome" preferences. If it
 * is absent, a GLRenderer is attached to the GLSurfaceView, and its onSave callback stores GL_RGB
 * or GL_RGBA, closes the renderer and moves on. If a value is already stored, Atom2Activity starts
 * at once. resetSurface reads surfaceWidth and surfaceHeight, so initCameraParameter must set them
 * first.
 */
package com.brilevex.atom2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.brilevex.atom2.activity.Atom2Activity;
import com.brilevex.atom2.encoder.GLRenderer;
import com.brilevex.common.utils.CameraParametersUtils;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.common.CameraSize;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

public class Atom2InitMainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivitylog";

    private GLSurfaceView glSurfaceView;
    private GLRenderer glRenderer;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    private SharedPreferences sharedPreferences;
    private boolean initCamera = false;

    /**
     * The permissions are requested together, and RxPermissions emits a single Boolean that is
     * true only when every one of them is granted.
     */
    private static final String[] permissionsGroup = new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.VIBRATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WAKE_LOCK
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atom2_activity_main);
        BrilevexApp.setAppContext(getApplicationContext());
        BrilevexApp.setCurrentActivity(this);
        glSurfaceView = findViewById(R.id.surface_view);
        // If any permission is denied, nothing further happens and this activity stays on screen.
        getPermission();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on both gaining and losing focus, so the screen size and notch height are
        // recomputed on each focus change.
        hideBottomUIMenu();
        init();
    }

    public void hideBottomUIMenu() {
        // API 12 to 18 can only hide the navigation bar; from KitKat on, immersive sticky mode
        // lets the bars show briefly on a swipe and then hide again.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    private void getPermission() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(permissionsGroup)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            initCameraParameter();
                        }
                    }
                });
    }

    private void init() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();

        if (null == wm || null == wm.getDefaultDisplay()) {
            Log.e(TAG, "wm = " + wm + "wm.getDefaultDisplay() == null");
            return;
        }
        // getRealMetrics includes system decoration areas, so screenHeight is the full panel
        // height.
        wm.getDefaultDisplay().getRealMetrics(outMetrics);
        int screenHeight = outMetrics.heightPixels;
        int screenWidth = outMetrics.widthPixels;
        int displayHeight;
        if (glSurfaceView != null) {
            // Before layout, getHeight returns 0, which makes the stored notch height equal to the
            // full screen height.
            displayHeight = glSurfaceView.getHeight();
        } else {
            //没有 surface 时用 getSize 获取
            Point point = new Point();
            getWindowManager().getDefaultDisplay().getSize(point);
            // getSize excludes decorations; swapping the values puts the longer side in x whatever
            // the orientation, and that side is used as the display height.
            if (point.x < point.y) {
                point.set(point.y, point.x);
            }
            displayHeight = point.x;
        }

        Log.d(TAG, "init: screenHeight = " + screenHeight + " , displayHeight = " + displayHeight);

        CameraSize screenSize = new CameraSize(screenWidth, screenHeight, null);

        CameraParametersUtils.getIntance().setScreenSize(screenSize);
        // The notch height is the real height minus the usable height, for example 2340 - 2260 =
        // 80.
        CameraParametersUtils.getIntance().setNotchHeight(screenSize.getHeight() - displayHeight);
    }

    private void initCameraParameter() {
        sharedPreferences = getSharedPreferences("welcome", MODE_PRIVATE);
        // -1 means no format has been stored yet, which is the first run; any stored value skips
        // the GL probe.
        int pixels = sharedPreferences.getInt("pixels", -1);
        Log.d(TAG, "initView: " + pixels);

        if (pixels == -1) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();

            if (null == wm || null == wm.getDefaultDisplay()) {
                Log.e(TAG, "wm.getDefaultDisplay() == null");
                return;
            }
            wm.getDefaultDisplay().getRealMetrics(outMetrics);
            surfaceWidth = outMetrics.widthPixels;
            surfaceHeight = outMetrics.heightPixels;
            Log.d(TAG, "play: " + surfaceWidth + " , " + surfaceHeight);

            glSurfaceView.setVisibility(View.VISIBLE);
            // GLSurfaceView requires the client version to be set before setRenderer, here OpenGL
            // ES 2.0.
            glSurfaceView.setEGLContextClientVersion(2);
            glRenderer = new GLRenderer(this);
            glRenderer.setOnSurfaceChangeListener(new GLRenderer.OnSurfaceChangeListener() {
                @Override
                public void onSave(long size) {
                    if (sharedPreferences == null) {
                        return;
                    }
                    // Above 100,000,000 the value stored is GL_RGB, otherwise GL_RGBA; for
                    // example, a size of 150,000,000 stores GL_RGB.
                    if (size > (100 * 1000 * 1000)) {
                        sharedPreferences.edit().putInt("pixels", GLES20.GL_RGB).apply();
                    } else {
                        sharedPreferences.edit().putInt("pixels", GLES20.GL_RGBA).apply();
                    }
                    glRenderer.close();
                    initCamera = true;
                    startActivity(new Intent(Atom2InitMainActivity.this,
                            Atom2Activity.class));
                    Atom2InitMainActivity.this.finish();
                }
            });
            glSurfaceView.setRenderer(glRenderer);
            // Continuous mode keeps the renderer drawing frames until its callback reports a size.
            glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            resetSurface();
        } else {
            initCamera = true;
            startActivity(new Intent(Atom2InitMainActivity.this,
                    Atom2Activity.class));
            Atom2InitMainActivity.this.finish();
        }
    }

    private void resetSurface() {
        // The cast assumes the view's parent is a RelativeLayout and throws ClassCastException
        // otherwise.
        RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) glSurfaceView.getLayoutParams());
        int MAX_WIDTH = 1080;
        int MAX_HEIGHT = 1920;
        int width;
        int height;
        //按 1080x1920 的比例缩放
        if ((surfaceWidth <= MAX_WIDTH && surfaceHeight >= MAX_HEIGHT)) {
            width = surfaceWidth;
            height = surfaceWidth * MAX_HEIGHT / MAX_WIDTH;
        } else if (surfaceHeight <= MAX_HEIGHT && surfaceWidth >= MAX_WIDTH) {
            height = surfaceHeight;
            width = surfaceHeight * MAX_WIDTH / MAX_HEIGHT;
        } else {
            if (surfaceWidth < MAX_WIDTH && surfaceHeight < MAX_HEIGHT) {
                // For 720x1200, the height would be 1280, which is at least 1200. The box is then
                // bounded by height instead, giving 675x1200.
                height = surfaceWidth * MAX_HEIGHT / MAX_WIDTH;
                if (height >= surfaceHeight) {
                    width = surfaceHeight * MAX_WIDTH / MAX_HEIGHT;
                    height = surfaceHeight;
                } else {
                    width = surfaceWidth;
                }
            } else {
                // When both sides exceed the maximum, as with 1440x2560, the box is fixed at
                // 1080x1920.
                width = MAX_WIDTH;
                height = MAX_HEIGHT;
            }
        }
        layoutParams.width = width;
        layoutParams.height = height;
        // The layout params object is changed in place, and the rule centres the box in its
        // RelativeLayout parent.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    }
}
