/*
 * Callback interface with integer state codes 1 to 10 for send, busy and timelapse events, 98 and
 * 99 for timelapse preview and processing, and a progress callback.
 */
package com.brilevex.common.KylinBluetooth;

public interface StateListener {

    int ERROR_SEND_PARMS = 1;
    int SUCCESS_SEND_PARMS = 2;
    int ERROR_SEND_POINT_RETRY_TIME_OUT = 3;
    int STATE_PROGRESS = 4;
    int SUCCESS_SEND_ALL_POINT = 5;
    int ERROR_SEND_SINGLE_POINT = 6;
    int SUCCESS_SEND_SINGLE_POINT = 7;

    int ERROR_BUSYING = 8;

    int TIMELAPSE_COMPLETED = 9;
    int TIMELAPSE_SINGLE_POINT = 10;
    int TIMELAPSE_PREVIWING = 98;
    int TIMELAPSE_PROCESSING = 99;

    void onStateChange(int state);

    void onProgressChange(int progress);

}
