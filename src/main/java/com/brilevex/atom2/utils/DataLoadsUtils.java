/*
 * Builds and caches the choice lists for camera settings (ISO, shutter, EV, white balance codes,
 * resolutions, frame rates, formats, countdown, delay intervals, angles, durations and speed
 * multipliers) plus two lists of icon-and-label models, all kept on one lazily created singleton.
 * Most getters create their list field on first use, fill it when it is empty, and afterwards
 * return that same object, so all callers share it. Some contents come from Atom2Account's
 * camera2Parameters or from the high-speed video configuration of camera id "0". setResolutionList
 * and setPictureFormatList refill those two lists in place. Several string and integer lists are
 * built in the same order, so one index selects both a label and its value.
 */
package com.brilevex.atom2.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import com.brilevex.atom2.R;
import com.brilevex.atom2.model.BitmapStringModel;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.model.common.CameraVideoSize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Every list lives in an instance field of the single object handed out by getInstance, so every
 * caller reads and writes the same cached objects.
 */
public class DataLoadsUtils {
    private static final String TAG = "DataLoadsUtils";

    /**
     * Set once by getInstance and never reset, so the cached lists last as long as this class
     * stays loaded.
     */
    private static DataLoadsUtils mHelper = null;

    private DataLoadsUtils() {
    }

    /**
     * Double-checked creation: the outer null test skips locking once the instance exists, and the
     * inner test under the class lock stops two threads that both saw null from each building
     * their own instance.
     */
    public static DataLoadsUtils getInstance() {
        if (mHelper == null) {
            synchronized (DataLoadsUtils.class) {
                if (mHelper == null) {
                    mHelper = new DataLoadsUtils();
                }
            }
        }
        return mHelper;
    }

    /**
     * Each list is created by its getter on first use and kept for the life of the singleton. An
     * empty result is not kept as final, because the getters refill a list whenever they find it
     * empty.
     */
    private List<String> resolutionList;
    private List<String> formatList;
    private List<String> countDownList;
    private List<String> qualityList;
    private List<String> pictureSizeList;
    private List<String> screenAlwaysOnList;
    private List<String> wbList;
    private List<String> evList;
    private List<String> isoList;
    private List<String> shutterList;
    private List<String> pictureFormatList;
    private List<String> FPSList;
    /**
     * Paired with delayIntervalList: entry i here is the label for the millisecond value at index
     * i there.
     */
    private List<String> delayStringList;
    private List<Integer> delayIntervalList;
    /**
     * Paired with delayAngleIntervalList: entry i here is that list's value at index i with a
     * degree sign.
     */
    private List<String> delayAngleStringList;
    private List<Integer> delayAngleIntervalList;
    /**
     * delayDurationStringList is rebuilt on every call, while delayDurationIntegerList is cached
     * and only patched at index 0. For the same flag, both follow the same order.
     */
    private List<String> delayDurationStringList;
    private List<Integer> delayDurationIntegerList;
    private List<String> angleList;
    private List<String> speedList;
    /**
     * Each model holds one label and three bitmaps, decoded from resources on first fill.
     */
    private List<BitmapStringModel> shootingbitmapList;
    private List<BitmapStringModel> followingbitmapList;

    /**
     * Returns six models in a fixed order. Each holds the unadjust bitmap and label passed to the
     * constructor, plus adjust and fast bitmaps set afterwards. mContext is needed only for the
     * first fill; once the list is non-empty, it is returned as is.
     */
    public List<BitmapStringModel> getFollowingbitmapList(Context mContext) {
        // A null context swaps in a fresh empty list and drops any cached models, so the next call
        // with a context decodes everything again.
        if (mContext == null) {
            followingbitmapList = new ArrayList<>();
            return followingbitmapList;
        }
        if (followingbitmapList == null) {
            followingbitmapList = new ArrayList<>();
        }
        if (followingbitmapList.size() > 0) {
            return followingbitmapList;
        }
        // Each decodeResource call reads and decodes one bitmap, so a fill performs eighteen
        // decodes; later calls reuse the stored bitmaps.
        BitmapStringModel model1 = new BitmapStringModel(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_levelfollow_unadjust), mContext.getString(R.string.levelfollowmodel));
        BitmapStringModel model2 = new BitmapStringModel(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_fullfollow_unadjust), mContext.getString(R.string.full_following));
        BitmapStringModel model3 = new BitmapStringModel(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_lock_unadjust), mContext.getString(R.string.locksmodel));
        BitmapStringModel model4 = new BitmapStringModel(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_quicklevelfollow_unadjust), mContext.getString(R.string.fast_horizontal_follow));
        BitmapStringModel model5 = new BitmapStringModel(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_quickfullfollow_unadjust), mContext.getString(R.string.fastallfollowingmodel));
        BitmapStringModel model6 = new BitmapStringModel(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_quickfollow_unadjust), mContext.getString(R.string.is_about_to_open));

        model1.setAdjustBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_levelfollow_adjust));
        model1.setDefaultBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_levelfollow_fast));
        model2.setAdjustBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_fullfollow_adjust));
        model2.setDefaultBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_fullfollow_fast));
        model3.setAdjustBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_lock_adjust));
        model3.setDefaultBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_lock_fast));
        model4.setAdjustBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_quicklevelfollow_adjust));
        model4.setDefaultBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_quicklevelfollow_fast));
        model5.setAdjustBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_quickfullfollow_adjust));
        model5.setDefaultBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_quickfullfollow_fast));
        model6.setAdjustBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_quickfollow_adjust));
        model6.setDefaultBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_quickfollow_fast));
        // The order of these adds fixes the index each follow mode has in the returned list.
        followingbitmapList.add(model1);
        followingbitmapList.add(model2);
        followingbitmapList.add(model3);
        followingbitmapList.add(model4);
        followingbitmapList.add(model5);
        followingbitmapList.add(model6);

        return followingbitmapList;
    }


    /**
     * Builds up to eight models with three bitmaps each, the same way getFollowingbitmapList does.
     * All 24 bitmaps are decoded, including those of the slow-video model when it ends up not
     * being added.
     */
    public List<BitmapStringModel> getShootingbitmapList(Context mContext) {
        if (mContext == null) {
            shootingbitmapList = new ArrayList<>();
            return shootingbitmapList;
        }
        if (shootingbitmapList == null) {
            shootingbitmapList = new ArrayList<>();
        }
        if (shootingbitmapList.size() > 0) {
            return shootingbitmapList;
        }
        BitmapStringModel model1 = new BitmapStringModel(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_night_unadjust), mContext.getString(R.string.night_exposure));
        BitmapStringModel model2 = new BitmapStringModel(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_quanjing_unadjust), mContext.getString(R.string.panorama));
        BitmapStringModel model3 = new BitmapStringModel(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_photo_unadjust), mContext.getString(R.string.takepicture));
        BitmapStringModel model4 = new BitmapStringModel(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_video_unadjust), mContext.getString(R.string.video));
        BitmapStringModel model5 = new BitmapStringModel(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_time_unadjust), mContext.getString(R.string.static_delay));
        BitmapStringModel model6 = new BitmapStringModel(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_movetime_unadjust), mContext.getString(R.string.dynamic_delay));
        BitmapStringModel model7 = new BitmapStringModel(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_tracktime_unadjust), mContext.getString(R.string.track_delay));
        BitmapStringModel model8 = new BitmapStringModel(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_slow_unadjust), mContext.getString(R.string.slow_video));
        model1.setAdjustBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_night_adjust));
        model1.setDefaultBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_night_fast));
        model2.setAdjustBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_quanjing_adjust));
        model2.setDefaultBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_quanjing_fast));
        model3.setAdjustBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_photo_adjust));
        model3.setDefaultBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_photo_fast));
        model4.setAdjustBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_video_adjust));
        model4.setDefaultBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_video_fast));
        model5.setAdjustBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_time_adjust));
        model5.setDefaultBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_time_fast));
        model6.setAdjustBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_movetime_adjust));
        model6.setDefaultBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_movetime_fast));
        model7.setAdjustBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_tracktime_adjust));
        model7.setDefaultBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_tracktime_fast));
        model8.setAdjustBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_slow_adjust));
        model8.setDefaultBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_slow_fast));
        shootingbitmapList.add(model1);
        shootingbitmapList.add(model2);
        shootingbitmapList.add(model3);
        shootingbitmapList.add(model4);
        shootingbitmapList.add(model5);
        shootingbitmapList.add(model6);
        shootingbitmapList.add(model7);
        // The slow-video entry goes last and only when isSupportSlowVideo returns true. Because
        // the filled list is cached, that probe runs only on the fill, and the list keeps seven or
        // eight entries until it is reset.
        if (isSupportSlowVideo(mContext)) {
            shootingbitmapList.add(model8);
        }
        return shootingbitmapList;
    }

    /**
     * Reads the high-speed video sizes of camera id "0" and keeps each size's first fps range as a
     * [lower, upper] pair. For each size it asks camera2Parameters.getSelectedFps to pick a pair,
     * and returns true when element 1 of any picked pair is above 30. getSpeedList uses the same
     * probe and 30 fps starting point.
     */
    public boolean isSupportSlowVideo(Context mContext) {
        ArrayList<CameraVideoSize> highVideoSizes = new ArrayList<CameraVideoSize>();
        try {
            CameraManager mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics("0");
            // If the map is null, the getHighSpeedVideoSizes call throws; the catch logs it, and
            // highVideoSizes keeps whatever was gathered so far.
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] highSpeedVideoSizes = map.getHighSpeedVideoSizes();
            Range<Integer>[] ranges;
            ArrayList<int[]> tempList = new ArrayList<>();
            for (Size videoSize : highSpeedVideoSizes) {
                ranges = map.getHighSpeedVideoFpsRangesFor(videoSize);
                if (ranges != null) {
                    tempList.clear();
                    // Only ranges[0] is taken, so tempList holds at most one pair and the sort
                    // leaves it unchanged.
                    if (ranges.length > 0) {
                        Range<Integer> range = ranges[0];
                        tempList.add(new int[]{range.getLower(), range.getUpper()});
                    }
                    if (tempList.size() > 0) {
                        Collections.sort(tempList, new MyRangeComparator());
                        highVideoSizes.add(new CameraVideoSize(videoSize.getWidth(), videoSize.getHeight(), tempList));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getSpeedList: Exception e = " + e);
        }
        // With no usable size, the method returns false without consulting camera2Parameters.
        if (highVideoSizes.size() < 1) return false;
        // Starting at 30 means only picked upper bounds above 30 can raise it. For example, picks
        // of 120 and 240 leave maxfps at 240 and return true, while picks of 30 alone return
        // false.
        int maxfps = 30;
        for (CameraVideoSize highVideoSize : highVideoSizes) {
            int[] maxfpslocal = Atom2Account.getInstance().userInfo.camera2Parameters.getSelectedFps(highVideoSize.getSupporHighFps());
            if (maxfpslocal[1] > maxfps) {
                maxfps = maxfpslocal[1];
            }
        }

        return maxfps > 30;
    }

    /**
     * Fills 41 strings from "0" to "4000" in ascending steps of 100, so index 3 is "300".
     */
    public List<String> getISOList() {
        if (isoList == null) {
            isoList = new ArrayList<>();
        }
        if (isoList.size() > 0) {
            return isoList;
        }

        for (int i = 0; i <= 4000; i += 100) {
            isoList.add(i + "");
        }

        return isoList;
    }


    /**
     * The first slot is always "AUTO", followed by the array resource in reverse order; for
     * example, entries [a, b, c] give AUTO, c, b, a. mContext is read only on the first fill.
     */
    public List<String> getShutterList(Context mContext) {
        if (shutterList == null) {
            shutterList = new ArrayList<>();
        }
        if (shutterList.size() > 0) {
            return shutterList;
        }
        shutterList.add("AUTO");
        String[] list = mContext.getResources().getStringArray(R.array.atom2_exposuretime_entrise);
        for (int i = list.length - 1; i >= 0; i--) {
            shutterList.add(list[i]);
        }
        return shutterList;
    }

    /**
     * Builds 81 labels from "-4.0" to "4.0" in ascending 0.1 steps, with a single "0.0" at index
     * 40, the midpoint.
     */
    public List<String> getEVList() {
        if (evList == null) {
            evList = new ArrayList<>();
        }
        if (evList.size() > 0) {
            return evList;
        }
        evList.add("-4.0");
        // The negative loop yields -3.9, -3.8, and so on up to -0.1. Its last candidate, "-0.0",
        // is skipped so that zero appears only once, from the positive loop.
        for (int i = 3; i >= 0; i--) {
            for (int j = 9; j >= 0; j--) {
                String temp = "-" + i + "." + j;
                if (!"-0.0".equals(temp)) {
                    evList.add(temp);
                }
            }
        }
        // The positive loop yields "0.0" through "3.9". "4.0" is appended separately because j
        // stops at 9.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 10; j++) {
                evList.add(i + "." + j);
            }
        }
        evList.add("4.0");
        return evList;
    }

    /**
     * Five fixed codes, from "0" to "4", needing neither a context nor the camera.
     */
    public List<String> getWBList() {
        if (wbList == null) {
            wbList = new ArrayList<>();
        }
        if (wbList.size() > 0) {
            return wbList;
        }
        wbList.add("0");
        wbList.add("1");
        wbList.add("2");
        wbList.add("3");
        wbList.add("4");
        return wbList;
    }

    /**
     * Derives labels from camera2Parameters.getVideoSizes(). If no size matches, the list stays
     * empty and is derived again on the next call; once it has labels, later camera changes are
     * not seen until setResolutionList runs.
     */
    public List<String> getResolutionList() {
        if (resolutionList == null) {
            resolutionList = new ArrayList<>();
        }
        if (resolutionList.size() > 0) {
            return resolutionList;
        }
        boolean is4k = false;
        boolean is1080 = false;
        boolean is720 = false;
        boolean is480 = false;
        List<CameraSize> list = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSizes();
        for (CameraSize size : list) {
            // Three exact sizes set 4K, including 3840x1080.
            if (size.width == 4096 && size.height == 2160) {
                is4k = true;
            }
            if (size.width == 3840 && size.height == 1080) {
                is4k = true;
            }
            if (size.width == 3840 && size.height == 2160) {
                is4k = true;
            }
            // The lower tiers match on an exact height with a width at least as large. So
            // 1920x1080 gives 1080P, and 3840x1080 gives both 4K and 1080P.
            if (size.width >= 1080 && size.height == 1080) {
                is1080 = true;
            }
            if (size.width >= 720 && size.height == 720) {
                is720 = true;
            }
            if (size.width >= 480 && size.height == 480) {
                is480 = true;
            }
        }
        // Labels are added highest tier first, whatever order the sizes came in.
        if (is4k)
            resolutionList.add("4K");
        if (is1080)
            resolutionList.add("1080P");
        if (is720)
            resolutionList.add("720P");
        if (is480)
            resolutionList.add("480P");
        return resolutionList;
    }

    /**
     * Uses the same derivation as getResolutionList but always recomputes. Because it clears the
     * existing list in place, callers already holding the object from getResolutionList see the
     * new labels.
     */
    public void setResolutionList() {
        if (resolutionList == null) {
            resolutionList = new ArrayList<>();
        } else {
            resolutionList.clear();
        }
        boolean is4k = false;
        boolean is1080 = false;
        boolean is720 = false;
        boolean is480 = false;
        List<CameraSize> list = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSizes();
        for (CameraSize size : list) {
            if (size.width == 4096 && size.height == 2160) {
                is4k = true;
            }
            if (size.width == 3840 && size.height == 1080) {
                is4k = true;
            }
            if (size.width == 3840 && size.height == 2160) {
                is4k = true;
            }
            if (size.width >= 1080 && size.height == 1080) {
                is1080 = true;
            }
            if (size.width >= 720 && size.height == 720) {
                is720 = true;
            }
            if (size.width >= 480 && size.height == 480) {
                is480 = true;
            }
        }
        if (is4k)
            resolutionList.add("4K");
        if (is1080)
            resolutionList.add("1080P");
        if (is720)
            resolutionList.add("720P");
        if (is480)
            resolutionList.add("480P");
    }


    /**
     * Three fixed rates, added without asking the camera what it supports.
     */
    public List<String> getFPSList() {
        if (FPSList == null) {
            FPSList = new ArrayList<>();
        }
        if (FPSList.size() > 0) {
            return FPSList;
        }
        FPSList.add("24");
        FPSList.add("25");
        FPSList.add("30");
        return FPSList;
    }

    public List<String> getFormatList() {
        if (formatList == null) {
            formatList = new ArrayList<>();
        }
        if (formatList.size() > 0) {
            return formatList;
        }
        formatList.add("H.264");
        formatList.add("H.265");
        return formatList;
    }

    /**
     * The first entry is the localized R.string.not_have label, followed by 3, 5 and 10 second
     * labels. Since the list is cached, the label keeps the language of the context from the first
     * fill.
     */
    public List<String> getCountDownList(Context mContext) {
        if (countDownList == null) {
            countDownList = new ArrayList<>();
        }
        if (countDownList.size() > 0) {
            return countDownList;
        }
        countDownList.add(mContext.getString(R.string.not_have));
        countDownList.add("3s");
        countDownList.add("5s");
        countDownList.add("10s");
        return countDownList;
    }

    /**
     * JPG is always first. DNG is added only when camera2Parameters.isSupportDNGFormat() is true
     * on the fill, and since the list is then non-empty, that answer stays until
     * setPictureFormatList rebuilds it.
     */
    public List<String> getPictureFormatList() {
        if (pictureFormatList == null) {
            pictureFormatList = new ArrayList<>();
        }
        if (pictureFormatList.size() > 0) {
            return pictureFormatList;
        }
        pictureFormatList.add("JPG");
        if (Atom2Account.getInstance().userInfo.camera2Parameters.isSupportDNGFormat()) {
            pictureFormatList.add("DNG");
        }
        return pictureFormatList;
    }

    // Rebuilds the picture format list, offering DNG only when it is supported
    public void setPictureFormatList(boolean isSupportDng) {
        // Reusing and clearing the existing list keeps the same object, so holders of the list
        // from getPictureFormatList see the rebuilt contents.
        if (pictureFormatList == null) {
            pictureFormatList = new ArrayList<>();
        } else {
            pictureFormatList.clear();
        }
        pictureFormatList.add("JPG");
        if (isSupportDng)
            pictureFormatList.add("DNG");
    }

    /**
     * Localized labels in high, middle, low order. Like the other context-based lists, they keep
     * the language of the first fill.
     */
    public List<String> getQualityList(Context mContext) {
        if (qualityList == null) {
            qualityList = new ArrayList<>();
        }
        if (qualityList.size() > 0) {
            return qualityList;
        }
        qualityList.add(mContext.getString(R.string.high));
        qualityList.add(mContext.getString(R.string.middle));
        qualityList.add(mContext.getString(R.string.low));
        return qualityList;
    }

    /**
     * A localized full-screen label comes first, followed by three fixed aspect ratios.
     */
    public List<String> getPictureSizeList(Context mContext) {
        if (pictureSizeList == null) {
            pictureSizeList = new ArrayList<>();
        }
        if (pictureSizeList.size() > 0) {
            return pictureSizeList;
        }
        pictureSizeList.add(mContext.getString(R.string.full_screen));
        pictureSizeList.add("16:9");
        pictureSizeList.add("4:3");
        pictureSizeList.add("4:5");
        return pictureSizeList;
    }

    public List<String> getScreenAlwaysOnList(Context mContext) {
        if (screenAlwaysOnList == null) {
            screenAlwaysOnList = new ArrayList<>();
        }
        if (screenAlwaysOnList.size() > 0) {
            return screenAlwaysOnList;
        }
        screenAlwaysOnList.add(mContext.getString(R.string.open));
        screenAlwaysOnList.add(mContext.getString(R.string.close));
        return screenAlwaysOnList;
    }

    /**
     * Entry order matches getDelayIntervalListInteger one to one. Both add the 0.2 s entry under
     * the same check for Android 8.0 (API 26) or later, so each list has 16 entries there and 15
     * below.
     */
    public List<String> getDelayStringList() {
        if (delayStringList == null) {
            delayStringList = new ArrayList<>();
        }
        if (delayStringList.size() > 0) {
            return delayStringList;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            delayStringList.add("0.2s");
        }
        delayStringList.add("0.5s");
        // "1s" to "10s" here line up with 1000 to 10000 in the millisecond list.
        for (int i = 1; i < 11; i++) {
            delayStringList.add(i + "s");
        }
        delayStringList.add("20s");
        delayStringList.add("30s");
        delayStringList.add("45s");
        delayStringList.add("60s");
        return delayStringList;
    }

    /**
     * Values are milliseconds for the labels in getDelayStringList. For example, on API 26 or
     * later index 2 is 1000 for "1s", while below API 26 index 2 is 2000 for "2s".
     */
    public List<Integer> getDelayIntervalListInteger() {
        if (delayIntervalList == null) {
            delayIntervalList = new ArrayList<>();
        }
        if (delayIntervalList.size() > 0) {
            return delayIntervalList;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            delayIntervalList.add(200);
        delayIntervalList.add(500);
        for (int i = 1; i < 11; i++) {
            delayIntervalList.add(i * 1000);
        }
        delayIntervalList.add(20000);
        delayIntervalList.add(30000);
        delayIntervalList.add(45000);
        delayIntervalList.add(60000);
        return delayIntervalList;
    }

    /**
     * Holds 35 values from -170 to 170 in steps of 10; the bound 171 makes 170 the last. The order
     * matches getDelayAngleStringList, so index 17 is 0.
     */
    public List<Integer> getDelayAngleIntervalList() {
        if (delayAngleIntervalList == null) {
            delayAngleIntervalList = new ArrayList<>();
        }
        if (delayAngleIntervalList.size() > 0) {
            return delayAngleIntervalList;
        }
        for (int i = -170; i < 171; i += 10) {
            delayAngleIntervalList.add(i);
        }
        return delayAngleIntervalList;
    }

    /**
     * Same sequence as getDelayAngleIntervalList with a degree sign appended, so index 0 is
     * "-170°" and index 34 is "170°".
     */
    public List<String> getDelayAngleStringList() {
        if (delayAngleStringList == null) {
            delayAngleStringList = new ArrayList<>();
        }
        if (delayAngleStringList.size() > 0) {
            return delayAngleStringList;
        }
        for (int i = -170; i < 171; i += 10) {
            delayAngleStringList.add(i + "°");
        }
        return delayAngleStringList;
    }

    /**
     * Clears and rebuilds the list on each call: 1min to 10min, then 20min to 50min, then 1h to
     * 5h. That makes 19 entries, or 20 when the leading entry for isHasSetTime false is added.
     */
    public List<String> getDelayDurationStringList(boolean isHasSetTime) {
        if (delayDurationStringList == null) {
            delayDurationStringList = new ArrayList<>();
        }
        delayDurationStringList.clear();
        if (delayDurationStringList.size() > 0) {
            if (isHasSetTime) {
                if (!delayDurationStringList.get(0).equals("1min")) {
                    delayDurationStringList.remove(0);
                }

            } else {
                if (delayDurationStringList.get(0).equals("1min")) {
                    delayDurationStringList.add(0, "∞");
                }
            }
            return delayDurationStringList;
        }
        // The "∞" entry lines up with the leading 0 that getDelayDurationListInterger adds for the
        // same flag.
        if (!isHasSetTime) {
            delayDurationStringList.add("∞");
        }
        for (int i = 1; i < 11; i++) {
            delayDurationStringList.add(i + "min");
        }
        delayDurationStringList.add("20min");
        delayDurationStringList.add("30min");
        delayDurationStringList.add("40min");
        delayDurationStringList.add("50min");
        delayDurationStringList.add("1h");
        delayDurationStringList.add("2h");
        delayDurationStringList.add("3h");
        delayDurationStringList.add("4h");
        delayDurationStringList.add("5h");
        return delayDurationStringList;
    }

    /**
     * Returns minute values index-aligned with getDelayDurationStringList for the same flag:
     * "1min" is 1, "1h" is 60 and "5h" is 300. This list is cached, and later calls only add or
     * drop the leading 0 in place. For example, a list built with false as [0, 1, 2, ...] becomes
     * [1, 2, ...] after a call with true.
     */
    public List<Integer> getDelayDurationListInterger(boolean isHasSetTime) {
        if (delayDurationIntegerList == null) {
            delayDurationIntegerList = new ArrayList<>();
        }
        if (delayDurationIntegerList.size() > 0) {
            // A leading 0 stands for an unlimited duration
            if (isHasSetTime) {
                if (delayDurationIntegerList.get(0) == 0) {
                    delayDurationIntegerList.remove(0);
                }

            } else {
                if (delayDurationIntegerList.get(0) != 0) {
                    delayDurationIntegerList.add(0, 0);
                }
            }

            return delayDurationIntegerList;
        }
        // The 0 entry is added only when isHasSetTime is false, matching the "∞" label.
        if (!isHasSetTime) {
            delayDurationIntegerList.add(0);
        }
        for (int i = 1; i < 11; i++) {
            delayDurationIntegerList.add(i);
        }
        delayDurationIntegerList.add(20);
        delayDurationIntegerList.add(30);
        delayDurationIntegerList.add(40);
        delayDurationIntegerList.add(50);
        delayDurationIntegerList.add(60);
        // Hour entries are stored as minutes, so 2h to 5h become 120 to 300.
        delayDurationIntegerList.add(2 * 60);
        delayDurationIntegerList.add(3 * 60);
        delayDurationIntegerList.add(4 * 60);
        delayDurationIntegerList.add(5 * 60);
        return delayDurationIntegerList;
    }

    /**
     * Four fixed labels; the last one is kept as the literal "2X2".
     */
    public List<String> getAngleList() {
        if (angleList == null) {
            angleList = new ArrayList<>();
        }
        if (angleList.size() > 0) {
            return angleList;
        }
        angleList.add("90°");
        angleList.add("180°");
        angleList.add("270°");
        angleList.add("2X2");
        return angleList;
    }

    /**
     * Runs the same camera "0" high-speed probe as isSupportSlowVideo, then maps the largest
     * picked fps to speed multipliers. The list always ends with at least "X2", so once filled it
     * is returned from the cache and the camera is not probed again.
     */
    public List<String> getSpeedList(Context mContext) {
        if (speedList == null) {
            speedList = new ArrayList<>();
        }
        if (speedList.size() > 0) {
            return speedList;
        }
        speedList.clear();
        ArrayList<CameraVideoSize> highVideoSizes = new ArrayList<CameraVideoSize>();
        try {
            CameraManager mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics("0");
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] highSpeedVideoSizes = map.getHighSpeedVideoSizes();
            Range<Integer>[] ranges;
            ArrayList<int[]> tempList = new ArrayList<>();
            for (Size videoSize : highSpeedVideoSizes) {
                ranges = map.getHighSpeedVideoFpsRangesFor(videoSize);
                if (ranges != null) {
                    tempList.clear();
                    if (ranges.length > 0) {
                        Range<Integer> range = ranges[0];
                        tempList.add(new int[]{range.getLower(), range.getUpper()});
                    }

                    if (tempList.size() > 0) {
                        Collections.sort(tempList, new MyRangeComparator());
                        highVideoSizes.add(new CameraVideoSize(videoSize.getWidth(), videoSize.getHeight(), tempList));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getSpeedList: Exception e = " + e);
        }
        // When no high-speed size was collected, because none were reported or the probe threw,
        // the list holds only "X2".
        if (highVideoSizes.size() < 1) {
            speedList.add("X2");
            Log.d(TAG, "getSpeedList: 1111111111 highVideoSizes =" + highVideoSizes.size());
            return speedList;
        }
        // For example, a picked upper bound of 240 falls into the last branch and gives X2, X4 and
        // X8, while 50 stays at X2 alone.
        int maxfps = 30;
        for (CameraVideoSize highVideoSize : highVideoSizes) {
            int[] maxfpslocal = Atom2Account.getInstance().userInfo.camera2Parameters.getSelectedFps(highVideoSize.getSupporHighFps());
            if (maxfpslocal[1] > maxfps) {
                maxfps = maxfpslocal[1];
            }
        }
        // Up to 60 fps gives X2, up to 120 adds X4, and above 120 adds X8. For example, a 120 fps
        // maximum gives "X2" and "X4".
        if (maxfps <= 30) {
            speedList.add("X2");
            Log.d(TAG, "getSpeedList: 22222");
            return speedList;
        } else if (maxfps <= 60) {
            speedList.add("X2");
            Log.d(TAG, "getSpeedList: 333333333");
        } else if (maxfps <= 120) {
            speedList.add("X2");
            speedList.add("X4");
            Log.d(TAG, "getSpeedList: 44444444");
        } else {
            speedList.add("X2");
            speedList.add("X4");
            speedList.add("X8");
            Log.d(TAG, "getSpeedList: 55555555");
        }
        return speedList;
    }

    /**
     * Orders fps ranges descending by their lower bound, then by their upper bound.
     */
    public class MyRangeComparator implements Comparator<int[]>, Serializable {
        private static final long serialVersionUID = 4924539758954684155L;

        @Override
        public int compare(int[] o1, int[] o2) {
            // When lower bounds are equal, the larger upper bound sorts first. For example, with
            // {30,120} and {30,240}, 240 minus 120 is positive, so {30,240} comes first.
            if (o1[0] == o2[0]) {
                return o2[1] - o1[1];
            } else {
                // Otherwise the larger lower bound sorts first. For example, with {30,240} and
                // {60,60}, 60 minus 30 is positive, so {60,60} comes first.
                return o2[0] - o1[0];
            }
        }

    }
}
