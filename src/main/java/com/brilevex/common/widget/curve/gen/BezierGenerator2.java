/*
 * Sorts the control points by x and joins them with cubic segments whose control points come from
 * each point's neighbours. It then resamples that path at even arc-length steps. A window of four
 * points (prePre, pre, cur, next) slides forward one point per loop pass. PathMeasure then turns
 * the finished Path into about rate samples.
 */
package com.brilevex.common.widget.curve.gen;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 三阶贝塞尔，先按x坐标排序控制点再生成曲线
 */
public class BezierGenerator2 implements CurveGenerator
{
    private int rate;
    public BezierGenerator2(int rate)
    {
        this.rate=rate;
    }

    @Override
    public List<PointF> buildPoints(List<PointF> pointFList)
    {
        if(pointFList!=null&&pointFList.size()>1)
        {
            //排序后放到新的点集合，避免出现横坐标越过边界的情况
            Collections.sort(pointFList, new Comparator<PointF>()
            {
                @Override
                public int compare(PointF o1, PointF o2)
                {
                    return Float.compare(o1.x,o2.x);
                }
            });
            List<PointF> newAdd=new ArrayList<>();
            Path writePath=new Path();
            Path readPath=new Path();
            //循环算法
            int len=pointFList.size();
            // NaN means a slot is unfilled. At i=0 all slots are seeded from the first point, and
            // the shift at the loop end keeps them filled afterwards.
            float preX = Float.NaN, preY = Float.NaN;
            float prePreX = Float.NaN, prePreY = Float.NaN;
            float curX = Float.NaN, curY = Float.NaN;
            float nextX = Float.NaN, nextY = Float.NaN;

            for(int i=0;i<len;i++)
            {
                if(Float.isNaN(curX))
                {
                    PointF point=pointFList.get(i);
                    curX=point.x;
                    curY=point.y;
                }
                if(Float.isNaN(preX))
                {
                    if(i>0)
                    {
                        PointF point=pointFList.get(i-1);
                        preX=point.x;
                        preY=point.y;
                    }
                    else
                    {
                        preX = curX;
                        preY = curY;
                    }
                }
                if(Float.isNaN(prePreX))
                {
                    if(i>1)
                    {
                        PointF point=pointFList.get(i-2);
                        prePreX=point.x;
                        prePreY=point.y;
                    }
                    else
                    {
                        if (i == 1)
                        {
                            prePreX = preX;
                            prePreY = preY;
                        }
                        else
                        {
                            prePreX = curX;
                            prePreY = curY;
                        }
                    }
                }
                // The last point is its own next, so the tangent arriving at it uses only cur
                // minus pre.
                if (i<len-1)
                {
                    //拿到下一个点
                    PointF point=pointFList.get(i + 1);
                    nextX = point.x;
                    nextY = point.y;
                }
                else
                {
                    nextX = curX;
                    nextY = curY;
                }

                if(i==0)
                {
                    //第一点开始为moveTo
                    writePath.moveTo(curX, curY);//以第一个点为起始点
                    readPath.moveTo(curX, curY);//以第一个点为起始点
                }
                else
                {
                    //平滑系数为0.2，平滑系数可以通过为0.2后面的数字拿到，数值越小线条越平滑（线条最平滑为0，数值越大线条与原始点数据线条越相似）
                    float mid1X = preX+(curX-prePreX)*0.2f;//控制点1为当前点的前移量+（当前点-当前点的前一个点）的平滑系数0.2
                    float mid1Y = preY+(curY-prePreY)*0.2f;//控制点1为当前点的前移量+（当前点-当前点的前一个点）的平滑系数0.2
                    float mid2X = curX-(nextX-preX)*0.2f;//控制点2为当前点的后移量+（当前点-下一个点）的平滑系数0.2
                    float mid2Y = curY-(nextY-preY)*0.2f;//控制点2为当前点的后移量+（当前点-下一个点）的平滑系数0.2
                    writePath.cubicTo(mid1X,mid1Y,mid2X,mid2Y,curX,curY);
                    readPath.lineTo(mid1X, mid1Y);
                    readPath.lineTo(mid2X, mid2Y);
                    readPath.lineTo(curX, curY);
                }
                // Shift the window forward; cur takes next, so the following pass reads no point
                // from the list.
                prePreX = preX;
                prePreY = preY;
                preX = curX;
                preY = curY;
                curX = nextX;
                curY = nextY;
            }

            PathMeasure pathMeasure = new PathMeasure(writePath, false);
            //coordinates用于存放当前点X坐标和Y坐标
            float[] coordinates = new float[2];
            //length增量
            float speed=pathMeasure.getLength()/rate;
            //循环，直到获取全部点
            for(float length=0;length < pathMeasure.getLength(); length += speed)
            {

                //将点的数据存入到coordinates
                pathMeasure.getPosTan(length, coordinates, new float[2]);
                //取得点坐标
                newAdd.add(new PointF(coordinates[0],coordinates[1]));
            }
            return  newAdd;
        }
        else
        {
            // Null or one point returns the input list itself, not a copy.
            return pointFList;
        }
    }

}
