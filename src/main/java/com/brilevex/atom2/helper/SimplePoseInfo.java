/*
 * Keeps one shared store of per-person pose data and smooths each new detection against the
 * previous frame by blending 75% of the old value with 25% of the new one. Callers size the arrays
 * with initSimplePoseResult, then give each person a box through setSimplePoseBoxInfo before that
 * person's keypoints through setSimplePosePoints, because the point setter reads the result
 * objects the box setter creates. Separately, setLegs follows six lower points and, through
 * formatWaists, six torso points of the largest box seen since clearPrePersonArea, exposed by
 * getLegs and getWaists. The no-argument test reorders mirrored keypoint pairs in the current
 * results.
 */
package com.brilevex.atom2.helper;

import android.graphics.PointF;

import com.brilevex.common.utils.SimplePoseBoxInfo;
import com.brilevex.common.utils.SimplePosePoint;
import com.brilevex.common.utils.SimplePoseResult;

public class SimplePoseInfo {
    private static final String TAG = "SimplePoseInfo";
    private boolean hasPersonLeg;

    private int width;
    private int height;
    /**
     * Smoothed results handed to callers; preSimplePoseResults holds separate copies with the same
     * values that serve as the blending history, so edits made to these results do not change the
     * history.
     */
    private SimplePoseResult[] mSimplePoseResults;

    private static SimplePoseInfo simplePoseInfo = null;
    private SimplePoseResult[] preSimplePoseResults;
    private PointF[] legs;
    private PointF[] preLegs;
    private PointF[] waists;
    private PointF[] preWaists;
    /**
     * Largest box area accepted by setLegs so far; it only grows until clearPrePersonArea resets
     * it to 0, after which any box with positive area is accepted.
     */
    private float prePersonArea;
    /**
     * Scratch points created once and reused on every call to build the blended leg and waist
     * values.
     */
    private PointF legPoint1, legPoint2, legPoint3, legPoint4, legPoint5, legPoint6;
    private PointF waistPoint1, waistPoint2, waistPoint3, waistPoint4, waistPoint5, waistPoint6;

    private boolean isClearSimplePose;
    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static SimplePoseInfo getInstance() {
        if (simplePoseInfo == null) {
            synchronized (SimplePoseInfo.class) {
                if (simplePoseInfo == null) {
                    simplePoseInfo = new SimplePoseInfo();
                }
            }
        }

        return simplePoseInfo;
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

    /**
     * 获取精简姿态点坐标 数据
     */
    public SimplePoseResult[] getmSimplePoseResults() {
        // Returns the live array itself, so later setter calls change what the caller already
        // holds.
        return mSimplePoseResults == null ? null : mSimplePoseResults;
    }

    /**
     * Arrays are reallocated only when the size changes; an unchanged size keeps the previous
     * entries, so smoothing carries over, while a new size discards all history.
     */
    public void initSimplePoseResult(int size) {
        if (mSimplePoseResults == null || mSimplePoseResults.length != size) {
            mSimplePoseResults = new SimplePoseResult[size];
        }

        if (preSimplePoseResults == null || preSimplePoseResults.length != size) {
            preSimplePoseResults = new SimplePoseResult[size];
        }
    }

    /**
     * 对个体框做平滑
     * @param index 人的序号
     * @param bean  人的数据 box
     */
    public void setSimplePoseBoxInfo(int index, SimplePoseBoxInfo bean) {
        if (mSimplePoseResults == null || bean == null) {
            return;
        }
        // Only the upper bound is checked; a negative index throws.
        if (index >= mSimplePoseResults.length) {
            return;
        }

        if (mSimplePoseResults[index] == null) {
            mSimplePoseResults[index] = new SimplePoseResult(null, null);
        }

        if (preSimplePoseResults[index] == null) {
            preSimplePoseResults[index] = new SimplePoseResult(null, null);
        }


        float x1 ;float y1;float x2;float y2;
        // With a previous x1 of 100 and a new x1 of 200, the result is 0.75*100 + 0.25*200 = 125;
        // the same input next frame gives 143.75, so the box moves gradually toward the detection.
        if (preSimplePoseResults[index].simplePoseBoxInfo != null) {
            x1 = 0.75f * preSimplePoseResults[index].simplePoseBoxInfo.x1 + 0.25f * bean.x1;
            y1 = 0.75f * preSimplePoseResults[index].simplePoseBoxInfo.y1 + 0.25f * bean.y1;
            x2 = 0.75f * preSimplePoseResults[index].simplePoseBoxInfo.x2 + 0.25f * bean.x2;
            y2 = 0.75f * preSimplePoseResults[index].simplePoseBoxInfo.y2 + 0.25f * bean.y2;

        } else {
            x1 = bean.x1;
            y1 = bean.y1;
            x2 = bean.x2;
            y2 = bean.y2;
        }

        // Two distinct objects with equal values are stored so that the current result and its
        // history can diverge without aliasing.
        mSimplePoseResults[index].simplePoseBoxInfo = new SimplePoseBoxInfo(x1, y1, x2, y2, bean.score, bean.label);
        preSimplePoseResults[index].simplePoseBoxInfo = new SimplePoseBoxInfo(x1, y1, x2, y2, bean.score, bean.label);
    }

    /**
     * 对个体点序做平滑
     * @param index            人的序号
     * @param poitIndex        点序
     * @param PooitValueLength 总点个数
     * @param bean             点数据
     */
    public void setSimplePosePoints(int index, int poitIndex, int PooitValueLength, SimplePosePoint bean) {
        if (mSimplePoseResults == null || bean == null) {
            return;
        }
        if (index >= mSimplePoseResults.length) {
            return;
        }

        // This dereferences the result object created by setSimplePoseBoxInfo, so the box for this
        // index must be set first; the array length is fixed by the first call and later
        // PooitValueLength values are ignored.
        if (mSimplePoseResults[index].simplePosePoints == null) {
            mSimplePoseResults[index].simplePosePoints = new SimplePosePoint[PooitValueLength];
        }
        if (preSimplePoseResults[index].simplePosePoints == null) {
            preSimplePoseResults[index].simplePosePoints = new SimplePosePoint[PooitValueLength];
        }
        if (poitIndex >= mSimplePoseResults[index].simplePosePoints.length) {
            return;
        }

        float x;
        float y;
        // The first value for a point is taken unsmoothed; later ones blend with the stored
        // history as for boxes.
        if (preSimplePoseResults[index].simplePosePoints[poitIndex] != null) {
            x = 0.75f * preSimplePoseResults[index].simplePosePoints[poitIndex].x + 0.25f * bean.x;
            y = 0.75f * preSimplePoseResults[index].simplePosePoints[poitIndex].y + 0.25f * bean.y;
        } else {
            x = bean.x;
            y = bean.y;
        }

        mSimplePoseResults[index].simplePosePoints[poitIndex] = new SimplePosePoint(x, y, bean.prob);
        preSimplePoseResults[index].simplePosePoints[poitIndex] = new SimplePosePoint(x, y, bean.prob);
    }


    public boolean isHasPersonLeg() {
        return hasPersonLeg;
    }

    public void setHasPersonLeg(boolean hasPersonLeg) {
        this.hasPersonLeg = hasPersonLeg;
    }

    public PointF[] getLegs() {
        return legs;
    }

    public void clearPrePersonArea() {
        prePersonArea = 0;
    }

    public void setLegs(SimplePoseBoxInfo frameBean, SimplePosePoint[] points) {
        // Indices up to 16 are read here and in formatWaists, so at least 17 points are needed.
        if (points.length < 17) {
            return;
        }

        // For a box from (10,20) to (60,120) the area is 50*100 = 5000; it is used only if larger
        // than every area accepted before, so a smaller person is ignored until
        // clearPrePersonArea.
        float personArea = Math.abs(frameBean.x2 - frameBean.x1) * Math.abs(frameBean.y2 - frameBean.y1);
        // only follow the largest person seen so far
        if (personArea <= prePersonArea) {
            return;
        }
        prePersonArea = personArea;
        if (legPoint1 == null) {
            legPoint1 = new PointF();
        }

        if (legPoint2 == null) {
            legPoint2 = new PointF();
        }

        if (legPoint3 == null) {
            legPoint3 = new PointF();
        }

        if (legPoint4 == null) {
            legPoint4 = new PointF();
        }

        if (legPoint5 == null) {
            legPoint5 = new PointF();
        }

        if (legPoint6 == null) {
            legPoint6 = new PointF();
        }

        // The first accepted call copies indices 11 to 16 raw; every later call blends them with
        // preLegs.
        if (legs == null) {
            legs = new PointF[6];
            preLegs = new PointF[6];

            for (int i = 0; i < legs.length; i++) {
                legs[i] = new PointF();
                preLegs[i] = new PointF();
            }

            legPoint1.set(points[11].x, points[11].y);
            legPoint2.set(points[12].x, points[12].y);
            legPoint3.set(points[13].x, points[13].y);
            legPoint4.set(points[14].x, points[14].y);
            legPoint5.set(points[15].x, points[15].y);
            legPoint6.set(points[16].x, points[16].y);

        } else {
            legPoint1.set(points[11].x * 0.25f + preLegs[0].x * 0.75f, points[11].y * 0.25f + preLegs[0].y * 0.75f);
            legPoint2.set(points[12].x * 0.25f + preLegs[1].x * 0.75f, points[12].y * 0.25f + preLegs[1].y * 0.75f);
            legPoint3.set(points[13].x * 0.25f + preLegs[2].x * 0.75f, points[13].y * 0.25f + preLegs[2].y * 0.75f);
            legPoint4.set(points[14].x * 0.25f + preLegs[3].x * 0.75f, points[14].y * 0.25f + preLegs[3].y * 0.75f);
            legPoint5.set(points[15].x * 0.25f + preLegs[4].x * 0.75f, points[15].y * 0.25f + preLegs[4].y * 0.75f);
            legPoint6.set(points[16].x * 0.25f + preLegs[5].x * 0.75f, points[16].y * 0.25f + preLegs[5].y * 0.75f);

        }


        // legs is the array returned by getLegs and is updated in place, so earlier references see
        // the new values; preLegs receives the same values as the history for the next blend.
        legs[0].set(legPoint1.x, legPoint1.y);
        legs[1].set(legPoint2.x, legPoint2.y);
        legs[2].set(legPoint3.x, legPoint3.y);
        legs[3].set(legPoint4.x, legPoint4.y);
        legs[4].set(legPoint5.x, legPoint5.y);
        legs[5].set(legPoint6.x, legPoint6.y);

        preLegs[0].set(legPoint1.x, legPoint1.y);
        preLegs[1].set(legPoint2.x, legPoint2.y);
        preLegs[2].set(legPoint3.x, legPoint3.y);
        preLegs[3].set(legPoint4.x, legPoint4.y);
        preLegs[4].set(legPoint5.x, legPoint5.y);
        preLegs[5].set(legPoint6.x, legPoint6.y);

        // Waist points are updated only when the leg update was accepted, so both sets always
        // describe the same person.
        formatWaists(points);

    }

    public PointF[] getWaists() {
        return waists;
    }

    /**
     * Builds six points from indices 5, 6, 11 and 12, where the third and fourth keep the x of
     * index 5 or 6 and take a y two thirds of the way toward index 11 or 12.
     */
    private void formatWaists(SimplePosePoint[] points) {
        if (waistPoint1 == null) {
            waistPoint1 = new PointF();
        }

        if (waistPoint2 == null) {
            waistPoint2 = new PointF();
        }

        if (waistPoint3 == null) {
            waistPoint3 = new PointF();
        }

        if (waistPoint4 == null) {
            waistPoint4 = new PointF();
        }

        if (waistPoint5 == null) {
            waistPoint5 = new PointF();
        }

        if (waistPoint6 == null) {
            waistPoint6 = new PointF();
        }

        if (waists == null) {
            waists = new PointF[6];
            preWaists = new PointF[6];

            for (int i = 0; i < waists.length; i++) {
                waists[i] = new PointF();
                preWaists[i] = new PointF();
            }

            waistPoint1.set(points[5].x, points[5].y);
            waistPoint2.set(points[6].x, points[6].y);
            // With a y of 100 at index 5 and 400 at index 11, test gives 400 - 300/3 = 300.
            waistPoint3.set(points[5].x, test(points[5].y, points[11].y));
            waistPoint4.set(points[6].x, test(points[6].y, points[12].y));
            waistPoint5.set(points[11].x, points[11].y);
            waistPoint6.set(points[12].x, points[12].y);
        } else {
            waistPoint1.set(points[5].x * 0.25f + preWaists[0].x * 0.75f, points[5].y * 0.25f + preWaists[0].y * 0.75f);
            waistPoint2.set(points[6].x * 0.25f + preWaists[1].x * 0.75f, points[6].y * 0.25f + preWaists[1].y * 0.75f);
            // The derived y is computed from the raw points first and then blended with its own
            // history, like the other points.
            waistPoint3.set(points[5].x * 0.25f + preWaists[2].x * 0.75f, test(points[5].y, points[11].y) * 0.25f + preWaists[2].y * 0.75f);
            waistPoint4.set(points[6].x * 0.25f + preWaists[3].x * 0.75f, test(points[6].y, points[12].y) * 0.25f + preWaists[3].y * 0.75f);
            waistPoint5.set(points[11].x * 0.25f + preWaists[4].x * 0.75f, points[11].y * 0.25f + preWaists[4].y * 0.75f);
            waistPoint6.set(points[12].x * 0.25f + preWaists[5].x * 0.75f, points[12].y * 0.25f + preWaists[5].y * 0.75f);
        }

        waists[0].set(waistPoint1.x, waistPoint1.y);
        waists[1].set(waistPoint2.x, waistPoint2.y);
        waists[2].set(waistPoint3.x, waistPoint3.y);
        waists[3].set(waistPoint4.x, waistPoint4.y);
        waists[4].set(waistPoint5.x, waistPoint5.y);
        waists[5].set(waistPoint6.x, waistPoint6.y);

        preWaists[0].set(waistPoint1.x, waistPoint1.y);
        preWaists[1].set(waistPoint2.x, waistPoint2.y);
        preWaists[2].set(waistPoint3.x, waistPoint3.y);
        preWaists[3].set(waistPoint4.x, waistPoint4.y);
        preWaists[4].set(waistPoint5.x, waistPoint5.y);
        preWaists[5].set(waistPoint6.x, waistPoint6.y);
    }

    /**
     * When index 5 lies right of index 6 (or 11 right of 12) in the smoothed history, the pair is
     * swapped in the current results so the smaller x sits at the lower index. Every slot and
     * points 5, 6, 11 and 12 must already be set, since none are null-checked. Reading from the
     * history copy keeps both source values intact while the current pair is overwritten. The
     * history itself is not swapped, so the next frame still blends from the unswapped order.
     */
    public void test() {
        if (mSimplePoseResults != null && preSimplePoseResults != null) {

            for (int i = 0; i < preSimplePoseResults.length; i++) {
                SimplePosePoint[] points = preSimplePoseResults[i].simplePosePoints;
                // A length of 13 covers the highest index read here, 12.
                if (points != null && points.length >= 13) {

                    if (points[5].x > points[6].x) {
                        mSimplePoseResults[i].simplePosePoints[6].x = points[5].x;
                        mSimplePoseResults[i].simplePosePoints[6].y = points[5].y;

                        mSimplePoseResults[i].simplePosePoints[5].x = points[6].x;
                        mSimplePoseResults[i].simplePosePoints[5].y = points[6].y;
                    }

                    if (points[11].x > points[12].x) {
                        mSimplePoseResults[i].simplePosePoints[12].x = points[11].x;
                        mSimplePoseResults[i].simplePosePoints[12].y = points[11].y;

                        mSimplePoseResults[i].simplePosePoints[11].x = points[12].x;
                        mSimplePoseResults[i].simplePosePoints[11].y = points[12].y;
                    }
                }
            }
        }
    }

    /**
     * 计算腰部的 逻辑 中心点
     *
     * @param start
     * @param end
     */
    private float test(float start, float end) {
        // Returns the value one third of the way back from end toward start, for example 400 -
        // (400 - 100)/3 = 300.
        return end - (end - start) / 3.0f;
    }

}
