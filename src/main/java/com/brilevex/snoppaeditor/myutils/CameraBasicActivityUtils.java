/*
 * Static helpers for a camera screen: they fit the preview surface to the active picture or video
 * size, build the mode-picker entries, and pass state on to the camera, gimbal and preview-thread
 * singletons. The two public resize entry points sort the capture size into 4:3, 16:9 or other.
 * They then ask getPreviewSize for a preview size, which it caches per ratio in the active camera
 * API's parameters. Next they optionally restart the preview and write margins that centre the
 * surface and its ControlView overlay. The only state the class keeps is the reStartPreview flag,
 * which each resize call reads and then resets.
 */
package com.brilevex.snoppaeditor.myutils;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.atom.m2model.FirmWareVersionInfo;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.model.common.CameraVideoSize;
import com.brilevex.common.utils.CameraParametersUtils;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.camera.M2Camera;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.encoder.MyGLSurfaceView;
import com.brilevex.snoppaeditor.encoder.preview_thread.PreviewThread;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.helper.AppUtils;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.snoppaeditor.myview.ControlView;

import java.util.ArrayList;
import java.util.List;

public class CameraBasicActivityUtils {

    /**
     * Anamorphic trimming rounds the scaled dimension down to a multiple of this value, so the
     * cropped surface side stays a whole number of 16-pixel blocks.
     */
    private static final int HEIGHT_COEFFICIENT = 16;
    private static final String TAG = "CameraActivityUtils";
    /**
     * Ratio codes passed to the private resize methods and to getPreviewSize. Only 4:3 reserves
     * the top and bottom bar heights, and only 4:3 and 16:9 have cached preview sizes.
     */
    public static final int PROPORTION_4_3  = 0;
    public static final int PROPORTION_16_9 = 1;
    public static final int PROPORTION_OTHER = 2;

    /**
     * When true, the next resize pushes the new preview size to the camera. When false, that one
     * resize skips the push and sets the flag back to true, so setReStartPreview(false) suppresses
     * exactly one restart.
     */
    private static boolean reStartPreview = true;

    public static void setReStartPreview(boolean reStartPreview) {
        CameraBasicActivityUtils.reStartPreview = reStartPreview;
    }

    /**
     * Runs only for photo capture or for either time-delay model. It compares the longer and
     * shorter sides of the picture size crosswise. For example, 4032x3024 gives 4032*3 = 12096 =
     * 3024*4, so it is 4:3. A size of 1920x1080 gives 1920*9 = 17280 = 1080*16, so it is 16:9. Any
     * other shape is classed as other.
     */
    public static void changePreviewSizefromPicture(Activity activity,
                                                    MyGLSurfaceView surfaceView,
                                                    ControlView controlView){
        if(!AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode
                || AppControlModel.getInstance().currentModelID == R.string.m2_static_time_delay
                || AppControlModel.getInstance().currentModelID == R.string.m2_dynamic_time_delay){
            CameraSize size = BottomMenuPictureUtils.getInstance().getPictureSize();
            int width =  size.getWidth() > size.getHeight() ? size.getWidth() : size.getHeight();
            int height = size.getWidth() < size.getHeight() ? size.getWidth(): size.getHeight();
            if(width*3 == height*4){
                changePictureSize(PROPORTION_4_3,size,activity,surfaceView,controlView);
            }else if(width*9 == height*16){
                changePictureSize(PROPORTION_16_9,size,activity,surfaceView,controlView);
            }else{
                changePictureSize(PROPORTION_OTHER,size,activity,surfaceView,controlView);
            }
        }
    }

    /**
     * Sizes the surface for a photo preview. It takes the screen size, less the notch, and for 4:3
     * also less 47 dp at the top and 120 dp at the bottom. It then resolves a preview size,
     * restarts the camera if allowed, fits the surface and applies the margins.
     */
    private static void changePictureSize(int proportion, CameraSize pictureSize, Activity activity,
                                          MyGLSurfaceView surfaceView,
                                            ControlView controlView){
        if(activity == null || surfaceView == null) return;
        int surfaceWidth  = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        int surfaceHeight = CameraParametersUtils.getIntance().getScreenSize().getHeight();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        // -1 equals MATCH_PARENT. The view keeps filling its parent, and the margins set below do
        // the actual shrinking and centring.
        layoutParams.width = -1;
        layoutParams.height = -1;
        int topHeight = 47;
        int bottomHeight = 120;
        if(proportion == PROPORTION_4_3){
            // At density 3 the bars take 141 + 360 px. A 2340 px tall screen with an 80 px notch
            // leaves 2340 - 501 - 80 = 1759 px for a 4:3 preview.
            int tempHeight = surfaceHeight;
            tempHeight -= UtilFunction.dip2px(activity,bottomHeight);
            tempHeight -= UtilFunction.dip2px(activity,topHeight);
            tempHeight = tempHeight- CameraParametersUtils.getIntance().getNotchHeight();
            surfaceHeight = tempHeight;
        }else{
            surfaceHeight= surfaceHeight - CameraParametersUtils.getIntance().getNotchHeight();
        }

        CameraSize size = getPreviewSize(proportion,surfaceWidth,surfaceHeight);
        // A null preview size falls back to the picture size. A size with a zero side is fetched
        // again from the picture settings, and if that is still zero, the user info is handed the
        // application context and the size is fetched once more.
        if(size == null) size = pictureSize;

        if(size.width == 0 || size.height == 0){
            size = BottomMenuPictureUtils.getInstance().getPictureSize();
            if(size.width == 0 || size.height == 0){
                AtomAcount.getInstance().userInfo.setContext(BrilevexApp.getContext());
                size = BottomMenuPictureUtils.getInstance().getPictureSize();
            }
        }

        // Camera2 only stores the sizes. The legacy camera API also restarts its preview here so
        // that the new size takes effect.
        if(reStartPreview) {
            if (CameraUtils.getInstance().isUseCamera2()) {
                AtomAcount.getInstance().userInfo.camera2Parameters.setPreviewSize(size);
                M2Camera2.getInstance().setPictureSize(pictureSize);
            } else {
                AtomAcount.getInstance().userInfo.LcameraParameters.setPreviewSize(size);
                M2Camera.getInstance().setPictureSize(pictureSize);
                M2Camera.getInstance().onStartPreview();
            }
        }else{
            reStartPreview = true;
        }

        int width = surfaceWidth;
        int height = surfaceHeight;

        // shrink the width in steps of 10 until the height fits; fall back to the full width
        while (true) {
            if (width <= 0) {
                width = surfaceWidth;
                break;
            }
            // The preview size is treated as landscape and the surface as portrait, so height =
            // size.width * width / size.height. With a 1920x1080 preview and a 1080 px width,
            // height = 1920*1080/1080 = 1920. Against a 2000 px surface that is 80 px short, so
            // the loop stops at once.
            height = size.width * width / size.height;
            // An overshoot of up to 10 px is accepted. A larger overshoot narrows the surface by
            // 10 px and tries again, which keeps the preview's aspect ratio while it shrinks.
            if(height -surfaceHeight <=10) break;
            width -= 10;
        }

        int anamorphic_width = 0;
        int anamorphic_height = 0;
        if(AtomAcount.getInstance().userInfo.HcameraParameter.anamorphic_lens_mode){

            // At 0 or 180 degrees the height is trimmed, and otherwise the width is. The cast
            // happens before the division, so the scaled side is rounded down to a multiple of 16.
            // If getCoefficient returned 0.75, a height of 1920 gives 1440, which is already a
            // multiple of 16, so anamorphic_height = (1920 - 1440)/2 = 240 on each side.
            if(AppControlModel.getInstance().degrees % 180 == 0){
                anamorphic_height = (height - (int) (height *  AtomAcount.getInstance().userInfo.HcameraParameter.getCoefficient()) / HEIGHT_COEFFICIENT * HEIGHT_COEFFICIENT) / 2 ;
            }else{
                anamorphic_width = (width - (int) (width *  AtomAcount.getInstance().userInfo.HcameraParameter.getCoefficient()) / HEIGHT_COEFFICIENT * HEIGHT_COEFFICIENT) / 2 ;
            }
        }

        Log.d(TAG, "changePictureSize: width = "+width + " , height = "+height + " , anamorphic_width = "+anamorphic_width + " , anamorphic_height = " +anamorphic_height);
        // The stored surface size is the fitted size less both anamorphic strips. It is always
        // written to the legacy camera parameters, whichever API is active.
        AtomAcount.getInstance().userInfo.LcameraParameters.setSurfaceSize(new CameraSize(width - 2*anamorphic_width,height - 2 * anamorphic_height,null));

        if(proportion == PROPORTION_4_3) {
            // For 4:3 the vertical margins add the top or bottom bar height to half the spare
            // height. With a 1759 px surface and a 1440 px preview at density 3, startD is 159, so
            // the top margin is 141 + 159 = 300 and the bottom margin is 360 + 159 = 519.
            int startH = (surfaceWidth - width) / 2 + anamorphic_width;
            int startD =   (surfaceHeight - height)/2;
            layoutParams.setMargins(startH,
                    UtilFunction.dip2px(activity, topHeight)+startD + anamorphic_height,
                    startH,
                    UtilFunction.dip2px(activity, bottomHeight)+startD + anamorphic_height);
        }else{
            // For other ratios the fitted surface is centred inside the screen minus the notch,
            // and the anamorphic strips widen the margins on both sides.
            int startH = (surfaceWidth - width) / 2 + anamorphic_width;
            int startD =   (surfaceHeight - height)/2 + anamorphic_height;
            layoutParams.setMargins(startH, startD, startH, startD);

        }
        surfaceView.setLayoutParams(layoutParams);
        // The overlay gets the very same LayoutParams instance as the surface, so both views share
        // one set of margins. A later change to either one's params object affects both.
        controlView.setLayoutParams(layoutParams);
        controlView.setLines(AtomAcount.getInstance().userInfo.HcameraParameter.grid);

    }

    /**
     * Video counterpart of changePictureSize. The screen-space maths is the same, but the preview
     * size comes from the video settings, and the camera restart goes through
     * BottomMenuVideoUtils.
     */
    private static void changePreviewSize(int proportion, CameraSize videoSize, Activity activity,
                                          MyGLSurfaceView surfaceView,
                                          ControlView controlView) {
        if(activity == null || surfaceView == null) return;
        int surfaceWidth  = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        int surfaceHeight = CameraParametersUtils.getIntance().getScreenSize().getHeight();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        int topHeight = 47;
        int bottomHeight = 120;
        if(proportion == PROPORTION_4_3){
            int tempHeight = surfaceHeight;
            tempHeight -= UtilFunction.dip2px(activity,bottomHeight);
            tempHeight -= UtilFunction.dip2px(activity,topHeight);
            tempHeight = tempHeight - CameraParametersUtils.getIntance().getNotchHeight();
            surfaceHeight = tempHeight;
        }else{
            surfaceHeight= surfaceHeight - CameraParametersUtils.getIntance().getNotchHeight();
        }


        CameraSize size;
        // Slow motion, frame rates above 30 and the beauty filter use the video size itself as the
        // preview size. This bypasses the per-ratio screen-fitted cache.
        if(AppControlModel.getInstance().currentModelID == R.string.m2_slow_motion
                || videoSize.getConfigVideoFps() > 30 || CameraUtils.getInstance().isBeautyFilter()) {
            size = videoSize;
        }else{
            size = getPreviewSize(proportion,surfaceWidth,surfaceHeight);
        }
        if(size == null) size = videoSize;
        if(size.width == 0 || size.height == 0){
            size = BottomMenuVideoUtils.getInstance().getVideoSize();
            if(size.width == 0 || size.height == 0){
                AtomAcount.getInstance().userInfo.setContext(BrilevexApp.getContext());
                size = BottomMenuVideoUtils.getInstance().getVideoSize();
            }
        }

        // BottomMenuVideoUtils receives both the size and the surface, so it applies the preview
        // size to whichever camera API is active.
        if(reStartPreview){
            BottomMenuVideoUtils.getInstance().setPreviewSize(size,surfaceView);
        }else{
            reStartPreview =true;
        }

        Log.e(TAG, "changePreviewSize: height ="+surfaceHeight + ",width ="+surfaceWidth+",size ="+size.toString());

        int width = surfaceWidth;
        int height = surfaceHeight;

        // shrink the width in steps of 10 until the height fits; fall back to the full width
        while (true) {
            if (width <= 0) {
                width = surfaceWidth;
                break;
            }
            // Same fitting rule as in the photo path: the width shrinks in 10 px steps until the
            // height computed from the landscape preview size overshoots the surface by at most 10
            // px.
            height = size.width * width / size.height;
            if(height -surfaceHeight <=10) break;
            width -= 10;
        }

        int anamorphic_width = 0;
        int anamorphic_height = 0;
        if(AtomAcount.getInstance().userInfo.HcameraParameter.anamorphic_lens_mode ){
            if(AppControlModel.getInstance().degrees % 180 == 0){
                anamorphic_height = (height - (int) (height *  AtomAcount.getInstance().userInfo.HcameraParameter.getCoefficient()) / HEIGHT_COEFFICIENT * HEIGHT_COEFFICIENT) / 2 ;
            }else {
                anamorphic_width = (width - (int) (width * AtomAcount.getInstance().userInfo.HcameraParameter.getCoefficient()) / HEIGHT_COEFFICIENT * HEIGHT_COEFFICIENT) / 2 ;
            }
        }
        Log.e(TAG, "changePreviewSize11: height ="+height + ",width ="+width+" , anamorphic_width = "+anamorphic_width + " , anamorphic_height = " +anamorphic_height);
        AtomAcount.getInstance().userInfo.LcameraParameters.setSurfaceSize(new CameraSize(width - 2*anamorphic_width,height - 2 * anamorphic_height,null));
        // The margin layout matches the photo path. For 4:3 the fixed bar heights are added above
        // and below, and other ratios are simply centred.
        if(proportion == PROPORTION_4_3){
            int startH = (surfaceWidth - width) / 2 + anamorphic_width;
            int startD =   (surfaceHeight - height)/2;
            layoutParams.setMargins(startH,
                    UtilFunction.dip2px(activity,topHeight) + startD + anamorphic_height,
                    startH,
                    UtilFunction.dip2px(activity,bottomHeight) + startD+ anamorphic_height);
        }else{
            int startH = (surfaceWidth - width) / 2 + anamorphic_width;
            int startD =   (surfaceHeight - height)/2 + anamorphic_height;
            layoutParams.setMargins(startH, startD, startH, startD);
        }
        surfaceView.setLayoutParams(layoutParams);
        controlView.setLayoutParams(layoutParams);
        controlView.setLines(AtomAcount.getInstance().userInfo.HcameraParameter.grid);
    }

    /**
     * Picks the video size to lay out, then sorts it by ratio. In slow motion, when high-speed
     * sizes exist, the high-speed size replaces the normal video size, unless getHighVideoSize
     * returns null. For example, 1280x720 gives 1280*9 = 11520 = 720*16, so it goes to the 16:9
     * path.
     */
    public static void changePreviewSize(Activity activity,
                                         MyGLSurfaceView surfaceView,
                                         ControlView controlView) {

        CameraSize frontVideoSize = BottomMenuVideoUtils.getInstance().getVideoSize();
        int highSize = AtomAcount.getInstance().userInfo.camera2Parameters.getHighVideoSizes().size();
        if(AppControlModel.getInstance().currentModelID == R.string.m2_slow_motion && highSize > 0){
            CameraVideoSize size = AtomAcount.getInstance().userInfo.camera2Parameters.getHighVideoSize();
            if(size != null) {
                frontVideoSize = new CameraSize(size.getWidth(), size.getHeight(), null);
            }
        }

        int width  = frontVideoSize.getWidth() > frontVideoSize.getHeight() ? frontVideoSize.getWidth() : frontVideoSize.getHeight();
        int height = frontVideoSize.getWidth() < frontVideoSize.getHeight() ? frontVideoSize.getWidth() : frontVideoSize.getHeight();

        if(width*3 == height*4){
            changePreviewSize(PROPORTION_4_3,frontVideoSize,activity,surfaceView,controlView);
        }else if(width*9 == height*16){
            changePreviewSize(PROPORTION_16_9,frontVideoSize,activity,surfaceView,controlView);
        }else{
            changePreviewSize(PROPORTION_OTHER,frontVideoSize,activity,surfaceView,controlView);
        }
    }


    /**
     * Advances the gimbal's contextual mode only while no recording is in progress and no photo is
     * being taken. Otherwise the index comes back unchanged. Indices up to 2 move up by one, and 3
     * or more wrap to 1, so 0 becomes 1, 1 becomes 2, 2 becomes 3 and 3 becomes 1. The new index
     * is sent as mode 0, 1 or 2.
     */
    public static int switchCurrentContentModel(int contextualIndex) {

        if(BottomMenuVideoUtils.getInstance().currentRecorderStatue == BottomMenuVideoUtils.is_Init_Recorder_Statu
                && !BottomMenuPictureUtils.getInstance().isTakingPicture){
            contextualIndex = contextualIndex + 1 > 3 ?  1 : contextualIndex + 1;
            switch (contextualIndex){
                case 1:
                    M2YunTaiHelper.getInstance().requestYunTai_Contextual_Model_Setingg(
                            0,
                            0,
                            0,
                            0,
                            0);
                    break;
                case 2:
                    M2YunTaiHelper.getInstance().requestYunTai_Contextual_Model_Setingg(
                            1,
                            0,
                            0,
                            0,
                            0);
                    break;
                // Only the third mode sends the saved horizontal and vertical speeds and areas.
                // The first two send zeros for all four values.
                case 3:
                    M2YunTaiHelper.getInstance().requestYunTai_Contextual_Model_Setingg(
                            2,
                            AtomAcount.getInstance().userInfo.HcameraParameter.landscapeSpeed,
                            AtomAcount.getInstance().userInfo.HcameraParameter.lengthwaysSpeed,
                            AtomAcount.getInstance().userInfo.HcameraParameter.landscapeArea,
                            AtomAcount.getInstance().userInfo.HcameraParameter.lengthwaysArea);
                    break;
                default:break;
            }
        }
        // Callers should store the returned value as the new current index, since the argument
        // itself is not changed for them.
        return contextualIndex;
    }

    /**
     * Seven Bluetooth status icons in index order, with the off icon last at index 6.
     */
    public static   int[] Rssi = {
            R.mipmap.icon_bluetooth_a,
            R.mipmap.icon_bluetooth_b,
            R.mipmap.icon_bluetooth_c,
            R.mipmap.icon_bluetooth_d,
            R.mipmap.icon_bluetooth_e,
            R.mipmap.icon_bluetooth_f,
            R.mipmap.icon_bluetooth_off};

    /**
     * Three mode icons, valid at indices 0 to 2.
     */
    public static  int[] ContentModel = {
            R.mipmap.icon_mode_run,
            R.mipmap.icon_mode_walk,
            R.mipmap.icon_mode_star};

    /**
     * Allows a camera switch only when the camera is idle: not recording, not taking a picture,
     * with no command dialog showing and no update, dynamic-delay preview, horizontal alignment or
     * drift calibration under way. Slow motion always blocks the switch.
     */
    public static boolean checkChangeCameraDirection(Dialog takingCmdDialog){
        if(BottomMenuVideoUtils.getInstance().currentRecorderStatue != BottomMenuVideoUtils.is_Init_Recorder_Statu) return false;
        if(BottomMenuPictureUtils.getInstance().isTakingPicture) return false;
        if(takingCmdDialog != null && takingCmdDialog.isShowing()) return false;
        if(AppControlModel.getInstance().updating) return false;
        if(AppControlModel.getInstance().dynamic_delay_previewing) return false;
        if(AppControlModel.getInstance().horizontal_alignment) return false;
        if(AppControlModel.getInstance().drift_calibration) return false;
        // In the light-field model, a current camera id of 1 checks back-focus support and any
        // other id checks front-focus support. The switch is refused when the checked flag is
        // false.
        if(AppControlModel.getInstance().currentModelID == R.string.m2_light_field
                && (AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId()==1 ?
                !AtomAcount.getInstance().userInfo.camera2Parameters.isSupportBackFocus() :
                !AtomAcount.getInstance().userInfo.camera2Parameters.isSupportFrontFocus())) return false;
        if(AppControlModel.getInstance().currentModelID == R.string.m2_slow_motion) return false;
        return true;
    }

    /**
     * Appends the video-mode entries in a fixed order: ordinary film, static delay, dynamic delay,
     * object tracking and face tracking. Slow motion is added last only when high-speed video
     * sizes exist. Each entry holds its name, its string id, and a normal and a selected image,
     * each made by mergeBitmap from the icon and its label.
     */
    public static void initVideoList(Context context,List<StringAddBitmap> modelData) {
        if(context == null) return;
        if (modelData == null) modelData = new ArrayList<>();
        StringAddBitmap stringAddBitmap = new StringAddBitmap();
        stringAddBitmap.setModelName(context.getString(R.string.m2_ordinary_film));
        stringAddBitmap.setModelNameID(R.string.m2_ordinary_film);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_video);
        Bitmap select_bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_video_selected);
        stringAddBitmap.setModelIma(mergeBitmap(context.getString(R.string.m2_ordinary_film), bitmap, false, context));
        stringAddBitmap.setSelectmodelIma(mergeBitmap(context.getString(R.string.m2_ordinary_film), select_bitmap, true, context));
        modelData.add(stringAddBitmap);

        StringAddBitmap stringAddBitmap1 = new StringAddBitmap();
        stringAddBitmap1.setModelName(context.getString(R.string.m2_static_time_delay));
        stringAddBitmap1.setModelNameID(R.string.m2_static_time_delay);
        Bitmap bitmap1 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_delay);
        Bitmap select_bitmap1 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_delay_selected);
        stringAddBitmap1.setModelIma(mergeBitmap(context.getString(R.string.m2_static_time_delay), bitmap1, false, context));
        stringAddBitmap1.setSelectmodelIma(mergeBitmap(context.getString(R.string.m2_static_time_delay), select_bitmap1, true, context));
        modelData.add(stringAddBitmap1);

        StringAddBitmap stringAddBitmap2 = new StringAddBitmap();
        stringAddBitmap2.setModelName(context.getString(R.string.m2_dynamic_time_delay));
        stringAddBitmap2.setModelNameID(R.string.m2_dynamic_time_delay);
        Bitmap bitmap2 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_mdelay);
        Bitmap select_bitmap2 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_mdelay_selected);
        stringAddBitmap2.setModelIma(mergeBitmap(context.getString(R.string.m2_dynamic_time_delay), bitmap2, false, context));
        stringAddBitmap2.setSelectmodelIma(mergeBitmap(context.getString(R.string.m2_dynamic_time_delay), select_bitmap2, true, context));
        modelData.add(stringAddBitmap2);

        StringAddBitmap stringAddBitmap3 = new StringAddBitmap();
        stringAddBitmap3.setModelName(context.getString(R.string.m2_object_tracking));
        stringAddBitmap3.setModelNameID(R.string.m2_object_tracking);
        Bitmap bitmap3 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_obtrack);
        Bitmap select_bitmap3 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_obtrack_selected);
        stringAddBitmap3.setModelIma(mergeBitmap(context.getString(R.string.m2_object_tracking), bitmap3, false, context));
        stringAddBitmap3.setSelectmodelIma(mergeBitmap(context.getString(R.string.m2_object_tracking), select_bitmap3, true, context));
        modelData.add(stringAddBitmap3);

        StringAddBitmap stringAddBitmap4 = new StringAddBitmap();
        stringAddBitmap4.setModelName(context.getString(R.string.m2_face_tracking));
        stringAddBitmap4.setModelNameID(R.string.m2_face_tracking);
        Bitmap bitmap4 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_facetracking);
        Bitmap select_bitmap4 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_facetracking_selected);
        stringAddBitmap4.setModelIma(mergeBitmap(context.getString(R.string.m2_face_tracking), bitmap4, false, context));
        stringAddBitmap4.setSelectmodelIma(mergeBitmap(context.getString(R.string.m2_face_tracking), select_bitmap4, true, context));
        modelData.add(stringAddBitmap4);

        // The slow-motion entry depends on the same high-speed size list that changePreviewSize
        // uses to choose its slow-motion size.
        if(AtomAcount.getInstance().userInfo.camera2Parameters.getHighVideoSizes().size() > 0) {
            StringAddBitmap stringAddBitmap5 = new StringAddBitmap();
            stringAddBitmap5.setModelName(context.getString(R.string.m2_slow_motion));
            stringAddBitmap5.setModelNameID(R.string.m2_slow_motion);
            Bitmap bitmap5 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_slow);
            Bitmap select_bitmap5 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_slow_selected);
            stringAddBitmap5.setModelIma(mergeBitmap(context.getString(R.string.m2_slow_motion), bitmap5, false, context));
            stringAddBitmap5.setSelectmodelIma(mergeBitmap(context.getString(R.string.m2_slow_motion), select_bitmap5, true, context));
            modelData.add(stringAddBitmap5);
        }
    }

    /**
     * 按模块加载数据
     */
    public static void initPictureList(Context context,List<StringAddBitmap> modelData) {
        // Entries are added in this order: ordinary photo, light painting, light field (optional),
        // night exposure, analog panoramic and sudoku. The list's positions therefore shift by one
        // depending on light-field support.
        if(context == null) return;
        if (modelData == null) modelData = new ArrayList<>();
        StringAddBitmap stringAddBitmap = new StringAddBitmap();
        stringAddBitmap.setModelName(context.getString(R.string.m2_ordinary_photo));
        stringAddBitmap.setModelNameID(R.string.m2_ordinary_photo);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_photo);
        Bitmap select_bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_photo_selected);
        stringAddBitmap.setModelIma(mergeBitmap(context.getString(R.string.m2_ordinary_photo), bitmap, false, context));
        stringAddBitmap.setSelectmodelIma(mergeBitmap(context.getString(R.string.m2_ordinary_photo), select_bitmap, true, context));
        modelData.add(stringAddBitmap);

        StringAddBitmap stringAddBitmap1 = new StringAddBitmap();
        stringAddBitmap1.setModelName(context.getString(R.string.m2_light_painting));
        stringAddBitmap1.setModelNameID(R.string.m2_light_painting);
        Bitmap bitmap1 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_lightrail);
        Bitmap select_bitmap1 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_lightrail_selected);
        stringAddBitmap1.setModelIma(mergeBitmap(context.getString(R.string.m2_light_painting), bitmap1, false, context));
        stringAddBitmap1.setSelectmodelIma(mergeBitmap(context.getString(R.string.m2_light_painting), select_bitmap1, true, context));
        modelData.add(stringAddBitmap1);
        // Camera id 1 is treated as the front camera here. Light field is offered only when the
        // current camera supports focus control.
        final boolean currentCameraFront = AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
        if ((currentCameraFront && AtomAcount.getInstance().userInfo.camera2Parameters.isSupportFrontFocus()) || (!currentCameraFront && AtomAcount.getInstance().userInfo.camera2Parameters.isSupportBackFocus())) {
            StringAddBitmap stringAddBitmap2 = new StringAddBitmap();
            stringAddBitmap2.setModelName(context.getString(R.string.m2_light_field));
            stringAddBitmap2.setModelNameID(R.string.m2_light_field);
            Bitmap bitmap2 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_lightfield);
            Bitmap select_bitmap2 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_lightfield_selected);
            stringAddBitmap2.setModelIma(mergeBitmap(context.getString(R.string.m2_light_field), bitmap2, false, context));
            stringAddBitmap2.setSelectmodelIma(mergeBitmap(context.getString(R.string.m2_light_field), select_bitmap2, true, context));
            modelData.add(stringAddBitmap2);
        }

        StringAddBitmap stringAddBitmap3 = new StringAddBitmap();
        stringAddBitmap3.setModelName(context.getString(R.string.m2_night_exposure));
        stringAddBitmap3.setModelNameID(R.string.m2_night_exposure);
        Bitmap bitmap3 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_night);
        Bitmap select_bitmap3 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_night_selected);
        stringAddBitmap3.setModelIma(mergeBitmap(context.getString(R.string.m2_night_exposure), bitmap3, false, context));
        stringAddBitmap3.setSelectmodelIma(mergeBitmap(context.getString(R.string.m2_night_exposure), select_bitmap3, true, context));
        modelData.add(stringAddBitmap3);

        StringAddBitmap stringAddBitmap4 = new StringAddBitmap();
        stringAddBitmap4.setModelName(context.getString(R.string.m2_analog_panoramic));
        stringAddBitmap4.setModelNameID(R.string.m2_analog_panoramic);
        Bitmap bitmap4 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_panoramic);
        Bitmap select_bitmap4 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_panoramic_selected);
        stringAddBitmap4.setModelIma(mergeBitmap(context.getString(R.string.m2_analog_panoramic), bitmap4, false, context));
        stringAddBitmap4.setSelectmodelIma(mergeBitmap(context.getString(R.string.m2_analog_panoramic), select_bitmap4, true, context));
        modelData.add(stringAddBitmap4);

        StringAddBitmap stringAddBitmap5 = new StringAddBitmap();
        stringAddBitmap5.setModelName(context.getString(R.string.m2_sudoku));
        stringAddBitmap5.setModelNameID(R.string.m2_sudoku);
        Bitmap bitmap5 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_jiugongge);
        Bitmap select_bitmap5 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_popups_jiugongge_selected);
        stringAddBitmap5.setModelIma(mergeBitmap(context.getString(R.string.m2_sudoku), bitmap5, false, context));
        stringAddBitmap5.setSelectmodelIma(mergeBitmap(context.getString(R.string.m2_sudoku), select_bitmap5, true, context));
        modelData.add(stringAddBitmap5);
    }

    /**
     * Draws a 110x67 dp tile with the icon scaled to 36x36 dp and the name in 14 dp text below it.
     * Selected tiles use orange text and others gray. It returns null when the context is null or
     * when drawing throws.
     */
    private static Bitmap mergeBitmap(CharSequence name, Bitmap select_bitmap1, boolean select, Context context) {
        if (context == null) return null;
        int fontSize = UtilFunction.dip2px(context, 14);
        int widthSize = UtilFunction.dip2px(context, 110);
        int heightSize = UtilFunction.dip2px(context, 67);
        int dstWidth = UtilFunction.dip2px(context, 36);
        int dstHeight = UtilFunction.dip2px(context, 36);

        try {
            int dstHeightIma = heightSize;
            Bitmap destBm = Bitmap.createBitmap(widthSize, heightSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(destBm);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFakeBoldText(false);
            Bitmap scaleABm1 = resizeBitmap(dstWidth, dstHeight, select_bitmap1);
            TextPaint tPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            tPaint.setStyle(Paint.Style.FILL);
            if (select) {
                tPaint.setColor(context.getResources().getColor(R.color.orange));
            } else {
                tPaint.setColor(context.getResources().getColor(R.color.gray_c));
            }
            tPaint.setTextSize(fontSize);
            // The layout is 3000 px wide and centre-aligned, so a name under 3000 px stays on one
            // line. getWidth then returns 3000, not the width of the text itself.
            StaticLayout staticLayout = new StaticLayout(name, 0, name.length(), tPaint, 3000, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true, null, 0);
            int textWidth = staticLayout.getWidth();
            int textHeight = staticLayout.getHeight();

            int startWidthBitmap = (widthSize - dstWidth) / 2;
            // The icon and the text block are centred vertically with equal space above and below.
            // At density 3 the tile is 201 px tall and the icon 108 px. With 50 px of text, the
            // icon starts at (201 - 108 - 50)/2 = 21, and the text starts at 201 - 50 - 21 = 130,
            // right below the icon.
            int startHeightBitmap = (dstHeightIma - dstHeight - textHeight) / 2;
            canvas.drawBitmap(scaleABm1, startWidthBitmap, startHeightBitmap, paint);


            // Because the layout width is 3000, this offset is negative: at density 3 it is (330 -
            // 3000)/2 = -1335. The layout's centred line then sits at -1335 + 1500 = 165, which is
            // the middle of the 330 px tile.
            int startWidthText = (widthSize - textWidth) / 2;
            // Saving before the translation and restoring after it keeps the canvas offset local
            // to the text drawing.
            canvas.save();
            canvas.translate(startWidthText, heightSize - textHeight - startHeightBitmap);
            staticLayout.draw(canvas);
            canvas.restore();
            return destBm;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Scales the bitmap to exactly the requested size, with filtering on, by creating a new
     * bitmap. For example, a 72x72 icon aimed at 108x108 gets a scale of 1.5 on each axis.
     */
    private static Bitmap resizeBitmap(float newWidth, float newHeight, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postScale(newWidth / bitmap.getWidth(), newHeight / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Asks whichever camera API is active whether its configuration is done.
     */
    public static boolean cameraHasConfig(){
        if(CameraUtils.getInstance().isUseCamera2()) {
            return M2Camera2.getInstance().isCameraConfig();
        }else{
            return M2Camera.getInstance().isCameraConfig();
        }
    }

    /**
     * Does nothing unless both the latest-release info and the gimbal's own version info are
     * present. It passes the gimbal info's latestVersion field and the latest release's
     * latestVersion, used as a file name, to AppUtils.checkM2FirmwareUpdate.
     */
    public static void checkVersionUpdate(Context context) {
        if(context == null) return;
        if(M2YunTaiHelper.getInstance().latestFirmWareVersionInfo == null) return;
        FirmWareVersionInfo yuntaiVersionInfo = M2YunTaiHelper.getInstance().yuntaifirmWareVersionInfo;
        if(yuntaiVersionInfo == null) return;
        String fileName = M2YunTaiHelper.getInstance().latestFirmWareVersionInfo.latestVersion;
        AppUtils.checkM2FirmwareUpdate(
                context,yuntaiVersionInfo.latestVersion, fileName
        );
    }

    /**
     * Puts the shared state back for the next session. The camera2 auto-ISO setting takes the
     * ordinary auto-ISO value, Camera2 becomes the active API, and the model returns to ordinary
     * film or ordinary photo according to video_picture_mode.
     */
    public static void onDestroyResetData() {
        boolean isAutoIso = AtomAcount.getInstance().userInfo.HcameraParameter.ordinaryIsAutoIso;
        AtomAcount.getInstance().userInfo.camera2Parameters.setAutoIso(isAutoIso);
        CameraUtils.getInstance().setUseCamera2(true);
        if(AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode){
            AppControlModel.getInstance().currentModelID = R.string.m2_ordinary_film;
        }else {
            AppControlModel.getInstance().currentModelID = R.string.m2_ordinary_photo;
        }
    }

    /**
     * True starts the render's preview thread and then tracking. False stops them in the reverse
     * order, with tracking first. If the surface or its render is missing, the only action is an
     * error log.
     */
    public static void controlPreviewThread(boolean isRelease,MyGLSurfaceView surfaceView){
        Log.d(TAG, "controlPreviewThread: "+isRelease);
        if (null != surfaceView && surfaceView.getCameraRender() != null) {
            if(isRelease) {
                surfaceView.getCameraRender().startPreviewThread();
                PreviewThread.getInstance().startTracking();
            }else{
                PreviewThread.getInstance().stopTracking();
                surfaceView.getCameraRender().stopPreviewThread();
            }
        }else{
            Log.e(TAG, "controlPreviewThread: "+NullPointerException.class.getSimpleName() );
        }
    }

    public static void systemBtStatuChange(Intent intent) {
        // Integer.MIN_VALUE is the default when the intent carries no state. Only STATE_ON starts
        // the gimbal's automatic reconnect, so any other state, or no state at all, is ignored.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
        if (state != BluetoothAdapter.STATE_OFF && state == BluetoothAdapter.STATE_ON) {
            M2YunTaiHelper.getInstance().firstInAutoConnect();
        }
    }


    /**
     * Returns the cached 16:9 or 4:3 preview size from the active API's parameters. When no cached
     * size exists, it computes one from the available surface size with getChangeSize and stores
     * it for that ratio. The other ratio never reads or writes the cache, so its size is computed
     * again on each call. The cache is only filled when it is empty, so later screen changes reuse
     * the first size stored.
     */
    private static CameraSize getPreviewSize(int proportion,int afterWidth,int afterHeight){
        CameraSize size = null;
        if(CameraUtils.getInstance().isUseCamera2()){
            if(proportion == PROPORTION_16_9) {
                size = AtomAcount.getInstance().userInfo.camera2Parameters.getPreviewSize_16to9();
            }else if(proportion == PROPORTION_4_3){
                size = AtomAcount.getInstance().userInfo.camera2Parameters.getPreviewSize_3to4();
            }
        }else{
            if(proportion == PROPORTION_16_9) {
                size = AtomAcount.getInstance().userInfo.LcameraParameters.getPreviewSize_16to9();
            }else if(proportion == PROPORTION_4_3){
                size = AtomAcount.getInstance().userInfo.LcameraParameters.getPreviewSize_3to4();
            }
        }
        Log.d(TAG, "getPreviewSize: proportion = " + proportion + " , surfaceWidth = " + afterWidth + " , surfaceTempHeight = " + afterHeight);
        if(size == null){
            size = BottomMenuPictureUtils.getInstance().getChangeSize(afterWidth,afterHeight,proportion);
            if(CameraUtils.getInstance().isUseCamera2()){
                if(proportion == PROPORTION_16_9) {
                    AtomAcount.getInstance().userInfo.camera2Parameters.setPreviewSize_16to9(size);
                }else if(proportion == PROPORTION_4_3){
                    AtomAcount.getInstance().userInfo.camera2Parameters.setPreviewSize_3to4(size);
                }
            }else{
                if(proportion == PROPORTION_16_9) {
                    AtomAcount.getInstance().userInfo.LcameraParameters.setPreviewSize_16to9(size);
                }else if(proportion == PROPORTION_4_3){
                    AtomAcount.getInstance().userInfo.LcameraParameters.setPreviewSize_3to4(size);
                }
            }
        }
        Log.d(TAG, "getPreviewSize: "+size);
        return size;
    }

}
