/*
 * Stand-in for the phone's cameras (Robolectric has none): registers a back camera "0" and a front
 * camera "1" in Robolectric's CameraManager with the characteristics the camera code reads (stream
 * sizes for preview, video, JPEG, YUV and RAW, high-speed video sizes and fps, fps ranges, ISO,
 * exposure time and compensation ranges, zoom, focus, AE/AWB/scene/effect modes, flash, faces,
 * hardware level, facing), and the legacy Camera infos (facing, orientation) and parameters
 * (preview, video and picture sizes, white balance, zoom, exposure compensation, focus, flash, ISO)
 * that Robolectric's ShadowCamera hands out on open. feedPreviewFrames hands NV21 frames to the
 * preview callback the code set on a legacy camera; deliverFrames puts frames into a camera2
 * target surface that is a codec's input surface (ShadowSurfaceCodec), as a capture session does.
 * With its shadows registered (robolectric.properties), a capture session works as a camera's: each
 * capture puts one image into every ImageReader it targets (a real JPEG for JPEG readers; YUV_420_888 and
 * RAW images with planes holding real buffers) and reports a result (AF locked, AE converged, the
 * request's settings); the camera runs the repeating request (or burst) 30 times a second until it is
 * stopped, into its readers, codec input and recorder surfaces and preview SurfaceTextures (whose
 * timestamps it advances); runFrames runs more frames. ImageReaders work so in NATIVE graphics mode too;
 * a constrained high-speed session makes its request lists.
 */
package com.brilevex.stubs;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class CameraStandIn {
    // HAL formats behind the public ones in a stream configuration map
    private static final int HAL_IMPLEMENTATION_DEFINED = 0x22;
    private static final int HAL_BLOB = 0x21;
    private static final int HAL_YCBCR_420_888 = 0x23;
    private static final int HAL_RAW16 = 0x20;
    private static final long FRAME_30FPS_NS = 33333333L;

    /** Sizes the back camera offers for preview and video, largest first. */
    public static final Size[] BACK_SIZES = {new Size(3840, 2160), new Size(1920, 1080), new Size(1280, 720),
            new Size(1440, 1080), new Size(720, 480), new Size(640, 480)};
    /** Still picture sizes of the back camera. */
    public static final Size[] BACK_PICTURE_SIZES = {new Size(4000, 3000), new Size(4000, 2250), new Size(3840, 2160),
            new Size(2400, 3000), new Size(1920, 1080), new Size(1280, 720), new Size(640, 480)};
    public static final Size[] FRONT_SIZES = {new Size(1920, 1080), new Size(1280, 720), new Size(640, 480)};
    public static final Size[] FRONT_PICTURE_SIZES = {new Size(3264, 2448), new Size(1920, 1080), new Size(640, 480)};
    /** High-speed video of the back camera: size and fps range. */
    private static final int[][] BACK_HIGH_SPEED = {{1920, 1080, 120, 120}, {1280, 720, 240, 240}, {1280, 720, 30, 240}};

    private CameraStandIn() {
    }

    /**
     * Registers both cameras with the CameraManager and the legacy Camera API.
     */
    public static void install(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        ShadowCameraManager shadowManager = Shadow.extract(manager);
        shadowManager.addCamera("0", characteristics(true));
        shadowManager.addCamera("1", characteristics(false));

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        legacyParameters(0, true);
        legacyParameters(1, false);
    }

    /**
     * Puts the legacy parameters of a camera where ShadowCamera.open(id) takes them from.
     */
    @SuppressWarnings("unchecked")
    private static void legacyParameters(int id, boolean back) {
        Camera camera = Shadow.newInstanceOf(Camera.class);
        Camera.Parameters parameters = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ReflectionHelpers.ClassParameter.from(Camera.class, camera));
        Size[] sizes = back ? BACK_SIZES : FRONT_SIZES;
        Size[] pictures = back ? BACK_PICTURE_SIZES : FRONT_PICTURE_SIZES;
        String flat = "preview-size-values=" + join(sizes) + ";preview-size=1280x720"
                + ";video-size-values=" + join(sizes) + ";preferred-preview-size-for-video=1920x1080"
                + ";picture-size-values=" + join(pictures) + ";picture-size=" + pictures[0].getWidth() + "x" + pictures[0].getHeight()
                + ";preview-format=yuv420sp;preview-format-values=yuv420sp,yuv420p"
                + ";picture-format=jpeg;picture-format-values=jpeg"
                + ";preview-frame-rate=30;preview-frame-rate-values=15,24,30"
                + ";preview-fps-range=15000,30000;preview-fps-range-values=(15000,30000),(30000,30000)"
                + ";whitebalance=auto;whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight"
                + ";antibanding=auto;antibanding-values=off,50hz,60hz,auto"
                + ";zoom-supported=true;max-zoom=" + (back ? 30 : 10) + ";zoom=0"
                + ";exposure-compensation=0;min-exposure-compensation=-3;max-exposure-compensation=3;exposure-compensation-step=1"
                + ";focus-mode=" + (back ? "auto;focus-mode-values=auto,continuous-video,continuous-picture" : "fixed;focus-mode-values=fixed")
                + ";flash-mode=off;flash-mode-values=" + (back ? "off,on,auto,torch" : "off")
                + ";iso=auto;iso-values=auto,100,200,400,800,1600"
                + ";max-num-focus-areas=" + (back ? 1 : 0) + ";max-num-metering-areas=1;max-num-detected-faces-hw=5"
                + ";video-stabilization-supported=true;jpeg-quality=95";
        parameters.unflatten(flat);
        java.util.Map<Integer, Camera.Parameters> map =
                ReflectionHelpers.getStaticField(ShadowCamera.class, "cameraParameters");
        map.put(id, parameters);
    }

    private static String join(Size[] sizes) {
        StringBuilder b = new StringBuilder();
        for (Size s : sizes) {
            if (b.length() > 0) b.append(',');
            b.append(s.getWidth()).append('x').append(s.getHeight());
        }
        return b.toString();
    }

    public static CameraCharacteristics characteristics(boolean back) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = Shadow.extract(characteristics);
        Size[] sizes = back ? BACK_SIZES : FRONT_SIZES;
        Size[] pictures = back ? BACK_PICTURE_SIZES : FRONT_PICTURE_SIZES;
        c.set(CameraCharacteristics.LENS_FACING, back ? CameraMetadata.LENS_FACING_BACK : CameraMetadata.LENS_FACING_FRONT);
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, back ? 90 : 270);
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                back ? CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL : CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, back ? 1 : 0);
        c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, back);
        c.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 5);
        c.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[]{
                CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF, CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE});
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamMap(sizes, pictures, back ? BACK_HIGH_SPEED : new int[0][]));
        @SuppressWarnings("unchecked")
        Range<Integer>[] fpsRanges = new Range[]{new Range<>(15, 30), new Range<>(30, 30), new Range<>(24, 24), new Range<>(60, 60)};
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fpsRanges);
        c.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 6400));
        c.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100000L, 1000000000L));
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        c.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, back ? 10f : 0f);
        c.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[]{1.8f});
        c.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{back ? 4.7f : 3.2f});
        c.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        c.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, back
                ? new int[]{CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE}
                : new int[]{CameraMetadata.CONTROL_AF_MODE_OFF});
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AE_MODE_OFF,
                CameraMetadata.CONTROL_AE_MODE_ON, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH});
        c.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AWB_MODE_AUTO,
                CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT, CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT,
                CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT});
        c.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[]{CameraMetadata.CONTROL_SCENE_MODE_DISABLED,
                CameraMetadata.CONTROL_SCENE_MODE_NIGHT});
        c.set(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, new int[]{CameraMetadata.CONTROL_EFFECT_MODE_OFF,
                CameraMetadata.CONTROL_EFFECT_MODE_MONO});
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES, new int[]{
                CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO, CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_50HZ});
        c.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        c.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        Rect active = back ? new Rect(0, 0, 4000, 3000) : new Rect(0, 0, 3264, 2448);
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, active);
        c.set(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE, active);
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR});
        return characteristics;
    }

    private static StreamConfigurationMap streamMap(Size[] sizes, Size[] pictures, int[][] highSpeed) {
        List<StreamConfiguration> configs = new ArrayList<>();
        List<StreamConfigurationDuration> durations = new ArrayList<>();
        List<StreamConfigurationDuration> stalls = new ArrayList<>();
        for (Size s : sizes) {
            add(configs, durations, HAL_IMPLEMENTATION_DEFINED, s);
            add(configs, durations, HAL_YCBCR_420_888, s);
        }
        for (Size s : pictures) {
            add(configs, durations, HAL_BLOB, s);
            stalls.add(new StreamConfigurationDuration(HAL_BLOB, s.getWidth(), s.getHeight(), FRAME_30FPS_NS));
        }
        add(configs, durations, HAL_RAW16, pictures[0]);
        HighSpeedVideoConfiguration[] hs = new HighSpeedVideoConfiguration[highSpeed.length];
        for (int i = 0; i < highSpeed.length; i++) {
            hs[i] = new HighSpeedVideoConfiguration(highSpeed[i][0], highSpeed[i][1], highSpeed[i][2], highSpeed[i][3], 1);
        }
        return new StreamConfigurationMap(configs.toArray(new StreamConfiguration[0]),
                durations.toArray(new StreamConfigurationDuration[0]), stalls.toArray(new StreamConfigurationDuration[0]),
                null, null, null, null, null, null, null, null, null, null, null, null,
                hs, null, true);
    }

    private static void add(List<StreamConfiguration> configs, List<StreamConfigurationDuration> durations, int format, Size s) {
        configs.add(new StreamConfiguration(format, s.getWidth(), s.getHeight(), false));
        durations.add(new StreamConfigurationDuration(format, s.getWidth(), s.getHeight(), FRAME_30FPS_NS));
    }

    /**
     * Puts count frames, intervalUs apart, into the codec input surface a capture session targets.
     */
    public static void deliverFrames(android.view.Surface target, int count, long intervalUs) {
        ShadowSurfaceCodec codec = ShadowSurfaceCodec.forInputSurface(target);
        if (codec == null) {
            throw new IllegalArgumentException("not a codec input surface: " + target);
        }
        long start = System.nanoTime() / 1000;
        for (int i = 0; i < count; i++) {
            codec.queueFrame(start + i * intervalUs, false);
        }
    }

    /**
     * Hands the camera's preview callback count NV21 frames of its preview size (a grey ramp that
     * moves one step a frame).
     */
    public static void feedPreviewFrames(Camera camera, int count) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        ShadowCamera shadowCamera = Shadow.extract(camera);
        int ySize = size.width * size.height;
        for (int n = 0; n < count; n++) {
            byte[] nv21 = new byte[ySize * 3 / 2];
            for (int i = 0; i < ySize; i++) {
                nv21[i] = (byte) ((i % size.width + n) & 0xff);
            }
            for (int i = ySize; i < nv21.length; i++) {
                nv21[i] = (byte) 128;
            }
            shadowCamera.invokePreviewCallback(nv21);
        }
    }

    /**
     * Runs count frames of the repeating request of the open capture session (if any): each puts an
     * image into the request's ImageReader targets and a frame into its codec input surfaces, and
     * reports a result to the request's callback.
     */
    public static void runFrames(int count) {
        for (int i = 0; i < count; i++) {
            Session.Repeating repeating = Session.repeating;
            if (repeating == null) {
                return;
            }
            repeating.run(System.nanoTime());
        }
    }

    /** The camera behind a capture session (Robolectric's only answers calls). */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        private static final AtomicInteger SEQUENCE = new AtomicInteger();
        static volatile Repeating repeating;
        /** Focus is locked from a request that triggers autofocus until one that cancels it. */
        private static volatile boolean focusLocked;

        @RealObject
        private CameraCaptureSession session;

        static final class Repeating {
            final Session session;
            final List<CaptureRequest> requests;
            final CameraCaptureSession.CaptureCallback callback;
            final Handler handler;

            Repeating(Session session, List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
                this.session = session;
                this.requests = requests;
                this.callback = callback;
                this.handler = handler;
            }

            /** One frame time: each request of the burst is one exposure, spread over the frame time. */
            void run(long timeNs) {
                for (int i = 0; i < requests.size(); i++) {
                    session.frame(requests.get(i), callback, handler, timeNs + i * FRAME_30FPS_NS / requests.size());
                }
            }
        }

        /** The camera runs the repeating request at 30 frames (bursts) a second until it is stopped or replaced. */
        private static void startRunning(Repeating mine) {
            repeating = mine;
            Thread camera = new Thread(() -> {
                while (repeating == mine) {
                    mine.run(System.nanoTime());
                    try {
                        Thread.sleep(FRAME_30FPS_NS / 1000000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "camera stand-in");
            camera.setDaemon(true);
            camera.start();
        }

        @Resetter
        public static void reset() {
            repeating = null;
            focusLocked = false;
        }

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            return captureBurst(java.util.Collections.singletonList(request), callback, handler);
        }

        /** The requests are exposed a frame later, as on a phone: what the app does at once comes first. */
        @Implementation
        protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            new Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                for (CaptureRequest request : requests) {
                    frame(request, callback, handler, System.nanoTime());
                }
            }, 33);
            return SEQUENCE.incrementAndGet();
        }

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            return setRepeatingBurst(java.util.Collections.singletonList(request), callback, handler);
        }

        @Implementation
        protected int setRepeatingBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            requests.forEach(Session::autofocus); // its triggers count even when the next request replaces it at once
            startRunning(new Repeating(this, new ArrayList<>(requests), callback, handler));
            return SEQUENCE.incrementAndGet();
        }

        @Implementation
        protected void stopRepeating() {
            Repeating current = repeating;
            if (current != null && current.session == this) {
                repeating = null;
            }
        }

        /** A closed camera device runs no more frames. */
        static void deviceClosed(Object device) {
            Repeating current = repeating;
            if (current != null && ReflectionHelpers.getField(current.session.session, "mDeviceImpl") == device) {
                repeating = null;
            }
        }

        @Implementation
        protected void abortCaptures() {
            stopRepeating();
        }

        @Override
        @Implementation
        protected void close() {
            stopRepeating();
            super.close();
        }

        /**
         * One exposure of request at timeNs: its targets get their images (readers, codec and recorder
         * surfaces, preview SurfaceTextures), then the callback its result.
         */
        void frame(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler, long timeNs) {
            Runnable run = () -> {
                Collection<android.view.Surface> targets = ReflectionHelpers.callInstanceMethod(request, "getTargets");
                for (android.view.Surface target : targets) {
                    ShadowSurfaceCodec codec = ShadowSurfaceCodec.forInputSurface(target);
                    ShadowRecorderStandIn recorder = ShadowRecorderStandIn.forSurface(target);
                    SurfaceTexture texture = Preview.forSurface(target);
                    if (codec != null) {
                        codec.queueFrame(timeNs / 1000, false);
                    } else if (target.getClass().getName().startsWith(ShadowImageReader.class.getName())) {
                        deliverImage(target);
                    } else if (recorder != null) {
                        recorder.frame(timeNs);
                    } else if (texture != null) {
                        Preview preview = Shadow.extract(texture);
                        preview.queue(timeNs);
                    }
                }
                if (callback != null) {
                    callback.onCaptureCompleted(session, request, result(request));
                }
            };
            if (handler == null) {
                run.run();
            } else if (!handler.post(run)) {
                stopRepeating(); // the app's camera thread has ended
            }
        }

        /**
         * Queues one image in the ImageReader whose surface this is and tells its listener, as the reader
         * does: nothing once the reader is closed (Robolectric's close keeps the listener).
         */
        private static void deliverImage(android.view.Surface target) {
            ShadowImageReader shadowReader = ReflectionHelpers.getField(target, "this$0");
            ImageReader reader = ReflectionHelpers.getField(shadowReader, "imageReader");
            java.util.concurrent.atomic.AtomicBoolean valid = ReflectionHelpers.getField(shadowReader, "readerValid");
            if (!valid.get()) {
                return;
            }
            ReflectionHelpers.<java.util.concurrent.atomic.AtomicLong>getField(shadowReader, "availableBuffers").incrementAndGet();
            ReflectionHelpers.<java.util.concurrent.atomic.AtomicLong>getField(shadowReader, "imageCount").incrementAndGet();
            ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
            Handler handler = ReflectionHelpers.getField(reader, "mListenerHandler");
            if (listener == null || handler == null) {
                return;
            }
            handler.post(() -> {
                if (valid.get()) {
                    listener.onImageAvailable(reader);
                }
            });
        }

        /** An autofocus trigger locks focus (start) or releases it (cancel). */
        private static void autofocus(CaptureRequest request) {
            Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
            if (trigger != null && trigger != CaptureRequest.CONTROL_AF_TRIGGER_IDLE) {
                focusLocked = trigger == CaptureRequest.CONTROL_AF_TRIGGER_START;
            }
        }

        private static TotalCaptureResult result(CaptureRequest request) {
            autofocus(request);
            TotalCaptureResultBuilder b = TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.CONTROL_AF_STATE, focusLocked
                            ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED : CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)
                    .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                    .set(CaptureResult.SENSOR_SENSITIVITY, orDefault(request.get(CaptureRequest.SENSOR_SENSITIVITY), 100))
                    .set(CaptureResult.SENSOR_EXPOSURE_TIME, orDefault(request.get(CaptureRequest.SENSOR_EXPOSURE_TIME), FRAME_30FPS_NS))
                    .set(CaptureResult.LENS_FOCUS_DISTANCE, orDefault(request.get(CaptureRequest.LENS_FOCUS_DISTANCE), 0f))
                    .set(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION,
                            orDefault(request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION), 0));
            for (CaptureRequest.Key<Integer> key : new CaptureRequest.Key[]{CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.FLASH_MODE}) {
                Integer value = request.get(key);
                if (value != null) {
                    b.set(new CaptureResult.Key<>(key.getName(), Integer.class), value);
                }
            }
            return b.build();
        }

        private static <T> T orDefault(T value, T fallback) {
            return value != null ? value : fallback;
        }
    }

    /**
     * ImageReader as in LEGACY graphics mode, in NATIVE mode too: Robolectric's native reader only takes
     * RGBA buffers drawn on its surface, while a camera fills JPEG, YUV and RAW readers.
     */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
    }

    /**
     * A preview SurfaceTexture (Robolectric's does nothing): a frame the camera puts on a surface made
     * from it tells its listener a frame is available; updateTexImage latches the latest frame, whose
     * time getTimestamp then gives, as a phone's does (0 before the first frame).
     */
    @Implements(SurfaceTexture.class)
    public static class Preview extends ShadowSurfaceTexture {
        /** Live SurfaceTextures by the name a Surface made from one carries. */
        private static final java.util.Map<String, java.lang.ref.WeakReference<SurfaceTexture>> BY_NAME =
                new java.util.concurrent.ConcurrentHashMap<>();

        @RealObject
        private SurfaceTexture texture;
        private volatile long queuedNs;
        private volatile long latchedNs;

        @Resetter
        public static void reset() {
            BY_NAME.clear();
        }

        @Implementation
        protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode,
                                  java.lang.ref.WeakReference<SurfaceTexture> weakSelf) {
            BY_NAME.put(texture.toString(), weakSelf);
        }

        @Implementation
        protected void release() {
            BY_NAME.remove(texture.toString());
        }

        @Implementation
        protected void updateTexImage() {
            latchedNs = queuedNs;
        }

        @Implementation
        protected long getTimestamp() {
            return latchedNs;
        }

        /** The SurfaceTexture a Surface was made from (new Surface(texture) names it so), or null. */
        static SurfaceTexture forSurface(android.view.Surface surface) {
            String name = ReflectionHelpers.getField(surface, "mName");
            java.lang.ref.WeakReference<SurfaceTexture> ref = name == null ? null : BY_NAME.get(name);
            return ref == null ? null : ref.get();
        }

        void queue(long timeNs) {
            queuedNs = timeNs;
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(java.lang.ref.WeakReference.class, new java.lang.ref.WeakReference<>(texture)));
        }
    }

    /**
     * A constrained high-speed session: its request lists, as createHighSpeedRequestList makes them
     * (one request per 30 fps of the request's top frame rate, marked as a high-speed list). The rest
     * goes to the ordinary session inside it (Session).
     */
    @Implements(className = "android.hardware.camera2.impl.CameraConstrainedHighSpeedCaptureSessionImpl", isInAndroidSdk = false)
    public static class HighSpeedSession {
        @Implementation
        protected List<CaptureRequest> createHighSpeedRequestList(CaptureRequest request) {
            Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
            int count = fps == null ? 1 : Math.max(1, fps.getUpper() / 30);
            ReflectionHelpers.setField(request, "mIsPartOfCHSRequestList", true);
            return java.util.Collections.nCopies(count, request);
        }
    }

    /**
     * The planes of an image an ImageReader hands out (Robolectric's have none): a JPEG of the reader's
     * size for JPEG readers, a grey ramp moving one step per image for YUV_420_888 (planar) and RAW
     * readers.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class SurfaceImage extends ShadowImageReader.ShadowSurfaceImage {
        private static byte[] lastJpeg;
        private static int lastJpegWidth;
        private static int lastJpegHeight;

        @RealObject
        private Image image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) {
            int width = image.getWidth();
            int height = image.getHeight();
            int step = (int) image.getTimestamp();
            switch (image.getFormat()) {
                case ImageFormat.JPEG:
                    return planes(plane(0, 0, jpeg(width, height)));
                case ImageFormat.YUV_420_888: {
                    byte[] y = new byte[width * height];
                    for (int i = 0; i < y.length; i++) {
                        y[i] = (byte) (i % width + step);
                    }
                    byte[] u = new byte[width * height / 4];
                    java.util.Arrays.fill(u, (byte) 128);
                    return planes(plane(width, 1, y), plane(width / 2, 1, u), plane(width / 2, 1, u.clone()));
                }
                default: {
                    byte[] raw = new byte[width * height * 2];
                    for (int i = 0; i < raw.length; i += 2) {
                        raw[i] = (byte) (i / 2 % width + step);
                    }
                    return planes(plane(width * 2, 2, raw));
                }
            }
        }

        /** The planes as the SurfacePlane[] the image keeps. */
        private static Object planes(Image.Plane... planes) {
            Object array = java.lang.reflect.Array.newInstance(planes[0].getClass(), planes.length);
            for (int i = 0; i < planes.length; i++) {
                java.lang.reflect.Array.set(array, i, planes[i]);
            }
            return array;
        }

        private Image.Plane plane(int rowStride, int pixelStride, byte[] data) {
            try {
                Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", true,
                        image.getClass().getClassLoader());
                java.lang.reflect.Constructor<?> c = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
                c.setAccessible(true);
                return (Image.Plane) c.newInstance(image, rowStride, pixelStride, ByteBuffer.wrap(data));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private static synchronized byte[] jpeg(int width, int height) {
            if (lastJpeg == null || lastJpegWidth != width || lastJpegHeight != height) {
                java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(width, height,
                        java.awt.image.BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D g = picture.createGraphics();
                g.setPaint(new java.awt.GradientPaint(0, 0, java.awt.Color.DARK_GRAY, width, height, java.awt.Color.LIGHT_GRAY));
                g.fillRect(0, 0, width, height);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    javax.imageio.ImageIO.write(picture, "jpg", out);
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
                lastJpeg = out.toByteArray();
                lastJpegWidth = width;
                lastJpegHeight = height;
            }
            return lastJpeg;
        }
    }
}
