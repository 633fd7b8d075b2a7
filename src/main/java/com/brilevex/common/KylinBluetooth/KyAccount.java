/*
 * Keeps one KyUserInfo record, loaded from or created in the shared LiteOrm database from Common,
 * and writes it back after each change to its Bluetooth state or start counters. createAccount
 * must be called first: it stores the context, builds the single instance and loads the record.
 * Each updater changes userInfo in memory and then calls updataAccount to persist it.
 */
package com.brilevex.common.KylinBluetooth;

import android.content.Context;

import com.brilevex.common.Common;
import com.brilevex.common.model.ky.KyUserInfo;
import com.brilevex.common.model.m1.BluetoothModel;
import com.brilevex.common.utils.Logger;

import java.util.ArrayList;

public class KyAccount {
    private static final String TAG = KyAccount.class.getSimpleName();

    private static Context context = null;
    private static KyAccount account = null;
    public KyUserInfo userInfo = null;
    public BluetoothModel bluetoothModel;

    private KyAccount() {
        initAccount();
    }

    /**
     * Returns null until createAccount has run.
     */
    public static KyAccount getInstance() {
        return account;
    }

    //==================================================操作流程==================================================//
    public static KyAccount createAccount(Context context) {
        // Each call replaces the previous instance and reloads the record from the database.
        Logger.i(TAG, "createAccount");
        KyAccount.context = context;
        account = new KyAccount();
        return account;
    }

    public void initAccount() {
        queryAccount();
    }

    public void queryAccount() {
        // Without a database, it keeps an unsaved in-memory record so that userInfo is not null.
        if (Common.getInstance().getmLiteOrm() == null) {
            if (userInfo == null) {
                userInfo = KyUserInfo.create();
            }
            return;
        }
        ArrayList<KyUserInfo> modes = Common.getInstance().getmLiteOrm().query(KyUserInfo.class);
        if (modes == null || modes.size() <= 0) {
            Logger.d("query", "Account Null");
            createNewUser();
        } else {
            for (int i = 0; i < modes.size(); i++) {
                Logger.i("query", "queryAccount=" + modes.get(i).toString());
            }
            // Only the first stored row is used; the other rows are just logged.
            userInfo = modes.get(0);
            printfAccount();
        }
    }

    /**
     * isNew chooses save over update. With no database the write is skipped, so changes stay in
     * memory only.
     */
    public void updataAccount(boolean isNew) {
        if (Common.getInstance().getmLiteOrm() == null) {
            return;
        }
        if (isNew) {
            Common.getInstance().getmLiteOrm().save(userInfo);
        } else {
            Common.getInstance().getmLiteOrm().update(userInfo);
        }
        printfAccount();
    }

    private void createNewUser() {
        Logger.i(TAG, "createNewUser");
        userInfo = KyUserInfo.create();
        updataAccount(true);
    }

    public void printfAccount() {
        Logger.i(TAG, "printfAccount=" + userInfo.toString());
    }


    public void updataCurrentBluetooths(BluetoothModel connectBluetooth) {
        if (connectBluetooth == null) {
            return;
        }
        userInfo.getBluetoothState().connectBluetooth = connectBluetooth;
        updataAccount(false);
    }

    public void updataConnectedBluetooths(BluetoothModel connectedBluetooths) {
        if (connectedBluetooths == null) {
            return;
        }
        // Keyed by deviceAddress, so a model with the same address replaces the earlier entry.
        userInfo.getBluetoothState().connectedBluetooths.put(connectedBluetooths.deviceAddress, connectedBluetooths);
        updataAccount(false);
    }

    public void deleteConnectedBluetoothsItem(BluetoothModel connectedBluetooths) {
        userInfo.getBluetoothState().connectedBluetooths.remove(connectedBluetooths.deviceAddress);
        // Clears the current device whichever device was removed.
        userInfo.getBluetoothState().connectBluetooth = null;
        updataAccount(false);
    }



    public void updataAppStartNum() {
        // Goes through getInstance, so it changes the singleton's record and not necessarily this
        // object's.
        getInstance().userInfo.statNum = getInstance().userInfo.statNum + 1;
        updataAccount(false);
    }

    public void updataAppIsStartNum(boolean IsstatNum) {
        getInstance().userInfo.IsstatNum = IsstatNum;
        updataAccount(false);
    }
}
