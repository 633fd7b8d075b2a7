/*
 * Keeps the smoothed per-face boxes and key points for a video path as one shared instance,
 * alongside a view size, a rotation in degrees and a flag saying whether face video may be pushed.
 * The flag and degrees are plain values set and read by callers, and the class does nothing else
 * with them. Results follow a fixed order: initFaceLandMarkResult sizes the arrays, setFaceBoxInfo
 * creates each face's entry, and setFaceKeyPoints then fills that entry. Each stored value blends
 * a quarter of the new input with three quarters of the previous smoothed one.
 */
package com.brilevex.atom2.helper;

import com.brilevex.common.utils.FaceInfo;
import com.brilevex.common.utils.FaceKeyPoint;
import com.brilevex.common.utils.FaceLandMarkResult;

public class FaceDetectInfoVideo {
    private static final String TAG = "FaceDetectInfo";
    private boolean canPushFaceVideo;
    private int width;
    private int height;
    private FaceLandMarkResult[] faceLandMarkResults;
    /**
     * Previous smoothed values, kept at the same length as faceLandMarkResults and written in step
     * with it.
     */
    private FaceLandMarkResult[] preFaceLandMarkResults;
    private static FaceDetectInfoVideo faceDetectInfo;
    /**
     * This field is public and also has a getter and setter, so it can be written both directly
     * and through setVideoDegrees.
     */
    public int videoDegrees;

    /**
     * Lazily creates the one instance, rechecking under the class lock so concurrent first calls
     * don't build two.
     */
    public static FaceDetectInfoVideo getInstance() {
        if (faceDetectInfo == null) {
            synchronized (FaceDetectInfoVideo.class) {
                if (faceDetectInfo == null) {
                    faceDetectInfo = new FaceDetectInfoVideo();
                }
            };
        }
        return  faceDetectInfo;
    }

    public boolean isCanPushFaceVideo() {
        return canPushFaceVideo;
    }

    public void setCanPushFaceVideo(boolean canPushFaceVideo) {
        this.canPushFaceVideo = canPushFaceVideo;
    }

    public int getVideoDegrees() {
        return videoDegrees;
    }

    public void setVideoDegrees(int videoDegrees) {
        this.videoDegrees = videoDegrees;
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
     * Reallocating only on a length change keeps history for a steady face count. A different size
     * clears it, so the next box and points are stored raw.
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
        // These entries are created here and nowhere else, which is why key points for a face are
        // set after its box.
        if (faceLandMarkResults[index] == null) {
            faceLandMarkResults[index] = new FaceLandMarkResult(null,null);
        }
        if (preFaceLandMarkResults[index] == null) {
            preFaceLandMarkResults[index] = new FaceLandMarkResult(null,null);
        }

        // Smooth against the previous box to reduce jitter
        float x, y,w, h;
        // For a previous w of 80 and a new w of 100, the stored w is 80*0.75 + 100*0.25 = 85. With
        // no previous box, the input is copied as is.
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

        // The same smoothed box goes into both arrays, so later frames keep converging from the
        // smoothed value. The score is taken from the input unchanged.
        faceLandMarkResults[index].faceInfo = new FaceInfo(x,y,w,h,faceInfo.score);
        preFaceLandMarkResults[index].faceInfo = new FaceInfo(x,y,w,h,faceInfo.score);
    }

    public void setFaceKeyPoints(int faceIndex,int keyIndex,int num, FaceKeyPoint keyPoint) {
        if (faceLandMarkResults == null || keyPoint == null) {
            return;
        }
        if (faceIndex >= faceLandMarkResults.length) {
            return;
        }
        // The first call for a face sets the array length from num; indices at or past that length
        // are dropped by the check below.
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
        // Each point is blended 0.25 new to 0.75 previous, and the first point at an index is
        // stored raw.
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
