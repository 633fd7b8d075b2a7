/*
 * Shows a live camera2 preview in a texture view and sends JPEG frames from an ImageReader through
 * a background handler to disk and, as a downscaled bitmap, to the UI thread. Control starts in
 * onResume, which starts the background handler thread. The texture listener then reads the
 * camera's characteristics, sizes the ImageReader and opens the camera, and the open callback
 * builds the preview request and creates a session whose configured callback starts the repeating
 * preview. The preview request builder and the session are shared state: the exposure, ISO, focus
 * and flash controls edit the builder and resend it through updatePreview. Switching cameras
 * closes the session and device and repeats the open sequence for the other id, while onStop
 * closes the device, stops the handler thread and releases the reader.
 */
package com.brilevex.snoppam1.fragment;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioAttributes;
import android.media.Image;
import android.media.ImageReader;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.activity.CameraActivity;
import com.brilevex.snoppam1.utils.CompareSizeByArea;
import com.brilevex.snoppam1.widget.AutoFitTextureView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One camera pipeline exists at a time: cameraId selects it, and the device, session, reader and
 * handler fields all refer to that pipeline until it is closed.
 */
public class CameraDisplayFragment extends Fragment implements View.OnClickListener {

    private AutoFitTextureView mTextureView;
    private final static String TAG = "CameraDisplayFragment";
    private ImageButton mButton;
    private TextView mLookPicture;
    private TextView mAdjustExposure;
    private TextView mAdjustFocus;
    private TextView mAdjustISO;
    private TextView mAdjustWhite;
    private CameraManager manager;
    private Context mContext;
    private Size mPreViewSize;
    private CameraActivity mActivity;
    private CameraDevice mCameraDevice;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private ImageView mChangeCameraId;
    /**
     * Camera id passed to the manager; changeCameraId flips it between "0" and "1" and never sets
     * any other value.
     */
    private String cameraId = "0";
    private RelativeLayout mFlash;
    /**
     * Characteristics of the camera named by cameraId, re-read whenever that camera is opened or
     * switched to; the control handlers read their ranges from it.
     */
    private CameraCharacteristics mCameraCharacteristics;
    /**
     * Preview request created in onOpened; every control edits it in place and updatePreview
     * resends it, so settings from different controls accumulate.
     */
    private CaptureRequest.Builder mPreviewBuilder;

    private ImageReader mImageReader;
    private CameraCaptureSession mCameraSession;
    private TextView mTvFlashState;
    private SeekBar mSbControlValue;

    /**
     * Index into the list built by getExposureList, not a compensation value; it holds 3 until the
     * camera opens, is set to -lower then, and becomes progress / 100 whenever the seek bar is
     * released.
     */
    private int mExposureOldValue = 3;
    private TextView mTvShowSeekReal;

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "调用 onDestroy 方法");
    }

    /**
     * Runs on mHandler once both surfaces are configured; storing the session here is what lets
     * updatePreview, changeCameraId and onDestroyView reach it later.
     */
    private CameraCaptureSession.StateCallback mSessionStateCallBack = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            try {
                mCameraSession = session;
                // A repeating request with no capture callback keeps frames flowing to the texture
                // surface until it is replaced or the session is closed.
                session.setRepeatingRequest(mPreviewBuilder.build(), null, mHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {

        }
    };
    /**
     * Rebuilds the request from the current builder and replaces the repeating request, so builder
     * changes apply to following frames. If no session is configured yet, mCameraSession is null
     * and the resulting exception is caught by the general handler and logged.
     */
    private void updatePreview(){
        try {
            mCameraSession.setRepeatingRequest(mPreviewBuilder.build(), null, mHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
            Log.i("updatePreview","ExceptionExceptionException");
        }
    }
    /**
     * Handles both the first open and every camera switch; all its callbacks run on mHandler
     * because openCamera receives that handler.
     */
    private CameraDevice.StateCallback cameraOpenCallBack = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            Log.d(TAG, "相机已经打开");
            try {
                mCameraDevice = camera;
                mPreviewBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);


                Float aFloat = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                Integer integer = mCameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

                Log.d(TAG, "aFloat1 = " + aFloat + " ;integer2 = " + integer);

                Log.d(TAG, "name2 = " + CaptureRequest.SENSOR_FRAME_DURATION.getName());

              int []  ints = mCameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                for (int num:ints
                     ) {
                    Log.d(TAG, "num = " + num);
                }
                List<CaptureResult.Key<?>> availableCaptureResultKeys = mCameraCharacteristics.getAvailableCaptureResultKeys();
                for (CaptureResult.Key<?> key: availableCaptureResultKeys
                     ) {
                }

                Integer integer1 = mPreviewBuilder.get(CaptureRequest.SENSOR_SENSITIVITY);
                Log.d(TAG, "integer1 = " + integer1);
                SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
                // The buffer size is set before the texture is wrapped in a Surface so the camera
                // sends the chosen preview size to it.
                surfaceTexture.setDefaultBufferSize(mPreViewSize.getWidth(), mPreViewSize.getHeight());
                Surface surface = new Surface(surfaceTexture);
                String name1 = CaptureRequest.CONTROL_AE_MODE.getName();
                String name2 = CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE.getName();
                Log.d(TAG, "name 1 = " + name1 + " ;name2 = " + name2);

                List<CaptureRequest.Key<?>> availableCaptureRequestKeys = mCameraCharacteristics.getAvailableCaptureRequestKeys();

                for (CaptureRequest.Key key:availableCaptureRequestKeys
                     ) {
                    String name = key.getName();

                }
                Log.i(TAG,"=================================");
                Float aFloat1 = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                Log.i(TAG,"aFloat = "+aFloat1+" ;minimumLens = ");
                // Compensation starts at 0, whose index in the list running from lower to upper is
                // -lower; for a range of -6..6 that is index 6, the middle of the list.
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,0);
                mExposureOldValue = -getExposureRange().getLower();
                Integer integer2 = mPreviewBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
                Log.d(TAG, "integer = " + integer2);

                int length = mPreviewBuilder.get(CaptureRequest.CONTROL_AWB_REGIONS).length;
                Log.d(TAG, "length =" +length);
                // Only the texture surface is a target of the preview request, so the repeating
                // preview does not fill the ImageReader; the reader's surface is still given to
                // the session so a capture request can target it without reconfiguring.
                mPreviewBuilder.addTarget(surface);
                camera.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()),
                        mSessionStateCallBack, mHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.d(TAG, "相机连接断开");
            camera.close();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.d(TAG, "相机打开失败");
            camera.close();
        }
    };
    /**
     * Runs on mHandler. Each acquired Image is handed to an ImageSaver queued on the same thread
     * and holds one of the reader's slots (2, or 5 after a switch) until the saver closes it.
     */
    private ImageReader.OnImageAvailableListener onImageAvaiableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {

            mHandler.post(new ImageSaver(reader.acquireNextImage()));


        }
    };
    /**
     * Entry point of the open sequence, also invoked directly from onResume when the texture
     * already exists. It relies on mContext from onActivityCreated and mHandler from initLooper.
     */
    private TextureView.SurfaceTextureListener mSurfacetextlistener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.d(TAG, "调用 texture 的监听 onSurfaceTextureAvailable");
            if (manager == null) {
                manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            }
            try {
                mCameraCharacteristics = manager.getCameraCharacteristics(cameraId);

                StreamConfigurationMap configs = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // The JPEG size is the maximum of the supported JPEG sizes under
                // CompareSizeByArea, while the preview takes the first size listed for
                // SurfaceTexture output.
                Size max = Collections.max(Arrays.asList(configs.getOutputSizes(ImageFormat.JPEG)), new CompareSizeByArea());
                Size[] previewSize = configs.getOutputSizes(SurfaceTexture.class);
                mPreViewSize = previewSize[0];
                // At most 2 images can be acquired from this reader before one of them is closed.
                mImageReader = ImageReader.newInstance(max.getWidth(), max.getHeight(), ImageFormat.JPEG, 2);
                mImageReader.setOnImageAvailableListener(onImageAvaiableListener, mHandler);
                if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Without camera permission the camera is not opened
                    return;
                }
                // The result arrives in cameraOpenCallBack on mHandler.
                manager.openCamera(cameraId, cameraOpenCallBack, mHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };
    private View.OnClickListener picOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The host activity is cast to CameraActivity; the texture listener uses both fields, so they
     * must be set before it runs.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        mActivity = (CameraActivity) mContext;
    }

    /**
     * A fresh handler thread is started on each resume because onStop ends the previous one. If
     * the texture already exists its listener will not fire again, so the open sequence is started
     * directly, but only when no camera device is held.
     */
    @Override
    public void onResume() {
        super.onResume();
        initLooper();
        if (!mTextureView.isAvailable()) {
            mTextureView.setSurfaceTextureListener(mSurfacetextlistener);
        } else if (mCameraDevice == null) {
            mSurfacetextlistener.onSurfaceTextureAvailable(mTextureView.getSurfaceTexture(),
                    mTextureView.getWidth(), mTextureView.getHeight());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "掉用 onStop ");
        closeCamera();
    }

    /**
     * Order matters: the device closes first, then quitSafely and join let already-queued work
     * such as an ImageSaver finish before the reader that owns its Image is closed.
     */
    private void closeCamera() {
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mHandler != null) {
            try {
                mHandlerThread.quitSafely();
                mHandlerThread.join();
                mHandlerThread = null;
                mHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }

    }

    /**
     * Camera callbacks, reader callbacks and ImageSaver all run on this thread's looper.
     */
    private void initLooper() {
        mHandlerThread = new HandlerThread("Ceamera3");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, null);
        // Handler(Callback) binds to the calling thread's looper, here the main thread, so
        // InnerCallBack receives decoded bitmaps on the UI thread.
        mUIHandler = new Handler(new InnerCallBack());
        // The click sound is the system camera shutter file, played with sonification attributes.
        ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
        AudioAttributes.Builder builder = new AudioAttributes.Builder();
        builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
        ringtone.setAudioAttributes(builder.build());
        initView(view);
        initEvent();
        return view;
    }

    /**
     * Closes the device through the session, then the session itself; closeCamera in onStop may
     * already have closed that device.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mCameraSession != null) {
            mCameraSession.getDevice().close();
            mCameraSession.close();
        }
    }

    private void initView(View view) {
        mTextureView = (AutoFitTextureView) view.findViewById(R.id.camera_surfaceview);
        mButton = (ImageButton) view.findViewById(R.id.btn_shutter);
        mLookPicture = (TextView) view.findViewById(R.id.look_picture);
        mAdjustExposure = (TextView) view.findViewById(R.id.adjust_exposure);
        mAdjustFocus = (TextView) view.findViewById(R.id.adjust_focus);
        mAdjustISO = (TextView) view.findViewById(R.id.adjust_iso);
        mAdjustWhite = (TextView) view.findViewById(R.id.adjust_wb);
        mChangeCameraId = (ImageView) view.findViewById(R.id.change_camera);
        mTvFlashState = (TextView) view.findViewById(R.id.tv_change_flash);
        mTvFlashState.setText("off");
        mFlash = (RelativeLayout) view.findViewById(R.id.flash);
        mSbControlValue = (SeekBar) view.findViewById(R.id.sb_control_value);
        mTvShowSeekReal = (TextView) view.findViewById(R.id.text_show_barnum);
    }

    /**
     * The texture listener is registered here, and onResume registers it again when the texture is
     * not yet available.
     */
    private void initEvent() {
        mLookPicture.setOnClickListener(this);
        mTextureView.setSurfaceTextureListener(mSurfacetextlistener);
        mButton.setOnClickListener(this);
        mAdjustFocus.setOnClickListener(this);
        mAdjustISO.setOnClickListener(this);
        mAdjustWhite.setOnClickListener(this);
        mAdjustExposure.setOnClickListener(this);
        mChangeCameraId.setOnClickListener(this);
        mFlash.setOnClickListener(this);
    }

    /**
     * Replaces any earlier listener on the shared seek bar, so only the most recently selected
     * control receives values. A value is reported only when the user releases the bar, not while
     * dragging.
     */
    private void adjustValueFormSeek(setOnSeekBarChangeListen seekbarListen) {
        mSbControlValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                seekbarListen.onSeekBaeChangeListen(progress);
            }
        });
    }

    /**
     * Callback through which adjustValueFormSeek passes the released seek bar progress to the
     * active control.
     */
    interface setOnSeekBarChangeListen {
        void onSeekBaeChangeListen(int progress);
    }

    /**
     * Flips between ids "0" and "1", closes the current session and device, then repeats the
     * texture listener's steps for the new id. The new device arrives in cameraOpenCallBack, which
     * creates a new preview request, so earlier control settings do not carry over.
     */
    private void changeCameraId() {
        cameraId = "0".equals(cameraId) ? "1" : "0";
        if (mCameraSession != null) {
            mCameraSession.close();
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
        }
        mCameraSession = null;
        mCameraDevice = null;
        try {
            mCameraCharacteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap s =
                    mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);//获取所有输出格式
            Size jpegSize = Collections.max(Arrays.asList(s.getOutputSizes(ImageFormat.JPEG)), new CompareSizeByArea());//获取输出尺寸的最大值
            Size[] previewSizes = s.getOutputSizes(SurfaceTexture.class);

            mPreViewSize = previewSizes[0];

            // The previous reader is closed before being replaced by one sized for the new
            // camera's largest JPEG output.
            if (mImageReader != null) {
                mImageReader.close();
            }
            mImageReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 5);//最多同时获得5个image
            mImageReader.setOnImageAvailableListener(onImageAvaiableListener, mHandler);

            if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Without camera permission the camera is not opened
                return;
            }
            manager.openCamera(cameraId, cameraOpenCallBack, mHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Dispatches on the clicked view's id; the four adjustment labels are recoloured so the
     * selected one is yellow and the others white.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.look_picture) {

        } else if (id == R.id.btn_shutter) {

        } else if (id == R.id.change_camera) {
            changeCameraId();
        } else if (id == R.id.adjust_wb) {
            mAdjustISO.setTextColor(Color.WHITE);
            mAdjustFocus.setTextColor(Color.WHITE);
            mAdjustWhite.setTextColor(Color.YELLOW);
            mAdjustExposure.setTextColor(Color.WHITE);
            // Logs how many auto white balance modes the current camera lists.
            Log.d(TAG,"ints = "+mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES).length);

        } else if (id == R.id.adjust_exposure) {
            mAdjustISO.setTextColor(Color.WHITE);
            mAdjustFocus.setTextColor(Color.WHITE);
            mAdjustWhite.setTextColor(Color.WHITE);
            mAdjustExposure.setTextColor(Color.YELLOW);
            mSbControlValue.setVisibility(View.VISIBLE);
            Range<Integer> integerRange = getExposureRange();
            int max = integerRange.getUpper();
            int min = integerRange.getLower();
            // The seek bar works in hundredths of a list index. For a compensation range of
            // -12..12, max is 2400 and the starting progress after opening is 1200, which is index 12.
            initSeekBar((max - min) * 100, mExposureOldValue * 100);
            Log.d(TAG, "maxmax = " + max + " ;minmin = " + min);
            String name = CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION.getName();
            Log.d(TAG, "name = " + name);
            List<Integer> exposureList = getExposureList(min, max);
            // mExposureOldValue is an index into exposureList, not a compensation value. After
            // opening it is -lower, which shows 0.
            mTvShowSeekReal.setText(exposureList.get(mExposureOldValue)+"");
            // For a range of -12..12, releasing at progress 1850 gives index 18 and compensation
            // 6; progress 2400 gives index 24, the last entry, which is 12.
            adjustValueFormSeek(new setOnSeekBarChangeListen() {

                @Override
                public void onSeekBaeChangeListen(int progress) {
                    // Integer division drops the remainder, so progress 1299 still maps to index
                    // 12.
                    mExposureOldValue = progress / 100;
                    int exopsure = exposureList.get(mExposureOldValue);
                    Log.d(TAG, "exopsure = " + exopsure);
                    mTvShowSeekReal.setText(""+exopsure);
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exopsure);
                    updatePreview();
                }
            });
        } else if (id == R.id.adjust_iso) {
            mAdjustISO.setTextColor(Color.YELLOW);
            mAdjustFocus.setTextColor(Color.WHITE);
            mAdjustWhite.setTextColor(Color.WHITE);
            mAdjustExposure.setTextColor(Color.WHITE);

            // With AE mode OFF, the manual sensitivity of 100 is used instead of an auto-exposed
            // value. The request is resent so the change takes effect.
            mPreviewBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, 100);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            updatePreview();
            Log.d(TAG, "name1 = " + CaptureRequest.SENSOR_SENSITIVITY.getName());
            Log.d(TAG, "name2= " + CaptureRequest.CONTROL_AE_MODE.getName());

            Range<Integer> sensitivityRange = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            Integer sensitivity = mPreviewBuilder.get(CaptureRequest.SENSOR_SENSITIVITY);

        } else if (id == R.id.adjust_focus) {
            mAdjustFocus.setTextColor(Color.YELLOW);
            mAdjustISO.setTextColor(Color.WHITE);
            mAdjustWhite.setTextColor(Color.WHITE);
            mAdjustExposure.setTextColor(Color.WHITE);
            // Autofocus, automatic control mode and no colour effect are set together and sent in
            // one updatePreview call.
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            mPreviewBuilder.set(CaptureRequest.LENS_FOCAL_LENGTH, 1f);
            Rect rect = new Rect();
            rect.set(0, 0, 600, 1200);
            mPreviewBuilder.set(CaptureRequest.CONTROL_MODE,CaptureRequest.CONTROL_MODE_AUTO);
            mPreviewBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_OFF);
            updatePreview();
            // Logs the sensor's active pixel array and its centre; an array of 0,0,4000,3000 has
            // its centre at 2000,1500.
            Rect showRect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            int centerX = showRect.centerX();
            int centerY = showRect.centerY();

            Log.i(TAG,"bottom = "+showRect.bottom+" ;left = " +showRect.left+" ;right = " +showRect.right+" ;top = " +showRect.top);
            Log.i(TAG,"centerX = "+centerX+" ;centerY = " +centerY);
            int maxZoom = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).intValue();
            float[] focalLength = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS
            );

        } else if (id == R.id.flash) {
            // Cycles 0, 1, 2 and back to 0, which are the values of FLASH_MODE_OFF,
            // FLASH_MODE_SINGLE and FLASH_MODE_TORCH; the label shows the new mode.
            if (mFlashMode == 0) {
                mFlashMode = 1;
                mTvFlashState.setText("single");
            } else if (mFlashMode == 1) {
                mFlashMode = 2;
                mTvFlashState.setText("touch");
            } else if (mFlashMode == 2) {
                mFlashMode = 0;
                mTvFlashState.setText("off");
            }
            // FLASH_MODE is honored only while AE mode is ON or OFF, so AE is forced ON here. The
            // builder is then resent.
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            mPreviewBuilder.set(CaptureRequest.FLASH_MODE, mFlashMode);
            updatePreview();
        }
    }
    /**
     * Flash mode kept between clicks and written into the request on each flash click.
     */
    private int mFlashMode = 0;
    /**
     * Shows the shared seek bar with the given upper bound and position.
     */
    private void initSeekBar(int max,int progress) {
        mSbControlValue.setVisibility(View.VISIBLE);
        mSbControlValue.setMax(max);
        mSbControlValue.setProgress(progress);
    }

    /**
     * Lists every integer from lower to upper inclusive, so index i holds lower + i; a range of
     * -2..2 gives [-2, -1, 0, 1, 2]. If lower exceeds upper the list is empty.
     */
    private List getExposureList(int lower, int upper) {
        List<Integer> list = new ArrayList<>();

        for (int i = lower; i <= upper; i++) {
            list.add(i);
        }
        return list;
    }

    /**
     * Supported exposure compensation range, in steps, taken from the current camera's
     * characteristics.
     */
    private Range<Integer> getExposureRange() {
        Range<Integer> exposureRange = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        return exposureRange;
    }

    private Ringtone ringtone;

    /**
     * Stopping first makes the click restart from the beginning if it is still playing.
     */
    public void shootSound() {
        ringtone.stop();
        ringtone.play();
    }

    /**
     * Runs on mHandler: writes one JPEG Image to a file, sends a downscaled bitmap to the UI
     * handler and closes the Image whether or not writing succeeds.
     */
    private class ImageSaver implements Runnable {

        Image reader;

        public ImageSaver(Image image) {
            this.reader = image;
        }

        @Override
        public void run() {
            Log.d(TAG, "正在保存图片");
            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

            directory = directory.getAbsoluteFile();

            File fileName = Environment.getExternalStorageDirectory();
            // Files go to a fixed folder under the external storage root, created on first use,
            // and each is named by the current time in milliseconds.
            String path = fileName + "/com.jk.www.mycamera3";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, System.currentTimeMillis() + ".jpg");
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(file);
                // A JPEG Image has a single plane whose buffer holds the compressed file, so its
                // bytes are written out unchanged.
                ByteBuffer byteBuffer = reader.getPlanes()[0].getBuffer();
                byte[] byteArray = new byte[byteBuffer.remaining()];

                byteBuffer.get(byteArray);
                BitmapFactory.Options options = new BitmapFactory.Options();

                // BitmapFactory rounds inSampleSize down to a power of two, so 50 acts as 32: a
                // 4000 by 3000 JPEG decodes to about 125 by 94 pixels.
                options.inSampleSize = 50;

                Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray,0,byteArray.length,options);
                // The bitmap goes to the UI handler before the bytes are written to the file.
                Message message = Message.obtain(mUIHandler,SETIMAGE,bitmap);
                message.sendToTarget();
                fileOutputStream.write(byteArray);

                Log.d(TAG, "保存图片完成");

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing the Image returns its slot to the ImageReader even when writing fails.
                if (reader != null) {
                    reader.close();
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // 处理message的回调
    private static final int SETIMAGE = 1;
    /**
     * Handles SETIMAGE messages on the main thread by logging the bitmap size. Returning false
     * lets the Handler's own handleMessage run as well.
     */
    private class InnerCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what ==SETIMAGE){
                Bitmap bitmap = (Bitmap) msg.obj;
                // getByteCount() / 1024 gives whole kilobytes; a 125 by 94 bitmap at four bytes
                // per pixel is 47000 bytes, logged as 45.
                Log.d(CameraDisplayFragment.TAG,"bitmap = "+bitmap.getByteCount()/1024);
            }

            return false;
        }
    }

    /**
     * Bound to the main looper in onCreateView; ImageSaver sends messages to it from the
     * background thread.
     */
    private Handler mUIHandler;
    private ImageView mThumbnail;
}
