package com.brilevex.snoppam1.utils.camera_helper;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.view.Surface;

import com.brilevex.common.Common;
import com.brilevex.atom2.task.LoopTask;
import com.brilevex.snoppam1.utils.AppUtils;
import com.brilevex.common.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Vector;

public class MediaHelper {
    private final String TAG = this.getClass().getSimpleName();
    private static Context context;
    public String videoMime = MediaFormat.MIMETYPE_VIDEO_AVC;
    public String audioMime = MediaFormat.MIMETYPE_AUDIO_AAC;
    public String path;
    public int width;
    public int height;
    public int framerate = 35;
    public int bitrate = 125000;
    public MediaCodec videoCodec = null;
    public MediaCodec audioCodec = null;
    public AudioRecord audioRecord;
    public MediaMuxer mediaMuxer = null;
    public int audioBufferSize = 0;
    public MediaFormat videoMediaFormat;
    public MediaFormat audioMediaFormat;
    public Surface mediaSurface = null;
    private long timelapseNum = 0;
    private LoopTask writeTask = null;
    private LoopTask audioEncoderTask = null;
    private LoopTask audioMuxerTask = null;
    private MediaType mediaType;
    private boolean isVideoTrack = false;
    private boolean isAudioTrack = false;
    private boolean isMediaMuxer = false;
    /**
     * -1 makes every dequeue wait with no time limit.
     */
    private final int TIMEOUT = -1;//调参，按需要设置
    private long audioNum = 0;
    private long  videoNum = 0;
    private long  writeNum = 0;
    /**
     * Context is static, so every call replaces it for all instances.
     */
    public static MediaHelper createNewHelper(Context c){
        context = c;
        return new MediaHelper();
    }
    public MediaHelper(){
        mediaCodeBack = new MediaCodec.Callback() {
            private int videoTrack = -1;
            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
                Logger.i(TAG, "onInputBufferAvailable");
            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                Logger.i(TAG, "onError");
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
                Logger.i(TAG, "onOutputFormatChanged");
                // Timelapse recording has no audio track, so the audio flag is forced on here;
                // otherwise startMediaMuxer would wait forever for an audio format change that
                // never comes.
                if(mediaType.TYPE == MediaType.TIMELAPSE_VIDEO.TYPE) isAudioTrack = true;
                isVideoTrack = true;
                videoTrack = addTrack(videoCodec.getOutputFormat());
                Logger.i(TAG, "[onVideo]:加入轨道成功=" + videoTrack);
                startMediaMuxer();
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo info) {
                Logger.i(TAG, "onOutputBufferAvailable");
                // 这进行封包，直到视频和音频同时可以封包为止
                if (isVideoTrack && isAudioTrack && onMediaHelperListener !=null){
                    videoNum++;
                    ByteBuffer buffer = videoCodec.getOutputBuffer(index);
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    // The codec's timestamp is replaced with wall-clock time elapsed since
                    // start(), so video and audio share one clock.
                    info.presentationTimeUs  = getTimeUs();
                    // 封装到muxerData中
                    onMediaHelperListener.onVideoOutput(new MuxerData(videoTrack, buffer, info));
                }
                // Every output buffer goes back to the codec, including dropped ones, so the
                // encoder never runs out of output buffers.
                videoCodec.releaseOutputBuffer(index, false);
            }
        };
    }
    public MediaHelper create(String path,int width, int height, MediaType mediaType){
        this.mediaType = mediaType;
        return create(path,width, height);
    }
    public MediaHelper create(String path,int width, int height){
        // mediaType must already be set, either by the four-argument create or by an earlier call;
        // otherwise toString throws.
        Logger.i(TAG, "create:width=" + width + ",height=" + height+",framerate="+framerate+",mediaType="+mediaType.toString());
        this.width = width;
        this.height = height;
        this.path = path;
        videoMediaFormat = createVideoFormat();
        audioMediaFormat = createAudioFormat();
        isMediaMuxer = false;
        // A media type other than these two creates no codec and no muxer.
        if(mediaType.TYPE == MediaType.FULL_VIDEO.TYPE ){
            createVideoMedia();
            createAudioMedia();
            createMediaMuxer();
        }else if(mediaType.TYPE == MediaType.TIMELAPSE_VIDEO.TYPE ){
            createVideoMedia();
            createMediaMuxer();
        }
        return this;
    }
    private void createVideoMedia(){
        Logger.i(TAG, "createVideoMedia");
        try {
            videoCodec = MediaCodec.createEncoderByType(videoMime);
            videoCodec.configure(videoMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e(TAG, "ERR create videoCodec err");
        }
        // The input surface can only be created after configure and before start. The camera
        // renders into it.
        mediaSurface = videoCodec.createInputSurface();
        videoCodec.setCallback(mediaCodeBack);
    }
    private void createAudioMedia(){
        Logger.i(TAG, "createAudioMedia");
        try {
            audioCodec = MediaCodec.createEncoderByType(audioMime);
            audioCodec.configure(audioMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e(TAG, "ERR create audioCodec err");
        }
        // These values must match the 44100 Hz, two-channel format from createAudioFormat.
        audioBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, audioBufferSize);
    }
    private void createMediaMuxer(){
        Logger.i(TAG, "createMediaMuxer");
        try {
            mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e(TAG, "ERR  create mediaMuxer err");
        }
    }
    private MediaFormat createAudioFormat(){
        MediaFormat audioMF = MediaFormat.createAudioFormat(audioMime, 44100, 2);
        audioMF.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioMF.setInteger(MediaFormat.KEY_BIT_RATE, 256000);
        return audioMF;
    }
    private MediaFormat createVideoFormat(){
        MediaFormat videoMF = MediaFormat.createVideoFormat(videoMime, width, height);
        videoMF.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // The bitrate scales with the frame area. For example, 1920 x 1080 x 16 gives 33,177,600
        // bps.
        videoMF.setInteger(MediaFormat.KEY_BIT_RATE, width * height*16);
        videoMF.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
        // ORIENTATION values 1 to 4 map to 90, 270, 0 and 180 degrees. Any other value leaves the
        // rotation key unset.
        if(Common.Config.ORIENTATION == 1){
            videoMF.setInteger(MediaFormat.KEY_ROTATION, 90);
        }else  if(Common.Config.ORIENTATION == 2){
            videoMF.setInteger(MediaFormat.KEY_ROTATION, 270);
        }else  if(Common.Config.ORIENTATION == 3){
            videoMF.setInteger(MediaFormat.KEY_ROTATION, 0);
        }else  if(Common.Config.ORIENTATION == 4){
            videoMF.setInteger(MediaFormat.KEY_ROTATION, 180);
        }

        // An interval of 0 asks the encoder for a stream of all key frames.
        videoMF.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 0);
        videoMF.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        return videoMF;
    }
    private long presentationTimeUs = 0;
    //记录起始时间
    private void initTimeUs(){
        // Milliseconds from the wall clock are scaled to microseconds, so timestamps have 1 ms
        // resolution. For example, 1,000 ms becomes 1,000,000 us.
        presentationTimeUs = new Date().getTime()*1000;
    }
    private long getTimeUs(){
        long curTimeUs = new Date().getTime()*1000;
        long curTimeDurUs = curTimeUs - presentationTimeUs;
        Logger.i(TAG, "TimeUs:\n"+
                "timelapseNum="+timelapseNum+"\n" +
                "开始="+presentationTimeUs+"\n"+
                "当前="+curTimeUs+"\n"+
                "计算="+curTimeDurUs);
        if(mediaType.TYPE == MediaType.TIMELAPSE_VIDEO.TYPE){
            // In timelapse mode timelapseNum, in microseconds, is subtracted from the elapsed
            // time. For example, 5,000,000 elapsed minus 2,000,000 gives 3,000,000.
            curTimeDurUs = curTimeDurUs-timelapseNum;
            Logger.i(TAG, "TimeUs:\n"+
                    "延时="+curTimeDurUs);
        }
        return  curTimeDurUs;
    }
    public void start(long timelapseNum,OnMediaHelperListener onMediaHelperListener){
        this.timelapseNum = timelapseNum;
        this.onMediaHelperListener = onMediaHelperListener;
        start();
    }
    public void start(OnMediaHelperListener onMediaHelperListener){
        this.onMediaHelperListener = onMediaHelperListener;
        start();
    }
    public void start(){
        // Resets the clock and the sample queue, and clears both track flags so the muxer waits
        // for fresh format changes.
        initTimeUs();
        muxerDatas = new Vector<>();
        isVideoTrack = false;
        isAudioTrack = false;
        videoCodec.start();
        if(mediaType.TYPE == MediaType.FULL_VIDEO.TYPE){
            audioCodec.start();
            onEncoderAudio();
            onAudioMuxer();
        }else{
            // With audioCodec null, flush() and stop() skip audio and the audio output loop
            // returns early.
            audioCodec = null;
        }
    }

    /**
     * Reached from both the video callback and the audio loop. The muxer starts only when the
     * second track has been added, since every addTrack call must come before start.
     */
    private synchronized void startMediaMuxer(){
        Logger.i(TAG, "startMediaMuxer:isVideoTrack="+isVideoTrack+",isAudioTrack="+isAudioTrack+",singleVideo="+ (mediaType.TYPE == MediaType.TIMELAPSE_VIDEO.TYPE));
        if(isVideoTrack && isAudioTrack){
            Logger.i(TAG, "startMediaMuxer start()");
            mediaMuxer.start();
            onWriteTask();
        }
    }
    public void onEncoderAudio(){
        audioEncoderTask = new LoopTask(new LoopTask.Task(){
            @Override
            public void onRun() {
                audioRecord.startRecording();
            }
            @Override
            public void onLoop() {
                // The timestamp is taken before the blocking dequeue, so it marks when the loop
                // asked for a buffer, not when the read finished.
                long pts = getTimeUs();
                // 获取输入缓冲
                int index = audioCodec.dequeueInputBuffer(TIMEOUT);
                if (index >= 0) {
                    // 将录音数据装载到ByteBuffer中
                    ByteBuffer buffer = audioCodec.getInputBuffer(index);
                    buffer.clear();
                    // A negative length is an error code, and that read is skipped. A length of 0
                    // is still queued.
                    int length = audioRecord.read(buffer, audioBufferSize);
                    if (length >= 0) {
                        audioCodec.queueInputBuffer(index, 0, length, pts, 0);
                    }
                }
            }
        }).onStart();

    }
    public void onAudioMuxer(){
        audioMuxerTask = new LoopTask(new LoopTask.Task(){
            MediaCodec.BufferInfo bufferInfo = null;
            int outputIndex;
            int trackIndex;
            @Override
            public void onRun() {}
            @Override
            public void onLoop() {
                if(audioCodec == null) return;
                bufferInfo = new MediaCodec.BufferInfo();
                bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                bufferInfo.presentationTimeUs = getTimeUs();
                // 循环取出每次变化
                try {
                    // Once the codec has been stopped, dequeue throws. This iteration then gives
                    // up and the next one tries again.
                    outputIndex = audioCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT);
                }catch (IllegalStateException e){
                    Logger.i(TAG, "[onAudio]:状态异常");
                    return;
                }
                if(outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                    Logger.i(TAG, "[onAudio]:MediaCodec.INFO_OUTPUT_FORMAT_CHANGED");
                    MediaFormat outputFormat = audioCodec.getOutputFormat();
                    trackIndex = addTrack(outputFormat);
                    isAudioTrack = true;
                    Logger.i(TAG, "[onAudio]:加入轨道成功=" + trackIndex);
                    startMediaMuxer();
                }else if(outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER){
                    // 暂无输出，等待下一次循环
                }else  if(outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
                    Logger.i(TAG, "[onAudio]:MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");
                }else  if(outputIndex>=0){
                    if(outputIndex>=0){
                        // Only non-empty outputs are forwarded and released.
                        if(bufferInfo.size != 0){
                            ByteBuffer buffer = audioCodec.getOutputBuffer(outputIndex);
                            buffer.position(bufferInfo.offset);
                            buffer.limit(bufferInfo.offset + bufferInfo.size);
                            // Audio is forwarded only after both tracks exist, for the same reason
                            // as the video frames.
                            if(onMediaHelperListener!=null&& isVideoTrack && isAudioTrack)
                                onMediaHelperListener.onAudioOutput(new MuxerData(trackIndex, buffer, bufferInfo));
                            audioCodec.releaseOutputBuffer(outputIndex, false);
                            audioNum++;
                        }
                    }
                }
            }

        }).onStart();
    }
    private int addTrack(MediaFormat mediaFormat){
        return mediaMuxer.addTrack(mediaFormat);
    }
    private MediaCodec.Callback mediaCodeBack;
    public void onWriteTask(){
        Logger.i(TAG, "onWriteTask");
        writeTask = new LoopTask(new LoopTask.Task(){
            MuxerData data = null;
            @Override
            public void onRun() {}
            @Override
            public void onLoop() {
                if(!isVideoTrack && !isAudioTrack) return;
                // The queue is worked through in FIFO order. The head is written before it is
                // removed, so an entry stays queued until the write has returned.
                if(muxerDatas.size()<=0) return;
                data = muxerDatas.get(0);
                Logger.i(TAG, "onWriteTask Write:"+data.toString());
                writeMuxer(data.trackIndex, data.byteBuf, data.bufferInfo);
                muxerDatas.remove(0);
                data = null;
                writeNum++;
            }

        }).onStart();
    }
    /**
     * isMediaMuxer records that at least one sample was written, and stop() depends on that.
     */
    private  synchronized void writeMuxer(int trackIndex, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo){
        isMediaMuxer = true;
        mediaMuxer.writeSampleData(trackIndex, byteBuffer, bufferInfo);
    }
    public void flush(){
        if(videoCodec!=null) {videoCodec.flush();Logger.i(TAG, "flush:videoCodec");}
        if(audioCodec!=null) {audioCodec.flush();Logger.i(TAG, "flush:audioCodec");}
    }
    public void stop(){
        Logger.i(TAG, "stop:writeNum="+writeNum+",audioNum="+audioNum+",videoNum="+videoNum);
        // The loops are stopped first. The 100 ms pause lets iterations still running finish
        // before the codecs and recorder are released under them.
        stopLoop();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(videoCodec!=null) {videoCodec.flush(); videoCodec.stop();videoCodec.release();videoCodec = null;Logger.i(TAG, "stop:videoCodec");}
        if(audioCodec!=null) {audioCodec.flush(); audioCodec.stop();audioCodec.release();audioCodec = null;Logger.i(TAG,"stop:audioCodec");}
        if(audioRecord!=null){audioRecord.stop();audioRecord.release();audioRecord = null;Logger.i(TAG,"stop:audioRecord");}

        if(mediaMuxer!=null) {
            // The muxer is stopped and released only if a sample was written. Otherwise the
            // reference is just dropped.
            if(isMediaMuxer){
                mediaMuxer.stop(); mediaMuxer.release();
            }
            mediaMuxer = null;Logger.i(TAG, "stop:mediaMuxer");}
        if(muxerDatas != null){
            muxerDatas.clear();
            muxerDatas = null;
        }
        videoMediaFormat = null;
        audioMediaFormat = null;
        isVideoTrack = false;
        isAudioTrack = false;
        isMediaMuxer = false;
        videoNum = 0;
        audioNum = 0;
        writeNum = 0;
        path = null;
    }
    public void stopLoop (){
        Logger.i(TAG, "stopLoop:");
        if(audioMuxerTask != null){
            audioMuxerTask.onStop();
            audioMuxerTask = null;
        }
        if(audioEncoderTask != null){
            audioEncoderTask.onStop();
            audioEncoderTask = null;
        }
        if(writeTask != null) {
            writeTask.onStop();
            writeTask = null;
        }
    }
    /**
     * Overwrites the file with the whole array. Open and write failures become RuntimeException,
     * while a failed createNewFile is only printed.
     */
    public void dumpFile(String outFile, byte[] data) {
        File file = new File(outFile);
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        OutputStream output = null;
        try {
            output = new FileOutputStream(outFile);
        } catch (IOException ioe) {
            throw new RuntimeException("Unable to create output file " + outFile, ioe);
        }
        try {
            output.write(data);
            output.close();
        } catch (IOException ioe) {
            throw new RuntimeException("failed writing data to file " + outFile, ioe);
        }
    }
    public OnMediaHelperListener onMediaHelperListener = null;
    public static abstract class OnMediaHelperListener{
        public abstract void onCapture(ByteBuffer byteBuffer);
        public abstract void onVideoOutput(MuxerData muxerData);
        public abstract void onAudioOutput(MuxerData muxerData);
    }
    private Vector<MuxerData> muxerDatas;
    /**
     * Valid only between start() and stop(). Outside that window muxerDatas is null.
     */
    public void addMuxerData(MuxerData muxerData){
        muxerDatas.add(muxerData);
    }
    public class MuxerData {
        public int trackIndex;
        public ByteBuffer byteBuf;
        public MediaCodec.BufferInfo bufferInfo;
        public String time;
        public  MuxerData(int trackIndex, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
            this.trackIndex = trackIndex;
            this.byteBuf = byteBuffer;
            this.bufferInfo = bufferInfo;
            time = AppUtils.getTimeStamp();
        }

        @Override
        public String toString() {
            return "MuxerData{" +
                    "trackIndex=" + trackIndex +
                    ", byteBuf=" + byteBuf +
                    ", bufferInfo=" + bufferInfo +
                    ", time=" + time +
                    '}';
        }
    }
    /**
     * TYPE is the value compared throughout this class. FULL_VIDEO records video and microphone
     * audio, and TIMELAPSE_VIDEO records video only.
     */
    public enum MediaType {
        FULL_VIDEO(1),//视频加音频
        TIMELAPSE_VIDEO(2),//智能延时不带音频
        ;
        public int TYPE;
        MediaType(int TYPE){
            this.TYPE = TYPE;
        }
        @Override
        public String toString() {
            return "MediaType{" +
                    "TYPE=" + TYPE +
                    "} " + super.toString();
        }
    }
}
