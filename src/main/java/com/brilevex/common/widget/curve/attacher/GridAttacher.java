/*
 * Contract for mapping any point to the grid position it should snap to.
 */
package com.brilevex.common.widget.curve.attacher;

import android.graphics.PointF;

/**
 * 定义为了吸附到网格点
 */
public interface GridAttacher
{
   PointF getGridAttachPoint(PointF point);
}
