/*
 * Converts raw PointF samples into integer Point coordinates for drawing, optionally rescaling
 * them from a source rectangle into a preview rectangle. The list methods first thin the samples
 * by taking every gap-th element, then map each one on its own; getFormatPoint applies the same
 * linear mapping to a single value. The scaling methods write zero back into negative coordinates
 * of the caller's PointF objects before mapping.
 */
package com.brilevex.common.utils;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class CurveUtils {
    /**
     * 数据映射(点坐标)
     *
     * @param src      原始数据集合
     * @param rect     原始数据上下左右坐标
     * @param repRect  预览界面上下左右坐标
     * @param disNum   需要显示的数量
     * @return
     */
    public static List<Point> getFormatPointList(List<PointF> src, Rect rect, Rect repRect, int disNum){
        //  根据数据取相应的映射结果
        int Rheight = rect.top - rect.bottom;
        int repHeight = repRect.top - repRect.bottom;
        int Rwidth = rect.right - rect.left;
        int repWidth = repRect.right - repRect.left;
        float widthRate = repWidth/(float)Rwidth;
        // Both heights are top minus bottom, so with ordinary rects both are negative and the
        // ratio comes out positive. Example: rect (0,0,100,50) and repRect (0,0,200,100) give
        // rates 2 and 2, so (10,20) maps to x 10*2=20 and y (20-50)*2+100=40.
        float heightRate = repHeight/(float)Rheight;
        // Step between sampled indices: 10 points with disNum 3 gives gap 3 and picks indices 0,
        // 3, 6; disNum above the size gives gap 0 and repeats element 0, and disNum 0 throws
        // ArithmeticException.
        int gap = src.size() / disNum;
        List<Point> pointList = new ArrayList<>();
        for (int i = 0; i < disNum; i++){
            PointF pointF = src.get(gap * i);
            if (pointF.x < 0){
                pointF.x=0;
            }
            if (pointF.y < 0){
                pointF.y=0;
            }
            Point point = new Point();
            point.set(Math.round((Math.round(pointF.x) - rect.left) * widthRate + repRect.left), Math.round((Math.round(pointF.y) - rect.bottom) * heightRate + repRect.bottom));
            pointList.add(point);
        }
        return  pointList;
    }
    /**
     * 数据映射(点坐标)
     *
     * @param src      原始数据集合
     * @param disNum   需要显示的数量
     * @return
     */
    public static List<Point> getFormatPointList(List<PointF> src, int disNum){
        //  根据数据取相应的映射结果
        int gap = src.size() / disNum;
        List<Point> pointList = new ArrayList<>();
        for (int i = 0; i < disNum; i++){
            PointF pointF = src.get(gap * i);
            Point point = new Point();
            // Only rounds each coordinate, with no clamping or scaling.
            point.set(Math.round(Math.round(pointF.x)), Math.round(Math.round(pointF.y)));
            pointList.add(point);
        }
        return  pointList;
    }

    /**
     * 数据映射(点坐标)
     *
     * @param src      原始数据
     * @param rect     原始数据上下左右坐标
     * @param repRect  预览界面上下左右坐标
     * @return
     */
    public static Point getFormatPoint(PointF src, Rect rect, Rect repRect){
        //  根据数据取相应的映射结果
        int Rheight = rect.top - rect.bottom;
        int repHeight = repRect.top - repRect.bottom;
        int Rwidth = rect.right - rect.left;
        int repWidth = repRect.right - repRect.left;
        float widthRate = repWidth/(float)Rwidth;
        float heightRate = repHeight/(float)Rheight;
        if (src.x < 0){
            src.x=0;
        }
        if (src.y < 0){
            src.y=0;
        }
        Point point = new Point();
        point.set(Math.round((Math.round(src.x) - rect.left) * widthRate + repRect.left), Math.round((Math.round(src.y) - rect.bottom) * heightRate + repRect.bottom));
        return  point;
    }
}
