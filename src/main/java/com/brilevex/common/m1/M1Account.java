/*
 * Keeps one user record in memory and writes each change to the database object returned by
 * Common. On construction it loads the first stored M1UserInfo. If none is stored, it creates and
 * saves a new one, and with no database it builds one that is never saved. Each updata method
 * changes a field of the record and then calls updataAccount, which saves a new record or updates
 * an existing one and does nothing when there is no database.
 */
package com.brilevex.common.m1;

import android.content.Context;
import android.util.Log;

import com.brilevex.common.Common;
import com.brilevex.common.helper.m1.FunctionCamera;
import com.brilevex.common.model.m1.BluetoothModel;
import com.brilevex.common.model.m1.CameraProfile;
import com.brilevex.common.model.m1.CameraSize;
import com.brilevex.common.model.m1.M1UserInfo;

import java.util.ArrayList;

public class M1Account {

    static private final String TAG = M1Account.class.getSimpleName();

    static private Context context = null;
    static private M1Account account = null;

    public M1UserInfo userInfo = null;

    private M1Account() {
        initAccount();
    }

    /**
     * The instance is created on the first call. createAccount replaces it, so any reference taken
     * earlier still points to the old instance.
     */
    public static M1Account getInstance() {
        if (account == null)
            account = new M1Account();
        return account;
    }

    public static M1Account createAccount(Context context) {
        Log.i(TAG, "createAccount");
        M1Account.context = context;
        account = new M1Account();
        return account;
    }

    public void initAccount() {
        queryAccount();
    }

    public void queryAccount() {
        // With no database, an in-memory record is created once and kept. It is never saved,
        // because updataAccount also returns early in that case.
        if (Common.getInstance().getmLiteOrm() == null) {
            if (userInfo == null)
                userInfo = M1UserInfo.create();
            return;
        }
        ArrayList<M1UserInfo> list = Common.getInstance().getmLiteOrm().query(M1UserInfo.class);
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                Log.i(TAG, "queryAccount=" + list.get(i).toString());
            }
            // Only the first stored record is used. A phone model mismatch is logged, but the
            // record is still kept.
            userInfo = list.get(0);
            if (!userInfo.phoneModel.equals(Common.Config.PHONE_MODEL)) {
                Log.e(TAG, "PHONE_MODEL 不相同");
            }
        } else {
            Log.d(TAG, "Account Null");
            createNewUser();
        }
    }

    public void updataAccount(boolean isNew) {
        if (Common.getInstance().getmLiteOrm() == null) {
            return;
        }
        if (isNew) {
            Common.getInstance().getmLiteOrm().save(userInfo);
        } else {
            Common.getInstance().getmLiteOrm().update(userInfo);
        }
    }

    private void createNewUser() {
        Log.i(TAG, "createNewUser");
        userInfo = M1UserInfo.create();

        userInfo.phoneModel = Common.Config.PHONE_MODEL;

        // The camera profile is filled from FunctionCamera's current camera model before the first
        // save.
        userInfo.initCameraProfile(FunctionCamera.getInstance().cameraModel);

        updataAccount(true);

    }

    public void updataCurrentBluetooths(BluetoothModel connectBluetooth) {
        if (connectBluetooth == null) return;
        userInfo.connectBluetooth = connectBluetooth;
        updataAccount(false);
    }

    public void updataConnectedBluetooths(BluetoothModel connectBluetooth) {
        if (connectBluetooth == null) return;
        // Entries are keyed by deviceAddress, so reconnecting the same device replaces its entry
        // instead of adding a second one.
        userInfo.connectedBluetooths.put(connectBluetooth.deviceAddress, connectBluetooth);
        updataAccount(false);
    }

    public void deleteConnectedBluetoothsItem(BluetoothModel connectBluetooth) {
        if (userInfo.connectedBluetooths == null) return;
        userInfo.connectedBluetooths.remove(connectBluetooth.deviceAddress);
        // The current connection is cleared no matter which device was removed.
        userInfo.connectBluetooth = null;
        updataAccount(false);
    }

    public void updataYunTaiTarck(byte yuntaiTrackData) {
        userInfo.yunTaiModel.trackOrder.data1 = yuntaiTrackData;
        updataAccount(false);
    }

    public void updataYunTaiVideo(byte changeVideo) {
        userInfo.yunTaiModel.shootOrder.data1 = changeVideo;
        userInfo.cameraProfile.recordMode = changeVideo;
        updataAccount(false);
    }

    public void updataYunTaiVersion(String version) {
        userInfo.yunTaiModel.version = version;
        updataAccount(false);
    }

    public void updataCameraHZ(CameraSize cameraSize) {
        // These setters write through getInstance(), but updataAccount saves this instance's
        // userInfo. The two are the same object only when the method is called on the current
        // singleton.
        getInstance().userInfo.cameraProfile.width = cameraSize.getWidth();
        getInstance().userInfo.cameraProfile.height = cameraSize.getHeight();
        updataAccount(false);
    }

    public void updataCameraProfileTipGrid(String tipGrid) {
        getInstance().userInfo.cameraProfile.tipGrid = tipGrid;
        updataAccount(false);
    }

    public void updataCameraProfile(CameraProfile cameraProfile) {
        getInstance().userInfo.cameraProfile = cameraProfile;
        updataAccount(false);
    }

    public void updataAppModel() {
        updataAccount(false);
    }

    public void updataAppStartNum() {
        // For example, a startNum of 3 becomes 4 and is written with update.
        getInstance().userInfo.appModel.startNum =getInstance().userInfo.appModel.startNum+1;
        updataAccount(false);
    }

}
