/*
 * Translates between manual-mode menu positions, display labels and camera settings for two camera
 * back ends, choosing the path on every call from CameraUtils.isUseCamera2(). Getters read
 * capability lists and current values from AtomAcount's user info (camera2Parameters on the
 * Camera2 path, LcameraParameters otherwise) and turn them into labels with string and int
 * resource arrays. Setters take a position, look it up in a list held by those parameter objects
 * and push the result to M2Camera2 or M2Camera. Several getters build their list once and store it
 * back into the parameter object, so later calls return the stored list. Exposure time and focal
 * length do something only on the Camera2 path.
 */
package com.brilevex.snoppaeditor.myutils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.atom.m2model.WhiteBalance;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.camera.M2Camera;
import com.brilevex.snoppaeditor.camera2.M2Camera2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ManualModeMenuUtils {

    private static final String TAG = "ManualModeMenuUtils";

    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    private static ManualModeMenuUtils manualModeMenuUtils;

    public static ManualModeMenuUtils getInstance() {
        if (null == manualModeMenuUtils) {
            // The second null check inside the lock stops two threads that both saw null from each
            // building an instance.
            synchronized (CameraUtils.class) {
                if (null == manualModeMenuUtils) {
                    manualModeMenuUtils = new ManualModeMenuUtils();
                }
            }
        }
        return manualModeMenuUtils;
    }

    private ManualModeMenuUtils() {
    }

    //设置白平衡
    public void setWhiteBalance(Resources mResources, int whiteBalance) {
        // The white balance argument is an index into the stored list; an index at or beyond its
        // size is ignored, with no log and no camera call.
        if (CameraUtils.getInstance().isUseCamera2()) {
            ArrayList<Integer> wbs = AtomAcount.getInstance().userInfo.camera2Parameters.getWhiteBalanceList();
            if (whiteBalance < wbs.size()) {
                int camera2Balance = wbs.get(whiteBalance);
                M2Camera2.getInstance().setWhiteBalance(camera2Balance);
            }
        } else {
            ArrayList<WhiteBalance> wbs = AtomAcount.getInstance().userInfo.LcameraParameters.getUsedWhiteBalanceList();
            if (whiteBalance < wbs.size()) {
                M2Camera.getInstance().setWhiteBalance(wbs.get(whiteBalance).getValue());
            }
        }
    }

    //获取白平衡列表
    public List<String> getWhiteBalanceList(Resources mResources) {
        // On the Camera2 path labels come from integer codes; on the other path stored string
        // values are swapped for their matching display entries.
        if (CameraUtils.getInstance().isUseCamera2()) {
            return replaceCamera2List(mResources, AtomAcount.getInstance().userInfo.camera2Parameters.getWhiteBalanceData(), R.array.whitebalance_entries);
        } else {
            return replaceList(mResources, AtomAcount.getInstance().userInfo.LcameraParameters.getWhiteBalanceData(), R.array.whitebalance_entries, R.array.whitebalance_values);
        }
    }

    //获取白平衡当前值
    public String getWhiteBalanceValue(Resources mResources, int whiteBalance) {
        // Returns the stored current setting, not a list label: on Camera2 the integer code is
        // turned into text.
        if (CameraUtils.getInstance().isUseCamera2()) {
            return String.valueOf(AtomAcount.getInstance().userInfo.camera2Parameters.getWhiteBalance());
        } else {
            return AtomAcount.getInstance().userInfo.LcameraParameters.getWhiteBalance();
        }

    }

    //获取当前白平衡位置
    public int getWhiteBalancePosition() {
        // Stays 0 when the current value is not found, so an unknown setting reports the first
        // position.
        int pos = 0;
        if (!CameraUtils.getInstance().isUseCamera2()) {
            String mWhiteBalance = AtomAcount.getInstance().userInfo.LcameraParameters.getWhiteBalance();
            List<WhiteBalance> wbs = AtomAcount.getInstance().userInfo.LcameraParameters.getUsedWhiteBalanceList();
            for (int i = 0; i < (wbs.size()); i++) {
                if (mWhiteBalance.equals(wbs.get(i).getValue())) {
                    pos = i;
                    break;
                }
            }
        } else {
            int wb = AtomAcount.getInstance().userInfo.camera2Parameters.getWhiteBalance();
            List<Integer> wbs = AtomAcount.getInstance().userInfo.camera2Parameters.getWhiteBalanceList();
            // On Camera2 the current integer code is located by value; a code missing from the
            // list also falls back to position 0.
            if (wbs.contains(wb))
                pos = wbs.indexOf(wb);
            else pos = 0;
        }
        return pos;
    }

    //设置ISO
    public void setISO(int ISOPos, Resources mResources, boolean auto) {
        if (CameraUtils.getInstance().isUseCamera2()) {
            // The Camera2 position indexes the list from getISOList, which may build and store
            // that list as a side effect.
            ArrayList<String> isos = getISOList(mResources);
            String iso = "auto";
            if (isos != null && ISOPos >= 0 && ISOPos < isos.size()) {
                iso = isos.get(ISOPos);
            } else {
                Log.e(TAG, "setISO: error1");
                return;
            }
            // Any entry other than "auto" must parse as an integer; "auto" sends the minimum ISO
            // with the auto flag set instead.
            if (!"auto".equals(iso)) {
                int value = Integer.valueOf(iso);
                M2Camera2.getInstance().setISOMode(value, false, auto);
            } else {
                int value = AtomAcount.getInstance().userInfo.camera2Parameters.getMin_isoValue();
                M2Camera2.getInstance().setISOMode(value, true, auto);
            }

        } else {
            // This path indexes the raw ISO data, not the label list that getISOList builds by
            // replacement.
            ArrayList<String> isos = AtomAcount.getInstance().userInfo.LcameraParameters.getIsoData();
            String iso = "auto";
            if (isos != null && ISOPos >= 0 && ISOPos < isos.size()) {
                iso = isos.get(ISOPos);
            } else {
                Log.e(TAG, "setISO: error2");
                return;
            }
            M2Camera.getInstance().setISOValue(AtomAcount.getInstance().userInfo.LcameraParameters.getIso_key(), iso);
        }
    }

    //获取ISO列表
    public ArrayList<String> getISOList(Resources mResources) {
        ArrayList<String> isolist = new ArrayList<>();
        if (CameraUtils.getInstance().isUseCamera2()) {
            // A stored non-empty list is returned as is; a null one yields a fresh empty list that
            // is not stored.
            isolist = AtomAcount.getInstance().userInfo.camera2Parameters.getIsoDataList();
            if (isolist == null) {
                return new ArrayList<>();
            }
            if (isolist.size() > 0)
                return isolist;
            int minISO = AtomAcount.getInstance().userInfo.camera2Parameters.getMin_isoValue();
            int maxISO = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_isoValue();
            Log.d(TAG, "getISOList: " + minISO + " , " + maxISO);
            String[] isos = mResources.getStringArray(R.array.iso_entries);
            // A maximum of 0 means no range is known, so the list stays empty.
            if (maxISO == 0) {
                Log.e(TAG, "getISOList: ISO == NULL ");
            } else {
                // The first resource entry is always kept and index 1 is skipped; each entry from
                // index 2 on is parsed as an integer and kept when it lies within [min, max]. For
                // example, with min 100 and max 800, numeric entries 50, 100, 400, 1600 keep only
                // 100 and 400 after the first entry.
                isolist.add(isos[0]);
                for (int i = 2; i < isos.length; i++) {
                    int tempIso = Integer.valueOf(isos[i]);
                    if (tempIso >= minISO && tempIso <= maxISO)
                        isolist.add(isos[i]);
                }
            }
            // An empty result is stored too, but because it is empty the next call rebuilds it.
            AtomAcount.getInstance().userInfo.camera2Parameters.setIsoDataList(isolist);
        } else {
            isolist = AtomAcount.getInstance().userInfo.LcameraParameters.getIsoDataList();
            if (isolist.size() > 0) {
                return isolist;
            }
            // With an ISO key the replaced label list is returned without being stored; without a
            // key the empty list is stored.
            if (AtomAcount.getInstance().userInfo.LcameraParameters.getIso_key() != null) {
                isolist = replaceList(mResources, AtomAcount.getInstance().userInfo.LcameraParameters.getIsoData(), R.array.iso_entries, R.array.iso_values);
            } else {
                AtomAcount.getInstance().userInfo.LcameraParameters.setIsoDataList(isolist);
            }
        }
        return isolist;
    }

    //获取ISO当前值
    public String getISOValue(Resources mResources, List<String> mISOList, int ISOPos) {
        if (CameraUtils.getInstance().isUseCamera2()) {
            // Auto ISO takes priority over any position.
            if (AtomAcount.getInstance().userInfo.camera2Parameters.isAutoIso()) {
                return "auto";
            }
            // A position of -1 means "report what the camera is set to" rather than a menu entry.
            if (ISOPos == -1) {
                int iso = AtomAcount.getInstance().userInfo.camera2Parameters.getIsoValue();
                // A numeric ISO is shown only when aeMode is 0 and the value lies within [min,
                // max]; otherwise "auto".
                if (AtomAcount.getInstance().userInfo.camera2Parameters.getAeMode() == 0 && iso >= AtomAcount.getInstance().userInfo.camera2Parameters.getMin_isoValue() && iso <= AtomAcount.getInstance().userInfo.camera2Parameters.getMax_isoValue()) {
                    return "" + iso;
                } else return "auto";
            } else {
                if (mISOList != null && ISOPos >= 0 && ISOPos < mISOList.size()) {
                    return mISOList.get(ISOPos);
                } else {
                    Log.e(TAG, "getISOValue: error1");
                    return "auto";
                }
            }
        } else {
            if (ISOPos == -1) {
                String mISO = AtomAcount.getInstance().userInfo.LcameraParameters.getIsoValue();
                if (mISO == null) {
                    return "auto";
                }
                // Maps the stored raw value to its display entry, or "auto" if no value matches.
                return findEntryForValue(mResources, mISO, R.array.iso_entries, R.array.iso_values);
            } else {
                if (mISOList != null && ISOPos >= 0 && ISOPos < mISOList.size()) {
                    return mISOList.get(ISOPos);
                } else {
                    Log.e(TAG, "getISOValue: error2");
                    return "auto";
                }
            }
        }
    }

    //设置曝光时间
    public void setExposureTime(int exposureTimePos, List<String> exposureTimeList, Resources mResources) {
        if (exposureTimeList != null && exposureTimePos >= 0 && exposureTimePos < exposureTimeList.size()) {
            String exposureTime = exposureTimeList.get(exposureTimePos);
            String[] strings = mResources.getStringArray(R.array.exposuretime_entrise);
            int[] values = mResources.getIntArray(R.array.exposuretime_values);
            // Stays -1 when the label matches no entry. The loop does not break, so if a label
            // appears twice the later value wins.
            long inputTime = -1;
            for (int m = 0; m < strings.length; m++) {
                if (exposureTime.equals(strings[m])) {
                    inputTime = values[m];
                }
            }
            // Not a listed entry: treat it as whole seconds and convert to nanoseconds
            if (inputTime == -1)
                inputTime = Long.valueOf(exposureTime) * 1000000000L;
            // While AE lock is on, the chosen time is also recorded as the lock exposure time.
            if (AtomAcount.getInstance().userInfo.HcameraParameter.isLockAEMode)
                AtomAcount.getInstance().userInfo.HcameraParameter.aeLockExposureTime = inputTime;
            M2Camera2.getInstance().setExposure_time(inputTime, true, null);
        } else {
            Log.e(TAG, "setExposureTime: error");
        }
    }

    //获取曝光时间列表
    public ArrayList<String> getExposureTime(Context mContext, Resources mResources) {
        ArrayList<String> exposureTimeList = new ArrayList<>();
        // Exposure time is offered only on Camera2; the other path always gets an empty list.
        if (!CameraUtils.getInstance().isUseCamera2()) {
            return exposureTimeList;
        }
        exposureTimeList = AtomAcount.getInstance().userInfo.camera2Parameters.getExposureTimeDataList();
        if (exposureTimeList.size() > 0)
            return exposureTimeList;
        long min = AtomAcount.getInstance().userInfo.camera2Parameters.getMin_exposure_time();
        long max = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_exposure_time();
        // Equal minimum and maximum leave nothing to choose, so the empty list is returned and not
        // stored.
        if (min == max) {
            return exposureTimeList;
        }
        String[] exposureTimeArray = mResources.getStringArray(R.array.exposuretime_entrise);
        int[] exposureTimeValue = mResources.getIntArray(R.array.exposuretime_values);
        // Walks the resource arrays from last to first, so the list comes out in reverse resource
        // order, keeping each entry whose value lies within [min, max].
        for (int i = exposureTimeValue.length - 1; i >= 0; i--) {
            Log.d(TAG, "getExposureTime: values[" + i + "] = " + exposureTimeValue[i]);
            if (exposureTimeValue[i] >= min && exposureTimeValue[i] <= max) {
                exposureTimeList.add(exposureTimeArray[i]);
            }
        }
        // Only a non-empty list is stored, so an empty result is recomputed on the next call.
        if (exposureTimeList.size() > 0)
            AtomAcount.getInstance().userInfo.camera2Parameters.setExposureTimeDataList(exposureTimeList);
        return exposureTimeList;
    }

    //获取曝光时间当前值
    public String getExposureTimeValue(Resources mResources, List<String> exposureTimeList, int exposureTimePos) {
        // Auto ISO is treated as auto exposure as well, and the non-Camera2 path always reports
        // "auto".
        if (AtomAcount.getInstance().userInfo.camera2Parameters.isAutoIso() || !CameraUtils.getInstance().isUseCamera2()) {
            return "auto";
        }
        if (exposureTimePos == -1) {
            String[] exposureTimeArray = mResources.getStringArray(R.array.exposuretime_entrise);
            int[] exposureTimeValue = mResources.getIntArray(R.array.exposuretime_values);
            long index = AtomAcount.getInstance().userInfo.camera2Parameters.getExposure_time();
            // Returns the first entry, in resource order, whose value is at or below the current
            // exposure time.
            for (int k = 0; k < exposureTimeValue.length; k++) {
                if (exposureTimeValue[k] <= index) {
                    return exposureTimeArray[k];
                }
            }
            // With no such entry, whole seconds are shown; integer division truncates, so
            // 1500000000 gives "1".
            return String.valueOf(index / 1000000000L);
        } else if (exposureTimeList != null && exposureTimePos >= 0 && exposureTimePos < exposureTimeList.size()) {
            return exposureTimeList.get(exposureTimePos);
        } else {
            Log.e(TAG, "getExposureTimeValue: error");
            return "auto";
        }
    }

    //获取焦距列表
    public ArrayList<String> getFocalLengthList() {
        ArrayList<String> list = new ArrayList<>();
        if (CameraUtils.getInstance().isUseCamera2()) {
            // A stored non-empty list is returned directly.
            list = AtomAcount.getInstance().userInfo.camera2Parameters.getFocalLengthDataList();
            if (list.size() > 0) {
                return list;
            }
            List<Float> f_list = AtomAcount.getInstance().userInfo.camera2Parameters.getFocal_lengthList();
            if (f_list != null && f_list.size() > 0) {
                // A focal length of 0 is labelled "auto"; others use Float's text form, so 4.5f
                // becomes "4.5".
                for (float f : f_list) {
                    if (f == 0) {
                        list.add("auto");
                    } else
                        list.add(String.valueOf(f));
                }
                // Stored only when the source list had entries; otherwise an empty list is
                // returned each time.
                AtomAcount.getInstance().userInfo.camera2Parameters.setFocalLengthDataList(list);
            }
        }
        return list;
    }

    //获取当前焦距
    public String getFocalLengthListValue(List<String> focalLengthList, int focalLengthPos) {
        String aperture = "auto";
        // Read before the Camera2 check, and unboxed into BigDecimal when the position is -1.
        Float ispfMax = AtomAcount.getInstance().userInfo.camera2Parameters.getFocal_length();
        if (!CameraUtils.getInstance().isUseCamera2())
            return aperture;
        if (focalLengthPos == -1) {
            // Rounds half-up to one decimal: 4.25 becomes 4.3, while 0.04 rounds to 0.0 and stays
            // "auto".
            float f = new BigDecimal(ispfMax).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            if (f != 0)
                aperture = String.valueOf(f);
            Log.d(TAG, "getFocalLengthListValue: value = " + f);
        } else if (focalLengthList != null && focalLengthPos >= 0 && focalLengthPos < focalLengthList.size()) {
            aperture = focalLengthList.get(focalLengthPos);
        }
        Log.d(TAG, "getFocalLengthListValue: index = " + focalLengthPos + " , aperture = " + aperture);
        return aperture;
    }

    //设置焦距
    public void setFocalLength(int pos) {
        if (!CameraUtils.getInstance().isUseCamera2())
            return;
        float max_value = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_focal_length();
        // Position 0 means auto: restore the focus mode and clear the manual focal length
        if (pos == 0) {
            M2Camera2.getInstance().setFocusMode(AtomAcount.getInstance().userInfo.camera2Parameters.getFocuMode());
            AtomAcount.getInstance().userInfo.camera2Parameters.setFocal_length(0f);
        } else {
            // Positions index the same focal length list that getFocalLengthList labels in the
            // same order, so menu positions line up with values.
            List<Float> list = AtomAcount.getInstance().userInfo.camera2Parameters.getFocal_lengthList();
            if (pos >= 0 && pos < list.size()) {
                float focal_length = list.get(pos);
                M2Camera2.getInstance().setFocalLength(focal_length, true, null);
            } else
                Log.e(TAG, "setFocalLength: error");
        }
    }

    /**
     * Returns a copy of the list in which each element equal to a value in the values array is
     * replaced by the entry at the same index; unmatched elements are kept unchanged and the input
     * list is left as it was.
     */
    private ArrayList<String> replaceList(Resources mResources, ArrayList<String> list, int entry, int values) {
        String[] entries = mResources.getStringArray(entry);
        String[] m_values = mResources.getStringArray(values);

        ArrayList<String> newList = new ArrayList<>();
        newList.addAll(list);
        for (int i = 0; i < newList.size(); i++) {
            Log.d(TAG, "replaceList: " + newList.get(i));
            // No break: if a string matched several values the last one would win, since each
            // replacement is compared again against later values.
            for (int j = 0; j < m_values.length; j++) {
                if (newList.get(i).equals(m_values[j]))
                    newList.set(i, entries[j]);
            }
        }
        return newList;
    }

    /**
     * Each nonzero code is treated as a 1-based index into the entries array, so code 3 yields
     * entries[2]; codes of 0 are skipped.
     */
    private ArrayList<String> replaceCamera2List(Resources mResources, int[] list, int entry) {
        String[] entries = mResources.getStringArray(entry);
        ArrayList<String> newList = new ArrayList<>();
        for (int i = 0; i < list.length; i++) {
            if (list[i] == 0)
                continue;
            newList.add(entries[list[i] - 1]);
        }
        return newList;
    }

    /**
     * Linear search over the parallel arrays; the first matching value gives its entry, and no
     * match gives "auto".
     */
    private String findEntryForValue(Resources mResources, String value, int entry, int values) {
        if (value == null) return "auto";
        final String[] entries = mResources.getStringArray(entry);
        final String[] m_values = mResources.getStringArray(values);
        for (int i = 0; i < m_values.length; i++) {
            Log.d(TAG, "    compare to value: " + m_values[i]);
            if (value.equals(m_values[i])) {
                Log.d(TAG, "    found entry: " + i);
                return entries[i];
            }
        }
        return "auto";
    }


}
