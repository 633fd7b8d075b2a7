/*
 * Contract for turning input points into a denser list of points along a curve.
 */
package com.brilevex.common.widget.curve.gen;

import android.graphics.PointF;

import java.util.List;

/**
 * 定义一个曲线生成器接口，拿到曲线生成需要的点集合
 */
public interface CurveGenerator
{
    List<PointF> buildPoints(List<PointF> pointFList);
}
