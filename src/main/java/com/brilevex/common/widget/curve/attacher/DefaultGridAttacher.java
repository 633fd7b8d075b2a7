/*
 * Snaps a point to the nearest grid node, where nodes lie at the offset plus a whole multiple of
 * the cell width or height on each axis; the constructor fixes the spacing, and getGridAttachPoint
 * rounds each axis on its own.
 */
package com.brilevex.common.widget.curve.attacher;

import android.graphics.PointF;

public class DefaultGridAttacher implements GridAttacher
{
    private float gridHeight;//格子高度
    private float gridWidth;//格子宽度
    private float maxWidth;//最大宽度
    private float maxHeight;//最大高度
    private int maxXnum;//横向最大格子数
    private int maxYnum;//纵向最大格子数
    private float xoffset;//格子偏移
    private float yoffset;//格子偏移

    public DefaultGridAttacher(float xoffset,float yoffset,float gridHeight,float gridWidth,float maxHeight,float maxWidth)
    {
        this.gridHeight=gridHeight;
        this.gridWidth=gridWidth;
        this.maxHeight=maxHeight;
        this.maxWidth=maxWidth;

        this.xoffset=xoffset;
        this.yoffset=yoffset;

        maxXnum=(int)Math.floor(maxWidth/gridWidth);
        maxYnum=(int)Math.floor(maxHeight/gridHeight);
    }

    @Override
    public PointF getGridAttachPoint(PointF point)
    {
        // Math.round rounds halves up: with xoffset 10 and gridWidth 20, x=40 gives
        // (40-10)/20=1.5, which rounds to 2 and snaps to 50.
        int xnum = Math.round((point.x-xoffset) / gridWidth);
        int ynum = Math.round((point.y-yoffset) / gridHeight);
        return new PointF(xnum*gridWidth+xoffset,ynum*gridHeight+yoffset);
    }
}
