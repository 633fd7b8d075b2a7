/*
 * Holds one shared Atom2UserInfo record, loaded from the LiteOrm database that Common exposes, or
 * created when none is stored. Building the instance runs initAccount, which fills userInfo
 * through queryAccount and then calls initCameraParameters on it. The Context is static and is set
 * only by createAccount, so if getInstance builds the first instance, any user it creates gets a
 * null context. updataAccount writes userInfo back by save or update and only prints any
 * exception.
 */
package com.brilevex.common.model.atom2;

import android.content.Context;
import android.util.Log;

import com.brilevex.common.Common;

import java.util.ArrayList;

/**
 * 用户信息实体类
 */
public class Atom2Account {
    private static final String TAG = "Atom2cameraAccountlog";
    public Atom2UserInfo userInfo = null;
    private static Context context;
    private static Atom2Account account;

    private Atom2Account() {
        initAccount();
    }

    public static Atom2Account getInstance() {
        if (account == null) {
            account = new Atom2Account();
        }
        return account;
    }


    public static Atom2Account createAccount(Context ctx) {
        Log.i(TAG, "createAccount" + ctx);
        context = ctx;
        // Always replaces the shared instance, so the database is queried again and earlier
        // references keep the old userInfo.
        account = new Atom2Account();
        return account;
    }

    /**
     * @Description: 初始化Account
     */
    public void initAccount() {
        queryAccount();
        if (userInfo != null) {
            userInfo.initCameraParameters();
        }
    }

    /**
     * 查询当前用户，没有则创建
     */
    public void queryAccount() {
        // Without a database the user lives only in memory and is never saved; an existing
        // userInfo is kept as is.
        if (Common.getInstance().getmLiteOrm() == null) {
            Log.e(TAG, "queryAccount: Common.getInstance().getmLiteOrm() == null ");
            if (userInfo == null) {
                userInfo = Atom2UserInfo.create();
                userInfo.setContext(context);
            }
            return;
        }

        ArrayList<Atom2UserInfo> users = (ArrayList<Atom2UserInfo>) Common.getInstance().getmLiteOrm().query(Atom2UserInfo.class);
        if (users != null && users.size() > 0) {
            // Only the first stored row is used, even when several users exist.
            userInfo = users.get(0);
            Log.e(TAG, "queryAccount: userInfo =" + userInfo);

        } else {
            Log.e(TAG, "Account Null");
            createNewUser();
        }
    }

    /**
     * 更新或保存用户信息
     *
     * @param isSave 是否保存
     */
    public void updataAccount(boolean isSave) {
        try {
            if (Common.getInstance().getmLiteOrm() == null) {
                return;
            }
            if (isSave) {
                Common.getInstance().getmLiteOrm().save(userInfo);
            } else {
                Common.getInstance().getmLiteOrm().update(userInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建新用户
     */
    private void createNewUser() {
        userInfo = Atom2UserInfo.create();
        userInfo.setContext(context);
        // A new user has no row yet, so it is saved rather than updated.
        updataAccount(true);
    }
}
