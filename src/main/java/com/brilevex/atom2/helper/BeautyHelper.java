/*
 * Routes a single slider value to one beauty effect, chosen by a stored index, on the camera
 * renderer of a GL surface view. Some effects are set directly on the renderer as values scaled
 * into fixed ranges. Face-shape effects are written as fractions into a saved parameter set, which
 * is then pushed to the renderer. A second, untouched default parameter set lets the display
 * switch between the two sets.
 */
package com.brilevex.atom2.helper;

import android.content.Context;
import android.util.Log;

import com.brilevex.atom2.encoder.ControlView;
import com.brilevex.atom2.encoder.MyGLSurfaceView;
import com.brilevex.atom2.filter.atom2.BeautyParameter;

public class BeautyHelper {
    private static final String TAG = "BeautyHelper";

    private BeautyParameter defaultBeautyParameter;
    private BeautyParameter saveBeautyParameter;
    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;
    private Context mContext;
    /**
     * Selects which effect adjustBeauty changes; indexes with no case, including 0, leave every
     * value as is.
     */
    private int beautyIndex = 0;

    public BeautyHelper(MyGLSurfaceView mGLSurfaceView, ControlView mControlView, Context mContext) {
        this.mGLSurfaceView = mGLSurfaceView;
        this.mControlView = mControlView;
        this.mContext = mContext;
        defaultBeautyParameter = new BeautyParameter();
        saveBeautyParameter = new BeautyParameter();
    }

    public void setBeautyIndex(int beautyIndex) {
        this.beautyIndex = beautyIndex;
        if (this.beautyIndex < 0)
            this.beautyIndex = 0;
    }


    public void adjustBeauty(int val) {
        if (saveBeautyParameter == null) {
            Log.e(TAG, "adjustBeauty: saveBeautyParameter == null");
            return;
        }
        Log.d(TAG, "adjustBeauty: " + val);
        // Indexes 1, 2 and 8 go straight to the renderer; 3 to 5 store val as a fraction, so 40
        // becomes 0.4.
        switch (beautyIndex) {
            case 1:
                mGLSurfaceView.getCameraRender().setTexelOffset(range(val, 0, 6f));
                mGLSurfaceView.getCameraRender().setBeautyLevel(range(50, 0, 2.5f));
                break;
            case 2:
                mGLSurfaceView.getCameraRender().setBrightLevel(range(val, 0.5f, 0.8f));  //美白
                break;
            case 8:
                mGLSurfaceView.getCameraRender().setToneLevel(range(val, 0, 3.5f));
                break;
            case 3:
                saveBeautyParameter.faceNarrow = val/100f; //瘦脸
                break;
            case 4:
                saveBeautyParameter.eyeEnlargeIntensity = val/100f; //大眼
                break;
            case 5:
                saveBeautyParameter.noseThinIntensity = val /100f; //瘦鼻
                break;
        }

        // Runs for every index, so the saved set is reapplied even when only a renderer level
        // changed.
        if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null)
            mGLSurfaceView.getCameraRender().setBeautyParam(saveBeautyParameter);
    }

    public void reset() {
        if (saveBeautyParameter != null) {
            saveBeautyParameter.reset();
        }
    }

    /**
     * 切换美颜 开启或关闭
     */
    public void changeDisplay(boolean open) {
        if (open) {
            if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null)
                mGLSurfaceView.getCameraRender().setBeautyParam(defaultBeautyParameter);
            } else {
            if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null)
                mGLSurfaceView.getCameraRender().setBeautyParam(saveBeautyParameter);
        }
    }

    protected float range(int percentage, float start, float end) {
        // Maps 0..100 linearly onto start..end: range(50, 0.5f, 0.8f) gives 0.3 * 50 / 100 + 0.5 =
        // 0.65, and values outside 0..100 extrapolate past the ends.
        return (end - start) * percentage / 100.0f + start;
    }
}
