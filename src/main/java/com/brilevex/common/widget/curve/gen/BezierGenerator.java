/*
 * Samples a Bezier curve of any degree from the given control points, using de Casteljau's
 * recursive interpolation. buildPoints stores the list in a field that the two recursive helpers
 * read, so those helpers only work during a buildPoints call.
 */
package com.brilevex.common.widget.curve.gen;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * 贝塞尔曲线生成器
 * B(t)=∑(Pi*Bi,n(t)),0≤t≤1.
 * 若t=0～1，则x=∑Xi*n!/i!(n-i)!t^i*(1-t)^n-i
 * 根据Pascal三角形：{Ci,n,i=0，…，n}={C0,n，C1,n，C2,n，…，Ci,n，…，Cn,n}={1,n,n(n-1)/2!,…，n(n-1)...(n-i-1)/i!,…n!/n!}
 */
public class BezierGenerator implements CurveGenerator
{
    private List<PointF> pointFList;
    private int rate=1000;
    public BezierGenerator(int rate)
    {
        this.rate=rate;
    }

    @Override
    public List<PointF> buildPoints(List<PointF> pointFList)
    {
        if(pointFList!=null&&pointFList.size()>1)
        {
            this.pointFList=pointFList;
            List<PointF> newAdd=new ArrayList<>();

            //使用de Casteljau算法来优化计算速度
            int n=pointFList.size()-1;
            // t advances by 1/rate, so rate 1000 gives about 1001 samples, from t=0 up to near 1.
            for(float k=0f;k<=1f;k+=1f/rate)
            {
                newAdd.add(new PointF(deCasteljauX(n,0,k),deCasteljauY(n,0,k)));
            }
            return  newAdd;
        }
        else
        {
            // Null input, or only one point, yields an empty list.
            return new ArrayList<>();
        }
    }

    //递归分割
    private float deCasteljauX(int n,int i,float t)
    {
        // For points (0,0),(10,0),(10,10) at t=0.5, the two degree-1 results are 5 and 10, giving
        // x=0.5*5+0.5*10=7.5.
        if(n==1)
        {
            return (1-t)*pointFList.get(i).x+t*pointFList.get(i+1).x;//在一次的情况下，匹配两个点之间的x坐标
        }
        else
        {
            //在非一次情况下，则需要借助其下面的一次情况曲线关联到一起
            return (1-t)*deCasteljauX(n-1,i,t)+t*deCasteljauX(n-1,i+1,t);
        }
    }

    private float deCasteljauY(int n,int i,float t)
    {
        if(n==1)
        {
            return (1-t)*pointFList.get(i).y+t*pointFList.get(i+1).y;
        }
        else
        {
            return (1-t)*deCasteljauY(n-1,i,t)+t*deCasteljauY(n-1,i+1,t);
        }
    }

}
