/*
 * Wraps an Android MediaRecorder that records microphone audio and H.264 camera video from a
 * legacy Camera into a 3GP file. createHelper builds the recorder and fixes its sources, format,
 * encoders, bitrate, size and frame rate. start then adds orientation, capture rate and output
 * path before preparing and starting, and stop ends and releases it. Each helper holds one
 * recorder, so calls must go createHelper, start, stop, and then the helper is discarded.
 */
package com.brilevex.common.helper.m1;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.Surface;

import com.brilevex.common.model.m1.CameraModel;
import com.brilevex.common.utils.Logger;

import java.io.IOException;

public class RecorderHelper {
    private final String TAG = getClass().getSimpleName();

    private CameraModel cameraModel;
    private Camera camera;
    private Surface surface;

    private MediaRecorder mediaRecorder;

    private RecorderHelper(CameraModel cameraModel, Camera camera, Surface surface) {
        this.cameraModel = cameraModel;
        this.camera = camera;
        this.surface = surface;
    }

    public static RecorderHelper createHelper(CameraModel cameraModel, Camera camera, Surface surface) {
        return new RecorderHelper(cameraModel, camera, surface).init();
    }

    /**
     * The video bitrate is width*height*3 bits per second, so a 1280x720 camera size gives
     * 2,764,800.
     */
    private RecorderHelper init() {
        mediaRecorder = new MediaRecorder();

        // MediaRecorder needs the sources set before setOutputFormat and the encoders set after
        // it. Reordering the calls below makes it throw IllegalStateException.
        mediaRecorder.reset();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setPreviewDisplay(surface);
// 设置音频采集方式
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
//设置视频的采集方式
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        //设置文件的输出格式
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        //设置audio的编码格式
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        //设置video的编码格式
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        //设置比特率
        mediaRecorder.setVideoEncodingBitRate(cameraModel.cameraSize.width * cameraModel.cameraSize.height * 3);
//设置视频的大小
        mediaRecorder.setVideoSize(cameraModel.cameraSize.width, cameraModel.cameraSize.height);
//设置录制的视屏帧率
        mediaRecorder.setVideoFrameRate(30);
        return this;
    }

    public void start(String path,float timelapse) {
        Logger.i(TAG, "start:path=" + path+",timelapse="+timelapse);
        mediaRecorder.setOrientationHint(90);
        // The capture rate is passed straight through, while frames are still written at 30 fps,
        // so a rate below 30 plays back sped up.
        mediaRecorder.setCaptureRate(timelapse);
        mediaRecorder.setOutputFile(path);
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    public void stop() {
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            Logger.e(TAG, "stop recorder err:" + e.getMessage());
        } finally {
            mediaRecorder.release();
            // Any later start on this helper throws NullPointerException.
            mediaRecorder = null;
        }
    }
}
