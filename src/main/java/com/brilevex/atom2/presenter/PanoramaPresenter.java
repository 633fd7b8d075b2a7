/*
 * Drives a gimbal-assisted panorama. It sends a start command sized by the chosen panorama angle,
 * steps the gimbal photo by photo as index replies arrive, sends an end command after the last
 * shot, and lets PanoramicHelper take and stitch the photos. Each failed gimbal send is retried on
 * a timer. Each successful send arms a no-response message on a Handler, which reports failure and
 * releases state if no reply clears it first. The listener hears index changes, stitching start,
 * success and failure. Release resets all timers, counters, the helper and pending messages.
 */
package com.brilevex.atom2.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brilevex.atom2.communication.Communication;
import com.brilevex.atom2.helper.OnHelperListener;
import com.brilevex.atom2.helper.PanoramicHelper;
import com.brilevex.atom2.utils.RxTimer;
import com.brilevex.common.model.atom2.Atom2Account;

import java.lang.ref.WeakReference;

public class PanoramaPresenter {
    private static final String TAG = "PanoramaPresenter";
    /**
     * Posted after each successful gimbal send and removed when the next send is attempted or the
     * end reply arrives.
     */
    private static final int MSG_YT_NORESPONSE = 1;
    private static final int MSG_COMPOUND_TIME_OUT = 2;
    private RxTimer startAnalogPanoramicRxTimer;//开始的时候定时器
    private RxTimer analogPanoramicEndRxTimer;//模拟全景结束指令的定时器
    private RxTimer sendTakePhotoNextOrderRxTimer;
    private MyHandler mHandler;
    private AnalogPanoramicLisener panoramicLisener;
    /**
     * Gimbal reply window of 10 000 ms; the start command waits twice this.
     */
    private int YUNTAIREPONSETIME = 10 * 1000;
    private int COMPOUND_TIME_OUT = 10 * 60 * 1000;//合成接口超时时间
    private int totalPhotoCount;
    /**
     * Last index the gimbal reported. It is 0 before the first reply and is compared with
     * totalPhotoCount to decide when to end.
     */
    private int currentPhotoIndex;
    /**
     * Horizontal and vertical sweep sent with the start command. Release does not reset them.
     */
    private int analogPanoramicLandscape  = 90;
    private int analogPanoramicLengthways  = 0;
    private PanoramicHelper panoramicHelper;

    /**
     * The Handler holds this presenter only weakly, and the helper is built with two null
     * arguments.
     */
    public PanoramaPresenter(AnalogPanoramicLisener panoramicLisener,Context context){
        this.panoramicLisener = panoramicLisener;
        mHandler = new MyHandler(this);
        this.panoramicHelper = new PanoramicHelper(context,null,null);
    }

    /**
     * Cancels all three retry timers, zeroes both counters, destroys the helper and drops every
     * pending message, including both timeouts. It runs at the start of each panorama, on failures
     * and after stitching finishes.
     */
    public void release() {
        Log.d(TAG, "release: ");
        if(startAnalogPanoramicRxTimer!=null){
            startAnalogPanoramicRxTimer.cancel();
        }
        startAnalogPanoramicRxTimer = null;
        if (analogPanoramicEndRxTimer != null) {
            analogPanoramicEndRxTimer.cancel();
        }
        analogPanoramicEndRxTimer = null;
        if (sendTakePhotoNextOrderRxTimer != null) {
            sendTakePhotoNextOrderRxTimer.cancel();
        }
        sendTakePhotoNextOrderRxTimer = null;
        currentPhotoIndex = 0;
        totalPhotoCount = 0;
        if(this.panoramicHelper!=null)
        {
            this.panoramicHelper.destroy();
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    public void setOnHelperListener(OnHelperListener listener){
        if(panoramicHelper!=null)
        {
            this.panoramicHelper.setOnHelperListener(listener);
        }
    }

    public void startAnalogPanoramic() {
        Log.d(TAG, "startAnalogPanoramic: ");
        // Clears any earlier run before the new timeouts are armed.
        this.release();
        mHandler.sendEmptyMessageDelayed(MSG_COMPOUND_TIME_OUT,COMPOUND_TIME_OUT);//保底超时
        int sendCompoundTotalPhotoNumber = 1;
        // The angle setting picks the sweep, the photo count and the second setTotalPhoto
        // argument; for example, setting 2 gives a 270 sweep with 10 photos. Any unlisted value
        // keeps the previous sweep, leaves the photo count at the 0 set by release, and passes 1.
        switch (Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaAngle)
        {
            case 0:
                analogPanoramicLandscape = 90;
                analogPanoramicLengthways = 0;
                totalPhotoCount = 4;
                sendCompoundTotalPhotoNumber = 1;
                break;
            case 1:
                analogPanoramicLandscape = 180;
                analogPanoramicLengthways = 0;
                totalPhotoCount = 7;
                sendCompoundTotalPhotoNumber = 1;
                break;
            case 2:
                analogPanoramicLandscape = 270;
                analogPanoramicLengthways = 0;
                totalPhotoCount = 10;
                sendCompoundTotalPhotoNumber = 1;
                break;
            case 3:
                analogPanoramicLandscape = 30;
                analogPanoramicLengthways = 20;
                totalPhotoCount = 4;
                sendCompoundTotalPhotoNumber = 2;
                break;
        }
        if(panoramicHelper!=null)
        {
            this.panoramicHelper.setTotalPhoto(totalPhotoCount,sendCompoundTotalPhotoNumber);
        }
        // On immediate success the no-response message waits 20 000 ms for the start reply.
        if(Communication.getInstance().analogPanoramicStart(analogPanoramicLandscape,analogPanoramicLengthways)){
            mHandler.removeMessages(MSG_YT_NORESPONSE);
            mHandler.sendEmptyMessageDelayed(MSG_YT_NORESPONSE,YUNTAIREPONSETIME*2);
        }else {
            // Otherwise retries at interval 100. Each attempt clears the pending timeout and
            // success re-arms it. Once the tick number exceeds 5, the run is reported failed
            // without a release.
            startAnalogPanoramicRxTimer = new RxTimer();
            startAnalogPanoramicRxTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(final long number) {
                    boolean startResult = Communication.getInstance().analogPanoramicStart(
                            analogPanoramicLandscape,
                            analogPanoramicLengthways);
                    mHandler.removeMessages(MSG_YT_NORESPONSE);
                    if(startResult){
                        mHandler.sendEmptyMessageDelayed(MSG_YT_NORESPONSE,YUNTAIREPONSETIME*2);
                        startAnalogPanoramicRxTimer.cancel();
                    }else if(number>5){
                        startAnalogPanoramicRxTimer.cancel();
                        panoramicLisener.analogPanoramicFaild();
                    }
                }
            });
        }
    }

    /**
     * Handles the gimbal's answer to the start command. It resets the index so that a later index
     * reply of 1 starts photo capture. A refusal releases everything and reports failure.
     */
    public void startOrderReturn(boolean sendSucceed){
        Log.d(TAG, "startOrderReturn: succeed ="+sendSucceed);
        currentPhotoIndex = 0;
        if(!sendSucceed){
            this.release();
            this.panoramicLisener.analogPanoramicFaild();
        }
    }

    /**
     * Stops any start retry still running, then sends the end command with a 10 000 ms reply
     * window.
     */
    public void stopAnalogPanoramic(){
        Log.d(TAG, "stopAnalogPanoramic: ");
        if(startAnalogPanoramicRxTimer!=null){
            startAnalogPanoramicRxTimer.cancel();
        }
        startAnalogPanoramicRxTimer = null;
        if(Communication.getInstance().analogPanoramicEnd()){
            mHandler.removeMessages(MSG_YT_NORESPONSE);
            mHandler.sendEmptyMessageDelayed(MSG_YT_NORESPONSE,YUNTAIREPONSETIME);
        }else {
            if(analogPanoramicEndRxTimer==null)
            {
                analogPanoramicEndRxTimer = new RxTimer() ;
            }
            // Cancels before reuse so a second interval is not stacked on one that is still
            // running.
            analogPanoramicEndRxTimer.cancel();
            analogPanoramicEndRxTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(final long number) {
                    boolean sendResult = Communication.getInstance().analogPanoramicEnd();
                    mHandler.removeMessages(MSG_YT_NORESPONSE);
                    if(sendResult)
                    {
                        mHandler.sendEmptyMessageDelayed(MSG_YT_NORESPONSE,YUNTAIREPONSETIME);
                        analogPanoramicEndRxTimer.cancel();
                    }else if(number>5){
                        analogPanoramicEndRxTimer.cancel();
                        panoramicLisener.analogPanoramicFaild();
                    }
                }
            });
        }
    }

    /**
     * The gimbal confirmed the end: the timeout is cleared, the listener hears that stitching
     * begins, and the helper gets false with the same photo listener before its end handling runs.
     */
    public void stopOrderReturn(){//停止模拟全景的时候回调
        Log.d(TAG, "stopOrderReturn: ");
        mHandler.removeMessages(MSG_YT_NORESPONSE);
        panoramicLisener.analogPanoramicCompoundStart();
        if(this.panoramicHelper!=null)
        {
            this.panoramicHelper.setCompletePhotoListener(false,this.onPanoramicListener);
            this.panoramicHelper.stopOrderReturn(true);
        }
    }


    /**
     * Asks the gimbal to turn to the given index, using the same retry pattern and reply window as
     * the end command. The parameter shadows the field of the same name.
     */
    public void sendAnalogPanoramicNextOrder(final int currentPhotoIndex){
        boolean sendTakePhotoNextOrderSendSucceed = Communication.getInstance().request_AnalogPanoram_TurnTOIndex(currentPhotoIndex);
        Log.d(TAG, "sendAnalogPanoramicNextOrder: currentPhotoIndex ="+currentPhotoIndex+",sendTakePhotoNextOrderSendSucceed ="+sendTakePhotoNextOrderSendSucceed);
        if(sendTakePhotoNextOrderSendSucceed){
            mHandler.removeMessages(MSG_YT_NORESPONSE);
            mHandler.sendEmptyMessageDelayed(MSG_YT_NORESPONSE,YUNTAIREPONSETIME);
        }else {
            if (sendTakePhotoNextOrderRxTimer == null) {
                sendTakePhotoNextOrderRxTimer = new RxTimer();
            }
            sendTakePhotoNextOrderRxTimer.cancel();
            sendTakePhotoNextOrderRxTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(final long number) {
                    boolean sendResult = Communication.getInstance().request_AnalogPanoram_TurnTOIndex(currentPhotoIndex);
                    mHandler.removeMessages(MSG_YT_NORESPONSE);
                    if(sendResult)
                    {
                        sendTakePhotoNextOrderRxTimer.cancel();
                        mHandler.sendEmptyMessageDelayed(MSG_YT_NORESPONSE,YUNTAIREPONSETIME);
                    }else if(number>5){
                        sendTakePhotoNextOrderRxTimer.cancel();
                        panoramicLisener.analogPanoramicFaild();
                    }
                }
            });
        }
    }

    /**
     * Handles the gimbal's report of the index it reached. The first reply of 1 after a reset
     * passes true with the photo listener to the helper and starts its handling.
     */
    public void sendAnalogPanoramicNextOrderReturn(final int index){
        Log.d(TAG, "sendAnalogPanoramicNextOrderReturn: index ="+index+",currentPhotoIndex ="+currentPhotoIndex+",totalPhotoCount ="+totalPhotoCount);
        if(this.currentPhotoIndex==0&&index==1)//第一张时开始监听拍摄照片
        {
            if(this.panoramicHelper!=null)
            {
                this.panoramicHelper.setCompletePhotoListener(true,this.onPanoramicListener);
                this.panoramicHelper.startOrderReturn();
            }
        }
        // A changed index is stored, reported and photographed. A repeated index is ignored, so a
        // duplicate reply does not trigger a second photo.
        if(this.currentPhotoIndex != index){
            this.currentPhotoIndex = index;
            this.panoramicLisener.analogPanoramicIndex(this.currentPhotoIndex );
            if(this.panoramicHelper!=null)
            {
                this.panoramicHelper.takePanoramaPicture(this.currentPhotoIndex);
            }
        }
    }


    /**
     * After the helper takes a photo, it sends the end command if the index equals
     * totalPhotoCount. Otherwise it passes the index just photographed to the turn request; with 4
     * photos, the end follows the photo at index 4.
     */
    private PanoramicHelper.OnPanoramicListener onPanoramicListener = new PanoramicHelper.OnPanoramicListener() {
        @Override
        public void onTakePicture() {
            Log.d(TAG, "onTakePicture: currentPhotoIndex ="+currentPhotoIndex);
            if(currentPhotoIndex== totalPhotoCount){
                stopAnalogPanoramic();
            }else {
                sendAnalogPanoramicNextOrder(currentPhotoIndex);
            }
        }

        // Reports success before release so the listener runs while the state is still intact.
        @Override
        public void compoundSucceed() {
            Log.d(TAG, "compoundSucceed: ");
            panoramicLisener.analogPanoramicCompoundSucceed();
            release();
        }

        @Override
        public void compoundFaild() {
            Log.d(TAG, "compoundFaild: ");
            panoramicLisener.analogPanoramicFaild();
            release();
        }
    };


    public interface AnalogPanoramicLisener {//云台回调模拟全景中图片索引的回调
        /**
         * Called only when the reported index differs from the previous one.
         */
        void analogPanoramicIndex(int index);
        //停止模拟全景指令反馈回来，手机全景开始合成
        void analogPanoramicCompoundStart();
        //模拟全景结束后手机合成完成
        void analogPanoramicCompoundSucceed();
        //开始模拟全景和模拟全景结束手机合成两个阶段其中一个如果出现错误则回调这里
        void analogPanoramicFaild();
    }

    /**
     * Holds the presenter weakly so delayed messages do not keep it alive. Only MSG_YT_NORESPONSE
     * is acted on, by reporting failure and then releasing.
     */
    class MyHandler extends Handler {
        private WeakReference<PanoramaPresenter> weakReference;
        MyHandler(PanoramaPresenter presenter){
            weakReference = new WeakReference<PanoramaPresenter>(presenter);
        }
        @Override
        public void handleMessage(Message msg) {
            PanoramaPresenter presenter = weakReference.get();
            if(presenter!=null&&presenter.mHandler!=null) {
                switch (msg.what) {
                    case MSG_YT_NORESPONSE:{
                        presenter.panoramicLisener.analogPanoramicFaild();//云台无响应
                        presenter.release();
                    }break;

                }
            }
        }
    }
}
