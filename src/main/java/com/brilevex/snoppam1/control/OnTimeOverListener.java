package com.brilevex.snoppam1.control;

/**
 * Callback fired when a timed period ends; it has one no-argument method.
 */
public interface OnTimeOverListener {

    //定时结束触发事件
    void onTimeOverListener();

}
