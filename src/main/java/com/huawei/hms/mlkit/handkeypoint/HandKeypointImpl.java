/*
 * Serves hand keypoint detection as a remote delegate stub. initialize unwraps the caller's
 * Context, copies the two model assets into the app files directory and passes their paths to the
 * native detector. detect checks a frame, turns NV21 bytes upright when needed, runs native
 * detection and converts the results into parcels, and destroy releases the native instance. The
 * context field is shared by these calls, so initialize must run before initialModel or
 * copyModelFile. Analytics logging brackets calls through the synchronized beginAnalytics, whose
 * log object detect reads under the same lock.
 */
package com.huawei.hms.mlkit.handkeypoint;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.huawei.hms.feature.dynamic.IObjectWrapper;
import com.huawei.hms.feature.dynamic.ObjectWrapper;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.common.ha.HianalyticsLog;
import com.huawei.hms.mlkit.common.ha.HianalyticsLogProvider;
import com.huawei.hms.mlkit.handkeypoint.common.HandJoinParcel;
import com.huawei.hms.mlkit.handkeypoint.common.HandKeypointFrameParcel;
import com.huawei.hms.mlkit.handkeypoint.common.HandKeypointOptionsParcel;
import com.huawei.hms.mlkit.handkeypoint.common.HandKeypointParcel;
import com.huawei.hms.mlkit.handkeypoint.common.IRemoteHKPDelegate;
import com.huawei.hms.mlkit.handkeypoint.data.HandKeypoint;
import com.huawei.hms.mlkit.handkeypoint.data.HandKeypoints;
import com.huawei.hms.mlkit.handkeypoint.data.ImageData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HandKeypointImpl extends IRemoteHKPDelegate.Stub {
    private static final String TAG = "HandKeyPoint_HandKeyPointImpl";
    private static final String MODEL_KEY_POINT = "HandKeypointDetector.ms";
    private static final String MODEL_DETECT = "HandDetector.ms";

    /**
     * Set from the wrapped object in initialize and reset to null by destroy; initialModel and
     * copyModelFile read it to find the files directory and the assets.
     */
    public Context context;
    /**
     * The native bridge is created once per instance in the constructor, which also loads its
     * library before any method can use it.
     */
    public HandKeypointDetectionJNI detector = null;
    /**
     * Both analytics fields are overwritten by each beginAnalytics call, so detect keeps its own
     * copy of the log it began.
     */
    public HianalyticsLogProvider analyticsProvider = null;
    public HianalyticsLog analyticsLog = null;

    /**
     * Returns the holder's instance, which the JVM creates on the first call because
     * InstanceHolder is not initialized until then.
     */
    public static HandKeypointImpl getInstance() {
        return HandKeypointImpl.InstanceHolder.instance;
    }

    public HandKeypointImpl() {
        detector = new HandKeypointDetectionJNI();
        detector.loadLibrary();
    }

    @Override
    public int destroy() throws RemoteException {
        try {
            SmartLog.i(TAG, "destroy...");
            // Uses the same timer key that initialize starts with initTimer.
            HianalyticsLogProvider.getInstance().reportAndCancelTimer("MLkitHandKeyPoint");
            SmartLog.d(TAG, "unloadModel 00");
            detector.destroyInstance();
            SmartLog.d(TAG, "unloadModel 11");
            // With context cleared, initialModel and copyModelFile need a new initialize call
            // before they can run.
            context = null;
            return 0;
        } catch (Exception e) {
            throw new RemoteException("destroy|destroy failed." + e.getMessage());
        }
    }

    @Override
    public List<HandKeypointParcel> detect(HandKeypointFrameParcel frame, HandKeypointOptionsParcel bundle)
            throws RemoteException {
        try {
            ImageData imageData;

            // The RemoteException thrown here is caught by the Exception handler below and
            // rethrown with the detect failure prefix.
            if (bundle == null) {
                SmartLog.e(TAG, "detect|options is null");
                throw new RemoteException("Argument:bundle must be mandatory");
            }

            if (frame == null) {
                SmartLog.e(TAG, "detect|frame is null");
                throw new RemoteException("Argument:frame must be mandatory");
            }
            // 17 is the NV21 image format
            if (frame.bitmap == null) {
                // The length test runs in long so a large width times height cannot overflow int;
                // a 640 by 480 frame needs at least 640*480*3/2 = 460800 bytes.
                if (frame.bytes == null || frame.width <= 0 || frame.height <= 0
                        || (long) frame.bytes.length < (long) frame.width * frame.height * 3 / 2) {
                    SmartLog.e(TAG, "detect|frame size does not match data");
                    throw new RemoteException("Argument:frame size does not match data");
                }
                int height = frame.height;
                int width = frame.width;
                // Quarter turns 1 and 3 transpose the image, so a 640 wide, 480 high frame is
                // passed on as 480 wide and 640 high.
                if (frame.rotation == 1 || frame.rotation == 3) {
                    height = frame.width;
                    width = frame.height;
                }
                byte[] rotateData = rotateYuv(frame.bytes, frame.width, frame.height, frame.rotation);
                imageData = (ImageData.createFromFrame(rotateData, width, height, frame.rotation,
                        17, frame.bitmap));
            } else {
                // A bitmap frame carries its pixels in the bitmap, so an empty byte array and
                // rotation 0 are passed along with the bitmap's own size.
                imageData = (ImageData.createFromFrame(new byte[0], frame.bitmap.getWidth(), frame.bitmap.getHeight(),
                        0, 17, frame.bitmap));
                SmartLog.i(TAG, "detect|image input.");
            }
            List<HandKeypoints> resultsList = new ArrayList();

	        HianalyticsLog callLog;
	        // Reading analyticsLog under the lock that beginAnalytics holds means a concurrent
	        // call cannot swap the log between this call's begin and its end.
	        synchronized (this) {
	            beginAnalytics(context, bundle.bundle, bundle);
	            callLog = analyticsLog;
	        }
            if (imageData != null) {
                SmartLog.i(TAG, "size of input: " + imageData.getWidth() + "  " + imageData.getHeight()
                        + " rotation: " + imageData.getRotation() + " sceneType: " + bundle.sceneType
                        + " maxHandResults: " + bundle.maxHandResults);
            }
            long t11 = System.currentTimeMillis();
            // The native call fills resultsList; its return code goes to the log below, and the
            // results come from the list.
            int ret = detector.handkeypointDetect(imageData, resultsList, bundle.sceneType, bundle.maxHandResults);
            long t22 = System.currentTimeMillis();
            SmartLog.i(TAG, "hand detect time of rect and kp(native): " + (t22 - t11) + "; return result:", ret + "");
	        // callLog was begun by beginAnalytics above in this call.
	        // This line is reached only when detection does not throw.
	        analyticsProvider.logEnd(callLog);
            return convertResults(resultsList, frame);
        } catch (RuntimeException e) {
            SmartLog.e(TAG, "detect|detect failed." + e.getMessage());
            throw new RemoteException("detect|detect failed." + e.getMessage());
        } catch (Exception e) {
            SmartLog.e(TAG, "detect|detect failed." + e.getMessage());
            throw new RemoteException("detect|detect failed." + e.getMessage());
        }
    }

    // Rotates an NV21 frame by rotation * 90 degrees clockwise; other rotation values return the input unchanged.
    public final byte[] rotateYuv(byte[] yuv, int width, int height, int rotation) {
        // frameSize is the Y plane size and nv the full NV21 size; the chroma plane after Y holds
        // frameSize/2 bytes as interleaved pairs, one pair per 2x2 pixel block.
        int frameSize = width * height;
        int nv = frameSize * 3 / 2;
        byte[] rotated = new byte[frameSize * 3 / 2];

        int i, j;
        int index = 0;
        int tempIndex = 0;
        int temp = 0;
        switch (rotation) {
            case 0:
                // Returns the caller's array itself rather than a copy.
                return yuv;
            case 1:
                // Each output row is one source column read from bottom to top; for width 4 and
                // height 2 the first two bytes are yuv[4] and yuv[0].
                for (i = 0; i < width; i++) {
                    tempIndex = (height - 1) * width + i;
                    temp = tempIndex;
                    for (j = (height - 1); j >= 0; j--) {
                        rotated[index++] = yuv[temp];
                        temp -= width;
                    }
                }

                // Walks chroma pair columns from the rightmost pair (bytes i-1 and i) down all
                // height/2 chroma rows, filling the output from its last byte backward; writing
                // byte i at index and i-1 just before it keeps each pair's order.
                for (index = nv - 1, i = width - 1; i > 0; i -= 2) {
                    temp = frameSize + i;
                    for (j = 0; j < height / 2; j++) {
                        rotated[index--] = yuv[temp];
                        rotated[(index--)] = yuv[(temp - 1)];
                        temp += width;
                    }
                }
                break;
            case 3:
                // Each output row is one source column read top to bottom, rightmost column first;
                // for width 4 and height 2 the first bytes are yuv[3] and yuv[7].
                for (i = width - 1; i >= 0; i--) {
                    for (j = 0; j < height; j++) {
                        rotated[(index++)] = yuv[(j * width + i)];
                    }
                }

                // Chroma pair columns are taken from the rightmost pair leftward and top to
                // bottom, copying byte i-1 before byte i so each pair keeps its order.
                for (i = width - 1; i > 0; i -= 2) {
                    for (j = 0; j < height / 2; j++) {
                        rotated[(index++)] = yuv[(frameSize + j * width + i - 1)];
                        rotated[(index++)] = yuv[(frameSize + j * width + i)];
                    }
                }
                break;
            case 2:
                // A half turn reverses the Y plane byte by byte.
                for (i = frameSize - 1; i >= 0; i--) {
                    rotated[(index++)] = yuv[i];
                }

                // Chroma pairs are reversed as units, so a0 b0 a1 b1 becomes a1 b1 a0 b0 and each
                // pair keeps its inner order.
                for (i = nv - 1; i >= frameSize; i -= 2) {
                    rotated[(index++)] = yuv[(i - 1)];
                    rotated[(index++)] = yuv[i];
                }
                break;
            default:
                return yuv;
        }
        return rotated;
    }

    public int initialModel(int sceneType) throws RemoteException {
        long t1 = System.currentTimeMillis();
        // Both models are copied before the native initialize call because it receives their paths
        // in the files directory; a failed copy throws RemoteException and stops initialization.
        copyModelFile(MODEL_DETECT);
        copyModelFile(MODEL_KEY_POINT);
        String detectModelPath = context.getFilesDir().getAbsolutePath() + File.separator + MODEL_DETECT;
        String keyPointModelPath = context.getFilesDir().getAbsolutePath() + File.separator + MODEL_KEY_POINT;

        int result = detector.initialize(this.context.getAssets(), detectModelPath, keyPointModelPath, sceneType);
        long t2 = System.currentTimeMillis();
        SmartLog.i(TAG, "initialize model time(YG): " + (t2 - t1));
        return result;
    }

    @Override
    public int initialize(IObjectWrapper iObjectWrapper, HandKeypointOptionsParcel bundle) throws RemoteException {
	// This timer is reported and cancelled under the same key by destroy.
	HianalyticsLogProvider.getInstance().initTimer("MLkitHandKeyPoint");
        int result = 0;
        this.context = ((Context) ObjectWrapper.unwrap(iObjectWrapper));
        int sceneType = 0;
        // Without options the scene type stays 0 and no analytics log is begun here.
        if (bundle != null) {
	        beginAnalytics(this.context, bundle.bundle, bundle);
            sceneType = bundle.sceneType;
	    }
        SmartLog.i(TAG, "initialize|[huawei_module_mlkit_handkeypoint]|[20100300]");

        result = initialModel(sceneType);
        // Any negative native result is reported as -1, and zero or a positive result becomes 0.
        if (result < 0) {
            SmartLog.e(TAG, "initialize|initialize fail! result is:", result + "");
            return -1;
        }
        return 0;
    }

    public void copyModelFile(String modelName) throws RemoteException {
        String fileName = context.getFilesDir().getAbsolutePath() + File.separator + modelName;
        File outFile = new File(fileName);
        // A stale copy is removed first; if delete fails only a warning is logged, and opening the
        // FileOutputStream still truncates the file.
        if (outFile.exists()) {
            if (!outFile.delete()) {
                SmartLog.w(TAG, "initialize|delete file failed.");
            }
        }
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        // Opening the asset comes before the output stream, so a missing asset fails before any
        // output file is created.
        try {
            inputStream = context.getAssets().open(modelName);
        } catch (RuntimeException e) {
            SmartLog.e(TAG, "initialize|initialize fail! Model copy failed.");
            throw new RemoteException("initialize|initialize fail! Model copy failed.");
        } catch (Exception e) {
            SmartLog.e(TAG, "initialize|initialize fail! Model load failed.");
            throw new RemoteException("initialize|initialize fail! Model load failed.");
        }
        try {
            fileOutputStream = new FileOutputStream(outFile);
            // Copies in 1024-byte chunks until read returns -1 at the end of the asset.
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            while ((byteCount = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, byteCount);
            }
            fileOutputStream.flush();
        } catch (RuntimeException e) {
            SmartLog.e(TAG, "initialize|initialize fail! Model copy failed.");
            throw new RemoteException("initialize|initialize fail! Model copy failed.");
        } catch (Exception e) {
            SmartLog.e(TAG, "initialize|initialize fail! Model load failed.");
            throw new RemoteException("initialize|initialize fail! Model load failed.");
        } finally {
            // Both streams are closed in finally even after a failed copy, and a close error
            // becomes its own RemoteException.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    SmartLog.e(TAG, "initialize|initialize fail! Read model failed.");
                    throw new RemoteException("initialize|initialize fail! Read model failed.");
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    SmartLog.e(TAG, "initialize|initialize fail! Write model failed.");
                    throw new RemoteException("initialize|initialize fail! Write model failed.");
                }
            }
        }
    }

    public List<HandKeypointParcel> convertResults(List<HandKeypoints> resultsList, HandKeypointFrameParcel frame) {
        List<HandKeypointParcel> results = new ArrayList();
        // Empty input yields a new empty list.
        if (resultsList.size() == 0) {
            return results;
        }
        // Each detected hand becomes one parcel holding its keypoints in native order as
        // HandJoinParcel values of x, y, score and type, along with the hand's score and rect.
        for (HandKeypoints result : resultsList) {
            List<HandKeypoint> handKeypoints = result.handKeypoints;
            List<HandJoinParcel> handJoinParcels = new ArrayList();
            for (HandKeypoint handKeypoint : handKeypoints) {
                handJoinParcels.add(new HandJoinParcel(handKeypoint.pointX, handKeypoint.pointY,
                    handKeypoint.score, handKeypoint.type));
            }
            results.add(new HandKeypointParcel(handJoinParcels, result.score, result.rect));
        }
        return results;
    }

    /**
     * Holder class that keeps the shared instance from being built until getInstance first touches
     * it.
     */
    private static final class InstanceHolder {
        public static HandKeypointImpl instance = new HandKeypointImpl();
    }

    /**
     * Synchronized on this, matching the block in detect, so setting analyticsProvider and
     * analyticsLog never interleaves with detect reading them.
     */
    public final synchronized void beginAnalytics(Context context, Bundle mBundle, HandKeypointOptionsParcel mOption) {
        analyticsProvider = HianalyticsLogProvider.getInstance();
        analyticsLog = analyticsProvider.logBegin(context, mBundle)
                .setModuleName("MLkitHandKeyPoint")
                .setApiName("MLkitHandKeyPoint")
                .setApkVersion("2.1.0.300");
    }
}
