/*
 * Holds one shared set of per-frame pose results and smooths each new bounding box and keypoint
 * against the previous frame, blending 25% of the new value with 75% of the stored one. Two
 * parallel arrays are kept: mSimplePoseResults is handed to callers, and preSimplePoseResults is
 * the history the next frame blends with. initSimplePoseResult must run first, and
 * setSimplePoseBoxInfo must run for an index before setSimplePosePoints, because only the box
 * setter creates the result objects. setLegs separately derives smoothed hip/knee/ankle points and
 * a six-point torso outline from a 17-point pose, but only when the person's box grows. test()
 * then reorders the shoulder and hip pairs in the output by x.
 */
package com.brilevex.atom2.helper;

import android.graphics.PointF;

import com.brilevex.common.utils.SimplePoseBoxInfo;
import com.brilevex.common.utils.SimplePosePoint;
import com.brilevex.common.utils.SimplePoseResult;

public class SimplePoseInfoVideo {

    private static final String TAG = "SimplePoseInfo";
    /**
     * Created lazily by getInstance; every caller then shares the same smoothing state.
     */
    private static SimplePoseInfoVideo simplePoseInfo = null;

    private int width;
    private int height;

    /**
     * Smoothed results returned to callers; test() may swap entries here without touching the
     * history array.
     */
    private SimplePoseResult[] mSimplePoseResults;
    /**
     * Previous-frame history that supplies the 0.75 weight; it holds its own copies, so edits to
     * the output array never change the next frame's blend.
     */
    private SimplePoseResult[] preSimplePoseResults;

    private boolean isClearSimplePose;

    private boolean canPushSimpleVideo;
    public int videoDegrees;

    private boolean hasPersonLeg;
    /**
     * Six points from keypoints 11 to 16 in order, returned as the live array, so a caller holding
     * it sees each later update.
     */
    private PointF[] legs;
    private PointF[] waists;

    /**
     * Scratch points reused on every setLegs call to avoid new allocations per frame.
     */
    private PointF pointF_1;
    private PointF pointF_2;
    private PointF pointF_3;
    private PointF pointF_4;
    private PointF pointF_5;
    private PointF pointF_6;
    private PointF[] preLegs;

    private PointF pointF_waist_1;
    private PointF pointF_waist_2;
    private PointF pointF_waist_3;
    private PointF pointF_waist_4;
    private PointF pointF_waist_5;
    private PointF pointF_waist_6;
    private PointF[] preWaists;

    /**
     * Largest box area seen since the last clearPrePersonArea; setLegs only updates when a box
     * beats it.
     */
    private float prePersonArea;

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from creating two instances.
     */
    public static SimplePoseInfoVideo getInstance() {
        if (simplePoseInfo == null) {
            synchronized(SimplePoseInfoVideo.class) {
                if (simplePoseInfo == null) {
                    simplePoseInfo = new SimplePoseInfoVideo();
                }
            }
        }
        return simplePoseInfo;
    }

    public boolean isCanPushSimpleVideo() {
        return canPushSimpleVideo;
    }

    public void setCanPushSimpleVideo(boolean canPushSimpleVideo) {
        this.canPushSimpleVideo = canPushSimpleVideo;
    }

    public int getVideoDegrees() {
        return videoDegrees;
    }

    public void setVideoDegrees(int videoDegrees) {
        this.videoDegrees = videoDegrees;
    }

    public void setViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isClearSimplePose() {
        return isClearSimplePose;
    }

    public void setClearSimplePose(boolean clearSimplePose) {
        isClearSimplePose = clearSimplePose;
    }

    public SimplePoseResult[] getmSimplePoseResults() {
        return mSimplePoseResults;
    }

    /**
     * Reallocates only when count changes, which drops all smoothing history; with an unchanged
     * count the old entries survive, so smoothing carries on across frames.
     */
    public void initSimplePoseResult(int count) {
        if (mSimplePoseResults == null || mSimplePoseResults.length != count) {
            mSimplePoseResults = new SimplePoseResult[count];
        }
        if (preSimplePoseResults == null || preSimplePoseResults.length != count) {
            preSimplePoseResults = new SimplePoseResult[count];
        }
    }

    /**
     * Indices at or past the array length are ignored. Score and label are copied from the new
     * detection and are not smoothed.
     */
    public void setSimplePoseBoxInfo(int index, SimplePoseBoxInfo poseBoxInfo) {
        if (mSimplePoseResults == null) {
            return;
        }

        if (poseBoxInfo == null) {
            return;
        }

        if (index >= mSimplePoseResults.length) {
            return;
        }

        // This is the only place result objects are created, so setSimplePosePoints for this index
        // depends on this call having run first.
        if (mSimplePoseResults[index] == null) {
            mSimplePoseResults[index] = new SimplePoseResult(null, null);
        }
        if (preSimplePoseResults[index] == null) {
            preSimplePoseResults[index] = new SimplePoseResult(null, null);
        }

        float x1 = 0F;
        float y1 = 0F;
        float x2 = 0F;
        float y2 = 0F;
        // With no history, the raw box is used. Otherwise, for example, a new x1 of 100 and a
        // stored x1 of 200 give 100*0.25 + 200*0.75 = 175.
        if (preSimplePoseResults[index].simplePoseBoxInfo != null) {
            x1 = poseBoxInfo.x1 * 0.25f
                    + preSimplePoseResults[index].simplePoseBoxInfo.x1 * 0.75f;
            y1 = poseBoxInfo.y1 * 0.25f
                    + preSimplePoseResults[index].simplePoseBoxInfo.y1 * 0.75f;
            x2 = poseBoxInfo.x2 * 0.25f
                    + preSimplePoseResults[index].simplePoseBoxInfo.x2 * 0.75f;
            y2 = poseBoxInfo.y2 * 0.25f
                    + preSimplePoseResults[index].simplePoseBoxInfo.y2 * 0.75f;
        }else {
            x1 = poseBoxInfo.x1;
            y1 = poseBoxInfo.y1;
            x2 = poseBoxInfo.x2;
            y2 = poseBoxInfo.y2;
        }
        // Separate objects go into each array so the output and the history cannot alias each
        // other.
        mSimplePoseResults[index].simplePoseBoxInfo =
                new SimplePoseBoxInfo(x1, y1, x2, y2, poseBoxInfo.score, poseBoxInfo.label);
        preSimplePoseResults[index].simplePoseBoxInfo =
                new SimplePoseBoxInfo(x1, y1, x2, y2, poseBoxInfo.score, poseBoxInfo.label);

    }

    public void setSimplePosePoints(int index, int subIndex,
                                    int poseTotalSize, SimplePosePoint simplePosePoint) {
        if (mSimplePoseResults == null) {
            return;
        }

        if (simplePosePoint == null) {
            return;
        }

        if (index >= mSimplePoseResults.length) {
            return;
        }

        // Both point arrays are sized from poseTotalSize only on their first use; a later, larger
        // poseTotalSize keeps the old size.
        if (mSimplePoseResults[index].simplePosePoints == null) {
            mSimplePoseResults[index].simplePosePoints =
                    new SimplePosePoint[poseTotalSize];
        }
        if (preSimplePoseResults[index].simplePosePoints == null) {
            preSimplePoseResults[index].simplePosePoints =
                    new SimplePosePoint[poseTotalSize];
        }

        // A subIndex beyond the allocated size is dropped silently instead of growing the array.
        if (mSimplePoseResults[index].simplePosePoints.length <= subIndex) {
            return;
        }

        float x1 = 0F;
        float y1 = 0F;
        // Same 0.25/0.75 blend as the box, applied per keypoint; prob is taken raw from the new
        // point.
        if (preSimplePoseResults[index].simplePosePoints[subIndex] != null) {
            x1 = simplePosePoint.x * 0.25f
                    + preSimplePoseResults[index].simplePosePoints[subIndex].x * 0.75f;
            y1 = simplePosePoint.y * 0.25f
                    + preSimplePoseResults[index].simplePosePoints[subIndex].y * 0.75f;
        } else {
            x1 = simplePosePoint.x;
            y1 = simplePosePoint.y;
        }

        mSimplePoseResults[index].simplePosePoints[subIndex] =
                new SimplePosePoint(x1, y1, simplePosePoint.prob);
        preSimplePoseResults[index].simplePosePoints[subIndex] =
                new SimplePosePoint(x1, y1, simplePosePoint.prob);
    }

    public boolean isHasPersonLeg() {
        return hasPersonLeg;
    }

    public void setHasPersonLeg(boolean hasPersonLeg) {
        this.hasPersonLeg = hasPersonLeg;
    }

    /**
     * May return null until setLegs has passed its length and area checks at least once.
     */
    public PointF[] getLegs() {
        return legs;
    }

    /**
     * Resetting to 0 lets the next box with any positive area pass the growth check in setLegs.
     */
    public void clearPrePersonArea() {
        prePersonArea = 0;
    }

    /**
     * Needs at least 17 keypoints because indices 5, 6 and 11 to 16 are read, here and in
     * formatWaists.
     */
    public void setLegs(SimplePoseBoxInfo poseBoxInfo, SimplePosePoint[] points) {
        if (points.length < 17) {
            return;
        }

        float x1 = poseBoxInfo.x1;
        float y1 = poseBoxInfo.y1;
        float x2 = poseBoxInfo.x2;
        float y2 = poseBoxInfo.y2;
        // Example: a box from (10,20) to (110,220) has area 100*200 = 20000. If the stored area is
        // 20000 or more, the method returns and the legs and waists keep their old values.
        float curPersonArea = Math.abs(x2 - x1) * Math.abs(y2 - y1);
        if (curPersonArea > prePersonArea) {
            prePersonArea = curPersonArea;
        } else {
            return;
        }

        if (pointF_1 == null) {
            pointF_1 = new PointF();
        }
        if (pointF_2 == null) {
            pointF_2 = new PointF();
        }
        if (pointF_3 == null) {
            pointF_3 = new PointF();
        }
        if (pointF_4 == null) {
            pointF_4 = new PointF();
        }
        if (pointF_5 == null) {
            pointF_5 = new PointF();
        }
        if (pointF_6 == null) {
            pointF_6 = new PointF();
        }

        // On the first accepted call the raw keypoints seed both arrays; after that each point
        // blends with preLegs.
        if (legs == null) {
            legs = new PointF[6];
            preLegs = new PointF[6];
            for (int i = 0; i < legs.length; i++) {
                legs[i] = new PointF();
                preLegs[i] = new PointF();
            }

            pointF_1.set(points[11].x, points[11].y);
            pointF_2.set(points[12].x, points[12].y);
            pointF_3.set(points[13].x, points[13].y);
            pointF_4.set(points[14].x, points[14].y);
            pointF_5.set(points[15].x, points[15].y);
            pointF_6.set(points[16].x, points[16].y);
        } else {
            // Each leg point moves a quarter of the way from its previous position toward the new
            // keypoint.
            pointF_1.set(points[11].x * 0.25f + preLegs[0].x * 0.75f,
                    points[11].y * 0.25f + preLegs[0].y * 0.75f);
            pointF_2.set(points[12].x * 0.25f + preLegs[1].x * 0.75f,
                    points[12].y * 0.25f + preLegs[1].y * 0.75f);
            pointF_3.set(points[13].x * 0.25f + preLegs[2].x * 0.75f,
                    points[13].y * 0.25f + preLegs[2].y * 0.75f);
            pointF_4.set(points[14].x * 0.25f + preLegs[3].x * 0.75f,
                    points[14].y * 0.25f + preLegs[3].y * 0.75f);
            pointF_5.set(points[15].x * 0.25f + preLegs[4].x * 0.75f,
                    points[15].y * 0.25f + preLegs[4].y * 0.75f);
            pointF_6.set(points[16].x * 0.25f + preLegs[5].x * 0.75f,
                    points[16].y * 0.25f + preLegs[5].y * 0.75f);
        }

        legs[0].set(pointF_1.x, pointF_1.y);
        legs[1].set(pointF_2.x, pointF_2.y);
        legs[2].set(pointF_3.x, pointF_3.y);
        legs[3].set(pointF_4.x, pointF_4.y);
        legs[4].set(pointF_5.x, pointF_5.y);
        legs[5].set(pointF_6.x, pointF_6.y);
        preLegs[0].set(pointF_1.x, pointF_1.y);
        preLegs[1].set(pointF_2.x, pointF_2.y);
        preLegs[2].set(pointF_3.x, pointF_3.y);
        preLegs[3].set(pointF_4.x, pointF_4.y);
        preLegs[4].set(pointF_5.x, pointF_5.y);
        preLegs[5].set(pointF_6.x, pointF_6.y);

        // Waists are only recomputed on the same accepted frames as the legs, so both stay in
        // step.
        formatWaists(points);
    }

    public PointF[] getWaists() {
        return waists;
    }

    /**
     * The outline runs from keypoint 5, keypoint 6, a point below each of them toward keypoints 11
     * and 12, then keypoints 11 and 12, all smoothed like the legs.
     */
    private void formatWaists(SimplePosePoint[] points) {
        if (pointF_waist_1 == null) {
            pointF_waist_1 = new PointF();
        }
        if (pointF_waist_2 == null) {
            pointF_waist_2 = new PointF();
        }
        if (pointF_waist_3 == null) {
            pointF_waist_3 = new PointF();
        }
        if (pointF_waist_4 == null) {
            pointF_waist_4 = new PointF();
        }
        if (pointF_waist_5 == null) {
            pointF_waist_5 = new PointF();
        }
        if (pointF_waist_6 == null) {
            pointF_waist_6 = new PointF();
        }

        if (waists == null) {
            waists = new PointF[6];
            preWaists = new PointF[6];
            for (int i = 0; i < waists.length; i++) {
                waists[i] = new PointF();
                preWaists[i] = new PointF();
            }
            pointF_waist_1.set(points[5].x, points[5].y);
            pointF_waist_2.set(points[6].x, points[6].y);
            // The derived point keeps keypoint 5's x and takes a y one third of the way from
            // keypoint 11 up toward keypoint 5.
            pointF_waist_3.set(points[5].x, test(points[5].y, points[11].y));
            pointF_waist_4.set(points[6].x, test(points[6].y, points[12].y));
            pointF_waist_5.set(points[11].x, points[11].y);
            pointF_waist_6.set(points[12].x, points[12].y);
        } else {
            pointF_waist_1.set(points[5].x * 0.25f + preWaists[0].x * 0.75f,
                    points[5].y * 0.25f + preWaists[0].y * 0.75f);
            pointF_waist_2.set(points[6].x * 0.25f + preWaists[1].x * 0.75f,
                    points[6].y * 0.25f + preWaists[1].y * 0.75f);
            pointF_waist_3.set(points[5].x * 0.25f + preWaists[2].x * 0.75f,
                    test(points[5].y, points[11].y) * 0.25f + preWaists[2].y * 0.75f);
            pointF_waist_4.set(points[6].x * 0.25f + preWaists[3].x * 0.75f,
                    test(points[6].y, points[12].y) * 0.25f + preWaists[3].y * 0.75f);
            pointF_waist_5.set(points[11].x * 0.25f + preWaists[4].x * 0.75f,
                    points[11].y * 0.25f + preWaists[4].y * 0.75f);
            pointF_waist_6.set(points[12].x * 0.25f + preWaists[5].x * 0.75f,
                    points[12].y * 0.25f + preWaists[5].y * 0.75f);
        }

        waists[0].set(pointF_waist_1.x, pointF_waist_1.y);
        waists[1].set(pointF_waist_2.x, pointF_waist_2.y);
        waists[2].set(pointF_waist_3.x, pointF_waist_3.y);
        waists[3].set(pointF_waist_4.x, pointF_waist_4.y);
        waists[4].set(pointF_waist_5.x, pointF_waist_5.y);
        waists[5].set(pointF_waist_6.x, pointF_waist_6.y);
        preWaists[0].set(pointF_waist_1.x, pointF_waist_1.y);
        preWaists[1].set(pointF_waist_2.x, pointF_waist_2.y);
        preWaists[2].set(pointF_waist_3.x, pointF_waist_3.y);
        preWaists[3].set(pointF_waist_4.x, pointF_waist_4.y);
        preWaists[4].set(pointF_waist_5.x, pointF_waist_5.y);
        preWaists[5].set(pointF_waist_6.x, pointF_waist_6.y);
    }

    /**
     * Reads the unswapped history and writes into the output, so the history keeps its original
     * order and the next frame still blends each index with its own prior point.
     */
    public void test() {
        if (mSimplePoseResults == null) {
            return;
        }

        if (preSimplePoseResults == null) {
            return;
        }

        for (int i = 0; i < preSimplePoseResults.length; i++) {
            SimplePosePoint[] simplePosePoints = preSimplePoseResults[i].simplePosePoints;
            if (simplePosePoints == null) {
                continue;
            }
            // The length of 13 guarantees that indices 5, 6, 11 and 12 exist.
            if (simplePosePoints.length < 13) {
                continue;
            }

            // When point 5 lies to the right of point 6, the output gets them exchanged, so index
            // 5 always holds the smaller x.
            if (simplePosePoints[5].x > simplePosePoints[6].x) {
                mSimplePoseResults[i].simplePosePoints[6].x = simplePosePoints[5].x;
                mSimplePoseResults[i].simplePosePoints[6].y = simplePosePoints[5].y;
                mSimplePoseResults[i].simplePosePoints[5].x = simplePosePoints[6].x;
                mSimplePoseResults[i].simplePosePoints[5].y = simplePosePoints[6].y;
            }

            if (simplePosePoints[11].x > simplePosePoints[12].x) {
                mSimplePoseResults[i].simplePosePoints[12].x = simplePosePoints[11].x;
                mSimplePoseResults[i].simplePosePoints[12].y = simplePosePoints[11].y;
                mSimplePoseResults[i].simplePosePoints[11].x = simplePosePoints[12].x;
                mSimplePoseResults[i].simplePosePoints[11].y = simplePosePoints[12].y;
            }
        }
    }

    // Point one third of the way from y2 towards y1
    private float test(float y1, float y2) {
        // Example: y1 = 100 and y2 = 400 give 400 - 300/3 = 300.
        return y2 - (y2 - y1) / 3f;
    }
}
