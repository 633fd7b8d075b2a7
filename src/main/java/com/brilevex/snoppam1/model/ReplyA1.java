package com.brilevex.snoppam1.model;

/**
 * 设置A1模式
 */

public class ReplyA1 {
    /* bit[0]	    A1:视频转向，(0:0度，1:180度)
       bit[1]     A1:选取模式，(0:方向1,1:方向0)
       bit[2-3]   A1:滤镜，(00关，01暖色，10复古)
       bit[4-5]   A1:拍摄模式(00:先拍后传；2:先传后拍)
       bit[6-7]   A1:开机转向选取 (00: 0°启动，01:90°启动，10:180°启动)*/
    public byte data1;

   /* BIT0-2	A1:模式
      bit[0]	A1:视频上下翻转(0:关闭,1:开启)
      bit[1]	A1:视频左右翻转(0:关闭,1:开启)
      bit[2]	A1:拍摄转向(0:0度,1:180度)*/
    public byte data2;


}
