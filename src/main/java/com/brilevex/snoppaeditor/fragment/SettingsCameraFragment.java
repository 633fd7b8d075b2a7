/*
 * A camera settings panel that turns the shared capture parameters in AtomAcount into pick lists
 * for resolution, encoder format, quality, grid, zoom key and zoom speed, plus several switches,
 * and writes each user choice back to that shared state. onCreate works out zoom and focal
 * support. onCreateView then runs initCameraSizeList, initView and initData, in that order, so
 * that size lists, display strings, views and restored selections are built one on top of the
 * other. A resolution pick updates the shared sizes and frame-rate range and closes the M2Camera2
 * preview session. It then posts a MyHandler message, either from the session-close callback or as
 * a timed fallback, which broadcasts the change. A format pick resets the bit rate and rebuilds
 * every list through resetEncoder, postponed while a resolution switch is still in progress.
 */
package com.brilevex.snoppaeditor.fragment;

import android.content.Context;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.model.common.CameraVideoSize;
import com.brilevex.common.utils.CameraParametersUtils;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.mylayout.ScrollSelectLayout;
import com.brilevex.snoppaeditor.myutils.BottomMenuPictureUtils;
import com.brilevex.snoppaeditor.myutils.BottomMenuVideoUtils;
import com.brilevex.snoppaeditor.myutils.CameraUtils;
import com.brilevex.snoppaeditor.myview.AutoFitTextView;
import com.brilevex.snoppaeditor.myview.ScrollPickerView;
import com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The persistent settings live in the AtomAcount, CameraUtils, BottomMenu*Utils and M2Camera2
 * singletons. The fragment's own fields hold only view references, display lists and the last
 * position it broadcast.
 */
public class SettingsCameraFragment extends BaseFragmnet implements View.OnClickListener {

    private static final String TAG = "SettingsCameraFragment";
    /**
     * These are message codes handled by MyHandler. VIDEO, DELAY, SLOW and PICTURE carry the
     * picked resolution index as a boxed Integer in msg.obj. RESET_ENCODER carries no payload.
     */
    private static final int MSG_SELECTED_VIDEO = 0;
    private static final int MSG_SELECTED_DELAY = 1;
    private static final int MSG_SELECTED_SLOW = 2;
    private static final int MSG_SELECTED_PICTURE = 3;
    private static final int MSG_SELECTED_FORMAT = 4;
    private static final int MSG_RESET_ENCODER = 5;

    /**
     * The handler is created in onCreateView, and the resolution listener recreates it if it is
     * null. The no-argument Handler binds to the looper of the thread that constructs it.
     */
    private MyHandler mHandler;
    /**
     * Entries line up index for index with cameraSizeList in slow motion, or with cameraList
     * otherwise. A scroll position is therefore used directly as an index into that size list.
     */
    private List<String> PickList_resolution = new ArrayList<>();
    private List<String> PickList_picture = new ArrayList<>();
    private List<String> PickList_grid = new ArrayList<>();
    private List<String> PickList_speed = new ArrayList<>();


    private ScrollSelectLayout resolotion_scroll;


    private ScrollSelectLayout quality_scroll;
    private ScrollSelectLayout grid_scroll;
    private ScrollSelectLayout speed_scroll;
    private ScrollSelectLayout zoom_scroll;
    /**
     * Set in onCreate. These decide which entries zoom_scroll shows: the focal-length entry first,
     * then digital zoom.
     */
    private boolean supportZoom;
    private boolean supportFoust;
    private Switch specular_mode;
    private Switch manua_mode;
    private Switch sdcard_mode, anamorphic_lens_mode;
    /**
     * Holds the last resolution index broadcast by changeVideoSize. A value of -1 means nothing
     * has been sent yet, so the next call always broadcasts. resetEncoder sets it back to -1.
     */
    private int VideoStatu = -1;
    private int PictureStatu = -1;
    /**
     * Holds the last grid position broadcast. Starting at -1 makes the first selection, including
     * the one initData restores, always send "change_grid_line".
     */
    private int GridStatu = -1;


    /**
     * Filled only in slow-motion mode, from the high-speed video sizes. While it is non-empty it
     * takes precedence over cameraList for labels, restore and selection.
     */
    private List<CameraVideoSize> cameraSizeList = new ArrayList<>();
    /**
     * The filtered list of sizes offered outside slow motion. In video mode one base size can
     * appear up to three times: as a 24 fps variant, at its default rate, and as a high-speed
     * variant.
     */
    private List<CameraSize> cameraList = new ArrayList<>();


    private AutoFitTextView tv_setting_camera_resolotion;
    private ImageView sdcard_mode_view_line;
    private View sdcard_mode_view;

    private AutoFitTextView tv_setting_camera_quality;
    /**
     * Scratch list holding the unfiltered source sizes before initCameraSizeList copies the
     * accepted ones into cameraList.
     */
    private List<CameraSize> tempList = new ArrayList<>();
    private final Object listLock = new Object();
    /**
     * The System.nanoTime of the last click that onClick accepted.
     */
    private long clickTime = 0;
    private ScrollSelectLayout format_scroll;
    /**
     * Index 0 is H264 and index 1 is HEVC. This matches video_encode_format_position, where 1
     * selects "video/hevc".
     */
    private List<String> PickList_format = new ArrayList<>();
    private View video_format_view;
    private Switch shutter_sound_mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Focal-length control is offered only when the reported maximum focal length is non-null
        // and greater than zero.
        Float max_focal_length = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_focal_length();
        if (max_focal_length != null && max_focal_length > 0) {
            supportFoust = true;
        } else {
            supportFoust = false;
        }
        int max_cameraZoom = 0;
        if (CameraUtils.getInstance().isUseCamera2()) {
            max_cameraZoom = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_cameraZoom();
        } else {
            // Outside the isUseCamera2 path the focal-length option is always disabled, whatever
            // the focal length read above. The zoom limit comes from LcameraParameters instead.
            supportFoust = false;
            max_cameraZoom = AtomAcount.getInstance().userInfo.LcameraParameters.getMaxCameraZoom();
        }
        if (max_cameraZoom > 0) {
            supportZoom = true;
        } else {
            supportZoom = false;
        }
        // Starting as true lets a format change call resetEncoder at once, before any resolution
        // pick has happened.
        isResolotionEnd = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settingscamerafragment, null);
        mHandler = new MyHandler();
        cameraSizeList.clear();

        // The order matters. initView calls initPickList, which formats the sizes loaded here, and
        // initData needs both the views and the filled lists.
        initCameraSizeList();
        initView(view);
        initData();
        return view;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
    }

    /**
     * Fills cameraSizeList (slow motion) or cameraList according to the current mode, video or
     * picture, camera path and filters. Only the list that applies to the mode is rebuilt.
     */
    private void initCameraSizeList() {
        // In slow motion the field is re-pointed at the high-speed list that camera2Parameters
        // returns. When that list is non-empty the method returns early and leaves cameraList as
        // it was.
        if (AppControlModel.getInstance().currentModelID == R.string.m2_slow_motion) {
            cameraSizeList = AtomAcount.getInstance().userInfo.camera2Parameters.getHighVideoSizes();
        }
        if (cameraSizeList.size() > 0) {
            return;
        }
        if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
            if (CameraUtils.getInstance().isUseCamera2()) {
                tempList.clear();
                // Both time-delay modes offer picture sizes, capped by addPictureSize, instead of
                // the video sizes from BottomMenuVideoUtils.
                if (AppControlModel.getInstance().currentModelID == R.string.m2_static_time_delay
                        || AppControlModel.getInstance().currentModelID == R.string.m2_dynamic_time_delay) {
                    tempList.addAll(addPictureSize(AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSizes()));
                } else {
                    tempList.addAll(BottomMenuVideoUtils.getInstance().getVideoSizes());
                }
                Log.d(TAG, "initCameraSizeList1: " + tempList.size());
                cameraList.clear();
                for (CameraSize cameraSize : tempList) {
                    // Face tracking and the beauty filter drop anything above 1920*1080 =
                    // 2,073,600 pixels. For example, 2560x1440 (3,686,400 pixels) is skipped.
                    if ((AppControlModel.getInstance().currentModelID == R.string.m2_face_tracking
                            || CameraUtils.getInstance().isBeautyFilter())
                            && cameraSize.getWidth() * cameraSize.getHeight() > 1920 * 1080) {
                        continue;
                    }
                    // The 24 fps variant is added before the base entry. For one size the list
                    // order is therefore [24 fps, default, high-speed], and initData's fallback
                    // relies on this order.
                    if (AtomAcount.getInstance().userInfo.camera2Parameters.isSupportFPS_24()) { //根据是否支持24帧，以及是否有对应的Size来决定是否添加24帧选择
                        Size recSize = new Size(cameraSize.getWidth(), cameraSize.getHeight());
                        if (M2Camera2.getInstance().isSupporMediaRecorder_24(recSize)) { //获取是否支持Mediarecorder的24帧设置
                            CameraSize video24 = new CameraSize(cameraSize, 24);
                            cameraList.add(video24);
                        }
                    }
                    cameraList.add(cameraSize);
                    Log.d(TAG, "initCameraSizeList: getConfigVideoFps 1: " + cameraSize.toString() + " , " + cameraSize.getConfigVideoFps() + " , " + cameraSize.getMaxHighSpeedVideoFps());
                    /**
                     * 美颜模式下，或编码格式为HEVC并且设备不支持HEVC高帧时，不添加高帧Size
                     */
                    if (!CameraUtils.getInstance().isBeautyFilter()) {
                        // The high-speed variant is left out when HEVC (position 1) is selected
                        // and the device lacks high frame rates in HEVC. This is why resetEncoder
                        // must rebuild this list after a format change.
                        if (!(AtomAcount.getInstance().userInfo.HcameraParameter.video_encode_format_position == 1 //HEVC
                                && !AtomAcount.getInstance().userInfo.camera2Parameters.isSupportHighFramInHEVC())) {
                            ArrayList ranges = cameraSize.getHighRangeList();
                            if (ranges.size() > 0) {
                                int[] fps = AtomAcount.getInstance().userInfo.camera2Parameters.getSelectedFps(ranges);
                                // The variant's configured rate is the upper bound fps[1] of the
                                // range that getSelectedFps picks from the size's high-speed
                                // ranges.
                                CameraSize video120 = new CameraSize(cameraSize, fps[1]);
                                cameraList.add(video120);
                            }
                        }
                    }
                }
                Log.d(TAG, "initCameraSizeList2: " + cameraList.size());
            } else {
                // On the other camera path only the face-tracking 1080p cap applies. No 24 fps or
                // high-speed variants are added.
                cameraList.clear();
                tempList.clear();
                tempList.addAll(BottomMenuVideoUtils.getInstance().getVideoSizes());
                for (CameraSize cameraSize : tempList) {
                    if (AppControlModel.getInstance().currentModelID == R.string.m2_face_tracking
                            && cameraSize.getWidth() * cameraSize.getHeight() > (1920 * 1080)) {
                        continue;
                    }
                    cameraList.add(cameraSize);
                }
            }
        } else {

            //全景 全景分辨率应该按照当前的photo size 的大小进行处理
            if (AppControlModel.getInstance().currentModelID == R.string.m2_analog_panoramic
                    || AppControlModel.getInstance().currentModelID == R.string.m2_sudoku) {
                tempList.clear();
                tempList.addAll(AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSizes());

                cameraList.clear();
                CameraSize panoramicSize = AtomAcount.getInstance().userInfo.camera2Parameters.getAnalogPanoramicSize();
                for (CameraSize cameraSize : tempList) {
                    if ((cameraSize.getWidth() * cameraSize.getHeight()) > (panoramicSize.getWidth() * panoramicSize.getHeight())) {
                        continue;
                    }
                    cameraList.add(cameraSize);
                }
            } else if (AppControlModel.getInstance().currentModelID == R.string.m2_light_painting) { //光绘
                tempList.clear();
                tempList.addAll(AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSizes());

                cameraList.clear();
                // Light painting caps sizes at the pixel count of the screen size from
                // CameraParametersUtils.
                CameraSize screenSize = CameraParametersUtils.getIntance().getScreenSize();
                for (CameraSize cameraSize : tempList) {
                    if ((cameraSize.getWidth() * cameraSize.getHeight()) > (screenSize.getWidth() * screenSize.getHeight())) {
                        continue;
                    }
                    cameraList.add(cameraSize);
                }
            } else {
                cameraList.clear();

                //美颜或夜景模式下，只保留不超过 3840x2160 像素数的尺寸
                if (CameraUtils.getInstance().isBeautyFilter() || (AppControlModel.getInstance().currentModelID == R.string.m2_night_exposure)) {
                    tempList.clear();
                    tempList.addAll(AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSizes());

                    for (CameraSize cameraSize : tempList) {
                        if (cameraSize.getWidth() * cameraSize.getHeight() > 3840 * 2160) {
                            continue;
                        }
                        cameraList.add(cameraSize);
                    }
                } else {
                    // Plain picture mode offers every picture size unfiltered.
                    cameraList.addAll(AtomAcount.getInstance().userInfo.camera2Parameters.getPictureSizes());
                }
            }
        }
    }


    /**
     * A size is kept if its pixel count is at most 1920*1080. A larger size is kept only if the
     * camera has a 2160P CamcorderProfile and neither dimension exceeds 3840x2160. For example,
     * with that profile, 3840x2160 is kept but 4000x3000 is dropped because its width is over
     * 3840.
     */
    private ArrayList<CameraSize> addPictureSize(ArrayList<CameraSize> pictureSizes) {
        ArrayList<CameraSize> temp = new ArrayList<>();
        int camera2Id = AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId();
        for (CameraSize size : pictureSizes) {
            if (size.getWidth() * size.getHeight() > 1920 * 1080 &&
                    !CamcorderProfile.hasProfile(camera2Id, CamcorderProfile.QUALITY_2160P)) {
                continue;
            } else if (size.getWidth() > 3840 || size.getHeight() > 2160) {
                continue;
            }
            temp.add(size);
        }
        return temp;
    }

    /**
     * Attaches each list with its listener, restores every selection from shared state, and sets
     * the mode labels and the zoom options.
     */
    private void initData() {
        Log.d(TAG, "initData:----- " + PickList_format.size());
        resolotion_scroll.setData(PickList_resolution);
        resolotion_scroll.setOnSelectedListener(mOnSelectedListener_resolution);
        format_scroll.setData(PickList_format);
        format_scroll.setOnSelectedListener(mOnSelectedListener_format);
        quality_scroll.setData(PickList_picture);
        quality_scroll.setOnSelectedListener(mOnSelectedListener_picture);
        grid_scroll.setData(PickList_grid);
        grid_scroll.setOnSelectedListener(mOnSelectedListener_grid);
        speed_scroll.setData(PickList_speed);
        speed_scroll.setOnSelectedListener(mOnSelectedListener_speed);

        // Finds the current size in the list that applies. Slow motion compares getHighVideoSize
        // against cameraSizeList, and the other modes compare the ordinary size against
        // cameraList. Both use equals, so the match depends on CameraSize equality.
        int cameraSizeIndex = -1;
        if (AppControlModel.getInstance().currentModelID == R.string.m2_slow_motion) {
            CameraVideoSize videoSize = AtomAcount.getInstance().userInfo.camera2Parameters.getHighVideoSize();
            cameraSizeIndex = cameraSizeList.indexOf(videoSize);
        } else if (AppControlModel.getInstance().currentModelID == R.string.m2_static_time_delay
                || AppControlModel.getInstance().currentModelID == R.string.m2_dynamic_time_delay) {
            CameraSize videoSize = CameraUtils.getInstance().getOrdianrySize();
            cameraSizeIndex = cameraList.indexOf(videoSize);
        } else {
            if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
                CameraSize videoSize = CameraUtils.getInstance().getOrdianrySize();
                cameraSizeIndex = cameraList.indexOf(videoSize);
                Log.d(TAG, "initData: " + videoSize + " ,index =  " + cameraSizeIndex);
            } else {
                CameraSize pictureSize = CameraUtils.getInstance().getOrdianrySize();
                cameraSizeIndex = cameraList.indexOf(pictureSize);
            }
        }
        // Fallback when the current size is not listed. If the first entry is a 24 fps variant,
        // index 1 is chosen, which is the same size at its default rate. Lists with fewer than two
        // entries force index 0. For example, [3840x2160/24fps, 3840x2160/30fps, …] selects 1.
        if (cameraSizeIndex == -1) {
            if (cameraList.size() > 0 && cameraList.get(0).getConfigVideoFps() == 24) {
                cameraSizeIndex = 1;
            } else {
                cameraSizeIndex = 0;
            }
            if (cameraList.size() < 2) {
                cameraSizeIndex = 0;
            }
        }
        resolotion_scroll.setSelectedPosition(cameraSizeIndex);

        // The encoder-format row appears only in video mode, and only on devices that report HEVC
        // support.
        if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
            tv_setting_camera_resolotion.setText(R.string.m2_video_resolotion);
            tv_setting_camera_quality.setText(R.string.m2_video_quality);
            if (AtomAcount.getInstance().userInfo.camera2Parameters.isSupportHevcFormat()) {
                video_format_view.setVisibility(View.VISIBLE);
            } else {
                video_format_view.setVisibility(View.GONE);
            }
        } else {
            tv_setting_camera_resolotion.setText(R.string.m2_picture_resolotion);
            tv_setting_camera_quality.setText(R.string.m2_picture_quality);
            video_format_view.setVisibility(View.GONE);
        }

        // The zoom options are ordered focal length first, then digital zoom. This order is what
        // mZoomKeyChangeListener's position test assumes.
        List<String> data = new ArrayList<>();
        data.clear();
        if (supportFoust) {
            data.add(getString(R.string.m2_focal_length));//"焦距"
        }
        if (supportZoom) {
            data.add(getString(R.string.m2_zoom));//"数码变焦"
        }
        // With a single option, is_zoom_key becomes true only when that option is digital zoom.
        // With no options it is forced false.
        if (data.size() == 1) {
            AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key = !supportFoust;
        } else if (data.size() == 0) {
            AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key = false;
        }
        Intent intent1 = new Intent("custom_zoom_key");
        // When the fragment is detached the method returns here. The zoom list, quality, grid,
        // speed, switches and format are then not restored.
        if (getActivity() == null) {
            return;
        }
        getActivity().sendBroadcast(intent1);
        zoom_scroll.setData(data);
        // With both options, is_zoom_key true selects index 1 (zoom) and false selects index 0
        // (focal length).
        if (supportFoust && supportZoom) {
            if (AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key) {
                zoom_scroll.setSelectedPosition(1);
            } else {
                zoom_scroll.setSelectedPosition(0);
            }
        } else if (supportFoust || supportZoom) {
            zoom_scroll.setSelectedPosition(0);
        }
        // Quality positions 0, 1 and 2 map to high, middle and low in PickList_picture's order.
        // Video and picture keep separate stored values.
        if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
            quality_scroll.setSelectedPosition(AtomAcount.getInstance().userInfo.camera2Parameters.getVideoQuality());
        } else {
            quality_scroll.setSelectedPosition(AtomAcount.getInstance().userInfo.camera2Parameters.getPictureQuality());
        }


        grid_scroll.setSelectedPosition(AtomAcount.getInstance().userInfo.HcameraParameter.grid);
        speed_scroll.setSelectedPosition(AtomAcount.getInstance().userInfo.HcameraParameter.zoom_speed);
        // The switch listeners were attached in initView. A setChecked that changes a switch's
        // state calls its listener, which writes the same value back and sends that switch's
        // broadcast.
        specular_mode.setChecked(AtomAcount.getInstance().userInfo.HcameraParameter.specular_mode);
        manua_mode.setChecked(AtomAcount.getInstance().userInfo.HcameraParameter.manual_mode);
        anamorphic_lens_mode.setChecked(AtomAcount.getInstance().userInfo.HcameraParameter.anamorphic_lens_mode);
        shutter_sound_mode.setChecked(AtomAcount.getInstance().userInfo.HcameraParameter.shutter_sound_mode);

        // The format selection is restored only when HEVC is supported. Otherwise the row is
        // hidden and keeps its default.
        if (AtomAcount.getInstance().userInfo.camera2Parameters.isSupportHevcFormat()) {
            format_scroll.setSelectedPosition(AtomAcount.getInstance().userInfo.HcameraParameter.video_encode_format_position);
        }
    }

    /**
     * initPickList runs first so the display lists are filled before initData hands them to the
     * scroll views.
     */
    private void initView(View view) {
        initPickList();
        zoom_scroll = view.findViewById(R.id.zoom_scroll);
        // The zoom listener is attached here, before zoom_scroll receives data. The other scroll
        // listeners are attached in initData.
        zoom_scroll.setOnSelectedListener(mZoomKeyChangeListener);
        ll_setting_zoom_pickview = view.findViewById(R.id.ll_setting_zoom_pickview);
        // The whole zoom row is hidden when the device offers neither focal length nor digital
        // zoom.
        if (!supportFoust && !supportZoom) {
            ll_setting_zoom_pickview.setVisibility(View.GONE);
        }
        resolotion_scroll = view.findViewById(R.id.resolotion_scroll);
        format_scroll = view.findViewById(R.id.format_scroll);
        quality_scroll = view.findViewById(R.id.quality_scroll);
        grid_scroll = view.findViewById(R.id.grid_scroll);
        speed_scroll = view.findViewById(R.id.speed_scroll);
        tv_setting_camera_resolotion = view.findViewById(R.id.tv_setting_camera_resolotion);
        tv_setting_camera_quality = view.findViewById(R.id.tv_setting_camera_quality);
        video_format_view = view.findViewById(R.id.video_format_view);

        specular_mode = view.findViewById(R.id.specular_mode);
        specular_mode.setOnCheckedChangeListener(specular_modeOnCheckedChangeListener);

        manua_mode = view.findViewById(R.id.manua_mode);
        manua_mode.setOnCheckedChangeListener(manua_modeOnCheckedChangeListener);
        sdcard_mode = view.findViewById(R.id.sdcard_mode);
        sdcard_mode_view_line = view.findViewById(R.id.sdcard_mode_view_line);
        sdcard_mode_view = view.findViewById(R.id.sdcard_mode_view);
        // The SD card switch is set before its listener is attached, so this restore does not send
        // "storage_switch".
        sdcard_mode.setChecked(AtomAcount.getInstance().userInfo.HcameraParameter.sdcard_mode);
        sdcard_mode.setOnCheckedChangeListener(sdcard_modeOnCheckedChangeListener);
        anamorphic_lens_mode = view.findViewById(R.id.anamorphic_lens);
        anamorphic_lens_mode.setOnCheckedChangeListener(anamorphic_lens_OnCheckedChangeListener);
        shutter_sound_mode = view.findViewById(R.id.m2_shutter_sound);
        shutter_sound_mode.setOnCheckedChangeListener(shutter_sound_OnCheckedChangeListener);

        // The SD card row and its divider are shown only when SaveMediaUtils reports a card.
        if (SaveMediaUtils.isHasSDcard()) {
            sdcard_mode_view_line.setVisibility(View.VISIBLE);
            sdcard_mode_view.setVisibility(View.VISIBLE);
        } else {
            sdcard_mode_view_line.setVisibility(View.GONE);
            sdcard_mode_view.setVisibility(View.GONE);
        }
    }

    private LinearLayout ll_setting_zoom_pickview;

    /**
     * @param isNow false 时恢复上次选择的编码格式并重新生成码率
     */
    private void resetEncoder(boolean isNow) {
        // On devices with high frame rates in HEVC the lists never depend on the format, so the
        // method returns without rebuilding anything.
        if (AtomAcount.getInstance().userInfo.camera2Parameters.isSupportHighFramInHEVC()) {
            return; //支持HEVC高帧，不用重新初始化码率
        }
        // With isNow false, called after a resolution pick, the format position saved by the last
        // explicit format choice is restored and the bit rate is recomputed for that MIME type.
        // Nothing changes when the two positions already match.
        if (!isNow) {
            int current_video_encode_format_position = AtomAcount.getInstance().userInfo.HcameraParameter.video_encode_format_position;
            int oldFormatPosition = AtomAcount.getInstance().userInfo.HcameraParameter.ordinary_video_encode_format_position; //上次的编码格式
            if (current_video_encode_format_position != oldFormatPosition) {
                AtomAcount.getInstance().userInfo.HcameraParameter.video_encode_format_position = oldFormatPosition;
                String MIME_TYPE;
                if (oldFormatPosition == 1) {
                    MIME_TYPE = "video/hevc";
                } else {
                    MIME_TYPE = "video/avc";
                }
                AtomAcount.getInstance().userInfo.camera2Parameters.initBiteRate(MIME_TYPE);
            }
        }
        //重新获取分辨率List并刷新界面
        VideoStatu = -1;
        // VideoStatu is cleared so the next changeVideoSize broadcasts even if the index is the
        // same. The three init steps then repeat onCreateView's order: sizes, which depend on the
        // format (see initCameraSizeList), labels and format choices, which depend on the fps
        // range, and then the restored selections.
        initCameraSizeList();
        initPickList();
        initData();
    }

    /**
     * 分辨率切换是否已结束
     */
    private boolean isResolotionEnd;
    /**
     * Maps the picked index to a size, does nothing if it equals the current one, updates the
     * shared sizes and frame rates, and schedules the broadcast through MyHandler. Each branch
     * returns early with the flag set back to true when the index is out of range.
     */
    private ScrollSelectLayout.OnSelectedListener mOnSelectedListener_resolution = new ScrollSelectLayout.OnSelectedListener() {
        private int prePosition = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureQuality();

        @Override
        public void onSelected(ScrollPickerView pickView, int position) {
            try {
                // The finally block resets this flag on every exit, including returns and
                // exceptions. It is false only while this method is running, and the format
                // listener checks it before rebuilding lists.
                isResolotionEnd = false;
                CameraSize videoSize;
                if (mHandler == null) {
                    mHandler = new MyHandler();
                }
                Log.d(TAG, "onSelected: mOnSelectedListener_resolution  " + position);
                // This branch is taken only when high-speed sizes exist. Otherwise slow motion
                // falls through to the other branches, which index cameraList.
                if (AppControlModel.getInstance().currentModelID == R.string.m2_slow_motion
                        && cameraSizeList.size() > 0) {
                    if (cameraSizeList.size() <= position) {
                        isResolotionEnd = true;
                        return;
                    }
                    CameraVideoSize cameraVideoSize = cameraSizeList.get(position);
                    if (AtomAcount.getInstance().userInfo.camera2Parameters.getHighVideoSize().equals(cameraVideoSize)) {
                        isResolotionEnd = true;
                        return;
                    } else {
                        AtomAcount.getInstance().userInfo.camera2Parameters.setHighVideoSize(cameraVideoSize);
                        // The fps range is chosen from the size's supported high-speed rates and
                        // stored. The bottom menu gets a CameraSize built from the same width,
                        // height and rates.
                        int[] selectedFps = AtomAcount.getInstance().userInfo.camera2Parameters.getSelectedFps(cameraVideoSize.getSupporHighFps());
                        Log.e(TAG, "---------------------onSelected: " + selectedFps[0] + " , " + selectedFps[1]);
                        AtomAcount.getInstance().userInfo.camera2Parameters.setFpsRange(selectedFps);
                        BottomMenuVideoUtils.getInstance().setVideoSize(new CameraSize(cameraVideoSize.getWidth(), cameraVideoSize.getHeight(), cameraVideoSize.getSupporHighFps()));
                    }
                    // The close callback, registered under a named tag, cancels any pending SLOW
                    // message and posts a new one 200 ms after the session closes. If no session
                    // is open, the message is posted straight away with the same delay.
                    M2Camera2.getInstance().setOnSessionCloseListener("SettingCameraFragment_slow", new M2Camera2.OnSessionCloseListener() {
                        @Override
                        public void onClose() {
                            mHandler.removeMessages(MSG_SELECTED_SLOW);
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SELECTED_SLOW, position), 200);
                        }
                    });
                    if (M2Camera2.getInstance().getmPreviewSession() == null) {
                        mHandler.removeMessages(MSG_SELECTED_SLOW);
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SELECTED_SLOW, position), 200);
                    } else {
                        // When a session is open it is closed, and a 1200 ms message is posted as
                        // a fallback. If the close callback fires first, its removeMessages
                        // cancels this fallback. handleMessage also removes any duplicate.
                        M2Camera2.getInstance().closePreviewSession();
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SELECTED_SLOW, position), 1200);
                    }
                    return;
                } else if (AppControlModel.getInstance().currentModelID == R.string.m2_static_time_delay || AppControlModel.getInstance().currentModelID == R.string.m2_dynamic_time_delay) {
                    if (cameraList.size() <= position) {
                        isResolotionEnd = true;
                        return;
                    }
                    CameraSize cameraSize = cameraList.get(position);
                    CameraSize videoSize1 = CameraUtils.getInstance().getOrdianrySize();
                    Log.d(TAG, "onSelected: cameraSize = " + cameraSize.toString() + " , currentVideo = " + videoSize1.toString());
                    if (cameraSize.equals(videoSize1)) {
                        isResolotionEnd = true;
                        return;
                    }
                    Log.d(TAG, "onSelected: " + cameraSize);
                    AtomAcount.getInstance().userInfo.camera2Parameters.setPictureSize(cameraSize);
                    BottomMenuVideoUtils.getInstance().setVideoSize(cameraSize);
                    CameraUtils.getInstance().setOrdinarySize(cameraSize);

                    M2Camera2.getInstance().setOnSessionCloseListener("SettingCameraFragment_delay", new M2Camera2.OnSessionCloseListener() {
                        @Override
                        public void onClose() {
                            Log.d(TAG, "onSelected  onClose: ");
                            mHandler.removeMessages(MSG_SELECTED_DELAY);
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SELECTED_DELAY, position), 200);
                        }
                    });
                    if (M2Camera2.getInstance().getmPreviewSession() == null) {
                        mHandler.removeMessages(MSG_SELECTED_DELAY);
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SELECTED_DELAY, position), 200);
                    } else {
                        M2Camera2.getInstance().closePreviewSession();
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SELECTED_DELAY, position), 1200);
                    }
                    return;
                } else if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
                    if (cameraList.size() <= position) {
                        isResolotionEnd = true;
                        return;
                    }
                    videoSize = cameraList.get(position);
                    if (videoSize.equals(BottomMenuVideoUtils.getInstance().getVideoSize())) {
                        isResolotionEnd = true;
                        return;
                    }
                    BottomMenuVideoUtils.getInstance().setVideoSize(videoSize);
                    CameraUtils.getInstance().setOrdinarySize(videoSize);
                    if (CameraUtils.getInstance().isUseCamera2()) {
                        AtomAcount.getInstance().userInfo.camera2Parameters.setOrdinaryVideoSize(videoSize);
                        Log.d(TAG, "onSelected: " + videoSize.toString() + " , " + videoSize.isSupportHighSpeed());
                        // The fps range is fixed for high-speed sizes: for example
                        // 1920x1080/120fps gives {120,120}. 24 fps variants give {24,24}. Every
                        // other size clears the range to null.
                        if (videoSize.isSupportHighSpeed()) {
                            int[] fps = {videoSize.getConfigVideoFps(), videoSize.getConfigVideoFps()};
                            AtomAcount.getInstance().userInfo.camera2Parameters.setFpsRange(fps);
                        } else if (videoSize.getConfigVideoFps() == 24) { //处理24帧的单独设置
                            int[] fps = {24, 24};
                            AtomAcount.getInstance().userInfo.camera2Parameters.setFpsRange(fps);
                        } else {
                            AtomAcount.getInstance().userInfo.camera2Parameters.setFpsRange(null);
                        }
                        // The shared fps range has just changed. resetEncoder restores the user's
                        // format choice, recomputes the bit rate, and rebuilds the lists, because
                        // both the HEVC option and the high-speed entries depend on the range.
                        resetEncoder(false); //分辨率变化，需要重新设置码率
                    } else {
                        AtomAcount.getInstance().userInfo.LcameraParameters.setPreVideoSize(videoSize);
                    }
                    // The preview session is closed only on the isUseCamera2 path and for rates up
                    // to 30 fps. High-speed sizes and the other camera path just post the message
                    // after 200 ms.
                    if (CameraUtils.getInstance().isUseCamera2() && videoSize.getConfigVideoFps() <= 30) {
                        M2Camera2.getInstance().setOnSessionCloseListener("SettingCameraFragment_video", new M2Camera2.OnSessionCloseListener() {
                            @Override
                            public void onClose() {
                                mHandler.removeMessages(MSG_SELECTED_VIDEO);
                                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SELECTED_VIDEO, position), 200);
                            }
                        });
                        if (M2Camera2.getInstance().getmPreviewSession() == null) {
                            mHandler.removeMessages(MSG_SELECTED_VIDEO);
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SELECTED_VIDEO, position), 200);
                        } else {
                            M2Camera2.getInstance().closePreviewSession();
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SELECTED_VIDEO, position), 1200);
                        }
                    } else {
                        mHandler.removeMessages(MSG_SELECTED_VIDEO);
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SELECTED_VIDEO, position), 200);
                    }
                } else {
                    if (cameraList.size() <= position) {
                        isResolotionEnd = true;
                        return;
                    }
                    CameraSize cameraSize = cameraList.get(position);
                    if (cameraSize.equals(BottomMenuPictureUtils.getInstance().getPictureSize())) {
                        isResolotionEnd = true;
                        return;
                    }
                    // The ordinary picture size is saved only outside the panorama, sudoku, night
                    // exposure and light painting modes and outside the beauty filter. The
                    // bottom-menu and ordinary sizes are updated in every mode.
                    if ((AppControlModel.getInstance().currentModelID != R.string.m2_analog_panoramic
                            && AppControlModel.getInstance().currentModelID != R.string.m2_sudoku
                            && AppControlModel.getInstance().currentModelID != R.string.m2_night_exposure
                            && AppControlModel.getInstance().currentModelID != R.string.m2_light_painting)
                            && !CameraUtils.getInstance().isBeautyFilter()
                    ) {
                        if (AppControlModel.getInstance().currentModelID == R.string.m2_ordinary_photo) {
                            AtomAcount.getInstance().userInfo.camera2Parameters.setOrdinaryPictureSize(cameraSize, true);
                        } else {
                            AtomAcount.getInstance().userInfo.camera2Parameters.setOrdinaryPictureSize(cameraSize, true);
                        }
                    }
                    BottomMenuPictureUtils.getInstance().setPictureSize(cameraSize);
                    CameraUtils.getInstance().setOrdinarySize(cameraSize);

                    // Same close-then-post sequence as the video branch. On the other camera path
                    // the picture message is posted directly after 200 ms.
                    if (CameraUtils.getInstance().isUseCamera2()) {
                        M2Camera2.getInstance().setOnSessionCloseListener("SettingCameraFragment_picture", new M2Camera2.OnSessionCloseListener() {
                            @Override
                            public void onClose() {
                                Log.d(TAG, "onClose: SettingCameraFragment_picture");
                                mHandler.removeMessages(MSG_SELECTED_PICTURE);
                                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SELECTED_PICTURE, position), 200);
                            }
                        });

                        if (M2Camera2.getInstance().getmPreviewSession() == null) {
                            mHandler.removeMessages(MSG_SELECTED_PICTURE);
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SELECTED_PICTURE, position), 200);
                        } else {
                            M2Camera2.getInstance().closePreviewSession();
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SELECTED_PICTURE, position), 1200);
                        }
                        return;
                    } else {
                        mHandler.removeMessages(MSG_SELECTED_PICTURE);
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SELECTED_PICTURE, position), 200);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                isResolotionEnd = true;
            }
        }
    };

    /**
     * Stores the position as both the current and the ordinary format, so a later
     * resetEncoder(false) brings this choice back. It then recomputes the bit rate: position 1
     * uses "video/hevc" and every other position uses "video/avc".
     */
    private ScrollSelectLayout.OnSelectedListener mOnSelectedListener_format = new ScrollSelectLayout.OnSelectedListener() {
        @Override
        public void onSelected(ScrollPickerView pickView, int video_encode_format_position) {
            if (AtomAcount.getInstance().userInfo.HcameraParameter.video_encode_format_position == video_encode_format_position) {
                return;
            } else {
                AtomAcount.getInstance().userInfo.HcameraParameter.video_encode_format_position = video_encode_format_position;
                AtomAcount.getInstance().userInfo.HcameraParameter.ordinary_video_encode_format_position = video_encode_format_position;
            }
            String MIME_TYPE;
            if (video_encode_format_position == 1) {
                MIME_TYPE = "video/hevc";
            } else {
                MIME_TYPE = "video/avc";
            }
            AtomAcount.getInstance().userInfo.camera2Parameters.initBiteRate(MIME_TYPE);

            if (CameraUtils.getInstance().isUseCamera2()) {
                // If a resolution switch is in progress, the rebuild is retried every 200 ms
                // through MSG_RESET_ENCODER until isResolotionEnd is true again.
                if (isResolotionEnd) {
                    resetEncoder(true);
                } else {
                    mHandler.removeMessages(MSG_RESET_ENCODER);
                    mHandler.sendEmptyMessageDelayed(MSG_RESET_ENCODER, 200);
                }
            }
        }
    };

    /**
     * In video mode, re-picking the stored quality does nothing. In picture mode the position is
     * always written. Neither case sends a broadcast.
     */
    private ScrollSelectLayout.OnSelectedListener mOnSelectedListener_picture = new ScrollSelectLayout.OnSelectedListener() {
        @Override
        public void onSelected(ScrollPickerView pickView, int position) {
            Log.d(TAG, "onSelectedpicture ============ : ");
            if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) { //视频模式下设置视频质量
                if (position == AtomAcount.getInstance().userInfo.camera2Parameters.getVideoQuality()) {
                    return;
                }
                AtomAcount.getInstance().userInfo.camera2Parameters.setVideoQuality(position);
            } else {
                AtomAcount.getInstance().userInfo.camera2Parameters.setPictureQuality(position);
            }
        }
    };
    private ScrollSelectLayout.OnSelectedListener mOnSelectedListener_grid = new ScrollSelectLayout.OnSelectedListener() {
        @Override
        public void onSelected(ScrollPickerView pickView, int position) {
            changeGridStatu(position);
        }

    };
    /**
     * The zoom speed is only stored, and its receivers are not notified. Positions 0 to 2 mean
     * fast, middle and slow.
     */
    private ScrollSelectLayout.OnSelectedListener mOnSelectedListener_speed = new ScrollSelectLayout.OnSelectedListener() {
        @Override
        public void onSelected(ScrollPickerView pickView, int position) {

            AtomAcount.getInstance().userInfo.HcameraParameter.zoom_speed = position;
        }

    };
    /**
     * With both options, position 0 means focal length and any other position means zoom key. With
     * one option the value depends only on which option exists. Each change is announced with
     * "custom_zoom_key".
     */
    private ScrollSelectLayout.OnSelectedListener mZoomKeyChangeListener = new ScrollSelectLayout.OnSelectedListener() {
        @Override
        public void onSelected(ScrollPickerView pickView, int position) {
            if (!supportFoust && !supportZoom) {
                return;
            }
            if (supportFoust && supportZoom) {
                AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key = (position != 0);
            } else {
                AtomAcount.getInstance().userInfo.HcameraParameter.is_zoom_key = supportFoust ? false : true;
            }
            Intent intent = new Intent("custom_zoom_key");
            if (getActivity() == null) return;
            getActivity().sendBroadcast(intent);
        }
    };

    /**
     * Rebuilds every display list from scratch. Resolution labels are "WxH/Nfps" in video modes
     * and "WxH" in picture mode.
     */
    private void initPickList() {
        PickList_resolution.clear();
        PickList_picture.clear();
        PickList_grid.clear();
        PickList_speed.clear();
        PickList_format.clear();

        if (AppControlModel.getInstance().currentModelID == R.string.m2_slow_motion && cameraSizeList.size() > 0) {
            for (CameraVideoSize cameraVideoSize : cameraSizeList) {
                // The slow-motion label shows the upper bound of the selected range. For example,
                // a size whose chosen range is {120,120} shows "1920x1080/120fps".
                int[] fpsRange = AtomAcount.getInstance().userInfo.camera2Parameters.getSelectedFps(cameraVideoSize.getSupporHighFps());
                PickList_resolution.add(cameraVideoSize.getWidth() + "x" + cameraVideoSize.getHeight() + "/" + fpsRange[1] + "fps");
            }

        } else {
            if (AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode) {
                AtomAcount.getInstance().userInfo.camera2Parameters.isSupportIFrame(); //只更新值
                for (CameraSize cameraSize : cameraList) {
                    PickList_resolution.add(cameraSize.getWidth() + "x" + cameraSize.getHeight() + "/" + cameraSize.getConfigVideoFps() + "fps");
                }
            } else {
                for (CameraSize cameraSize : cameraList) {
                    PickList_resolution.add(cameraSize.getWidth() + "x" + cameraSize.getHeight());
                }
            }
        }
        PickList_picture.add(getString(R.string.m2_high));//"高"
        PickList_picture.add(getString(R.string.m2_middle));//"中"
        PickList_picture.add(getString(R.string.m2_low));//"低"
        PickList_grid.add(getString(R.string.m2_sudoku_grid));//"井字型"
        PickList_grid.add(getString(R.string.m2_sudokuadddiagonal));//"井字型加对角线"
        PickList_grid.add(getString(R.string.m2_none));//"无"
        PickList_speed.add(getString(R.string.m2_fast));
        PickList_speed.add(getString(R.string.m2_middle));
        PickList_speed.add(getString(R.string.m2_slow));
        PickList_format.add("H264");
        // HEVC is offered when the device supports high frame rates in HEVC, or when no range is
        // set or its upper bound is at most 30. For example, with a range of {60,60} and no HEVC
        // high-frame support, only H264 is listed.
        int[] fpsRange = AtomAcount.getInstance().userInfo.camera2Parameters.getFpsRange();
        if (AtomAcount.getInstance().userInfo.camera2Parameters.isSupportHighFramInHEVC() || (fpsRange == null || fpsRange[1] <= 30)) {
            PickList_format.add("HEVC(H.265)");
        }
    }

    /**
     * Each mode helper sends its flag as a boolean extra, and sends nothing if the application
     * context is null.
     */
    private void open_specular_mode(boolean open) {
        if (BrilevexApp.getContext() == null) return;
        BrilevexApp.getContext().sendBroadcast(new Intent("change_specular_mode").putExtra("open_specular_mode", open));
    }

    private void open_manua_mode(boolean open) {
        if (BrilevexApp.getContext() == null) return;
        BrilevexApp.getContext().sendBroadcast(new Intent("change_manual_mode").putExtra("open_manual_mode", open));
    }

    private void open_anamorphic_lens_mode(boolean open) {
        if (BrilevexApp.getContext() == null) return;
        BrilevexApp.getContext().sendBroadcast(new Intent("anamorphic_lens_mode").putExtra("open_anamorphic_lens_mode", open));
    }

    /**
     * Uses the extra key "open", unlike the other mode broadcasts, which name the mode in the key.
     */
    private void open_sdcard_mode(boolean open) {
        Intent intent = new Intent("storage_switch");
        intent.putExtra("open", open);
        Context context = BrilevexApp.getContext();
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * A click within 1,000,000,000 ns (one second) of the last accepted click is ignored.
     * Otherwise the current time is recorded.
     */
    @Override
    public void onClick(View v) {
        if (System.nanoTime() - clickTime < 1000000000L) {
            return;
        }
        clickTime = System.nanoTime();
    }

    private CompoundButton.OnCheckedChangeListener specular_modeOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            //追踪准备中、光绘或美颜模式下不响应切换
            if (BottomMenuVideoUtils.getInstance().isPrepareTracking() || AppControlModel.getInstance().currentModelID == R.string.m2_light_painting || CameraUtils.getInstance().isBeautyFilter()) {
                return;
            }
            // The shared flag is written before the broadcast, so any receiver that reads
            // HcameraParameter sees the new value.
            AtomAcount.getInstance().userInfo.HcameraParameter.specular_mode = isChecked;
            open_specular_mode(isChecked);
        }
    };
    /**
     * The manual, SD card and anamorphic switches have no guard: each change is stored and
     * broadcast.
     */
    private CompoundButton.OnCheckedChangeListener manua_modeOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AtomAcount.getInstance().userInfo.HcameraParameter.manual_mode = isChecked;
            open_manua_mode(isChecked);
        }
    };
    private CompoundButton.OnCheckedChangeListener sdcard_modeOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.e(TAG, "onCheckedChanged: ");
            AtomAcount.getInstance().userInfo.HcameraParameter.sdcard_mode = isChecked;
            open_sdcard_mode(isChecked);
        }
    };
    private CompoundButton.OnCheckedChangeListener anamorphic_lens_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.e(TAG, "anamorphic_lens_OnCheckedChangeListener onCheckedChanged: ");
            AtomAcount.getInstance().userInfo.HcameraParameter.anamorphic_lens_mode = isChecked;
            open_anamorphic_lens_mode(isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener shutter_sound_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.e(TAG, "shutter_sound_OnCheckedChangeListener onCheckedChanged: ");
            // Shutter sound is only stored. No broadcast is sent.
            AtomAcount.getInstance().userInfo.HcameraParameter.shutter_sound_mode = isChecked;
        }
    };

    /**
     * Broadcasts only in video mode and only when the index differs from the last one sent.
     * isDelayEncoder picks the "change_picture_quality" action over "change_video_size".
     * VideoStatu is updated only after a broadcast, so a call that returns early on a null context
     * is retried in full next time.
     */
    private void changeVideoSize(int position, boolean isDelayEncoder) {
        boolean isVideo = AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode;
        if (VideoStatu != position) {
            if (isVideo) {
                if (BrilevexApp.getContext() == null) return;
                Intent intent = new Intent(isDelayEncoder ? "change_picture_quality" : "change_video_size");
                intent.putExtra("position", position);
                BrilevexApp.getContext().sendBroadcast(intent);
                VideoStatu = position;
            }

        }

    }

    /**
     * Receives the cameraList index of a picture-resolution pick from MSG_SELECTED_PICTURE. It
     * always broadcasts, without the duplicate check that changeVideoSize has.
     */
    private void changePictureQuality(int position) {
        Log.d(TAG, "changePictureQuality: " + position);
        if (BrilevexApp.getContext() == null) {
            return;
        }
        Intent intent = new Intent("change_picture_quality");
        intent.putExtra("position", position);
        BrilevexApp.getContext().sendBroadcast(intent);
    }

    /**
     * The grid is stored and remembered only after the broadcast is sent. A repeated position, or
     * a null context, leaves everything unchanged.
     */
    private void changeGridStatu(int position) {
        if (GridStatu != position) {
            if (BrilevexApp.getContext() == null) {
                return;
            }
            Intent intent = new Intent("change_grid_line");
            intent.putExtra("position", position);
            BrilevexApp.getContext().sendBroadcast(intent);
            AtomAcount.getInstance().userInfo.HcameraParameter.grid = position;
            GridStatu = position;

        }
    }

    /**
     * Keeps a size only if the camera has the CamcorderProfile for its pixel tier: 2160P at
     * 8,294,400 pixels or more, 1080P at 2,073,600 or more, 720P at 921,600 or more, and always
     * below that. For example, 2560x1440 needs QUALITY_1080P.
     */
    private List<CameraSize> getListFromPicture(ArrayList<CameraSize> sizes) {
        List<CameraSize> temp = new ArrayList<>();
        int cameraid;
        if (CameraUtils.getInstance().isUseCamera2()) {
            cameraid = AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId();
        } else {
            cameraid = AtomAcount.getInstance().userInfo.LcameraParameters.getCameraId();
        }
        for (CameraSize s : sizes) {
            if (s.getWidth() * s.getHeight() >= 3840 * 2160) {
                if (CamcorderProfile.hasProfile(cameraid, CamcorderProfile.QUALITY_2160P)) {
                    temp.add(s);
                }
            } else if (s.getWidth() * s.getHeight() >= 1920 * 1080) {
                if (CamcorderProfile.hasProfile(cameraid, CamcorderProfile.QUALITY_1080P)) {
                    temp.add(s);
                }
            } else if (s.getWidth() * s.getHeight() >= 1280 * 720) {
                if (CamcorderProfile.hasProfile(cameraid, CamcorderProfile.QUALITY_720P)) {
                    temp.add(s);
                }
            } else { //低分辨率的一定添加
                temp.add(s);
            }
        }
        return temp;

    }

    private class MySessionCloseListener implements M2Camera2.OnSessionCloseListener {

        /**
         * This value is both the key registered with M2Camera2 and the log tag, and it shadows the
         * fragment's TAG.
         */
        private String TAG;

        MySessionCloseListener(String TAG) {
            this.TAG = TAG;
        }

        @Override
        public void onClose() {
            Log.d(TAG, "MySessionCloseListener:  close");
            M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
            M2Camera2.getInstance().startPreview();
        }
    }

    /**
     * Runs the deferred broadcasts. Each case removes pending duplicates of its kind and
     * unregisters the matching session-close callback, so a later session close does not repost
     * the message.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SELECTED_VIDEO:
                    mHandler.removeMessages(MSG_SELECTED_VIDEO);
                    int videoposition = (int) msg.obj;
                    M2Camera2.getInstance().setOnSessionCloseListener("SettingCameraFragment_video", null);
                    changeVideoSize(videoposition, false);
                    break;
                case MSG_SELECTED_DELAY:
                    mHandler.removeMessages(MSG_SELECTED_DELAY);
                    int delayposition = (int) msg.obj;
                    M2Camera2.getInstance().setOnSessionCloseListener("SettingCameraFragment_delay", null);
                    // The time-delay case passes true, so its broadcast uses the
                    // "change_picture_quality" action.
                    changeVideoSize(delayposition, true);

                    break;
                case MSG_SELECTED_SLOW:
                    mHandler.removeMessages(MSG_SELECTED_SLOW);
                    int slowposition = (int) msg.obj;
                    M2Camera2.getInstance().setOnSessionCloseListener("SettingCameraFragment_slow", null);
                    changeVideoSize(slowposition, false);
                    break;
                case MSG_SELECTED_PICTURE:
                    mHandler.removeMessages(MSG_SELECTED_PICTURE);
                    int picture_position = (int) msg.obj;
                    Log.d(TAG, "handleMessage: MSG_SELECTED_PICTURE");
                    M2Camera2.getInstance().setOnSessionCloseListener("SettingCameraFragment_picture", null);
                    changePictureQuality(picture_position);
                    break;
                case MSG_SELECTED_FORMAT:
                    mHandler.removeMessages(MSG_SELECTED_FORMAT);
                    // The close callback is cleared before the context check, so it is removed
                    // even when no broadcast can be sent.
                    M2Camera2.getInstance().setOnSessionCloseListener("SettingCameraFragment_format", null);
                    if (BrilevexApp.getContext() == null) {
                        return;
                    }
                    Intent intent = new Intent("change_video_size");
                    BrilevexApp.getContext().sendBroadcast(intent);
                    break;
                // Polls every 200 ms until no resolution pick is being handled, then rebuilds the
                // lists for the new format.
                case MSG_RESET_ENCODER:
                    if (isResolotionEnd) {
                        resetEncoder(true);
                    } else {
                        mHandler.removeMessages(MSG_RESET_ENCODER);
                        mHandler.sendEmptyMessageDelayed(MSG_RESET_ENCODER, 200);
                    }
                    break;
            }
        }
    }
}
