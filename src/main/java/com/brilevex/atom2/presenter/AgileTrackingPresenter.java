/*
 * Sends agile tracking start and stop commands to the gimbal link, retrying on a timer when a send
 * fails. It also turns angle readings returned by the gimbal into smoothed pixel offsets for the
 * video frame. Every start or stop send resets the smoothing history, and release cancels any
 * pending retry before sending a stop command.
 */
package com.brilevex.atom2.presenter;

import android.graphics.PointF;
import android.util.Log;

import com.brilevex.atom2.communication.Communication;
import com.brilevex.atom2.utils.RxTimer;

public class AgileTrackingPresenter {
    private static final String TAG = "AgileTracking";
    /**
     * Previous smoothed offset, blended into each new point and zeroed on every start or stop
     * send.
     */
    private PointF lastPont  = new PointF();
    private RxTimer sendOrderTimer;

    public void release(){
        Log.d(TAG, "release: ");
        if(sendOrderTimer!=null){
            sendOrderTimer.cancel();
        }
        sendOrderTimer = null;
        this.sendAgileTrackingOrder(false);
    }

    public void sendAgileTrackingOrder(final boolean start){
        Log.d(TAG, "sendAgileTrackingOrder: start ="+start);
        if(lastPont == null)
        {
            lastPont = new PointF();
        }
        lastPont.x = 0;
        lastPont.y = 0;
        // When the first send fails, a new timer retries at interval 50 and stops on success or
        // once the tick number exceeds 5. Any earlier timer is cancelled first, so only one retry
        // loop runs.
        if(!Communication.getInstance().sendAgileTrackingOrder(start)){
            if(sendOrderTimer!=null){
                sendOrderTimer.cancel();
            }
            sendOrderTimer = new RxTimer();
            sendOrderTimer.interval(50, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer rxTimer) {
                    if (Communication.getInstance().sendAgileTrackingOrder(start)) {
                        rxTimer.cancel();
                    } else if (number > 5) {
                        rxTimer.cancel();
                    }
                }
            });
        }
    }

    public void sendAgileTrackingOrderReturn(boolean start){
        Log.d(TAG, "sendAgileTrackingOrderReturn: start ="+start);
    }

    public PointF yuntaiAgileTrackingDataReturn(float angle_x, float angle_y,int currentDegress,int videoWidth,int videoHeight){
        Log.d(TAG, "yuntaiAgileTrackingDataReturn: x = "+angle_x+",y = "+angle_y
                +",currentDegress ="+currentDegress+",videoWidth ="+videoWidth+",videoHeight ="+videoHeight);
        PointF point = new PointF();
        float offsetX = 0;
        float offsetY = 0;
        // The two angles are scaled unequally, y by 0.3 and x by 2.5, before being mapped to
        // pixels.
        angle_y = angle_y * 0.3f;
        angle_x = angle_x * 2.5f;
        // Rotates the angle axes onto screen axes by the current degree; any other degree value
        // leaves both offsets at zero. Example at 0 degrees with angle_x 10 and width 1920: 10 ×
        // 2.5 = 25, then 25 / 100 × 960 = 240. The half width uses integer division.
        switch (currentDegress)
        {
            case 0:
                offsetX = angle_x*1.0f/100 * (videoWidth/2);
                offsetY = (videoHeight/2) * (angle_y*1.0f/100);
                break;
            case 90:
                offsetX = angle_y*1.0f/100 * (videoHeight/2);
                offsetY = -(angle_x*1.0f/100 * (videoWidth/2));
                break;
            case 180:
                offsetX = -(angle_x*1.0f/100 * (videoWidth/2));
                offsetY = -(angle_y*1.0f/100 * (videoHeight/2));
                break;
            case 270:
                offsetX = -(angle_y*1.0f/100 * (videoHeight/2));
                offsetY = angle_x*1.0f/100 * (videoWidth/2);

                break;
        }
        // Applies a 1.5 gain and truncates through the int cast, so 240 becomes 360.
        point.x = (int) (offsetX * 1.5f);
        point.y = (int) (offsetY* 1.5f);
        // Exponential smoothing takes 25% of the new value and 75% of the last one. A new 360 with
        // a last value of 0 gives 90, and the same reading again gives 157.5.
        point.x = point.x*0.25f + lastPont.x*0.75f;
        point.y = point.y*0.25f + lastPont.y*0.75f;
        lastPont.x = point.x;
        lastPont.y = point.y;
        Log.e(TAG, "sdfsafa yuntaiAgileTrackingDataReturn: point ="+point );
        return point;
    }

}
