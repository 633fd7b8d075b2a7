/*
 * Top menu of the camera screen: it wires up the settings, album thumbnail, flash, lens switch,
 * beauty and focus buttons, and reports most clicks by sending a "click_top_menu_button" broadcast
 * that carries a flag, a flash mode and the current focus status. Flash, beauty, focus and
 * photo/video state live in the shared AtomAcount camera parameters, which these methods both read
 * and overwrite. AppControlModel's current mode id decides how focus cycles and whether some
 * buttons show. onCreateView fills viewList, so it relies on initData having created that list
 * first.
 */
package com.brilevex.snoppaeditor.mylayout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.activity.PhotoAlbumActivity;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.myutils.BottomMenuPictureUtils;
import com.brilevex.snoppaeditor.myutils.BottomMenuVideoUtils;
import com.brilevex.snoppaeditor.myutils.CameraUtils;
import com.brilevex.snoppaeditor.myutils.PhoneOrientationChangeUtils;
import com.brilevex.snoppaeditor.myutils.utilstool;

import java.io.File;
import java.util.ArrayList;

/**
 * 拍摄界面顶部菜单界面
 */

public class TopMenu extends BaseMenuView implements View.OnClickListener {


    private LinearLayout settings;
    private LinearLayout photo_album_view;
    private ImageView photo_album;
    private LinearLayout flash_lights;
    private LinearLayout the_lens_transformation;
    private LinearLayout skin_care;
    private LinearLayout focusing_view;
    private ImageView focusing;

    /**
     * Focus status: 0 is auto, 1 is continuous and 2 is manual, matching the cases in
     * setImageView_focusing_mode. It is also sent as the focusing_status extra with every
     * broadcast.
     */
    private int focusing_statu;
    /**
     * Views turned on an orientation change. It holds photo_album rather than its container, and
     * focusing_view rather than the focusing icon.
     */
    private ArrayList<View> viewList;
    private ImageView iv_top_menu_flash_lights;
    private ImageView iv_top_menu_skin_care;

    public TopMenu(Context context) {
        super(context);
    }

    public TopMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initData() {
        viewList = new ArrayList<>();

    }

    @Override
    public void onCreateView() {
        settings = (LinearLayout) absView.findViewById(R.id.settings);
        photo_album_view = (LinearLayout) absView.findViewById(R.id.photo_album_view);
        photo_album = (ImageView) absView.findViewById(R.id.photo_album);
        flash_lights = (LinearLayout) absView.findViewById(R.id.flash_lights);
        the_lens_transformation = (LinearLayout) absView.findViewById(R.id.the_lens_transformation);
        skin_care = (LinearLayout) absView.findViewById(R.id.skin_care);
        focusing_view = (LinearLayout) absView.findViewById(R.id.focusing_view);
        focusing = (ImageView) absView.findViewById(R.id.focusing);
        iv_top_menu_flash_lights = (ImageView) absView.findViewById(R.id.iv_top_menu_flash_lights);
        iv_top_menu_skin_care = (ImageView) absView.findViewById(R.id.iv_top_menu_skin_care);


        viewList.add(settings);
        viewList.add(photo_album);
        viewList.add(focusing_view);
        viewList.add(flash_lights);
        viewList.add(the_lens_transformation);
        viewList.add(skin_care);

        settings.setOnClickListener(this);
        photo_album.setOnClickListener(this);
        flash_lights.setOnClickListener(this);
        the_lens_transformation.setOnClickListener(this);
        skin_care.setOnClickListener(this);
        focusing.setOnClickListener(this);
        focusing_view.setOnClickListener(this);

        // With false, this only sets the icon from the stored flash_mode and sends no broadcast.
        setImageView_flash(false);
        // The beauty icon and camera filter are set only when beauty is stored as on. When it is
        // off, the icon keeps its layout default and setBeautyFilter is not called.
        if(AtomAcount.getInstance().userInfo.HcameraParameter.beauty_mode){
            setImageView_skincare(false);
        }

        if(AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode){//视频
            focusing_statu = 0;
        }else{
            focusing_statu = 0;
        }
        // Both branches above give 0, so focus always starts in auto. The return value is ignored
        // here, so no "focus" broadcast is sent at startup.
        setImageView_focusing_mode(focusing_statu);

        // Shows the newest media file as the album thumbnail. setPhoto_album falls back to the
        // default icon.
        String path = utilstool.getLast_Media_Path(context);
        setPhoto_album(path);
    }


    // 上次点击菜单的时间
    private long ON_CLICK_LAST = -1;

    @Override
    public void onClick(View v) {
        // Debounce across all buttons. Example: an accepted click at 5000 ms and another at 5800
        // ms gives 800 < 1000, so the second is dropped. The timestamp moves only on accepted
        // clicks, and the initial -1 lets the first click through.
        if (System.currentTimeMillis() - ON_CLICK_LAST < 1 * 1000) {
            return;
        }
        ON_CLICK_LAST = System.currentTimeMillis();

        //相机不是空闲状态，不允许点击菜单按钮
        if (BottomMenuPictureUtils.getInstance().isTakingPicture
                || BottomMenuVideoUtils.getInstance().currentRecorderStatue != BottomMenuVideoUtils.is_Init_Recorder_Statu)
            return;
        switch (v.getId()) {
            case R.id.settings:
                clickTopMenuButton("settings", "null");
                break;
            case R.id.flash_lights:
                // In night exposure mode the flash button does nothing.
                if (AppControlModel.getInstance().currentModelID != R.string.m2_night_exposure) {
                    setImageView_flash(true);
                }
                break;
            case R.id.the_lens_transformation:
                clickTopMenuButton("camera_direction", "null");
                break;
            case R.id.skin_care:
                clickTopMenuButton("beauty_filter", "null");
                // The broadcast goes out before the stored beauty_mode is flipped. The toggle
                // changes only the icon and flag, not the CameraUtils filter.
                setImageView_skincare(true);
                break;

            case R.id.photo_album:
                //打开相册
                context.startActivity(new Intent(context, PhotoAlbumActivity.class));

                break;
            case R.id.focusing_view:
            case R.id.focusing:
                //对焦模式切换
                if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {//视频
                    // In video mode with ordinary film, object tracking or face tracking, clicks
                    // alternate 0 and 1, and a manual status of 2 (for example from the zoom key)
                    // goes to 1. All other modes, and photo mode, alternate 0 and 2.
                    if (AppControlModel.getInstance().currentModelID == R.string.m2_ordinary_film
                            || AppControlModel.getInstance().currentModelID == R.string.m2_object_tracking
                            || AppControlModel.getInstance().currentModelID == R.string.m2_face_tracking) {
                        if (focusing_statu == 2) {
                            focusing_statu = 1;
                        } else if (focusing_statu == 0) {
                            focusing_statu = 1;
                        } else if (focusing_statu == 1) {
                            focusing_statu = 0;
                        }
                    } else {
                        if (focusing_statu == 0) {//自动到手动
                            focusing_statu = 2;
                        } else {
                            focusing_statu = 0;
                        }
                    }
                } else {//拍照
                    if (focusing_statu == 0) {//自动到手动
                        focusing_statu = 2;
                    } else {
                        focusing_statu = 0;
                    }
                }
                // The "focus" broadcast is skipped when the stored mode goes from manual to auto.
                // Example: in photo mode, status 2 clicked becomes 0, the method returns false,
                // and nothing is sent.
                if (setImageView_focusing_mode(focusing_statu)) {
                    clickTopMenuButton("focus", "null");
                }
                break;
        }

    }

    @Override
    public int setContentResID() {
        return R.layout.topmenu;
    }


    @Override
    public void onDirectionChange(Activity activity, int milliseconds) {
        // Passes the animation duration and viewList to the shared helper that rotates each view.
        PhoneOrientationChangeUtils.updateUiToOrientationChange(milliseconds, viewList);
    }

    /**
     * An existing file is loaded by Glide, center-cropped, with the default icon as placeholder
     * and error image. Disk caching is off, so a new file at the same path is read again. A null
     * path or a missing file shows the default icon directly.
     */
    public void setPhoto_album(String path) {
        if (path != null && path != "") {
            File file = new File(path);
            if (file.exists()) {
                RequestOptions options = new RequestOptions();
                options.placeholder(R.mipmap.photo_album_icon);
                options.error(R.mipmap.photo_album_icon);
                options.diskCacheStrategy(DiskCacheStrategy.NONE);
                options.centerCrop();
                Glide.with(context).load(file).apply(options).into(photo_album);
            } else {
                photo_album.setImageResource(R.mipmap.photo_album_icon);
            }

        } else {
            photo_album.setImageResource(R.mipmap.photo_album_icon);
        }

    }

    // 上次点击时间
    private long yuntai_custom_key_time = -1;

    /**
     * 发送广播，点击某个按钮
     *
     * @param flag 点击按钮区分标志
     */
    public void clickTopMenuButton(String flag, String flashMode) {
        // Only "camera_direction" gets its own one-second guard, separate from onClick's. Other
        // flags are sent on every call.
        if (flag != null && "camera_direction".equals(flag)) {
            if (System.currentTimeMillis() - yuntai_custom_key_time < 1000) {
                return;
            }
            yuntai_custom_key_time = System.currentTimeMillis();
        }
        // The receiver tells buttons apart by "flag". flashMode is "null" for everything except
        // flash, and focusing_status is the field's value at the time of the call.
        Intent intent = new Intent("click_top_menu_button");
        intent.putExtra("flag", flag);
        intent.putExtra("flashMode", flashMode);
        intent.putExtra("focusing_status", focusing_statu);
        context.sendBroadcast(intent);
    }

    /**
     * 设置闪光灯图标，点击时切换闪光灯模式
     */
    public void setImageView_flash(boolean Listener) {
        // When Listener is true, the stored mode cycles auto → light → off → auto: it writes the
        // new mode, sets its icon and broadcasts it. When false, it only shows the icon for the
        // stored mode. A null value counts as "off". Any other value changes nothing.
        String statu = AtomAcount.getInstance().userInfo.HcameraParameter.flash_mode;
        if (statu == null) {
            statu = "off";
        }
        switch (statu) {
            case "auto"://从自动到闪光灯
                if (Listener) {
                    iv_top_menu_flash_lights.setImageResource(R.drawable.top_icon_flash_light);
                    AtomAcount.getInstance().userInfo.HcameraParameter.flash_mode = "light";
                    clickTopMenuButton("flash", "light");
                } else {
                    iv_top_menu_flash_lights.setImageResource(R.drawable.top_icon_flash_auto);
                }
                break;
            case "light"://从闪光灯到关闭
                if (Listener) {
                    iv_top_menu_flash_lights.setImageResource(R.drawable.top_icon_flash_off);
                    AtomAcount.getInstance().userInfo.HcameraParameter.flash_mode = "off";
                    clickTopMenuButton("flash", "off");
                } else {
                    iv_top_menu_flash_lights.setImageResource(R.drawable.top_icon_flash_light);
                }
                break;
            case "off"://从关闭到自动
                if (Listener) {
                    iv_top_menu_flash_lights.setImageResource(R.drawable.top_icon_flash_auto);
                    AtomAcount.getInstance().userInfo.HcameraParameter.flash_mode = "auto";
                    clickTopMenuButton("flash", "auto");
                } else {
                    iv_top_menu_flash_lights.setImageResource(R.drawable.top_icon_flash_off);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 美颜图标状态设置
     *
     * @param isClick
     */
    private void setImageView_skincare(boolean isClick) {
        Log.d(TAG, "setImageView_skincare: isClick : " + isClick);
        // On a click, the icon shows the state being switched to (stored true shows the unselected
        // icon) and then the stored flag flips. Otherwise the icon follows the stored flag, which
        // is also applied to the camera filter.
        boolean beauty_mode = AtomAcount.getInstance().userInfo.HcameraParameter.beauty_mode;
        //当前是需要改变开关状态
        if (isClick) {
            iv_top_menu_skin_care.setImageResource(beauty_mode ? R.mipmap.icon_beauty : R.mipmap.icon_beauty_selected);
            AtomAcount.getInstance().userInfo.HcameraParameter.beauty_mode = !beauty_mode;
        } else {
            iv_top_menu_skin_care.setImageResource(beauty_mode ? R.mipmap.icon_beauty_selected : R.mipmap.icon_beauty);
            //设置到相机的滤镜效果中
            CameraUtils.getInstance().setBeautyFilter(beauty_mode);
        }
    }

    /**
     * 不在普通录像、物体跟踪、人脸追踪模式时，连续对焦切回自动对焦
     */
    public void changeFosusingModel() {
        // Only continuous focus (1) is reset to auto, and only outside the three tracking/film
        // modes. No broadcast is sent.
        if (focusing_statu == 1) {
            if (AppControlModel.getInstance().currentModelID != R.string.m2_ordinary_film
                    && AppControlModel.getInstance().currentModelID != R.string.m2_object_tracking
                    && AppControlModel.getInstance().currentModelID != R.string.m2_face_tracking) {
                focusing_statu = 0;
                setImageView_focusing_mode(focusing_statu);
            }

        }
    }

    /**
     * 变焦按键触发焦距切换到mf
     */
    public void changeFosusingByZoomKey() {
        Log.d(TAG, "changeFosusingByZoomKey: ");
        // The zoom key forces manual focus (2). It updates the icon and parameters but sends no
        // broadcast.
        if (focusing_statu != 2) {
            focusing_statu = 2;
            setImageView_focusing_mode(focusing_statu);
        }
    }

    /**
     * 设置按钮的样式
     */
    private boolean setImageView_focusing_mode(int model) {
        // The result is false only when the previously stored focusing_mode was 2 and the new one
        // is 0. It compares against the shared parameter, not the focusing_statu field.
        boolean isNeedOnTouch = true;
        Log.d(TAG, "setImageView_focusing_mode: model+" + model);
        int beforeModel = AtomAcount.getInstance().userInfo.HcameraParameter.focusing_mode;
        if (beforeModel == 2 && model == 0) {
            isNeedOnTouch = false;
        }
        AtomAcount.getInstance().userInfo.HcameraParameter.focusing_mode = model;
        boolean isSendMin = false;
        if (AppControlModel.getInstance().currentModelID == R.string.m2_static_time_delay) {
            isSendMin = true;
        } else if (AppControlModel.getInstance().currentModelID == R.string.m2_dynamic_time_delay) {
            isSendMin = true;
        }
        // The final isSendMin is true only in video mode outside both time-delay modes. Example:
        // video plus ordinary film gives true, so camera2 gets CONTINUOUS_VIDEO. Video plus static
        // time-delay gives false, so it gets CONTINUOUS_PICTURE. Photo mode is always false.
        isSendMin = (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode && isSendMin == false) ? true : false;
        switch (model) {
            case 0://自动对焦
                //图标
                focusing.setImageResource(R.drawable.top_icon_focusing_af);
                //相机
                AtomAcount.getInstance().userInfo.camera2Parameters.setFocuMode(isSendMin == false?CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE:CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                // The legacy Camera API uses FOCUS_MODE_AUTO for both auto and manual. camera2
                // uses CONTROL_AF_MODE_AUTO only for manual.
                AtomAcount.getInstance().userInfo.LcameraParameters.setFocuMode(Camera.Parameters.FOCUS_MODE_AUTO);
                break;
            case 1://连续对焦
                //图标
                focusing.setImageResource(R.drawable.top_icon_focusing_af_c);
                //相机
                AtomAcount.getInstance().userInfo.camera2Parameters.setFocuMode(isSendMin == false?CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE:CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                AtomAcount.getInstance().userInfo.LcameraParameters.setFocuMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                break;
            case 2://手动对焦
                focusing.setImageResource(R.drawable.top_icon_focusing_mf);
                //相机
                AtomAcount.getInstance().userInfo.camera2Parameters.setFocuMode(CameraMetadata.CONTROL_AF_MODE_AUTO);
                AtomAcount.getInstance().userInfo.LcameraParameters.setFocuMode(Camera.Parameters.FOCUS_MODE_AUTO);
                break;

            // Any other value is still stored in focusing_mode above, but the icon and cameras are
            // left as they were.
            default:
                break;
        }

        return isNeedOnTouch;
    }

    /**
     * 设置相册图标是否可见
     */
    public void setPhoto_albumVisible(boolean isVisible) {
        if (isVisible) {
            // Hides the whole container, not just the thumbnail ImageView.
            photo_album_view.setVisibility(VISIBLE);
        } else {
            photo_album_view.setVisibility(GONE);
        }
    }

    /**
     * 设置美颜按钮是否可见
     */
    public void setBeautyButton(boolean isVisible) {
        if (isVisible) {
            skin_care.setVisibility(VISIBLE);
        } else {
            skin_care.setVisibility(GONE);
            // Hiding resets the icon to unselected but leaves the stored beauty_mode unchanged.
            iv_top_menu_skin_care.setImageResource(R.mipmap.icon_beauty);
        }
    }

    /**
     * 切换镜头是否可见
     *
     * @param m2_id
     * @return true 表示显示；false表示隐藏
     */
    public boolean setTransformationButton(int m2_id) {
        // Slow motion always hides the button. Light field shows it only if the current camera
        // supports focus: the back check is used when getCameraId equals LENS_FACING_BACK, the
        // front check otherwise. All other modes show it.
        if (m2_id == R.string.m2_slow_motion) {
            the_lens_transformation.setVisibility(GONE);
            return false;
        } else if (m2_id == R.string.m2_light_field) {
            boolean cameraCanSwitch;
            if (AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId() == CameraCharacteristics.LENS_FACING_BACK) {
                cameraCanSwitch = AtomAcount.getInstance().userInfo.camera2Parameters.isSupportBackFocus();
            } else {
                cameraCanSwitch = AtomAcount.getInstance().userInfo.camera2Parameters.isSupportFrontFocus();
            }
            the_lens_transformation.setVisibility(cameraCanSwitch ? VISIBLE : GONE);
            return cameraCanSwitch;
        } else {
            the_lens_transformation.setVisibility(VISIBLE);
            return true;
        }
    }

}
