/*
 * Holds one shared set of per-face detection results, a box and key points for each face, plus a
 * view size, and smooths each new value against the last stored one. Callers size the arrays with
 * initFaceLandMarkResult, then call setFaceBoxInfo for a face before setFaceKeyPoints, because the
 * box call creates the per-face result objects. Two parallel arrays are kept: one is handed to
 * readers, and the other holds the previous smoothed values that the next update blends against.
 */
package com.brilevex.atom2.helper;

import com.brilevex.common.utils.FaceInfo;
import com.brilevex.common.utils.FaceKeyPoint;
import com.brilevex.common.utils.FaceLandMarkResult;

public class FaceDetectInfo {
    private static final String TAG = "FaceDetectInfo";
    private int width;
    private int height;
    /**
     * Returned as-is by getFaceLandMarkResults, and its entries are updated in place, so a reader
     * holding the array sees later frames while the size is unchanged.
     */
    private  FaceLandMarkResult[] faceLandMarkResults;
    private FaceLandMarkResult[] preFaceLandMarkResults;
    private static FaceDetectInfo faceDetectInfo;
    /**
     * Creates the single instance on first use, checking again under the class lock so racing
     * threads build only one.
     */
    public static FaceDetectInfo getInstance() {
        if (faceDetectInfo == null) {
            synchronized (FaceDetectInfo.class) {
                if (faceDetectInfo == null) {
                    faceDetectInfo = new FaceDetectInfo();
                }
            };
        }
        return  faceDetectInfo;
    }

    public void setViewSize(int width,int height) {
        this.width = width;
        this.height = height;
    }
    public int getWidth() { return this.width;}
    public int getHeight() {return this.height;}
    public FaceLandMarkResult[] getFaceLandMarkResults() {
        return  this.faceLandMarkResults;
    }

    /**
     * An array is reallocated only when its length differs from size. With the same size, old
     * entries survive and smoothing carries over between frames. A new size drops all history, so
     * the next values are stored unsmoothed.
     */
    public void initFaceLandMarkResult(int size) {
        if (faceLandMarkResults == null || faceLandMarkResults.length != size) {
            faceLandMarkResults = new FaceLandMarkResult[size];
        }
        if (preFaceLandMarkResults == null || preFaceLandMarkResults.length != size) {
            preFaceLandMarkResults = new FaceLandMarkResult[size];
        }
    }
    public void setFaceBoxInfo(int index, FaceInfo faceInfo) {
        if (faceLandMarkResults == null || faceInfo == null) {
            return;
        }
        if (index >= faceLandMarkResults.length) {
            return;
        }
        if (faceLandMarkResults[index] == null) {
            faceLandMarkResults[index] = new FaceLandMarkResult(null,null);
        }
        if (preFaceLandMarkResults[index] == null) {
            preFaceLandMarkResults[index] = new FaceLandMarkResult(null,null);
        }

        // Smooth against the previous box to reduce jitter
        float x, y,w, h;
        // The new value gets weight 0.25 and the stored one 0.75: a previous x of 100 and a new x
        // of 120 give 105. The first box for an index has no history and is stored as given.
        if (preFaceLandMarkResults[index].faceInfo != null) {
            x =  faceInfo.x * 0.25f+ preFaceLandMarkResults[index].faceInfo.x * 0.75f;
            y = faceInfo.y *0.25f + preFaceLandMarkResults[index].faceInfo.y* 0.75f;
            w =  faceInfo.w * 0.25f+ preFaceLandMarkResults[index].faceInfo.w * 0.75f;
            h = faceInfo.h * 0.25f  + preFaceLandMarkResults[index].faceInfo.h * 0.75f;
        } else {
            x = faceInfo.x;
            y = faceInfo.y;
            w = faceInfo.w;
            h = faceInfo.h;
        }

        // Both arrays get the same smoothed box, so the next frame blends against the smoothed
        // value, not the raw one. The score passes through unsmoothed.
        faceLandMarkResults[index].faceInfo = new FaceInfo(x,y,w,h,faceInfo.score);
        preFaceLandMarkResults[index].faceInfo = new FaceInfo(x,y,w,h,faceInfo.score);
    }
    public static final float SCORE_MAX = 0.9f;

    public void setFaceKeyPoints(int faceIndex,int keyIndex,int num, FaceKeyPoint keyPoint) {
        if (faceLandMarkResults == null || keyPoint == null) {
            return;
        }
        if (faceIndex >= faceLandMarkResults.length) {
            return;
        }
        // num fixes the key point array length only on the first call for a face; later num values
        // are ignored while that array exists.
        if (faceLandMarkResults[faceIndex].keyPoints == null) {
            faceLandMarkResults[faceIndex].keyPoints = new FaceKeyPoint[num];
        }
        if (preFaceLandMarkResults[faceIndex].keyPoints == null) {
            preFaceLandMarkResults[faceIndex].keyPoints = new FaceKeyPoint[num];
        }
        if (keyIndex >= faceLandMarkResults[faceIndex].keyPoints.length){
            return;
        }
        // Smooth against the previous key point to reduce jitter
        float x, y;
        // Uses the same 0.25/0.75 blend as the box, applied to each coordinate of the point.
        if (preFaceLandMarkResults[faceIndex].keyPoints[keyIndex] != null) {
            x =  keyPoint.x * 0.25f+ preFaceLandMarkResults[faceIndex].keyPoints[keyIndex].x * 0.75f;
            y = keyPoint.y *0.25f + preFaceLandMarkResults[faceIndex].keyPoints[keyIndex].y* 0.75f;
        } else {
            x = keyPoint.x;
            y = keyPoint.y;
        }
        faceLandMarkResults[faceIndex].keyPoints[keyIndex] = new FaceKeyPoint(x,y);
        preFaceLandMarkResults[faceIndex].keyPoints[keyIndex] = new FaceKeyPoint(x,y);

    }
}
