/*
 * Runs a time-lapse upload and control session with a pan-tilt device through YunTaiHelper, as a
 * bound or started service. Command intents from onStartCommand and reply broadcasts caught by the
 * registered receiver share one intent queue. A single worker thread drains that queue into the
 * synchronized onHandleIntent, so commands and replies are handled one at a time in arrival order.
 * A command that expects a reply stores that reply's action in needReturn and arms a 2-second
 * timeout on waitHandler that broadcasts a false reply; canRun then admits only that reply or a
 * stop until clearWaiting ends the wait. A point list goes out as a start handshake, then 48-point
 * packs framed with a CRC and split into 20-byte chunks, each pack acknowledged before the next,
 * then a stop handshake; outcomes and progress reach the StateListener on the main thread through
 * mHandler.
 */
package com.brilevex.common.KylinBluetooth;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.brilevex.common.utils.DataTransformUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

public class TimeLapseHelper extends Service {
    public static final String ACTION_START = "action_start";
    public static final String ACTION_SINGLE_START = "action_single_start";
    public static final String ACTION_PREVIEW = "action_preview";
    public static final String ACTION_SINGLE_PREVIEW = "action_single_preview";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_SEND_SINGLE_POINT = "action_send_single_point";
    public static final String ACTION_SET_PRAMS = "action_set_prams";

    public static final String ARG_POINTS="ARG_POINTS";
    public static final String ARG_POINT="ARG_POINT";

    public static final String ARG_TOTALPHOTO="ARG_TOTALPHOTO";
    public static final String ARG_ANGLE="ARG_ANGLE";
    public static final String ARG_INTERVAL="ARG_INTERVAL";
    public static final String ARG_EXPOSURETIME="ARG_EXPOSURETIME";

    /**
     * Reply action currently awaited; null or empty means no command is pending. Static, so it is
     * shared with the static clearWaiting.
     */
    private static String needReturn;

    private static final String TAG = "TimeLapseHelper";
    private StateListener listener;
    private Context mContext;
    private Handler mHandler;
    /**
     * Runs the reply timeouts; clearWaiting drops every pending timeout on it at once.
     */
    private static Handler waitHandler;

    /**
     * Milliseconds a command waits for its reply before a false reply is broadcast.
     */
    private static final int MESSAGE_TIME_OUT = 2000;
    /**
     * Extra attempts for one chunk after its first send fails; with the check tryTime<=10 a chunk
     * is tried up to 12 times, 30 ms apart.
     */
    private static final int MAX_SEND_ERROR_RETRY_TIMES = 10;

    private List<Point> points=new ArrayList<>();

    /**
     * Chunks sent so far across the whole upload; drives the percentage in sendProgress.
     */
    private int sendedLittlePack;
    private int sumLittlePack;
    private int sumPack;
    private int lastPackPointNum;
    /**
     * 1-based number of the pack being sent or awaited; -1 until the first start reply.
     */
    private int packIndex=-1;
    private static final int MAX_LITTLE_PACK_SIZE = 20;
    private static final int MAX_POINT_EACH_PACK = 48;
    /**
     * A full pack of 48 points is 200 bytes (4*48+8), which splits into exactly 10 chunks of 20,
     * so each full pack counts as 10 chunks.
     */
    private static final int MAX_LITTLE_PACK_IN_EACH_PACK=10;
    /**
     * Chunks of the pack in flight, filled by sendNextGroupPoints and drained by sendQueuePoint.
     */
    private Queue<byte []> queue = new LinkedBlockingDeque<>();
    /**
     * Thread-safe queue joining the receiver and onStartCommand with the worker thread.
     */
    private Queue<Intent> intentQueue = new LinkedBlockingDeque<>();
    private Thread thread;
    private BroadcastReceiver receiver;
    /**
     * Cleared in onDestroy to end the worker loop.
     */
    private volatile boolean running = true;

    private int totalPhoto;
    private int angle;
    private int interval;
    private int exposureTime;

    /**
     * Mode passed to the start handshake, kept so a failed stop handshake can restart the upload
     * in the same mode.
     */
    private boolean formal=false;
    /**
     * Consecutive pack-ack timeouts, compared against MAX_PACK_TIME_OUT_TIMES in the pack timeout
     * runnable.
     */
    private int packErrorTime=0;
    private static final int MAX_PACK_TIME_OUT_TIMES = 10;
    /**
     * Set by a stop so the next start-handshake reply is dropped once instead of starting an
     * upload.
     */
    private boolean flag_wait_stop=false;


    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        // Bound to the main looper so listener callbacks run on the main thread; msg.what is the
        // state and, for STATE_PROGRESS, arg1 holds the percentage.
        mHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // States and progress are dropped while no listener is set (also when it goes before a post runs).
                if (listener != null) {
                    int state = msg.what;
                    int progress=msg.arg1;
                    switch (state){
                        case StateListener.STATE_PROGRESS:
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) listener.onProgressChange(progress);
                                }
                            });
                            break;
                        default:
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) listener.onStateChange(state);
                                }
                            });

                            break;
                    }


                } else {
                    super.handleMessage(msg);
                }
            }
        };

        // No looper is given, so this uses the looper of the thread running onCreate; timeouts
        // therefore run outside the worker thread, which is why the pack timeout synchronizes.
        waitHandler = new Handler();


        // Replies are only queued here, so a reply can't be handled while the command that expects
        // it is still inside onHandleIntent.
        mContext.registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null) {
                    return;
                }
                intentQueue.add(intent);

            }
        }, makeIntentFilter());

        thread=new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls without blocking or sleeping, spinning while the queue is empty.
                while (running){

                    if (!intentQueue.isEmpty()){
                        onHandleIntent(intentQueue.poll());
                    }

                }
            }
        });
        thread.start();

    }


    /**
     * Reply actions accepted; each matches a case in onHandleIntent, and the awaited ones are also
     * needReturn values.
     */
    private IntentFilter makeIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("time_lapse_send_parms_return");
        intentFilter.addAction("time_lapse_star_send_point_return");
        intentFilter.addAction("time_lapse_stop_send_point_return");
        intentFilter.addAction("time_lapse_send_point_return");
        intentFilter.addAction("time_lapse_send_single_point_return");
        intentFilter.addAction("time_lapse_finish_return");
        intentFilter.addAction("time_lapse_single_point_return");
        intentFilter.addAction("time_lapse_state_query_return");

        return intentFilter;
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing without a listener, so progress sent before setListener is lost.
     */
    private void sendProgress(int progress){
        if (listener!=null){
            Message message=new Message();
            message.what=StateListener.STATE_PROGRESS;
            message.arg1=progress;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Resets the chunk queue and begins the start handshake in formal mode; packs go out only
     * after the start reply. Called directly through the binder, it skips canRun.
     */
    public void startTimeLapse(List<Point> points){
        this.points=points;
        queue.clear();
        startSendPoint(true);


    }

    /**
     * Same as startTimeLapse, but the handshake is started with false.
     */
    public void preview(List<Point> points){
        this.points=points;
        queue.clear();
        startSendPoint(false);
    }

    /**
     * Keeps the values and sends them in one call; the reply wait is armed by the ACTION_SET_PRAMS
     * case, not here.
     */
    public boolean sendTimeLapseParms(int totalPhoto, int angle, int interval, int exposureTime){
        this.totalPhoto=totalPhoto;
        this.angle=angle;
        this.interval=interval;
        this.exposureTime=exposureTime;
        return YunTaiHelper.getInstance().sendTimeLapseParms(totalPhoto,angle,interval,exposureTime);
    }

    /**
     * Discards unsent chunks and the counters; packIndex and points are kept.
     */
    public void stop(){
        queue.clear();
        sumLittlePack=0;
        sumPack=0;
        sendedLittlePack=0;
    }

    private boolean stopSendPoint(){
        return YunTaiHelper.getInstance().stopSendPoint();
    }

    /**
     * Sets flag_wait_stop before sending so a start reply still in flight is ignored.
     */
    private boolean cancelTimeLapse(){
        flag_wait_stop=true;
        return YunTaiHelper.getInstance().cancelTimeLapsePhoto();
    }

    private boolean stopTakeTimeLapsePhoto(){
        return YunTaiHelper.getInstance().cancelTimeLapsePhoto();
    }

    /**
     * Arms the wait before sending; the single-point reply or its 2-second false reply ends it.
     */
    private boolean sendSinglePointForPreview(Point point){
        needReturn = "time_lapse_send_single_point_return";
        waitHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clearWaiting();
                YunTaiHelper.getInstance().sendBroadcastReceiver("time_lapse_send_single_point_return","yuntai_reply_data", false);
            }
        }, MESSAGE_TIME_OUT);

        return YunTaiHelper.getInstance().sendSiglePoint(point.x,point.y);
    }


    /**
     * Sends every queued chunk in turn, retrying failures, then arms the pack-ack wait. Returns
     * false, after broadcasting a false pack reply, as soon as one chunk can't be sent, leaving
     * the rest queued.
     */
    private boolean sendQueuePoint(){
        byte [] bytes;
       while ((bytes=queue.poll())!=null){
            boolean flag=false;
            int tryTime=0;
           flag=YunTaiHelper.getInstance().sendTakePhotoPoint(bytes);
            while (!flag && tryTime<=MAX_SEND_ERROR_RETRY_TIMES){
                tryTime+=1;
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                flag=YunTaiHelper.getInstance().sendTakePhotoPoint(bytes);
            }

            if (flag) {
                sendedLittlePack+=1;
                // Example: with 22 chunks in all, the 15th sent chunk gives 100*15/22 = 68 percent
                // by integer division.
                sendProgress(100*sendedLittlePack/sumLittlePack);
            } else {
               YunTaiHelper.getInstance().sendBroadcastReceiver("time_lapse_send_point_return","yuntai_reply_data", false);

                return false;
            }
        }
       needReturn = "time_lapse_send_point_return";
       // Snapshot taken when the wait is armed; the timeout acts only if neither value moved, so a
       // timeout left from an acked or already resent pack does nothing.
       final int waitPack = packIndex;
       final int waitErrors = packErrorTime;

       // Each pack waits for an ack. On each timeout the same pack is rebuilt and resent, up to
       // MAX_PACK_TIME_OUT_TIMES resends, after which a false reply is broadcast. packErrorTime
       // resets on a good ack and at the start of an upload.
       waitHandler.postDelayed(new Runnable() {
           @Override
           public void run() {
               // Same monitor as onHandleIntent, so a resend can't interleave with reply handling
               // on the worker thread.
               synchronized (TimeLapseHelper.this) {
                   if (packIndex != waitPack || packErrorTime != waitErrors || !Objects.equals(needReturn, "time_lapse_send_point_return")) {
                       return;
                   }
                   packErrorTime+=1;
                   if (packErrorTime>MAX_PACK_TIME_OUT_TIMES){
                       clearWaiting();
                       YunTaiHelper.getInstance().sendBroadcastReceiver("time_lapse_send_point_return","yuntai_reply_data", false);
                   } else {
                       sendNextGroupPoints(packIndex);
                   }
               }
           }
       }, MESSAGE_TIME_OUT);

        return true;
    }


    /**
     * Builds pack index (1-based) from points, splits it into chunks and sends them. Frame: 0x55,
     * total length, 3 index bytes, one zero byte, 4 bytes per point (x then y, two bytes each),
     * CRC, 0x5A.
     */
    private boolean sendNextGroupPoints(int index){

        byte [] allData;
        byte [] data_to_send;
        int pointNum;

        if (points==null){
            return false;
        }

        // Progress restarts at the pack's first chunk, so a resent pack isn't counted twice; pack
        // 3 starts at 20.
        sendedLittlePack=(index-1)*MAX_LITTLE_PACK_IN_EACH_PACK;
        // Totals are computed only for pack 1. Example with 100 points: 2 full packs and 4 left
        // over, so 20 + ceil((4*4+8)/20) = 22 chunks and 3 packs.
        if (index==1){
            sumPack=points.size()/MAX_POINT_EACH_PACK;
            lastPackPointNum=points.size()%MAX_POINT_EACH_PACK;
            sumLittlePack=sumPack*MAX_LITTLE_PACK_IN_EACH_PACK+ (lastPackPointNum==0?0:(int) Math.ceil((double) (lastPackPointNum * 4 + 8) / 20.0f));
            if (lastPackPointNum!=0){
                sumPack+=1;
            }
        }

        // First point of this pack, e.g. 96 for pack 3.
        int point_index = (index - 1) * MAX_POINT_EACH_PACK;
        // Only a short last pack holds fewer than 48 points; with 100 points pack 3 holds 4.
        pointNum=(index==sumPack&&lastPackPointNum!=0)?lastPackPointNum:MAX_POINT_EACH_PACK;

        // length byte, 3 index bytes, 1 spare byte and the points
        int sumLength=4*pointNum+5;

        // Three more bytes for the 0x55 header, CRC and 0x5A trailer: 200 bytes for 48 points, 24
        // for 4.
        allData=new byte[sumLength+3];
        data_to_send=new byte[sumLength];

        byte [] send_index= DataTransformUtils.intToBytes(index,3);

        allData[0]=(byte) 0x55;
        // Length byte counts the whole frame, header and trailer included.
        allData[1]=(byte) (sumLength+3);
        allData[2]=send_index[0];
        allData[3]=send_index[1];
        allData[4]=send_index[2];

        // Returns before any chunk is queued when the pack would start past the end of points,
        // e.g. an empty list.
        if (point_index>=points.size()){
            return false;
        }
        for (int i = 0; i < pointNum ; i++) {
            byte[] xByte = DataTransformUtils.intTo2Byte(points.get(point_index).x);
            allData[6 + i * 4] = xByte[0];
            allData[6 + i * 4 + 1] = xByte[1];
            byte[] yByte = DataTransformUtils.intTo2Byte(points.get(point_index).y);
            allData[6 + i * 4 + 2] = yByte[0];
            allData[6 + i * 4 + 3] = yByte[1];
            point_index++;
        }

        // The CRC covers length, index, spare and point bytes, skipping the 0x55 header.
        System.arraycopy(allData,1,data_to_send,0,sumLength);

        allData[allData.length-2]=createCRC(data_to_send, data_to_send.length);
        allData[allData.length-1]=(byte) 0x5A;

        // Ceiling of length/20: 200 bytes give 10 chunks, 24 give 2.
        int littlePack=allData.length/20+(allData.length%20==0?0:1);

        for (int j = 0; j < (littlePack); j++) {
            byte [] buffer;
            if (j != littlePack - 1) {
                buffer = new byte[20];
                System.arraycopy(allData, j * 20, buffer, 0, 20);

                queue.add(buffer);
            } else {
                // The last chunk takes the remainder, or a full 20 when the length is a multiple
                // of 20; 24 bytes end with a 4-byte chunk.
                buffer = new byte[allData.length % 20==0?20:allData.length % 20];
                System.arraycopy(allData, j * 20, buffer, 0, allData.length % 20==0?20:allData.length % 20);
                queue.add(buffer);
            }
        }

        return sendQueuePoint();

    }

    /**
     * Posts the state code as msg.what; dropped when no listener is set.
     */
    private void sendState(int state){
        if (listener!=null){
            mHandler.sendEmptyMessage(state);
        }
    }

    /**
     * Arms the start-reply wait, records the mode and asks the device to begin receiving points.
     */
    private boolean startSendPoint(boolean f) {
        needReturn = "time_lapse_star_send_point_return";
        waitHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clearWaiting();
                YunTaiHelper.getInstance().sendBroadcastReceiver("time_lapse_star_send_point_return","yuntai_reply_data", false);

            }
        }, MESSAGE_TIME_OUT);
        this.formal=f;

        return YunTaiHelper.getInstance().startSendPoint(f);
    }

    /**
     * No reply wait is armed here, so other commands stay admitted while the single-point run
     * proceeds.
     */
    private boolean singlePointTimelapse(boolean realRun, Point point) {
        int x=point.x;
        int y=point.y;
        return YunTaiHelper.getInstance().singlePointTimeLapse(realRun,x,y);
    }


    @Override
    public void onDestroy() {
        // Ends the worker loop and the receiver before dropping pending timeouts.
        running = false;
        mContext.unregisterReceiver(receiver);
        clearWaiting();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder; the intent is not used.
        return new MyBind(intent);
    }

    /**
     * Gives bound clients the service itself, for setListener and direct calls.
     */
    public class MyBind extends Binder {
        public MyBind(Intent intent) {

        }

        public TimeLapseHelper getHelper() {
            return TimeLapseHelper.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started intents join the same queue as replies and pass through canRun like them.
        if(intent!=null)
            intentQueue.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time.
     */
    private synchronized void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // While a reply is awaited, any other command or reply gets ERROR_BUSYING, except
        // ACTION_SET_PRAMS repeated while parameters are awaited, which is dropped silently.
        if(! canRun(action)) {
            if (Objects.equals(action, ACTION_SET_PRAMS) && Objects.equals(needReturn, "time_lapse_send_parms_return")) return;
            sendState(StateListener.ERROR_BUSYING);
            return;
        }
        switch (action) {
            case ACTION_START:
                startTimeLapse(intent.getParcelableArrayListExtra(ARG_POINTS));
                break;

            case ACTION_SET_PRAMS:
                // Missing extras arrive as -1.
                sendTimeLapseParms(
                        intent.getIntExtra(ARG_TOTALPHOTO,-1),
                        intent.getIntExtra(ARG_ANGLE,-1),
                        intent.getIntExtra(ARG_INTERVAL,-1),
                        intent.getIntExtra(ARG_EXPOSURETIME,-1));

                // Set after the send; the reply is queued and handled only after this call
                // returns, so it can't be missed.
                needReturn = "time_lapse_send_parms_return";
                waitHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clearWaiting();
                        YunTaiHelper.getInstance().sendBroadcastReceiver("time_lapse_send_parms_return","yuntai_reply_data", false);
                    }
                }, MESSAGE_TIME_OUT);
                break;

            case ACTION_PREVIEW:
                preview(intent.getParcelableArrayListExtra(ARG_POINTS));
                break;

            case ACTION_SINGLE_START:

                singlePointTimelapse(true, intent.getParcelableExtra(ARG_POINT));

                break;

            case ACTION_SINGLE_PREVIEW:
                singlePointTimelapse(false, intent.getParcelableExtra(ARG_POINT));
                break;

            case ACTION_SEND_SINGLE_POINT:
                sendSinglePointForPreview(intent.getParcelableExtra(ARG_POINT));

                break;

            // Always admitted by canRun. During a pack wait, the wait is cleared and the paused
            // heartbeat restarted; other waits run on to their timeouts.
            case ACTION_STOP:
                cancelTimeLapse();
                if (Objects.equals(needReturn, "time_lapse_send_point_return")) {
                    clearWaiting();
                    YunTaiHelper.getInstance().startHeartBeat();
                }
                stop();
                break;

            case "time_lapse_send_parms_return":
                boolean finish_time_lapse_set_prams = intent.getBooleanExtra("yuntai_reply_data", false);
                clearWaiting();

                if (finish_time_lapse_set_prams) {
                    sendState(StateListener.SUCCESS_SEND_PARMS);
                } else {
                    sendState(StateListener.ERROR_SEND_PARMS);
                }
                break;

            case "time_lapse_star_send_point_return":
                // A start reply after a stop is dropped once and the flag cleared.
                if(flag_wait_stop) {
                    flag_wait_stop = false;
                    return;
                }
                boolean finish_time_lapse_star = intent.getBooleanExtra("yuntai_reply_data", false);
                if (finish_time_lapse_star) {
                    // No points: ends with an error instead of sending an empty pack.
                    if (points == null || points.isEmpty()) {
                        clearWaiting();
                        sendState(StateListener.ERROR_SEND_POINT_RETRY_TIME_OUT);
                        break;
                    }
                    // The heartbeat is paused while packs go out. It is restarted after the last
                    // ack, on a failed pack or on a stop.
                    YunTaiHelper.getInstance().stopHeartBeat();
                    packIndex = 1;
                    packErrorTime = 0;
                    clearWaiting();
                    sendNextGroupPoints(packIndex);
                } else {
                    sendState(StateListener.ERROR_SEND_POINT_RETRY_TIME_OUT);
                }
                break;


            // An ack for the last pack restarts the heartbeat and begins the stop handshake; an
            // earlier ack sends the next pack. A false reply, from the device or the pack timeout,
            // ends the upload with an error.
            case "time_lapse_send_point_return":
                boolean finish_time_lapse_send_point = intent.getBooleanExtra("yuntai_reply_data", false);

                if (finish_time_lapse_send_point) {
                    packErrorTime=0;
                    clearWaiting();

                    if (packIndex == sumPack) {
                        YunTaiHelper.getInstance().startHeartBeat();
                        stopSendPoint();

                        needReturn = "time_lapse_stop_send_point_return";
                        waitHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clearWaiting();
                                YunTaiHelper.getInstance().sendBroadcastReceiver("time_lapse_stop_send_point_return","yuntai_reply_data", false);
                            }
                        }, MESSAGE_TIME_OUT);
                    } else {
                        packIndex++;

                        sendNextGroupPoints(packIndex);
                    }
                } else {
                    YunTaiHelper.getInstance().startHeartBeat();
                    sendState(StateListener.ERROR_SEND_POINT_RETRY_TIME_OUT);
                    stop();
                }
                break;
            case "time_lapse_stop_send_point_return":
                boolean finish_stopSendPoint = intent.getBooleanExtra("yuntai_reply_data", false);

                // A failed stop handshake reports the error and restarts the whole upload from the
                // start handshake in the same mode.
                if (finish_stopSendPoint) {
                    clearWaiting();
                    sendState(StateListener.SUCCESS_SEND_ALL_POINT);
                } else {
                    clearWaiting();
                    sendState(StateListener.ERROR_SEND_POINT_RETRY_TIME_OUT);
                    startSendPoint(formal);
                }

                break;
            case "time_lapse_send_single_point_return":

                boolean finish_time_lapse_send_single_point = intent.getBooleanExtra("yuntai_reply_data", false);
                clearWaiting();

                if (finish_time_lapse_send_single_point) {
                    sendState(StateListener.SUCCESS_SEND_SINGLE_POINT);
                } else {
                    sendState(StateListener.ERROR_SEND_SINGLE_POINT);
                }
                break;

            case "time_lapse_finish_return":

                // 1 means previewing, 2 processing, and any other value, including a missing extra
                // read as 0, completed.
                int finish_time_lapse_finish = intent.getIntExtra("yuntai_reply_data",0);
                clearWaiting();
                if (finish_time_lapse_finish == 1)
                {
                    sendState(StateListener.TIMELAPSE_PREVIWING);
                }else if(finish_time_lapse_finish == 2){
                    sendState(StateListener.TIMELAPSE_PROCESSING);
                }else {
                    sendState(StateListener.TIMELAPSE_COMPLETED);
                }
                break;
            case "time_lapse_single_point_return":
                clearWaiting();
                sendState(StateListener.TIMELAPSE_SINGLE_POINT);
                break;
            case "time_lapse_state_query_return":
                // Same mapping as the finish reply.
                int finish_get_current_time_lapse_prog = intent.getIntExtra("yuntai_reply_data",0);
                clearWaiting();
                if (finish_get_current_time_lapse_prog == 1)
                {
                    sendState(StateListener.TIMELAPSE_PREVIWING);
                }else if(finish_get_current_time_lapse_prog == 2){
                    sendState(StateListener.TIMELAPSE_PROCESSING);
                }else {
                    sendState(StateListener.TIMELAPSE_COMPLETED);
                }

                break;

        }
    }

    /**
     * CRC-8 with polynomial 0x4D, initial value 0xFF, most significant bit first, over the first
     * len bytes. Bits above bit 7, from left shifts or from a byte's sign extension, never feed
     * back into the low byte, so the final cast gives the right 8-bit value. With len 0 it returns
     * 0xFF, read as -1.
     */
    public static byte createCRC(byte[] bytes, int len) {
        int crc_byte = 0xFF;
        int index = 0;
        while (len-- != 0) {
            crc_byte ^= bytes[index++];
            for (int i = 8; i > 0; --i) {
                if ((crc_byte & (0x80)) != 0)
                    crc_byte = (crc_byte << 1) ^ 0x4d;
                else
                    crc_byte = (crc_byte << 1);
            }
        }
        return (byte) crc_byte;
    }



    /**
     * Ends any wait: clears needReturn and removes every pending timeout, so no false reply is
     * broadcast for it.
     */
    public static void clearWaiting(){
        needReturn = null;
        if (waitHandler != null) {
            waitHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * With no reply awaited (needReturn null or empty), every action runs.
     */
    private boolean canRun( String action ) {

        // 需要等待回報的指令，開始時決定自己可否執行，和回報時決定自己是否執行
        if(needReturn != null && ! Objects.equals(needReturn, ""))  {
            if(Objects.equals(action, ACTION_STOP)) return true ;
            return action.equals( needReturn );
        }
        return true;
    }


}
